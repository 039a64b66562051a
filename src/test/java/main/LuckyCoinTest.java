/*
 * Opens the slot machine from the game grid as user xengthu. Each test reads the machine's private
 * fields through Emu.field to check stakes, credits and the outcome of spins the server scripts
 * with RA and CM lines. The tests run in order on one emulator and share the slot canvas that
 * open() stores, so each relies on the stakes and balance the previous one left. The last test
 * leaves, reopens the machine and checks that a KILL returns to login and releases the canvas.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.*;
import org.microemu.MIDletBridge;

/** The slot machine, opened from tile 1 of the game grid. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LuckyCoinTest {
    static Emu emu;
    /**
     * Set by open() and read by every field helper, so open() must run before any of them.
     */
    static LuckyCoinCanvas slot;

    @BeforeAll
    static void start() throws Exception {
        emu = Emu.start();
        emu.login("xengthu");
    }

    static Object field(String name) {
        return Emu.field(slot, name);
    }

    static int get(String name) {
        // The cast fails if the named field is not an int.
        return (Integer) field(name);
    }

    static Reel[] reels(String name) {
        return (Reel[]) field(name);
    }

    /** Waits for the ring to stop (a run takes over 5 s). */
    static void waitEnd() {
        // Polls every 50 ms and fails the test if state 2 has not been reached within 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (get("state") != 2) {
            assertTrue(System.currentTimeMillis() < end, "ring stopped");
            Emu.pause(50);
        }
    }

    static void open() {
        emu.key(-4); // tile 1
        emu.key(-5);
        emu.waitUntil(() -> emu.display().getCurrent() instanceof LuckyCoinCanvas, "slot machine shown");
        slot = (LuckyCoinCanvas) emu.display().getCurrent();
        emu.expect("GA|1");
        // Waiting until credits match the server's money shows that the balance from the server
        // has been applied, not just the screen shown.
        emu.waitUntil(() -> get("credits") == emu.server.accounts.get("xengthu").money, "balance from INFO");
    }

    @Test @Order(1)
    void opensFromTheGridAndShowsTheBalance() {
        open();
        assertEquals(100000, get("credits"));
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        // Once the slot machine is shown, Main drops its reference to the main canvas.
        emu.waitUntil(() -> Main.getMainCanvas(main) == null, "main canvas released");
        emu.waitUntil(emu::painted, "slot machine painted");
    }

    @Test @Order(2)
    void stakesSideBetsAndMenu() {
        emu.key('2');
        emu.key(-4); // the highlight moves left, to slot 7
        emu.key('2');
        emu.key('8');
        emu.key(-3);
        // The balance is one below 100000, so one credit is staked in all: on reel 0.
        assertEquals(99999, get("credits"));
        // With one credit already on reel 0, 98 presses bring it to 99. The 2 after them is
        // refused at the cap, leaving 100000 - 99 = 99901 credits.
        for (int i = 0; i < 98; i++) emu.key(-5);
        emu.key('2');
        assertEquals(99, reels("betReels")[0].value, "99 cap");
        assertEquals(99901, get("credits"));
        emu.key(-5); // wraps to 0 and refunds
        assertEquals(0, reels("betReels")[0].value);
        assertEquals(100000, get("credits"));
        for (int i = 0; i < 10; i++) emu.key('#');
        assertEquals(0, get("extraStakeA"));
        // The * key sets side stake B to 10 and takes 10 credits.
        emu.key('*');
        assertEquals(10, get("extraStakeB"));
        assertEquals(99990, get("credits"));
        emu.key(-6); // menu: x100
        emu.key(-2);
        emu.key(-2);
        emu.key(-5);
        assertEquals(100, get("multiplier"));
        // With the multiplier at 100, the 10 staked becomes 1000, so 100000 - 1000 = 99000.
        assertEquals(99000, get("credits"));
        emu.key(-6); // Reset
        emu.key(-2);
        emu.key(-5);
        assertEquals(1, get("multiplier"));
        assertEquals(0, get("extraStakeB"));
        // Reset returns the multiplier and side stake to their start values and refunds
        // everything.
        assertEquals(100000, get("credits"));
    }

    @Test @Order(3)
    void roundStopsOnTheResultThenTheLuckyCellRunsAgain() {
        // One credit goes on reel 0, and -7 spins; the XENG line carries the stake of each slot.
        emu.key('2');
        emu.key(-7);
        emu.expect("XENG|1|0|0|0|0|0|0|0|0|0|");
        emu.serverSends("RA|0|2|1"); // item 3, forward and small
        emu.serverSends("CM|40");
        waitEnd();
        Reel stop = lit();
        assertTrue(stop.itemId == 3 && !stop.big, "stopped on item 3, small");
        assertEquals(40, get("pendingWin"));
        emu.key(-7); // banks the win, repeats the stake
        emu.expect("XENG|1|0|0|0|0|0|0|0|0|0|");
        // Before the spin the balance was 99999. Banking 40 gives 100039, and repeating the
        // one-credit stake gives 100038.
        assertEquals(100038, get("credits"));
        emu.serverSends("RA|1|8|1"); // the lucky cell
        emu.serverSends("RA|0|4|0"); // then item 5, backward and big
        emu.serverSends("CM|0");
        waitEnd();
        stop = lit();
        assertTrue(stop.itemId == 5 && stop.big, "second run on item 5, big");
        emu.key('8'); // any key banks and clears the stakes
        assertEquals(0, reels("betReels")[0].value);
    }

    static Reel lit() {
        // The lit cell is the reel whose sprite shows frame 1; if none is lit, the helper fails
        // with an error.
        for (Reel r : reels("reels")) if (r.sprite.getFrame() == 1) return r;
        throw new AssertionError("no lit cell");
    }

    @Test @Order(4)
    void exitToScene1ThenKillToLogin() {
        emu.key(-6);
        emu.key(-2); // Thoát, the last item
        emu.key(-5);
        // Leaving returns to the game grid, and open() can start the machine again from tile 1.
        emu.waitScene(ChooseGameScreen.class);
        open();
        emu.serverSends("KILL|");
        emu.waitUntil(() -> (Boolean) field("kicked"), "KILL dialog");
        emu.key(-5);
        emu.waitScene(LoginScreen.class);
        Main main = (Main) MIDletBridge.getCurrentMIDlet();
        // After the kick, Main drops the slot canvas too.
        emu.waitUntil(() -> Main.getLuckyCoinCanvas(main) == null, "slot machine released");
        // The pause and the check that follows show that nothing switches the display away from
        // login afterwards.
        Emu.pause(300);
        assertTrue(emu.scene() instanceof LoginScreen, "stays on the login screen");
    }
}
