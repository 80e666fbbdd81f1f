/*
 * Runs the game's single activity: onCreate loads the native library, installs crash logging, sets
 * window flags, follows the auto-rotate setting and prepares billing, then shows a splash image
 * above a surface view inside layoutGl. The static sActivity lets timers, native callbacks and
 * helpers reach the live activity. Loading is deferred: onDraw, called per frame, starts native
 * loading on the second frame and then sets gameLoaded under startLoadObject for any waiter.
 * Timers hide the splash after 3000 ms. Native calls for the back key and the buy status hold
 * SurfaceViewStub.LockObject. exit() and the exit flag stop pause and resume work while the
 * activity finishes.
 */
package com.g5e.pilotbr3;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import java.security.MessageDigest;
import java.util.Timer;
import java.util.TimerTask;

public class App extends Activity {

    public static final boolean LOG_GA = true;
    public static final String TAG = "pilots3";

    /**
     * Always true here because USE_SPLASH_GL is false. When it is true, NativeCallAppRenderLoad
     * runs from onDraw instead of onCreate.
     */
    private static boolean loadXpromoInBackground;
    /**
     * Monitor that onDraw notifies once gameLoaded turns true. Waiters must hold it and check
     * gameLoaded before waiting.
     */
    public static final Object startLoadObject = new Object();
    public static boolean gameLoaded = false;
    private boolean USE_SPLASH_GL = false;
    public SurfaceViewStub mGLView;
    /**
     * Set in onCreate and cleared in onDestroy. The static helpers in this document reach the
     * activity through it.
     */
    public static App sActivity;
    public VideoViewPilots videoView;

    /**
     * Set by exit(). Once it is true, onPause and onResume return early, so the surface is neither
     * paused nor resumed while the activity finishes.
     */
    public static boolean exit;


    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Utils.trace("onCreate start");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Utils.trace("onCreate 1");

        System.gc();
        sActivity = this;
        exit = false;

