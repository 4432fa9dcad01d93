/*
 * Checks the main screen's start values with nothing listening on the mount port, and that a
 * destroyed activity's display loop no longer writes to the screen.
 */
package nl.velvobex.bakker.freego2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheMainScreen() throws Exception {
        // freePort gives a port with no listener, so the app stays unconnected and shows its start
        // values.
        MainActivity activity = Phone.start("127.0.0.1", Phone.freePort());
        Phone.run(500);
        assertEquals("Free", Phone.text(activity, R.id.textView8));
        assertEquals("0h00m00.0s", Phone.text(activity, R.id.textView3));
        assertEquals("0d00'00.0\"", Phone.text(activity, R.id.textView4));
        assertEquals("Park", Phone.text(activity, R.id.button12));
        assertFalse(((CheckBox) activity.findViewById(R.id.cB_connect)).isChecked());
        assertNotNull(activity.getSupportActionBar());
        Phone.stop(activity);
    }

    @Test
    public void destroyedScreenIsNoLongerUpdated() throws Exception {
        MainActivity activity = Phone.start("127.0.0.1", Phone.freePort());
        Phone.run(300);
        // The controller takes the activity through pause, stop and destroy; Phone.stop afterwards
        // still ends the loop and connection.
        Phone.controller.pause().stop().destroy();
        Phone.run(300);
        TextView state = activity.findViewById(R.id.textView8);
        // Cleared by the test, so any later write by the app would show in the assertion.
        state.setText("");
        Phone.run(500);
        assertEquals("", state.getText().toString());
        Phone.stop(activity);
    }
}
