/*
 * Drives the launched game through its lifecycle under Robolectric: the launch layout and
 * resources, the splash timer, loading on frames, orientation under the auto-rotate setting, the
 * back key, pause and resume, exit with the process end, and the crash handler. Each test starts
 * from GameTest's fresh launch and reads the game's log through log(). It moves the main looper
 * with idleFor and waits on real-time timers with await.
 */
package com.g5e.pilotbr3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

public class AppTest extends GameTest {

	@Test
	public void launchShowsSurfaceSplashAndHiddenVideo() {
		assertSame(app, App.sActivity);
		ViewGroup content = app.findViewById(android.R.id.content);
		assertSame(app.layoutGl, content.getChildAt(0));
		assertSame(app.mGLView, app.layoutGl.getChildAt(0));
		assertNotNull(app.findViewById(ResPack.getDrawableSplash1swireless()));
		assertEquals(View.GONE, app.videoView.getVisibility());
		assertTrue(app.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(SurfaceViewStub.mWidth > 0 && SurfaceViewStub.mHeight > 0);
		assertTrue(log().contains("onCreate end")); // after the engine's jniInit
		assertTrue(log().contains("Provider: com.g5e.pilotbr3.billing.google.GoogleProvider"));
	}

	@Test
	public void resourcesResolve() {
		View crash = app.getLayoutInflater().inflate(ResPack.getLayoutCrashhandler(), null);
		for (int id : new int[] {ResPack.getIdClose(), ResPack.getIdReport(), ResPack.getIdForget()})
			assertTrue(crash.findViewById(id) instanceof Button);
		assertNotNull(app.getString(ResPack.getGaTrackingId()));
		assertNotNull(app.getDrawable(ResPack.getDrawableSplash1swireless()));
	}

	@Test
	public void splashEndsAfterItsTimerAndShowsAgain() throws Exception {
		int splash = ResPack.getDrawableSplash1swireless();
		// The splash timer runs in real time, so the test sleeps through most of it. await then
		// idles the looper for up to 400 polls of 20 ms until the splash view is gone.
		Thread.sleep(2900);
		await(() -> app.findViewById(splash) == null);

		app.showSplash1C();
		assertEquals(View.VISIBLE, app.findViewById(splash).getVisibility());
		Thread.sleep(2900);
		await(() -> app.findViewById(splash) == null);
	}

	@Test
	public void loadRunsOnceOnTheSecondFrameAfterFocus() throws Exception {
		idleFor(1000);
		assertFalse(App.gameLoaded);

		// The waiter blocks on App.startLoadObject until gameLoaded is set, so the test also
		// proves that loading wakes threads that wait for it.
		Thread waiter = new Thread(new Runnable() {
			public void run() {
				synchronized (App.startLoadObject) {
					try {
						while (!App.gameLoaded)
							App.startLoadObject.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		waiter.start();
		// Waiting for the WAITING state makes sure the thread is inside wait before loading can
		// notify, so no wake-up is missed.
		while (waiter.getState() != Thread.State.WAITING)
			Thread.sleep(5);

		controller.windowFocusChanged(true);
		// Focus posts only the first frame; the load comes on the next frame, FRAME_MS later.
		assertFalse(App.gameLoaded);
		idleFor(SurfaceViewStub.FRAME_MS);
		assertTrue(App.gameLoaded);
		waiter.join(1000);
		assertFalse(waiter.isAlive());

		idleFor(1000);
		// A further second is about 62 more frames at 16 ms, and the load still happened only
		// once.
		assertEquals(1, Collections.frequency(log(), "start load"));
	}

	@Test
	public void autoRotateSwitchesToSensorLandscapeAndBack() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
		// idleFor(0) lets the settings change reach the game before the orientation is read.
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		idleFor(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, app.getRequestedOrientation());
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		idleFor(0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, app.getRequestedOrientation());
	}

	@Test
	public void backGoesToTheEngine() {
		// onBackPressed alone leaves the game running; the back key event is what finishes it.
		app.onBackPressed();
		assertFalse(app.isFinishing());
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(app.isFinishing());
	}

	@Test
	public void nookBackWaitsAndPauseCancelsIt() throws Exception {
		String maker = android.os.Build.MANUFACTURER;
		// MANUFACTURER is swapped by reflection and restored in finally, because the static
		// outlives this test.
		ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", "BarnesAndNoble");
		try {
			app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertFalse(app.isFinishing());
			controller.pause();
			Thread.sleep(500);
			assertFalse(app.isFinishing());
		} finally {
			ReflectionHelpers.setStaticField(android.os.Build.class, "MANUFACTURER", maker);
		}
	}

	@Test
	public void pauseStopsFramesAndResumeRestartsThem() {
		// Pausing right after focus keeps the frames from running, so nothing loads for a whole
		// second until resume restarts them.
		controller.windowFocusChanged(true);
		controller.pause();
		idleFor(1000);
		assertFalse(App.gameLoaded);

		controller.resume();
		idleFor(100);
		assertTrue(App.gameLoaded);
		assertEquals(2, Collections.frequency(log(), "----buy status: false"));
	}

	@Test
	@SuppressWarnings("removal")
	public void exitFinishesAndDestroyReleasesAndEndsTheProcess() {
		ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
		List<ServiceConnection> bound = application.getBoundServiceConnections();
		// The last bound connection is taken as the billing provider's, and the test expects it to
		// be unbound after destroy.
		ServiceConnection billing = bound.get(bound.size() - 1);
		MusicPlayer.staticPlayMusic("music/theme.ogg", true);
		MusicPlayer music = MusicPlayer.sPlayer;
		App.exit();
		assertTrue(app.isFinishing());

		// The manager turns System.exit into a SecurityException that carries the status, so the
		// JVM keeps running. The empty checkPermission methods allow everything else, including
		// the later reset to null.
		System.setSecurityManager(new SecurityManager() {
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}
		});
		try {
			controller.pause().stop().destroy();
			fail("the process was not ended");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		assertNull(App.sActivity);
		assertNull(MusicPlayer.sPlayer);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
		assertTrue(application.getUnboundServiceConnections().contains(billing));
	}

	@Test
	public void crashReportsKeepThreeFramesAndAtMost349Characters() {
		RuntimeException crash = new RuntimeException("boom");
		// Five frames go in, and only frame0 to frame2 may appear in the report.
		StackTraceElement[] frames = new StackTraceElement[5];
		for (int i = 0; i < frames.length; i++)
			frames[i] = new StackTraceElement("Game", "frame" + i, "Game.java", i);
		crash.setStackTrace(frames);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		String report = log().get(log().size() - 1);
		assertTrue(report.contains("frame2") && !report.contains("frame3"));

		// A 200-character class name makes each frame long enough that the report hits its cap: 25
		// characters of prefix, 349 of trace and 4 of suffix give 378.
		String name = new String(new char[200]).replace('\0', 'x');
		for (int i = 0; i < frames.length; i++)
			frames[i] = new StackTraceElement(name, "frame" + i, "Game.java", i);
		crash.setStackTrace(frames);
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		report = log().get(log().size() - 1);
		assertEquals("uncaughtException: boom, ".length() + 349 + " (0)".length(), report.length());
		// Each crash is also handed on to the handler that GameTest installed before the game's,
		// so both crashes land in passedOn.
		assertEquals(Arrays.asList(crash, crash), passedOn);

		// The native crash line carries the info code as its value in the trailing parentheses.
		App.nativeCrashed(7, 3);
		assertEquals("nativeCrashed: info=7, level=3/" + SoundManager.currentSoundLevel + " (7)", log().get(log().size() - 1));
	}
}
