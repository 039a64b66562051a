package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

import server.GameServer;

/** Test harness: main.Main in headless MicroEmulator (240x320) against the stand-in server. */
public class Emu {
    public GameServer server;

    /** Starts the server on a free port and the program pointed at it; returns once the login screen is painted. */
    public static Emu start() throws Exception {
        Emu e = new Emu();
        e.server = new GameServer(0);
        e.server.start();
        System.setProperty("server.url", "socket://127.0.0.1:" + e.server.getPort());
        Headless.main(new String[]{"--appclassloader", "system", "-d", "devices/240x320/device.xml", "main.Main"});
        e.waitScene(LoginScreen.class);
        e.waitUntil(e::painted, "login screen painted");
        assertEquals(320, e.screen().getHeight(), "240x320 device");
        return e;
    }

    /** Something other than one flat colour is on the screen. */
    boolean painted() {
        BufferedImage img = screen();
        for (int y = 0; y < img.getHeight(); y += 4)
            for (int x = 0; x < img.getWidth(); x += 4)
                if (img.getRGB(x, y) != img.getRGB(0, 0)) return true;
        return false;
    }

    DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    /** Waits until every key, pointer event and repaint queued so far has run. */
    public void sync() {
        for (int i = 0; i < 2; i++) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            DisplayAccess d = display();
            d.getDisplay().callSerially(done::countDown);
            try {
                for (int t = 0; !done.await(100, TimeUnit.MILLISECONDS); t++) {
                    if (display() != d) return; // the program quit
                    assertTrue(t < 100, "the event queue stalled");
                }
            } catch (InterruptedException ex) {
                fail(ex);
            }
        }
    }

    public void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        sync();
    }

    /** Presses the key of each character once: a digit box, or a QWERTY keypad (no multi-tap timing). */
    public void keys(String text) {
        for (char ch : text.toCharArray()) key(ch);
    }

    /** Types text as a person does: one key per character (QWERTY keypad), or multi-tap on a phone keypad. */
    public void type(String text) {
        if (!scene().hasNumericKeys) {
            keys(text);
            return;
        }
        String keys = " 0|.1|abc2|def3|ghi4|jkl5|mno6|pqrs7|tuv8|wxyz9";
        int last = -1;
        for (char ch : text.toCharArray()) {
            int k = 0, n = 0;
            for (String group : keys.split("\\|")) {
                if (group.indexOf(ch) >= 0) { n = group.indexOf(ch) + 1; break; }
                k++;
            }
            assertTrue(n > 0, "cannot type " + ch);
            if (k == last) commit();
            for (int i = 0; i < n; i++) key('0' + k);
            last = k;
        }
        commit();
    }

    /**
     * Waits out the multi-tap timeout (500 ms) and the frames that let the box commit its character:
     * boxes tick on every fourth frame, and the count restarts each second, so nine frames hold one.
     */
    void commit() {
        pause(500);
        SocialScreen s = scene();
        for (int i = 0; i < 9; i++) {
            int t = s.frameTick;
            waitUntil(() -> s.frameTick != t, "a frame");
        }
    }

    public void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        sync();
    }

    /** Waits until the table screen counts n others ready, which is what the host's start key reads. */
    public void waitReady(int n) {
        waitUntil(() -> scene() instanceof TableScreen && (int) field(scene(), "readyCount") == n, n + " ready");
    }

    /** A field of o, declared in its class or a superclass. */
    static Object field(Object o, String name) {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c == Object.class) throw new AssertionError(e);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The current scene of the main canvas, or null while another canvas is shown. */
    public SocialScreen scene() {
        DisplayAccess da = display();
        Object canvas = da == null ? null : da.getCurrent();
        if (!(canvas instanceof SceneCanvas)) return null;
        try {
            Field f = SceneCanvas.class.getDeclaredField("currentScene");
            f.setAccessible(true);
            return (SocialScreen) f.get(canvas);
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }

    public <T> T waitScene(Class<T> c) {
        waitUntil(() -> c.isInstance(scene()) && scene().drawing, c.getSimpleName() + " current");
        sync();
        return c.cast(scene());
    }

    public void waitUntil(BooleanSupplier cond, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            pause(20);
        }
    }

    /** The first not yet expected message from the phone that starts with prefix (waits 5 s). */
    public String expect(String prefix) {
        String m = server.waitFor(prefix, 5000);
        assertNotNull(m, "the server did not receive " + prefix + " (got " + server.received() + ")");
        return m;
    }

    public void serverSends(String payload) {
        server.sendAll(payload);
    }

    /** Opens the menu with the left soft key, moves down to the item and chooses it. */
    public void menu(int item) {
        key(-6);
        for (int i = 0; scene().menu.getSelectedIndex() != item; i++) {
            assertTrue(i < 9, "menu item " + item);
            key(-2);
        }
        key(-5);
    }

    /** Returns once the phone has handled every message sent to it before: it answers a PING after them. */
    public void settle() {
        serverSends("PING|");
        expect("PING|");
    }

    /** Creates the account (password 123456), fills the login form, sends LO and waits for scene 1. */
    public ChooseGameScreen login(String name) {
        server.addAccount(name, "123456");
        type(name);
        key(-2);
        type("123456");
        key(-5);
        expect("LO|" + name + "|123456|");
        return waitScene(ChooseGameScreen.class);
    }

    /** Logs name in, presses keys to the tile of the game, then enters room 0 and, with money, its table 0. */
    public TableScreen toTable(String name, int game, int... keys) {
        login(name);
        return toTable(game, keys);
    }

    /** From the game grid: presses keys to the tile of the game, then enters room 0 and, with money, its table 0. */
    public TableScreen toTable(int game, int... keys) {
        for (int k : keys) key(k);
        key(-5);
        expect("GA|" + game);
        waitScene(RoomSelectScreen.class);
        key(-5);
        waitScene(TableListScreen.class);
        waitUntil(() -> scene().gameState.getBank() > 0, "money");
        key(-5);
        expect("RO|0");
        return waitScene(TableScreen.class);
    }

    /** Another player on a plain socket: logs in as name (password 123456), then sends the requests. */
    public Peer peer(String name, String... requests) throws Exception {
        return new Peer(name, requests);
    }

    public class Peer {
        final Socket socket;
        /** What it was sent, in order. */
        final BlockingQueue<String> in = new LinkedBlockingQueue<>();

        Peer(String name, String... requests) throws Exception {
            server.addAccount(name, "123456");
            socket = new Socket("127.0.0.1", server.getPort());
            Thread t = new Thread(() -> {
                try {
                    InputStream s = socket.getInputStream();
                    ByteArrayOutputStream b = new ByteArrayOutputStream();
                    for (int ch; (ch = s.read()) >= 0; ) {
                        if (ch == '}') b.reset();
                        else if (ch == '&') in.add(new String(b.toByteArray(), StandardCharsets.UTF_8));
                        else b.write(ch);
                    }
                } catch (IOException x) {
                }
            });
            t.setDaemon(true);
            t.start();
            send("LO|" + name + "|123456|8|J2ME");
            expect("LO|1");
            send(requests);
        }

        /** Sends each, waits until the server has handled it, and marks one such message expected. */
        public void send(String... payloads) throws IOException {
            for (String p : payloads) {
                int n = Collections.frequency(server.received(), p);
                socket.getOutputStream().write(("}" + p + "&").getBytes(StandardCharsets.UTF_8));
                waitUntil(() -> Collections.frequency(server.received(), p) > n, "the server handling " + p);
                server.waitFor(p, 0);
            }
        }

        /** Skips to the first message it was sent that starts with prefix (waits 5 s). */
        public String expect(String prefix) throws InterruptedException {
            for (String m; (m = in.poll(5, TimeUnit.SECONDS)) != null; ) if (m.startsWith(prefix)) return m;
            return fail("the peer did not get " + prefix);
        }
    }

    /** What the screen shows now (a copy). */
    public BufferedImage screen() {
        sync();
        java.awt.Image img = ((J2SEMutableImage) DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(img, 0, 0, null);
        return copy;
    }

    static void pause(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ex) { throw new AssertionError(ex); }
    }
}
