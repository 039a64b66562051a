/*
 * Shows the friends held in gameState as fixed-height pages of rows, moves a selection through
 * them, and opens a menu whose choice sends delete, info, message, add-friend or proposal requests
 * through ProtocolSender. The list arrives as server lines: an LF 1 header gives the count, each
 * further LF line is passed to gameState.addSlot, and LF -1 re-runs init to reload the count.
 * pageStart, selectedRow and rowsVisible are shared by drawing, paging and every action that reads
 * friends[pageStart + selectedRow], so the paging methods must keep that index inside the list.
 * While msgMode or addNickMode is set, the soft keys and the action key work on the input box
 * instead of the menu.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Friend list screen. pageStart is the list position of the first row on the current page, selectedRow is
 * the selected row within that page, and rowsVisible is how many rows that page shows.
 */
public final class FriendListScreen extends SocialScreen {
    /**
     * Being static, it holds the value from whichever instance last ran init. It stays 220 only
     * until the first init call.
     */
    private static int panelHeight = 220;
    private int panelY;
    private int rowH;
    private int avatarWidth;
    private int rowsVisible;
    private int friendCount;
    private int selectedRow;
    private boolean msgMode;
    private boolean addNickMode;
    private Image onlineIcon;
    private Image offlineIcon;
    private Image topBar;
    private Image bottomBar;
    private Image avatarImage;
    private Image highlightImage;
    private ChatBox inputBox;
    private String[] menuItems;
    private String[] proposalMenuItems;

    private int lineIndex;
    private int pageStart;
    private boolean hasRing;
    private boolean married;
    private boolean chatMode;

    public FriendListScreen(SceneCanvas sceneCanvas) {
        super(sceneCanvas);
        this.menuItems = new String[]{"X\u00f3a", "Th\u00eam b\u1ea1n", "Th\u00f4ng tin", "G\u1eedi tin nh\u1eafn"};
        this.proposalMenuItems = new String[]{"X\u00f3a", "Th\u00eam b\u1ea1n", "Th\u00f4ng tin", "G\u1eedi tin nh\u1eafn", "C\u1ea7u h\u00f4n"};
        this.init();
        try {
            this.topBar = assets.getTopBar();
            this.bottomBar = assets.getBottomBar();
            this.onlineIcon = Util.loadImage("online.png");
            this.offlineIcon = Util.loadImage("offline.png");
            this.avatarImage = Util.loadImage("new_avatar.png");
            // The avatar sheet is split into 11 columns and 2 rows. A 440 by 80 image gives
            // avatarWidth 40 and rowH 40, and rowH also sets the row spacing of the list.
            this.avatarWidth = this.avatarImage.getWidth() / 11;
            this.rowH = this.avatarImage.getHeight() / 2;
            // Screen-wide strip one row tall, drawn behind the selected row in drawContent.
            this.highlightImage = Util.createSolidImage(Integer.MIN_VALUE, this.screenWidth, this.rowH);
            this.inputBox = new ChatBox(0xFF000000, -1, false, this.hasNumericKeys);
            this.menu.setItems(new String[]{"X\u00f3a", "Xem th\u00f4ng tin", "G\u1eedi tin nh\u1eafn", "C\u1ea7u h\u00f4n"});
            // Must come after init, called above, has set panelHeight from screenHeight, and after
            // rowH is known from the avatar sheet.
            this.rowsVisible = FriendListScreen.panelHeight / this.rowH;
            // Cap rowsVisible at the friend count so drawContent never reads past the last friend.
            // For example, panelHeight 250 and rowH 40 give 6 rows, but 3 friends give 3.
            this.rowsVisible = (this.rowsVisible > this.friendCount) ? this.friendCount : this.rowsVisible;
        }
        catch (IOException ex) {}
    }

    /**
     * Re-reads the panel geometry, friendCount, hasRing and married from the screen and gameState,
     * and moves the selection to row 0. pageStart is left as it is; the LF 1 header resets it.
     * married is only ever set to true here, so a later call with a status other than 1 keeps the
     * earlier value.
     */
    private void init() {
        this.selectedRow = 0;
        // The list panel is 70 px shorter than the screen and centred vertically. With
        // screenHeight 320, panelHeight is 250 and panelY is 160 - 125 = 35.
        FriendListScreen.panelHeight = screenHeight - 70;
        this.panelY = screenHeight / 2 - FriendListScreen.panelHeight / 2;
        this.friendCount = this.gameState.getFriendCount();

        // kiem tra đã có nhãn hay chưa
        this.hasRing = false;
        // hasRing is true if any list entry has kind 3. It gates the proposal in onMenuClosed case
        // 4.
        for(int i=0; i<this.gameState.typeCount; i++)
        {
            if(this.gameState.timeSlots[i].type == 3)
            {
                this.hasRing = true;
                break;
            }
        }
        if (this.gameState.myInfo.getMaritalStatus() == 1) {
            this.married = true;
        }
    }

