/*
 * Runs the table lobby screen shown before a hand starts. It places up to four player avatars
 * around the screen, rotated so this player's seat is always at the bottom, and shows names,
 * money, ready marks, the host marker, the bet and the room and table line. Key and touch input
 * drive a main menu and several submenus: player list for kick or friend invite, seat count, rule,
 * password popup and top-up, plus chat and bet entry. The open flags and the
 * currentLabels/previousLabels pair decide how input is routed. Requests go out through
 * ProtocolSender and set waiting, and replies come back through onServerMessage and the gameState
 * listener callbacks, which clear it or switch scenes.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Screen for the table. */
public final class TableScreen extends SocialScreen implements KeyHandler {

    // ── State ────────────────────────────────────────────────────────────────

    private int mySeat;                 // seat of this player
    /**
     * Starts at -1 until the constructor loads the pending rule. applyRuleSetting then sets it to
     * 0 or 1, or leaves it unchanged when the index is neither, and a GM message can store the raw
     * server value.
     */
    private int rule = -1;              // game rule setting
    /**
     * While true, the menu holds the player list and a selection sends a friend invite for the
     * chosen name.
     */
    private boolean friendMenuOpen;     // submenu flags
    /**
     * Counts this player too, so the player list is sized playerCount - 1, and the host can start
     * only when readyCount equals playerCount - 1.
     */
    private int playerCount;            // current player count
    /**
     * Used as the modulus that turns absolute seats into relative seats, for drawing, chat bubbles
     * and the host marker.
     */
    private int maxPlayers;             // number of seats
    private int host;                   // seat of table owner
    /**
     * Chooses the menu labels in buildMenuLabels, the rule texts in applyRuleSetting, and which
     * scene FS and BC messages move to.
     */
    private int state;                  // game mode
    private int readyCount;             // players ready
    /**
     * Both values are kept 0-based and only shifted by one when drawn.
     */
    private int roomIndex;              // room number
    private int tableIndex;             // table number
    /**
     * One frame of the avatar sheet, which is cut into 11 columns and 2 rows. Example: a 440 by 80
     * sheet gives 40 by 40 frames.
     */
    private int avatarWidth;
    private int avatarHeight;
    private boolean seatCountMenuOpen;
    private boolean ruleMenuOpen;
    private boolean kickMenuOpen;

    /**
     * Indexed by relative seat: 0 is bottom centre, 1 right, 2 top centre and 3 left, with this
     * player always at index 0.
     */
    private int[] slotX;
    private int[] slotY;

    /**
     * Name taken from the last MF message that was addressed to this player.
     */
    private String inviteName;
    /**
     * Rule text drawn under the room line. An empty string hides it.
     */
    private String currentMessage = "";
    /**
     * Labels the menu is showing now. setMenu moves the old value into previousLabels so that
     * closing a submenu can restore it.
     */
    private String[] currentLabels;
    private String[] previousLabels;

    private Image hostMarker;
    private Image bottomBar;
    private Image avatarSprite;

    /**
     * tableChatInput collects chat text while chatEntryOpen is set, and betInput collects the
     * stake while locked is set.
     */
    private ChatBox tableChatInput;
    private ChatBox betInput;

    /**
     * One speech bubble per relative seat, positioned and shown by showBubble.
     */
    private LabelButton[] bubbles;

    /**
     * Set when sendPassword goes out and cleared by the matching UPAS reply, so only that reply
     * shows the success text.
     */
    private boolean passwordRequested;  // whether a table password change awaits confirmation
    /**
     * Names of the other active seats in seat order. kickSelectedPlayer indexes it with the menu
     * selection.
     */
    private String[] otherPlayers;

    // ── Constructor ──────────────────────────────────────────────────────────

    public TableScreen(SceneCanvas canvas) {
        super(canvas);
        defaultMessage = " Bạn đã kết bạn thành công ";
        // These reads must come before applyRuleSetting and buildMenuLabels, which switch on state
        // and compare mySeat with host.
        mySeat = gameState.getUserSeat();
        host = gameState.getHost();
        rule = gameState.getPending();
        state = gameState.getState();
        // Must follow the read of state, because applyRuleSetting switches on it. rule is then
        // overwritten by the rule mapping.
        applyRuleSetting(rule);
        readyCount = gameState.getReadyCount();
        roomIndex = gameState.getRate();
        tableIndex = gameState.getSeat();
        playerCount = gameState.getPlayingCount();
        maxPlayers = gameState.getMaxPlayers();
        // Builds the first label set straight into the menu without setMenu, so previousLabels
        // starts out null.
        buildMenuLabels();
        // From here gameState calls onHost, onMySeat and the other callbacks, which keep the
        // cached fields in step until the listener is cleared.
        gameState.setListener(this);

        try {
            // If any load throws, everything after it in this block stays unset, including the
            // slots, inputs and bubbles that drawing and ticking rely on.
            this.hostMarker = Util.loadImage("table_host.png");
            this.bottomBar = assets.getBottomBar();
            this.avatarSprite = Util.loadImage("new_avatar.png");
            avatarWidth = avatarSprite.getWidth() / 11;
            avatarHeight = avatarSprite.getHeight() / 2;

            slotX = new int[4];
            // Centres the top and bottom avatars. Example: screenWidth 240 and avatarWidth 40 give
            // x = 100.
            slotX[0] = slotX[2] = screenWidth / 2 - avatarWidth / 2;
            slotX[3] = 10;
            slotX[1] = screenWidth - 10 - avatarWidth;
            slotY = new int[4];
            // Keeps the bottom avatar 10 pixels above the bottom bar. Example: height 320, avatar
            // 40 and bar 30 give y = 240.
            slotY[0] = screenHeight - avatarHeight - 10 - bottomBar.getHeight();
            // Left and right avatars are centred vertically and then lifted by the bar height.
            // Example: 160 - 20 - 30 = 110.
            slotY[1] = screenHeight / 2 - avatarHeight / 2 - bottomBar.getHeight();
            slotY[3] = screenHeight / 2 - avatarHeight / 2 - bottomBar.getHeight();
            slotY[2] = 10;

            // A separate input is used for the stake, drawn only while locked is set.
            betInput = new ChatBox(0xFF000000, 0xFFFFFFFF, false, hasNumericKeys);
            betInput.setMode(2);
            betInput.setShowModeLabel(false);

            tableChatInput = assets.createChatBox(hasNumericKeys);

            bubbles = assets.createBubbles();
        } catch (IOException e) {
            // loading failed; the rest of the layout stays unset
        }
    }

