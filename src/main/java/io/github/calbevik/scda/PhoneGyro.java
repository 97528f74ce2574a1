/*
 * An invisible, zero-sized view polls every 100 ms on the UI thread to decide whether phone aiming
 * should run: native code must want it, the activity must be resumed, and the window must be
 * focused and attached. When all of these hold, it registers gyroscope and accelerometer listeners
 * and forwards each sample with the current display rotation to native code. Otherwise it
 * unregisters the listeners and resets the native side. Focus, attach, detach and application
 * lifecycle callbacks restart the poll or stop sampling at once. A failed registration is not
 * retried until aiming stops being wanted.
 */
package io.github.calbevik.scda;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Feeds the gyroscope and accelerometer to native controller aiming only while
 * the game is actually receiving input.
 */
public final class PhoneGyro extends View implements SensorEventListener,
        Application.ActivityLifecycleCallbacks {

    private final Activity activity;
    private final SensorManager manager;
    private final Sensor gyro;
    private final Sensor accel;
    /**
     * Kept in a field so that removeCallbacks and postDelayed act on the same Runnable instance; a
     * fresh method reference would not match the one already queued.
     */
    private final Runnable poll = this::poll;
    /**
     * True only while both listeners were registered successfully; onSensorChanged drops any event
     * that arrives while it is false.
     */
    private boolean running;
    private boolean failed;
    /**
     * Starts true because no pause callback has been received yet; only the lifecycle callbacks
     * for this activity change it.
     */
    private boolean resumed = true;

    private PhoneGyro(Activity activity) {
        super(activity);
        this.activity = activity;
        manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        gyro = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        accel = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * Creation, callback registration and view insertion all run on the UI thread. The 0×0 layout
     * takes no screen space, but the view still receives window attach and focus events.
     */
    public static void attach(Activity activity) {
        activity.runOnUiThread(() -> {
            PhoneGyro view = new PhoneGyro(activity);
            activity.getApplication().registerActivityLifecycleCallbacks(view);
            activity.addContentView(view, new ViewGroup.LayoutParams(0, 0));
        });
    }

    /**
     * Unregisters both sensors in one call and tells native code that aiming is off. It can be
     * repeated harmlessly when nothing is registered.
     */
    private void stop() {
        if (manager != null) manager.unregisterListener(this);
        running = false;
        nativeReset(false);
    }

    private void poll() {
        boolean wanted = nativeWanted() && resumed && hasWindowFocus()
                && isAttachedToWindow();
        boolean ok = running;
        if (!wanted) {
            if (ok) stop();
            failed = false;
        } else if (!ok && !failed) {
            // The native state is reset before registration, so the first sample after enabling
            // starts from a cleared state.
            nativeReset(true);
            // Short-circuit evaluation means accelerometer registration is not attempted if the
            // gyroscope fails. The 10000 value is the sampling period in microseconds, or 10 ms.
            // If only the accelerometer fails, stop() removes the gyroscope listener that did
            // register.
            ok = gyro != null && accel != null
                    && manager.registerListener(this, gyro,
                        10000)
                    && manager.registerListener(this, accel,
                        10000);
            running = ok;
            if (!ok) {
                stop();
                // Failure is sticky until aiming is no longer wanted;
                // otherwise registration would be retried on every poll.
                failed = true;
                Log.w("SCDA", "Phone gyro unavailable: gyroscope and "
                        + "accelerometer are required");
            }
        }
        // Each trigger removes any queued poll before posting, so at most one 100 ms loop is
        // pending. No new poll is posted once the view is detached.
        removeCallbacks(poll);
        if (isAttachedToWindow()) postDelayed(poll, 100);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events already queued before unregistration can still be delivered, so they are ignored
        // here.
        if (!running) return;
        // The first argument is true for accelerometer samples and false for gyroscope samples.
        nativeSample(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER,
                event.values[0], event.values[1], event.values[2], event.timestamp,
                activity.getWindowManager().getDefaultDisplay().getRotation());
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Losing focus stops sampling immediately instead of waiting up to 100 ms for the next
        // poll.
        if (!hasWindowFocus) stop();
        poll();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        poll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The pending poll is removed before stop(), so no queued poll can register listeners
        // again after detachment.
        removeCallbacks(poll);
        stop();
        super.onDetachedFromWindow();
    }

    @Override public void onActivityCreated(Activity activity, Bundle state) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
    @Override public void onActivityPaused(Activity activity) {
        // Callbacks registered on the Application fire for every activity, so only this view's own
        // activity is handled.
        if (activity == this.activity) { resumed = false; stop(); }
    }
    @Override public void onActivityResumed(Activity activity) {
        if (activity == this.activity) { resumed = true; poll(); }
    }
    @Override public void onActivityDestroyed(Activity activity) {
        if (activity == this.activity) {
            removeCallbacks(poll);
            stop();
            // Unregistering lets the Application drop its reference to this view once its activity
            // is gone.
            this.activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    static native boolean nativeWanted();
    static native void nativeSample(boolean accel, float x, float y, float z,
            long nanoseconds, int rotation);
    static native void nativeReset(boolean enabled);
}
