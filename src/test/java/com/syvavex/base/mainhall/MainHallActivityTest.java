/*
 * Loads table 0 with bob and carl seated and an empty table 1, then checks the hall list. Table 0
 * comes first until the players header is tapped, which puts table 1 first. Tapping each row sends
 * a type-2 frame with its tid and a mode byte.
 */
package com.syvavex.base.mainhall;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.syvavex.base.LoopbackServer;
import com.syvavex.base.R;
import com.syvavex.base.model.BaseTable;
import com.syvavex.base.model.TCPClientHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;

@RunWith(RobolectricTestRunner.class)
public class MainHallActivityTest {

	@Test
	public void headerOrdersTablesAndTapJoinsOrWatches() throws Exception {
		try (LoopbackServer server = new LoopbackServer()) {
			server.logIn("ann");
			server.sendPlayer(2, "bob");
			server.sendPlayer(3, "carl");
			server.sendTable(0, 2, 3);
			server.sendTable(1);
			// The hall is built only once both tables are in the DataProvider, so its adapter sees
			// them.
			LoopbackServer.pumpUntil(() -> TCPClientHolder.getTCPClient(0).getDataProvider().getTables().size() == 2);
			MainHallActivity hall = Robolectric.buildActivity(MainHallActivity.class).setup().get();
			ListView list = (ListView) hall.findViewById(R.id.mainBody);
			assertEquals(0, ((BaseTable) list.getAdapter().getItem(0)).getTid());

			hall.findViewById(R.id.headerPlayers).performClick(); // a free seat first
			assertEquals(1, ((BaseTable) list.getAdapter().getItem(0)).getTid());
			// The arguments are a null view, position 0 and id 1. After the header re-sort,
			// position 0 is table 1.
			list.performItemClick(null, 0, 1);
			DataInputStream join = server.await(2);
			assertEquals(1, join.readShort());
			assertEquals(0, join.readByte()); // PLAY

			// Position 1 now holds table 0, whose seats are taken by pids 2 and 3, so the tap must
			// watch.
			list.performItemClick(null, 1, 0); // the full table is watched
			join = server.await(2);
			assertEquals(0, join.readShort());
			assertEquals(1, join.readByte()); // WATCH
		}
	}
}
