/*
 * Reads game files from the APK's assets through the activity's AssetManager. getExpansionFiles
 * walks the asset tree depth-first into a flat list of paths, and containFile probes one path by
 * opening and then closing its descriptor.
 */
package com.g5e.pilotbr3;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Game files. MarketUtils.LoadResFromApk is set, so they are the APK's assets.
 */
public class ExpansionHelper {

	/**
	 * Returns null when the file is absent.
	 */
	public static AssetFileDescriptor getAssetFileDescriptor(String path) {
		try {
			return App.sActivity.getAssets().openFd(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Every file path, for example "sounds/say_en/hello.ogg".
	 */
	public static List<String> getExpansionFiles() {
		List<String> files = new ArrayList<String>();
		try {
			listFiles(App.sActivity.getAssets(), "", files);
		} catch (IOException e) {
			Utils.error("getExpansionFiles failed", e);
		}
		return files;
	}

	private static void listFiles(AssetManager assets, String dir, List<String> files) throws IOException {
		String[] names = assets.list(dir);
		// AssetManager.list gives an empty array for a file, so an empty listing below the root
		// marks a leaf. For example, "sounds" lists "say_en", whose "hello.ogg" lists nothing and
		// so is added as "sounds/say_en/hello.ogg".
		if (names.length == 0 && !dir.isEmpty()) {
			files.add(dir);
		}
		for (String name : names) {
			listFiles(assets, dir.isEmpty() ? name : dir + "/" + name, files);
		}
	}

	public static boolean containFile(String path) {
		AssetFileDescriptor descriptor = getAssetFileDescriptor(path);
		if (descriptor == null)
			return false;
		try {
			// A failed close is only logged; the file was found, so the result stays true.
			descriptor.close();
		} catch (IOException e) {
			Utils.error("containFile close failed", e);
		}
		return true;
	}
}
