/*
 * Opens CreateTableActivity with preset options, toggles manual scoring and confirms, then checks
 * what comes back.
 */
package com.syvavex.cribbage.mainhall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gcgames.cribbage.R;
import com.syvavex.base.model.TableOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CreateTableActivityTest {

	@Test
	public void returnsTheGivenOptionsWithTheChange() {
		TableOptions given = new TableOptions();
		given.maxPoints = 1;
		given.gameType = 1;
		given.cost = 3;
		given.noWatchers = true;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateTableActivity.class).putExtra("DEFAULT_OPTIONS", given);
		CreateTableActivity screen = Robolectric.buildActivity(CreateTableActivity.class, intent).setup().get();
		// Only manual scoring is changed; OK returns RESULT_OK with a TABLE_OPTIONS extra in which
		// the preset maxPoints, gameType, cost and noWatchers are unchanged.
		screen.findViewById(R.id.manualScoringBox).performClick();
		screen.findViewById(R.id.okButton).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		TableOptions got = (TableOptions) shadowOf(screen).getResultIntent().getSerializableExtra("TABLE_OPTIONS");
		assertTrue(got.manualScoring);
		assertEquals(1, got.maxPoints);
		assertEquals(1, got.gameType);
		assertEquals(3, got.cost);
		assertTrue(got.noWatchers);
	}
}
