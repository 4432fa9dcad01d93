/*
 * Harness shared by the tests: saves the connection settings and starts MainActivity through
 * Robolectric. It keeps the paused main looper's clock in step with real time, so the app's own
 * threads and the looper's messages run together. start() records how far the phone's clock is to
 * be ahead and advances the shadow clock to match. waitFor() then idles the looper by the
 * remaining lag on each pass. It also records the media players the app creates and finds views by
 * shown text or id.
 */
package nl.velvobex.bakker.freego2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/** The phone's part around MainActivity under Robolectric: settings, sounds, main looper, screen. */
final class Phone {
    /** The media players that the app created, in order: ding, critical. */
    static final List<ShadowMediaPlayer> sounds = new ArrayList<>();

    /** The lifecycle of the activity that start() started last. */
    static ActivityController<MainActivity> controller;

    /** How far the phone's clock is set ahead of this machine's. */
    private static long clockAhead;

    private Phone() {
    }

    static MainActivity start(String host, int port) {
        return start(host, port, System.currentTimeMillis());
    }

    /**
     * Sets the phone's clock to the given time, saves the connection settings as the settings screen
     * would, then starts MainActivity.
     */
    static MainActivity start(String host, int port, long clock) {
        // Zero when started with the current time; positive for a clock set ahead, as ObjectsTest
        // does.
        clockAhead = clock - System.currentTimeMillis();
        settings().edit().putString("remotehost", host).putInt("remoteport", port).commit();
        // the phone plays the raw sounds; Robolectric's MediaPlayer needs to know them
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        sounds.clear();
        // Added in creation order, so index 0 is the first player the app makes.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        // the phone's clock, which Robolectric keeps at 1970 until its host runs it
        ShadowSystemClock.advanceBy(Duration.ofMillis(clockLag()));
        controller = Robolectric.buildActivity(MainActivity.class);
        // setup() runs create, start and resume, so the activity's loop and connection begin here.
        return controller.setup().get();
    }

    /** The app's saved settings. */
    static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Ends the activity's own loop and connection, as the end of the app's process would. */
    static void stop(MainActivity activity) throws ReflectiveOperationException {
        // disp_loop is cleared before the connection closes.
        field("disp_loop").setBoolean(activity, false);
        activity.close_connection();
    }

    /** One of MainActivity's own fields, for what the phone hands it and no API gives back. */
    static Field field(String name) throws NoSuchFieldException {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A loopback port that nothing listens on. */
    static int freePort() throws IOException {
        // Binds port 0 for a free port and closes it again, so nothing listens there when it is
        // returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static long clockLag() {
        // How far the shadow clock trails this machine's clock plus clockAhead.
        return System.currentTimeMillis() + clockAhead - ShadowSystem.currentTimeMillis();
    }

    /** Lets the main looper run for the given time. */
    static void run(long millis) {
        // The condition never holds, so this always runs the full time.
        waitFor(() -> false, millis);
    }

    /**
     * Lets the main looper run, its clock in step with this machine's, until the condition holds or
     * the time is up; returns the condition.
     */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Math.max keeps the idle time at zero if the shadow clock is already ahead; looper
            // tasks due within the lag run now, on the test thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, clockLag())));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        // Checked once more after the time is up, so a condition met at the end still counts.
        return condition.getAsBoolean();
    }

    /** Whether the sound has been started (ding 0, critical 1). */
    static boolean played(int sound) {
        // A player prepared and never started stays PREPARED; any other state counts as played.
        return sounds.get(sound).getState() != ShadowMediaPlayer.State.PREPARED;
    }

    /** Clicks the view on the screen that shows exactly this text. */
    static void click(MainActivity activity, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any case-insensitive part of the text, so "Park" also finds
        // "Unpark"; only an exact match is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(label)) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label + " on the screen");
    }

    static boolean checked(MainActivity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** What the main screen shows. */
    static String screen(MainActivity activity) {
        return "RA " + text(activity, R.id.textView3) + "  DE " + text(activity, R.id.textView4)
                + "  ST " + text(activity, R.id.textView7) + "  state " + text(activity, R.id.textView8)
                + "  message '" + text(activity, R.id.textView9) + "'  connected " + checked(activity, R.id.cB_connect);
    }
}
