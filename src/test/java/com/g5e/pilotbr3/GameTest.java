package com.g5e.pilotbr3;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Each test starts the game as the start does. The game's statics outlive an activity, so they
 * are set back first, as a new process would have them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected ActivityController<App> controller;
	protected App app;
	/** What the game's crash handler hands on to the system's handler, which ends the process. */
	protected final List<Throwable> passedOn = new ArrayList<Throwable>();

	@Before
	public void launchGame() throws Exception {
		App.gameLoaded = false;
		SurfaceViewStub.appFocused = false;
		MusicPlayer.releaseMusicPlayer();
		Utils.setFullVersion(false);
		BillingHelper.destroy();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
		controller = Start.launch();
		app = controller.get();
	}

	static void idleFor(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Waits for work of the game's own timers and threads, running what they post to the UI thread. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idleFor(0);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Focus gives the first frame, the second loads the game. */
	void focusAndLoad() {
		controller.windowFocusChanged(true);
		idleFor(SurfaceViewStub.FRAME_MS);
	}

	static List<String> log() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(App.TAG))
			messages.add(item.msg);
		return messages;
	}
}
