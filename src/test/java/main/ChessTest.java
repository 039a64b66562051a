/*
 * Plays chess through the emulated phone against socket peers and checks the messages each side
 * receives, the scene shown, and private ChessScreen fields read or written by reflection. The
 * tests share one emulator, one peer and one running game, and run in the given order. Each starts
 * from the board, turn and scene the previous one left, so reordering them or running one alone
 * breaks them. Squares are numbered row * 8 + column from the top left of the phone's view. A
 * piece value is colour * 6 + type, with types 0 pawn, 1 rook, 2 knight, 3 bishop, 4 queen and 5
 * king, and -1 marks an empty square. From test 10 on, boards are built directly and move
 * generation is called without play.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.*;

import org.junit.jupiter.api.*;

/** The jobs of the chess screen (scene 8): the phone is the host (seat 0, colour 0) against a socket player. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ChessTest {
    static Emu emu;
    static Emu.Peer bob;

    @BeforeAll
    static void start() throws Exception {
        emu = Emu.start();
        emu.toTable("damtwa", 4, -2, -4); // one press a letter: multi-tap timing cannot split them; the chess tile is the fifth
        bob = emu.peer("hau");
        // Seats the peer at table 0 beside the phone; every later test until the watching one
        // plays against it.
        sit(bob, 0);
    }

    /** Sits the peer at chess room 0, table t. */
    static void sit(Emu.Peer p, int t) throws Exception {
        // Drops messages already queued for this peer, so the expect below matches the reply to
        // this join and not an older RE.
        p.in.clear();
        p.send("GA|4", "SE|0", "RO|" + t);
        p.expect("RE|");
    }

    static ChessScreen chess() {
        return (ChessScreen) emu.scene();
    }

    /**
     * Casts the current scene, so it fails at once if any screen other than chess is shown.
     */
    static Object get(String name) {
        return Emu.field(chess(), name);
    }

    /**
     * Writes the private field directly, bypassing whatever the screen does when it changes that
     * value itself; reflection errors become test failures.
     */
    static void set(String name, Object value) {
        try {
            Field f = ChessScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(chess(), value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The live array, so tests that assign into it change the running game itself.
     */
    static int[] board() {
        return (int[]) get("board");
    }

    /** Waits until the square holds the piece and no piece is moving. */
    static void piece(int square, int piece) {
        // Waiting for animState 0 as well keeps the next tap or check from landing while a move
        // still animates.
        emu.waitUntil(() -> board()[square] == piece && (int) get("animState") == 0, "piece " + piece + " on " + square);
    }

    /** Taps the square (the 270 px board sits at -15, 25 with 30 px cells inside a 15 px margin). */
    static void tap(int square) {
        // Taps the centre of the cell: square 60 is row 7, column 4, so the tap lands at (135,
        // 265).
        emu.tap(square % 8 * 30 + 15, 40 + square / 8 * 30 + 15);
    }

    static void move(int from, int to) {
        tap(from);
        tap(to);
    }

    /** The host starts once the peer is ready: START|0 opens the chess screen. */
    static void startGame() throws Exception {
        bob.send("RE|1");
        // RE lists one ready flag per seat: the host in seat 0 not ready, the peer in seat 1
        // ready.
        bob.expect("RE|0|1");
        // The host's fire only starts once the phone counts one ready player.
        emu.waitReady(1);
        emu.key(-5);
        bob.expect("START|0");
        emu.waitScene(ChessScreen.class);
    }

    /** Fire (continue) after the game: FINISH as in the program, then RE|0 back to the table. */
    static void continueToTable() throws Exception {
        emu.key(-5);
        emu.expect("RE|0");
        // The peer sees both seats' flags cleared.
        bob.expect("RE|0|0");
        emu.waitScene(TableScreen.class);
    }

    @Test
    @Order(1)
    void boardTurnAndClock() throws Exception {
        startGame();
        assertEquals(5, board()[60], "own king on the bottom row");
        assertEquals(11, board()[4], "the other king on the top row");
        assertEquals(0, get("currentTurnId"), "colour 0 moves first");
        assertEquals(0, get("myPlayerId"));
        // The clock starts at 120 (see the restart check in the next test), so any smaller value
        // shows it is counting down.
        emu.waitUntil(() -> (int) get("timeLeft") < 120, "the clock runs");
    }

    @Test
    @Order(2)
    void moveCaptureAndTheOtherSidesMove() throws Exception {
        // Each -1 moves the cursor up one row, 52 to 44 to 36; the second fire picks the
        // destination.
        emu.key(-5); // select the pawn under the cursor (square 52)
        emu.key(-1);
        emu.key(-1);
        emu.key(-5);
        // STEP|colour|fromRow|fromCol|toRow|toCol: square 52 is row 6, column 4 and square 36 is
        // row 4, column 4.
        assertEquals("STEP|0|6|4|4|4", emu.expect("STEP|0|"));
        assertEquals("STEP|0|6|4|4|4", bob.expect("STEP|"));
        piece(36, 0);
        emu.waitUntil(() -> (int) get("currentTurnId") == 1, "the turn passed");
        // The peer's coordinates are mirrored on both axes (each becomes 7 minus itself): row 1,
        // column 3 is square 11 and row 3, column 3 is square 27.
        bob.send("STEP|1|6|4|4|4"); // its pawn two squares on, in its own view
        emu.waitUntil(() -> (int) get("animState") == 1, "the other side's move animates");
        piece(27, 6);
        assertEquals(-1, board()[11]);
        // The own pawn on 36 takes the peer's pawn on 27 diagonally.
        move(36, 27);
        assertEquals("STEP|0|4|4|3|3", emu.expect("STEP|0|"));
        piece(27, 0);
        emu.waitUntil(() -> (int) get("currentTurnId") == 1 && (int) get("timeLeft") == 120, "the clock restarts");
    }

    @Test
    @Order(3)
    void castleBothWays() throws Exception {
        board()[48] = 10; // the other side's queen beside the rook on corner 56
        bob.send("STEP|1|1|7|0|7"); // takes it, so the turn comes back
        piece(56, 10);
        // Empties the squares between the king and both corners, so only the missing rook can stop
        // castling to the left.
        board()[57] = board()[58] = board()[59] = board()[61] = board()[62] = -1;
        tap(60);
        // Tapping the king fills squareTargets; 58 would be the left castle.
        assertFalse(Arrays.stream((int[]) get("squareTargets")).anyMatch(t -> t == 58), "no castling with the rook taken");
        tap(62);
        // EB carries the king's step and then the rook's: king 7,4 to 7,6, rook 7,7 to 7,5.
        assertEquals("EB|0|7|4|7|6|7|7|7|5", emu.expect("EB|0|"));
        piece(61, 1);
        piece(62, 5);
        bob.expect("EB|0|7|4|7|6");
        assertFalse((boolean) get("canCastleRight") || (boolean) get("canCastleLeft"), "castled once");
        // Mirrored, the peer's king goes from square 4 to square 6.
        bob.send("EB|1|7|3|7|1|7|0|7|3");
        piece(6, 11);
        piece(5, 7);
        assertEquals(0, get("currentTurnId"));
    }

    @Test
    @Order(4)
    void promoteWithTheChoiceBox() throws Exception {
        // An own pawn one step from the last row, with the corner emptied for it.
        board()[8] = 0;
        board()[0] = -1;
        move(8, 0);
        assertEquals("STEP|0|1|0|0|0", emu.expect("STEP|0|"));
        emu.waitUntil(() -> (boolean) get("promoting"), "choice box");
        // One step right and then fire picks piece 2; UPG is piece, row, column.
        emu.key(-4);
        emu.key(-5);
        assertEquals("UPG|2|0|0", emu.expect("UPG|2"));
        assertEquals("UPG|2|0|0", bob.expect("UPG|"));
        assertEquals(2, board()[0], "a knight");
        board()[48] = 6; // the other side's pawn next to its last row
        bob.send("STEP|1|1|7|0|7");
        piece(56, 6);
        // A colour 1 queen (10) on the peer's row 0, column 7, which mirrors to row 7, column 0,
        // square 56.
        bob.send("UPG|10|0|7");
        piece(56, 10);
    }

    @Test
    @Order(5)
    void checkShownToBothThenKingCaptured() throws Exception {
        board()[14] = -1; // the other king castled to square 6
        // An own queen on row 3, column 6; moving it to 22 opens column 6 to the king on square 6,
        // since 14 was emptied.
        board()[30] = 4;
        move(30, 22);
        emu.expect("STEP|0|3|6|2|6");
        assertEquals("CHECKMATE|0|1", emu.expect("CHECKMATE|0"));
        emu.waitUntil(() -> ((LabelButton[]) get("popup"))[0].visible, "Chiếu tướng");
        bob.expect("CHECKMATE|0|1");
        bob.send("CHECKMATE|1|0");
        emu.waitUntil(() -> ((LabelButton[]) get("popup"))[2].visible, "check shown at the top");
        // Mirrored, 15 to 23: a peer move that leaves its king where it stands.
        bob.send("STEP|1|6|0|5|0");
        piece(23, 6);
        // Taking the king ends the game with FINISH rather than another check message.
        move(22, 6);
        assertEquals("FINISH|0", emu.expect("FINISH|0"));
        bob.expect("FINISH|0");
        emu.waitUntil(() -> (boolean) get("gameOver"), "game over");
        assertEquals(0, get("winnerId"), "the win image");
    }

    @Test
    @Order(6)
    void continueBackToTheTable() throws Exception {
        continueToTable();
        startGame();
        assertFalse((boolean) get("gameOver"));
    }

    @Test
    @Order(7)
    void drawOfferTimeoutAndResign() throws Exception {
        emu.menu(1);
        emu.expect("DRAW|0");
        bob.expect("DRAW|0");
        // AD|0 declines the offer.
        bob.send("AD|0");
        emu.waitUntil(() -> "Đối thủ không chấp nhận hòa".equals(chess().statusMessage), "declined");
        emu.key(-5);
        set("timeLeft", 2);
        // With timeLeft forced to 2 the clock runs out almost at once; the phone sends NEXT| and
        // the turn passes to colour 1.
        emu.expect("NEXT|");
        emu.waitUntil(() -> (int) get("currentTurnId") == 1 && !chess().waiting, "the turn passed");
        bob.send("DRAW|1");
        emu.waitUntil(() -> chess().confirmText.length() > 0, "draw question");
        // Key -7 declines the peer's offer (AD|0); menu entry 2 then resigns.
        emu.key(-7);
        emu.expect("AD|0");
        emu.menu(2);
        emu.expect("LOSE|0");
        emu.waitUntil(() -> (boolean) get("gameOver"), "resigned");
        assertEquals(1, get("winnerId"), "the loss image");
        bob.expect("LOSE|0");
        continueToTable();
        startGame();
        bob.send("DRAW|1");
        emu.waitUntil(() -> chess().confirmText.length() > 0, "draw question");
        // Key -6 accepts this time (AD|1), and the game ends as a draw.
        emu.key(-6);
        emu.expect("AD|1");
        assertEquals(2, ((int[]) get("playerStatus"))[0], "the draw image");
        assertTrue((boolean) get("gameOver"));
    }

    @Test
    @Order(8)
    void chatAndLeave() throws Exception {
        emu.type("dam");
        emu.key(-5);
        assertEquals("CHAT|dam", emu.expect("CHAT|dam"));
        // The peer receives the same chat with a trailing 0 added.
        assertEquals("CHAT|dam|0", bob.expect("CHAT|"));
        bob.send("CHAT|yo");
        emu.waitUntil(() -> ((LabelButton[]) get("popup"))[2].visible, "the other's chat");
        emu.key(-7);
        emu.expect("RRO|");
        emu.waitScene(TableListScreen.class);
    }

    @Test
    @Order(9)
    void watchARunningGame() throws Exception {
        Emu.Peer ann = emu.peer("an");
        // The peer leaves table 0 and ann sits at table 1 first, so ann holds seat 0 there.
        bob.send("RRO|");
        sit(ann, 1);
        sit(bob, 1);
        bob.send("RE|1");
        ann.send("RE|1");
        ann.expect("START|0");
        ann.send("STEP|0|6|4|4|4");
        bob.expect("STEP|0");
        // Moves the list cursor to table 1 and joins while its game is running.
        emu.key(-4);
        emu.key(-5);
        emu.expect("RO|1");
        emu.waitScene(ChessScreen.class);
        assertTrue((boolean) get("isViewer"), "Đang xem");
        // The board comes from the snapshot sent on joining and already shows ann's opening pawn
        // move.
        assertEquals(0, board()[36], "from the snapshot");
        assertEquals(-1, board()[52]);
        // Mirrored, from row 1, column 4 to row 3, column 4, square 28.
        bob.send("STEP|1|6|3|4|3");
        piece(28, 6);
        ann.send("EB|0|7|4|7|6|7|7|7|5"); // the host's castle, in the host's view like the watcher's
        piece(62, 5);
        piece(61, 1);
        bob.send("LOSE|1");
        emu.waitUntil(() -> (boolean) get("gameOver"), "the result");
        set("timeLeft", 5);
        // timeLeft was lowered to 5 before the next game, so a value above 100 afterwards proves
        // the clock was reset.
        bob.send("RE|1");
        ann.send("RE|1");
        emu.waitUntil(() -> !(boolean) get("gameOver"), "the next game");
        assertTrue((int) get("timeLeft") > 100, "the clock restarts");
    }

    /** The squares the piece on sq may reach on a board holding only the (square, piece) pairs given. */
    static Set<Integer> moves(int sq, int... pieces) {
        // Starts empty, so only the listed pieces can block or be taken.
        int[] b = new int[64];
        Arrays.fill(b, -1);
        for (int i = 0; i < pieces.length; i += 2) b[pieces[i]] = pieces[i + 1];
        set("board", b);
        set("cursorIndex", sq);
        set("selectedPieceColor", b[sq] / 6);
        set("myColor", b[sq] / 6);
        // The cursor and both colour fields were set from the piece itself (value / 6, e.g. 11 / 6
        // = 1) before generating moves.
        call("computeMoves");
        Set<Integer> s = new TreeSet<>();
        for (int t : (int[]) get("squareTargets")) {
            // The target list ends at the first -1; any entries after it are ignored.
            if (t == -1) break;
            s.add(t);
        }
        return s;
    }

    static void call(String method) {
        try {
            Method m = ChessScreen.class.getDeclaredMethod(method);
            m.setAccessible(true);
            m.invoke(chess());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Set<Integer> squares(Integer... s) {
        return new TreeSet<>(Arrays.asList(s));
    }

    @Test
    @Order(10)
    void openingOfColourOne() {
        set("myColor", 1);
        // With colour 1, king and queen swap columns: the own king on 59, the host's queen on 4.
        call("setUpOpening");
        assertEquals(11, board()[59], "colour 1: own king on column 3");
        assertEquals(4, board()[4], "the host's queen facing it");
    }

    @Test
    @Order(11)
    void pieceMoves() {
        set("canCastleRight", false);
        set("canCastleLeft", false);
        // Castling is off, so king results hold plain steps only.
        assertEquals(squares(44, 36), moves(52, 52, 0), "pawn from its start row");
        assertEquals(squares(), moves(52, 52, 0, 44, 6), "pawn blocked");
        assertEquals(squares(40, 42), moves(49, 49, 0, 41, 7, 40, 6, 42, 6), "pawn captures diagonally");
        // 48 - 9 = 39 is a left diagonal by index, but it lands on row 4, column 7, so the piece
        // there is not offered.
        assertEquals(squares(40, 32), moves(48, 48, 0, 39, 6), "pawn capture does not wrap");
        assertEquals(squares(1, 2, 3, 8, 16), moves(0, 0, 1, 3, 7, 24, 1), "rook stops at pieces");
        assertEquals(squares(0, 2, 11, 27, 32, 34), moves(17, 17, 2), "knight reaches square 0");
        // Square 15 is row 1, column 7, so the targets 5, 21 and 30 show that no knight jump wraps
        // across the board edge.
        assertEquals(squares(5, 21, 30), moves(15, 15, 8), "knight does not wrap");
        assertEquals(squares(0, 2, 16, 18, 27), moves(9, 9, 3, 27, 6, 36, 6), "bishop");
        assertEquals(squares(1, 2, 8, 16, 24, 32, 40, 48, 56), moves(0, 0, 4, 9, 0, 2, 6), "queen");
        assertEquals(squares(0, 1, 9, 16, 17), moves(8, 8, 5), "king on column 0");
        assertEquals(squares(0, 1, 2, 8, 10, 16, 17, 18), moves(9, 9, 11), "king reaches square 0");
        assertEquals(squares(6, 7, 14, 22, 23), moves(15, 15, 5), "king on column 7");
    }

    @Test
    @Order(12)
    void castlingRights() throws Exception {
        set("canCastleRight", true);
        set("canCastleLeft", true);
        // With both rights on and both rooks in place, 58 and 62 are the two castles.
        assertEquals(squares(51, 52, 53, 58, 59, 61, 62), moves(60, 60, 5, 56, 1, 63, 1), "white castles both ways");
        assertEquals(squares(50, 51, 52, 57, 58, 60, 61), moves(59, 59, 11, 56, 7, 63, 7), "black, mirrored");
        // The knight on 57 blocks the left path and removes 58.
        assertEquals(squares(51, 52, 53, 59, 61, 62), moves(60, 60, 5, 56, 1, 57, 2, 63, 1), "blocked path");
        bob.send("CHECKMATE|1|0"); // the host's king (colour 0) is in check
        emu.waitUntil(() -> (boolean) get("checkedByBlack"), "check noted");
        // While in check, neither castle is offered.
        assertEquals(squares(51, 52, 53, 59, 61), moves(60, 60, 5, 56, 1, 63, 1), "not out of check");
    }

    @Test
    @Order(13)
    void cursorWrapsInsideTheBoard() {
        set("cursorIndex", 0);
        // Left at column 0 wraps to column 7 of the same row, right wraps back, and up from row 0
        // wraps to row 7.
        emu.key(-3);
        assertEquals(7, get("cursorIndex"));
        emu.key(-4);
        assertEquals(0, get("cursorIndex"));
        emu.key(-1);
        assertEquals(56, get("cursorIndex"));
    }
}
