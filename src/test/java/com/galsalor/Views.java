package com.galsalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Finds and touches the views that MainActivity builds in code, as a user would. */
final class Views {
    private Views() {}

    /** Every view under the content frame, in tree order: the clock texts come first. */
    static List<View> all(Activity activity) {
        List<View> out = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), out);
        return out;
    }

    static List<TextView> texts(Activity activity) {
        List<TextView> texts = new ArrayList<>();
        for (View v : all(activity)) if (v instanceof TextView) texts.add((TextView) v);
        return texts;
    }

    /** The first view with this text or content description, preferring one on screen. */
    static View find(Activity activity, String label) {
        View found = null;
        for (View v : all(activity)) {
            boolean match = label.contentEquals(v.getContentDescription() == null ? "" : v.getContentDescription())
                    || (v instanceof TextView && label.contentEquals(((TextView) v).getText()));
            if (match && (found == null || (v.isShown() && !found.isShown()))) found = v;
        }
        if (found == null) throw new AssertionError("no view " + label);
        return found;
    }

    /** Clicks the view with this label, or the row that holds a label text. */
    static void click(Activity activity, String label) {
        View v = find(activity, label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle(0);
    }

    /** Sends one touch event through the activity at a fraction of the view's width and height. */
    static void touch(Activity activity, View view, int action, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action,
                at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight(), 0);
        activity.dispatchTouchEvent(e);
        e.recycle();
        idle(0);
    }

    static void tap(Activity activity, View view, float fx, float fy) {
        touch(activity, view, MotionEvent.ACTION_DOWN, fx, fy);
        touch(activity, view, MotionEvent.ACTION_UP, fx, fy);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static float brightness(Activity activity) {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    /** The fill of a control's round background. */
    static int fill(View view) {
        return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
    }

    /** The settings overlay, the last child of the activity's root frame. */
    static View overlay(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    static ShadowSensorManager sensors() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
    }

    /** Gives the device a light sensor; call before the activity is created. */
    static void addLightSensor() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    }

    static void light(float lux) {
        Sensor sensor = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class).getDefaultSensor(Sensor.TYPE_LIGHT);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] {lux}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
        idle(0);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("tablet_clock_prefs", 0);
    }

    private static void collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
