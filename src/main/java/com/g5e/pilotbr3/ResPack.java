/*
 * Hands out resource IDs from the generated R class through static getters, covering a
 * crash-handler layout, three view IDs, a tracking-ID string and a splash drawable, and holds two
 * integer key constants.
 */
package com.g5e.pilotbr3;

import com.onecwireless.pilotbrothers3.google.full.R;

public class ResPack {
	public static final int KEY1 = 822772;
	public static final int[] KEY2 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	
	public static int getLayoutCrashhandler() {
		return R.layout.crashhandler;
	}
	
	public static int getIdClose() {
		return R.id.close;
	}
	
	public static int getIdReport() {
		return R.id.report;
	}
	
	public static int getIdForget() {
		return R.id.forget;
	}
	
	public static int getGaTrackingId() {
		return R.string.ga_trackingId;
	}
	
	public static int getDrawableSplash1swireless() {
		return R.drawable.splash_1cwireless;			
	}
}
