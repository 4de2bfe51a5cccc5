/*
 * Drives MainActivity's on-screen controls under Robolectric and asserts the view state that
 * results: the seconds toggle, fullscreen window flags, screen-off mode and its waking touch, the
 * fade timing of the controls and the battery readout. Views helpers dispatch clicks and touches
 * and idle the main looper so posted work runs before each check, while assertControls and
 * assertFullscreen bundle the repeated checks.
 */
package com.galsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    /**
     * Content descriptions of the controls that assertControls expects to show and hide together.
     */
    private static final String[] CONTROLS = {"Toggle seconds", "Brightness", "Screen off", "Settings", "Fullscreen mode"};

    @Test
    public void secondsButtonShowsTickingSecondsAndASecondPressUndoesIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<TextView> t = Views.texts(activity);
        // Hour text size before seconds appear, compared again after the second press.
        float size = t.get(0).getTextSize();
        View button = Views.find(activity, "Toggle seconds");

        Views.click(activity, "Toggle seconds");
        assertEquals(View.VISIBLE, t.get(3).getVisibility());
        assertEquals(View.VISIBLE, t.get(4).getVisibility());
        // With seconds shown, the hour shrinks to 0.205 of 320, the screen width under
        // Robolectric's default qualifiers, against 0.32 without seconds; an active button fills
        // 0xFF262626.
        assertEquals(320 * 0.205f, t.get(0).getTextSize(), 0.01f);
        assertEquals(0xFF262626, Views.fill(button));
        String second = t.get(4).getText().toString();
        // The real sleep moves the wall clock past a second and the looper idle runs the queued
        // tick, so the seconds text has a new value to show.
        Thread.sleep(1100);
        Views.idle(1100);
        assertNotEquals(second, t.get(4).getText().toString());

        Views.click(activity, "Toggle seconds");
        assertEquals(View.GONE, t.get(3).getVisibility());
        assertEquals(View.GONE, t.get(4).getVisibility());
        assertEquals(size, t.get(0).getTextSize(), 0.01f);
        assertEquals(0xFF1A1A1A, Views.fill(button));
    }

    @Test
    public void fullscreenButtonTogglesWindowAndSystemUiFlags() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        assertFullscreen(activity, true);
        // At launch the activity is already fullscreen, with the status bar hidden and low profile
        // set.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE, decor.getSystemUiVisibility());

        Views.click(activity, "Fullscreen mode");
        assertFullscreen(activity, false);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        assertEquals(0xFF1A1A1A, Views.fill(Views.find(activity, "Fullscreen mode")));

        Views.click(activity, "Fullscreen mode");
        assertFullscreen(activity, true);
        assertEquals(0xFF262626, Views.fill(Views.find(activity, "Fullscreen mode")));
    }

    @Test
    public void screenOffDimsAndHidesEverythingUntilTheNextTouch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View slider = Views.find(activity, "Brightness");
        Views.tap(activity, slider, 0.9f, 0.5f);
        assertEquals(1f, Views.brightness(activity), 0.01f);
        // The clock container is the grandparent of the first clock text; screen off hides it as
        // INVISIBLE rather than GONE.
        View clock = (View) Views.texts(activity).get(0).getParent().getParent();

        Views.click(activity, "Screen off");
        // Screen off drops the window to 0.01, below the 0.12 slider floor, and the next touch
        // restores the earlier level of 1.
        assertEquals(0.01f, Views.brightness(activity), 0f);
        assertEquals(View.INVISIBLE, clock.getVisibility());
        assertControls(activity, View.GONE);

        Views.touch(activity, slider, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        assertEquals(1f, Views.brightness(activity), 0.01f);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertControls(activity, View.VISIBLE);
    }

    @Test
    public void screenOffClosesSettingsReleasesTheSensorAndSwallowsTheWakingGesture() {
        Views.addLightSensor();
        Views.prefs().edit().putBoolean("auto_brightness", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.light(1000);
        assertEquals(1f, Views.brightness(activity), 0f);
        Views.click(activity, "Settings");

        Views.click(activity, "Screen off");
        assertEquals(View.GONE, Views.overlay(activity).getVisibility());
        // Screen off closes the settings overlay and unregisters the light sensor, so a 1 lux
        // reading afterwards leaves brightness at 0.01.
        assertTrue(Views.sensors().getListeners().isEmpty());
        Views.light(1);
        assertEquals(0.01f, Views.brightness(activity), 0f);

        View slider = Views.find(activity, "Brightness");
        // The whole waking gesture is swallowed: a drag to the left edge would otherwise set the
        // floor, yet brightness returns to 1 and the sensor listener comes back.
        Views.touch(activity, slider, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        Views.touch(activity, slider, MotionEvent.ACTION_MOVE, 0f, 0.5f);
        Views.touch(activity, slider, MotionEvent.ACTION_UP, 0f, 0.5f);
        assertEquals(1f, Views.brightness(activity), 0f);
        assertEquals(1, Views.sensors().getListeners().size());
        assertControls(activity, View.VISIBLE);
        // The controls shown by waking hide again on the usual timer.
        Views.idle(3900);
        assertControls(activity, View.GONE);
    }

    @Test
    public void controlsFadeInOnATouchAndOutThreeSecondsAfterTheLast() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View clock = (View) Views.texts(activity).get(0).getParent().getParent();
        // 3900 ms is past the three-second timeout in the test name, with margin for the fade.
        Views.idle(3900);
        assertControls(activity, View.GONE);

        Views.tap(activity, clock, 0.5f, 0.5f);
        assertControls(activity, View.VISIBLE);
        Views.idle(2000);
        // The second tap restarts the timer: 4000 ms after the first tap but only 2000 ms after
        // this one the controls are still fully shown, and 1900 ms later they are gone.
        Views.tap(activity, clock, 0.5f, 0.5f);
        Views.idle(2000);
        assertControls(activity, View.VISIBLE);
        assertEquals(1f, Views.find(activity, "Screen off").getAlpha(), 0f);
        Views.idle(1900);
        assertControls(activity, View.GONE);

        Views.tap(activity, clock, 0.5f, 0.5f);
        Views.click(activity, "Settings");
        // While settings are open, the controls stay visible well past the timeout.
        Views.idle(5000);
        assertControls(activity, View.VISIBLE);
    }

    @Test
    public void batteryShowsPercentGreenWhileChargingAndGreyOtherwise() {
        // Sent sticky before the activity exists, so its battery receiver gets the state on
        // registration; 45 of 50 shows 90%, green while charging.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(45, 50, BatteryManager.BATTERY_STATUS_CHARGING));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = Views.texts(activity).get(6);
        assertEquals("90%", text.getText().toString());
        assertEquals(0xFF4ADE80, text.getCurrentTextColor());

        // Discharging at 40 of 100 shows 40% in grey, 0xFFCCCCCC.
        activity.sendBroadcast(battery(40, 100, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Views.idle(0);
        assertEquals("40%", text.getText().toString());
        assertEquals(0xFFCCCCCC, text.getCurrentTextColor());
    }

    @Test
    public void batteryIsRedAtFifteenPercentOrLessAndFullCountsAsCharging() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView text = Views.texts(activity).get(6);
        // 15% is the last red level and 16% is grey; a full status is shown green, as charging is.
        int[][] cases = {
            {15, BatteryManager.BATTERY_STATUS_DISCHARGING, 0xFFF87171},
            {16, BatteryManager.BATTERY_STATUS_DISCHARGING, 0xFFCCCCCC},
            {100, BatteryManager.BATTERY_STATUS_FULL, 0xFF4ADE80},
        };
        for (int[] c : cases) {
            activity.sendBroadcast(battery(c[0], 100, c[1]));
            Views.idle(0);
            assertEquals(c[0] + "%", text.getText().toString());
            assertEquals(c[2], text.getCurrentTextColor());
        }
        // A battery intent with no extras shows 0%.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        Views.idle(0);
        assertEquals("0%", text.getText().toString());
    }

    /**
     * Builds a battery-changed intent whose percent the activity shows as level over scale, as 45
     * of 50 giving 90% shows.
     */
    private static Intent battery(int level, int scale, int status) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    /**
     * Fullscreen means FLAG_FULLSCREEN set and FLAG_FORCE_NOT_FULLSCREEN clear, and the reverse
     * when off, so both flags are checked.
     */
    private static void assertFullscreen(MainActivity activity, boolean on) {
        int flags = activity.getWindow().getAttributes().flags;
        assertEquals(on, (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(!on, (flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
    }

    private static void assertControls(MainActivity activity, int visibility) {
        for (String control : CONTROLS) assertEquals(control, visibility, Views.find(activity, control).getVisibility());
        // The battery row, parent of text 6, shows and hides with the controls.
        assertEquals(visibility, ((ViewGroup) Views.texts(activity).get(6).getParent()).getVisibility());
    }
}
