/*
 * Tests the app's link server, reached over loopback TCP, against both the Stellarium binary
 * protocol and LX200 text commands. connect() starts the app with the Bluetooth mount from
 * BluetoothMountTest answering a fixed position. It waits until the display shows that position
 * before opening the client. Every answer therefore carries RA 84.375 and DE -22.5 degrees. The
 * client and its data stream are shared by the helpers and closed in end().
 */
package nl.velvobex.bakker.freego2;

import static nl.velvobex.bakker.freego2.Phone.text;
import static nl.velvobex.bakker.freego2.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The link server for a planetarium app on the same phone, played by a socket client on loopback;
 * the position comes from the Bluetooth mount, which does not share the port.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkServerTest {
    private MainActivity activity;
    private Socket client;
    private DataInputStream in;

    /** Starts the app with its Bluetooth mount at RA 84.375, DE -22.5 degrees and connects to its link server. */
    private void connect() throws Exception {
        int port = Phone.freePort();
        activity = BluetoothMountTest.startWithBluetoothMount(port);
        BluetoothMountTest.answer(activity, "   3932160", "  15728640");
        assertTrue(waitFor(() -> "5h37m30.0s".equals(text(activity, R.id.textView3)), 3000));
        // The server may not be listening yet, so the connection is retried until it succeeds or 3
        // s pass.
        assertTrue(waitFor(() -> {
            try {
                client = new Socket("127.0.0.1", port);
                return true;
            } catch (IOException e) {
                return false;
            }
        }, 3000));
        // A missing answer then fails with a SocketTimeoutException after 5 s instead of hanging.
        client.setSoTimeout(5000);
        in = new DataInputStream(client.getInputStream());
    }

    @After
    public void end() throws Exception {
        client.close();
        Phone.stop(activity);
    }

    /** Sends an LX200 command and reads its answer, up to and with '#', or of the given length. */
    private String lx200(String command, int length) throws IOException {
        client.getOutputStream().write(command.getBytes());
        StringBuilder answer = new StringBuilder();
        while (answer.length() < length && answer.indexOf("#") < 0) answer.append((char) in.read());
        return answer.toString();
    }

    @Test
    public void stellariumMessageStartsAStreamOfPositions() throws Exception {
        connect();
        // A Stellarium goto message: its first two bytes hold the length 20, little-endian, and
        // everything else, the type included, stays zero.
        byte[] goTo = new byte[20];
        goTo[0] = 20;
        client.getOutputStream().write(goTo);
        // Two messages in a row show the server keeps sending positions rather than answering
        // once.
        for (int n = 0; n < 2; n++) {
            byte[] message = new byte[24];
            in.readFully(message);
            ByteBuffer position = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(24, position.getShort(0));
            assertEquals(0, position.getShort(2));
            // RA is an unsigned 32-bit fraction of a turn: 84.375 / 360 × 2^32 = 1006632960; DE at
            // offset 16 is read signed, so -22.5 degrees arrives as a negative int.
            assertEquals(84.375, (position.getInt(12) & 0xffffffffL) * 360.0 / (1L << 32), 1e-6);
            assertEquals(-22.5, position.getInt(16) * 360.0 / (1L << 32), 1e-6);
        }
    }

    @Test
    public void lx200CommandsAnswerAndFillTheGoToFields() throws Exception {
        connect();
        // 84.375 degrees is 5.625 hours, 05:37:30, and -22.5 degrees is -22*30'00.
        assertEquals("05:37:30#", lx200(":GR#", 99));
        assertEquals("-22*30'00#", lx200(":GD#", 99));
        Date now = new Date();
        String date = new SimpleDateFormat("MM/dd/yy").format(now) + "#";
        assertEquals(date, lx200(":GC#", 99));
        assertTrue(lx200(":GL#", 99).matches("\\d\\d:\\d\\d:\\d\\d#"));
        // LX200 gives the hours to add to local time to reach UTC, hence the negation: UTC+1
        // answers -01, and integer division turns UTC+5:30 into -05.
        int hours = -TimeZone.getDefault().getOffset(now.getTime()) / 3600000;
        assertEquals(String.format("%s%02d#", hours < 0 ? "-" : "+", Math.abs(hours)), lx200(":GG#", 99));
        // The product name is checked only by its length, eight characters with the '#'.
        assertEquals(8, lx200(":GVP#", 99).length());
        assertEquals("01.3#", lx200(":GVN#", 99));
        assertEquals(date, lx200(":GC#", 99));
        assertTrue(lx200(":GVD#", 99).endsWith("2021#"));
        assertTrue(lx200(":GVT#", 99).endsWith("2021#"));
        // only the main thread may change a view
        boolean[] changedElsewhere = {false};
        TextWatcher watcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Looper.myLooper() != Looper.getMainLooper()) changedElsewhere[0] = true;
            }

            public void afterTextChanged(Editable s) {
            }
        };
        ((EditText) activity.findViewById(R.id.editText)).addTextChangedListener(watcher);
        ((EditText) activity.findViewById(R.id.editText2)).addTextChangedListener(watcher);
        // Set commands answer a single '1' with no '#', hence length 1.
        assertEquals("1", lx200(":Sr05:30:00#", 1));
        assertEquals("1", lx200(":Sd-05*30:00#", 1));
        // Waiting on editText2 gives the main looper time to apply both fields, and editText is
        // then read directly; -05*30:00 shows as -5d30'00.0".
        assertTrue(waitFor(() -> "-5d30'00.0\"".equals(text(activity, R.id.editText2)), 2000));
        assertEquals("5h30m00.0s", text(activity, R.id.editText));
        assertFalse(changedElsewhere[0]);
        assertEquals("1", lx200(":MS#", 1));
        // :CM# and :D# answer only '#'.
        assertEquals("#", lx200(":CM#", 1));
        assertEquals("#", lx200(":D#", 1));
    }

    @Test
    public void gpsFixGivesTheSite() throws Exception {
        // the phone's user granted the location permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connect();
        // 52.09 degrees is 52 degrees 5.4 minutes and 5.12 is 5 degrees 7.2 minutes; the answers
        // keep whole minutes.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.09);
        fix.setLongitude(5.12);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        // Lets the main looper deliver the fix before the site is asked for.
        Phone.run(300);
        assertEquals("+52*05#", lx200(":Gt#", 99));
        // The eastern longitude comes back negative, as LX200 counts longitude west positive, with
        // three digits of degrees.
        assertEquals("-005*07#", lx200(":Gg#", 99));
    }
}
