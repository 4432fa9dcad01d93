/*
 * Stand-in for the telescope mount, a device that this project cannot have here. It is not the
 * mount's firmware: it keeps a plain model of the mount's state and speaks the mount's TCP protocol
 * as the app reads and writes it (little-endian, angles as 32-bit fractions of a full turn), on a
 * loopback port.
 *
 *   java stubs/mount/MountStandIn.java [port]
 *
 * Lines typed on its input are its operator's: the warnings that a real mount derives from the sky.
 *   sun | sun off | horizon | range 1 | range 2 | range 3
 */
package mount;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MountStandIn {
    static final long TURN = 1L << 32;
    static final int TICK_MS = 250;
    static final long GOTO_STEP = angle(10);
    /** manual move per tick at speed 1, 2 and 3 */
    static final long[] MOVE_STEP = {0, angle(0.05), angle(0.5), angle(2)};

    public static final int FREE = 0, STOP = 2, TRACK = 3, GOTO = 4, MOVE = 5, FLIP_MOVE = 7,
            PARK_MOVE = 8, PARKED = 9;
    static final int MSG_SUN = 1, MSG_POSITION = 2, MSG_HORIZON = 4, MSG_GOTO = 8, MSG_PARK = 16,
            MSG_FLIP = 32, MSG_RANGE = 128;

    private final ServerSocket server;
    private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;

    // the mount's state; angles in 1/2^32 of a turn, DE signed
    public volatile long ra, de;
    public volatile int state;
    private long targetRa, targetDe;
    private int buttons, speed, moveTicks;
    private boolean flipped;

    /** the mount's settings file: section rows and "name = value" rows */
    private final List<String> settings = new ArrayList<>(Arrays.asList(
            "[mount]", "name = Stand-in", "max_speed = 4.0", "tracking = True",
            "[site]", "horizon_limit = True", "horizon = 10",
            "[display]", "beep = False"));
    private final StringBuilder changedRows = new StringBuilder();
    /** the rows of the last change that the app sent */
    public final List<String> changes = new CopyOnWriteArrayList<>();

    public MountStandIn(int port) throws IOException {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        initialize();
        thread(this::accept);
        thread(this::tick);
    }

    /** degrees in 1/2^32 of a turn */
    public static long angle(double degrees) {
        return Math.round(degrees / 360 * TURN);
    }

    public static double degrees(long angle) {
        return angle * 360.0 / TURN;
    }

    public int port() {
        return server.getLocalPort();
    }

    public synchronized String setting(String name) {
        for (String row : settings) {
            if (row.contains("=") && row.split("=")[0].trim().equals(name)) return row.split("=")[1].trim();
        }
        return null;
    }

    public void close() throws IOException {
        running = false;
        server.close();
        for (OutputStream client : clients) client.close();
    }

    private synchronized void initialize() {
        ra = 0;
        de = angle(90);
        targetRa = ra;
        targetDe = de;
        state = FREE;
        buttons = 0;
        flipped = false;
    }

    private static void thread(Runnable body) {
        Thread thread = new Thread(body);
        thread.setDaemon(true);
        thread.start();
    }

    private void accept() {
        while (running) {
            try {
                Socket client = server.accept();
                client.setTcpNoDelay(true);
                clients.add(client.getOutputStream());
                thread(() -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (DataInputStream in = new DataInputStream(client.getInputStream())) {
            byte[] packet = new byte[20];
            while (running) {
                in.readFully(packet);
                command(packet);
            }
        } catch (IOException e) {
            // the app went away
        } finally {
            try {
                clients.remove(client.getOutputStream());
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** One 20-byte packet from the app. */
    synchronized void command(byte[] p) {
        switch (p[2]) {
            case 0: // GoTo
                targetRa = get(p, 12) & 0xffffffffL;
                targetDe = get(p, 16);
                state = GOTO;
                message(MSG_GOTO, 0, 0, targetRa, targetDe);
                message(MSG_POSITION, 0, 0, 0, 0);
                break;
            case 2:
                if (p[4] == 4) {
                    state = STOP;
                    buttons = 0;
                } else if (p[4] == 2) {
                    ra = targetRa;
                    de = targetDe;
                } else if (p[4] != 0) {
                    buttons = p[4] & 0x78;
                    speed = Math.max(1, Math.min(3, p[6]));
                    state = MOVE;
                } else if (p[5] == 1) {
                    state = PARK_MOVE;
                    moveTicks = 4;
                } else if (p[5] == 2) {
                    state = TRACK;
                    message(MSG_PARK, 0, 0, 0, 0);
                } else if (p[5] == 4 || p[5] == 8) {
                    state = FLIP_MOVE;
                    flipped = p[5] == 4;
                    moveTicks = 4;
                } else if (p[5] == 16) {
                    ra = get(p, 12) & 0xffffffffL;
                    de = get(p, 16);
                } else if (state == MOVE) {
                    buttons = 0;
                    state = TRACK;
                }
                break;
            case 3:
                if ((p[4] & 0xff) == 105) initialize();
                break;
            case 4:
                if (p[4] == 1) sendSettings();
                else if (p[4] == 2) {
                    for (int n = 6; n < 20 && p[n] != 0; n++) changedRows.append((char) p[n]);
                } else if (p[4] == 0) saveSettings();
                break;
        }
    }

    private void tick() {
        while (running) {
            synchronized (this) {
                if (state == GOTO) {
                    long dra = Math.floorMod(targetRa - ra + TURN / 2, TURN) - TURN / 2;
                    ra = Math.floorMod(ra + Math.max(-GOTO_STEP, Math.min(GOTO_STEP, dra)), TURN);
                    de += Math.max(-GOTO_STEP, Math.min(GOTO_STEP, targetDe - de));
                    if (ra == targetRa && de == targetDe) {
                        state = TRACK;
                        message(MSG_POSITION, 2, 0, 0, 0);
                    }
                } else if (state == MOVE) {
                    long step = MOVE_STEP[speed];
                    if ((buttons & 0x08) != 0) de = Math.min(angle(90), de + step);
                    if ((buttons & 0x10) != 0) de = Math.max(angle(-90), de - step);
                    if ((buttons & 0x20) != 0) ra = Math.floorMod(ra + step, TURN);
                    if ((buttons & 0x40) != 0) ra = Math.floorMod(ra - step, TURN);
                } else if ((state == PARK_MOVE || state == FLIP_MOVE) && --moveTicks == 0) {
                    if (state == PARK_MOVE) {
                        state = PARKED;
                        message(MSG_PARK, 0x10, 0, 0, 0);
                    } else {
                        state = TRACK;
                        message(MSG_FLIP, flipped ? 0x20 : 0, 0, 0, 0);
                    }
                }
                byte[] status = packet(0);
                put(status, 8, siderealTime());
                put(status, 12, ra);
                put(status, 16, de);
                put(status, 20, state);
                send(status);
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Greenwich mean sidereal time now, in 1/2^32 of a turn. */
    static long siderealTime() {
        double days = System.currentTimeMillis() / 86400000.0 - 10957.5;
        double degrees = 280.46061837 + 360.98564736629 * days;
        return (long) (Math.floorMod((long) (degrees * 3600000), 1296000000L) / 1296000000.0 * TURN);
    }

    /** An operator's line: the warnings that a real mount derives from the sky. */
    public synchronized void operator(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("sun")) message(MSG_SUN, words.length > 1 && words[1].equals("off") ? 0 : 1, 0, 0, 0);
        else if (words[0].equals("horizon")) message(MSG_HORIZON, 4, 0, 0, 0);
        else if (words[0].equals("range") && words.length > 1) message(MSG_RANGE, 0, Integer.parseInt(words[1]), 0, 0);
        else System.out.println("operator: sun | sun off | horizon | range 1|2|3");
    }

    private void message(int flags, int param, int range, long msgRa, long msgDe) {
        byte[] p = packet(2);
        p[4] = (byte) flags;
        p[5] = (byte) param;
        p[6] = (byte) range;
        put(p, 12, msgRa);
        put(p, 16, msgDe);
        send(p);
    }

    private void sendSettings() {
        StringBuilder text = new StringBuilder();
        for (String row : settings) text.append(row).append('\n');
        text.append(md5(text.toString())).append('\n');
        byte[] bytes = text.toString().getBytes(StandardCharsets.US_ASCII);
        for (int off = 0; off < bytes.length; off += 20) {
            byte[] p = packet(4);
            System.arraycopy(bytes, off, p, 4, Math.min(20, bytes.length - off));
            send(p);
        }
        send(packet(4));
    }

    private void saveSettings() {
        changes.clear();
        for (String row : changedRows.toString().split("\n")) {
            if (!row.contains("=")) continue;
            changes.add(row);
            String name = row.split("=")[0].trim();
            for (int n = 0; n < settings.size(); n++) {
                if (settings.get(n).contains("=") && settings.get(n).split("=")[0].trim().equals(name)) {
                    settings.set(n, name + " = " + row.split("=")[1].trim());
                }
            }
        }
        changedRows.setLength(0);
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] packet(int type) {
        byte[] p = new byte[24];
        p[0] = 24;
        p[2] = (byte) type;
        return p;
    }

    /** Sends one packet to every client, spaced so that each read of the app gets one packet. */
    private void send(byte[] p) {
        for (OutputStream client : clients) {
            try {
                client.write(p);
                client.flush();
            } catch (IOException e) {
                clients.remove(client);
            }
        }
        try {
            Thread.sleep(30);
        } catch (InterruptedException ignored) {
        }
    }

    private static void put(byte[] p, int at, long value) {
        for (int n = 0; n < 4; n++) p[at + n] = (byte) (value >> (8 * n));
    }

    private static int get(byte[] p, int at) {
        return (p[at] & 0xff) | (p[at + 1] & 0xff) << 8 | (p[at + 2] & 0xff) << 16 | p[at + 3] << 24;
    }

    public static void main(String[] args) throws IOException {
        MountStandIn mount = new MountStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 10001);
        System.out.println("mount stand-in on 127.0.0.1:" + mount.port());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            if (!line.isBlank()) mount.operator(line);
        }
        while (true) {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
