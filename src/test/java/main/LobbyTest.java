package main;

import static org.junit.jupiter.api.Assertions.*;


import org.junit.jupiter.api.*;
import org.microemu.cldc.sms.Connection;

/**
 * Scenes 1 to 4 (choose game, rooms, tables, the table) and the overlays every scene shares, from
 * the program's start, against the stand-in server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LobbyTest {
    /**
     * Shared by every test: one emulator and server for the whole class, so no test resets the
     * screen it inherits.
     */
    static Emu emu;
    /**
     * The program's own singleton; assertions read it directly to see what a received message
     * changed.
     */
    static final TableState state = TableState.getInstance();
    /**
     * bot stays logged in for all tests and joins, readies or kicks at tables; bot2 exists only
     * from test 13.
     */
    static Emu.Peer bot, bot2;

    @BeforeAll
    static void start() throws Exception {
        // Returns once the login screen is painted; the phone logs in before the bot connects.
        emu = Emu.start();
        login("lobbyone");
        bot = emu.peer("lobbybot");
    }

    static ChooseGameScreen login(String name) {
        return emu.login(name);
    }

    /**
     * Matches with startsWith, so a leading space in some expected texts is part of the match;
     * waiting must be false first, or the -5 that dismisses the status could be swallowed.
     */
    void status(String start) {
        emu.waitUntil(() -> emu.scene().statusMessage.startsWith(start) && !emu.scene().waiting, "status " + start);
        emu.key(-5);
    }

    /** Back in scene 1, once the scene left is released. */
    void backToScene1() {
        emu.waitScene(ChooseGameScreen.class);
        Emu.pause(300);
    }

    /** From scene 1 into room 0 of game tile 2 (the card game). */
    TableListScreen toTables() {
        // Two steps right from the first tile reach tile 2; selecting sends GA|2, and selecting
        // the first room sends SE|0.
        emu.key(-4);
        emu.key(-4);
        emu.key(-5);
        emu.expect("GA|2");
        emu.waitScene(RoomSelectScreen.class);
        emu.key(-5);
        emu.expect("SE|0");
        return emu.waitScene(TableListScreen.class);
    }

    @Test
    @Order(1)
    void chooseGameTilesPagesAndTheTap() throws Exception {
        assertEquals("Chào mừng bạn đến với máy chủ thử", state.lastMessage);
        assertTrue(((ScrollText) Emu.field(emu.scene(), "newsTicker")).visible, "the news ticker");
        for (int i = 0; i < 3; i++) emu.key(-4); // the third step right turns the page
        emu.key(-5); // tile 6: own profile
        // The profile opens only once INFO| is answered and currentSlot holds the phone's own
        // account.
        emu.expect("INFO|");
        emu.waitUntil(() -> emu.scene().familyOpen && "lobbyone".equals(state.currentSlot.getName()), "profile panel");
        // -7 closes each overlay before the next step right.
        emu.key(-7);
        emu.key(-4);
        emu.key(-5); // tile 7: top-up
        assertTrue(emu.scene().topUpOpen);
        emu.key(-7);
        emu.key(-4); // back to the first page
        emu.tap(222, 98); // right edge of tile 2, inside its hit box
        assertEquals("GA|2", emu.expect("GA|"));
        emu.waitScene(RoomSelectScreen.class);
        assertEquals(2, state.getState());
        emu.key(-7);
        // Leaving the room list sends RGA| and returns to scene 1.
        emu.expect("RGA|");
        emu.waitScene(ChooseGameScreen.class);
    }

    @Test
    @Order(2)
    void chooseGameMenuOpensFriendsRankingsAndTheShop() {
        // Each expect marks one message as expected, so later tests never match these three again.
        emu.menu(2);
        emu.expect("MYI|");
        emu.expect("INFO|");
        emu.expect("LF|");
        emu.waitScene(FriendListScreen.class);
        emu.key(-7);
        backToScene1();
        emu.menu(3);
        emu.expect("TR|");
        emu.waitScene(TopScoreScreen.class);
        // Both ranking items open TopScoreScreen; only the mode, 0 or 1, tells which list was
        // asked for.
        assertEquals(0, state.getMode());
        assertEquals("daigia", state.friends[0].getName());
        emu.key(-7);
        backToScene1();
        emu.menu(4);
        emu.expect("TL|");
        emu.waitScene(TopScoreScreen.class);
        assertEquals(1, state.getMode());
        emu.key(-7);
        backToScene1();
        emu.key(-7); // "Thoát": the own items with profileMode off open the shop
        emu.expect("MYI|");
        emu.waitScene(AvatarShopScreen.class);
        emu.key(-7);
        backToScene1();
    }

    @Test
    @Order(3)
    void aTappedRoomOpensItsTables() {
        emu.key(-4);
        emu.key(-4);
        emu.key(-5);
        emu.expect("GA|2");
        emu.waitScene(RoomSelectScreen.class);
        emu.tap(100, 85); // the first room's row
        emu.expect("SE|0");
        emu.waitScene(TableListScreen.class);
        assertEquals(0, state.getRate());
        assertEquals(100, state.getItemIds()[39]);
        assertEquals("?", state.tokens[0]);
        // The balance request sent on entering the table list.
        emu.expect("UMO|");
    }

    @Test
    @Order(4)
    void tablesCheckPasswordAndMoneyQuickPlayAndBack() throws Exception {
        // The bot takes table 1 and sets its password, which the phone learns from the updated
        // list.
        bot.send("GA|2", "SE|0", "RO|1");
        bot.send("PASS|AD");
        emu.waitUntil(() -> "AD".equals(state.tokens[1]) && state.getItemSlots()[1] == 1, "table 1 taken, with a password");
        // One step right selects table 1; selecting it opens the password popup.
        emu.key(-4);
        emu.key(-5);
        emu.type("ag"); // the popup types capitals
        emu.key(-5);
        status("Bạn nhập sai mật khẩu");
        // Selecting again reopens the popup; "ad" becomes AD and matches.
        emu.key(-5);
        emu.type("ad");
        emu.key(-5);
        emu.expect("RO|1");
        emu.waitScene(TableScreen.class);
        // Both the bot and the phone are seated.
        assertEquals(2, state.getPlayingCount());
        emu.key(-7);
        emu.expect("RRO|");
        emu.waitScene(TableListScreen.class);
        // The bot leaves so table 1 is free for later tests.
        bot.send("RRO|");

        emu.key(-7);
        emu.expect("RSE|");
        emu.waitScene(RoomSelectScreen.class);
        emu.key(-5);
        state.setBank(0);
        emu.waitScene(TableListScreen.class);
        emu.waitUntil(() -> state.getBank() > 0, "the stand-in's balance");
        emu.serverSends("UMO|400");
        emu.waitUntil(() -> state.getBank() == 400, "money");
        emu.key(-5);
        status("Bạn không đủ tiền vào phòng này");
        emu.menu(1); // quick play: the first table with a free seat
        emu.expect("RO|0");
        emu.waitScene(TableScreen.class);
        // At an empty table the phone takes seat 0 as host.
        assertEquals(0, state.getHost());
    }

    @Test
    @Order(5)
    void hostSettingsKickAndTheSeats() throws Exception {
        // Kept to prove a kick leaves the same scene current.
        TableScreen table = (TableScreen) emu.scene();
        bot.send("GA|2", "SE|0", "RO|0");
        emu.waitUntil(() -> state.getPlayingCount() == 2 && "lobbybot".equals(state.playerNames[1]), "the bot seated");
        emu.menu(4); // stake
        // 50 is under the minimum of 100, so nothing is sent; 250 passes as MS|250.
        emu.keys("50");
        emu.key(-5);
        status("Bạn cần đặt tối thiểu 100");
        emu.menu(4);
        emu.keys("250");
        emu.key(-5);
        emu.expect("MS|250");
        emu.waitUntil(() -> "250".equals(state.getBetMoney()), "stake 250");
        emu.menu(5); // seats
        // One step down in the seat list picks 3 seats, sent as SU|3.
        emu.key(-2);
        emu.key(-5);
        emu.expect("SU|3");
        emu.waitUntil(() -> state.getMaxPlayers() == 3, "3 seats");
        emu.menu(6); // password
        emu.keys("23");
        emu.key(-5);
        emu.expect("PASS|23");
        status("Đặt mật khẩu cho bàn thành công");
        emu.menu(3); // kick
        emu.key(-5);
        emu.expect("KICK|lobbybot");
        emu.waitUntil(() -> state.getPlayingCount() == 1, "the bot kicked");
        assertSame(table, emu.scene());
        emu.menu(0); // top-up
        emu.tap(100, 230); // the sixth row: Mobifone card
        // menuIndex 5 proves the tap at y 230 chose the sixth row.
        assertEquals(5, table.menuIndex);
        emu.key(-5); // an empty code closes it
    }

    @Test
    @Order(6)
    void friendRequestsAndChatAtTheTable() throws Exception {
        // The kicked bot rejoins table 0.
        bot.send("RO|0");
        emu.waitUntil(() -> state.getPlayingCount() == 2, "the bot back");
        bot.send("MF|lobbybot|lobbyone");
        emu.waitUntil(() -> emu.scene().confirmText.startsWith("lobbybot muốn kết bạn"), "friend request");
        // The left soft key accepts, answered with RMF|1.
        emu.key(-6);
        emu.expect("RMF|1");
        status(" Bạn đã kết bạn thành công");
        // Menu item 1 asks the bot, already a friend, and gets the refusal status.
        emu.menu(1);
        emu.key(-5);
        emu.expect("MF|lobbyone|lobbybot");
        status("Bạn đã kết bạn với người này");

        // With no popup open the typed text goes to the chat line and is sent as CHAT|ag.
        emu.type("ag");
        emu.key(-5);
        emu.expect("CHAT|ag");
        bot.send("CHAT|yo");
        LabelButton[] bubbles = (LabelButton[]) Emu.field(emu.scene(), "bubbles");
        emu.waitUntil(() -> bubbles[1].visible, "the bot's bubble on the right");
    }

    @Test
    @Order(7)
    void readyStartAndLeave() throws Exception {
        // Starting with nobody ready only shows a status; once the bot's RE|1 is counted, start
        // works and the card game deals 13 cards.
        emu.key(-5);
        status("Người chơi chưa sẵn sàng");
        bot.send("RE|1");
        emu.waitReady(1);
        emu.key(-5);
        emu.expect("RE|1");
        emu.waitScene(CardGameScreen.class);
        assertEquals(13, state.dealtCards.length);
    }

    @Test
    @Order(8)
    void notHostReadiesUnreadiesLeavesAndIsKicked() throws Exception {
        // The second account is not a host: the bot moves to table 3 first, so the phone joins it
        // in seat 1.
        kill();
        login("lobbytwo");
        bot.send("RRO|");
        bot.send("RO|3");
        toTables();
        emu.key(-2); // table 3
        emu.key(-5);
        emu.expect("RO|3");
        emu.waitScene(TableScreen.class);
        assertEquals(1, state.getUserSeat());
        emu.key(-5);
        emu.expect("RE|1");
        // Each toggle waits for the server's reply before the next key.
        emu.waitUntil(() -> state.getCurrentReady() == 1 && !emu.scene().waiting, "ready");
        emu.key(-5);
        emu.expect("RE|0");
        emu.waitUntil(() -> state.getCurrentReady() == 0 && !emu.scene().waiting, "not ready");
        emu.key(-7);
        emu.expect("RRO|");
        emu.waitScene(TableListScreen.class);
        emu.key(-2);
        emu.key(-5);
        emu.expect("RO|3");
        emu.waitScene(TableScreen.class);
        // The bot, host of table 3, kicks the phone back to the table list.
        bot.send("KICK|lobbytwo");
        emu.waitScene(TableListScreen.class);
        status("Bạn bị kick bởi chủ bàn");
    }

    @Test
    @Order(9)
    void messagesListReadAnswerReplyAndDelete() throws Exception {
        // Two backs climb from the table list to scene 1.
        emu.key(-7);
        emu.waitScene(RoomSelectScreen.class);
        emu.key(-7);
        emu.waitScene(ChooseGameScreen.class);
        bot.send("MSG|lobbytwo|0|xin chao");
        bot.send("MSG|lobbytwo|7|0");
        bot.send("MSG|lobbytwo|1|0");
        emu.waitUntil(() -> state.hasBet, "new mail");
        emu.menu(1);
        emu.expect("LMSG|");
        // extraCount counts the inbox entries: the three mails from the bot.
        emu.waitUntil(() -> emu.scene().messageListOpen && state.extraCount == 3, "the inbox");
        emu.key(-5); // newest first: the marriage proposal
        emu.serverSends("NMSG|lan|0|hi"); // a new message on top while the proposal is open
        // settle makes the phone handle NMSG before the answer key, so the answer still goes to
        // the open proposal.
        emu.settle();
        emu.key(-6);
        emu.expect("MSG|lobbybot|2|0");
        status("Bạn đã đồng ý kết hôn");
        emu.key(-2);
        emu.key(-5); // the friend request
        emu.key(-7);
        emu.expect("MSG|lobbybot|9|0");
        emu.key(-7);
        emu.expect("DMSG|1|1");
        emu.menu(2); // reply
        emu.type("ma");
        emu.key(-5);
        emu.expect("MSG|lobbybot|0|ma");
        status("Tin nhắn của bạn đã được gửi");
        bot.send("MSG|lobbytwo|5|0");
        // The new mail lands on top; -1 moves up to it.
        emu.waitUntil(() -> state.extraCount == 4, "the child's answer on top of the list");
        emu.key(-1);
        emu.key(-5);
        status(" Hãy đặt tên con");
        emu.type("tam");
        emu.key(-5);
        emu.expect("NAME|tam");
        status("Con của bạn tên là tam");
        emu.menu(1); // delete all
        // Deleting all lists the indices of all four mails.
        assertEquals("DMSG|4|0|1|2|3", emu.expect("DMSG|"));
        emu.key(-7);
        assertFalse(emu.scene().messageListOpen);

        // the text wraps at 180 px: "bb" goes to the second line, "c d" after the line break to the third
        bot.send("MSG|lobbytwo|0|" + "a".repeat(28) + " bb\nc d", "MSG|lobbytwo|0|k");
        emu.waitUntil(() -> state.extraCount == 2, "two new mails");
        emu.menu(1);
        emu.waitUntil(() -> emu.scene().messageListOpen, "the inbox");
        // The newest mail, "k", is first in the list.
        emu.key(-5);
        emu.waitUntil(() -> white(35, 71, 7, 14), "a one-letter mail shown");
        emu.key(-7);
        emu.key(-2);
        emu.key(-5);
        emu.waitUntil(() -> white(35, 105, 7, 14), "the line after the break starting at the left edge");
        emu.key(-7);
        emu.key(-7);
    }

    /** Some of the text's white is in this part of the screen. */
    boolean white(int x, int y, int w, int h) {
        // screen() syncs and copies, so each call checks a fresh frame; the mask drops alpha and
        // the loop stops at the first pure white pixel.
        java.awt.image.BufferedImage img = emu.screen();
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if ((img.getRGB(i, j) & 0xFFFFFF) == 0xFFFFFF) return true;
        return false;
    }

    @Test
    @Order(10)
    void profileTabsStatusAndChild() throws Exception {
        emu.menu(0);
        emu.expect("INFO|");
        emu.waitUntil(() -> emu.scene().familyOpen, "profile panel");
        // The spouse and child come from the answers given in test 9.
        assertEquals("lobbybot", state.currentSlot.getSpouse());
        assertEquals("tam", state.currentSlot.getChildName(0));
        // -4 and -3 step between profile tabs.
        emu.key(-4);
        assertEquals(1, Emu.field(emu.scene(), "tabIndex"));
        emu.key(-3);
        assertEquals(0, Emu.field(emu.scene(), "tabIndex"));
        // Menu item 0 of the profile edits the status text, sent as SS.
        emu.menu(0);
        emu.type("dam");
        emu.key(-5);
        emu.expect("SS|dam");
        assertEquals("dam", state.currentSlot.getMessage());
        emu.menu(1);
        emu.expect("MSG|lobbybot|4|0");
        status("Đã gửi yêu cầu cho vợ bạn");
        emu.key(-7);
    }

    @Test
    @Order(11)
    void topUpBySmsAndCardCreditsNothing() {
        // Four steps right turn the page and reach the top-up tile.
        for (int i = 0; i < 4; i++) emu.key(-4);
        emu.key(-5);
        emu.key(-5); // first SMS row
        emu.expect("CHECKSMS|");
        // Connection.sent is where the emulator's SMS stack records sent messages.
        emu.waitUntil(() -> Connection.sent.contains("8185|GAME lobbytwo"), "the top-up SMS");
        emu.key(-5);
        emu.tap(100, 170); // the fourth row: Vinaphone card
        assertEquals(3, emu.scene().menuIndex);
        emu.type("ad");
        emu.key(-5);
        emu.type("gj");
        emu.key(-5);
        assertEquals("USECARD|VINA|ad|gj", emu.expect("USECARD|"));
        status("Thẻ không hợp lệ");
        // An invalid card leaves the account's 100000 untouched.
        assertEquals(100000, emu.server.accounts.get("lobbytwo").money);
    }

    @Test
    @Order(12)
    void roomRefusalSpeakerPingAndQuit() {
        emu.key(-4); // back to the first page
        emu.tap(192, 98);
        emu.waitScene(RoomSelectScreen.class);
        // Room 5 needs more money than the account has, so the phone gets a refusal status instead
        // of the table list.
        for (int i = 0; i < 5; i++) emu.key(-2);
        emu.key(-5);
        emu.expect("SE|5");
        status("Bạn cần 200000 xu");
        emu.menu(2);
        emu.type("tap");
        emu.key(-5);
        emu.expect("SPEAK|tap");
        status("Bạn cần item loa để nói");
        emu.serverSends("SPEAK|lan|xin chao");
        emu.waitUntil(() -> emu.scene().toast.visible, "speaker toast");
        emu.serverSends("PING|");
        emu.expect("PING|");
        SocketClient.disconnect(); // what the reader does when the connection ends
        // The disconnected flag makes the scene show the no-connection status, after which the
        // login screen returns.
        emu.waitUntil(() -> (Boolean) Emu.field(emu.scene(), "disconnected"), "QUIT");
        status("Không có kết nối tới máy chủ");
        emu.waitScene(LoginScreen.class);
    }

    /** KILL, then the login screen. */
    void kill() {
        // Captured first, because the kicked flag must be read on the scene that got KILL, not on
        // the login screen after it.
        SocialScreen old = emu.scene();
        emu.serverSends("KILL|");
        emu.waitUntil(() -> (Boolean) Emu.field(old, "kicked"), "KILL");
        emu.key(-5);
        emu.waitScene(LoginScreen.class);
    }

    @Test
    @Order(13)
    void aFullTableIsWatchedInItsGameScreen() throws Exception {
        // The bot limits table 3 to two seats and bot2 takes the second, so the phone enters as a
        // watcher straight into the game screen.
        bot.send("SU|2");
        bot2 = emu.peer("lobbybot2", "GA|2", "SE|0", "RO|3");
        login("lobbythree");
        toTables();
        emu.key(-2);
        emu.key(-5);
        emu.expect("RO|3");
        emu.waitScene(CardGameScreen.class);
        assertEquals(2, state.getViewId());
        kill();
    }

    @Test
    @Order(14)
    void chessHostSetsAPasswordAndStarts() throws Exception {
        // -2 then -4 move from tile 0 to tile 4.
        emu.toTable("lobbyfour", 4, -2, -4); // tile 4: chess
        emu.menu(5); // the chess host's password item
        emu.keys("23");
        emu.key(-5);
        emu.expect("PASS|23");
        status("Đặt mật khẩu cho bàn thành công");
        // The bot joins the chess table and readies, so the host's start opens the chess screen.
        bot.send("GA|4", "SE|0", "RO|0", "RE|1");
        emu.waitReady(1);
        emu.key(-5);
        emu.waitScene(ChessScreen.class);
        kill();
    }

    @Test
    @Order(15)
    void phomHostSetsTheRule() throws Exception {
        // No keys: tile 0 is selected on arrival.
        TableScreen table = emu.toTable("lobbysix", 0); // tile 0: phom
        // Menu item 7 opens the rule list; one step down picks rule 1, sent as GM|1.
        emu.menu(7);
        emu.key(-2);
        emu.key(-5);
        emu.expect("GM|1");
        emu.waitUntil(() -> state.getPending() == 1, "rule 1");
        assertEquals("Luật chơi: có ký gửi", Emu.field(table, "currentMessage"));
        kill();
    }

    @Test
    @Order(16)
    void slotMachineTileOpensTheSlotMachine() {
        login("lobbyfive");
        emu.key(-4);
        emu.key(-5);
        // scene() is null here, since the slot machine is its own canvas rather than the scene
        // canvas.
        emu.waitUntil(() -> emu.display().getCurrent() instanceof LuckyCoinCanvas, "the slot machine");
    }
}
