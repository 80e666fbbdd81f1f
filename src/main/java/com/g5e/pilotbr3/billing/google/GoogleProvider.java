/*
 * Sells and restores the unlock through the store's in-app billing service. The constructor binds
 * to the service, but the binder arrives later in onServiceConnected, so a purchase or restore
 * before then shows the unavailable message. A purchase either confirms at once when the item is
 * already owned, or opens the store's screen, whose result comes back to onActivityResult. Every
 * successful path ends in confirm, which sets the full-version flag and shows the completion
 * message.
 */
package com.g5e.pilotbr3.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.g5e.pilotbr3.App;
import com.g5e.pilotbr3.BillingHelper;
import com.g5e.pilotbr3.MarketUtils;
import com.g5e.pilotbr3.Utils;
import com.g5e.pilotbr3.billing.BillingProvider;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Google Play's in-app billing (version 3). The purchase screen's result comes back through
 * App.onActivityResult and BillingHelper.onActivityResult.
 */
public class GoogleProvider implements BillingProvider {
	/**
	 * Response codes as the billing service returns them: 0 means success and 7 means the item is
	 * already owned.
	 */
	static final int API_VERSION = 3;
	static final int REQUEST_PURCHASE = 10001;
	static final int RESPONSE_OK = 0;
	static final int ITEM_ALREADY_OWNED = 7;
	static final String ITEM_TYPE_INAPP = "inapp";

	private IInAppBillingService service;
	private boolean bound;

	private final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Utils.trace("GoogleProvider connected");
			service = IInAppBillingService.Stub.asInterface(binder);
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public GoogleProvider() {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// bound records whether binding started, so destroy unbinds only in that case.
		bound = App.sActivity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public void beginPurchase(String product) {
		if (service == null) {
			BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_UNAVAILABLE);
			return;
		}
		try {
			Bundle buy = service.getBuyIntent(API_VERSION, Utils.getPackageName(), product, ITEM_TYPE_INAPP, "");
			int response = buy.getInt("RESPONSE_CODE");
			Utils.trace("getBuyIntent: " + response);
			// An owned item is unlocked without showing the purchase screen.
			if (response == ITEM_ALREADY_OWNED) {
				confirm();
			} else if (response != RESPONSE_OK) {
				BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_UNABLE);
			} else {
				PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
				// REQUEST_PURCHASE tags the screen's result so onActivityResult can pick it out.
				App.sActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PURCHASE,
						new Intent(), 0, 0, 0);
			}
		} catch (Exception e) {
			Utils.error("beginPurchase failed", e);
			BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_UNAVAILABLE);
		}
	}

	public void restorePurchases() {
		if (service == null) {
			BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_UNAVAILABLE);
			return;
		}
		try {
			Bundle owned = service.getPurchases(API_VERSION, Utils.getPackageName(), ITEM_TYPE_INAPP, null);
			ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			// All three checks must pass: a non-zero code, a null list or a list without
			// UnlockString each end in the unable message.
			if (owned.getInt("RESPONSE_CODE") == RESPONSE_OK && items != null && items.contains(MarketUtils.UnlockString))
				confirm();
			else
				BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_UNABLE);
		} catch (Exception e) {
			Utils.error("restorePurchases failed", e);
			BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_UNAVAILABLE);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE)
			return;
		try {
			// A missing RESPONSE_CODE extra counts as success. Bad or missing purchase JSON
			// throws, is logged and falls through to the unable message.
			if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", RESPONSE_OK) == RESPONSE_OK
					&& MarketUtils.UnlockString.equals(new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA")).getString("productId"))) {
				confirm();
				return;
			}
		} catch (Exception e) {
			Utils.error("purchase result failed", e);
		}
		BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_UNABLE);
	}

	private void confirm() {
		Utils.setFullVersion(true);
		BillingHelper.showMessage(BillingHelper.STORE_PURCHASE_COMPLETE);
	}

	public void destroy() {
		if (bound)
			App.sActivity.unbindService(connection);
		// Clearing both makes a second destroy do nothing and turns later calls into the
		// unavailable message.
		bound = false;
		service = null;
	}
}
