/*
 * Tests music and sound effects through MusicPlayer and its SoundManager on the launched game.
 * LoadingSoundPool replaces SoundPool so that loads finish: each load gets an id from 1000 up and
 * reports completion through a post on the main looper. A sound is therefore ready only after the
 * looper idles. The pool also records plays, stream volumes and stops for the assertions.
 */
package com.g5e.pilotbr3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = SoundTest.LoadingSoundPool.class)
public class SoundTest extends GameTest {

	/** A SoundPool whose loads complete: ids handed out, the listener called on the main looper. */
	@Implements(SoundPool.class)
	public static class LoadingSoundPool extends ShadowSoundPool {
		/**
		 * Shared by every pool instance, so a reloaded sound always gets a new id.
		 */
		static final AtomicInteger ids = new AtomicInteger(1000);
		@RealObject SoundPool pool;
		SoundPool.OnLoadCompleteListener listener;
		final List<Integer> played = new ArrayList<Integer>();
		final Map<Integer, Float> streamVolumes = new HashMap<Integer, Float>();
		final List<Integer> stopped = new ArrayList<Integer>();

		@Implementation
		protected int _load(FileDescriptor fd, long offset, long length, int priority) {
			final int id = ids.getAndIncrement();
			new Handler(getMainLooper()).post(new Runnable() {
				public void run() {
					listener.onLoadComplete(pool, id, 0);
				}
			});
			return id;
		}

		@Implementation
		protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
			this.listener = listener;
		}

		@Implementation
		protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int player) {
			played.add(soundId);
			// Stream ids count up from 1 per pool: the first play returns 1 and the second returns
			// 2.
			return played.size();
		}

		@Implementation
		protected void setVolume(int streamId, float left, float right) {
			streamVolumes.put(streamId, left);
		}

		@Implementation
		protected void stop(int streamId) {
			stopped.add(streamId);
		}
	}

	LoadingSoundPool pool() {
		return Shadow.extract(MusicPlayer.soundManager.mSoundPool);
	}

	int id(String sound) {
		return MusicPlayer.soundManager.mSounds.get(sound).mID;
	}

	String file(String sound) {
		return MusicPlayer.soundManager.mSounds.get(sound).fullName;
	}

	@Test
	public void musicFadesInLoopsAndFadesOut() throws Exception {
		MusicPlayer.staticPlayMusic("music/theme.ogg", true);
		ShadowMediaPlayer player = shadowOf(MusicPlayer.sPlayer);
		assertTrue(MusicPlayer.sPlayer.isPlaying());
		assertTrue(MusicPlayer.sPlayer.isLooping());
		// The track starts near silence and the fade raises it to 0.4. A volume set later applies
		// at once and carries over when the same track starts again, which is checked once its
		// fade timer is gone.
		assertTrue(player.getLeftVolume() < 0.1f);
		await(() -> player.getLeftVolume() == 0.4f);
		MusicPlayer.staticSetMusicVolume(0.2f);
		assertEquals(0.2f, player.getLeftVolume(), 0.001f);
		MusicPlayer.staticPlayMusic("music/theme.ogg", true); // the next track keeps that volume
		await(() -> ReflectionHelpers.getField(MusicPlayer.sPlayer, "timerFadeOn") == null);
		assertEquals(0.2f, player.getLeftVolume(), 0.001f);

		MusicPlayer.staticStopMusicPlayer();
		// Stopping fades out first, so the test waits for the player to reach IDLE.
		await(() -> player.getState() == ShadowMediaPlayer.State.IDLE);
	}

	@Test
	public void nookPlaysTheOggOfAnMp3AndAMissingTrackIsLogged() {
		String maker = Build.MANUFACTURER;
		ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "BarnesAndNoble");
		try {
			// On that maker an mp3 request plays the ogg of the same name. With the maker
			// restored, the same request fails and is logged.
			MusicPlayer.staticPlayMusic("music/theme.mp3", false);
			assertTrue(MusicPlayer.sPlayer.isPlaying());
		} finally {
			ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
		}
		MusicPlayer.staticPlayMusic("music/theme.mp3", false);
		assertFalse(MusicPlayer.sPlayer.isPlaying());
		assertTrue(log().contains("Failed playMusic: music/theme.mp3"));
	}

	@Test
	public void pauseStopsMusicThatPlaysAndResumeRestartsOnlyThat() {
		// Pausing and resuming with no music leaves it stopped; music that played before the pause
		// starts again on resume.
		controller.pause().resume();
		assertFalse(MusicPlayer.sPlayer.isPlaying());

		MusicPlayer.staticPlayMusic("music/theme.ogg", true);
		controller.pause();
		assertFalse(MusicPlayer.sPlayer.isPlaying());
		controller.resume();
		assertTrue(MusicPlayer.sPlayer.isPlaying());
	}

	@Test
	public void aSoundPlaysOnceLoadedThenAtOnce() {
		focusAndLoad();
		MusicPlayer.staticPlaySound("door");
		int door = id("door");
		// The first play waits for the load, which completes when the looper idles. After that, a
		// play goes to the pool at once.
		assertFalse(pool().played.contains(door));
		idleFor(0);
		assertEquals(1, Collections.frequency(pool().played, door));
		MusicPlayer.staticPlaySound("door");
		assertEquals(2, Collections.frequency(pool().played, door));
	}

	@Test
	public void soundFilesAreChosenByNameAndDeviceLanguage() {
		Locale.setDefault(Locale.ENGLISH);
		focusAndLoad();
		MusicPlayer.staticPlaySound("door");
		MusicPlayer.staticPlaySound("sfx/bang.ogg");
		MusicPlayer.staticPlaySound("hello");
		// A bare name resolves to a file under sounds and a path is kept as given. A spoken line
		// comes from the say_ folder of the device language, here say_en.
		assertEquals("sounds/door.wav", file("door"));
		assertEquals("sfx/bang.ogg", file("sfx/bang.ogg"));
		assertEquals("sounds/say_en/hello.ogg", file("hello"));

		Locale.setDefault(Locale.GERMAN);
		// After init under a German locale, reloading hello picks the say_ru file and loads it
		// under a new id.
		MusicPlayer.soundManager.init();
		int hello = id("hello");
		MusicPlayer.soundManager.reloadSound("hello");
		assertEquals("sounds/say_ru/hello.ogg", file("hello"));
		assertNotEquals(hello, id("hello"));
	}

	@Test
	public void levelsVolumeAndStopActOnTheGamesSounds() throws Exception {
		focusAndLoad();
		MusicPlayer.staticPlaySound("door");
		idleFor(0);
		// door plays as stream 1 after its load and click as stream 2, so setting the volume
		// touches both streams.
		MusicPlayer.staticPlaySound("click");
		MusicPlayer.staticSetSoundVolume(0.3f);
		assertEquals(2, pool().streamVolumes.size());
		assertEquals(0.3f, pool().streamVolumes.get(1), 0.001f);

		MusicPlayer.staticStopSounds();
		// Stopping finishes later, so the test awaits an empty mStreams before counting the two
		// stops.
		await(() -> MusicPlayer.soundManager.mStreams.isEmpty());
		assertEquals(2, pool().stopped.size());

		// -1 makes level 3 a change. After it, door is unloaded and click still maps to its ogg.
		SoundManager.currentSoundLevel = -1;
		MusicPlayer.startLevel(3);
		assertNull(MusicPlayer.soundManager.mSounds.get("door"));
		assertEquals("sounds/click.ogg", file("click"));
	}
}
