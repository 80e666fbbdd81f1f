/*
 * Plays short effects through one SoundPool, keeping a map from each requested asset name to its
 * loaded sound id and a set of stream ids used for pausing, resuming, stopping and volume changes.
 * A sound not yet loaded is loaded on its first request and then played by the load-complete
 * listener through playAfterLoads. init, run after construction, records which voice sounds have
 * per-locale folders, preloads the always-kept set and installs that listener. startLevel unloads
 * everything else when the level changes, so level sounds reload on demand.
 */
package com.g5e.pilotbr3;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SoundManager {
	static final int SOUNDS_NUM = 30;

	/**
	 * Sound ids queued to play once SoundPool finishes loading them; the key and the value are the
	 * same id.
	 */
	private static Map<Integer, Integer> playAfterLoads = Collections.synchronizedMap(new HashMap<Integer, Integer>());

	public static String currentLocale = null;
	private static final String soundPath = "sounds/";
	private static final Set<String> langSoundsDirs = new HashSet<String>();
	private static final Set<String> langSounds = new HashSet<String>();
	private static final HashSet<String> allTimeSounds = new HashSet<String>(Arrays.asList(
			"akolnnn", "asefclc", "asefnnn", "akolhit", "apipe2", "apipe5", "apipe5a", "asefhit", "aseftrb", "astep1", "astep2", "awalk", "click", "bell16", "bubblehint"
			));
	private static final Map<Integer, String> levelToSound = new HashMap<Integer, String>();
	/**
	 * Starts at -1 so the first startLevel with a real level runs the unload pass.
	 */
	public static int currentSoundLevel = -1;
	static {
		levelToSound.put(0, "00");
		levelToSound.put(1, "01");
		levelToSound.put(2, "02");
		levelToSound.put(3, "03");
		levelToSound.put(4, "04");
		levelToSound.put(5, "05");
		levelToSound.put(6, "06");
		levelToSound.put(7, "07");
		levelToSound.put(8, "08");
		levelToSound.put(9, "09");
		levelToSound.put(10, "10");
		levelToSound.put(11, "11");
		levelToSound.put(12, "12");
		levelToSound.put(13, "13");
		levelToSound.put(14, "14");
	}

	SoundPool mSoundPool;
	float mMusicVolume;
	float mSoundVolume;
	Map<String, SoundInfo> mSounds;
	final Set<Integer> mStreams;
	private final boolean NOT_USE_SOUND = false;
	
	public void init() {
		currentLocale = java.util.Locale.getDefault().getLanguage();
		for (String asset : ExpansionHelper.getExpansionFiles()) {
			if (asset.startsWith(soundPath + "say_") && asset.endsWith(".ogg")) {
				// For sounds/say_en/hello.ogg, shortName is en/hello.ogg, the slash sits at index
				// 2, soundName is hello and locale is en.
				String shortName = asset.substring((soundPath + "say_").length());
				int localeStartPos = shortName.indexOf("/");
				String soundName = shortName.substring(localeStartPos + 1, shortName.length() - 4);
				langSounds.add(soundName);
				String locale = shortName.substring(0, localeStartPos);
				langSoundsDirs.add(locale);
			}
		}
		
		// loading allTimeSounds
		for (String soundToLoad : allTimeSounds) {
			loadSound(soundToLoad, false);
		}
		
		// Sounds preloaded above have no queue entry, so their completion plays nothing.
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool pool, int soundId, int status) {
				Integer queuedSoundId = playAfterLoads.get(soundId);
				if (queuedSoundId != null) {
					playAfterLoads.remove(soundId);
					playSound(queuedSoundId);
				}
			}
		});
	}

	/**
	 * Acts only on a sound already in the map; for an unknown one, getSound starts a load and
	 * returns -1, so nothing is unloaded.
	 */
	public void reloadSound(String asset) {
		int soundId = getSound(asset, false);
		if (soundId > 0) {
			Utils.trace("reloadSound: " + asset + ", " + soundId);
			mSoundPool.unload(soundId); 
			loadSound(asset, false);
			Utils.trace("new id=" + getSound(asset, false));
		}
	}

	public void startLevel(int levelId) {
		Utils.trace("startLevel: " + levelId + ", current: " + mSounds.size());
		Utils.traceFreeMemory();
		try {
			loadLevelSound(levelId);
		} catch (Exception e) {
			Utils.error("startLevel failed", e);
		}
	}
	
	private void loadLevelSound(int levelId) {
		if (currentSoundLevel == levelId) {
			return;
		}
		// Removals are collected first so that mSounds is not modified while its entry set is
		// being iterated.
		Map<String, SoundInfo> toDelete = new HashMap<String, SoundInfo>();
		for (Map.Entry<String, SoundInfo> soundName : mSounds.entrySet()) {
			if (allTimeSounds.contains(soundName.getValue().shortName)) {
				continue;
			}
			toDelete.put(soundName.getKey(), soundName.getValue());
		}
		for (Map.Entry<String, SoundInfo> soundToUnload : toDelete.entrySet()) {
			mSoundPool.unload(soundToUnload.getValue().mID);
			mSounds.remove(soundToUnload.getKey());
		}
		currentSoundLevel = levelId;
		Utils.trace("End startLevel, now: " + mSounds.size());
	}
	
	/**
	 * Falls back to ru when no say_ folder matches the device language.
	 */
	private static String getSupportedSoundLocale() {
		String locale = currentLocale;
		if (!langSoundsDirs.contains(locale)) {
			return "ru";
		}
		return locale;
	}
	
	class SoundInfo {
		SoundInfo(int id, String asset, String shortName) {
			mID = id;
			this.fullName = asset;
			this.shortName = shortName;
		}

		int mID;
		String shortName;
		String fullName;
	}

	/**
	 * The pool allows up to 30 streams at once; the collections are synchronized because the load
	 * listener and the stop thread use them from other threads.
	 */
	public SoundManager() {
		mSoundPool = new SoundPool (SOUNDS_NUM, AudioManager.STREAM_MUSIC, 0);
		mMusicVolume = 1.0f;
		mSoundVolume = 1.0f;
		mSounds = Collections.synchronizedMap(new HashMap<String, SoundInfo>());
		mStreams = Collections.synchronizedSet(new HashSet<Integer>());
	}

	/**
	 * Resolves a bare name such as click to sounds/click.ogg, or a localized voice name to
	 * sounds/say_<locale>/name.ogg with say_ru as the fallback. It prefers a .wav beside that file
	 * when one exists and records the sound under the given name before loading completes. A null
	 * descriptor stores nothing, so the next request retries the load.
	 */
	void loadSound(String asset, boolean autoPlay) {
		try {
			String path;
			if (!asset.endsWith(".ogg")) {
				path = soundPath + asset + ".ogg";
				// localized voice sounds live in sounds/say_<locale>/
				if (langSounds.contains(asset)) {
					if (langSoundsDirs.contains(currentLocale)) {
						path = "sounds/say_" + currentLocale + "/" + asset + ".ogg";
					} else {
						path = "sounds/say_ru/" + asset + ".ogg";
					}
				}
			} else {
				path = asset;
			}
			String wavFile = path.replace(".ogg", ".wav");
			String fileToUse = path;
			if (ExpansionHelper.containFile(wavFile)) {
				fileToUse = wavFile;
			}
			Utils.trace("MusicPlayer.loadSound: " + asset + ", dstFile: " + fileToUse);
			AssetFileDescriptor soundFile = ExpansionHelper.getAssetFileDescriptor(fileToUse);
			if (soundFile == null) {
				Utils.error("descriptor is null for: " + asset);
				return;
			}
			int soundId = mSoundPool.load(soundFile, 1);
			soundFile.close();
			mSounds.put(asset, new SoundInfo(soundId, fileToUse, asset));
			if (autoPlay) {
				playAfterLoads.put(soundId, soundId);
			}
		} catch (Exception e) {
			Utils.error("Failed loadSound: " + asset, e);
		}
	}

	/**
	 * For a sound not yet in the map, returns -1 after starting its load, so the first request
	 * plays only through the load-complete listener, and only when autoPlay is set.
	 */
	private int getSound(String asset, boolean autoPlay) {
		SoundInfo soundInfo = mSounds.get(asset);
		if (soundInfo != null) {
			return soundInfo.mID;
		} 
		Utils.error("Start load sound: " + asset);
		loadSound(asset, autoPlay);
		return -1;
	}

	private void playSound(int soundId) {
		if (soundId == -1) {
			return;
		}
		// SoundPool.play returns 0 on failure, and that id is not recorded; recorded ids stay
		// until stopSounds clears them, even after their streams end.
		int streamId = mSoundPool.play(soundId, mSoundVolume, mSoundVolume, 1, 0, 1f);
		synchronized (mStreams) {
			if (streamId != 0) {
				if (!mStreams.contains(streamId)) {
					mStreams.add(streamId);
				}
			}
		}
	}

	public void playSound(String asset) {
		int soundId = getSound(asset, true);
		playSound(soundId);
	}

	/**
	 * Kept for later plays and applied to every tracked stream.
	 */
	public void setSoundVolume(float volume) {
		mSoundVolume = volume;
		synchronized (mStreams) {
			for (Integer strId : mStreams) {
				mSoundPool.setVolume(strId, volume, volume);
			}
		}
	}

	void pauseSounds() {
		synchronized (mStreams) {
			Utils.trace("MusicPlayer.pauseSounds(): " + mStreams.size());
			for (Integer strId : mStreams) {
				mSoundPool.pause(strId);
			}
		}
	}

	void resumeSounds() {
		synchronized (mStreams) {
			Utils.trace("MusicPlayer.resumeSounds()");
			for (Integer strId : mStreams) {
				mSoundPool.resume(strId);
			}
		}
	}

	void stopSounds() {
		Utils.trace("MusicPlayer.stopSounds()");
		synchronized (mStreams) {
			for (Integer strId : mStreams) {
				mSoundPool.stop(strId);
			}
			mStreams.clear();
		}
	}
}