    @Override
    public final void updateComponents() {
        // The input box is ticked and repainted on every fourth frame, and only while text is
        // being typed.
        if (this.msgMode || this.addNickMode) {
            if (this.frameTick % 4 == 0) {
                this.inputBox.tick();
                this.canvas.repaint();
            }
        }
    }

    @Override
    public final void drawContent(final Graphics g) {
        this.drawSoftKeys(g);
        // An empty list shows a single message at the top of the panel instead of rows.
        if (this.friendCount != 0) {
            // Clip to the list panel so rows beyond panelHeight do not paint over the header or
            // footer.
            g.setClip(0, this.panelY, this.screenWidth, FriendListScreen.panelHeight);
            g.setColor(170);
            g.setColor(65280);
            // The highlight uses the same 5 px offset as the first row. With panelY 35, rowH 40
            // and selectedRow 2 it is drawn at y 120.
            g.drawImage(this.highlightImage, 2, this.panelY + 5 + this.rowH * this.selectedRow, 0);
            int rowY = this.panelY + 5;
            // Draws friends pageStart to pageStart + rowsVisible - 1. The paging code must keep that
            // sum at or below friendCount.
            for (int i = this.pageStart; i < this.rowsVisible + this.pageStart; ++i) {
                final PlayerData playerData = this.gameState.friends[i];
                Util.drawTile(g, this.avatarImage, 5, rowY, playerData.avatar, 0, this.avatarWidth, this.rowH);
                // Online 0 shows the image loaded from offline.png; any other value shows online.png.
                g.drawImage((playerData.getOnline() == 0) ? this.offlineIcon : this.onlineIcon, 5 + this.avatarWidth, rowY + 5, 0);
                // The name sits at the row top and the message 20 px lower, both starting 20 px to
                // the right of the avatar tile.
                FontRenderer.drawText(g, playerData.getName(), -16777216, -1, 0 + this.avatarWidth + 20, rowY);
                FontRenderer.drawText(g, playerData.getMessage(), -16777216, -16711936, 0 + this.avatarWidth + 20, rowY + 20);
                rowY += this.rowH;
            }
            // Restores the full-screen clip so the input box and later drawing are not cut to the
            // panel.
            g.setClip(0, 0, this.screenWidth, this.screenHeight);
        }
        else {
            FontRenderer.drawText(g, "B\u1ea1n ch\u01b0a k\u1ebft b\u1ea1n v\u1edbi ai.", -16777216, -1, 40, this.panelY + 5);
        }
        if (this.msgMode || this.addNickMode) {
            // The box is 20 px tall and sits just above the bottom bar.
            this.inputBox.paint(g, 10, this.screenHeight - this.bottomBar.getHeight() - 20, this.screenWidth - 20, 20);
        }
    }

    @Override
    protected final void drawSoftKeys(Graphics g) {
        g.drawImage(this.topBar, 0, 0, 0);
        g.drawImage(this.bottomBar, 0, this.screenHeight - this.bottomBar.getHeight(), 0);
        FontRenderer.drawText(g, "B\u1ea1n b\u00e8", -16777216, -256, this.screenWidth / 2 - FontRenderer.measureText("ban be") / 2, 5);
        // The labels must match the handlers. While typing, softKeyLeft closes the box,
        // handleConfirm deletes a character and onAction sends. Otherwise the left key opens the
        // menu.
        if (this.msgMode || this.addNickMode) {
            FontRenderer.drawText(g, "\u0110\u00f3ng", -16777216, -1, 5, this.screenHeight - 25);
            FontRenderer.drawText(g, "X\u00f3a", -16777216, -1, this.screenWidth - 40, this.screenHeight - 25);
            FontRenderer.drawText(g, "G\u1eedi", -16777216, -1, this.screenWidth / 2 - 15, this.screenHeight - 25);
        }
        else {
            if (this.menuOpen) {
                FontRenderer.drawText(g, "\u0110\u00f3ng", -16777216, -1, this.screenWidth - 40, this.screenHeight - 25);
            }
            else {
                FontRenderer.drawText(g, "Tho\u00e1t", -16777216, -1, this.screenWidth - 40, this.screenHeight - 25);
            }
            FontRenderer.drawText(g, "Menu", -16777216, -1, 5, this.screenHeight - 25);
        }
    }

