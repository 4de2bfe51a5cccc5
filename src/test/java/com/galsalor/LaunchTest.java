/*
 * Checks MainActivity's clock from launch on: the time and Turkish date texts, white as the
 * default colour, updates from the minute tick chain and the time zone broadcast, and text sizing
 * after a rotation. shown reads the screen, and expected formats the same string from the current
 * default zone.
 */
package com.galsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void showsTimeAndTurkishDateInWhiteWithoutSavedColour() {
        // Computed both before and after launch, since the minute may roll over between the two.
        String before = expected();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String after = expected();
        assertTrue(shown(activity), shown(activity).equals(before) || shown(activity).equals(after));
        List<TextView> t = Views.texts(activity);
        for (int i = 0; i < 6; i++) assertEquals(Color.WHITE, t.get(i).getCurrentTextColor());
    }

    @Test
    public void tickChainAndTimeBroadcastsKeepTheClockCurrent() {
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
            // After 61 s at least one minute tick has run, and it formats in the new zone set
            // after launch.
            Views.idle(61_000);
            assertEquals(expected(), shown(activity));
            TimeZone.setDefault(TimeZone.getTimeZone("GMT-07:00"));
            // The broadcast alone updates the clock, without waiting for the next tick.
            activity.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            Views.idle(0);
            assertEquals(expected(), shown(activity));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void rotationReachesApplySizingWithoutRecreating() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TextView hour = Views.texts(activity).get(0);
        assertEquals(320 * 0.32f, hour.getTextSize(), 0.01f);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // The same instance after the configuration change means the activity handled it itself,
        // and the hour is resized to 0.32 of the landscape width, 470.
        assertSame(activity, controller.get());
        assertEquals(470 * 0.32f, hour.getTextSize(), 0.01f);
    }

    static String shown(MainActivity activity) {
        List<TextView> t = Views.texts(activity);
        // Texts 0, 2 and 5 form the string that expected builds.
        return t.get(0).getText() + ":" + t.get(2).getText() + " " + t.get(5).getText();
    }

    private static String expected() {
        Calendar c = Calendar.getInstance();
        // Indexed by DAY_OF_WEEK - 1, since Calendar.SUNDAY is 1, so Sunday gives Pazar.
        String[] days = {"Pazar", "Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi"};
        return String.format(Locale.US, "%02d:%02d %02d/%02d %s", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, days[c.get(Calendar.DAY_OF_WEEK) - 1]);
    }
}