        //----- add exception handler; after its report the crash goes on to the system's handler
        final Thread.UncaughtExceptionHandler systemHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            public void uncaughtException(Thread thread, Throwable throwable) {
                Utils.error("uncaughtException", throwable);

                // Keeps only the top three frames. After the third append row is 2, so the row > 1
                // test breaks the loop.
                StringBuilder stringBuilder = new StringBuilder();
                int row = 0;
                for (StackTraceElement element : throwable.getStackTrace()) {
                    stringBuilder.append(element.toString());

                    stringBuilder.append("\n");
                    if (row > 1) {
                        break;
                    }
                    row++;
                }

                String s = stringBuilder.toString();
                // Long traces are cut so the logged string stays below 350 characters.
                if (s.length() > 350)
                    s = s.substring(0, 349);

                Utils.traceLog("uncaughtException", throwable.getMessage() + ", " + s, 0);

                // Handing on to the previous default handler keeps the platform's normal crash
                // handling after the report.
                if (systemHandler != null)
                    systemHandler.uncaughtException(thread, throwable);
            }
        });

        Utils.trace("onCreate 2");
        setRotation();

        // Re-runs setRotation whenever the auto-rotate setting changes. handler is a field
        // initialised at construction, so it already exists here even though it is declared below.
        getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                setRotation();
            }
        });

        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    Utils.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            // Logs a Base64 SHA digest of each signing certificate, one line per signature. Any
            // failure is only logged.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Utils.trace("YOURHASH KEY:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Utils.error("Failed MessageDigest update", e);
        }
        getPreferences(MODE_PRIVATE);

        DisplayMetrics displayMetrics = Utils.getDisplayMetrics(this);
        // The screen size is stored on SurfaceViewStub before the surface view is constructed
        // below.
        SurfaceViewStub.mHeight = displayMetrics.heightPixels;
        SurfaceViewStub.mWidth = displayMetrics.widthPixels;

        getWindow().setFormat(PixelFormat.RGBA_8888);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The library must be loaded before jniInit or any other native method runs; otherwise the
        // JVM throws UnsatisfiedLinkError.
        System.loadLibrary("main");
        jniInit();

        MusicPlayer.createMusicPlayer();

        // Because USE_SPLASH_GL is false this is true, so the render load waits for onDraw's
        // second frame and the splash appears first.
        loadXpromoInBackground = !USE_SPLASH_GL;

        if (!loadXpromoInBackground)
            j.NativeCallAppRenderLoad();

        // Create our Preview view and set it as the content of our
        // Activity
        mGLView = new SurfaceViewStub(this);
        layoutGl = new RelativeLayout(this);
        layoutGl.addView(mGLView);

        // Child order in layoutGl: the surface at index 0, the splash above it at 1, and the video
        // view added last on top.
        if (USE_SPLASH_GL)
            setContentView(layoutGl);
        else
            createAndStartSplash();

        videoView = new VideoViewPilots(this);
        layoutGl.addView(videoView);
        videoView.setVisibility(View.GONE);

        // Errors while setting up the provider are swallowed, so start-up goes on without billing.
        try {
            BillingHelper.createProvider();
        }catch (Exception e) {

        }

        SurfaceViewStub.lastPress = System.currentTimeMillis();
        Utils.trace("onCreate end");

    }

    private Handler handler = new Handler();

    /**
     * Swaps between the fixed and sensor variants of the same orientation to follow the system
     * auto-rotate setting. For example, with auto-rotate on, a requested LANDSCAPE becomes
     * SENSOR_LANDSCAPE, and it turns back to LANDSCAPE when auto-rotate goes off. Any other
     * requested orientation is left as it is.
     */
    private void setRotation() {
        ContentResolver resolver = getContentResolver();
        boolean deviceRotate = Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) != 0;
        if (deviceRotate) {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        } else {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    private ImageView splash;

    /**
     * True while the splash is shown. createAndStartSplash and showSplash1C set it, and hideSplash
     * clears it.
     */
    public static boolean splashG5;
    public RelativeLayout layoutGl;

    /**
     * Needs layoutGl to exist already. It builds a splash that fills the layout, makes layoutGl
     * the content view and schedules the hide with timer index 0.
     */
    public void createAndStartSplash() {
        splashG5 = true;
        splash = new ImageView(sActivity);
        int drawable = ResPack.getDrawableSplash1swireless();

        Utils.trace("splash 2");
        splash.setImageResource(drawable);

        splash.setScaleType(ScaleType.CENTER_CROP);
        // The drawable's resource id doubles as the view id.
        splash.setId(drawable);
        layoutGl.addView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.FILL));
        setContentView(layoutGl);

        startTimer(0);
    }

    /**
     * Each call starts its own Timer, cancelled after its one task. After 3000 ms the task runs on
     * that timer's thread, so onEndTimer has to hop to the UI thread.
     */
    public static void startTimer(final int index) {
        Utils.trace("startTimer: " + index);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                Utils.trace("splash screen ended: " + index + ", App.gameLoaded=" + App.gameLoaded);
                App.sActivity.onEndTimer(index);
                timer.cancel();
            }
        }, 3000);


    }

    /**
     * Must run on the UI thread. The view is kept, so showSplash1C can show it again and a second
     * timer's hide does nothing more.
     */
    public void hideSplash() {
        layoutGl.removeView(splash);
        splash.setImageDrawable(null);
        splashG5 = false;
    }


    /**
     * Needs the splash that createAndStartSplash made. A hidden splash goes back above the surface.
     */
    public void showSplash1C() {
        splashG5 = true;
        // Re-adding at index 1 puts the splash above the surface at index 0 but below the video
        // view added later.
        if (splash.getParent() == null)
            layoutGl.addView(splash, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.FILL));

        splash.setImageResource(ResPack.getDrawableSplash1swireless());
        splash.setScaleType(ScaleType.CENTER_CROP);
        splash.setId(ResPack.getDrawableSplash1swireless());
        splash.setVisibility(View.VISIBLE);

        startTimer(1);

    }

    /**
     * Called on a timer thread, so hideSplash is posted to the UI thread. With USE_SPLASH_GL set,
     * no splash image exists to hide.
     */
    public void onEndTimer(final int index) {
        if (USE_SPLASH_GL)
            return;

        runOnUiThread(new Runnable() {
            public void run() {
                Utils.error("onEndTimer: " + index);
                hideSplash();
            }
        });
    }


    /**
     * Counts onDraw calls up to 4. After that, onDraw does only the checks.
     */
    private int startCounter = 0;

    // Loading starts on the second drawn frame
    public static void onDraw() {
        if (sActivity != null) {
            // Trace: calls 1 to 4 raise the counter to 1, 2, 3 and 4, and loading runs on call 2.
            // From call 5 on, the counter stays at 4.
            if (sActivity.startCounter <= 3) {
                sActivity.startCounter++;
                if (sActivity.startCounter == 2) {
                    Utils.trace("start load");

                    if (loadXpromoInBackground)
                        j.NativeCallAppRenderLoad();

                    MusicPlayer.soundManager.init();

                    // notify wakes one thread waiting on startLoadObject. gameLoaded stays true,
                    // so later waiters see it without blocking.
                    synchronized (startLoadObject) {
                        gameLoaded = true;
                        startLoadObject.notify();
                    }

                    Utils.trace("start load 2");
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.trace("App.onPause");
        if (exit)
            return;
        if (mGLView != null) {
            mGLView.onPause();
        }

        // Cancels the delayed back presses still pending from onKeyDown.
        if (Utils.isNook()) {
            synchronized (SurfaceViewStub.LockObject) {
                if (backTimer != null)
                    backTimer.cancel();
                // A cancelled Timer cannot take new tasks, so it is dropped and the next back
                // press creates a fresh one.
                backTimer = null;
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.trace("App.onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Utils.trace("App.onStop");
    }

    @Override
    protected void onResume() {
        // Ideally a game should implement onResume() and onPause()
        // to take appropriate action when the activity looses focus
        super.onResume();
        Utils.trace("App.onResume");

        if (exit)
            return;
        if (mGLView != null) {
            mGLView.onResume();
        }
        boolean buyStatus;
        synchronized (SurfaceViewStub.LockObject) {//Проверяем Lock перед вызовом игрового Native метода!
            // The purchase state is read under the lock, and its result decides whether billing
            // setup is retried.
            buyStatus = j.NativeCallAppGetBuyStatus();
        }
        Utils.trace("----buy status: " + buyStatus);
        // The retry happens only when Utils.isAmazon() holds, the build is not the full version
        // and nothing was bought. createProvider does nothing if a provider already exists.
        if (Utils.isAmazon()) {
            if (!Utils.isFullVersion()) {
                if (!buyStatus) {
                    Utils.trace("----initiateGetUserIdRequest");
                    BillingHelper.createProvider();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.trace("onActivityResult Callback received : " + data);
        BillingHelper.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    protected void onDestroy() {
        Utils.info("App.onDestroy()");

        super.onDestroy();

        // The provider is released before the process ends below.
        BillingHelper.destroy();

        sActivity = null;
        this.mGLView = null;

        MusicPlayer.releaseMusicPlayer();

        // Ends the whole process, so static state such as gameLoaded or splashG5 does not carry
        // into the next launch.
        System.exit(0);
    }

    /**
     * The flag is set before finish(), so the onPause that finishing triggers skips the surface
     * pause. Needs sActivity to be non-null.
     */
    public static void exit() {
        exit = true;
        Utils.trace("App.exit()");
        Utils.traceFreeMemory();
        sActivity.finish();
    }

    @Override
    public void onBackPressed() {
        // Does not call super, so the default finishing never runs from here.
        Utils.trace("App.onBackPressed()");
    }

    private Timer backTimer;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        synchronized (SurfaceViewStub.LockObject) {//Проверяем Lock перед вызовом игрового Native метода!
            int pressedKey = event.getKeyCode();

            // The back key is consumed by returning true, so native code decides what back does.
            // When Utils.isNook() holds, the native call is delayed 250 ms on one shared Timer
            // thread and again runs under LockObject.
            if (pressedKey == KeyEvent.KEYCODE_BACK) {
                if (!Utils.isNook()) {
                    j.NativeCallAppOnBackPressedNative();
                } else {
                    if (backTimer == null)
                        backTimer = new Timer();
                    backTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (SurfaceViewStub.LockObject) {//Проверяем Lock перед вызовом игрового Native метода!
                                j.NativeCallAppOnBackPressedNative();
                            }
                        }
                    }, 250);
                }


                return true;
            }
        }
        // All other keys get the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Prints a Java stack trace to stderr, so the native trace follows it. It also logs info,
     * level and the current sound level, passing info as the log code.
     */
    public static void nativeCrashed(int info, int level) {
        Utils.error("java nativeCrashed");

        RuntimeException re = new RuntimeException("crashed here (native trace should follow after the Java trace)");
        re.printStackTrace();

        Utils.traceLog("nativeCrashed", "info=" + info + ", level=" + level + "/" + SoundManager.currentSoundLevel, info);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Utils.trace("App.onWindowFocusChanged: " + hasFocus);
        // The focus state is stored before updateView, so the surface sees the new value.
        SurfaceViewStub.appFocused = hasFocus;
        SurfaceViewStub.updateView();
    }

    /**
     * Bound from the library that onCreate loads, so it must not run before
     * System.loadLibrary("main").
     */
    public native void jniInit();


}