    /**
     * Picks the label set for the current state and for whether this player is the host. Index
     * order matters because onMenuClosed maps positions to actions: host sets carry kick, bet,
     * seat count, password and, in states 0 and 5, rule, while non-hosts get only the first three
     * entries.
     */
    private void buildMenuLabels() {
        // Build menu options for game modes
        if (menu == null) {
            // Created on first use. Later calls from onHost reuse the same menu.
            menu = new SubMenu();
        }

        // Any state other than 0, 2, 3, 4 or 5 keeps the previous currentLabels.
        switch (state) {
            case 0:
            case 5:
                // States 0 and 5 give the host 8 entries, the only label set that reaches the rule
                // item.
                if (mySeat == host) {
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa", "Kick", "Thiết lập tiền cược", "Thiết lập số người", "Đăt mật khẩu", "Thiết lập kiểu chơi"};
                } else {
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa"};
                }
                break;
            case 2:
                if (mySeat == host) {
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa", "Kick", "Thiết lập tiền cược", "Thiết lập số người", "Đặt mật khẩu"};
                } else {
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa"};
                }
                break;
            case 3:
                if (mySeat == host) {
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa", "Kick", "Thiết lập tiền cược", "Thiết lập số người", "Đặt mật khẩu"};
                } else {
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa"};
                }
                break;
            case 4:
                if (mySeat == host) {
                    // This set drops the seat-count entry. onMenuClosed shifts indexes 5 and above
                    // by one to match.
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa", "Kick", "Thiết lập tiền cược", "Đặt mật khẩu"};
                } else {
                    currentLabels = new String[]{"Nạp tiền", "Kết bạn", "Loa"};
                }
                break;
        }

        // Sets the items directly, so a rebuild triggered by onHost does not disturb the one-level
        // history kept by setMenu.
        menu.setItems(currentLabels);
        // Guarded because this also runs from the constructor.
        if (canvas != null) {
            canvas.repaint();
        }
    }

    // ── GameScreen hooks ──────────────────────────────────────────────────────

    public final void initLayout() {
    }

    public final void updateComponents() {
        super.updateComponents();

        // While the bet input is open it blinks only every fourth frame. The early return also
        // skips the bubble and popup updates for that frame.
        if (locked && frameTick % 4 == 0) {
            betInput.tick();
            canvas.repaint();
            return;
        }
        if (chatEntryOpen && frameTick % 4 == 0) {
            tableChatInput.tick();
            canvas.repaint();
            return;
        }
        // Requires the constructor to have loaded assets, since bubbles is only set there. It
        // must hold at least 4 entries.
        for (int i = 0; i < 4; ++i) {
            // Bubbles advance only while visible, and each visible one forces a repaint.
            if (bubbles[i].visible) {
                bubbles[i].tick();
                canvas.repaint();
            }
        }
        // The password popup takes its input updates here while it is shown.
        if (popup != null && popup.visible) {
            popup.updateInput();
            canvas.repaint();
        }
    }

