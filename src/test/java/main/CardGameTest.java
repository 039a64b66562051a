package main;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.*;

/**
 * The jobs of the card game (scene 5, Tiến lên) and the play rules they rest on: the phone ("tapdam",
 * seat 0, host) at card table 0 against a socket player ("bob", seat 2; seat 1 was left free).
 * Card id = suit * 13 + rank, rank 0 = A ... 12 = K, suits ♠ ♣ ♦ ♥.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CardGameTest {
    static Emu e;
    static Emu.Peer bob, cat;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("stub.seed", "1"); // a deal with no instant win
        e = Emu.start();
        e.toTable("tapdam", 2, -4, -4); // one press a letter; the third tile: Tiến lên
        cat = e.peer("cat", "GA|2", "SE|0", "RO|0");
        bob = e.peer("bob", "GA|2", "SE|0", "RO|0");
        cat.send("RRO|");
        e.waitUntil(() -> e.scene().gameState.getPlayingCount() == 2 && e.scene().gameState.playerActive[2], "bob at seat 2");
    }

    /** The server deals these 13 cards to the phone and gives the first turn to seat first. */
    static CardGameScreen deal(int first, int... ids) {
        StringBuilder m = new StringBuilder("SC");
        for (int id : ids) m.append('|').append(id);
        e.serverSends(m.toString());
        e.serverSends("FS|" + first);
        return e.waitScene(CardGameScreen.class);
    }

    /** Ends the round (bob wins at once unless it is over), then continues to the table screen. */
    static void finish() throws Exception {
        CardGameScreen s = (CardGameScreen) e.scene();
        if (!s.gameFinished) bob.send("FN1|2|0|1|2|3|4|5|6|7|8|9|10|11|12");
        e.waitUntil(() -> s.gameFinished, "round over");
        e.key(-5);
        e.expect("CT|");
        e.waitScene(TableScreen.class);
        e.waitUntil(() -> TableState.getInstance().dealtCards == null, "the round's screen released");
    }

    /** Drags a finger across the screen at one height, from x a to x b. */
    static void swipe(int a, int b) {
        e.display().pointerPressed(a, 200);
        e.display().pointerDragged(b, 200);
        e.display().pointerReleased(b, 200);
        e.sync();
    }

    /** Moves the cursor right to the card, then presses the key (-1 UP raises, -2 DOWN lowers). */
    static void press(CardGameScreen s, int id, int key) {
        for (int i = 0; s.slots[s.currentSlot].getFrame() != id; i++) {
            assertTrue(i < 13, "card " + id + " in hand");
            e.key(-4);
        }
        e.key(key);
    }

    /** Raises the cards and plays: the DB2 sent (after its echo), or the refusal shown (closed, cards lowered). */
    static String tryPlay(CardGameScreen s, int... ids) {
        for (int id : ids) press(s, id, -1);
        e.key(-5);
        String shown = s.statusMessage;
        if (shown.isEmpty()) {
            String m = e.expect("DB2|0|");
            e.waitUntil(() -> !s.waiting, "own play echoed");
            return m;
        }
        e.key(-5);
        for (int id : ids) press(s, id, -2);
        return shown;
    }

    /** Waits for the phone's turn, and for the rest of the message that gave it. */
    static void ownTurn(CardGameScreen s) {
        e.waitUntil(() -> s.currentTurn == 0, "own turn");
        e.settle();
    }

    /** Bob plays these cards (passes when null); the phone then tries its cards and passes if refused. */
    static String play(CardGameScreen s, String table, int... ids) throws Exception {
        bob.send(table == null ? "BL|2" : "DB2|2|-1|-1|" + table);
        ownTurn(s);
        String r = tryPlay(s, ids);
        if (!r.startsWith("DB2")) {
            e.key(-7);
            e.expect("BL|0");
            e.waitUntil(() -> !s.waiting, "pass echoed");
        }
        return r;
    }

    @Test
    @Order(1)
    void theDealtHandIsSortedWithACursorThatRaisesLowersAndCarries() throws Exception {
        bob.send("RE|1");
        e.waitReady(1);
        e.key(-5); // the host starts: the stand-in deals
        e.expect("RE|1");
        CardGameScreen s = e.waitScene(CardGameScreen.class);
        assertEquals(13, s.slotCount);
        for (int i = 1; i < 13; i++) {
            int a = s.slots[i - 1].getFrame(), b = s.slots[i].getFrame();
            assertTrue((a % 13 + 11) % 13 * 4 + a / 13 < (b % 13 + 11) % 13 * 4 + b / 13, "3 first, 2 last, then by suit");
        }
        e.key(-4);
        assertEquals(1, s.currentSlot);
        swipe(60, 120); // a straight swipe right moves on, as RIGHT does
        assertEquals(2, s.currentSlot);
        swipe(120, 60);
        assertEquals(1, s.currentSlot);
        MovingImage card = s.slots[1];
        int y = card.getY();
        e.key(-1);
        assertEquals(2, card.getState(), "raised");
        assertEquals(y - 10, card.getY());
        e.key(-2);
        e.key(-2);
        assertEquals(0, card.getState(), "lowered below the row");
        e.key(-4);
        assertSame(card, s.slots[2], "carried one place right");
        e.key(-1);
        assertEquals(y, card.getY());
        finish();
    }

    @Test
    @Order(2)
    void raisedCardsArePlayedOnTheOwnTurnAsTheRulesAllow() throws Exception {
        // 3♠ 4♠ 6♦ 6♥ 9♣ 10♣ J♣ Q♦ K♥ A♠ 2♣ 2♥ 5♥
        CardGameScreen s = deal(0, 2, 3, 31, 44, 21, 22, 23, 37, 51, 0, 14, 40, 43);
        assertEquals("Bạn phải đánh quân bài có chứa 3 bích", tryPlay(s, 3));
        assertEquals("DB2|0|-1|-1|2", tryPlay(s, 2));
        assertEquals(12, s.slotCount);
        assertEquals(2, s.currentTurn);
        bob.send("DB2|2|0|-1|6"); // 7♠
        ownTurn(s);
        assertEquals("Nhỏ hơn quân trên bàn", tryPlay(s, 31));
        assertEquals("Không cùng loại với quân trên bàn", tryPlay(s, 31, 44));
        assertEquals("DB2|0|2|-1|21", tryPlay(s, 21));
        e.waitUntil(() -> (int) Emu.field(s, "discardCount") == 3, "three plays landed on the table");
    }

    @Test
    @Order(3)
    void passingByKeyOrTimerAndTheTableClearsWhenAllOthersPassed() throws Exception {
        CardGameScreen s = (CardGameScreen) e.scene();
        // bob passes on the 9♣: back at its player, the table is clear and any pair leads
        assertEquals("DB2|0|-1|-1|31|44", play(s, null, 31, 44));
        bob.send("DB2|2|0|-1|7|20");
        ownTurn(s);
        e.key(-7);
        e.expect("BL|0");
        e.waitUntil(() -> s.currentTurn == 2, "bob leads");
        bob.send("DB2|2|-1|-1|8");
        ownTurn(s);
        s.secondsLeft = 2; // the 30-second timer near its end
        e.expect("BL|0");
        finish();
    }

    @Test
    @Order(4)
    void roundEndsWithFinishesPenaltiesAndInstantWinsThenContinues() throws Exception {
        // the phone goes out first with a run 3..K and a pair of aces; bob, at seat 2, is the last player
        CardGameScreen s = deal(0, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 26);
        assertEquals("DB2|0|-1|-1|2|3|4|5|6|7|8|9|10|11|12", tryPlay(s, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12));
        assertEquals("DB2|0|-1|-1|13|26", play(s, null, 13, 26));
        e.expect("FN3|0|2|0");
        e.waitUntil(() -> s.gameFinished, "round over");
        assertArrayEquals(new int[]{0, 0, 1, 0}, (int[]) Emu.field(s, "rankOrder"));
        finish();

        // bob goes out first; the phone, last, holds four kings and the 2♥
        CardGameScreen t = deal(2, 15, 16, 30, 44, 20, 34, 48, 23, 12, 25, 38, 51, 40);
        bob.send("FN3|0|2|2");
        e.expect("CHAT|Thúi tứ quý, 2 cơ");
        e.expect("TH|0|0|132"); // flags 1 (four of a kind) and 32 (2♥)
        e.waitUntil(() -> t.gameFinished, "round over");
        finish();

        // four pairs A-2-3-4 are refused (twos); last, the phone holds four aces, three 2s and pairs 3-4-5 at the end
        CardGameScreen v = deal(2, 0, 13, 26, 39, 1, 14, 27, 2, 15, 3, 16, 4, 17);
        assertEquals("Quân bài đánh không hợp lệ", play(v, null, 0, 13, 1, 14, 2, 15, 3, 16));
        bob.send("FN3|0|2|2");
        e.expect("CHAT|Thúi tứ quý, 3 đôi thông, 2 bích, 2 tép, 2 rô");
        e.expect("TH|0|0|124816");
        finish();

        // four 2s win at the deal
        CardGameScreen u = deal(2, 2, 3, 4, 5, 6, 7, 8, 9, 10, 1, 14, 27, 40);
        e.expect("CHAT|Thưởng tới trắng");
        assertEquals("FN1|0|2|3|4|5|6|7|8|9|10|1|14|27|40", e.expect("FN1|"));
        e.waitUntil(() -> u.gameFinished && u.slotCount == 0, "won");
        finish();
    }

    @Test
    @Order(5)
    void combinationsOfEachKindAreAcceptedOrRefused() throws Exception {
        // A♠ A♣ 2♠ 2♣ 3♠ 3♣ 4♥ 5♣ 6♦ 7♦ 8♠ 9♠ 10♠
        CardGameScreen s = deal(2, 0, 13, 1, 14, 2, 15, 42, 17, 31, 32, 7, 8, 9);
        String invalid = "Quân bài đánh không hợp lệ";
        assertEquals(invalid, play(s, null, 0, 1, 2), "A-2-3");
        assertEquals(invalid, play(s, null, 1, 2, 42, 17, 31, 32), "a six-card run with a 2");
        assertEquals(invalid, play(s, null, 0, 13, 1, 14, 2, 15), "pairs A-2-3");
        assertEquals(invalid, play(s, null, 0, 13, 1, 14, 2, 15, 42, 17), "eight cards, neither run nor four pairs");
        assertEquals("Hai quân bài không cùng loại", play(s, "3|16", 7, 9));
        assertEquals("Không cùng loại với quân trên bàn", play(s, "3|16", 7, 8, 9));
        assertEquals("Nhỏ hơn quân trên bàn", play(s, "4|5|6|20|21|22|23", 42, 17, 31, 32, 7, 8, 9), "4..10 under 5..J");
        assertEquals("DB2|0|2|-1|1|14", play(s, "12|25", 1, 14));
        assertEquals("Nhỏ hơn quân trên bàn", play(s, "45|46|47|48|49|50|51|39", 2, 42, 17, 31, 32, 7, 8, 9), "3..10 under 7..A");
        assertEquals("DB2|0|2|-1|42|17|31|32|7|8|9", play(s, "2|3|4|5|6|7|8", 42, 17, 31, 32, 7, 8, 9));
        finish();
    }

    @Test
    @Order(6)
    void fourOfAKindAndThreePairsCutTwos() throws Exception {
        // four 7s, pairs 4-5-6, 9♠ 10♠ J♠
        CardGameScreen s = deal(2, 6, 19, 32, 45, 3, 16, 4, 17, 5, 18, 8, 9, 10);
        assertEquals("Không cùng loại với quân trên bàn", play(s, "21", 6, 19, 32, 45));
        assertEquals("DB2|0|2|0|6|19|32|45", play(s, "40", 6, 19, 32, 45), "cuts the 2♥");
        assertEquals("DB2|0|2|14|3|16|4|17|5|18", play(s, "1", 3, 16, 4, 17, 5, 18), "cuts the 2♠");
        finish();
    }

    @Test
    @Order(7)
    void moneyChatSpeakerAndLeavingTheTable() throws Exception {
        CardGameScreen s = deal(2, 15, 16, 30, 44, 20, 34, 48, 23, 12, 25, 38, 0, 3);
        int money = s.gameState.money[2];
        e.serverSends("CM|2|-500");
        e.waitUntil(() -> s.gameState.money[2] == money - 500, "money change");
        e.type("ad");
        e.key(-5);
        e.expect("CHAT|ad");
        bob.send("CHAT|chao");
        LabelButton[] bubbles = (LabelButton[]) Emu.field(s, "bubbles");
        e.waitUntil(() -> bubbles[2].visible, "bob's bubble");
        e.menu(1); // "Loa"
        e.type("jam");
        e.key(-5);
        e.expect("SPEAK|jam");
        e.waitUntil(() -> s.statusMessage.startsWith("Bạn cần item loa"), "no speaker item");
        e.key(-5);
        e.menu(0); // "Rời bàn"
        e.expect("RRO|");
        e.waitScene(TableListScreen.class);
    }

    @Test
    @Order(8)
    void watchARunningTableAndJoinTheNextRound() throws Exception {
        bob.send("RRO|");
        bob.send("RO|1");
        cat.send("RO|1");
        cat.send("RE|1");
        bob.send("RE|1"); // bob and cat play at table 1
        e.key(-4);
        e.key(-5);
        e.expect("RO|1");
        CardGameScreen s = e.waitScene(CardGameScreen.class);
        assertTrue(s.viewLocked);
        bob.send("DB2|0|-1|-1|2");
        e.waitUntil(() -> s.currentTurn == 1, "bob's play seen");
        cat.send("FN1|1|13|14|15|16|17|18|19|20|21|22|23|24|25");
        e.waitUntil(() -> s.gameFinished, "round over");
        bob.send("CT|"); // the watcher's table is cleared for the next round
        e.waitUntil(() -> !s.gameFinished, "next round");
        assertNull(Emu.field(s, "revealedCards"));
        cat.send("RE|1");
        bob.send("RE|1");
        e.key(-5);
        e.expect("JOIN|tapdam");
        e.waitUntil(() -> "Bạn sẽ tham gia ở ván sau".equals(s.statusMessage), "JS");
        e.key(-5);
        cat.send("FN1|1|13|14|15|16|17|18|19|20|21|22|23|24|25");
        e.waitUntil(() -> s.gameFinished, "round over");
        e.key(-5);
        e.expect("CT|");
        assertEquals(2, e.waitScene(TableScreen.class).gameState.getUserSeat());
    }
}