    @Override
    public final void onLeftKey() {
        // Left and right only switch tabs while the base class's familyOpen flag is set; they
        // never move through the list.
        if (this.familyOpen) {
            this.prevTab();
        }
    }

    @Override
    public final void onRightKey() {
        if (this.familyOpen) {
            this.nextTab();
        }
    }

    @Override
    public final void initLayout() {
    }

    @Override
    public final void onPoundKey() {
        // The pound key cycles the input mode only while a message is being typed, not while a
        // nick is being entered.
        if (this.msgMode) {
            this.inputBox.nextMode();
            this.canvas.repaint();
        }
    }

    @Override
    protected final void moveUp() {
        if (this.friendCount <= 0) {
            return;
        }
        // Inside a page only selectedRow changes. Crossing the top row moves a whole page back.
        if (--this.selectedRow < 0) {
            // The previous page is a full one, so its last row is selected.
            this.rowsVisible = FriendListScreen.panelHeight / this.rowH;
            this.selectedRow = this.rowsVisible - 1;
            this.pageStart -= this.rowsVisible;
            // Moving before the first page jumps to the last page with its first row selected.
            // With 13 friends and 5 per page, pageStart becomes 10 and rowsVisible becomes 3. With
            // 10 friends, pageStart becomes 5.
            if (this.pageStart < 0) {
                this.selectedRow = 0;
                this.pageStart = this.friendCount - this.friendCount % this.rowsVisible;
                // a full last page starts one page earlier
                if (this.pageStart == this.friendCount) {
                    this.pageStart -= this.rowsVisible;
                }
                this.rowsVisible = this.friendCount - this.pageStart;
            }
        }
        this.canvas.repaint();
    }

    @Override
    protected final void moveDown() {
        if (this.friendCount <= 0) {
            return;
        }
        // The modulo wraps to 0 when the selection passes the last visible row, and that 0 marks a
        // page advance. With rowsVisible 5, row 4 becomes 0.
        this.selectedRow = ++this.selectedRow % this.rowsVisible;
        if (this.selectedRow == 0) {
            this.pageStart += this.rowsVisible;
            this.selectedRow = 0;
            // On reaching the final page, rowsVisible shrinks to the remaining count. With 13
            // friends, going from pageStart 5 to 10 gives 15 >= 13, so rowsVisible becomes 3.
            if (this.pageStart + this.rowsVisible >= this.friendCount) {
                this.rowsVisible = this.friendCount - this.pageStart;
            }
        }
        // Must run after the page advance. Stepping past the last friend makes rowsVisible 0 for a
        // moment, and this block restores the first page. With 13 friends, pageStart 13 with selectedRow
        // 0 triggers it.
        if (this.pageStart + this.selectedRow == this.friendCount) {
            this.pageStart = 0;
            this.selectedRow = 0;
            this.rowsVisible = FriendListScreen.panelHeight / this.rowH;
            this.rowsVisible = ((this.rowsVisible > this.friendCount) ? this.friendCount : this.rowsVisible);
        }
        this.canvas.repaint();
    }

    @Override
    public final void softKeyLeft() {
        // Closing the input box neither sends nor clears its text. Otherwise the menu item list is
        // chosen for the selected friend and the menu is opened.
        if (this.msgMode || this.addNickMode) {
            this.msgMode = false;
            this.addNickMode = false;
            this.canvas.repaint();
            return;
        }
        if (this.friendCount > 0) {
            // pageStart + selectedRow is the selected friend's position in the whole list.
            // onAction and onMenuClosed use the same index.
            final PlayerData selected = this.gameState.friends[this.pageStart + this.selectedRow];
            // proposalMenuItems adds the proposal entry only when the selected friend's gender differs
            // from the player's, the friend's marital status is 0, and the player is not married.
            if (selected.getGender() != this.gameState.getPlayerScore() && selected.getMaritalStatus() == 0 && !this.married) {
                this.menu.setItems(this.proposalMenuItems);
            }
            else {
                this.menu.setItems(this.menuItems);
            }
        }
        else {
            this.menu.setItems(this.menuItems);
        }
        this.menuOpen = true;
        this.menu.setVisible(true);
        this.canvas.repaint();
    }

    @Override
    protected final void handleBack() {
    }

