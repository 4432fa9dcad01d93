/*
 * Tests the app driving a mount over a Bluetooth serial socket under Robolectric. The app connects
 * to a bonded shadow device whose name matches the saved settings. The test reads the app's writes
 * from the shadow socket's output sink and feeds the mount's answers into its input stream. The
 * written field gathers every byte read from the sink, so a command split over several reads is
 * still found. The static helpers are shared with LinkServerTest, which needs the same mount
 * behind its link server.
 */
package nl.velvobex.bakker.freego2;

import static nl.velvobex.bakker.freego2.Phone.text;
import static nl.velvobex.bakker.freego2.Phone.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The mount over Bluetooth serial, played on the paired device's socket that Robolectric gives the app. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothMountTest {
    private MainActivity activity;
    private BluetoothSocket socket;
    private final StringBuilder written = new StringBuilder();

    /** Starts the app with Bluetooth and the paired mount chosen, and waits for its connection. */
    static MainActivity startWithBluetoothMount(int port) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the device bonded before the activity starts, and "Scope B"
        // must match the saved "remotedev" name.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Scope B");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Phone.settings().edit().putInt("remoteproto", 1).putString("remotedev", "Scope B").commit();
        // The port is saved as the TCP port as well; LinkServerTest connects its client to this
        // port while Bluetooth is chosen.
        MainActivity activity = Phone.start("127.0.0.1", port);
        assertTrue(waitFor(() -> Phone.checked(activity, R.id.cB_connect), 5000));
        return activity;
    }

    /** The mount's answer to a poll: RA and DE in 1/2^24 of a turn. */
    static void answer(MainActivity activity, String ra, String de) throws ReflectiveOperationException, IOException {
        // The socket is the one the app opened, so this runs only after startWithBluetoothMount
        // returned.
        BluetoothSocket socket = (BluetoothSocket) Phone.field("BTSocket").get(activity);
        // The answer has no terminator; bytes written to the feeder are what the app next reads
        // from the socket.
        shadowOf(socket).getInputStreamFeeder().write(("RA" + ra + ",DE" + de).getBytes());
    }

    @Before
    public void connect() throws Exception {
        activity = startWithBluetoothMount(Phone.freePort());
        // Read once here; the test that drops the link reads the field again for the new socket.
        socket = linkSocket();
    }

    private BluetoothSocket linkSocket() {
        try {
            return (BluetoothSocket) Phone.field("BTSocket").get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void end() throws Exception {
        Phone.stop(activity);
    }

    /** Whether the app has written this to the mount. */
    private boolean wrote(String text) {
        // Only the bytes available now are read, so this never blocks, and they stay in written
        // until a test clears it.
        try {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            while (sink.available() > 0) written.append((char) sink.read());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return written.indexOf(text) >= 0;
    }

    @Test
    public void pollsAndShowsThePosition() throws Exception {
        assertTrue(waitFor(() -> wrote("DRQ"), 2000));
        // 30 and -8 steps of 1/128 turn: RA 84.375 degrees, DE -22.5 degrees
        answer(activity, "   3932160", "  15728640");
        // 84.375 degrees at 15 degrees an hour is 5.625 hours, shown as 5h37m30.0s.
        assertTrue(waitFor(() -> "5h37m30.0s".equals(text(activity, R.id.textView3)), 3000));
        assertTrue(waitFor(() -> "-22d30'00.0\"".equals(text(activity, R.id.textView4)), 3000));
    }

    @Test
    public void manualButtonsGoOutAsLx200Moves() {
        Phone.click(activity, "Manual");
        View up = activity.findViewById(R.id.button5);
        long now = SystemClock.uptimeMillis();
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The press sends a move north followed by stops for the other three directions.
        assertTrue(waitFor(() -> wrote(":Mn#:Qs#:Qe#:Qw#"), 2000));
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(waitFor(() -> wrote(":Qn#:Qs#:Qe#:Qw#"), 2000));
    }

    @Test
    public void oneLinkPollsAndADroppedLinkIsMadeAgain() throws Exception {
        // The first 1.5 s are drained and dropped, so the count below covers only the next second.
        Phone.run(1500);
        wrote("");
        written.setLength(0);
        Phone.run(1000);
        wrote("");
        // the mount is asked about ten times a second, by the one link
        assertTrue(written.toString(), written.toString().split("DRQ", -1).length - 1 <= 15);
        // Closing the sink makes the app's next write to the mount fail.
        shadowOf(socket).getOutputStreamSink().close();
        // the phone's next socket to the device is a new one
        ShadowBluetoothDevice.reset();
        assertTrue(waitFor(() -> socket != linkSocket(), 3000));
        socket = linkSocket();
        written.setLength(0);
        assertTrue(waitFor(() -> wrote("DRQ"), 2000));
    }

    @Test
    public void moveButtonWithoutAConnectedDeviceLeavesTheAppRunning() throws Exception {
        Phone.stop(activity);
        // No bonded device has this name, so the app cannot connect; the Bluetooth choice from
        // connect() stays saved.
        Phone.settings().edit().putString("remotedev", "Scope C").commit();
        activity = Phone.start("127.0.0.1", Phone.freePort());
        assertFalse(Phone.checked(activity, R.id.cB_connect));
        Phone.click(activity, "Manual");
        View up = activity.findViewById(R.id.button5);
        long now = SystemClock.uptimeMillis();
        // The test passes if the press throws nothing while the looper runs; @After then stops
        // this second activity.
        up.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Phone.run(300);
    }
}
