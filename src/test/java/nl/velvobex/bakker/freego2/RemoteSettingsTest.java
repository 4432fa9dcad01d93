/*
 * Tests the remote settings screen, which loads the mount's settings file and sends the changed
 * rows back on Back. The file comes as 24-byte packets of type 4 with 20 bytes of text each, ended
 * by a packet with no text. The first test uses MountStandIn. The other two play the mount on a
 * bare server socket, writing packets themselves. One checks a file whose MD5 line does not match;
 * the other a blank row and a split end packet.
 */
package nl.velvobex.bakker.freego2;

import static nl.velvobex.bakker.freego2.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import mount.MountStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote settings: the mount's settings file loaded, edited and the changed rows sent back. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    /** The value view of the row whose name is shown, or null while the rows are not shown. */
    private static View value(MainActivity activity, String name) {
        ArrayList<View> found = new ArrayList<>();
        // Labels show the name with two spaces before and one after, so a name does not match
        // inside another; the value view is the label's sibling at index 1.
        activity.getWindow().getDecorView().findViewsWithText(found, "  " + name + " ", View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : ((ViewGroup) found.get(0).getParent()).getChildAt(1);
    }

    @Test
    public void changedRowsAreSentBackOnBack() throws Exception {
        MountStandIn mount = new MountStandIn(0);
        MainActivity activity = Phone.start("127.0.0.1", mount.port());
        assertTrue(waitFor(() -> Phone.checked(activity, R.id.cB_connect), 5000));
        shadowOf(activity).clickMenuItem(R.id.action_remote);
        assertTrue(waitFor(() -> value(activity, "tracking") != null, 5000));
        assertEquals("Stand-in", ((EditText) value(activity, "name")).getText().toString());
        // A True/False row is shown as a Spinner, not a text field.
        assertTrue(value(activity, "beep") instanceof Spinner);

        ((EditText) value(activity, "horizon")).setText("15");
        ((Spinner) value(activity, "tracking")).setSelection(1);
        // Back through the action bar's home item sends the changed rows.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(waitFor(() -> "15".equals(mount.setting("horizon")), 5000));
        assertEquals("False", mount.setting("tracking"));
        // Only the two edited rows are sent, tracking before horizon although horizon was edited
        // first.
        assertEquals(Arrays.asList("tracking = False", "horizon = 15"), mount.changes);

        // the Settings screen saves on Back again afterwards
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // the screen's own loop fills it; Back before that would leave the loop a screen without it
        assertTrue(waitFor(() -> String.valueOf(mount.port()).equals(Phone.text(activity, R.id.editText4)), 2000));
        ((EditText) activity.findViewById(R.id.editText4)).setText("10005");
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Back on the Settings screen saves the new port to the app's settings.
        assertTrue(waitFor(() -> Phone.settings().getInt("remoteport", 0) == 10005, 2000));
        Phone.stop(activity);
        mount.close();
    }

    @Test
    public void fileWhoseMd5DoesNotMatchIsAskedForAgain() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            MainActivity activity = Phone.start("127.0.0.1", server.getLocalPort());
            Socket mount = server.accept();
            mount.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(mount.getInputStream());
            OutputStream out = mount.getOutputStream();
            shadowOf(activity).clickMenuItem(R.id.action_remote);
            byte[] request = new byte[20];
            // The request goes out once the main looper has handled the menu click.
            Phone.run(500);
            in.readFully(request);
            // Byte 2 holds type 4 and byte 4 holds 1, in the first request as in the second.
            assertEquals(4, request[2]);
            assertEquals(1, request[4]);
            // Each row goes in its own packet: length 24 at byte 0, type 4 at byte 2, the text
            // from byte 4; the last row stands where the MD5 goes but has sixteen hex digits, not
            // thirty-two.
            for (String text : new String[] {"[mount]\n", "beep = True\n", "0123456789abcdef\n"}) {
                byte[] packet = new byte[24];
                packet[0] = 24;
                packet[2] = 4;
                System.arraycopy(text.getBytes(), 0, packet, 4, text.length());
                out.write(packet);
                Thread.sleep(50);
            }
            // The end packet: header only, no text.
            out.write(new byte[] {24, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            Phone.run(500);
            // A second request like the first shows the file was asked for again.
            in.readFully(request);
            assertEquals(4, request[2]);
            assertEquals(1, request[4]);
            Phone.stop(activity);
            mount.close();
        }
    }

    @Test
    public void fileWithABlankRowInOneWriteAndASplitPacketIsShown() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            MainActivity activity = Phone.start("127.0.0.1", server.getLocalPort());
            Socket mount = server.accept();
            shadowOf(activity).clickMenuItem(R.id.action_remote);
            Phone.run(500);
            new DataInputStream(mount.getInputStream()).readFully(new byte[20]);
            String rows = "[mount]\nbeep = True\n";
            // The MD5 covers the rows without the blank one, so the file shows only if the app
            // skips that row before hashing; %032x keeps leading zeros.
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(rows.getBytes())));
            byte[] text = ("[mount]\n\nbeep = True\n" + md5 + "\n").getBytes();
            // the file's packets and the end packet, as one stream
            byte[] packets = new byte[((text.length + 19) / 20 + 1) * 24];
            for (int n = 0; n < packets.length; n += 24) {
                packets[n] = 24;
                packets[n + 2] = 4;
                // Packet n / 24 carries text from n / 24 × 20, the last text packet only the 14
                // bytes left; the end packet gets none.
                if (n < packets.length - 24) System.arraycopy(text, n / 24 * 20, packets, n + 4, Math.min(20, text.length - n / 24 * 20));
            }
            OutputStream out = mount.getOutputStream();
            // All but the last 10 bytes go first, so the end packet, starting at byte 72, arrives
            // as 14 bytes and then 10 more.
            out.write(packets, 0, packets.length - 10);
            out.flush();
            Thread.sleep(50);
            out.write(packets, packets.length - 10, 10);
            assertTrue(waitFor(() -> value(activity, "beep") != null, 5000));
            Phone.stop(activity);
            mount.close();
        }
    }
}