    @Override
    protected final void handleConfirm() {
        // While typing, the right key deletes one character. Otherwise it leaves the screen
        // through goToScene1.
        if (this.msgMode || this.addNickMode) {
            this.inputBox.backspace();
            this.canvas.repaint();
            return;
        }
        this.goToScene1();
    }

    @Override
    protected final void onDialogAnswer(final int answer) {
    }

    @Override
    protected final void onAction() {
        if (this.msgMode) {
            // Empty text does nothing and leaves the box open. A non-empty message goes as type 0
            // to the selected friend's name, and then the box closes.
            if (this.inputBox.text.toString().length() == 0) {
                return;
            }
            ProtocolSender.sendMsg(0, gameState.friends[this.pageStart + this.selectedRow].getName(), this.inputBox.text.toString());
            this.msgMode = false;
            this.canvas.repaint();
        }
        else {
            if (this.addNickMode) {
                final String nick = this.inputBox.text.toString();
                if (nick.length() == 0) {
                    return;
                }
                // An exact, case-sensitive match with the player's own name is refused locally and
                // never sent.
                if (nick.equals(this.gameState.myName)) {
                    statusMessage = "T\u00ean kh\u00f4ng h\u1ee3p l\u1ec7";
                    this.addNickMode = false;
                    this.canvas.repaint();
                    return;
                }
                // An add-friend request goes as type 7 with the entered nick. The reply arrives
                // later as an RMF line handled in onServerMessage.
                ProtocolSender.sendMsg(7, nick, "0");
                this.addNickMode = false;
                // waiting stays set until an RMF with code 0, 1 or 2, or an LF -1,
                // arrives.
                this.waiting = true;
                this.canvas.repaint();
            }
        }
    }

    @Override
    public final void onTextKey(final int keyCode) {
        // Keys reach the box only while it is enabled. Menu case 3 enables it before message
        // typing starts.
        if (this.inputBox.isEnabled()) {
            this.inputBox.onKey(keyCode);
        }
    }

    @Override
    protected final void onPointerClick(final int x, final int y) {
    }

    @Override
    public final void onPointerReleased(final int x, final int y) {
    }

    @Override
    public final void onPointerDragged(final int x, final int y) {
    }

    @Override
    public final void onServerMessage(final String[] tokens) {
        // The base class sees every line first, then this screen handles LF and RMF.
        super.onServerMessage(tokens);
        if (tokens[0].equals("LF")) {
            // The LF 1 header's tokens[2] is the entry count. lineIndex and pageStart restart at 0
            // so the entry lines that follow fill slots from the start, and rowsVisible is capped
            // at the new count.
            if (tokens[1].equals("1")) {
                this.lineIndex = 0;
                this.pageStart = 0;
                this.gameState.initSlots(Integer.parseInt(tokens[2]));
                this.friendCount = Integer.parseInt(tokens[2]);
                this.rowsVisible = FriendListScreen.panelHeight / this.rowH;
                this.rowsVisible = ((this.rowsVisible > this.friendCount) ? this.friendCount : this.rowsVisible);
                return;
            }
            if (tokens[1].equals("-1")) {
                // init reloads friendCount and hasRing from the filled list and puts the selection back
                // on row 0.
                this.init();
                this.waiting = false;
                this.chatMode = false;
                this.canvas.repaint();
                return;
            }
            // Any other LF line is one entry, so it needs at least seven tokens. Tokens 2, 4, 5
            // and 6 go through parseInt, and a non-numeric one throws NumberFormatException before
            // lineIndex moves on.
            this.gameState.addSlot(this.lineIndex, tokens[1], Integer.parseInt(tokens[2]), tokens[3], Integer.parseInt(tokens[4]), Integer.parseInt(tokens[5]), Integer.parseInt(tokens[6]));
            ++this.lineIndex;
        }
        // Codes other than 0, 1 and 2 only clear chatMode and leave waiting set.
        if (tokens[0].equals("RMF")) {
            final int code = Integer.parseInt(tokens[1]);
            this.chatMode = false;
            // Codes 0, 1 and 2 each set a status text that includes the nick in tokens[2].
            if (code == 0) {
                statusMessage = "nick " + tokens[2] + " khong ton tai";
                this.waiting = false;
                this.canvas.repaint();
                return;
            }
            if (code == 1) {
                statusMessage = "\u0110\u00e3 g\u1eedi tin nh\u1eafn k\u1ebft b\u1ea1n cho :" + tokens[2];
                this.waiting = false;
                this.canvas.repaint();
                return;
            }
            if (code == 2) {
                statusMessage = "B\u1ea1n \u0111\u00e3 k\u1ebft b\u1ea1n v\u1edbi :" + tokens[2];
                this.waiting = false;
                this.canvas.repaint();
            }
        }
    }

