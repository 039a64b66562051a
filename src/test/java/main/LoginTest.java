/*
 * Drives the login screen through the Emu helper. The helper presses keys and polls the scene's
 * fields until a status box or dialog appears, and the tests check the lines the server received
 * and its account table. All tests share one emulator, one server and its accounts, and run in a
 * fixed order, so each one starts from the screen and data the one before left behind. The account
 * 1357901, created by the register test, is the one later tests change, reset, activate and
 * remember. Message texts are collected so links and calls the phone asks to open can be asserted.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.*;
import org.microemu.app.ui.Message;
import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

import server.GameServer;

/** The jobs of the login screen (scene 0), from the program's start, against the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginTest {
    /**
     * Started once for the whole class, so the screen, the input mode and the server data carry
     * over from one ordered test to the next.
     */
    static Emu emu;
    /** What the phone was asked to open (platformRequest). */
    static final List<String> requests = new Vector<>();

    /**
     * The listener stays registered for every test, so requests only grows until a test clears it.
     */
    @BeforeAll
    static void start() throws Exception {
        emu = Emu.start();
        Message.addListener((level, title, text, t) -> requests.add(text));
    }

    LoginScreen screen() {
        return (LoginScreen) emu.scene();
    }

    /** Waits for the status box with this text, then closes it. */
    void status(String text) {
        // Both conditions are needed: a box whose text is set while a request is still waiting is
        // not yet ready. The confirm key then closes it so the following keys reach the form
        // again.
        emu.waitUntil(() -> text.equals(emu.scene().statusMessage) && !emu.scene().waiting, "status \"" + text + "\"");
        emu.key(-5);
    }

    void dialog(String start) {
        // Matches by prefix only and does not close the dialog; the caller answers it with -6 or
        // -7.
        emu.waitUntil(() -> screen().confirmText.startsWith(start) && !screen().waiting, "dialog " + start);
    }

    void menu(int item) {
        emu.key(-6);
        assertTrue(emu.scene().menuOpen, "menu open");
        // Steps down with -2 until the wanted index is selected, with at most six steps. For
        // example, item 3 from index 0 takes three steps. If the bound runs out, -5 picks whatever
        // is selected at that point.
        for (int i = 0; i < 6 && emu.scene().menu.getSelectedIndex() != item; i++) emu.key(-2);
        emu.key(-5);
    }

    /** The server logs the phone out (KILL); the confirm key then opens a new login screen. */
    LoginScreen restart() {
        // Kept so the new login screen can be told apart from the old one by identity.
        SocialScreen old = emu.scene();
        emu.serverSends("KILL|");
        // The kicked flag is private, so it is read by reflection; the confirm key is only pressed
        // once the kick has been handled.
        emu.waitUntil(() -> (Boolean) Emu.field(old, "kicked"), "KILL");
        emu.key(-5);
        // Requiring drawing means the new screen has painted before any keys are sent to it; the
        // extra 300 ms pause follows.
        emu.waitUntil(() -> emu.scene() != old && emu.scene() instanceof LoginScreen && emu.scene().drawing, "new login screen");
        Emu.pause(300);
        return screen();
    }

    @Test
    @Order(0)
    void aLongNameStaysInViewAndAPasswordLetterIsMaskedWhenTheCursorMoves() {
        // Two presses of # reach the digit mode, as the next tests also use, so each of the
        // nineteen keys types one digit.
        emu.key('#');
        emu.key('#');
        emu.keys("1234567890123456789"); // wider than the name box: it scrolls
        emu.commit();
        // Serialises every pixel of the name box area (x 72 to 169, y 135 to 154) into one string,
        // so any change in what the box shows makes two samples differ.
        java.util.function.Supplier<String> shown = () -> {
            StringBuilder b = new StringBuilder();
            java.awt.image.BufferedImage img = emu.screen();
            for (int y = 135; y < 155; y++) for (int x = 72; x < 170; x++) b.append(img.getRGB(x, y)).append(',');
            return b.toString();
        };
        String before = shown.get();
        emu.keys("***"); // types nothing
        assertTrue(before.equals(shown.get()), "the name box shows the same digits");
        // Each -7 removes one character, so nineteen presses empty the name box again before later
        // tests type into it.
        for (int i = 0; i < 19; i++) emu.key(-7);
        emu.key('#'); // back to abc

        emu.key(-2);
        // The letter is still open to more presses, so it is shown as typed until the cursor moves
        // off it.
        emu.key('2'); // 'a', still open to more presses
        emu.key(-3);
        emu.commit();
        // Once the cursor moves and the input is committed, the pending letter is stored and its
        // shown text becomes a mask character.
        assertEquals("*", LoginScreen.getPasswordBox(screen()).text.toString());
        // These keys leave the password box empty again and return to the name box, where the
        // following tests start typing.
        emu.key(-4);
        emu.key(-7);
        emu.key(-1);
    }

    @Test
    @Order(1)
    void startsOnTheLoginFormWithReadableLabels() {
        assertInstanceOf(LoginScreen.class, emu.scene());
        // Counts pure white pixels in a 60 by 20 area (1200 pixels) around the soft key label. The
        // 0xFFFFFF mask drops the alpha byte, and more than 20 hits shows that text was drawn
        // there.
        int white = 0;
        for (int x = 90; x < 150; x++)
            for (int y = 290; y < 310; y++)
                if ((emu.screen().getRGB(x, y) & 0xFFFFFF) == 0xFFFFFF) white++;
        assertTrue(white > 20, "the soft key label is drawn with the font");
    }

    @Test
    @Order(2)
    void loginRefusesShortUnknownWrongAndUnreachable() throws Exception {
        emu.key('#');
        emu.key('#'); // abc, ABC, 123
        // Name 135 and password 246 each have three characters, fewer than the required six, so
        // the check happens on the phone and nothing is sent.
        emu.keys("135");
        emu.key(-2);
        emu.keys("246");
        emu.key(-5);
        status("Tên hoặc mật khẩu ít nhất 6 kí tự");
        assertTrue(emu.server.received().isEmpty());

        // Appends to the kept values, giving name 135790 and password 246802, six characters each.
        emu.key(-1);
        emu.keys("790");
        emu.key(-2);
        emu.keys("802");
        String url = System.getProperty("server.url");
        // Port 0 gives a free port, and the socket is closed when the try block ends, so a
        // connection to that port is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("server.url", "socket://127.0.0.1:" + closed.getLocalPort());
        }
        emu.key(-5);
        status("Không có kết nối đến máy chủ");
        // A reset request made while the server cannot be reached shows the same no-connection
        // status.
        menu(3); // a reset asked without a connection is dropped too
        status("Không có kết nối đến máy chủ");
        // Restores the address so the next login reaches the server.
        System.setProperty("server.url", url);

        emu.key(-5);
        assertTrue(emu.expect("LO|").startsWith("LO|135790|246802|8|"));
        status("Tài khoản không tồn tại");
        // The account now exists but with another password, so the same login moves from "unknown
        // account" to "wrong password".
        emu.server.addAccount("135790", "000000");
        emu.key(-5);
        emu.expect("LO|135790|246802|8|");
        status("Mật khẩu không đúng");
    }

    @Test
    @Order(3)
    void registerChecksTheConfirmationAndSendsGenderAndId() {
        // Item 0 opens registration; the name and password already typed stay in their boxes.
        menu(0);
        emu.key(-2);
        // 246803 differs from the password 246802 in its last digit, so the confirmation check
        // fails before anything is sent.
        emu.keys("246803");
        emu.key(-5);
        status("Mật khẩu nhập lại không đúng");
        // Deleting the last digit and typing 2 makes the confirmation equal to 246802.
        emu.key(-7);
        emu.keys("2");
        // Moves to the next field and changes its choice; that value travels in the REGISTER line
        // and the server stores it as gender 1.
        emu.key(-2);
        emu.key(-4);
        emu.key(-5);
        // 135790 was created in the previous test, so the server answers that the account already
        // exists.
        assertEquals("REGISTER|135790|246802|1|8|1", emu.expect("REGISTER|"));
        status("Tài khoản này đã tồn tại");

        // Three steps up reach the name box, and the appended 1 makes the new name 1357901.
        for (int i = 0; i < 3; i++) emu.key(-1);
        emu.keys("1");
        emu.key(-5);
        emu.expect("REGISTER|1357901|246802|1|8|1");
        status("Bạn đã đăng ký thành công");
        assertEquals(1, emu.server.accounts.get("1357901").gender);
    }

    @Test
    @Order(4)
    void changePasswordPutsTheNewOneInThePasswordBox() {
        menu(2);
        emu.key(-2);
        emu.key(-2);
        emu.tap(150, 145); // the name box takes the keys from the new password box
        emu.commit();
        // Deleting one character and typing 1 gives back 1357901, so the name only stays right if
        // the keys went to the name box.
        emu.key(-7);
        emu.keys("1");
        emu.key(-1);
        emu.key(-2);
        emu.keys("975310");
        emu.key(-2);
        for (int i = 0; i < 6; i++) emu.key(-7); // the confirmation box still holds the registration's
        emu.keys("975310");
        // The server's copy is made different from the old password 246802 that CPASS sends, so
        // the first try gets "wrong password" and the second, after the restore, succeeds.
        emu.server.accounts.get("1357901").pass = "000000";
        emu.key(-5);
        emu.expect("CPASS|1357901|246802|975310");
        status("Mật khẩu không đúng");
        emu.server.accounts.get("1357901").pass = "246802";
        emu.key(-5);
        emu.expect("CPASS|1357901|246802|975310");
        status("Bạn đã đổi mật khẩu thành công");
        // On success the password box holds the new password, so the next login sends 975310.
        assertEquals("975310", LoginScreen.getPasswordBox(screen()).maskedText.toString());
    }

    @Test
    @Order(5)
    void resetBySmsSendsTheCommandToTheServersNumber() {
        menu(3);
        emu.expect("RSMK|1357901");
        dialog("Bạn cần nhắn tin để lấy lại mật khẩu");
        // Declining leaves no reset pending, so the next confirm key sends an ordinary login.
        emu.key(-7); // no: the reset is dropped, and the next request is a login again
        // The removed account is put back later in this test; until then, both login and reset
        // report it as missing.
        GameServer.Account a = emu.server.accounts.remove("1357901");
        emu.key(-5);
        emu.expect("LO|1357901|975310|");
        status("Tài khoản không tồn tại");
        // Declining the reset sends no Q| line, unlike declining activation in the next test.
        assertFalse(emu.server.received().contains("Q|"));
        menu(3);
        emu.expect("RSMK|1357901");
        status("Tài khoản này không tồn tại");
        emu.key(-5);
        emu.expect("LO|1357901|975310|");
        status("Tài khoản không tồn tại");
        emu.server.accounts.put("1357901", a);
        menu(3);
        emu.expect("RSMK|1357901");
        dialog("Bạn cần nhắn tin để lấy lại mật khẩu");
        emu.key(-6);
        status("Tin nhắn MK sẽ được gửi cho bạn.");
        // Connection.sent records each SMS as number|text; only the accepted dialog produces this
        // one.
        assertEquals(List.of("8785|GAME MK 1357901"), Connection.sent);

        // Every sms connection opened through this adapter fails with an IOException, so sending
        // the reset SMS fails and the screen shows that it could not send the message.
        ConnectorAdapter noNetwork = new ConnectorAdapter() {
            public javax.microedition.io.Connection open(String name, int mode, boolean timeouts) throws IOException {
                throw new IOException("no network");
            }
        };
        ImplFactory.registerGCF("sms", noNetwork);
        try {
            menu(3);
            emu.expect("RSMK|1357901");
            dialog("Bạn cần nhắn tin để lấy lại mật khẩu");
            emu.key(-6);
            status("Không gửi được tin nhắn");
        } finally {
            // Unregistered in finally, so the activation SMS in the next test goes through the
            // usual connector even if an assertion failed.
            ImplFactory.unregistedGCF("sms", noNetwork);
        }
    }

    @Test
    @Order(6)
    void activationIsAskedAndNeverGranted() {
        // An inactive account makes the login answer with an activation dialog instead of entering
        // the game.
        emu.server.accounts.get("1357901").active = false;
        emu.key(-5);
        emu.expect("LO|1357901|975310|");
        dialog("Bạn có muốn kích hoạt tài khoản");
        // Declining activation sends Q|; the confirm key after that logs in again.
        emu.key(-7);
        emu.expect("Q|");
        emu.key(-5);
        emu.expect("LO|1357901|975310|");
        dialog("Bạn có muốn kích hoạt tài khoản");
        emu.key(-6);
        emu.waitUntil(() -> Connection.sent.contains("8785|GAME 1357901"), "activation SMS");
        Emu.pause(500);
        // After the activation SMS, the phone stays on the login screen, still waiting, because
        // the server never grants activation.
        assertInstanceOf(LoginScreen.class, emu.scene());
        assertTrue(screen().waiting);
        // Reactivated so the remember and update tests can log in.
        emu.server.accounts.get("1357901").active = true;
    }

    @Test
    @Order(7)
    void rememberMeFillsTheFormAtTheNextStart() {
        // A fresh login screen also ends the waiting state left by the activation test.
        restart();
        emu.key('#');
        emu.key('#');
        emu.keys("1357901");
        emu.key(-2);
        emu.keys("975310");
        emu.key(-2);
        // The cursor is on the remember box after two steps down from the name box.
        emu.key(-5); // tick
        emu.key(-1);
        emu.key(-5);
        emu.expect("LO|1357901|975310|");
        emu.waitScene(ChooseGameScreen.class);
        // The restart rebuilds the screen, so the filled boxes and tick can only come from what
        // the previous login stored.
        LoginScreen s = restart();
        assertEquals("1357901", LoginScreen.getUserNameBox(s).text.toString());
        assertEquals("975310", LoginScreen.getPasswordBox(s).maskedText.toString());
        assertTrue(LoginScreen.isRememberChecked(s));
    }

    @Test
    @Order(8)
    void updateOfferOpensTheDownloadOrGoesOn() {
        // With version 9 on the server instead of the 8 restored at the end, the login offers an
        // update.
        emu.server.data.put("version", List.of("9"));
        emu.key(-5);
        emu.expect("LO|1357901|975310|");
        dialog("Bạn có muốn cập nhật phiên bản mới");
        emu.key(-6);
        emu.waitUntil(() -> requests.stream().anyMatch(r -> r.contains("http://127.0.0.1/download")), "download page");
        // Accepting the update leaves the login screen in place, so the same login can be tried
        // again and the offer declined.
        emu.key(-5);
        emu.expect("LO|1357901|975310|");
        dialog("Bạn có muốn cập nhật phiên bản mới");
        emu.key(-7);
        emu.waitScene(ChooseGameScreen.class);
        emu.server.data.put("version", List.of("8"));
    }

    @Test
    @Order(9)
    void untickedRememberClearsTheStore() {
        LoginScreen s = restart();
        // Two steps down from the name box reach the remember box, which the previous test left
        // ticked.
        emu.key(-2);
        emu.key(-2);
        emu.key(-5); // untick
        assertFalse(LoginScreen.isRememberChecked(s));
        emu.key(-1);
        emu.key(-5);
        emu.waitScene(ChooseGameScreen.class);
        s = restart();
        // The store was cleared by the unticked login, so the next start shows an empty name.
        assertEquals("", LoginScreen.getUserNameBox(s).text.toString());
        assertFalse(LoginScreen.isRememberChecked(s));
    }

    @Test
    @Order(10)
    void menuCallsSupportOpensTheDownloadPageAndQuits() {
        menu(1);
        emu.waitUntil(() -> requests.stream().anyMatch(r -> r.contains("tel:")), "support call");
        // Cleared because the update test already asked for the download link, which would
        // otherwise satisfy the next wait on its own.
        requests.clear();
        menu(4);
        emu.waitUntil(() -> requests.stream().anyMatch(r -> r.contains("http://127.0.0.1/download")), "download page");
        menu(5);
        // Quitting closes the phone's connection, which the server sees as zero clients.
        emu.waitUntil(() -> emu.server.clientCount() == 0, "the phone leaves the server");
    }
}
