package com.galsalor;

import android.widget.TextView;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the clock under Robolectric as Android does (create, start, resume, visible), lets it run
 * and prints what its screen shows. Left out of the default test run; README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartClock {
    @Test
    public void run() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            List<TextView> t = Views.texts(activity);
            System.out.println(t.get(0).getText() + ":" + t.get(2).getText() + "   " + t.get(5).getText()
                    + "   battery " + t.get(6).getText());
            Thread.sleep(1000);
            Views.idle(1000);
        }
    }
}
