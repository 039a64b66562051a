/*
 * Runs the account form for login, registration, password change and password reset by SMS: it
 * lays the form out for either orientation, routes keys and pointer clicks to four ChatBox fields
 * and two tick rows, and checks input before anything is sent. onAction validates lengths and
 * matching passwords, sets waiting and starts RefreshThread, while sendRequest picks the request
 * to send from mode and pendingSmsReset. onServerMessage reads the tagged replies, clears waiting
 * and sets statusMessage, confirmText or mode. onDialogAnswer uses pendingSmsReset and initialized
 * to tell which prompt was answered, then sends the matching SMS, opens the download page or moves
 * to the next scene. The static accessors give other classes in the package access to the private
 * fields.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One screen serves three forms chosen by mode: 0 is login, 1 is register and 2 is change
 * password. selectedIndex walks the rows of the current form, and rowCount bounds it.
 */
public final class LoginScreen extends SocialScreen {
    /**
     * Created only when a register request is sent; it loads /info.dat and supplies the resource
     * id that goes with the registration.
     */
    private ResourceReader resourceReader;
    /**
     * Keys, cursor moves, backspace and ticks are passed to all four boxes, and updateFocus or a
     * pointer click decides which one is enabled.
     */
    private ChatBox userNameBox;
    private ChatBox passwordBox;
    private ChatBox confirmBox;
    private ChatBox newPasswordBox;
    /**
     * Row meaning depends on mode: 0 is the name and 1 the password in every mode; 2 is the
     * remember tick in login, the confirmation box in register and the new password box in
     * change-password; 3 is the gender row in register and the confirmation box in
     * change-password.
     */
    private int selectedIndex;
    /**
     * Copied from the boxes by onAction, or set through the static accessors, and read by
     * sendRequest; the password values come from each box's maskedText.
     */
    private String userName;
    private String password;
    private String confirmPassword;
    /**
     * Starts as an empty string because a CPASS success copies it into passwordBox.
     */
    private String newPassword = "";
    private Image logoImage;
    private Image topBarImage;
    private Image bottomBarImage;
    private Image tileImage;
    /**
     * Three in login mode and four in register and change-password mode; onMenuClosed and the
     * REGISTER and CPASS replies keep it in step with mode.
     */
    private int rowCount = 3;
    /**
     * Set by the ACTIVATE reply (command from field 1, number from field 2) and by the RSMK reply
     * (number from field 2, command from field 3), then used by onDialogAnswer to build the SMS.
     */
    private String smsNumber;
    private String smsCommand;
    /**
     * Held only for the static accessors and cleared in release.
     */
    private RecordStorage storage;
    private Image tickImage;
    private Image tickOkImage;
    /**
     * 0 ticks the Nam box and 1 the Nữ box; flipped with 1 - genderIndex by left or right on row 3
     * in register mode and sent with the register request.
     */
    private int genderIndex;
    private boolean rememberChecked;
    /**
     * Selects the layout, the middle soft-key label, the checks in onAction and the request chosen
     * in sendRequest.
     */
    private int mode;
    /**
     * Starts true. An ACTIVATE reply clears it, and while it is false a successful LO reply does
     * not leave this screen; GRANTED or DENIED set it again.
     */
    private boolean accountActive = true;
    /**
     * Set when a reset is asked from the menu and kept through the RSMK reply, so sendRequest
     * sends a reset and onDialogAnswer treats the next answer as the reset SMS prompt; cleared on
     * either answer, on RSMK code 0 or when there is no connection.
     */
    private boolean pendingSmsReset;
    /**
     * Reached only through the static accessors.
     */
    private String savedUserName;
    private String savedPassword;

