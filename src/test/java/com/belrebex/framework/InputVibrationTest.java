/*
 * Checks that plugged-in input devices are classified and reported to the engine, and that
 * vibration requests drive the platform vibrator. Each test starts a game activity and uses its
 * input-device detector, Robolectric's vibrator shadow and the engine calls logged under the
 * "Engine" tag. Device reports are delayed and vibration runs on its own timing, so checks poll
 * through await. The teardown restores FeralVibration's static settings so that one test's period
 * or amplitude mode never reaches the next.
 */
package com.belrebex.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.os.vibrator.StepSegment;
import android.view.InputDevice;

import com.belrebex.gridlegends_android.MainActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVibrator;

/** Issue 10: controllers, mice and keyboards reach the engine; rumble drives the vibrators. */
@RunWith(RobolectricTestRunner.class)
public class InputVibrationTest {
    private FeralGameActivity activity;
    private FeralInputDeviceDetector detector;
    private ShadowVibrator vibrator;

    /** Reads the effect segments the vibrator shadow recorded last. */
    static final class Segments extends ShadowVibrator {
        /**
         * Subclassing the shadow is what lets this read its static vibrationEffectSegments field.
         * A size of N means the last effect had N steps.
         */
        static List<Object> last() { return vibrationEffectSegments; }
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        detector = activity.inputDeviceDetector;
        vibrator = shadowOf(activity.getSystemService(Vibrator.class));
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        // Stops all vibration first, then puts back a 100 ms period and forced no-amplitude mode
        // for the tests that change them.
        FeralVibration.stopAllVibration();
        FeralVibration.setVibrationPeriod(100);
        FeralVibration.setForceNoAmplitude(true);
    }

