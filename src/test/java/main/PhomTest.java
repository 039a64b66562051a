/*
 * Plays Phỏm rounds through the emulator, with the phone at seat 0 and a socket peer, bob, at seat
 * 1. Deals, draws and results are scripted as server lines, and the screen's private fields and
 * methods are checked by reflection. Each round is opened by deal or by the host's start and
 * closed by finish, which answers the results and returns to the table, so the next ordered test
 * can deal again. Later tests leave the table and come back as a watcher with bob and cat, run the
 * grouping, eating and deposit rules directly on that screen, and end at a second Phỏm tile with
 * the deposit rule set.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;

import org.junit.jupiter.api.*;

/**
 * The jobs of Phỏm (scene 7) and the rules they rest on: the phone ("phomer", seat 0, host) at phom
 * table 0 against a socket player ("bob", seat 1). Card id = suit * 13 + rank, rank 0 = A ... 12 = K.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhomTest {
    static Emu e;
    static Emu.Peer bob, cat;

    @BeforeAll
    static void start() throws Exception {
        e = Emu.start();
        e.toTable("phomer", 0); // the first tile: Phỏm
        // Bob enters game 0, the first room and table 0 with the same lines the phone sent; the
        // wait proves he holds the second seat.
        bob = e.peer("bob", "GA|0", "SE|0", "RO|0");
        e.waitUntil(() -> e.scene().gameState.getPlayingCount() == 2, "bob at seat 1");
    }

    /** The deal as the stand-in sends it: nine cards, the first seat, and the tenth to the phone when it starts. */
    static PhomGameScreen deal(int first, int... ids) {
        // Sends nine cards to the phone, then the first seat. Only when the phone starts does it
        // get ids[9]; deal(1, ...) passes nine ids and the tenth is never read.
        StringBuilder m = new StringBuilder("SC");
        for (int i = 0; i < 9; i++) m.append('|').append(ids[i]);
        e.serverSends(m.toString());
        e.serverSends("FS|" + first);
        if (first == 0) e.serverSends("BC|" + ids[9]);
        return e.waitScene(PhomGameScreen.class);
    }

    /** The next cards the stand-in gives to a draw at table 0. */
    @SuppressWarnings("unchecked")
    static void deck(Integer... ids) throws Exception {
        // Replaces the draw queue for key 0/0 with these ids in order. For example, deck(50, 38)
        // makes the next draw give 50 and the one after give 38.
        Field f = e.server.getClass().getDeclaredField("phomDecks");
        f.setAccessible(true);
        ((Map<String, List<Integer>>) f.get(e.server)).put("0/0", new ArrayList<>(Arrays.asList(ids)));
    }

    static Object get(Object o, String field) {
        return Emu.field(o, field);
    }

    static Object call(Object o, String method, Object... args) throws Exception {
        // Takes the first declared method with this name, whatever its parameters, so an
        // overloaded name would pick one of them arbitrarily.
        for (Method m : PhomGameScreen.class.getDeclaredMethods())
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        throw new NoSuchMethodException(method);
    }

    static int[] hand(PhomGameScreen s) {
        // Each slot's frame is its card id, so the array is the hand in screen order.
        int[] h = new int[s.slotCount];
        for (int i = 0; i < h.length; i++) h[i] = s.slots[i].getFrame();
        return h;
    }

    /** Moves the cursor right to the card, then presses the key (-1 UP raises, -2 DOWN lowers). */
    static void press(PhomGameScreen s, int id, int key) {
        // Moves right at most eleven times and fails if the card never comes under the cursor.
        for (int i = 0; s.slots[s.currentSlot].getFrame() != id; i++) {
            assertTrue(i < 11, "card " + id + " in hand");
            e.key(-4);
        }
        e.key(key);
    }

    /** Fires with the cards raised and returns the refusal shown (then closed, cards lowered). */
    static String refused(PhomGameScreen s, int... ids) {
        for (int id : ids) press(s, id, -1);
        e.key(-5);
        // Read between the two confirm presses, while the refusal box is still open.
        String shown = s.statusMessage;
        e.key(-5);
        for (int id : ids) press(s, id, -2);
        return shown;
    }

    static void discard(PhomGameScreen s, int id) {
        press(s, id, -1);
        e.key(-5);
        e.expect("DB|0|" + id);
    }

    /** Bob discards; then it is the phone's turn to draw or eat. */
    static void bobDiscards(PhomGameScreen s, int id) throws Exception {
        bob.send("DB|1|" + id);
        // Waits until it is the phone's turn and the screen expects a draw, then lets the screen
        // settle before any keys are sent.
        e.waitUntil(() -> s.currentTurn == 0 && (Boolean) get(s, "drawPhase"), "own turn");
        e.settle();
    }

    static void draw(PhomGameScreen s) {
        int n = s.slotCount;
        e.key(-7); // "Bốc"
        e.expect("NB|");
        // A pending count of zero means the drawn card has finished arriving and is counted in the
        // hand.
        e.waitUntil(() -> s.slotCount == n + 1 && (Integer) get(s, "pendingCardCount") == 0, "drawn card in the hand");
    }

    /** The round's results from the stand-in, then "Tiếp tục": RE|0 and the next starter, back at the table. */
    static String finish(PhomGameScreen s, String... results) throws Exception {
        for (String r : results) e.serverSends(r);
        e.waitUntil(() -> (Boolean) get(s, "showResults") && s.gameFinished, "results");
        e.key(-5);
        e.expect("RE|0");
        // Returned so a caller can check which seat the round named to start next.
        String next = e.expect("FINISH|");
        e.waitScene(TableScreen.class);
        return next;
    }

    @Test
    @Order(1)
    void theHostsStartDealsAHandWithCursorRaiseLowerCarryAndArrange() throws Exception {
        // Bob is ready, so the host's confirm key starts the round and the server deals.
        bob.send("RE|1");
        e.waitReady(1);
        e.key(-5); // the host starts: the stand-in deals
        e.expect("RE|1");
        PhomGameScreen s = e.waitScene(PhomGameScreen.class);
        assertEquals(10, s.slotCount, "nine and the first seat's tenth");
        // All ten ids are below 52 and distinct, so they are ten real, different cards.
        assertEquals(10, Arrays.stream(hand(s)).distinct().filter(c -> c < 52).count());
        e.key(-4);
        assertEquals(1, s.currentSlot);
        int y = s.slots[1].getY(), card = s.slots[1].getFrame();
        e.key(-1);
        // Raising a card sets state 2 and lifts it by 10 pixels; the first -2 below lowers it
        // again.
        assertEquals(2, s.slots[1].getState());
        assertEquals(y - 10, s.slots[1].getY());
        e.key(-2);
        e.key(-2); // picked up: carried along by the cursor
        e.key(-4);
        // The carried card moved with the cursor from slot 1 to slot 2.
        assertEquals(card, s.slots[2].getFrame());
        e.key(-1);
        finish(s, "FN|0|0", "FN|1|1");
        // Xếp bài: the phoms first (marked), the rest by rank then suit, both descending
        s = deal(0, 51, 1, 3, 14, 2, 27, 28, 29, 40, 9);
        e.key(-6);
        e.key(-5);
        // The ids are 1, 2, 3 (clubs ranks 1 to 3) and 27, 28, 29 (same ranks, suit 2), which make
        // two runs. The rest follow by rank: 51 (K), then 9, then 40 and 14, both of rank 1, with
        // suit 3 before suit 1.
        assertArrayEquals(new int[]{1, 2, 3, 27, 28, 29, 51, 9, 40, 14}, hand(s));
        boolean[] marked = (boolean[]) get(s, "highlighted");
        assertArrayEquals(new boolean[]{true, true, true, true, true, true, false, false, false, false}, Arrays.copyOf(marked, 10));
        finish(s, "FN|0|0", "FN|1|1");
    }

    @Test
    @Order(2)
    void drawByKeyAndByTimerAndTheCardFliesIntoTheHand() throws Exception {
        PhomGameScreen s = deal(1, 0, 14, 28, 42, 4, 18, 32, 46, 10);
        deck(50, 38);
        bobDiscards(s, 12);
        e.key(-7);
        e.expect("NB|");
        e.waitUntil(() -> s.slotCount == 10, "landed");
        // Card 50 is first in the queue; it lands in the new tenth slot, shown face up.
        assertEquals(50, s.slots[9].getFrame(), "turned face up");
        discard(s, 50);
        bobDiscards(s, 25);
        s.secondsLeft = 11; // 10 s left: the draw goes by itself
        e.expect("NB|");
        // The timer draw takes the next queued card, 38.
        e.waitUntil(() -> s.slotCount == 10 && Arrays.stream(hand(s)).anyMatch(c -> c == 38), "drawn by the timer");
        finish(s, "FN|0|0", "FN|1|1");
    }

    @Test
    @Order(3)
    void eatTheLastDiscardWithItsChecks() throws Exception {
        PhomGameScreen s = deal(1, 0, 13, 4, 5, 20, 35, 49, 11, 43);
        bobDiscards(s, 26); // A♦: A♠ A♣ in hand
        // A single raised ace is not enough to eat; two cards must be raised.
        assertEquals("Bạn phải nâng hai quân bài lên", refused(s, 0));
        // 0 and 4 with 26 are not a phom, so the eat is refused.
        assertEquals("Không thể ăn được bài", refused(s, 0, 4));
        e.key(-5); // nothing raised: the screen picks the cards
        // EA|1|26|1 eats bob's 26 from seat 1's pile with the phone's two aces.
        e.expect("EA|1|26|1");
        e.waitUntil(() -> s.slotCount == 10, "eaten card in the hand");
        // The eaten card leaves seat 1's pile.
        assertEquals(0, ((int[]) get(s, "pileCounts"))[1]);
        // Only the three aces (ids 0, 13, 26, rank 0) are locked by the eat.
        for (int i = 0; i < 10; i++) assertEquals(s.slots[i].getFrame() % 13 == 0, s.slots[i].lockedByEat);
        assertEquals("Không được phá phỏm đã ăn", refused(s, 26));
        assertEquals("Hãy chọn một quân", refused(s));
        assertEquals("Chỉ chọn một quân", refused(s, 35, 49));
        discard(s, 35);
        finish(s, "FN|0|0", "FN|1|1");
    }

    @Test
    @Order(4)
    void layDownThenTheFourthDiscardSendsTheHandAndEndsTheRound() throws Exception {
        PhomGameScreen s = deal(1, 7, 8, 9, 0, 15, 30, 45, 24, 38);
        deck(50, 51, 39, 40);
        // Bob discards 3, 18 and 33; the phone draws 50, 51 and 39 and discards 0, 15 and 30.
        // Laying down is not offered on any of these three turns.
        for (int c : new int[]{0, 15, 30}) {
            bobDiscards(s, c + 3);
            draw(s);
            assertNotEquals(Boolean.TRUE, get(s, "canLayDown"));
            discard(s, c);
        }
        bobDiscards(s, 37);
        draw(s);
        e.key(-5); // "Hạ phỏm"
        // 7, 8, 9 is a run of clubs ranks 7 to 9, the hand's only phom.
        assertEquals("HP|0|7|8|9", e.expect("HP|0|"));
        assertEquals(3, ((int[]) get(s, "layoutCounts"))[0]);
        discard(s, 45);
        // After the fourth discard, the phone sends SCO with six numbers and then its FN line,
        // which ends the round.
        assertTrue(e.expect("SCO|").matches("SCO\\|\\d+(\\|\\d+){5}"));
        e.expect("FN|");
        e.serverSends("FN|0|1|24|38|50|51|39");
        e.serverSends("FN|1|0");
        e.waitUntil(() -> (Boolean) get(s, "showResults"), "results");
        // resultCodes come from the second field of each seat's FN line: 1 for seat 0, 0 for seat
        // 1.
        assertArrayEquals(new int[]{1, 0}, Arrays.copyOf((int[]) get(s, "resultCodes"), 2));
        // The phone's FN line lists five cards after the code, and they are shown as its remaining
        // hand.
        assertEquals(5, ((int[]) get(s, "revealedCounts"))[0], "the hand left, shown");
        assertEquals("FINISH|1", finish(s), "the winner starts next");
    }

    @Test
    @Order(5)
    void fullHandLaysDownAndCallsU() throws Exception {
        PhomGameScreen s = deal(0, 0, 1, 2, 16, 17, 18, 32, 33, 34, 51);
        // Three runs, 0 to 2, 16 to 18 and 32 to 34, use nine of the ten cards, so the screen lays
        // them down on its own and calls U.
        assertEquals("HP|0|0|1|2|16|17|18|32|33|34", e.expect("HP|0|"));
        e.expect("U|-1");
        e.serverSends("DL|0|1");
        e.waitUntil(() -> s.gameFinished, "Ù");
        // From DL|0|1, seat 1 pays and seat 0 made the U.
        assertEquals(1, get(s, "payingSeat"));
        assertEquals(0, get(s, "uPlayerIndex"));
        // The U maker, seat 0, starts the next round.
        assertEquals("FINISH|0", finish(s));
    }

    @Test
    @Order(6)
    void depositOnAnotherSeatsRowChooseTheTargetAndSkip() throws Exception {
        e.serverSends("GM|1"); // "Ký gửi"
        e.waitUntil(() -> e.scene().gameState.getPending() == 1, "rule");
        PhomGameScreen s = deal(1, 0, 13, 26, 6, 10, 15, 30, 45, 24);
        deck(36, 50, 12, 38);
        // Bob discards 19, 34 and 49; the phone draws 36, 50 and 12 and discards 15, 30 and 45,
        // keeping 6 and 10.
        for (int c : new int[]{15, 30, 45}) {
            bobDiscards(s, c + 4);
            draw(s);
            discard(s, c);
        }
        // Bob lays the run 7, 8, 9, which 6 and 10 extend at each end.
        bob.send("HP|1|7|8|9");
        bobDiscards(s, 35);
        draw(s);
        e.key(-5); // "Hạ phỏm"
        // After the set of aces is laid down, the screen enters deposit mode because cards fit
        // another seat's row.
        e.expect("HP|0|0|13|26");
        assertTrue((Boolean) get(s, "depositMode"));
        e.key(-6); // "Đổi ng.gửi": bob's row is the only target
        // depositIndex points one past the chosen target, so the entry before it is bob's seat.
        assertEquals(1, ((int[]) get(s, "depositSeats"))[(Integer) get(s, "depositIndex") - 1]);
        e.key(-5); // "Gửi"
        e.expect("GUI|0|1|6|1");
        e.expect("GUI|0|1|10|1");
        // Bob's row grows from three to five cards as 6 and 10 are deposited.
        assertEquals(5, ((int[]) get(s, "layoutCounts"))[1]);
        assertFalse(Arrays.stream(hand(s)).anyMatch(c -> c == 6 || c == 10));
        e.key(-7); // "Bỏ qua"
        assertFalse((Boolean) get(s, "depositMode"));
        finish(s, "FN|0|0", "FN|1|1");
        // Turns the deposit rule off again for the later rounds.
        e.serverSends("GM|0");
    }

    @Test
    @Order(7)
    void otherSeatsMoneyChatSpeakerAndLeaving() throws Exception {
        PhomGameScreen s = deal(0, 0, 14, 28, 42, 4, 18, 32, 46, 10, 12);
        discard(s, 12);
        bob.send("EA|0|12|1"); // bob eats it
        // When bob eats the phone's discard, it is counted at his seat and leaves the phone's
        // pile.
        e.waitUntil(() -> (Integer) get(s, "eatenCount1") == 1, "eaten card at bob's seat");
        assertEquals(0, ((int[]) get(s, "pileCounts"))[0]);
        bob.send("HP|1|11|24|37");
        e.waitUntil(() -> ((int[]) get(s, "layoutCounts"))[1] == 3, "bob's phom");
        // Bob deposits 50 (a Q) onto his row of queens, bringing it to four cards.
        bob.send("GUI|1|1|50|2");
        e.waitUntil(() -> ((int[]) get(s, "layoutCounts"))[1] == 4, "bob's deposit");
        bobDiscards(s, 25);
        assertEquals(1, ((int[]) get(s, "pileCounts"))[1]);
        int money = s.gameState.money[1];
        e.serverSends("CM|1|-500");
        // CM|1|-500 lowers seat 1's money by 500.
        e.waitUntil(() -> s.gameState.money[1] == money - 500, "money change");
        bob.send("CHAT|chao");
        LabelButton[] bubbles = (LabelButton[]) get(s, "bubbles");
        e.waitUntil(() -> bubbles[1].visible, "bob's bubble");
        e.menu(2); // "Loa"
        e.type("loa");
        e.key(-5);
        e.expect("SPEAK|loa");
        // Without a speaker item, the server's answer refuses the message.
        e.waitUntil(() -> s.statusMessage.startsWith("Bạn cần item loa"), "no speaker item");
        e.key(-5);
        e.menu(1); // "Rời bàn"
        e.expect("RRO|");
        e.waitScene(TableListScreen.class);
    }

    @Test
    @Order(8)
    void watchARunningTableAndAskToJoin() throws Exception {
        cat = e.peer("cat", "GA|0", "SE|0", "RO|0", "RE|1");
        // The phone has left, so bob is now the host and starts with cat while the phone is still
        // in the table list.
        bob.send("RE|1"); // bob, now the host, starts with cat
        e.key(-5);
        e.expect("RO|0");
        PhomGameScreen s = e.waitScene(PhomGameScreen.class);
        // The phone enters a running table, so it only watches, with its view locked.
        assertTrue(s.viewLocked);
        cat.send("HP|0|0|1|2");
        cat.send("HP|0|13|26|39");
        e.waitUntil(() -> ((int[]) get(s, "layoutCounts"))[0] == 6, "cat's rows");
        // Cat sits at seat 0, the slot the phone's view uses for rows; the first laid card is id
        // 0.
        assertEquals(0, ((MovingImage[][]) get(s, "layoutCards"))[0][0].getFrame());
        cat.send("DB|0|5");
        bob.send("DB|1|6");
        e.waitUntil(() -> s.currentTurn == 0 && ((int[]) get(s, "pileCounts"))[1] == 1, "the discards seen");
        // Counts the NB| lines so far, to show below that -7 sent no draw.
        long draws = e.server.received().stream().filter("NB|"::equals).count();
        e.key(-7); // a watcher does not draw
        e.key(-5); // "Tham gia"
        e.expect("JOIN|phomer");
        e.waitUntil(() -> "Bạn sẽ tham gia ở ván sau".equals(s.statusMessage), "JS");
        // The join notice arrives without leaving the screen waiting.
        assertFalse(s.waiting);
        assertEquals(draws, e.server.received().stream().filter("NB|"::equals).count());
    }

    @Test
    @Order(9)
    void groupingRules() throws Exception {
        // The watcher's screen is used as a scratch object; groups() overwrites its hand.
        PhomGameScreen s = (PhomGameScreen) e.scene();
        assertEquals("[[0, 1, 2], [3, 4, 5]]", groups(s, 0, 1, 2, 3, 4, 5), "a run of six splits");
        assertEquals("[[12, 25, 38]]", groups(s, 11, 12, 13, 25, 38), "Q K A is no run; K K K is a set");
        assertEquals("[[6, 19, 32]]", groups(s, 4, 5, 6, 19, 32), "set against run of three: the higher sum");
        assertEquals("[[1, 14, 27], [2, 3, 4]]", groups(s, 1, 2, 3, 4, 14, 27), "a run of four gives up its end");
        assertEquals("[[14, 27, 40], [0, 1, 2]]", groups(s, 0, 1, 2, 14, 27, 40), "a set of four gives up its card");
    }

    /** The phom rows buildGroups makes of a hand. */
    static String groups(PhomGameScreen s, int... ids) throws Exception {
        // Each slot gets a new card image with the id as its frame, so buildGroups sees exactly
        // these ids.
        for (int i = 0; i < ids.length; i++) s.slots[i] = new MovingImage(ids[i], 1, (javax.microedition.lcdui.Image) get(s, "cardImage"));
        s.slotCount = ids.length;
        call(s, "buildGroups");
        int[][] g = (int[][]) get(s, "phomGroups");
        int[] n = (int[]) get(s, "phomGroupSizes");
        List<String> l = new ArrayList<>();
        // Reads at most three groups and skips the empty ones.
        for (int i = 0; i < 3; i++) if (n[i] > 0) l.add(Arrays.toString(Arrays.copyOf(g[i], n[i])));
        return l.toString();
    }

    @Test
    @Order(10)
    void eatAndDepositRules() throws Exception {
        PhomGameScreen s = (PhomGameScreen) e.scene();
        // The hand 4, 5, 19, 32, 11 holds the run pieces 4, 5 and the rank 6 pair 19, 32.
        groups(s, 4, 5, 19, 32, 11);
        int[] t = (int[]) get(s, "tempCards");
        // 3 extends 4, 5 into a run, which canEatCard leaves in tempCards.
        assertTrue((Boolean) call(s, "canEatCard", 3));
        assertEquals("[3, 4, 5]", Arrays.toString(Arrays.copyOf(t, 3)), "the run");
        // 6 fits both the run 4, 5, 6 and the set 19, 32, 6; the set has the higher sum and is
        // kept.
        assertTrue((Boolean) call(s, "canEatCard", 6));
        assertEquals("[19, 32, 6]", Arrays.toString(Arrays.copyOf(t, 3)), "set or run: the higher sum");
        // 12 is a K of clubs; with only the Q (11) next to it in the hand, no phom forms.
        assertFalse((Boolean) call(s, "canEatCard", 12));
        // the kind counts the piles by slot: the phone at seat 1, seat 0's pile (slot 3) full
        s.mySeat = 1;
        int[] piles = (int[]) get(s, "pileCounts");
        Arrays.fill(piles, 0);
        // Both seats are active, and the last actor is seat 0.
        s.gameState.playerActive[0] = s.gameState.playerActive[1] = true;
        piles[0] = 3;
        piles[3] = 4;
        Field last = PhomGameScreen.class.getDeclaredField("lastActorId");
        last.setAccessible(true);
        last.set(s, 0);
        // Seat 0's pile holds 3 and slot 3 holds 4; the kind is 2.
        assertEquals(2, call(s, "countEatOption"));
        piles[3] = 3;
        assertEquals(2, call(s, "countEatOption"), "every pile at three");
        piles[0] = 2;
        // With seat 0's own pile at 2, the kind drops to 1.
        assertEquals(1, call(s, "countEatOption"));
        // Puts the phone back at seat 0 for the rest of the tests.
        s.mySeat = 0;
        // deposits: a set of three takes its rank, a run its two ends
        MovingImage[] row = new MovingImage[10];
        // The row holds a set of rank 7 (7, 20, 33) and the run 0, 1, 2 of clubs.
        int[] laid = {7, 20, 33, 0, 1, 2};
        for (int i = 0; i < laid.length; i++) row[i] = new MovingImage(laid[i], 1, (javax.microedition.lcdui.Image) get(s, "cardImage"));
        int[] kinds = (int[]) get(s, "depositKinds");
        Field count = PhomGameScreen.class.getDeclaredField("depositCount");
        count.setAccessible(true);
        // Starts the deposit list empty, so the kind of each accepted card is read from index 0.
        count.set(s, 0);
        // 46 is the fourth 7 (suit 3, rank 7), so it joins the set, kind 1.
        assertTrue((Boolean) call(s, "canDepositCard", 46, row, 6));
        assertEquals(1, kinds[0]);
        // 3 continues the club run 0 to 2 at its upper end, kind 2.
        assertTrue((Boolean) call(s, "canDepositCard", 3, row, 6));
        assertEquals(2, kinds[0]);
        // 4 leaves a gap after 2, and 16 is rank 3 in another suit, so neither fits.
        assertFalse((Boolean) call(s, "canDepositCard", 4, row, 6));
        assertFalse((Boolean) call(s, "canDepositCard", 16, row, 6));
    }

    @Test
    @Order(11)
    void theSecondPhomTileSetsTheRuleAndItsRoundsOpenThePhomScreen() throws Exception {
        e.key(-5); // closes the JS notice
        // As a watcher the phone's menu starts with "Rời bàn", at index 0.
        e.menu(0); // the watcher's "Rời bàn"
        e.expect("RRO|");
        e.waitScene(TableListScreen.class);
        e.key(-7);
        e.expect("RSE|");
        e.waitScene(RoomSelectScreen.class);
        e.key(-7);
        e.expect("RGA|");
        e.waitScene(ChooseGameScreen.class);
        // Reaches tile 5 with one step down and two steps right, then joins its table.
        TableScreen t = e.toTable(5, -2, -4, -4); // tile 5, the second Phỏm
        e.menu(7); // the host's "Thiết lập kiểu chơi"
        e.key(-2);
        e.key(-5); // "Ký gửi"
        e.expect("GM|1");
        // The table shows the rule the host chose: deposits allowed.
        assertEquals("Luật chơi: có ký gửi", get(t, "currentMessage"));
        e.peer("dan", "GA|5", "SE|0", "RO|0", "RE|1");
        e.waitReady(1);
        e.key(-5); // the host starts: its own turn, the screen changes on BC
        e.expect("RE|1");
        // Here the host starts its own turn, so the game screen appears on BC.
        finish(e.waitScene(PhomGameScreen.class), "FN|0|0", "FN|1|1");
        // With seat 1 first, the screen appears on FS without a tenth card.
        finish(deal(1, 0, 14, 28, 42, 4, 18, 32, 46, 10), "FN|0|0", "FN|1|1"); // another seat's turn: on FS
    }
}
