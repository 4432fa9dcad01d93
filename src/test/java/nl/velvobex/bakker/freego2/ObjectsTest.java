/*
 * Checks the Objects screen's planet positions for a fixed moment. The phone's clock and time zone
 * are set, and a body is picked from the list. The GoTo fields it fills are parsed back to hours
 * and degrees and compared with independent values.
 */
package nl.velvobex.bakker.freego2;

import static nl.velvobex.bakker.freego2.Phone.text;
import static nl.velvobex.bakker.freego2.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import java.time.Instant;
import java.util.Arrays;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Objects screen: the planets with positions computed for the phone's time. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {
    private static double hours(String ra) {
        // "17h30m07.2s" splits into 17, 30 and 07.2, giving 17 + 0.5 + 0.002 = 17.502 hours.
        String[] part = ra.split("[hms]");
        return Integer.parseInt(part[0]) + Integer.parseInt(part[1]) / 60.0 + Double.parseDouble(part[2]) / 3600;
    }

    private static double degrees(String de) {
        // The sign is removed, then put back at the end; "-23d15'36.0\"" gives 23, 15 and 36.0,
        // the trailing empty piece dropped by split, so -23.26.
        String[] part = de.replace("-", "").split("[d'\"]");
        double degrees = Integer.parseInt(part[0]) + Integer.parseInt(part[1]) / 60.0 + Double.parseDouble(part[2]) / 3600;
        return de.startsWith("-") ? -degrees : degrees;
    }

    /** Chooses the body in the Objects screen's list; the main screen's GoTo fields then hold it. */
    private static void choose(MainActivity activity, String body, double ra, double de) {
        Phone.click(activity, "Objects");
        assertTrue(waitFor(() -> {
            ListView list = activity.findViewById(R.id.listView);
            // Eight rows show the list is built; the view is null until the Objects screen shows.
            return list != null && list.getCount() == 8;
        }, 3000));
        ListView list = activity.findViewById(R.id.listView);
        // The row index is the body's place in activity.planets, so the names passed must be
        // spelled as there.
        shadowOf(list).performItemClick(Arrays.asList(activity.planets).indexOf(body));
        assertTrue(waitFor(() -> text(activity, R.id.editText) != null && !text(activity, R.id.editText).isEmpty(), 3000));
        // Tolerances of 0.01 hours and 0.02 degrees; the body's name is the failure message.
        assertEquals(body, ra, hours(text(activity, R.id.editText)), 0.01);
        assertEquals(body, de, degrees(text(activity, R.id.editText2)), 0.02);
    }

    @Test
    public void choosingAPlanetFillsTheGoToFieldsWithItsPosition() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity activity = Phone.start("127.0.0.1", Phone.freePort(), Instant.parse("2026-12-15T12:00:00Z").toEpochMilli());
        // positions from an independent ephemeris
        choose(activity, "sun", 17.502, -23.26);
        ((EditText) activity.findViewById(R.id.editText)).setText("");
        choose(activity, "mars", 10.603, 11.75);
        Phone.stop(activity);
    }
}
