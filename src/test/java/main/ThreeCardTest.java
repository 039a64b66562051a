/*
 * Plays the three-card scene on the emulated phone against the loopback server, with bob and cam
 * as extra players on plain sockets. The tests must run in order: each one starts from the screen
 * and table the one before it left, and they share the static emulator, peers and TableState
 * singleton. `game` is set again each time scene 6 opens, so `field` and `card` read the current
 * screen. `startRound` and `nextRound` start a round only after the server's ready flags allow it.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.*;

import server.GameServer;

/** The three-card game (scene 6): the phone hosts table 0 of room 0 against players on plain sockets. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ThreeCardTest {
    static Emu emu;
    static Emu.Peer bob, cam;
    static GameScreen game;
    static TableState state = TableState.getInstance();

    static Object field(String name) {
        return Emu.field(game, name);
    }

    /**
     * Reads a seat's card sprite; frame 52 is the face-down card.
     */
    static MovingImage card(int seat, int slot) {
        return ((MovingImage[][]) field("playerCards"))[seat][slot];
    }

    /**
     * Room key 30 is game 3, room 0, because the server keys rooms as game * 10 + room.
     */
    static GameServer.Table table() {
        return emu.server.room(30)[0];
    }

    /** The host starts once bob is ready; the deal opens scene 6. */
    static void startRound() throws IOException {
        // Starts from no ready flags, so `waitReady(1)` counts only bob's new RE|1.
        emu.waitUntil(() -> state.getReadyCount() == 0, "nobody ready");
        bob.send("RE|1");
        emu.waitReady(1);
        // The phone is host, and the server starts the round only on the host's RE|1 with every
        // other seated player ready.
        emu.key(-5);
        game = emu.waitScene(GameScreen.class);
        emu.waitUntil(() -> (Boolean) field("revealReady"), "cards dealt");
    }

    @BeforeAll
    static void start() throws Exception {
        emu = Emu.start();
        emu.toTable("tagmad", 3, -2); // one press a letter; tile 3
        emu.expect("UMO|");
        // GA|3, SE|0 and RO|0 seat bob at table 0 in the first free seat, seat 1 next to the
        // phone.
        bob = emu.peer("bob", "GA|3", "SE|0", "RO|0");
    }

    @Test @Order(1)
    void dealAndCountdown() throws IOException {
        startRound();
        // Seats 0 and 1 get three cards each; the two empty seats get none.
        assertArrayEquals(new int[]{3, 3, 0, 0}, (int[]) field("cardsPerPlayer"));
        assertEquals(52, card(1, 0).getFrame(), "dealt face down");
        assertEquals(card(1, 0).getX() + 15, card(1, 1).getX(), "others' hands fanned");
        int left = game.secondsLeft;
        assertTrue(left > 25 && left <= 30);
        emu.waitUntil(() -> game.secondsLeft < left, "countdown");
    }

    @Test @Order(2)
    void revealOneByOneOthersAndAtZero() throws IOException {
        // Five presses send only three OB messages, in the order 1, 0, 2; FN follows the last
        // reveal.
        for (int i = 0; i < 5; i++) emu.key(-5);
        assertEquals("OB|0|1", emu.expect("OB|"));
        assertEquals("OB|0|0", emu.expect("OB|"));
        assertEquals("OB|0|2", emu.expect("OB|"));
        emu.expect("FN|");
        // dealtCards follows S3C's layout (seat, then three cards), so seat 0's cards sit at 1 to
        // 3 and seat 1's at 5 to 7.
        for (int k = 0; k < 3; k++) assertEquals(state.dealtCards[1 + k], card(0, k).getFrame());
        bob.send("OB|1|2");
        emu.waitUntil(() -> card(1, 2).getFrame() == state.dealtCards[7], "bob's card turned");
        assertEquals(52, card(1, 0).getFrame());
        game.secondsLeft = 1;
        emu.waitUntil(() -> card(1, 0).getFrame() == state.dealtCards[5], "every hand up at zero");
        Emu.pause(300);
        // The countdown reaching zero must not send a second FN.
        assertEquals(1, emu.server.received().stream().filter(m -> m.startsWith("FN")).count(), "FN| once");
    }

    @Test @Order(3)
    void resultsThenContinue() {
        int money = state.money[0];
        emu.serverSends("RS3|0|0|1|1");
        emu.serverSends("CM|0|200");
        emu.waitUntil(() -> state.money[0] == money + 200, "money change");
        assertTrue(game.gameFinished);
        // RS3|0|0|1|1 is read as seat/result pairs: seat 1 gets result 1.
        assertArrayEquals(new int[]{0, 1, 0, 0}, (int[]) field("results"));
        emu.key(-5);
        emu.expect("RE|0");
        emu.waitScene(TableScreen.class);
    }

    @Test @Order(4)
    void chatSpeakerAndLeave() throws IOException {
        startRound();
        emu.type("tag");
        emu.key(-5);
        emu.expect("CHAT|tag");
        bob.send("CHAT|yo");
        emu.waitUntil(() -> ((LabelButton[]) field("bubbles"))[1].visible, "bob's bubble");
        emu.key(-6); // Menu, "Loa"
        emu.key(-2);
        emu.key(-5);
        emu.type("a");
        emu.key(-5);
        emu.expect("SPEAK|a");
        emu.waitUntil(() -> game.statusMessage.contains("loa"), "speaker answer");
        emu.key(-5);
        emu.key(-6); // Menu, "Rời bàn"
        emu.key(-5);
        emu.expect("RRO|");
        emu.waitScene(TableListScreen.class);
    }

    @Test @Order(5)
    void watchARunningTableAndAskToJoin() throws Exception {
        // A seated player's RE|0 during a round ends it at the server.
        bob.send("RE|0"); // bob ends the round the phone left
        emu.waitUntil(() -> !table().playing, "round over");
        // The phone's leave made bob host and freed seat 0, which cam takes.
        cam = emu.peer("cam", "GA|3", "SE|0", "RO|0", "RE|1");
        nextRound();
        // The round is running, so RO gives the phone no seat and it watches.
        emu.key(-5); // table 0: watching
        game = emu.waitScene(GameScreen.class);
        assertTrue(game.viewLocked);
        bob.send("RE|0");
        emu.waitUntil(() -> !table().playing, "round over");
        cam.send("RE|1");
        nextRound();
        emu.waitUntil(() -> ((int[]) field("cardsPerPlayer"))[0] == 3 && ((int[]) field("cardsPerPlayer"))[1] == 3, "watched deal");
        emu.key(-5); // "Tham gia"
        // JS|1 follows: the table has four seats and two players.
        emu.expect("JOIN|tagmad");
        emu.waitUntil(() -> "Bạn sẽ tham gia ở ván sau".equals(game.statusMessage), "JS answer");
        emu.key(-5);
        long obs = emu.server.received().stream().filter(m -> m.startsWith("OB")).count();
        emu.key(-5); // a watcher reveals nothing
        emu.key(-5);
        Emu.pause(300);
        assertEquals(obs, emu.server.received().stream().filter(m -> m.startsWith("OB")).count());
        // Ending the round seats each joining watcher in the first free seat; seats 0 and 1 are
        // taken, so the phone gets seat 2.
        bob.send("RE|0"); // the round's end seats the phone
        assertEquals(2, emu.waitScene(TableScreen.class).gameState.getUserSeat());
    }

    /** bob, the host now, starts once cam is ready. */
    static void nextRound() throws IOException {
        // Seat 0 is cam's.
        emu.waitUntil(() -> table().ready[0] == 1, "cam ready");
        bob.send("RE|1");
        emu.waitUntil(() -> table().playing, "round running");
    }
}
