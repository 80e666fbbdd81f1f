/*
 * Holds the store constants, the factory that picks the billing provider, and helpers that open
 * the store page or any URL through App.sActivity.
 */
package com.g5e.pilotbr3;

import android.content.Intent;
import android.net.Uri;

import com.g5e.pilotbr3.billing.BillingProvider;
import com.g5e.pilotbr3.billing.google.GoogleProvider;

public class MarketUtils{
	
	public static final boolean TRACE = true;
	
	public static final String
	MARKET_NAME = "Google Play",
	RATE_LINK_GOOGLE = "market://details?id=com.example.pilotbrothers3.google.full",
	FB_POST_LINK = "http://play.google.com/store/apps/details?id=com.example.pilotbrothers3.google.full",
	UnlockString = "com.g5e.pilotbrs3.android.unlock"
	;
	
	public static final boolean LoadResFromApk = true;
	
	/**
	 * Returns a new GoogleProvider on each call. BillingHelper caches it so only one is in use.
	 */
	public static BillingProvider createBillingProvider() {
		return new GoogleProvider();
	}
		    
	public static void callRateGame() {
		try{		
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(RATE_LINK_GOOGLE));
			App.sActivity.startActivity(i); 			
			// rateComplete runs only if startActivity did not throw. A failure, such as no app
			// handling the intent, is only logged.
			Utils.rateComplete(RATE_LINK_GOOGLE);
		}catch(Exception e){
			Utils.error("callRateGame exception: "+e);
		}	
	}	

	/**
	 * Any exception is logged, not thrown.
	 */
	public static void openUrl(String url){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			App.sActivity.startActivity(intent);
		} catch (Exception e) {
			Utils.error("openUrl exception: "+e);
		}
	}

}