    @Override
    protected final void onMenuClosed() {
        // Cases follow the item order in menuItems and proposalMenuItems (delete, add, info, message,
        // propose). The items set in the constructor are replaced each time softKeyLeft opens the
        // menu.
        switch (this.menu.getSelectedIndex()) {
            // Delete sends the player's own name together with the selected friend's name. waiting
            // and chatMode stay set until an RMF or LF -1 line clears them.
            case 0: {
                if (this.friendCount == 0) {
                    statusMessage = "B\u1ea1n ch\u01b0a k\u1ebft b\u1ea1n v\u1edbi ai.";
                    this.canvas.repaint();
                    break;
                }
                ProtocolSender.sendDeleteFriend(this.gameState.myName, gameState.friends[this.pageStart + this.selectedRow].getName());
                this.waiting = true;
                this.chatMode = true;
                this.canvas.repaint();
                break;
            }
            // Adding a friend works even when the list is empty. The box is cleared and
            // addNickMode makes onAction send the typed nick.
            case 1: {
                this.inputBox.setText("");
                this.chatMode = true;
                statusMessage = "H\u00e3y nh\u1eadp nick b\u1ea1n mu\u1ed1n th\u00eam.";
                this.addNickMode = true;
                this.canvas.repaint();
                break;
            }
            // profileRequested is set with waiting while the server's profile answer is pending.
            // This case does not repaint; the repaint after the switch does.
            case 2: {
                if (this.friendCount == 0) {
                    statusMessage = "B\u1ea1n ch\u01b0a k\u1ebft b\u1ea1n v\u1edbi ai.";
                    this.canvas.repaint();
                    break;
                }
                ProtocolSender.sendInfo(gameState.friends[this.pageStart + this.selectedRow].getName());
                this.profileRequested = true;
                this.waiting = true;
                break;
            }
            case 3: {
                if (this.friendCount == 0) {
                    statusMessage = "B\u1ea1n ch\u01b0a k\u1ebft b\u1ea1n v\u1edbi ai.";
                    this.canvas.repaint();
                    break;
                }
                this.msgMode = true;
                this.inputBox.setEnabled(true);
                this.inputBox.setText("");
                this.canvas.repaint();
                break;
            }
            // Unlike the other cases, refusals here return early. This skips the setVisible(false)
            // after the switch, so only menuOpen is cleared.
            case 4: {
                this.menuOpen = false;
                if (this.friendCount == 0) {
                    statusMessage = "B\u1ea1n ch\u01b0a k\u1ebft b\u1ea1n v\u1edbi ai.";
                    this.canvas.repaint();
                    return;
                }
                // The pending-proposal check comes before the ring check, so a player with a
                // pending proposal sees that message even without a ring.
                if (this.gameState.dealt) {
                    statusMessage = "B\u1ea1n \u0111ang ch\u1edd tr\u1ea3 l\u1eddi c\u1ea7u h\u00f4n.";
                    this.canvas.repaint();
                    return;
                }
                if (!this.hasRing) {
                    statusMessage = "B\u1ea1n c\u1ea7n c\u00f3 nh\u1eabn \u0111\u1ec3 k\u1ebft h\u00f4n";
                    this.canvas.repaint();
                    return;
                }
                // Set before sending, so a second proposal is refused until dealt is
                // cleared.
                this.gameState.dealt = true;
                statusMessage = "L\u1eddi c\u1ea7u h\u00f4n c\u1ee7a b\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi \u0111i";
                // The proposal goes as message type 1 to the selected friend, with empty text.
                ProtocolSender.sendMsg(1, gameState.friends[this.pageStart + this.selectedRow].getName(), "");
                this.canvas.repaint();
                break;
            }
        }
        // Every case that ends with break reaches this point, which hides the menu and clears its
        // flag.
        this.menuOpen = false;
        this.menu.setVisible(false);
        this.canvas.repaint();
    }

    @Override
    public final void release() {
        // Drops the image, input box and menu list references, then resets gameState before the
        // base release runs.
        this.topBar = null;
        this.bottomBar = null;
        this.onlineIcon = null;
        this.offlineIcon = null;
        this.avatarImage = null;
        this.highlightImage = null;
        this.inputBox = null;
        this.menuItems = null;
        this.proposalMenuItems = null;
        this.gameState.reset();
        super.release();
    }
}
