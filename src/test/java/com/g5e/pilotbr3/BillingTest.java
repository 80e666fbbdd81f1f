/*
 * Checks the purchase and restore flows as the game's dialog shows them. With the default binding
 * the store refuses and the full-version flag stays false. With PaidStore registered for the
 * store's component, a purchase goes through the purchase screen and unlocks only when its
 * activity result arrives.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class BillingTest extends GameTest {

	/** The store set to paid, for this test alone: it sells the unlock through its purchase screen. */
	static class PaidStore extends IInAppBillingService.Stub {
		/**
		 * Response code 0 makes the provider open the screen. The intent's action names the
		 * requested product, so the test can check which one was asked for.
		 */
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			Bundle bundle = new Bundle();
			bundle.putInt("RESPONSE_CODE", 0);
			bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
					new Intent("purchase " + sku), PendingIntent.FLAG_IMMUTABLE));
			return bundle;
		}
	}

	static String shownMessage() {
		// Fails the test unless the latest dialog is still showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void buyFromTheUnpaidStoreIsRefused() {
		BillingHelper.buyFullVersion(12);
		idleFor(0);
		assertEquals(BillingHelper.STORE_PURCHASE_UNABLE, shownMessage());
		assertFalse(Utils.isFullVersion());
	}

	@Test
	public void buyFromThePaidStoreUnlocksThroughTheActivityResult() {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new PaidStore());
		// The provider is rebuilt so that it binds to PaidStore, and idleFor(0) delivers the
		// connection before buying.
		BillingHelper.destroy();
		BillingHelper.createProvider();
		idleFor(0);

		BillingHelper.buyFullVersion(12);
		idleFor(0);
		ShadowActivity.IntentSenderRequest screen = shadowOf(app).getLastIntentSenderRequest();
		PendingIntent purchase = ((RoboIntentSender) screen.intentSender).getPendingIntent();
		assertEquals("purchase " + MarketUtils.UnlockString, shadowOf(purchase).getSavedIntent().getAction());
		assertFalse(Utils.isFullVersion());

		// The result mirrors a store purchase: code 0 and purchase data whose productId equals
		// UnlockString, the two checks that lead to confirm.
		Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + MarketUtils.UnlockString + "\"}");
		// The request code is taken from the recorded screen, so it matches the one the provider
		// expects.
		app.onActivityResult(screen.requestCode, Activity.RESULT_OK, result);
		idleFor(0);
		assertEquals(BillingHelper.STORE_PURCHASE_COMPLETE, shownMessage());
		assertTrue(Utils.isFullVersion());
	}

	@Test
	public void restoreWithNothingOwnedIsRefused() {
		BillingHelper.restorePurchase(12);
		idleFor(0);
		assertEquals(BillingHelper.STORE_PURCHASE_UNABLE, shownMessage());
		assertFalse(Utils.isFullVersion());
	}
}
