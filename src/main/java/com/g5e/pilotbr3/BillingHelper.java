/*
 * Holds one lazily created billing provider that the activity and the game share. Purchase and
 * restore requests first record restorePurchase and purchaseConstStart under
 * SurfaceViewStub.LockObject. They then create the provider if needed and start the store flow on
 * the UI thread. Activity results are forwarded to the provider, and destroy releases it, so a
 * later call creates a new one.
 */
package com.g5e.pilotbr3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.g5e.pilotbr3.billing.BillingProvider;

public class BillingHelper {
	
	public static final String
	STORE_PURCHASE_COMPLETE = "STORE_PURCHASE_COMPLETE",
	STORE_PURCHASE_UNABLE = "STORE_PURCHASE_UNABLE",
	LICENSE_DONT_ALLOW = "LICENSE_DONT_ALLOW",
	STORE_PURCHASE_UNAVAILABLE = "STORE_PURCHASE_UNAVAILABLE",
	STORE_PLEASE_WAIT = "STORE_PLEASE_WAIT"
	;
	
	/**
	 * Null until createProvider runs, and reset to null by destroy.
	 */
	private static BillingProvider provider;
		
	/**
	 * Safe to call from any thread because the dialog is posted to the UI thread. Errors while
	 * showing it are only logged.
	 */
	public static void showMessage(final String msg) {
		App.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					final AlertDialog alert = new AlertDialog.Builder(App.sActivity).create();
					alert.setMessage(msg);
					alert.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});								
					alert.show();
				} catch (Exception e) {
					Utils.error("Failed showMessage", e);
				}
			}
		});
	}
	
	public static int purchaseConstCurrent = 12;
	public static int purchaseConstStart = 12;
	/**
	 * True for a restore and false for a purchase. It is written under the lock together with
	 * purchaseConstStart.
	 */
	public static boolean restorePurchase;
	
	public static void buyFullVersion(int iapConstant) {
		Utils.trace("Start buyFullVersion: "+iapConstant);
		
		synchronized (SurfaceViewStub.LockObject) {//Проверяем Lock перед вызовом игрового Native метода!
			restorePurchase = false;
			purchaseConstStart = iapConstant;
		}
		App.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {					
					// The store is always asked for MarketUtils.UnlockString. iapConstant only
					// goes into purchaseConstStart.
					createProvider();
					if (provider!=null)
						provider.beginPurchase(MarketUtils.UnlockString);
				} catch (Exception e) {
					Utils.error("Failed buyFullVersion", e);
				}
			}
		});
	}
	
	public static void restorePurchase(final int iapConstant) {
		Utils.trace("Start restorePurchase");
		
		synchronized (SurfaceViewStub.LockObject) {//Проверяем Lock перед вызовом игрового Native метода!
			restorePurchase = true;
			purchaseConstStart = iapConstant;
		}
		App.sActivity.runOnUiThread(new Runnable() {
			public void run() {
				try {					
					createProvider();
					if (provider!=null)
						provider.restorePurchases();
				} catch (Exception e) {
					Utils.error("Failed restorePurchase", e);
				}
			}
		});
	}
	
	/**
	 * Idempotent: it keeps an existing provider. onCreate, onResume and each purchase or restore
	 * call it.
	 */
	public static void createProvider() {
		if (provider!=null)
			return;
		 
		provider = MarketUtils.createBillingProvider();
				
		Utils.trace("Provider: "+(provider!=null?provider.getClass().getName():"null"));
	}
	
	public static void destroy(){
		if (provider!=null){
			provider.destroy();
			provider = null;
		}
	}

	/**
	 * Results that arrive before a provider exists are dropped.
	 */
	public static void onActivityResult(int requestCode, int resultCode,Intent data) {
		if (provider!=null)
			provider.onActivityResult(requestCode, resultCode, data);
	}

}
