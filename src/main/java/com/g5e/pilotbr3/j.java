package com.g5e.pilotbr3;

/**
 * The engine's entry points, implemented by the native library "main" that App loads.
 */
public class j {
	public static native void NativeCallAppRenderLoad();

	public static native boolean NativeCallAppGetBuyStatus();

	public static native void NativeCallAppOnBackPressedNative();
}
