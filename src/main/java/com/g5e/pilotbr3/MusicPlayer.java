/*
 * Plays background music through the shared MediaPlayer subclass sPlayer and routes short effects
 * to the shared SoundManager. createMusicPlayer must run first, since startLevel and volumeMax
 * read soundManager without a null check. Tracks load from asset descriptors and fade in through a
 * daemon Timer. Stopping fades out through a second Timer and then resets the player, and both
 * fades turn the integer step iVolume into output volume through updateVolume. musicLock
 * serializes play, stop and release, and soundLock keeps playSound and stopSounds apart.
 */
package com.g5e.pilotbr3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class MusicPlayer extends MediaPlayer {
	public static MusicPlayer sPlayer; 
	final static private Object musicLock = new Object();
	final static private Object soundLock = new Object();
	
	public static SoundManager soundManager;
	
	public static void createMusicPlayer() {
		if (sPlayer == null) {
			sPlayer = new MusicPlayer();
			soundManager = new SoundManager();
		}
	}

	public static void startLevel(int level) {
		soundManager.startLevel(level);
	}
	
	public static void releaseMusicPlayer() {
		if (sPlayer != null) {
			// Stopped and released here, before sPlayer is cleared, so no stop or fade step is left
			// to find it null.
			synchronized (musicLock) {
				sPlayer.doFadeOnEnd();
				sPlayer.doFadeOffEnd();
				sPlayer.release();
				sPlayer = null;
			}
		}
	}
	
	/**
	 * The lock keeps a play from interleaving with the background stopSounds pass started by
	 * staticStopSounds.
	 */
	public static void staticPlaySound(final String asset) {
		if (MusicPlayer.soundManager != null && asset != null) {
			synchronized (soundLock) {
				MusicPlayer.soundManager.playSound(asset);
			}
		}
	}
	public static void staticSetSoundVolume(float fVolume) {
		if (MusicPlayer.soundManager != null) {
			MusicPlayer.soundManager.setSoundVolume(fVolume);
		}
	}
	
	public static void staticStopSounds() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (soundLock) {
					if (MusicPlayer.soundManager != null) {
						MusicPlayer.soundManager.stopSounds();
					}
				}
			}
		}).start();
	}
	
	
	/**
	 * Both fade timers are cancelled first so a pending fade-out tick cannot reset the new track
	 * when it reaches silence; failures are logged, not rethrown.
	 */
	void playMusic(String musicFileName, boolean bLoop, boolean bFade) {
		try {
			Utils.trace("playMusic: " + musicFileName);
			if (Utils.isNook()) {
				musicFileName = musicFileName.replace(".mp3", ".ogg");
			}
			doFadeOffEnd();
			doFadeOnEnd();
			AssetFileDescriptor descriptor = ExpansionHelper.getAssetFileDescriptor(musicFileName);
			reset();
			setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			descriptor.close();
			prepare();
			setLooping(bLoop);
			seekTo(0);
			play(FADE_MS);
		} catch (Exception e) {
			Utils.error("Failed playMusic: " + musicFileName, e);
		}
	}
	
	/**
	 * Begins fading out the current track; playMusic, under musicLock, then cancels that fade and
	 * loads the new one.
	 */
	public static void staticPlayMusic(String musicFileName, boolean bLoop) {
		doStaticStopMusicPlayer();
		if (sPlayer != null) {
			synchronized (musicLock) {
				sPlayer.playMusic(musicFileName, bLoop, true);
			}
		}
	}
	
	/**
	 * Does nothing while App.exit is set; otherwise stops on a new thread so the caller never
	 * waits for musicLock.
	 */
	public static void staticStopMusicPlayer() {
		if (App.exit) {
			Utils.info("staticStopMusicPlayer force: exit");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (musicLock) {
					doStaticStopMusicPlayer();
				}
			}
		}).start();
	}
	
	/**
	 * A playing track fades out over FADE_MS and is reset at the end; an idle one is reset at
	 * once.
	 */
	private static void doStaticStopMusicPlayer() {
		Utils.trace("doStaticStopMusicPlayer");
		if (sPlayer != null) {
			try {
				if (sPlayer.isPlaying()) {
					sPlayer.pause(sPlayer.isPlaying() ? FADE_MS : 0);
				} else {
					sPlayer.reset();
				}
			} catch (Exception e) {
				Utils.error("staticStopMusicPlayer", e);
			}
		}
	}

	/**
	 * Later fades cap at this value through volumeMax, but the output volume set here does not
	 * pass through the 0.4 cap.
	 */
	public static void staticSetMusicVolume(float fVolume) {
		if (sPlayer != null) {
			soundManager.mMusicVolume = fVolume;
			sPlayer.setVolume(fVolume, fVolume);
		}
	}

	/**
	 * Uses the plain MediaPlayer pause, not the fading overload; mPaused lets onResume restart
	 * only a track that was playing.
	 */
	public static void onPause() {
		if (sPlayer != null) {
			if (sPlayer.isPlaying()) {
				sPlayer.mPaused = true;
				sPlayer.pause();
			}
			soundManager.pauseSounds();
		}
	}

	public static void onResume() {
		if (sPlayer != null) {
			if (sPlayer.mPaused) {
				sPlayer.mPaused = false;
				sPlayer.start();
			}
			soundManager.resumeSounds();
		}
	}

	/**
	 * Fades move in INT_VOLUME_MAX integer steps, and the output volume is capped at
	 * FLOAT_VOLUME_MAX and at the music volume set through staticSetMusicVolume.
	 */
	private static final int FADE_MS = 1000;
	private static final int INT_VOLUME_MAX = 40;
	private static final int INT_VOLUME_MIN = 0;
	private static final float FLOAT_VOLUME_MAX = 0.4f;
	private static final float FLOAT_VOLUME_MIN = 0f;
	
	boolean mPaused;
	private int iVolume;
	
	private Timer timerFadeOn = null;
	//------------------------------------------------------------------------------------------------
	public void play(int fadeInMSec) {
		Utils.trace("SM: play=" + fadeInMSec);
		// 1000 ms over 40 steps gives 25 ms ticks; a fade under 40 ms divides to 0, so 1 ms is
		// used instead.
		final long smallDelay = (fadeInMSec / INT_VOLUME_MAX) == 0 ? 1 : fadeInMSec / INT_VOLUME_MAX;
		// With no fade, starting at step 40 makes updateVolume(0) set the capped full volume at
		// once.
		if (fadeInMSec > 0) iVolume = INT_VOLUME_MIN; else iVolume = INT_VOLUME_MAX;
		updateVolume(0);
		if (!sPlayer.isPlaying()) sPlayer.start();
		if (fadeInMSec > 0) {
			// Daemon timer. Each tick raises iVolume by one; at 40 it pins the volume at its cap and
			// cancels itself.
			timerFadeOn = new Timer(true);
			timerFadeOn.schedule(new TimerTask() {
				@Override
				public void run() {
					updateVolume(+1);
					if (iVolume >= INT_VOLUME_MAX) {
						if (isPlaying()) MusicPlayer.this.setVolume(volumeMax(), volumeMax());
						doFadeOnEnd();
					}
				}
			}, smallDelay, smallDelay);
		}
	}
	/**
	 * Also called from the fade task itself; Timer.cancel there lets the current run finish and
	 * stops any later ones.
	 */
	private void doFadeOnEnd() {
		Utils.trace("doFadeOnEnd: " + timerFadeOn);
		if (timerFadeOn != null) {
			timerFadeOn.cancel();
			timerFadeOn.purge();
			timerFadeOn = null;
		}
		timerFadeOn = null;
	}
	
	private Timer timerFadeOff = null;
	//------------------------------------------------------------------------------------------------
	public void pause(int fadeOutMSec) {
		// This overload fades to silence and resets instead of pausing; both timers are cancelled
		// first so a running fade-in cannot fight the fade-out.
		doFadeOnEnd();
		doFadeOffEnd();
		// Determine iVolume
		if (fadeOutMSec > 0) iVolume = INT_VOLUME_MAX; else {
			iVolume = INT_VOLUME_MIN;
			if (sPlayer.isPlaying()) sPlayer.reset();
		}
		updateVolume(0);
		// Launch timer to gradually decrease iVolume
		if (fadeOutMSec > 0) {
			final long smallDelay = (fadeOutMSec / INT_VOLUME_MAX) == 0 ? 1 : fadeOutMSec / INT_VOLUME_MAX;
			timerFadeOff = new Timer(true);
			timerFadeOff.schedule(new TimerTask() {
				@Override
				public void run() {
					updateVolume(-1);
					if (iVolume <= INT_VOLUME_MIN) {
						if (sPlayer.isPlaying()) sPlayer.reset();
						doFadeOffEnd();
					}
				}
			}, smallDelay, smallDelay);
		}
	}
	
	private void doFadeOffEnd() {
		Utils.trace("doFadeOffEnd: " + timerFadeOff);
		// Cleanup timer
		 if (timerFadeOff != null) {
			 timerFadeOff.cancel();
			 timerFadeOff.purge();
		 }
		 timerFadeOff = null;
	}
	
	//------------------------------------------------------------------------------------------------
	private void updateVolume(int delta) {
		iVolume = iVolume + delta;
		if (iVolume < INT_VOLUME_MIN) iVolume = INT_VOLUME_MIN; else if (iVolume > INT_VOLUME_MAX) iVolume = INT_VOLUME_MAX;
		// Set volume level based on iVolume
		float fVolume = 1 - (float) Math.log(INT_VOLUME_MAX-iVolume) / (float) Math.log(INT_VOLUME_MAX);
		// The curve gives 1 - ln40/ln40 = 0 at step 0, about 0.19 at step 20, about 0.38 at step
		// 30 and just over 0.4 at step 31. At step 40, ln(0) is negative infinity, so the result
		// is infinite and this clamp pins it to volumeMax.
		if (fVolume < FLOAT_VOLUME_MIN) fVolume = FLOAT_VOLUME_MIN; else if (fVolume > volumeMax()) fVolume = volumeMax();
		sPlayer.setVolume(fVolume, fVolume);
	}

	/**
	 * With a music volume of 0.25, fades top out at 0.25 rather than 0.4.
	 */
	private static float volumeMax() {
		return Math.min(FLOAT_VOLUME_MAX, soundManager.mMusicVolume);
	}
}
