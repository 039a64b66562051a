/*
 * Runs the game-selection screen: a grid of game tiles cut from one eight-frame icon strip, either
 * paged (six tiles, then two) or, when compactMode is set, a fixed five-tile layout. Key and
 * pointer handlers move selectedIndex, flip pages through togglePage, and open a tile by sending
 * the matching ProtocolSender request and setting waiting. onServerMessage first passes each
 * message to the base class, then gathers multi-row top and friend lists into gameState, counting
 * rows in playerCount and friendCount until an end row changes the scene. drawContent calls
 * drawSoftKeys first, so the tiles are painted over the bars and ticker.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ChooseGameScreen extends SocialScreen {
    /**
     * Absolute index of the first tile on the current page: 0 on the first page and 6 on the
     * second. It is added to selectedIndex to get the strip frame and the game number.
     */
    private int pageOffset;
    /**
     * Number of tiles on the current page, used as the exclusive end of the draw and hit-test
     * loops: 6 on page 0 and 2 on page 1, eight tiles in all.
     */
    private int pageSize;
    /**
     * Slot within the current page, counted row by row with three tiles to a row, so slot 4 is the
     * middle of the second row.
     */
    private int selectedIndex;
    /**
     * Current page, 0 or 1. It also picks the frame of the left page dot, and the right dot shows
     * the other frame.
     */
    private int pageSide;
    /**
     * Running slot index for TL and TR rows. It resets to 0 when the end row arrives.
     */
    private int playerCount;
    /**
     * Running slot index for LF rows. It resets on the start row.
     */
    private int friendCount;
    private Image topBarImage;
    private Image bottomBarImage;
    private Image lampImage;
    private Image gameIcon;
    private Image dotImage;
    /**
     * When true, drawContent and onAction use the fixed five-slot layout, and left and right keys
     * do not change page.
     */
    private boolean compactMode;
    private ScrollText newsTicker;
    /**
     * Last point seen by onPointerDragged. onPointerReleased compares it with the press point to
     * tell a tap from a swipe.
     */
    private int dragX;
    private int dragY;
    private boolean isDragging;
    /**
     * Point where the last press landed. It is the centre of the tap box and the origin of the
     * swipe direction.
     */
    private int pressX;
    private int pressY;

    public ChooseGameScreen(SceneCanvas sceneCanvas) {
        super(sceneCanvas);
        this.pageSize = 6;
        this.profileMode = false;
        // The pending status text is moved into this screen and cleared in gameState, so it is
        // shown only once.
        this.statusMessage = this.gameState.statusText;
        this.gameState.statusText = "";
        // Loading stops at the first IOException, so every image after the failing step stays
        // null.
        try {
            this.newsTicker = new ScrollText(1, -1);
            this.newsTicker.configure(this.gameState.lastMessage, 3, this.screenWidth, 5);
            // The news ticker runs for 10 seconds at a time.
            this.newsTicker.show(10000);
            this.newsTicker.setResetX(this.screenWidth);
            this.bottomBarImage = this.assets.getBottomBar();
            this.topBarImage = this.assets.getTopBar();
            this.lampImage = Util.loadImage("den_chum.png");
            this.gameIcon = Util.loadImage("icon_game.png");
            this.dotImage = Util.loadImage("dot.png");
        } catch (IOException ex) {
            return;
        }
    }

    public final void initLayout() {
        // The label order is the index order that onMenuClosed switches on.
        String[] menuLabels = {"Thông tin cá nhân", "Hộp thư", "Bạn bè", "Top đại gia", "Top cao thủ"};
        this.menu.setItems(menuLabels);
    }

    /**
     * Ticks any open text input. A visible news ticker moves on and hides the speech toast;
     * otherwise it starts again.
     */
    public final void updateComponents() {
        super.updateComponents();
        if (this.inputOpen) {
            this.chatInput.tick();
            this.canvas.repaint();
        }
        if (this.nameInputOpen) {
            this.childNameInput.tick();
            this.canvas.repaint();
        }
        if (this.newsTicker != null) {
            if (this.newsTicker.visible) {
                this.newsTicker.tick();
                this.toast.visible = false;
                this.canvas.repaint();
            } else {
                this.newsTicker.show(10000);
                this.canvas.repaint();
            }
        }
    }

    public final void drawContent(Graphics graphics2D) {
        drawSoftKeys(graphics2D);
        int gap;
        int startY;
        if (!this.compactMode) {
            // Each tile is one eighth of the strip. Three columns share four equal gaps: with
            // screenWidth 240 and tileWidth 48, the gap is (240-144)/4 = 24, so columns start at x
            // 24, 96 and 168.
            int tileWidth = this.gameIcon.getWidth() / 8;
            int tileHeight = this.gameIcon.getHeight();
            gap = (this.screenWidth - tileWidth * 3) / 4;
            startY = (this.screenHeight - tileHeight * 2) / 3;
            int rowY = startY;
            int colX = gap;
            // The loop starts at pageOffset % 6, which is 0 on both pages. Adding pageOffset gives
            // frames 0 to 5 on page 0 and frames 6 and 7 on page 1.
            for (int slot = this.pageOffset % 6; slot < this.pageSize; slot++) {
                if (slot % 3 == 0 && slot != 0) {
                    rowY += tileHeight + 30;
                    colX = gap;
                }
                Util.drawTile(graphics2D, this.gameIcon, colX, rowY, slot + this.pageOffset, 0, tileWidth, tileHeight);
                if (slot == this.selectedIndex) {
                    graphics2D.drawRoundRect(colX, rowY, tileWidth, tileHeight, 5, 5);
                }
                colX += gap + tileWidth;
            }
            // Page indicator dots, placed higher in portrait orientation
            if (this.pageSize < 8) {
                if (this.orientation == 0) {
                    Util.drawTile(graphics2D, this.dotImage, this.screenWidth / 2 - 10, this.screenHeight - this.bottomBarHeight - 15, this.pageSide, 0, this.dotImage.getWidth() / 2, this.dotImage.getHeight());
                    Util.drawTile(graphics2D, this.dotImage, this.screenWidth / 2 + 10, this.screenHeight - this.bottomBarHeight - 15, 1 - this.pageSide, 0, this.dotImage.getWidth() / 2, this.dotImage.getHeight());
                    return;
                } else {
                    Util.drawTile(graphics2D, this.dotImage, this.screenWidth / 2 - 10, this.screenHeight - this.bottomBarHeight + 5, this.pageSide, 0, this.dotImage.getWidth() / 2, this.dotImage.getHeight());
                    Util.drawTile(graphics2D, this.dotImage, this.screenWidth / 2 + 10, this.screenHeight - this.bottomBarHeight + 5, 1 - this.pageSide, 0, this.dotImage.getWidth() / 2, this.dotImage.getHeight());
                    return;
                }
            }
            return;
        }
        int tileWidth = this.gameIcon.getWidth() / 8;
        int tileHeight = this.gameIcon.getHeight();
        gap = (this.screenWidth - tileWidth * 3) / 4;
        startY = (this.screenHeight - tileHeight * 2) / 3;
        int rowY = startY;
        int colX = gap;
        // The compact layout always has five slots: three in the first row and two in the second.
        for (int slot = 0; slot < 5; slot++) {
            if (slot % 3 == 0 && slot != 0) {
                rowY += tileHeight + 30;
                colX = gap;
            }
            // Frame of the icon strip shown in each compact slot
            int frame;
            switch (slot) {
                case 0:
                    frame = 1;
                    break;
                case 1:
                    frame = 4;
                    break;
                case 2:
                    frame = 5;
                    break;
                case 3:
                    frame = 6;
                    break;
                default:
                    frame = 7;
                    break;
            }
            Util.drawTile(graphics2D, this.gameIcon, colX, rowY, frame, 0, tileWidth, tileHeight);
            if (slot == this.selectedIndex) {
                graphics2D.drawRoundRect(colX, rowY, tileWidth, tileHeight, 5, 5);
            }
            colX += gap + tileWidth;
        }
    }

    protected final void drawSoftKeys(Graphics graphics2D) {
        // startX centres one lamp. The two others are shifted by half a lamp width to each side,
        // so the three copies overlap.
        int startX = this.screenWidth / 2 - this.lampImage.getWidth() / 2;
        graphics2D.drawImage(this.lampImage, startX, 23, 0);
        graphics2D.drawImage(this.lampImage, startX - this.lampImage.getWidth() / 2, 23, 0);
        graphics2D.drawImage(this.lampImage, startX + this.lampImage.getWidth() / 2, 23, 0);
        graphics2D.drawImage(this.topBarImage, 0, 0, 0);
        graphics2D.drawImage(this.bottomBarImage, 0, this.screenHeight - this.bottomBarImage.getHeight(), 0);
        FontRenderer.drawText(graphics2D, "Chọn Game", -16777216, -256, this.screenWidth / 2 - 35, 5);
        // Soft-key labels follow the open input. Without chat or name input, the base class draws
        // its own keys.
        if (this.inputOpen) {
            FontRenderer.drawText(graphics2D, "Đóng", -16777216, -1, 5, this.screenHeight - 25);
            FontRenderer.drawText(graphics2D, "Xóa", -16777216, -1, this.screenWidth - 40, this.screenHeight - 25);
            FontRenderer.drawText(graphics2D, "Gửi", -16777216, -1, this.screenWidth / 2 - 15, this.screenHeight - 25);
        } else if (this.nameInputOpen) {
            FontRenderer.drawText(graphics2D, "Xóa", -16777216, -1, this.screenWidth - 40, this.screenHeight - 25);
            FontRenderer.drawText(graphics2D, "Ok", -16777216, -1, this.screenWidth / 2 - 15, this.screenHeight - 25);
        } else {
            super.drawSoftKeys(graphics2D);
        }
        // Drawn last so the news ticker sits above the bars and labels.
        if (this.newsTicker != null && this.newsTicker.visible) {
            this.newsTicker.paintIfVisible(graphics2D);
        }
    }

    public final void onLeftKey() {
        // In the top-up list in orientation 1, left and right jump between the two columns:
        // menuIndex values below 3 go to 3, and all others go to 0.
        if (this.topUpOpen && this.orientation == 1) {
            this.menuIndex = this.menuIndex < 3 ? 3 : 0;
            this.canvas.repaint();
            return;
        }
        if (this.messageListOpen) {
            return;
        }
        if (this.familyOpen) {
            prevTab();
            return;
        }
        // Moving left off the start of a row ends at slot 0 and, when paged, flips the page. From
        // 0 the index reaches -1, and from 3 it reaches 2; both reset to 0.
        this.selectedIndex--;
        if (this.selectedIndex == 2 || this.selectedIndex < 0) {
            this.selectedIndex += 3;
            this.selectedIndex = 0;
            if (this.pageSize < 8 && !this.compactMode) {
                togglePage();
            }
        }
        this.canvas.repaint();
    }

    public final void onRightKey() {
        if (this.topUpOpen && this.orientation == 1) {
            this.menuIndex = this.menuIndex < 3 ? 3 : 0;
            this.canvas.repaint();
            return;
        }
        if (this.messageListOpen) {
            return;
        }
        if (this.familyOpen) {
            nextTab();
            return;
        }
        this.selectedIndex++;
        // The selection wraps after column 2 (index 3 or 6) or when it passes the last of the
        // eight tiles. Example: on page 1, slot 1 becomes 2, and 6 + 2 = 8, so it resets to 0 and
        // flips back to page 0.
        if (this.selectedIndex % 3 == 0 || this.pageOffset + this.selectedIndex == 8) {
            this.selectedIndex = 0;
            if (!this.compactMode) {
                togglePage();
            }
        }
        this.canvas.repaint();
    }

    protected final void moveUp() {
        // Moving up past the top row wraps by one page length and is clamped at 0. On page 0, slot
        // 1 becomes -2 and then 4; on page 1, slot 1 becomes -2 and then 0.
        this.selectedIndex -= 3;
        if (this.selectedIndex < 0) {
            this.selectedIndex += this.pageSize;
            if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
            }
        }
        this.canvas.repaint();
    }

    protected final void moveDown() {
        // Moving down past the last row wraps by one page length and is clamped to the last slot.
        // On page 0, slot 4 becomes 7 and then 1; on page 1, slot 1 becomes 4, then 2, then 1.
        this.selectedIndex += 3;
        if (this.selectedIndex >= this.pageSize) {
            this.selectedIndex -= this.pageSize;
            if (this.selectedIndex >= this.pageSize) {
                this.selectedIndex = this.pageSize - 1;
            }
        }
        this.canvas.repaint();
    }

    protected final void handleBack() {
    }

    protected final void handleConfirm() {
        openShop();
        this.canvas.repaint();
    }

    /**
     * Asks for the own items with profileMode off, so the MYI reply opens the avatar shop.
     */
    private void openShop() {
        this.profileMode = false;
        this.waiting = true;
        ProtocolSender.sendMyItems();
    }

    protected final void onAction() {
        if (!this.compactMode) {
            openSelectedTile();
        } else {
            // Each compact slot runs the same action as the paged tile whose frame it shows: frame
            // 1 is lucky coin, frames 4 and 5 are games 4 and 5, frame 6 is the info request and
            // frame 7 is top-up.
            switch (this.selectedIndex) {
                case 0:
                    this.waiting = true;
                    this.canvas.switchToLuckyCoin();
                    break;
                case 1:
                    this.waiting = true;
                    ProtocolSender.requestGame(4);
                    this.canvas.repaint();
                    break;
                case 2:
                    this.waiting = true;
                    ProtocolSender.requestGame(5);
                    break;
                case 3:
                    this.waiting = true;
                    ProtocolSender.sendInfoRequest();
                    this.profileRequested = true;
                    this.waiting = true;
                    this.canvas.repaint();
                    break;
                case 4:
                    this.menuIndex = 0;
                    this.topUpOpen = true;
                    this.canvas.repaint();
                    break;
                default:
                    break;
            }
        }
        this.canvas.repaint();
    }

    private void togglePage() {
        // Flips between the six-tile page starting at 0 and the two-tile page starting at 6.
        // selectedIndex is left unchanged, so callers set it first.
        this.pageSide = 1 - this.pageSide;
        if (this.pageSide == 0) {
            this.pageSize = 6;
            this.pageOffset = 0;
        } else {
            this.pageSize = 2;
            this.pageOffset = 6;
        }
        this.canvas.repaint();
    }

    protected final void onMenuClosed() {
        if (this.messageListOpen) {
            onMessageMenuSelect();
        } else if (this.familyOpen) {
            onFamilyMenuSelect();
        } else {
            this.menuOpen = false;
            this.canvas.repaint();
            // Menu indexes follow the label order set in initLayout.
            switch (this.menu.getSelectedIndex()) {
                case 0:
                    requestProfile();
                    break;
                case 1:
                    openMessages();
                    break;
                case 2:
                    // The friends entry requests items, info and the friend list together.
                    // profileMode is set so that the MYI reply does not switch to the shop scene.
                    ProtocolSender.sendMyItems();
                    ProtocolSender.sendInfoRequest();
                    ProtocolSender.sendListFriends();
                    this.profileMode = true;
                    this.waiting = true;
                    this.canvas.repaint();
                    break;
                case 3:
                    ProtocolSender.requestTopRich();
                    this.waiting = true;
                    this.canvas.repaint();
                    break;
                case 4:
                    ProtocolSender.requestTopPlayers();
                    this.waiting = true;
                    break;
                default:
                    break;
            }
        }
    }

    private void openSelectedTile() {
        // The absolute tile index is stored in gameState before the request goes out. Tiles 0 to 5
        // start a game or lucky coin, 6 asks for info, and 7 opens the top-up list without a
        // server call.
        this.gameState.setState(this.selectedIndex + this.pageOffset);
        switch (this.selectedIndex + this.pageOffset) {
            case 0:
                this.waiting = true;
                ProtocolSender.requestGame(0);
                break;
            case 1:
                this.waiting = true;
                this.canvas.switchToLuckyCoin();
                break;
            case 2:
                this.waiting = true;
                ProtocolSender.requestGame(2);
                break;
            case 3:
                this.waiting = true;
                ProtocolSender.requestGame(3);
                break;
            case 4:
                this.waiting = true;
                ProtocolSender.requestGame(4);
                break;
            case 5:
                this.waiting = true;
                ProtocolSender.requestGame(5);
                this.canvas.repaint();
                break;
            case 6:
                this.waiting = true;
                ProtocolSender.sendInfoRequest();
                this.profileRequested = true;
                this.waiting = true;
                this.canvas.repaint();
                break;
            case 7:
                this.menuIndex = 0;
                this.topUpOpen = true;
                this.canvas.repaint();
                break;
            default:
                break;
        }
    }

    public final void onTextKey(int keyCode) {
        // The checks are independent, so every open input, including a visible popup, receives the
        // same key.
        if (this.inputOpen) {
            this.chatInput.onKey(keyCode);
            this.canvas.repaint();
        }
        if (this.nameInputOpen) {
            this.childNameInput.onKey(keyCode);
            this.canvas.repaint();
        }
        if (this.popup != null && this.popup.visible) {
            this.popup.handleKey(keyCode);
            this.canvas.repaint();
        }
    }

    /**
     * Records the press point and clears the drag flag; the drag handler sets the flag again.
     */
    protected final void onPointerClick(int x, int y) {
        this.isDragging = false;
        this.pressX = x;
        this.pressY = y;
    }

    public final void onPointerReleased(int x, int y) {
        // A drag that ends near the press point counts as a tap
        if (this.pressX - 8 < this.dragX && this.dragX < this.pressX + 8 && this.pressY - 8 < this.dragY && this.dragY < this.pressY + 8) {
            this.isDragging = false;
        }
        // A swipe acts like a left or right key, chosen by the sign of the horizontal travel from
        // press to release. Zero travel does nothing.
        if (this.isDragging) {
            if (x - this.pressX < 0) {
                onLeftKey();
            } else if (x - this.pressX > 0) {
                onRightKey();
            }
        } else {
            int row;
            int slotWidth;
            int slotHeight;
            int slot;
            int rowStartY;
            int gap;
            int startY;
            // While the top-up list is open, every tap runs confirmTopUp, whichever band it hits.
            if (this.topUpOpen) {
                row = y;
                // Top-up rows are 30-pixel bands starting at y 65. A y exactly on a boundary (95,
                // 125, …) matches no band and keeps the previous menuIndex, but confirmTopUp
                // still runs.
                if (65 < row && row < 95) {
                    this.menuIndex = 0;
                } else if (95 < row && row < 125) {
                    this.menuIndex = 1;
                } else if (125 < row && row < 155) {
                    this.menuIndex = 2;
                } else if (155 < row && row < 185) {
                    this.menuIndex = 3;
                } else if (185 < row && row < 215) {
                    this.menuIndex = 4;
                } else if (215 < row && row < 245) {
                    this.menuIndex = 5;
                } else if (245 < row && row < 275) {
                    this.menuIndex = 5;
                }
                confirmTopUp();
                return;
            }
            row = y;
            // Repeats the paged tile geometry from drawContent. Each tile's hit box is grown by 10
            // pixels on every side, so a 48x48 tile at (24,60) accepts taps from (14,50) to
            // (92,128).
            slotWidth = this.gameIcon.getWidth() / 8;
            slotHeight = this.gameIcon.getHeight();
            gap = (this.screenWidth - slotWidth * 3) / 4;
            startY = (this.screenHeight - slotHeight * 2) / 3;
            rowStartY = startY;
            int colX = gap;
            for (slot = this.pageOffset % 6; slot < this.pageSize; slot++) {
                if (slot % 3 == 0 && slot != 0) {
                    rowStartY += slotHeight + 30;
                    colX = gap;
                }
                if (SocialScreen.isInside(colX - 10, rowStartY - 10, slotWidth + 20, slotHeight + 20, x, y)) {
                    this.selectedIndex = slot;
                    this.openSelectedTile();
                    this.canvas.repaint();
                    return;
                }
                colX += gap + slotWidth;
            }
        }
    }

    public final void onPointerDragged(int x, int y) {
        this.dragX = x;
        this.dragY = y;
        this.isDragging = true;
    }

    public final void onServerMessage(String[] tokens) {
        super.onServerMessage(tokens);
        // GA stores the limits from the whole token array and leaves for scene 2.
        if (tokens[0].equals("GA")) {
            this.gameState.setLimits(tokens);
            goToScene2();
        } else if (tokens[0].equals("TL")) {
            // TL and TR lists arrive as a start row "1", then one row per player, then an end row
            // "-1". The end row passes the row count to setBonus and opens scene 9.
            if (tokens[1].equals("1")) {
                this.gameState.setRoundState(1);
                this.gameState.ensureSlots();
            } else if (tokens[1].equals("-1")) {
                this.gameState.setBonus(this.playerCount);
                this.playerCount = 0;
                goToScene9();
            } else {
                // TL rows put tokens[3] in the third PlayerData argument, and TR rows put it in
                // the second.
                PlayerData entry = new PlayerData(tokens[1], 0, Integer.parseInt(tokens[3]));
                this.gameState.setSlot(this.playerCount, entry);
                ++this.playerCount;
            }
        } else if (tokens[0].equals("TR")) {
            if (tokens[1].equals("1")) {
                this.gameState.setRoundState(0);
                this.gameState.ensureSlots();
            } else if (tokens[1].equals("-1")) {
                this.gameState.setBonus(this.playerCount);
                this.playerCount = 0;
                goToScene9();
            } else {
                PlayerData entry = new PlayerData(tokens[1], Integer.parseInt(tokens[3]), 0);
                this.gameState.setSlot(this.playerCount, entry);
                ++this.playerCount;
            }
        } else if (tokens[0].equals("LF")) {
            // The start row carries the expected count in tokens[2] and resets friendCount, so a
            // repeated list overwrites from slot 0.
            if (tokens[1].equals("1")) {
                this.friendCount = 0;
                this.gameState.initSlots(Integer.parseInt(tokens[2]));
            } else if (tokens[1].equals("-1")) {
                this.canvas.changeScene(10);
                this.profileMode = false;
            } else {
                this.gameState.addSlot(this.friendCount, tokens[1], Integer.parseInt(tokens[2]), tokens[3], Integer.parseInt(tokens[4]), Integer.parseInt(tokens[5]), Integer.parseInt(tokens[6]));
                ++this.friendCount;
            }
        }
        // MO, ITEM and MYI are checked separately from the list tags above, so they run after
        // them.
        if (tokens[0].equals("MO")) {
            this.gameState.setBank(Integer.parseInt(tokens[1]));
        }
        if (tokens[0].equals("ITEM")) {
            this.gameState.setItems(tokens);
        }
        if (tokens[0].equals("MYI")) {
            this.gameState.setTypes(tokens);
            // With profileMode off, the item list opens the shop scene 12. With it on, the data is
            // only stored for the friends or profile flow.
            if (!this.profileMode) {
                this.canvas.changeScene(12);
            }
        }
    }

    public final void release() {
        // The images are dropped before the base class releases its own resources.
        this.topBarImage = null;
        this.bottomBarImage = null;
        this.lampImage = null;
        this.gameIcon = null;
        this.dotImage = null;
        super.release();
    }

    protected final void onDialogAnswer(int answer) {
        // Dialog answers matter here only while the message list is open.
        if (this.messageListOpen) {
            answerRequest(answer);
        }
    }

    public final void onPoundKey() {
        // The pound key deletes through the popup's input box, and only while the popup is
        // visible.
        if (this.popup != null && this.popup.visible) {
            this.popup.clearInput();
            this.canvas.repaint();
        }
    }
}
