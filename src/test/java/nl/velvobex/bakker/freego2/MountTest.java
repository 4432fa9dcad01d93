package nl.velvobex.bakker.freego2;

import static mount.MountStandIn.degrees;
import static nl.velvobex.bakker.freego2.Phone.click;
import static nl.velvobex.bakker.freego2.Phone.text;
import static nl.velvobex.bakker.freego2.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import mount.MountStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mount jobs over TCP, from the main screen against the mount stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MountTest {
    private MountStandIn mount;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        mount = new MountStandIn(0);
        activity = Phone.start("127.0.0.1", mount.port());
        assertTrue(waitFor(() -> Phone.checked(activity, R.id.cB_connect), 5000));
    }

    @After
    public void end() throws Exception {
        Phone.stop(activity);
        mount.close();
    }

    private boolean shows(int id, String text) {
        // A view not on the screen gives null, so this returns false.
        return text.equals(text(activity, id));
    }

    private void goTo(String ra, String de) {
        ((EditText) activity.findViewById(R.id.editText)).setText(ra);
        ((EditText) activity.findViewById(R.id.editText2)).setText(de);
        click(activity, "GoTo");
    }

    /** Starts a GoTo and stops it on the way. */
    private void goToAndStop(String ra, String de) {
        goTo(ra, de);
        // Stop is clicked only once the slew is under way, so it interrupts a moving mount.
        assertTrue(waitFor(() -> shows(R.id.textView8, "GoTo"), 3000));
        click(activity, "Stop");
        assertTrue(waitFor(() -> shows(R.id.textView8, "Stop"), 3000));
    }

    @Test
    public void statusShowsTheMountsPositionSiderealTimeAndState() {
        assertTrue(waitFor(() -> shows(R.id.textView4, "90d00'00.0\""), 3000));
        assertEquals("0h00m00.0s", text(activity, R.id.textView3));
        assertEquals("Free", text(activity, R.id.textView8));
        String siderealTime = text(activity, R.id.textView7);
        // The sidereal time follows the clock, so only its form is checked, and that it is not
        // zero.
        assertTrue(siderealTime, siderealTime.matches("\\d+h\\d\\dm\\d\\d\\.\\ds") && !siderealTime.equals("0h00m00.0s"));
    }

    @Test
    public void goToSouthernTargetSlewsThereAndMarksThePosition() {
        // 5h30m is 82.5 degrees; -23d15'43" is -(23 + 15/60 + 43/3600) = -23.26194 degrees.
        goTo("5h30m00.0s", "-23d15'43.0\"");
        assertTrue(waitFor(() -> shows(R.id.textView8, "GoTo"), 3000));
        assertTrue(waitFor(() -> shows(R.id.textView8, "Track"), 10000));
        assertEquals(82.5, degrees(mount.ra), 1e-4);
        assertEquals(-23.26194, degrees(mount.de), 1e-4);
        // the mount holds the target as sent, a hair under 43 seconds, and the display truncates
        assertEquals("-23d15'42.9\"", text(activity, R.id.textView4));
        // the mount's goto-target message fills the GoTo fields with the target it took
        assertEquals("-23d15'42.9\"", text(activity, R.id.editText2));
        // Opaque green in ARGB.
        assertTrue(waitFor(() -> ((ColorDrawable) activity.findViewById(R.id.textView3).getBackground()).getColor() == 0xff00ff00, 2000));
        // Sound 0 is the ding, the first player the app created.
        assertTrue(Phone.played(0));
    }

    @Test
    public void stopHaltsTheSlewAndSyncTakesTheTarget() {
        // 12h is 180 degrees; the slew heads from DE 90 towards -60.
        goToAndStop("12h00m00.0s", "-60d00'00.0\"");
        Phone.run(500);
        // DE is still above -50 half a second after Stop, so the slew halted short of -60.
        assertTrue(degrees(mount.de) > -50);
        click(activity, "Sync");
        assertTrue(waitFor(() -> Math.abs(degrees(mount.de) + 60) < 1e-4, 3000));
        assertEquals(180, degrees(mount.ra), 1e-4);
        // the GoTo fields show the target as the mount took it
        assertTrue(waitFor(() -> shows(R.id.textView4, text(activity, R.id.editText2)), 3000));
        assertEquals("Stop", text(activity, R.id.textView8));
    }

    @Test
    public void mountMessagesShowWarnSoundAndClearAfterThreeSeconds() {
        // Sun plays the critical sound, player 1.
        mount.operator("sun");
        assertTrue(waitFor(() -> shows(R.id.textView9, "Sun in viewer"), 2000));
        assertTrue(Phone.played(1));
        assertTrue(waitFor(() -> shows(R.id.textView9, ""), 5000));
        mount.operator("horizon");
        assertTrue(waitFor(() -> shows(R.id.textView9, "Below horizon"), 2000));
        mount.operator("range 2");
        assertTrue(waitFor(() -> shows(R.id.textView9, "Destin passed flip range"), 2000));
    }

    @Test
    public void parkThenUnpark() {
        View raGoTo = activity.findViewById(R.id.editText);
        click(activity, "Park");
        // The label changes on the click itself, before the mount answers, so it is checked
        // without waiting.
        assertEquals("Unpark", text(activity, R.id.button12));
        assertTrue(waitFor(() -> shows(R.id.textView8, "Park Move"), 2000));
        // Parked also disables the GoTo RA field, which is enabled again once unparked and
        // tracking.
        assertTrue(waitFor(() -> shows(R.id.textView8, "Parked") && !raGoTo.isEnabled(), 3000));
        click(activity, "Unpark");
        assertEquals("Park", text(activity, R.id.button12));
        assertTrue(waitFor(() -> shows(R.id.textView8, "Track") && raGoTo.isEnabled(), 3000));
    }

    @Test
    public void flipThenUnflip() {
        click(activity, "Flip");
        assertTrue(waitFor(() -> shows(R.id.textView8, "Flip Move"), 2000));
        assertTrue(waitFor(() -> Phone.checked(activity, R.id.cB_flip) && shows(R.id.button13, "UnFlip"), 3000));
        click(activity, "UnFlip");
        assertTrue(waitFor(() -> !Phone.checked(activity, R.id.cB_flip) && shows(R.id.button13, "Flip"), 3000));
    }

    private double hold(int button, long millis) {
        View view = activity.findViewById(button);
        // The result is the DE lost while held, positive for a southward move.
        double start = degrees(mount.de);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(waitFor(() -> mount.state == MountStandIn.MOVE, 2000));
        Phone.run(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(waitFor(() -> mount.state == MountStandIn.TRACK, 2000));
        return start - degrees(mount.de);
    }

    @Test
    public void manualMovesWhileHeldAtTheChosenSpeed() {
        click(activity, "Manual");
        assertEquals("High", text(activity, R.id.button7));
        // The speed button's label cycles High, Low, Middle and back to High, one step per click.
        double high = hold(R.id.button9, 1000);
        click(activity, "High");
        click(activity, "Low");
        assertEquals("Middle", text(activity, R.id.button7));
        double middle = hold(R.id.button9, 1000);
        // Over the same second, high must cover more than twice middle's distance, and middle must
        // move at all.
        assertTrue(high + " " + middle, high > 2 * middle && middle > 0);
        click(activity, "Middle");
        assertEquals("High", text(activity, R.id.button7));
    }

    @Test
    public void initializeStartsTheMountOver() {
        goTo("1h00m00.0s", "10d00'00.0\"");
        assertTrue(waitFor(() -> shows(R.id.textView8, "Track"), 10000));
        shadowOf(activity).clickMenuItem(R.id.action_initalize);
        assertTrue(waitFor(() -> shows(R.id.textView8, "Free"), 3000));
        assertTrue(waitFor(() -> shows(R.id.textView4, "90d00'00.0\""), 3000));
    }

    @Test
    public void calibrateCurrentSetsThePositionToTheLastGoToTarget() {
        goToAndStop("20h00m00.0s", "45d30'00.0\"");
        // After Stop the mount is short of the target, so the displayed DE differs from it.
        assertFalse(text(activity, R.id.textView4).equals("45d30'00.0\""));
        // The last GoTo target, 20h = 300 degrees and 45d30' = 45.5 degrees, becomes the mount's
        // position.
        shadowOf(activity).clickMenuItem(R.id.action_cal_current);
        assertTrue(waitFor(() -> Math.abs(degrees(mount.de) - 45.5) < 1e-4, 3000));
        assertEquals(300, degrees(mount.ra), 1e-4);
    }
}
