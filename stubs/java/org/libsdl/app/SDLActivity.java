/*
 * Stand-in for SDL's activity and the native game behind it (not SDL, and not the game): only
 * the member SCDA uses, mCurrentNativeState. At its start it does what the native game does:
 * it loads the native game stand-in (libmain.so from stubs/native/game.c), marks the session
 * alive and attaches the touch overlay and phone gyro aiming to itself.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import io.github.calbevik.scda.PhoneGyro;
import io.github.calbevik.scda.TouchControls;

public class SDLActivity extends Activity {
    static {
        System.loadLibrary("main");
    }

    /** Non-null while a game session lives. */
    public static NativeState mCurrentNativeState;

    /**
     * SDL's own NativeState has INIT, RESUMED and PAUSED; this stub has only RUNNING.
     */
    public enum NativeState { RUNNING }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCurrentNativeState = NativeState.RUNNING;
        // A plain black View stands where SDL puts its SDLSurface, so nothing renders.
        View surface = new View(this);
        surface.setBackgroundColor(0xFF000000);
        setContentView(surface);
        TouchControls.attach(this);
        PhoneGyro.attach(this);
    }

    @Override
    protected void onDestroy() {
        mCurrentNativeState = null;
        super.onDestroy();
    }

    /** The game's own settings: touch overlay opacity in percent, and whether it wants aiming. */
    public static native void nativeSettings(int touchOpacity, boolean gyroWanted);

    /** The last pad state the game received: buttons, lt, rt, lx, ly, rx, ry. */
    public static native int[] nativePad();

    /**
     * What aiming received: the sample count, then the last sample (1 for the accelerometer, x,
     * y, z, nanoseconds, display rotation), then 1 while the last reset enabled aiming.
     */
    public static native double[] nativeGyro();
}