    public LoginScreen(SceneCanvas canvas) {
        super(canvas);
        try {
            tileImage = Util.loadImage("den_chum.png");
            logoImage = Util.loadImage("logo.png");

            bottomBarImage = assets.getBottomBar();

            topBarImage = Util.scaleImage(Util.loadImage("login_top_bar_piece.png"), 1, screenWidth);

            tickImage = Util.loadImage("tick.png");
            tickOkImage = Util.loadImage("tick_ok.png");

            // The third argument is true for the three password boxes; only the name box starts
            // enabled, matching selectedIndex 0.
            userNameBox = new ChatBox(0xFF000000, 0xffffffff, false, hasNumericKeys);
            passwordBox = new ChatBox(0xFF000000, 0xffffffff, true, hasNumericKeys);
            confirmBox = new ChatBox(0xFF000000, 0xffffffff, true, hasNumericKeys);
            newPasswordBox = new ChatBox(0xFF000000, 0xffffffff, true, hasNumericKeys);
            userNameBox.setEnabled(true);
            passwordBox.setEnabled(false);
            confirmBox.setEnabled(false);
            newPasswordBox.setEnabled(false);
        } catch (IOException e) {
        }

        // LoginFormTask runs on its own thread, so the constructor returns without waiting for it.
        Thread thread = new Thread(new LoginFormTask(this));
        thread.start();
    }

    private void startRefreshThread() {
        new RefreshThread(this).start();
    }

    public void initLayout() {
        String[] menuItems = {
                "Đăng ký",
                "Gọi hỗ trợ",
                "Đổi mật khẩu",
                "Lấy lại MK",
                "Cập nhật bản mới",
                "Thoát"
        };

        // Item 0 is relabelled by onMenuClosed and the REGISTER reply to offer whichever of login
        // and register is not current.
        menu.setItems(menuItems);
    }

