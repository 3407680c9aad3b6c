/*
 * Drives ChatActivity for table 0 against a LoopbackServer. The user logs in as pid 1, and bob
 * (pid 2) is seated at table 0. Sending a typed line must produce a type-1 frame. The player list
 * must show an invite button on every row except the user's, and tapping it must send a type-12
 * invite.
 */
package com.syvavex.base.chat;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syvavex.base.LoopbackServer;
import com.syvavex.base.R;
import com.syvavex.base.model.TCPClientHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	@Test
	public void sendsALineAndAnInvite() throws Exception {
		try (LoopbackServer server = new LoopbackServer()) {
			server.logIn("ann");
			server.sendPlayer(2, "bob");
			server.sendTable(0, 2);
			// Server packets are applied only while the main looper is pumped, so the activity is
			// built only after table 0 exists in the DataProvider.
			LoopbackServer.pumpUntil(() -> TCPClientHolder.getTCPClient(0).getDataProvider().getTable(0) != null);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
					.putExtra("intent_extra_table_id", 0).putExtra("intent_extra_allow_invites_button", true);
			ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();

			((EditText) chat.findViewById(R.id.chatField)).setText("hello");
			chat.findViewById(R.id.chatSendButton).performClick();
			DataInputStream line = server.await(1);
			// The chat frame's fields arrive in this order: a short read as -1, the table id 0,
			// then the text in writeUTF form.
			assertEquals(-1, line.readShort());
			assertEquals(0, line.readShort());
			assertEquals("hello", line.readUTF());

			ListView players = (ListView) chat.findViewById(R.id.chatPlayers);
			ListAdapter adapter = players.getAdapter();
			assertEquals(2, adapter.getCount());
			for (int i = 0; i < 2; i++) {
				View invite = adapter.getView(i, null, players).findViewById(R.id.inviteButton);
				// Item id 1 is the pid that logIn gives the user, so that row must hide its invite
				// button.
				boolean me = adapter.getItemId(i) == 1;
				assertEquals(!me, invite.getVisibility() == View.VISIBLE);
				if (!me)
					invite.performClick();
			}
			// await skips frames of other types. The invite carries the mode byte, then table 0,
			// then bob's pid 2.
			DataInputStream invite = server.await(12);
			assertEquals(1, invite.readByte()); // PERSONAL
			assertEquals(0, invite.readShort());
			assertEquals(2, invite.readShort());
		}
	}
}
