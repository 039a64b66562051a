package main;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.*;

/** Scenes 9, 10 and 12: the rankings, the friend list and the avatar shop, reached from scene 1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialTest {
    static Emu emu;
    static TableState state;
    static Socket lan;

    @BeforeAll
    static void start() throws Exception {
        emu = Emu.start();
        emu.login("tester");
        state = TableState.getInstance();
        lan = new Socket("127.0.0.1", emu.server.getPort()); // the friend "lan" is online
        OutputStream out = lan.getOutputStream();
        out.write("}LO|lan|123456|8|x&".getBytes(StandardCharsets.UTF_8));
        out.flush();
        emu.expect("LO|lan|");
    }

    @AfterAll
    static void stop() throws Exception {
        lan.close();
    }

    /** Opens the menu and picks item n. */
    static void menu(int n) {
        emu.key(-6);
        for (int i = 0; i < n; i++) emu.key(-2);
        emu.key(-5);
    }

    static void status(String text) {
        emu.waitUntil(() -> emu.scene().statusMessage.equals(text) && !emu.scene().waiting, "status " + text);
        emu.key(-5);
    }

    /** Back to scene 1, once the list scene is released (its release clears the lists the next one fills). */
    static void back() {
        emu.key(-7);
        emu.waitScene(ChooseGameScreen.class);
        emu.waitUntil(() -> state.getPlayerCount() == 0 && state.getFriendCount() == 0, "the list scene released");
    }

    static boolean sameRows(BufferedImage a, BufferedImage b) {
        for (int y = 50; y < 290; y++)
            for (int x = 0; x < 240; x++)
                if (a.getRGB(x, y) != b.getRGB(x, y)) return false;
        return true;
    }

    @Test
    @Order(1)
    void rankingsScrollAndClose() {
        menu(3); // "Top đại gia"
        emu.expect("TR|");
        emu.waitScene(TopScoreScreen.class);
        assertEquals(15, state.getPlayerCount());
        BufferedImage first = emu.screen();
        emu.key(-6); // no menu here: DOWN in an empty one would stop the key events
        emu.key(-2);
        assertFalse(sameRows(first, emu.screen()), "DOWN scrolls the rows");
        emu.key(-1);
        assertTrue(sameRows(first, emu.screen()), "UP scrolls back");
        back();
        menu(4); // "Top cao thủ": the level column
        emu.expect("TL|");
        emu.waitScene(TopScoreScreen.class);
        assertEquals(58, state.friends[0].getLevel());
        back();
    }

    @Test
    @Order(2)
    void friendListOnlineMarksProposalProfileAndMessage() {
        menu(2); // "Bạn bè"
        emu.expect("MYI|");
        emu.expect("INFO|");
        emu.expect("LF|");
        FriendListScreen s = emu.waitScene(FriendListScreen.class);
        assertEquals(3, state.getFriendCount());
        BufferedImage img = emu.screen();
        assertEquals(0x00c000, img.getRGB(50, 50) & 0xffffff, "lan online");
        assertEquals(0x808080, img.getRGB(50, 90) & 0xffffff, "minh offline");
        menu(4); // "Cầu hôn" to lan: no ring in the bag
        status("B\u1ea1n c\u1ea7n c\u00f3 nh\u1eabn \u0111\u1ec3 k\u1ebft h\u00f4n");
        menu(2); // "Thông tin"
        emu.expect("INFO|lan");
        emu.waitUntil(() -> s.familyOpen, "lan's profile");
        assertEquals("lan", state.currentSlot.getName());
        emu.key(-7);
        emu.key(-6); // lan, of the other gender, is still offered "Cầu hôn" after her profile
        assertEquals(5, s.menu.getItems().length);
        emu.key(-7);
        menu(3); // "Gửi tin nhắn"
        emu.type("chao"); // no two letters in a row on one key: the box commits them slowly
        emu.key(-5);
        emu.expect("MSG|lan|0|chao");
        assertFalse(emu.server.received().stream().anyMatch(m -> m.startsWith("MSG|lan|1|")));
    }

    @Test
    @Order(3)
    void addAndDeleteFriend() {
        FriendListScreen s = emu.waitScene(FriendListScreen.class);
        emu.server.addAccount("khoa", "123456");
        menu(1); // "Thêm bạn"
        status("H\u00e3y nh\u1eadp nick b\u1ea1n mu\u1ed1n th\u00eam.");
        emu.type("khoa");
        emu.key(-5);
        emu.expect("MSG|khoa|7|0");
        status("\u0110\u00e3 g\u1eedi tin nh\u1eafn k\u1ebft b\u1ea1n cho :khoa");
        emu.serverSends("LF|1|8"); // a longer list, six rows a page: minh second on the second page
        for (int i = 0; i < 7; i++) emu.serverSends("LF|f" + i + "|0|0|0|0|0");
        emu.serverSends("LF|minh|0|0|0|0|0");
        emu.serverSends("LF|-1");
        emu.settle();
        for (int i = 0; i < 7; i++) emu.key(-2);
        menu(0); // "Xóa"
        emu.expect("DELETEFRIEND|tester|minh");
        emu.waitUntil(() -> !s.waiting, "the list again");
        assertEquals(2, state.getFriendCount());
        assertEquals("hoa", state.friends[1].getName());
        emu.key(-6); // lan, on the one page left, is selected
        assertEquals(5, s.menu.getItems().length);
        emu.key(-7);
        back();
    }

    @Test
    @Order(4)
    void shopBuysAvatarAndItemAndUsesTheBag() {
        emu.key(-7); // "Thoát" opens the shop
        emu.expect("MYI|");
        AvatarShopScreen s = emu.waitScene(AvatarShopScreen.class);
        assertEquals(100000, state.getBank());
        emu.key(-5); // avatar tab: Avatar 1 costs 200000
        assertEquals("B\u1ea1n \u0111\u1ed3ng \u00fd mua Avatar 1", s.confirmText);
        emu.key(-6);
        emu.expect("BUY|5|1");
        status("B\u1ea1n kh\u00f4ng \u0111\u1ee7 ti\u1ec1n mua item n\u00e0y");
        menu(1); // "Cửa hàng"
        emu.key(-4); // next page: items 2 and 3
        emu.key(-2);
        emu.key(-5);
        assertEquals("B\u1ea1n \u0111\u1ed3ng \u00fd mua Nhan cuoi", s.confirmText);
        emu.key(-6);
        emu.expect("BUY|3|1");
        status("B\u1ea1n \u0111\u00e3 mua item th\u00e0nh c\u00f4ng");
        emu.waitUntil(() -> state.getBank() == 20000, "CM: the ring's price paid");
        emu.waitUntil(() -> state.typeCount == 2, "MYI: the ring in the bag");
        menu(2); // "Túi đồ": luck +10% and the ring
        emu.key(-5);
        emu.key(-6);
        emu.expect("API|0");
        emu.waitUntil(() -> state.timeSlots[0].amount != 0, "the luck item in use");
        emu.serverSends("MYI|3|2|a|1|24|0|3|b|1|720|0|2|c|0|24|0"); // a third entry while the bag is shown
        emu.settle();
        emu.key(-4); // its second page: the unused entry
        emu.key(-5);
        assertEquals("B\u1ea1n \u0111\u1ed3ng \u00fd s\u1eed d\u1ee5ng item n\u00e0y ?", s.confirmText);
        emu.key(-7);
        emu.serverSends("MYI|0");
        emu.waitUntil(() -> state.typeCount == 0, "an empty bag");
        menu(2);
        emu.key(-5); // nothing to use: the keys still work
        emu.key(-7);
        emu.waitScene(ChooseGameScreen.class);
        emu.waitUntil(() -> state.getItemCount() == 0, "the catalogue dropped");
    }

    @Test
    @Order(5)
    void proposeWithARing() {
        menu(2);
        emu.expect("LF|");
        emu.waitScene(FriendListScreen.class);
        menu(4); // "Cầu hôn" to lan, now with the ring
        emu.expect("MSG|lan|1|");
        assertTrue(state.dealt);
        status("L\u1eddi c\u1ea7u h\u00f4n c\u1ee7a b\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi \u0111i");
        back();
    }
}