    /**
     * Every message ends with a newline, so searches match whole calls and splitting can count
     * them.
     */
    static String engine() {
        StringBuilder b = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Engine")) {
            b.append(item.msg).append('\n');
        }
        return b.toString();
    }

    /**
     * Polls every 5 ms at most 4000 times, about 20 s, then asserts once more so that a timeout
     * fails.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 4000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The device is registered with the InputManager shadow so the detector can look it up by id
     * before it is signalled as added. All devices share the ids 0x45e and 0x2e0, which appear in
     * the engine log as 1118 and 736.
     */
    private void plugIn(int id, String name, int sources, int keyboardType) {
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(id).setName(name).setVendorId(0x45e).setProductId(0x2e0).setSources(sources).setKeyboardType(keyboardType).build());
        detector.onInputDeviceAdded(id);
    }

    private void plugInAll() throws InterruptedException {
        long plugged = System.nanoTime();
        plugIn(11, "Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
        plugIn(12, "Mouse", InputDevice.SOURCE_MOUSE, InputDevice.KEYBOARD_TYPE_NONE);
        plugIn(13, "Keys", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        plugIn(14, "uinput-fpc", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        plugIn(15, "Razer Razer Abyssus V2", InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
        await(() -> engine().contains("nativeInputDeviceAdded"));
        // The first report comes no sooner than 250 ms after plugging in.
        assertTrue(System.nanoTime() - plugged >= 250_000_000L);
        // Splitting on the call name gives one more piece than there are calls, so 5 means four
        // reports: the ignored device never sends one.
        await(() -> engine().split("nativeInputDeviceAdded").length == 5);
    }

    @Test
    public void devicesAreClassifiedAndReachTheEngineAfterTheDelay() throws InterruptedException {
        plugInAll();
        String log = engine();
        // Each report carries the id, a one-letter class, the name, the two ids, a number and the
        // motion ranges. The pad sends an empty range array, while the mouse and keyboard send
        // null.
        assertTrue(log, log.contains("nativeInputDeviceAdded(11, \"g\", \"Pad\", 1118, 736, 1, MotionRange[0])"));
        assertTrue(log, log.contains("nativeInputDeviceAdded(12, \"m\", \"Mouse\", 1118, 736, 0, null)"));
        assertTrue(log, log.contains("nativeInputDeviceAdded(13, \"k\", \"Keys\", 1118, 736, 2, null)"));
        // Listed names: the fingerprint reader is ignored, the Razer is a mouse whatever it reports.
        assertFalse(log, log.contains("(14,"));
        // This name is reported as a mouse, "m", although it was plugged in as an alphabetic
        // keyboard.
        assertTrue(log, log.contains("nativeInputDeviceAdded(15, \"m\", \"Razer Razer Abyssus V2\", 1118, 736, 1, null)"));
        assertTrue(log, log.contains("FeralGameActivity.onMouseConnected()"));
        assertTrue(log, log.contains("FeralGameActivity.onKeyboardConnected()"));
        assertTrue(detector.isGamepadConnected() && detector.isMouseConnected() && detector.isKeyboardConnected());
    }

    @Test
    public void removalAndDisabledTrackingClearTheDevices() throws InterruptedException {
        plugInAll();
        // Removal reports the id and clears only the gamepad flag. Turning tracking off then
        // clears the mouse and keyboard and tells the activity the keyboard has gone.
        detector.onInputDeviceRemoved(11);
        assertTrue(engine().contains("nativeInputDeviceRemoved(11)"));
        assertFalse(detector.isGamepadConnected());
        assertTrue(detector.isMouseConnected());

        detector.setTrackingEnable(false);
        assertFalse(detector.isMouseConnected());
        assertFalse(detector.isKeyboardConnected());
        assertTrue(engine().contains("FeralGameActivity.onKeyboardDisconnected()"));
    }

    @Test
    public void vibratePlaysTheStrongestAmplitudeOfThePeriodUntilStopped() throws InterruptedException {
        // With amplitude control and a 5000 ms period, two requests on device 0 in one period play
        // as one single-step effect at the stronger amplitude for the whole period.
        vibrator.setHasAmplitudeControl(true);
        new FeralVibration(activity);
        FeralVibration.setForceNoAmplitude(false);
        FeralVibration.setVibrationPeriod(5000);
        FeralVibration.vibrate(200, 0);
        FeralVibration.vibrate(80, 0);
        await(() -> vibrator.isVibrating() && Segments.last().size() == 1);
        // Amplitudes are scaled from 0–255 to 0–1, so 200 becomes about 0.784.
        assertEquals(200 / 255f, ((StepSegment) Segments.last().get(0)).getAmplitude(), 0.001f);
        assertEquals(5000, vibrator.getMilliseconds());

        FeralVibration.stopVibrate(0);
        await(vibrator::isCancelled);

        // Stopping everything stops the phone's own vibrator too, well before its 5 s tick ends.
        FeralVibration.vibrate(200, 0);
        await(vibrator::isVibrating);
        // stopAllVibration has to stop the platform vibrator directly: the 2 s bound is far under
        // the 5 s period, so waiting for the period to end would fail.
        long stopped = System.nanoTime();
        FeralVibration.stopAllVibration();
        await(() -> !vibrator.isVibrating());
        assertTrue(System.nanoTime() - stopped < 2_000_000_000L);
    }

    @Test
    public void patternLongerThanThePeriodPlaysInChunks() throws InterruptedException {
        // Each step lasts 1 ms, so a 3000 ms period and a 3000-step chunk coincide. The 3100-step
        // pattern plays as 3000 steps, then the remaining 100 replace them in the shadow.
        FeralVibration.setVibrationPeriod(3000);
        long[] timings = new long[3100];
        int[] amplitudes = new int[3100];
        java.util.Arrays.fill(timings, 1L);
        java.util.Arrays.fill(amplitudes, 100);
        FeralVibration.vibratePattern(amplitudes, timings, 0);
        await(() -> Segments.last().size() == 3000);
        await(() -> Segments.last().size() == 100);
    }

    @Test
    public void isSupportedFollowsTheDevice() {
        // Device 0 is the phone's own vibrator. An input device id is supported only if that
        // device has a vibrator, so pad 21 built without one is not.
        assertTrue(FeralVibration.isSupported(0));
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(21).setName("Pad").setVendorId(0x45e).setSources(InputDevice.SOURCE_GAMEPAD).setHasVibrator(false).build());
        assertFalse(FeralVibration.isSupported(21));

        vibrator.setHasVibrator(false);
        // A new FeralVibration is built after the shadow loses its vibrator so that device 0 sees
        // the change.
        new FeralVibration(activity);
        assertFalse(FeralVibration.isSupported(0));
    }
}
