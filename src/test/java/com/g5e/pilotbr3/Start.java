package com.g5e.pilotbr3;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: Robolectric is the Android host. Launches the game from the manifest's launcher
 * intent, plays the host's part (window focus, media info, looper time through the splash and the
 * first frames), presses back and ends. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		for (Failure failure : JUnitCore.runClasses(Start.class).getFailures())
			System.err.println(failure.getTrace());
		System.exit(1);
	}

	/**
	 * The launcher's part: the MAIN/LAUNCHER activity, resumed, in the manifest's fixed landscape
	 * (which Robolectric does not apply by itself). The window has no focus yet.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
		// The host cannot decode media: every source is a one-minute track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<T> activity = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
		controller.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		return controller.setup();
	}

	@Test
	public void run() throws Exception {
		ActivityController<Activity> controller = launch();
		controller.windowFocusChanged(true);
		Thread.sleep(3200); // the splash timer runs in real time
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

		Activity activity = controller.get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		if (activity.isFinishing())
			controller.pause().stop().destroy(); // the game ends its process here
		System.err.println("the game did not finish after back");
	}
}
