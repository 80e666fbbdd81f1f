package com.g5e.pilotbr3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

/**
 * Stands in for the engine's GL surface, which the engine draws natively. Here frames are
 * Handler posts on the main thread that run while the game is resumed and its window has focus,
 * each calling App.onDraw().
 */
public class SurfaceViewStub extends SurfaceView {
	public static int mWidth;
	public static int mHeight;
	public static long lastPress;
	public static final Object LockObject = new Object();
	public static boolean appFocused;

	static final int FRAME_MS = 16;
	private static SurfaceViewStub sView;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean resumed;
	private boolean running;

	private final Runnable frame = new Runnable() {
		public void run() {
			synchronized (LockObject) {//Проверяем Lock перед вызовом игрового Native метода!
				App.onDraw();
			}
			handler.postDelayed(this, FRAME_MS);
		}
	};

	public SurfaceViewStub(Context context) {
		super(context);
		sView = this;
	}

	public void onPause() {
		resumed = false;
		update();
		MusicPlayer.onPause();
	}

	public void onResume() {
		resumed = true;
		update();
		MusicPlayer.onResume();
	}

	/**
	 * Starts or stops frames after appFocused changed.
	 */
	public static void updateView() {
		if (sView != null)
			sView.update();
	}

	private void update() {
		boolean run = resumed && appFocused;
		if (run && !running)
			handler.post(frame);
		else if (!run)
			handler.removeCallbacks(frame);
		running = run;
	}
}
