/*
 * Covers the records table, the links that open in a viewer, and a message dialog raised from
 * another thread. The link checks run twice: once with activities resolving, and once with
 * Robolectric refusing unresolved intents, where failures are only logged.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RecordsTest extends GameTest {

	@Test
	public void recordsAreAddedUpdatedAndRead() {
		SQLHelper.addRecord(1, 5);
		assertEquals(5, SQLHelper.readRecord(1));
		// Adding an id that exists keeps the first value, 5. updateRecord returns the number of
		// rows it changed: 1 here and 0 for an absent id.
		SQLHelper.addRecord(1, 9);
		assertEquals(5, SQLHelper.readRecord(1));
		assertEquals(1, SQLHelper.updateRecord(1, 7));
		assertEquals(7, SQLHelper.readRecord(1));
		assertEquals(0, SQLHelper.updateRecord(2, 3));
		SQLHelper.addOrUpdateRecord(3, 4);
		assertEquals(4, SQLHelper.readRecord(3));
		SQLHelper.addOrUpdateRecord(3, 6);
		assertEquals(6, SQLHelper.readRecord(3));
		// An absent record reads as 0.
		assertEquals(0, SQLHelper.readRecord(99));
	}

	@Test
	public void rateAndLinksOpenViewsAndFailuresAreLogged() {
		MarketUtils.callRateGame();
		Intent rate = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(MarketUtils.RATE_LINK_GOOGLE, rate.getDataString());
		assertTrue(log().contains("rateComplete: " + MarketUtils.RATE_LINK_GOOGLE));

		MarketUtils.openUrl("https://example.org/news");
		Intent link = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.org/news", link.getDataString());

		// With checking on, starting an activity that nothing resolves fails. Neither intent is
		// recorded, and rateComplete is not logged a second time.
		shadowOf(app.getApplication()).checkActivities(true);
		MarketUtils.callRateGame();
		MarketUtils.openUrl("https://example.org/news");
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, java.util.Collections.frequency(log(), "rateComplete: " + MarketUtils.RATE_LINK_GOOGLE));
		assertTrue(log().get(log().size() - 1).startsWith("openUrl exception"));
	}

	@Test
	public void messageFromAnotherThreadShowsAndOkDismisses() throws Exception {
		Thread engine = new Thread(new Runnable() {
			public void run() {
				BillingHelper.showMessage("Saved");
			}
		});
		engine.start();
		engine.join();
		// The message is raised on another thread; the dialog appears only after the main looper
		// runs.
		idleFor(0);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		// Clicking the positive button dismisses the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertFalse(dialog.isShowing());
	}
}
