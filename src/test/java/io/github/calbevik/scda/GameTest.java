package io.github.calbevik.scda;

import static io.github.calbevik.scda.Support.click;
import static io.github.calbevik.scda.Support.screen;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.SDLActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** The game side: Play, the touch overlay, phone gyro aiming and the Vulkan driver choice. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private static final int A = 1 << 12, UP = 1, RIGHT = 1 << 3;
    private Application app;
    private ActivityController<SDLActivity> game;

    @Before
    public void setUp() {
        app = StandInPhone.set();
        SDLActivity.mCurrentNativeState = null;
        SDLActivity.nativeSettings(60, false);
    }

    @After
    public void tearDown() {
        if (game != null) game.pause().stop().destroy();
    }

    /** Play from a ready install, then the game activity as that intent starts it. */
    private SDLActivity play() throws Exception {
        Support.install(app.getExternalFilesDir(null));
        Activity menu = Robolectric.buildActivity(OnDeviceSetupActivity.class).setup().get();
        click(menu, "Play");
        game = Robolectric.buildActivity(SDLActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        return game.get();
    }

    private static TouchControls overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TouchControls) {
                return (TouchControls) content.getChildAt(i);
            }
        }
        return null;
    }

    /** One touch event at a fraction of the overlay's size. */
    private static void touch(View view, int action, float fx, float fy, long time) {
        MotionEvent event = MotionEvent.obtain(time, time, action,
                fx * view.getWidth(), fy * view.getHeight(), 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, float fx, float fy, long held) {
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, fx, fy, down);
        touch(view, MotionEvent.ACTION_UP, fx, fy, down + held);
    }

    @Test
    public void playStartsTheGameWithItsOverlay() throws Exception {
        SDLActivity activity = play();
        assertNotNull(SDLActivity.mCurrentNativeState);
        TouchControls controls = overlay(activity);
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(0.6f, controls.getAlpha(), 0.001f);
        game.pause().stop().destroy();
        game = null;
        assertNull(SDLActivity.mCurrentNativeState);
    }

    @Test
    public void buttonsDpadSticksAndTriggersReachTheGame() throws Exception {
        TouchControls controls = overlay(play());
        long now = SystemClock.uptimeMillis();
        touch(controls, MotionEvent.ACTION_DOWN, 0.875f, 0.66f, now);
        assertArrayEquals(new int[] {A, 0, 0, 0, 0, 0, 0}, SDLActivity.nativePad());
        touch(controls, MotionEvent.ACTION_UP, 0.875f, 0.66f, now + 100);
        assertArrayEquals(new int[7], SDLActivity.nativePad());

        // 45 degrees up and right of the dpad's centre, inside its ring.
        float dx = 0.15f * controls.getHeight() * 0.5f * 0.7071f;
        touch(controls, MotionEvent.ACTION_DOWN, 0.14f + dx / controls.getWidth(),
                0.52f - dx / controls.getHeight(), now);
        assertEquals(UP | RIGHT, SDLActivity.nativePad()[0]);
        touch(controls, MotionEvent.ACTION_CANCEL, 0, 0, now);

        // The left stick dragged past its ring, up and right: clamped to the unit circle.
        touch(controls, MotionEvent.ACTION_DOWN, 0.28f, 0.77f, now);
        float ring = 0.13f * controls.getHeight();
        touch(controls, MotionEvent.ACTION_MOVE, 0.28f + 3 * ring / controls.getWidth(),
                0.77f - 3 * ring / controls.getHeight(), now + 10);
        assertArrayEquals(new int[] {0, 0, 0, 23170, 23170, 0, 0}, SDLActivity.nativePad());
        touch(controls, MotionEvent.ACTION_CANCEL, 0, 0, now);

        touch(controls, MotionEvent.ACTION_DOWN, 0.05f, 0.27f, now);
        assertArrayEquals("LT is a trigger value, not a button bit",
                new int[] {0, 255, 0, 0, 0, 0, 0}, SDLActivity.nativePad());
    }

    @Test
    public void shortTapIsHeldFor60ms() throws Exception {
        TouchControls controls = overlay(play());
        tap(controls, 0.875f, 0.66f, 30);
        assertEquals(A, SDLActivity.nativePad()[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(29));
        assertEquals(A, SDLActivity.nativePad()[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, SDLActivity.nativePad()[0]);
    }

    @Test
    public void opacityZeroHidesTheOverlayAndReleasesAll() throws Exception {
        TouchControls controls = overlay(play());
        touch(controls, MotionEvent.ACTION_DOWN, 0.875f, 0.66f, SystemClock.uptimeMillis());
        assertEquals(A, SDLActivity.nativePad()[0]);
        SDLActivity.nativeSettings(0, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(View.GONE, controls.getVisibility());
        assertArrayEquals(new int[7], SDLActivity.nativePad());
    }

    @Test
    public void gyroSamplesReachTheGameWhileWantedAndResumed() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(gyroscope);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        play();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        SDLActivity.nativeSettings(60, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.hardware.SensorEventListener gyro = shadowOf(sensors).getListeners().get(0);
        assertTrue(shadowOf(sensors).hasListener(gyro, gyroscope));
        assertTrue(shadowOf(sensors).hasListener(gyro, accelerometer));
        assertEquals(1, SDLActivity.nativeGyro()[7], 0);

        double before = SDLActivity.nativeGyro()[0];
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(gyroscope).setValues(new float[] {0.5f, -1f, 2f})
                .setTimestamp(1234).build());
        assertArrayEquals(new double[] {before + 1, 0, 0.5, -1, 2, 1234, Surface.ROTATION_90, 1},
                SDLActivity.nativeGyro(), 0);

        game.pause();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(0, SDLActivity.nativeGyro()[7], 0);
    }

    @Test
    public void gyroWithoutSensorsRegistersNothingAndLogsOnce() throws Exception {
        SDLActivity.nativeSettings(60, true);
        play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertEquals(1, ShadowLog.getLogsForTag("SCDA").size());
    }

    @Test
    public void driverChoiceIsSavedAndNeedsARestart() throws Exception {
        Activity setup = Robolectric.buildActivity(OnDeviceSetupActivity.class).setup().get();
        File marker = new File(app.getFilesDir(), "turnip-enabled");
        click(setup, "Vulkan driver: Manufacturer");
        assertTrue(screen(setup).contains("Vulkan driver \u00b7 restart required"));
        click(setup, "Turnip v4.5 (experimental)");
        assertEquals("1", new String(Files.readAllBytes(marker.toPath())));
        assertTrue(screen(setup).contains("Restart required"));
        click(setup, "Back");
        click(setup, "Vulkan driver: Turnip v4.5 (experimental)");
        click(setup, "Manufacturer");
        assertEquals("0", new String(Files.readAllBytes(marker.toPath())));

        // Outside a SetupView the choice is a dialog.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        Button button = new Button(other);
        other.setContentView(button);
        DriverChoice.attach(button);
        button.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", new String(Files.readAllBytes(marker.toPath())));
        assertEquals("Vulkan driver: Turnip v4.5 (experimental)", button.getText().toString());
        assertEquals(View.VISIBLE, button.getVisibility());
    }
}
