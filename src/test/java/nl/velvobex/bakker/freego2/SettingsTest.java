/*
 * Drives MainActivity's settings screen under Robolectric through the Phone helpers, and checks
 * what each control leaves in Phone.settings() and what the app starts or changes afterwards. Each
 * test assigns the shared activity field, opens settings from the menu, acts, and returns with the
 * home item. The stored values are read only after back(), because that is the point at which the
 * tests expect them to be saved. MountStandIn instances on loopback ports give the connection test
 * something to reach, and Robolectric shadows supply the Bluetooth adapter, the package manager
 * and the process.
 */
package nl.velvobex.bakker.freego2;

import static nl.velvobex.bakker.freego2.Phone.click;
import static nl.velvobex.bakker.freego2.Phone.text;
import static nl.velvobex.bakker.freego2.Phone.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import mount.MountStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowProcess;

/** Settings screen, planetarium app and Close. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Shared by the helpers below, so each test must assign it before it calls openSettings, back
     * or choose.
     */
    private MainActivity activity;

    private void openSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // A non-empty host field is the sign that the screen has loaded its values, so this would
        // time out for a saved empty host.
        assertTrue(waitFor(() -> text(activity, R.id.editText3) != null && !text(activity, R.id.editText3).isEmpty(), 3000));
    }

    private void back() {
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Gives the app 300 ms before the caller reads the saved settings.
        Phone.run(300);
    }

    /** Chooses the spinner's item as the user would, once the screen has filled the spinner. */
    private void choose(int spinner, String item) {
        Spinner view = activity.findViewById(spinner);
        // The screen fills the spinner after it opens, so counting items before an adapter exists
        // would see nothing.
        assertTrue(waitFor(() -> view.getAdapter() != null, 3000));
        for (int n = 0; n < view.getCount(); n++) {
            // If several items match, the last one wins; if none matches, nothing is selected and
            // the wait below fails after 2 s.
            if (view.getItemAtPosition(n).equals(item)) view.setSelection(n);
        }
        assertTrue(waitFor(() -> item.equals(view.getSelectedItem()), 2000));
        // Lets the app react to the new selection before the caller moves on.
        Phone.run(200);
    }

    @Test
    public void hostAndPortShownThenSavedOnBackAndTheConnectionRestarted() throws Exception {
        MountStandIn first = new MountStandIn(0);
        // Port 0 makes each mount bind a free loopback port, so the two never clash.
        MountStandIn second = new MountStandIn(0);
        activity = Phone.start("127.0.0.1", first.port());
        // The connect box becomes checked once the app is connected to the first mount; everything
        // after depends on it.
        assertTrue(waitFor(() -> Phone.checked(activity, R.id.cB_connect), 5000));
        openSettings();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButton)).isChecked());
        assertEquals("127.0.0.1", text(activity, R.id.editText3));
        assertEquals(String.valueOf(first.port()), text(activity, R.id.editText4));
        ((EditText) activity.findViewById(R.id.editText4)).setText(String.valueOf(second.port()));
        back();
        // Only the port field changed, and the new value must already be saved when back()
        // returns.
        assertEquals(second.port(), Phone.settings().getInt("remoteport", 0));
        assertTrue(waitFor(() -> Phone.checked(activity, R.id.cB_connect), 5000));
        click(activity, "Stop");
        // The Stop command reaches the second mount and sets it to STOP, so the app reconnected to
        // the new port; the first mount still reads FREE because it never got a stop.
        assertTrue(waitFor(() -> second.state == MountStandIn.STOP, 3000));
        assertEquals(MountStandIn.FREE, first.state);
        // an emptied port field keeps the port
        openSettings();
        ((EditText) activity.findViewById(R.id.editText4)).setText("");
        back();
        // The saved port is still the second mount's after the field is emptied and the screen is
        // left.
        assertEquals(second.port(), Phone.settings().getInt("remoteport", 0));
        Phone.stop(activity);
        first.close();
        // The mounts are closed after the activity stops, so the app is not left talking to a
        // closed socket while it is still running.
        second.close();
    }

    @Test
    public void bluetoothListsThePairedDevicesAndSavesTheChosenOne() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        LinkedHashSet<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String name : Arrays.asList("Mount A", "Scope B")) {
            // The first device is created while the set is still empty and gets the ...55 address;
            // the second gets ...66, so the two stay distinct in the set.
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(paired.isEmpty() ? "00:11:22:33:44:55" : "00:11:22:33:44:66");
            shadowOf(device).setName(name);
            paired.add(device);
        }
        // LinkedHashSet keeps the order "Mount A", "Scope B" for the adapter's bonded list.
        shadowOf(adapter).setBondedDevices(paired);
        activity = Phone.start("127.0.0.1", Phone.freePort());
        openSettings();
        click(activity, "Bluetooth");
        choose(R.id.spinner2, "Scope B");
        // Both paired devices must be listed, not only the chosen one.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinner2)).getCount());
        back();
        assertEquals(1, Phone.settings().getInt("remoteproto", 0));
        // The device is saved by its name, not by its address.
        assertEquals("Scope B", Phone.settings().getString("remotedev", ""));
        Phone.stop(activity);
    }

    @Test
    public void bluetoothOffAsksOnceToTurnItOnThenListsThePairedDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // Saving the Bluetooth protocol before start makes the app begin in Bluetooth mode with
        // the adapter off.
        Phone.settings().edit().putInt("remoteproto", 1).commit();
        activity = Phone.start("127.0.0.1", Phone.freePort());
        // the user turns Bluetooth on after three seconds; the screen keeps running meanwhile
        Thread user = new Thread(() -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(adapter).setEnabled(true);
        });
        user.start();
        while (shadowOf(activity).getNextStartedActivityForResult() != null) ;
        long start = System.currentTimeMillis();
        openSettings();
        Phone.run(500);
        // The screen must open before the helper thread turns Bluetooth on at 3 s, which shows it
        // does not block while waiting for the user.
        assertTrue(System.currentTimeMillis() - start < 2500);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Exactly one enable request is made, not one for each attempt.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Joining first guarantees the adapter is enabled before the result arrives.
        user.join();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Scope B");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // Delivers the user's OK for the queued request; the screen is then expected to list the
        // single device that was bonded meanwhile.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        Spinner devices = activity.findViewById(R.id.spinner2);
        assertTrue(waitFor(() -> devices.getCount() == 1, 2000));
        Phone.stop(activity);
    }

    /**
     * Installs a package whose label is its own name, so the spinner shows the package name. Only
     * a launchable package gets a MAIN/LAUNCHER activity, named packageName + ".Main".
     */
    private static void install(String packageName, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(info);
        if (launchable) {
            ComponentName main = new ComponentName(packageName, packageName + ".Main");
            packages.addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packages.addIntentFilterForActivity(main, filter);
        }
    }

    @Test
    public void chosenPlanetariumAppIsSavedAndLaunched() throws Exception {
        install("org.example.planetarium", true);
        // This package can be chosen but has no launcher activity.
        install("org.example.service", false);
        activity = Phone.start("127.0.0.1", Phone.freePort());
        openSettings();
        choose(R.id.spinner3, "org.example.planetarium");
        back();
        assertEquals("org.example.planetarium", Phone.settings().getString("masterapp", ""));
        // Clears earlier starts, so the next started activity is the one Planetarium causes.
        shadowOf(activity).clearNextStartedActivities();
        click(activity, "Planetarium");
        assertEquals("org.example.planetarium", shadowOf(activity).getNextStartedActivity().getPackage());

        openSettings();
        // The non-launchable package still appears in the spinner, otherwise choose would fail
        // here.
        choose(R.id.spinner3, "org.example.service");
        back();
        shadowOf(activity).clearNextStartedActivities();
        click(activity, "Planetarium");
        // With a non-launchable app saved, Planetarium starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Phone.stop(activity);
    }

    private int background(MainActivity activity) {
        // Throws ClassCastException if the window background is anything other than a
        // ColorDrawable.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }

    @Test
    public void nightViewStaysAfterLeavingAndComingBack() throws Exception {
        activity = Phone.start("127.0.0.1", Phone.freePort());
        // Kept so that the colour after switching back can be compared with the starting one.
        int day = background(activity);
        openSettings();
        click(activity, "Night View");
        assertEquals("Day View", text(activity, R.id.button11));
        assertEquals(0xffac000b, background(activity));
        back();
        Phone.stop(activity);

        activity = Phone.start("127.0.0.1", Phone.freePort());
        // A fresh activity shows the night background at once, so the choice was saved and not
        // just held by the screen.
        assertEquals(0xffac000b, background(activity));
        openSettings();
        assertEquals("Day View", text(activity, R.id.button11));
        click(activity, "Day View");
        assertEquals(day, background(activity));
        // Switching back saves the day colour under "bgcol".
        assertEquals(day, Phone.settings().getInt("bgcol", 0));
        Phone.stop(activity);
    }

    @Test
    public void hostScanWithoutWlanLeavesHostAndPort() throws Exception {
        int port = Phone.freePort();
        activity = Phone.start("127.0.0.1", port);
        openSettings();
        click(activity, "Scan");
        // Gives the scan a second; host and port must then still hold the values the app was
        // started with.
        Phone.run(1000);
        assertEquals("127.0.0.1", text(activity, R.id.editText3));
        assertEquals(String.valueOf(port), text(activity, R.id.editText4));
        Phone.stop(activity);
    }

    @Test
    public void closeEndsTheAppsProcess() throws Exception {
        activity = Phone.start("127.0.0.1", Phone.freePort());
        click(activity, "Close");
        // Close is expected to call Process.killProcess on the app's own pid, which Robolectric's
        // ShadowProcess records instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Phone.stop(activity);
    }
}
