/*
 * A JUnit test only so that Robolectric's runner supplies the Android environment; it asserts
 * nothing and passes when the loop ends.
 */
package nl.velvobex.bakker.freego2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its Android host here (README: ./start). It does the host's
 * part and no more: points the saved settings at the mount on this machine, starts MainActivity,
 * lets its main looper run and prints the main screen once a second.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    @Test
    public void start() {
        MainActivity activity = Phone.start(System.getProperty("start.host", "127.0.0.1"),
                Integer.getInteger("start.port", 10001));
        // Each pass advances one second through Phone.run(1000), so start.seconds (30 by default)
        // sets the run length; a value of 0 or less prints nothing.
        for (long second = Long.getLong("start.seconds", 30); second > 0; second--) {
            Phone.run(1000);
            System.out.println(Phone.screen(activity));
        }
    }
}