    public final void drawContent(Graphics g) {
        // Only active seats are drawn. Each one is placed by its position relative to this player,
        // not by its absolute seat.
        for (int i = 0; i < maxPlayers; ++i) {
            if (gameState.playerActive[i]) {
                // Adding maxPlayers keeps the value non-negative before the modulo. Example:
                // maxPlayers 4, mySeat 2 and seat 1 give (1 - 2 + 4) % 4 = 3, the left slot.
                int relSeat = (i - mySeat + maxPlayers) % maxPlayers;
                // Names 50 pixels or wider are clipped to a 50 by 30 box and followed by "...",
                // except at the right slot.
                int nameWidth = FontRenderer.measureText(gameState.playerNames[i]);
                Util.drawTile(g, avatarSprite, slotX[relSeat], slotY[relSeat],
                        gameState.avatarIds[i], gameState.scores[i], avatarWidth, avatarHeight);
                switch (relSeat) {
                    case 0:
                        if (nameWidth < 50) {
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    slotX[relSeat] + avatarWidth, slotY[relSeat] + 12);
                        } else {
                            // The clip is reset to the full screen right after, so later drawing
                            // is not cut off.
                            g.setClip(slotX[relSeat] + avatarWidth, slotY[relSeat] + 12, 50, 30);
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    slotX[relSeat] + avatarWidth, slotY[relSeat] + 12);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            FontRenderer.drawText(g, "...", 0xFF000000, 0xFFFFFFFF,
                                    slotX[relSeat] + avatarWidth + 50, slotY[relSeat] + 12);
                        }
                        // The ready mark or host marker sits 12 pixels above the avatar.
                        drawSeat(g, i, gameState.readyFlags[i],
                                slotX[relSeat] + 10, slotY[relSeat] - 12);
                        break;
                    case 1:
                        drawSeat(g, i, gameState.readyFlags[i],
                                slotX[relSeat] + 10, slotY[relSeat] - 12);
                        if (nameWidth < 50) {
                            // Right-aligns short names 5 pixels from the screen edge. Long names
                            // start 50 pixels from the edge without clipping.
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    screenWidth - FontRenderer.measureText(gameState.playerNames[i]) - 5,
                                    slotY[relSeat] + avatarHeight - 10);
                        } else {
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    screenWidth - 50, slotY[relSeat] + avatarHeight - 10);
                        }
                        break;
                    case 2:
                        drawSeat(g, i, gameState.readyFlags[i],
                                slotX[relSeat], slotY[relSeat] - 10);
                        if (nameWidth < 50) {
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    slotX[relSeat] + avatarWidth, slotY[relSeat] + 12);
                        } else {
                            g.setClip(slotX[relSeat] + avatarWidth, slotY[relSeat] + 12, 50, 30);
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    slotX[relSeat] + avatarWidth, slotY[relSeat] + 12);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            FontRenderer.drawText(g, "...", 0xFF000000, 0xFFFFFFFF,
                                    slotX[relSeat] + avatarWidth + 50, slotY[relSeat] + 12);
                        }
                        break;
                    case 3:
                        // Seat 3 is on the left edge, so the name goes below the avatar instead of
                        // beside it.
                        drawSeat(g, i, gameState.readyFlags[i],
                                slotX[relSeat] + 5, slotY[relSeat] - 12);
                        if (nameWidth < 50) {
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    slotX[relSeat], slotY[relSeat] + avatarHeight - 10);
                        } else {
                            g.setClip(slotX[relSeat], slotY[relSeat] + avatarHeight - 10, 50, 30);
                            drawNameAndValue(g, gameState.playerNames[i], gameState.money[i],
                                    slotX[relSeat], slotY[relSeat] + avatarHeight - 10);
                            g.setClip(0, 0, screenWidth, screenHeight);
                            FontRenderer.drawText(g, "...", 0xFF000000, 0xFFFFFFFF,
                                    slotX[relSeat] + 50, slotY[relSeat] + avatarHeight - 10);
                        }
                }
            }
        }

        // Drawn before the centre text, so the bet and room lines and the overlays below paint
        // over the bar.
        drawSoftKeys(g);

        // The bet, room and rule lines are stacked 17 pixels apart, starting 50 pixels above the
        // vertical centre.
        FontRenderer.drawCentered(g, new StringBuffer().append("Tiền cược :").append(gameState.getBetMoney()).toString(), 0xFF000000, 0xFFFFFF00, screenWidth / 2, screenHeight / 2 - 50);
        // Room and table are stored 0-based and shown 1-based. Example: roomIndex 0 shows as room 1.
        FontRenderer.drawCentered(g, new StringBuffer().append("Phòng :").append(roomIndex + 1).append(" Bàn :").append(tableIndex + 1).toString(), 0xFF000000, 0xFFFF0000, screenWidth / 2, screenHeight / 2 - 50 + 17);

        if (currentMessage.length() > 0) {
            FontRenderer.drawText(g, currentMessage, 0xFF000000, 0xFF00FF00,
                    screenWidth / 2 - FontRenderer.measureText(currentMessage) / 2,
                    screenHeight / 2 - 50 + 34);
        }

        // The main menu is not painted here. Only the four submenus are painted, above the bottom
        // bar.
        if (seatCountMenuOpen || ruleMenuOpen || kickMenuOpen || friendMenuOpen) {
            menu.paint(g, 0, screenHeight - bottomBarHeight);
        }

        if (locked) {
            betInput.paint(g, screenWidth / 2 - 50, screenHeight - 20 - 30, 100, 20);
        }

        // Bubbles paint after the avatars so they cover them.
        bubbles[0].paintIfVisible(g);
        bubbles[1].paintIfVisible(g);
        bubbles[2].paintIfVisible(g);
        bubbles[3].paintIfVisible(g);

        if (chatEntryOpen) {
            tableChatInput.paint(g, 10, screenHeight - 45, screenWidth - 20, 20);
        }

        // The popup is drawn last so it sits on top of everything else.
        if (popup != null) {
            popup.paintPopup(g, 10, screenHeight - 5, screenWidth - 20);
        }
    }

    protected final void drawSoftKeys(Graphics g) {
        g.drawImage(bottomBar, 0, screenHeight - bottomBar.getHeight(), 0);

        // While chat or bet text is being typed, the three keys become close, delete and send, and
        // nothing else is drawn.
        if (chatEntryOpen || chatOpen || locked) {
            FontRenderer.drawText(g, "Đóng", 0xFF000000, 0xFFFFFFFF, 5, screenHeight - 25);
            FontRenderer.drawText(g, "Xóa", 0xFF000000, 0xFFFFFFFF, screenWidth - 30, screenHeight - 25);
            FontRenderer.drawText(g, "Gửi", 0xFF000000, 0xFFFFFFFF, screenWidth / 2 - 20, screenHeight - 25);
            return;
        }

        FontRenderer.drawText(g, "Menu", 0xFF000000, 0xFFFFFFFF, 5, screenHeight - 25);

        // Right soft key: close submenu or exit screen
        if ((menuOpen || ruleMenuOpen || kickMenuOpen || seatCountMenuOpen || friendMenuOpen)) {
            FontRenderer.drawText(g, "Đóng", 0xFF000000, 0xFFFFFFFF, screenWidth - 40, screenHeight - 25);
        } else if (gameState.readyFlags[mySeat] == 0 || mySeat == host) {
            FontRenderer.drawText(g, "Thoát", 0xFF000000, 0xFFFFFFFF, screenWidth - 40, screenHeight - 25);
        }

        // Center soft key: betting or ready
        if (locked) {
            FontRenderer.drawText(g, "Đặt cược", 0xFF000000, 0xFFFFFFFF, screenWidth / 2 - 25, screenHeight - 25);
        } else if (mySeat == host) {
            FontRenderer.drawText(g, "Bắt đầu", 0xFF000000, 0xFFFFFFFF, screenWidth / 2 - 25, screenHeight - 25);
        } else if (gameState.getCurrentReady() == 0) {
            FontRenderer.drawText(g, "Sẵn sàng", 0xFF000000, 0xFFFFFFFF, screenWidth / 2 - 25, screenHeight - 25);
        } else {
            FontRenderer.drawText(g, "Bỏ sẵn sàng", 0xFF000000, 0xFFFFFFFF, screenWidth / 2 - 25, screenHeight - 25);
        }
    }

    /**
     * The host seat always gets the marker and never the ready text. Other seats show "OK" only
     * when their ready flag is 1.
     */
    private void drawSeat(Graphics g, int playerSlot, int ready, int x, int y) {
        if (playerSlot == host) {
            // Host marker
            int relSeat = (playerSlot - mySeat + maxPlayers) % maxPlayers;
            switch (relSeat) {
                case 0:
                    g.drawImage(hostMarker, x - 7, y + 8, 0);
                    break;
                case 1:
                    g.drawImage(hostMarker, x - 5, y + 8, 0);
                    break;
                case 2:
                    g.drawImage(hostMarker, x + 5, y + 5, 0);
                    break;
                case 3:
                    g.drawImage(hostMarker, x, y + 8, 0);
                    break;
            }
        } else if (ready == 1) {
            FontRenderer.drawCentered(g, "OK", 0xFF000000, 0xFFFFFF00, x + 5, y);
        }
    }

    /**
     * Draws the money value one line, 13 pixels, below the name in a different colour.
     */
    private static void drawNameAndValue(Graphics g, String name, int value, int x, int y) {
        FontRenderer.drawText(g, name, 0xFF000000, 0xFFFFFFFF, x, y);
        FontRenderer.drawText(g, String.valueOf(value), 0xFF000000, 0xFFFF7E00, x, y + 13);
    }

    public final void onLeftKey() {
        // With orientation 1 the top-up list seems to sit in two columns starting at indexes 0 and
        // 3. Left and right jump between them. Example: menuIndex 1 goes to 3, and 4 goes back to
        // 0.
        if (topUpOpen && orientation == 1) {
            menuIndex = (menuIndex < 3) ? 3 : 0;
            canvas.repaint();
        }
    }

    public final void onRightKey() {
        // Behaves like onLeftKey, since with two columns either key jumps to the other column.
        if (topUpOpen && orientation == 1) {
            menuIndex = (menuIndex < 3) ? 3 : 0;
            canvas.repaint();
        }
    }

    protected final void onPointerClick(int x, int y) {
        if (topUpOpen) {
            // Rows are 30 pixels tall starting at y 65, with exclusive bounds. A tap exactly on a
            // boundary keeps the previous menuIndex, and confirmTopUp still runs.
            if (65 < y && y < 95) {
                menuIndex = 0;
            } else if (95 < y && y < 125) {
                menuIndex = 1;
            } else if (125 < y && y < 155) {
                menuIndex = 2;
            } else if (155 < y && y < 185) {
                menuIndex = 3;
            } else if (185 < y && y < 215) {
                menuIndex = 4;
            } else if (215 < y && y < 245) {
                menuIndex = 5;
            } else if (245 < y && y < 275) {
                menuIndex = 5;
            }
            // Any tap while top-up is open confirms, even one outside every row.
            confirmTopUp();
        } else if (friendMenuOpen || ruleMenuOpen || seatCountMenuOpen || kickMenuOpen) {
            // selectAt reports whether the tap hit an item. The action is then chosen by whichever
            // submenu flag is set.
            if (menu.selectAt(x, y)) {
                if (ruleMenuOpen) {
                    sendSelectedRule();
                } else if (seatCountMenuOpen) {
                    sendSelectedSeatCount();
                } else if (menuOpen) {
                    onMenuClosed();
                } else if (kickMenuOpen) {
                    kickSelectedPlayer();
                } else if (friendMenuOpen) {
                    sendFriendRequest();
                }
            }
        }
    }

    public final void onPoundKey() {
        if (popup != null && popup.visible) {
            // Clears the popup text when the popup is shown and does nothing otherwise.
            popup.clearInput();
            canvas.repaint();
        }
    }

    /**
     * The steps are checked in priority order: popup, chat entry, bet entry, submenu, and last
     * leaving the table. In the editing modes this key deletes a character, matching the "Xóa"
     * label drawn for it.
     */
    protected final void handleConfirm() {
        if (popup != null && popup.visible) {
            popup.resetInput();
            canvas.repaint();
        } else if (chatEntryOpen) {
            tableChatInput.backspace();
            canvas.repaint();
        } else if (locked) {
            betInput.backspace();
            canvas.repaint();
        } else if (ruleMenuOpen || seatCountMenuOpen || friendMenuOpen || kickMenuOpen) {
            // Restores the label set that was shown before the submenu opened, then clears all
            // four flags so input returns to the main menu.
            setMenu(previousLabels);
            seatCountMenuOpen = false;
            ruleMenuOpen = false;
            friendMenuOpen = false;
            kickMenuOpen = false;
            canvas.repaint();
        } else {
            // Leaving is sent only under the same condition that shows the exit label. waiting
            // then blocks onAction until a reply clears it.
            if (gameState.readyFlags[mySeat] == 0 || mySeat == host) {
                ProtocolSender.sendLeaveTable();
                waiting = true;
                canvas.repaint();
            }
        }
    }

    protected final void handleBack() {
        // Closes whichever text entry is open and throws away its text.
        if (chatEntryOpen) {
            chatEntryOpen = false;
            tableChatInput.setText("");
            canvas.repaint();
        } else if (locked) {
            locked = false;
            betInput.setText("");
            canvas.repaint();
        }
    }

    protected final void onAction() {
        // Each request sets waiting, so further actions are ignored until a reply such as RE, MS,
        // UUS or NMS clears it.
        if (waiting) {
            return;
        }
        // With cardType empty the popup acts as the table-password prompt.
        if (popup != null && popup.visible && cardType.length() == 0) {
            if (popup.getInputText().length() == 0) {
                return;
            } else if (popup.getInputText().length() < 6) {
                ProtocolSender.sendPassword(popup.getInputText());
                waiting = true;
                passwordRequested = true;
            } else {
                statusMessage = "Mật khẩu tối đi 5 ký tự";
            }
            popup.setVisible(false);
            canvas.repaint();
        } else if (chatEntryOpen) {
            // Empty text just closes entry. More than 25 characters keeps the entry open with a
            // message. Otherwise the text is shown in this player's own bubble (relative seat 0)
            // and sent.
            String msg = tableChatInput.text.toString();
            if (msg.length() == 0) {
                chatEntryOpen = false;
                canvas.repaint();
            } else if (msg.length() > 25) {
                statusMessage = "Số kí tự chat không vượt quá 25";
                canvas.repaint();
            } else {
                showBubble(0, msg);
                chatEntryOpen = false;
                ProtocolSender.sendChat(tableChatInput.text.toString());
                tableChatInput.setText("");
                canvas.repaint();
            }
        } else if (friendMenuOpen) {
            sendFriendRequest();
        } else if (ruleMenuOpen) {
            sendSelectedRule();
        } else if (seatCountMenuOpen) {
            sendSelectedSeatCount();
        } else if (kickMenuOpen) {
            kickSelectedPlayer();
        } else if (locked) {
            // Closing bet entry comes first, so a rejected or empty amount also returns to normal
            // input.
            locked = false;
            String str = betInput.text.toString();
            if (str.length() > 0) {
                // The stake may be at most a fifth of the bank. Example: bank 1000 and stake 250
                // give 1250, which is rejected. Stake 200 gives 1000, which is not more than the
                // bank, so it is sent.
                if (Integer.parseInt(str) * 5 > gameState.getBank()) {
                    statusMessage = "Không đặt quá 1/5 lần số tiền hiện có";
                } else {
                    ProtocolSender.sendStake(str);
                    waiting = true;
                }
            }
            canvas.repaint();
        } else {
            int currentReady = gameState.getCurrentReady();
            if (mySeat == host) {
                // The host may start only when every other player is ready. A host alone at the
                // table gets a no-players message instead.
                if (readyCount == playerCount - 1) {
                    if (playerCount == 1) {
                        statusMessage = "Chưa có người chơi";
                        canvas.repaint();
                    } else if (gameState.getBank() > Integer.parseInt(gameState.getBetMoney()) * 5) {
                        waiting = true;
                        gameState.setCurrentReady(1 - currentReady);
                        ProtocolSender.sendReady(1 - currentReady);
                        canvas.repaint();
                    } else {
                        waiting = true;
                        gameState.showing = true;
                        ProtocolSender.sendLeaveTable();
                        canvas.repaint();
                    }
                } else {
                    statusMessage = "Người chơi chưa sẵn sàng";
                    canvas.repaint();
                }
            } else if (Integer.parseInt(gameState.getBetMoney()) <= gameState.getBank()) {
                waiting = true;
                gameState.readyFlags[mySeat] = 1 - currentReady;
                ProtocolSender.sendReady(1 - currentReady);
                canvas.repaint();
            } else {
                statusMessage = "Bạn không đủ tiền để chơi";
                canvas.repaint();
            }
        }
    }

    public final void onTextKey(int keyCode) {
        if (popup != null && popup.visible) {
            // When the popup is the password prompt, keys stop being accepted once the text passes
            // 5 characters.
            if (cardType.length() == 0 && popup.getInputText().length() > 5) {
                statusMessage = "Mật khẩu không quá 5 ký tự";
            } else {
                popup.handleKey(keyCode);
            }
            canvas.repaint();
        } else if (locked) {
            // The stake is capped at 10 typed characters.
            if (betInput.text.toString().length() >= 10) {
                statusMessage = "Số tiền bạn nhập vào quá lớn.";
                canvas.repaint();
            } else {
                betInput.onKey(keyCode);
                canvas.repaint();
            }
        } else if (chatOpen) {
            addSpeechKey(keyCode);
        } else {
            // Any other key starts chat entry. The key is added only while the text has at most 25
            // characters, but entry opens either way.
            if (tableChatInput.text.toString().length() <= 25) {
                tableChatInput.onKey(keyCode);
            }
            chatEntryOpen = true;
            canvas.repaint();
        }
    }

    protected final void moveUp() {
        // Only the submenus scroll here, and each move repaints.
        if (ruleMenuOpen || seatCountMenuOpen || friendMenuOpen || kickMenuOpen) {
            menu.moveUp();
            canvas.repaint();
        }
    }

    protected final void moveDown() {
        if (ruleMenuOpen || seatCountMenuOpen || friendMenuOpen || kickMenuOpen) {
            menu.moveDown();
            canvas.repaint();
        }
    }

    protected final void onMenuClosed() {
        // Indexes follow the label order built in buildMenuLabels. A non-host sees only the
        // first three labels, so only cases 0 to 2 are reachable for it. The chess host menu has
        // no seat-count item, so its items from index 5 on map one case further.
        int choice = menu.getSelectedIndex();
        if (state == 4 && choice >= 5) {
            choice++;
        }
        switch (choice) {
            case 0:
                menuIndex = 0;
                topUpOpen = true;
                menuOpen = false;
                canvas.repaint();
                break;
            case 1:
                friendMenuOpen = true;
                openPlayerList();
                break;
            case 2:
                openSpeech();
                break;
            case 3:
                kickMenuOpen = true;
                openPlayerList();
                break;
            case 4:
                // Opens bet entry with empty text. onAction then checks and sends the amount.
                betInput.setText("");
                locked = true;
                menuOpen = false;
                canvas.repaint();
                break;
            case 5:
                seatCountMenuOpen = true;
                // These labels are read by sendSelectedSeatCount, which maps index 0, 1 and 2 to
                // 4, 3 and 2 players.
                setMenu(new String[]{"4 người", "3 người", "2 người"});
                menuOpen = false;
                canvas.repaint();
                break;
            case 6:
                if (popup == null) {
                    // Created on first use and reused afterwards. Only its title and visibility
                    // are reset here.
                    popup = new InputPopup(2, hasNumericKeys);
                }
                popup.setTitle("Hãy nhập mật khẩu");
                popup.setVisible(true);
                canvas.repaint();
                menuOpen = false;
                break;
            case 7:
                ruleMenuOpen = true;
                // The two labels at indexes 0 and 1 match the rule index that applyRuleSetting and
                // sendGameMode expect for this state.
                if (state == 3) {
                    setMenu(new String[]{"Nhất ăn tất", "Chương"});
                } else if (state == 0 || state == 5) {
                    setMenu(new String[]{"Không ký gửi", "Ký gửi"});
                }
                menuOpen = false;
                canvas.repaint();
        }
    }

    protected final void onDialogAnswer(int answer) {
        // Forwards the dialog answer to the server unchanged.
        ProtocolSender.sendFriendAnswer(answer);
    }

    /**
     * Drops the screen's references before the superclass releases its own. Drawing or ticking
     * afterwards would fail on the nulled arrays and images.
     */
    public final void release() {
        slotX = null;
        slotY = null;
        inviteName = null;
        currentMessage = null;
        previousLabels = null;
        currentLabels = null;
        hostMarker = null;
        bottomBar = null;
        avatarSprite = null;
        tableChatInput = null;
        betInput = null;
        bubbles = null;
        super.release();
    }

    public final void onPointerDragged(int x, int y) {
    }

    public final void onPointerReleased(int x, int y) {
    }

    private void openPlayerList() {
        // With only this player seated there is nobody to list, so the submenu flags set by the
        // caller are cleared again.
        if (playerCount == 1) {
            statusMessage = "Chưa có người chơi trong bàn";
            menuOpen = false;
            friendMenuOpen = false;
            kickMenuOpen = false;
            canvas.repaint();
            return;
        }
        // Sized for everyone but this player, so it assumes exactly playerCount seats are active,
        // this one included. The order here is the menu order that kickSelectedPlayer and
        // sendFriendRequest index into.
        otherPlayers = new String[playerCount - 1];
        int index = 0;
        for (int seatSlot = 0; seatSlot < maxPlayers; seatSlot++) {
            if (gameState.playerActive[seatSlot] && seatSlot != mySeat) {
                otherPlayers[index] = gameState.playerNames[seatSlot];
                index++;
            }
        }
        setMenu(otherPlayers);
        menuOpen = false;
        canvas.repaint();
    }

    private void kickSelectedPlayer() {
        // The selected index matches otherPlayers because openPlayerList passed that array to
        // setMenu.
        ProtocolSender.sendKick(otherPlayers[menu.getSelectedIndex()]);
        kickMenuOpen = false;
        setMenu(previousLabels);
        canvas.repaint();
    }

    private void sendSelectedSeatCount() {
        int seatCount = 0;
        // Menu index 0, 1 and 2 map to 4, 3 and 2 players, matching the labels set in onMenuClosed
        // case 5. Any other index leaves seatCount at 0, which is rejected unless playerCount is 0.
        switch (menu.getSelectedIndex()) {
            case 0:
                seatCount = 4;
                break;
            case 1:
                seatCount = 3;
                break;
            case 2:
                seatCount = 2;
                break;
        }
        // A seat count below the current head count is refused. Example: 3 seated players and a
        // choice of 2 people shows a message and sends nothing.
        if (seatCount >= playerCount) {
            ProtocolSender.sendSeatCount(seatCount);
            waiting = true;
        } else {
            statusMessage = "Bạn thiết lập số người chơi ít hơn số người hiện tại.";
        }
        seatCountMenuOpen = false;
        setMenu(previousLabels);
        canvas.repaint();
    }

    /**
     * Puts the text in the bubble for that relative seat. Top and bottom bubbles are centred, the
     * right one is right-aligned 10 pixels from the edge, and the left one takes the left avatar
     * position.
     */
    private void showBubble(int relSeat, String message) {
        switch (relSeat) {
            case 0:
                bubbles[0].setText(message);
                bubbles[0].setPosition(screenWidth / 2 - bubbles[0].getWidth() / 2, slotY[0]);
                break;
            case 1:
                bubbles[1].setText(message);
                bubbles[1].setPosition(screenWidth - 10 - bubbles[1].getWidth(), slotY[1]);
                break;
            case 2:
                bubbles[2].setText(message);
                bubbles[2].setPosition(screenWidth / 2 - bubbles[2].getWidth() / 2, slotY[2]);
                break;
            case 3:
                bubbles[3].setText(message);
                bubbles[3].setPosition(slotX[3], slotY[3]);
                break;
        }
        // Uses the same index as the switch, so relSeat must be 0 to 3 like the bubble array.
        bubbles[relSeat].show(3000);
    }

    private void sendSelectedRule() {
        // The new rule is applied locally straight away, without waiting for a GM message to
        // confirm it.
        ProtocolSender.sendGameMode(menu.getSelectedIndex());
        applyRuleSetting(menu.getSelectedIndex());
        ruleMenuOpen = false;
        setMenu(previousLabels);
        canvas.repaint();
    }

    private void sendFriendRequest() {
        int idx = menu.getSelectedIndex();
        // After openPlayerList, currentLabels holds the player names passed to setMenu, so the
        // selected index yields a player name, not a menu label.
        String selected = currentLabels[idx];
        friendMenuOpen = false;
        statusMessage = "Yêu cầu kết bạn đã được gửi";
        ProtocolSender.sendFriendInvite(gameState.myName, selected);
        setMenu(previousLabels);
        canvas.repaint();
    }

    /**
     * States 0, 5 and 3 accept rule index 0 or 1 and leave rule unchanged for other values. Every
     * other state forces rule to 1 and clears the rule text.
     */
    private void applyRuleSetting(int ruleIndex) {
        // States 0 and 5 share one pair of texts, and state 3 has its own pair.
        switch (state) {
            case 0:
            case 5:
                if (ruleIndex == 0) {
                    rule = 0;
                    currentMessage = "Luật chơi: không ký gửi";
                } else if (ruleIndex == 1) {
                    rule = 1;
                    currentMessage = "Luật chơi: có ký gửi";
                }
                break;
            case 3:
                if (ruleIndex == 0) {
                    rule = 0;
                    currentMessage = "Luật chơi: nhất ăn tất";
                } else if (ruleIndex == 1) {
                    rule = 1;
                    currentMessage = "Luật chơi: chương";
                }
                break;
            default:
                rule = 1;
                currentMessage = "";
        }
        // Repaints even during construction, since the constructor calls this too.
        canvas.repaint();
    }

    // Remembers the current labels so they can be restored, then shows the new ones
    private void setMenu(String[] labels) {
        // Keeps only one level of history. Restoring with setMenu(previousLabels) swaps the two
        // arrays again. Example: main menu then player list leaves previous = main and current =
        // players. Restoring gives current = main and previous = players.
        previousLabels = currentLabels;
        currentLabels = labels;
        menu.setItems(currentLabels);
    }

    public final void onMySeat(int keyState) {
        // Kept in step by gameState. Relative seats and the host test both use this value.
        mySeat = keyState;
    }

    public final void onPlayingCount(int maxCount) {
        playerCount = maxCount;
    }

    /**
     * The host changes which labels are offered, so the main menu is rebuilt at once.
     */
    public final void onHost(int hostIdx) {
        host = hostIdx;
        buildMenuLabels();
    }

    public final void onReadyCount(int readyCount) {
        this.readyCount = readyCount;
    }

    public final void onViewId(int seatIdx) {
        // Only triggers a redraw. The view data itself comes from gameState.
        canvas.repaint();
    }

    public final void onServerMessage(String[] tokens) {
        // The superclass handles the message first. Every branch below tests only the first token.
        super.onServerMessage(tokens);

        if (tokens[0].equals("RE")) {
            // The ready reply ends the waiting state set by onAction.
            gameState.updateReady(tokens);
            waiting = false;
            canvas.repaint();
        } else if (tokens[0].equals("SE")) {
            // The listener is cleared before leaving for scene 3, so this screen stops getting
            // gameState callbacks.
            waiting = false;
            gameState.setItemSlots(tokens);
            gameState.clearListener();
            goToScene3();
            waiting = false;
            canvas.repaint();
        } else if (tokens[0].equals("RO")) {
            gameState.updateTable(tokens);
            canvas.repaint();
        } else if (tokens[0].equals("UUS")) {
            waiting = false;
            gameState.setMaxBets(tokens);
            canvas.repaint();
        } else if (tokens[0].equals("USE")) {
            gameState.setItemSlots(tokens);
        } else if (tokens[0].equals("SM")) {
            gameState.setItemIds(tokens);
        } else if (tokens[0].equals("MO")) {
            // Money update
            gameState.setMoneyArray(tokens);
            // The bank is refreshed from this player's own seat, which the bet and start checks in
            // onAction rely on.
            gameState.bank = gameState.money[mySeat];
            canvas.repaint();
        } else if (tokens[0].equals("MS")) {
            gameState.setBetMoney(tokens[1]);
            waiting = false;
            canvas.repaint();
        } else if (tokens[0].equals("INFO")) {
            gameState.updateView(tokens);
        } else if (tokens[0].equals("GM")) {
            // Game rule change
            rule = Integer.parseInt(tokens[1]);
            gameState.setPending(rule);
            applyRuleSetting(rule);
            canvas.repaint();
        } else if (tokens[0].equals("CHAT")) {
            // Chat
            int slot = (Integer.parseInt(tokens[2]) - mySeat + maxPlayers) % maxPlayers;
            if (slot != 0) {
                showBubble(slot, tokens[1]);
            }
            return;
        } else if (tokens[0].equals("KICK")) {
            // Kick notice
            gameState.setStarted(true);
        } else if (tokens[0].equals("MF")) {
            // Friend invite received
            if (tokens[2].equals(gameState.myName)) {
                statusMessage = "";
                inviteName = tokens[1];
                confirmText = new StringBuffer().append(inviteName).append(" muốn kết bạn với bạn").toString();
                canvas.repaint();
            }
        } else if (tokens[0].equals("RMF")) {
            // Friend invite response
            int resp = Integer.parseInt(tokens[1]);
            if (resp == 0) {
                statusMessage = "Yêu cầu kết bạn không được đồng ý";
                canvas.repaint();
            } else if (resp == 1) {
                statusMessage = "Yêu cầu kết bạn đã được chấp nhận";
                canvas.repaint();
            } else if (resp == 2) {
                statusMessage = "Bạn đã kết bạn với người này";
                canvas.repaint();
            }
        } else if (tokens[0].equals("SC")) {
            gameState.setBetAmounts(tokens);
        } else if (tokens[0].equals("FS")) {
            // In state 2 the screen always changes. The turn check is the one described in the
            // comment below.
            gameState.setCurrentTurn(Integer.parseInt(tokens[1]));
            if (state == 2) {
                gameState.clearListener();
                goToScene5();
            } else if (state == 0 || state == 5) {
                // In states 0 and 5, the screen changes only when the turn belongs to another seat. State
                // 2 always changes. The listener goes only with the screen.
                if (Integer.parseInt(tokens[1]) != gameState.getUserSeat()) {
                    gameState.clearListener();
                    goToScene7();
                }
            }
            waiting = false;
            return;
        } else if (tokens[0].equals("BC")) {
            // In state 2 the listener is cleared before switching. In states 0 and 5 the switch
            // happens without clearing it.
            gameState.setLastIndex(Integer.parseInt(tokens[1]));
            if (state == 2) {
                gameState.clearListener();
                goToScene5();
            } else if (state == 0 || state == 5) {
                goToScene7();
            }
            waiting = false;
        } else if (tokens[0].equals("START")) {
            gameState.setCurrentTurn(Integer.parseInt(tokens[1]));
            goToScene8();
        } else if (tokens[0].equals("S3C")) {
            gameState.setBetAmounts(tokens);
            goToScene6();
        } else if (tokens[0].equals("NMS")) {
            // Minimum bet notice
            int required = Integer.parseInt(tokens[1]);
            statusMessage = new StringBuffer().append("Bạn cần đặt tối thiểu ").append(required).toString();
            waiting = false;
            canvas.repaint();
        } else if (tokens[0].equals("UPAS")) {
            // Table password update
            gameState.setTokens(tokens);
            // Only the reply to this player's own password request clears waiting and shows the
            // success text.
            if (passwordRequested) {
                waiting = false;
                passwordRequested = false;
                statusMessage = "Đặt mật khẩu cho bàn thành công";
                canvas.repaint();
            }
        }
    }
}