    public void drawContent(Graphics g) {
        drawSoftKeys(g);
        // Orientation 0 stacks the form under a centred logo, with the name and password rows at y
        // 135 and 175 in every mode; any other orientation uses a tighter layout per mode, with
        // the logo at the left in login and change-password mode and no logo in register mode.
        if (orientation == 0) {
            // Centres the logo: with screenWidth 240 and a 100-pixel logo, x is 120 - 50 = 70.
            g.drawImage(logoImage, screenWidth / 2 - logoImage.getWidth() / 2, 20, Graphics.TOP | Graphics.LEFT);

            FontRenderer.drawText(g, "Tên", 0xff000000, 0xffffffff, 40, 140);

            userNameBox.paint(g, 70, 135, screenWidth - 80, 20);

            FontRenderer.drawText(g, "M.Khẩu", 0xff000000, 0xffffffff, 20, 180);

            passwordBox.paint(g, 70, 175, screenWidth - 80, 20);

            if (mode == 0) {
                if (rememberChecked)
                    g.drawImage(tickOkImage, 75, 215, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(tickImage, 75, 215, Graphics.TOP | Graphics.LEFT);

                // Labels start 5 pixels right of the tick image; with a 16-pixel tick the text
                // sits at x 96.
                FontRenderer.drawText(g, "Nhớ thông tin", 0xff000000, 0xffffffff, 75 + tickImage.getWidth() + 5, 213);
            } else if (mode == 1) {
                FontRenderer.drawText(g, "Nhập lại", 0xff000000, 0xffffffff, 20, 220);
                confirmBox.paint(g, 70, 215, screenWidth - 80, 20);

                if (genderIndex == 0)
                    g.drawImage(tickOkImage, 75, 258, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(tickImage, 75, 258, Graphics.TOP | Graphics.LEFT);

                FontRenderer.drawText(g, "Nam", 0xff000000, 0xffffffff, 75 + tickImage.getWidth() + 5, 255);

                if (genderIndex == 1)
                    g.drawImage(tickOkImage, 150, 258, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(tickImage, 150, 258, Graphics.TOP | Graphics.LEFT);

                FontRenderer.drawText(g, "Nữ", 0xff000000, 0xffffffff, 150 + tickImage.getWidth() + 5, 255);

            } else if (mode == 2) {
                FontRenderer.drawText(g, "MK mới", 0xff000000, 0xffffffff, 20, 220);
                newPasswordBox.paint(g, 70, 215, screenWidth - 80, 20);

                FontRenderer.drawText(g, "Nhập lại", 0xff000000, 0xffffffff, 20, 260);
                confirmBox.paint(g, 70, 255, screenWidth - 80, 20);

            }
            // Rows without a text box get an outline when selected: the remember row in login mode
            // and the gender row in register mode.
            g.setColor(0x00ffffff);
            if (selectedIndex == 2 && mode == 0) {
                g.drawRoundRect(70, 208, tickImage.getWidth() + 100, 20, 5, 5);
            }

            if (selectedIndex == 3 && mode == 1) {
                g.drawRoundRect(70, 253, 120, 20, 5, 5);
            }

        } else {
            if (mode == 0) {
                g.drawImage(logoImage, 10, 20, Graphics.TOP | Graphics.LEFT);

                FontRenderer.drawText(g, "Tên", 0xff000000, 0xffffffff, 40, 80);

                userNameBox.paint(g, 70, 75, screenWidth - 80, 20);

                FontRenderer.drawText(g, "M.Khẩu", 0xff000000, 0xffffffff, 20, 120);

                passwordBox.paint(g, 70, 115, screenWidth - 80, 20);

                if (rememberChecked)
                    g.drawImage(tickOkImage, 75, 160, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(tickImage, 75, 160, Graphics.TOP | Graphics.LEFT);

                FontRenderer.drawText(g, "Nhớ thông tin", 0xff000000, 0xffffffff, 75 + tickImage.getWidth() + 5, 157);

                g.setColor(0x00ffffff);
                if (selectedIndex == 2 && mode == 0) {
                    g.drawRoundRect(70, 153, tickImage.getWidth() + 100, 20, 5, 5);
                }

            } else if (mode == 1) {
                FontRenderer.drawText(g, "Tên", 0xff000000, 0xffffffff, 40, 40);

                userNameBox.paint(g, 70, 35, screenWidth - 80, 20);

                FontRenderer.drawText(g, "M.Khẩu", 0xff000000, 0xffffffff, 20, 80);

                passwordBox.paint(g, 70, 75, screenWidth - 80, 20);

                FontRenderer.drawText(g, "Nhập lại", 0xff000000, 0xffffffff, 20, 120);
                confirmBox.paint(g, 70, 115, screenWidth - 80, 20);
                if (genderIndex == 0)
                    g.drawImage(tickOkImage, 75, 160, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(tickImage, 75, 160, Graphics.TOP | Graphics.LEFT);

                FontRenderer.drawText(g, "Nam", 0xff000000, 0xffffffff, 75 + tickImage.getWidth() + 5, 157);

                if (genderIndex == 1)
                    g.drawImage(tickOkImage, 150, 160, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawImage(tickImage, 150, 160, Graphics.TOP | Graphics.LEFT);

                if (selectedIndex == 3) {
                    g.setColor(0x00ffffff);
                    g.drawRoundRect(70, 153, 120, 20, 5, 5);
                }
                FontRenderer.drawText(g, "Nữ", 0xff000000, 0xffffffff, 150 + tickImage.getWidth() + 5, 157);

            } else if (mode == 2) {
                g.drawImage(logoImage, 10, 20, Graphics.TOP | Graphics.LEFT);

                FontRenderer.drawText(g, "Tên", 0xff000000, 0xffffffff, 40, 80);

                userNameBox.paint(g, 70, 75, screenWidth - 80, 20);

                FontRenderer.drawText(g, "M.Khẩu", 0xff000000, 0xffffffff, 20, 120);
                passwordBox.paint(g, 70, 115, screenWidth - 80, 20);

                FontRenderer.drawText(g, "MK mới", 0xff000000, 0xffffffff, 20, 160);
                newPasswordBox.paint(g, 70, 155, screenWidth - 80, 20);

                FontRenderer.drawText(g, "Nhập lại", 0xff000000, 0xffffffff, 20, 200);
                confirmBox.paint(g, 70, 195, screenWidth - 80, 20);
            }

        }
    }

    protected void drawSoftKeys(Graphics g) {
        // Three copies of the tile overlap by half a width around the centre: with screenWidth 240
        // and an 80-pixel tile they start at x 80, 40 and 120, covering 40 to 200.
        int tilePieceX = screenWidth / 2 - tileImage.getWidth() / 2;
        g.drawImage(tileImage, tilePieceX, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileImage, tilePieceX - tileImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(tileImage, tilePieceX + tileImage.getWidth() / 2, 0, Graphics.TOP | Graphics.LEFT);

        g.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        // The bottom bar is placed so its lower edge meets the bottom of the screen.
        g.drawImage(bottomBarImage, 0, screenHeight - bottomBarImage.getHeight(), Graphics.TOP | Graphics.LEFT);

        FontRenderer.drawText(g, "Menu", 0xff000000, 0xffffffff, 5, screenHeight - 25);
        // While the menu is open the middle label is hidden and the right label reads Đóng instead
        // of Xóa.
        if (!menuOpen) {
            if (mode == 0) {
                FontRenderer.drawText(g, "Đăng nhập", 0xff000000, 0xffffffff, screenWidth / 2 - 30, screenHeight - 25);
            } else if (mode == 1) {
                FontRenderer.drawText(g, "Đăng ký", 0xff000000, 0xffffffff, screenWidth / 2 - 25, screenHeight - 25);
            } else if (mode == 2) {
                FontRenderer.drawText(g, "OK", 0xff000000, 0xffffffff, screenWidth / 2 - 15, screenHeight - 25);
            }

            FontRenderer.drawText(g, "Xóa", 0xff000000, 0xffffffff, screenWidth - 30, screenHeight - 25);
        } else {
            FontRenderer.drawText(g, "Đóng", 0xff000000, 0xffffffff, screenWidth - 40, screenHeight - 25);
        }
    }

    public void updateComponents() {
        // Boxes tick and the screen repaints only when frameTick is a multiple of 4, so on frames
        // 0, 4, 8 and so on.
        if (frameTick % 4 == 0) {
            userNameBox.tick();
            passwordBox.tick();
            confirmBox.tick();
            newPasswordBox.tick();
            canvas.repaint();
        }
    }

    public void onLeftKey() {
        // On the gender row in register mode the left key flips the choice and skips the boxes;
        // otherwise every box moves its cursor left.
        if (selectedIndex == 3 && mode == 1) {
            genderIndex = 1 - genderIndex;
            canvas.repaint();
            return;
        }
        userNameBox.moveLeft();
        passwordBox.moveLeft();
        confirmBox.moveLeft();
        newPasswordBox.moveLeft();
        canvas.repaint();
    }

    public void onRightKey() {
        // The gender row flips here too, and the boxes then still receive moveRight.
        if (selectedIndex == 3 && mode == 1) {
            genderIndex = 1 - genderIndex;
            canvas.repaint();
        }

        userNameBox.moveRight();
        passwordBox.moveRight();
        confirmBox.moveRight();
        newPasswordBox.moveRight();
        canvas.repaint();
    }

    protected void moveUp() {
        // Stops at row 0 rather than wrapping, unlike moveDown.
        if (selectedIndex > 0) {
            selectedIndex--;
        }
        updateFocus();
        canvas.repaint();
    }

    protected void moveDown() {
        // Wraps from the last row back to row 0. For example, with rowCount 3, index 2 becomes 0.
        selectedIndex = ++selectedIndex % rowCount;
        updateFocus();
        canvas.repaint();
    }

    protected void handleBack() {
    }

    protected void handleConfirm() {
        userNameBox.backspace();
        passwordBox.backspace();
        confirmBox.backspace();
        newPasswordBox.backspace();
        canvas.repaint();
    }

    protected void onAction() {
        // A request is in flight while waiting is set, so further actions are dropped until a
        // reply or a failed connection clears it.
        if (waiting)
            return;
        // In login mode row 2 is the remember tick, so the action toggles it instead of
        // submitting.
        if (selectedIndex == 2 && mode == 0) {
            rememberChecked = !rememberChecked;
            canvas.repaint();
            return;
        }
        if (mode == 0) {
            userName = userNameBox.text.toString();
            password = passwordBox.maskedText.toString();
            // Both fields need at least six characters; a five-character name such as abcde gets
            // the length message.
            if (userName.length() >= 6 && password.length() >= 6) {
                waiting = true;
                canvas.repaint();
                // waiting is set before the thread starts, so a second press cannot start another
                // request.
                startRefreshThread();
            } else {
                statusMessage = "Tên hoặc mật khẩu ít nhất 6 kí tự";
                canvas.repaint();
            }
        } else if (mode == 1) {
            userName = userNameBox.text.toString();
            password = passwordBox.maskedText.toString();
            confirmPassword = confirmBox.maskedText.toString();
            // All three fields must reach six characters before the passwords are compared, so a
            // short confirmation reports the length message rather than a mismatch.
            if (userName.length() >= 6 && password.length() >= 6 && confirmPassword.length() >= 6) {
                if (!password.equals(confirmPassword)) {
                    statusMessage = "Mật khẩu nhập lại không đúng";
                    canvas.repaint();
                } else {
                    waiting = true;
                    canvas.repaint();
                    startRefreshThread();
                }
            } else {
                statusMessage = "Tên hoặc mật khẩu ít nhất 6 kí tự";
                canvas.repaint();
            }
        } else if (mode == 2) {
            userName = userNameBox.text.toString();
            password = passwordBox.maskedText.toString();
            newPassword = newPasswordBox.maskedText.toString();
            confirmPassword = confirmBox.maskedText.toString();
            // The length check covers the name, the new password and the confirmation, and the new
            // password must equal the confirmation.
            if (userName.length() >= 6 && newPassword.length() >= 6 && confirmPassword.length() >= 6) {
                if (!newPassword.equals(confirmPassword)) {
                    statusMessage = "Mật khẩu nhập lại không đúng";
                    canvas.repaint();
                } else {
                    waiting = true;
                    canvas.repaint();
                    startRefreshThread();
                }
            } else {
                statusMessage = "Tên hoặc mật khẩu ít nhất 6 kí tự";
                canvas.repaint();
            }
        }
    }

    protected void onMenuClosed() {
        // These cases match the item order set in initLayout.
        switch (menu.getSelectedIndex()) {
            case 0:
                // Any mode other than 0 becomes login, so choosing item 0 from change-password
                // mode returns to login with three rows.
                mode = mode == 0 ? 1 : 0;
                if (mode == 0) {
                    menu.setItem(0, "Đăng ký");
                    rowCount = 3;
                } else {
                    menu.setItem(0, "Đăng nhập");
                    rowCount = 4;
                }
                menuOpen = false;
                canvas.repaint();
                break;
            case 1:
                canvas.callSupport();
                break;
            case 2:
                // Change-password mode has four rows: name, current password, new password and
                // confirmation.
                rowCount = 4;
                mode = 2;
                menuOpen = false;
                canvas.repaint();
                break;
            case 3:
                userName = userNameBox.text.toString();
                if (userName.length() == 0) {
                    statusMessage = "Bạn cần nhập tên tài khoản";
                    menuOpen = false;
                    canvas.repaint();
                    return;
                }
                // sendRequest reads this flag to send a reset instead of a login, and clears
                // waiting when there is no connection, so both are set before the thread starts.
                pendingSmsReset = true;
                waiting = true;
                startRefreshThread();
                menuOpen = false;
                canvas.repaint();
                break;
            case 4:
                // Opens the URL held in gameState.downloadUrl, which a successful LO reply sets
                // from field 6.
                canvas.openWebPage(gameState.downloadUrl);
                menuOpen = false;
                canvas.repaint();
                break;
            case 5:
                canvas.quit();
                break;
        }
    }

    protected void onDialogAnswer(int answer) {
        // Answer 1 accepts. The branches are tried in this order: a pending reset first, then the
        // update prompt marked by initialized, and otherwise the activation prompt from ACTIVATE.
        if (answer == 1) {
            if (pendingSmsReset) {
                pendingSmsReset = false;
                // The reset SMS is the command, MK and the name; with command X and name player1
                // the text is X MK player1.
                Util.sendSms(smsNumber, smsCommand + " MK " + userNameBox.text.toString());

                waiting = true;
                canvas.repaint();
                Thread thread = new Thread(new SendPasswordTask(this));
                thread.start();
            } else if (initialized) {
                canvas.openWebPage(gameState.downloadUrl);
                canvas.repaint();
            } else {
                // The activation SMS is the command, a space and the name, sent to the number from
                // the ACTIVATE reply.
                Util.sendSms(smsNumber, smsCommand + " " + userNameBox.text.toString());

                waiting = true;
                canvas.repaint();
                Thread thread = new Thread(new ConfirmPasswordTask(this));
                thread.start();
            }

        } else {
            // Declining the update still moves on to the next screen. Declining the reset SMS
            // only closes the dialog. Declining activation sends quit.
            if (initialized) {
                waiting = true;
                goToScene1();
                canvas.repaint();
            } else if (pendingSmsReset) {
                pendingSmsReset = false;
            } else {
                ProtocolSender.sendQuit();
            }

        }
    }

    public void onTextKey(int key) {
        // A box takes keys only while under 20 characters, so a 20-character name accepts no more
        // input.
        if (userNameBox.text.toString().length() < 20) {
            userNameBox.onKey(key);
        }

        if (passwordBox.maskedText.toString().length() < 20) {
            passwordBox.onKey(key);
        }
        if (confirmBox.text.toString().length() < 20) {
            confirmBox.onKey(key);
        }
        if (newPasswordBox.text.toString().length() < 20) {
            newPasswordBox.onKey(key);
        }
        canvas.repaint();
    }

    // Gives input focus to the box under the current selection.
    private void updateFocus() {
        // All four are disabled first, so at most one box is enabled afterwards; row 2 in login
        // mode and row 3 in register mode are tick rows and leave every box disabled.
        userNameBox.setEnabled(false);
        passwordBox.setEnabled(false);
        confirmBox.setEnabled(false);
        newPasswordBox.setEnabled(false);
        if (selectedIndex == 0) {
            userNameBox.setEnabled(true);
            return;
        }
        if (selectedIndex == 1) {
            passwordBox.setEnabled(true);
            return;
        }
        if (selectedIndex == 2 && mode == 1) {
            confirmBox.setEnabled(true);
            return;
        }
        if (selectedIndex == 2 && mode == 2) {
            newPasswordBox.setEnabled(true);
            return;
        }
        if (selectedIndex == 3 && mode == 2) {
            confirmBox.setEnabled(true);
        }
    }

    public void onServerMessage(String[] response) {
        // The superclass handles the reply first; response[0] is the tag, and the meaning of the
        // later fields depends on it.
        super.onServerMessage(response);
        if (response[0].equals("LO")) {
            // Field 1 is the result: 1 success, 0 unknown account, 2 wrong password.
            if (Integer.parseInt(response[1]) == 1) {

                // On success field 2 is the user id, 3 the level, 4 the version, 6 the download
                // URL and 10 the text kept in gameState.lastMessage.
                gameState.setUserId(Integer.parseInt(response[2]));
                gameState.setUserName(userName);

                Thread thread = new Thread(new LoginCheckTask(this));
                thread.start();
                gameState.setLevel(Integer.parseInt(response[3]));
                gameState.lastMessage = response[10];
                gameState.downloadUrl = response[6];

                int currentVersion = Integer.parseInt(response[4]);
                // A version above 8 shows the update prompt and sets initialized, so
                // onDialogAnswer treats the answer as the update choice: accepting opens the
                // download URL and declining goes to the next scene.
                if (currentVersion > 8) {
                    confirmText = "Bạn có muốn cập nhật phiên bản mới ?";
                    waiting = false;
                    initialized = true;
                    canvas.repaint();
                    return;
                }

                // With an activation still pending, a successful login stays on this screen.
                if (accountActive) {
                    waiting = false;
                    goToScene1();
                    canvas.repaint();
                }
                return;
            } else if (Integer.parseInt(response[1]) == 0) {
                waiting = false;
                statusMessage = "Tài khoản không tồn tại";
                canvas.repaint();
                return;
            } else if (Integer.parseInt(response[1]) == 2) {
                waiting = false;
                statusMessage = "Mật khẩu không đúng";
                canvas.repaint();
                return;
            }
        }

        // Asks the player to activate by SMS; accountActive false keeps a later login success from
        // leaving this screen.
        if (response[0].equals("ACTIVATE")) {
            accountActive = false;
            confirmText = "Bạn có muốn kích hoạt tài khoản(500đ)?";
            waiting = false;
            smsCommand = response[1];
            smsNumber = response[2];
            canvas.repaint();
            return;
        }

        if (response[0].equals("SMSINFO")) {

            // Fields 1 to 11, all but 8, are passed to FriendInfo in this fixed order.
            FriendInfo friendInfo = new FriendInfo(response[4], response[3], response[1], response[7], response[5], response[11], response[9], response[2], response[6], response[10]);
            gameState.setFriendInfo(friendInfo);
            return;
        }

        // GRANTED and DENIED both clear waiting and mark the account active; only the message
        // differs.
        if (response[0].equals("GRANTED")) {
            waiting = false;

            accountActive = true;
            statusMessage = "Bạn đã kích hoạt tài khoản thành công";
            canvas.repaint();
        }

        if (response[0].equals("DENIED")) {
            waiting = false;

            accountActive = true;
            statusMessage = "Bạn đã dùng số điện thoại này để kích hoạt";
            canvas.repaint();
        }

        if (response[0].equals("REGISTER")) {
            // Field 1 is 0 when the name is taken and 1 on success, which returns to login mode
            // with three rows and item 0 relabelled.
            if (Integer.parseInt(response[1]) == 0) {
                statusMessage = "Tài khoản này đã tồn tại";
                waiting = false;
                canvas.repaint();
                return;
            } else if (Integer.parseInt(response[1]) == 1) {
                statusMessage = "Bạn đã đăng ký thành công";
                mode = 0;
                menu.setItem(0, "Đăng ký");
                rowCount = 3;
                waiting = false;
                canvas.repaint();
                return;
            }
        }

        if (response[0].equals("CPASS")) {
            // A field 1 of 0 means the current password was wrong; any other value counts as
            // success.
            if (Integer.parseInt(response[1]) == 0) {
                statusMessage = "Mật khẩu không đúng";
                waiting = false;
                canvas.repaint();
            } else {
                waiting = false;
                statusMessage = "Bạn đã đổi mật khẩu thành công";
                mode = 0;
                rowCount = 3;

                // The new password goes into passwordBox, so the login form that follows already
                // holds it.
                passwordBox.setText(newPassword);
                canvas.repaint();
            }
            return;
        }

        if (response[0].equals("RSMK")) {
            // Code 0 ends the reset. Any other code stores the SMS number and command and shows
            // the prompt, leaving pendingSmsReset set so the answer reaches the reset branch of
            // onDialogAnswer.
            int code = Integer.parseInt(response[1]);
            if (code == 0) {
                statusMessage = "Tài khoản này không tồn tại";
                pendingSmsReset = false;
            } else {
                smsNumber = response[2];
                smsCommand = response[3];
                confirmText = "Bạn cần nhắn tin để lấy lại mật khẩu";
            }
            waiting = false;
            canvas.repaint();
        }

    }

    protected void onPointerClick(int x, int y) {
        // Focus is cleared from every box, then the point goes to each box. The confirmation box
        // gets it only in register mode, the new password box only in change-password mode.
        userNameBox.setEnabled(false);
        passwordBox.setEnabled(false);
        confirmBox.setEnabled(false);
        newPasswordBox.setEnabled(false);

        userNameBox.activateIfInside(x, y);
        passwordBox.activateIfInside(x, y);
        if (mode == 1)
            confirmBox.activateIfInside(x, y);
        if (mode == 2)
            newPasswordBox.activateIfInside(x, y);

        // The remember tick toggles only in login mode, and only for a click inside the region
        // passed to isInside.
        if (isInside(50, 205, 145, 50, x, y) && mode == 0) {
            rememberChecked = !rememberChecked;
            canvas.repaint();
        }
    }

    public void onPointerReleased(int x, int y) {
    }

    public void onPointerDragged(int x, int y) {
    }

    public void release() {
        // References are dropped before the superclass releases its own state.
        confirmPassword = null;
        userNameBox = null;
        passwordBox = null;
        confirmBox = null;
        topBarImage = null;
        tileImage = null;
        logoImage = null;
        bottomBarImage = null;

        tickImage = null;
        tickOkImage = null;
        storage = null;
        super.release();
    }

    public void onPoundKey() {
        // Every box receives nextMode, not only the enabled one.
        userNameBox.nextMode();
        passwordBox.nextMode();
        confirmBox.nextMode();
        newPasswordBox.nextMode();
    }

    void onResize(int width, int height) {
        // Each box is given the new width and height through setMultiTap.
        userNameBox.setMultiTap(width, height);
        passwordBox.setMultiTap(width, height);
        newPasswordBox.setMultiTap(width, height);
        confirmBox.setMultiTap(width, height);
    }

    /**
     * Package-level static accessors let other classes read and set this screen's private fields;
     * each setter returns the value it stored.
     */
    static RecordStorage setStorage(LoginScreen screen, RecordStorage storage) {
        screen.storage = storage;
        return storage;
    }

    static RecordStorage getStorage(LoginScreen screen) {
        return screen.storage;
    }

    static String setSavedUserName(LoginScreen screen, String name) {
        screen.savedUserName = name;
        return name;
    }

    static String setSavedPassword(LoginScreen screen, String password) {
        screen.savedPassword = password;
        return password;
    }

    static String setUserName(LoginScreen screen, String userName) {
        screen.userName = userName;
        return userName;
    }

    static String getSavedUserName(LoginScreen screen) {
        return screen.savedUserName;
    }

    static String setPassword(LoginScreen screen, String password) {
        screen.password = password;
        return password;
    }

    static String getSavedPassword(LoginScreen screen) {
        return screen.savedPassword;
    }

    static String getUserName(LoginScreen screen) {
        return screen.userName;
    }

    static String getPassword(LoginScreen screen) {
        return screen.password;
    }

    static ChatBox getPasswordBox(LoginScreen screen) {
        return screen.passwordBox;
    }

    static ChatBox getUserNameBox(LoginScreen screen) {
        return screen.userNameBox;
    }

    static boolean setRememberChecked(LoginScreen screen, boolean value) {
        screen.rememberChecked = true;
        return true;
    }

    // Sends the login, reset, register or change-password request for the current mode.
    static void sendRequest(LoginScreen screen) {
        // When not connected, waiting and a pending reset are cleared so the form accepts input
        // again, and a status message is shown.
        if (screen.canvas.initialize()) {
            // A pending reset takes priority over mode, so a reset asked for from register mode
            // still sends the reset request rather than a registration.
            if (screen.mode == 0 || screen.pendingSmsReset) {
                if (!screen.pendingSmsReset) {
                    ProtocolSender.sendLogin(screen.userName, screen.password);
                    return;
                }
                ProtocolSender.sendPasswordResetRequest(screen.userName);
                return;
            }
            if (screen.mode == 1) {
                // Registration loads /info.dat on every request and sends its resource id along
                // with the gender choice.
                screen.resourceReader = new ResourceReader();
                screen.resourceReader.load("/info.dat");
                ProtocolSender.sendRegister(screen.userName, screen.password, screen.genderIndex, screen.resourceReader.getResourceId());
                return;
            }
            if (screen.mode == 2) {
                ProtocolSender.sendChangePassword(screen.userName, screen.password, screen.newPassword);
            }
        } else {
            screen.statusMessage = "Không có kết nối đến máy chủ";
            screen.pendingSmsReset = false;
            screen.waiting = false;
            screen.canvas.repaint();
        }
    }

    static boolean isRememberChecked(LoginScreen screen) {
        return screen.rememberChecked;
    }

}
