/*
 * Walks MainActivity's settings overlay under Robolectric: how it opens and closes, and how the
 * Clock Color page maps taps on its box and hue bar, and typing in the Hex, R, G and B boxes, onto
 * the clock colour and the clock_color preference. type and assertColour act as a user would: a
 * box that has focus keeps its raw text, while the other boxes are rewritten from the colour.
 */
package com.galsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void overlayOpensOnTheListAndClosesByXOutsideTapOrBack() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View overlay = Views.overlay(activity);
        openSettings(activity);
        Views.click(activity, "Close settings");
        assertClosed(overlay);

        openSettings(activity);
        // A tap near the top of the settings panel, three levels above the Auto Brightness label,
        // lands inside it and keeps the overlay open; a tap at the overlay's corner closes it.
        Views.tap(activity, (View) Views.find(activity, "Auto Brightness").getParent().getParent().getParent(), 0.5f, 0.01f);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Views.tap(activity, overlay, 0.02f, 0.02f);
        assertClosed(overlay);

        openSettings(activity);
        Views.click(activity, "Clock Color");
        assertTrue(Views.find(activity, "Hex").isShown());
        assertFalse(Views.find(activity, "Auto Brightness").isShown());
        // Back first leaves the colour page for the list, and only a second Back closes the
        // overlay.
        activity.onBackPressed();
        assertTrue(Views.find(activity, "Auto Brightness").isShown());
        assertFalse(Views.find(activity, "Hex").isShown());
        activity.onBackPressed();
        assertClosed(overlay);
    }

    @Test
    public void clockColourFollowsBoxHueBarHexAndRgbBoxesAndComesBackOnRelaunch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSettings(activity);
        Views.click(activity, "Clock Color");
        // The colour page is three levels above the Hex label; per the test name, child 1 is the
        // box and child 2 the hue bar.
        ViewGroup page = (ViewGroup) Views.find(activity, "Hex").getParent().getParent().getParent();

        Views.tap(activity, page.getChildAt(1), 0.999f, 0f);
        assertColour(activity, Color.RED, "#FF0000");
        // The top right of the box gives full saturation and value at hue 0, which is red; the
        // middle of the hue bar then turns it to hue 180, cyan.
        Views.tap(activity, page.getChildAt(2), 0.5f, 0.5f);
        assertColour(activity, Color.CYAN, "#00FFFF");
        type(activity, 0, "#00FF00");
        assertColour(activity, Color.GREEN, "#00FF00");
        type(activity, 1, "10");
        type(activity, 2, "20");
        type(activity, 3, "30");
        // RGB 10, 20, 30 is 0A, 14, 1E in hex.
        assertColour(activity, Color.rgb(10, 20, 30), "#0A141E");

        // A second activity reads the saved colour back from preferences.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSettings(next);
        assertColour(next, Color.rgb(10, 20, 30), "#0A141E");
    }

    @Test
    public void dragsSaveOnLiftAndIncompleteOrOutOfRangeEntriesAreHandled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        openSettings(activity);
        Views.click(activity, "Clock Color");
        View box = ((ViewGroup) Views.find(activity, "Hex").getParent().getParent().getParent()).getChildAt(1);

        Views.touch(activity, box, MotionEvent.ACTION_DOWN, 0.5f, 0f);
        Views.touch(activity, box, MotionEvent.ACTION_MOVE, 0.999f, 0f);
        assertEquals(Color.RED, Views.texts(activity).get(0).getCurrentTextColor());
        // During a drag the colour shows at once, but it is saved only when the finger lifts.
        assertFalse(Views.prefs().contains("clock_color"));
        Views.touch(activity, box, MotionEvent.ACTION_UP, 0.999f, 0f);
        assertEquals(Color.RED, Views.prefs().getInt("clock_color", 0));

        // Three digits, five digits without #, and non-hex letters are each rejected and leave red
        // in place.
        for (String entry : new String[] {"#F0A", "F0A0A", "#GG0000"}) {
            type(activity, 0, entry);
            assertColour(activity, Color.RED, "#FF0000");
        }
        // A hex without # and in lower case is accepted.
        type(activity, 0, "0000ff");
        assertEquals(Color.BLUE, Views.texts(activity).get(0).getCurrentTextColor());
        type(activity, 1, "300");
        assertEquals(Color.MAGENTA, Views.texts(activity).get(0).getCurrentTextColor());
        // R = 300 is applied as 255, giving magenta with blue still 255, while the focused box
        // keeps the 300 as typed.
        assertEquals("300", boxes(activity).get(1).getText().toString());
        type(activity, 2, "");
        assertEquals(Color.MAGENTA, Views.texts(activity).get(0).getCurrentTextColor());
        // Clearing G keeps the last colour, both on screen and in preferences.
        assertEquals(Color.MAGENTA, Views.prefs().getInt("clock_color", 0));
    }

    private static void openSettings(MainActivity activity) {
        Views.click(activity, "Settings");
        assertEquals(View.VISIBLE, Views.overlay(activity).getVisibility());
        assertTrue(Views.find(activity, "Auto Brightness").isShown());
        assertFalse(Views.find(activity, "Hex").isShown());
    }

    private static void assertClosed(View overlay) {
        // Idles 200 ms first, so a close that ends after a delay has finished.
        Views.idle(200);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** Types into box i of Hex, R, G, B, as a user does: focus first, then the text. */
    private static void type(MainActivity activity, int i, String text) {
        EditText box = boxes(activity).get(i);
        // Focus comes before the text, so assertColour skips this box.
        assertTrue(box.requestFocus());
        box.setText(text);
        Views.idle(0);
    }

    private static List<EditText> boxes(MainActivity activity) {
        List<EditText> boxes = new java.util.ArrayList<>();
        for (View v : Views.all(activity)) if (v instanceof EditText) boxes.add((EditText) v);
        return boxes;
    }

    /** Every clock text, the row swatch and hex, and the boxes not being typed in show colour. */
    private static void assertColour(MainActivity activity, int colour, String hex) {
        List<TextView> t = Views.texts(activity);
        for (int i = 0; i < 6; i++) assertEquals(colour, t.get(i).getCurrentTextColor());
        // The row holding text 8 carries the swatch at child 1 and the hex text at child 2.
        ViewGroup row = (ViewGroup) t.get(8).getParent();
        assertEquals(colour, Views.fill(row.getChildAt(1)));
        assertEquals(hex, ((TextView) row.getChildAt(2)).getText().toString());
        // Expected box texts in the tree order Hex, R, G, B, which is the order boxes returns them
        // in.
        String[] values = {hex, "" + Color.red(colour), "" + Color.green(colour), "" + Color.blue(colour)};
        List<EditText> boxes = boxes(activity);
        for (int i = 0; i < 4; i++) {
            if (!boxes.get(i).hasFocus()) assertEquals(values[i], boxes.get(i).getText().toString());
        }
    }
}
