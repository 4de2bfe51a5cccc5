/*
 * Builds MainActivity under Robolectric and checks the window's screenBrightness as the slider,
 * the saved auto_brightness flag, a light sensor or the hour drives it. Each test sets preferences
 * or sensors before building the activity, because the activity reads them while starting.
 */
package com.galsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightnessTest {
    @Test
    public void sliderTouchAndDragSetWindowBrightnessWithinItsRange() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View slider = Views.find(activity, "Brightness");
        // With nothing saved, the window starts at 0.12, the floor that the slider and sensor
        // levels below build on.
        assertEquals(0.12f, Views.brightness(activity), 0f);

        Views.tap(activity, slider, 0.5f, 0.5f);
        // Half the width gives 0.12 + 0.88 × 0.5 = 0.56, so the slider maps across the 0.12 to 1
        // range.
        assertEquals(0.56f, Views.brightness(activity), 0.001f);
        Views.touch(activity, slider, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        Views.touch(activity, slider, MotionEvent.ACTION_MOVE, 0.9f, 0.5f);
        // The assertions pin the ends: a drag to 0.9 of the width already reads 1, and lifting at
        // 0.01 gives the 0.12 floor.
        assertEquals(1f, Views.brightness(activity), 0f);
        Views.touch(activity, slider, MotionEvent.ACTION_UP, 0.01f, 0.5f);
        assertEquals(0.12f, Views.brightness(activity), 0f);
    }

    @Test
    public void autoBrightnessRowSavesTheFlagAndFollowsTheLightSensor() {
        Views.addLightSensor();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.click(activity, "Settings");
        assertTrue(Views.find(activity, "OFF").isShown());

        Views.click(activity, "Auto Brightness");
        assertTrue(Views.find(activity, "ON").isShown());
        assertTrue(Views.prefs().getBoolean("auto_brightness", false));
        Views.light(1000);
        assertEquals(1f, Views.brightness(activity), 0f);
        Views.light(10);
        // Levels follow 0.12 + 0.88 × log10(lux) / 3, so 1000 lux gives log10 = 3 and thus 1,
        // while 10 lux gives 0.12 + 0.88 / 3 ≈ 0.413.
        assertEquals(0.12f + 0.88f / 3, Views.brightness(activity), 0.001f);

        Views.click(activity, "Auto Brightness");
        assertTrue(Views.find(activity, "OFF").isShown());
        assertFalse(Views.prefs().getBoolean("auto_brightness", true));
        // Turning the row off must also unregister the sensor listener, not only save false.
        assertTrue(Views.sensors().getListeners().isEmpty());
    }

    @Test
    public void sensorChangesUnderTwoHundredthsAreIgnored() {
        Views.addLightSensor();
        Views.prefs().edit().putBoolean("auto_brightness", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.light(10);
        float level = Views.brightness(activity);
        // From 10 to 10.5 lux the level would move by 0.88 × 0.0212 / 3 ≈ 0.006, below 0.02, so it
        // stays; 12 lux moves it by about 0.023 and is applied.
        Views.light(10.5f);
        assertEquals(level, Views.brightness(activity), 0f);
        Views.light(12);
        assertEquals(0.12f + 0.88f * (float) Math.log10(12) / 3, Views.brightness(activity), 0.001f);
    }

    @Test
    public void withoutALightSensorAutoBrightnessFollowsTheHour() {
        TimeZone zone = TimeZone.getDefault();
        try {
            Views.prefs().edit().putBoolean("auto_brightness", true).commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
            int[] hours = {9, 7, 22, 19, 6};
            float[] levels = {0.85f, 0.45f, 0.12f, 0.45f, 0.12f};
            for (int i = 0; i < hours.length; i++) {
                // Picks a UTC offset in -12..11 that puts local time on hours[i], and the +36
                // keeps the left side positive; for example, UTC hour 20 and target 9 give (9 - 20
                // + 36) % 24 - 12 = -11.
                int offset = (hours[i] - utcHour + 36) % 24 - 12;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset)));
                // The zone broadcast makes the activity reread the hour, and idling runs what it
                // posts before brightness is read.
                activity.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
                Views.idle(0);
                assertEquals("hour " + hours[i], levels[i], Views.brightness(activity), 0f);
            }
        } finally {
            // The default zone is JVM-wide, so it is restored for later tests.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void aSliderTouchTurnsSavedAutoBrightnessOff() {
        Views.prefs().edit().putBoolean("auto_brightness", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Views.tap(activity, Views.find(activity, "Brightness"), 0.01f, 0.5f);
        assertEquals(0.12f, Views.brightness(activity), 0f);
        // A manual touch clears the saved flag as well, so the settings row then shows OFF.
        assertFalse(Views.prefs().getBoolean("auto_brightness", true));
        Views.click(activity, "Settings");
        assertTrue(Views.find(activity, "OFF").isShown());
    }
}
