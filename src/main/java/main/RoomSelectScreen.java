/*
 * Shows a scrollable list of ten rooms for the current game type, grouped under three headings,
 * and lets the player pick one by keypad or touch. drawContent lays out the rows starting at
 * scrollIndex and records the highlighted row's bounds, which moveUp and moveDown then use to
 * decide when to scroll. onPointerReleased repeats the same layout arithmetic to map a tap to a
 * room. Choosing a room sends a request and sets waiting; onServerMessage then either moves to the
 * table scene on "SE" or clears waiting with a status message on "FULL" or "NSE". A drag only
 * queues a scroll direction, which updateComponents applies over later frames.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoomSelectScreen extends SocialScreen
{

    /**
     * Menu entries map by position to the cases in onMenuClosed, so their order must stay in step.
     */
    public final void initLayout()
    {
		menu.setItems(new String[] {
			"Th\u00F4ng tin c\u00E1 nh\u00E2n", "H\u1ED9p th\u01B0", "Loa"
		});
    }

    /**
     * Runs every frame after the base update and applies a scroll queued by onPointerDragged one
     * row at a time on even frame ticks, so each swipe moves the list by exactly two rows.
     */
    public final void updateComponents()
    {
		super.updateComponents();
        if(scrollDirection != 0 && frameTick % 2 == 0)
        {
            scrollIndex += scrollDirection;
            scrollSteps++;
            // For example, scrollDirection 1 from scrollIndex 3 gives 4, then 5, and then the
            // direction is reset to idle.
            if(scrollSteps == 2)
            {
                scrollSteps = 0;
                scrollDirection = 0;
            }
			canvas.repaint();
        }
    }

    public RoomSelectScreen(SceneCanvas sceneCanvas)
    {
		super(sceneCanvas);
        highlightShown = true;
        // The state value picks the heading: 0 and 5 share one title, and any unlisted value
        // leaves the title empty.
        gameType = gameState.getState();
        String gameName;
        switch(gameType)
        {
        case 0:
        case 5:
            gameName = "Ph\u1ECFm";
            break;

        case 1:
            gameName = "X\350ng";
            break;

        case 2:
            gameName = "Ti\u1EBFn l\u00EAn";
            break;

        case 3:
            gameName = "Ba cay";
            break;

        case 4:
            gameName = "C\u1EDD vua";
            break;

        default:
            gameName = "";
            break;
        }
        title = gameName;
        // This fixed value is shown as the upper figure of every room's "limit-roomCapacity" label.
        roomCapacity = 160;
        try {
			topBarImage = assets.getTopBar();
	        footerImage = assets.getBottomBar();
            roomIcon = Util.loadImage("room_icon.png");
            // The 50-pixel height matches the row height used by drawContent and onPointerReleased.
            rowImage = Util.createSolidImage(0x80000000, screenWidth, 50);
            selectedRowImage = Util.createSolidImage(-1308622848, screenWidth, 50);
            levelIcons = Util.loadImage("full6.png");
        } catch (IOException ioexception) { }
    }

    /**
     * The selection stops at room 0 rather than wrapping. The list scrolls up one row only when
     * the highlighted row's recorded top is within 50 pixels of the top bar, and not when the
     * selection was already at room 0.
     */
    protected final void moveUp()
    {
            selectedRoom--;
            if(selectionTop - 50 <= topBarImage.getHeight() && selectedRoom != -1)
                scrollIndex--;
            if(selectedRoom < 0)
                selectedRoom = 0;
			canvas.repaint();
    }

    /**
     * Scrolls when the row after the selection would pass the footer. Stepping past the tenth room
     * wraps to room 0 and resets the scroll to the top.
     */
    protected final void moveDown()
    {
            selectedRoom++;
            if(selectionBottom + 50 > screenHeight - footerImage.getHeight())
                scrollIndex++;
            if(selectedRoom == 10)
            {
                selectedRoom = 0;
                scrollIndex = 0;
            }
			canvas.repaint();
    }

    public final void drawContent(Graphics g)
    {
            byte margin = 10;
            // Each room takes 50 pixels, made of a 10-pixel gap and a 40-pixel body. The first
            // heading adds 20 pixels and later headings add 30. With a top bar of height h, room 0
            // is drawn from h+31, its lower separator is at h+80, and room 1 starts at h+81.
            int y = topBarImage.getHeight() + margin;
            // moveUp can push scrollIndex below zero, so it is clamped before drawing.
            if(scrollIndex < 0)
                scrollIndex = 0;
            // Headings sit before rooms 0, 5 and 8, so they split the rooms into 0–4, 5–7 and 8–9.
            // A heading whose room is scrolled past is not drawn.
            for(int room = scrollIndex; room < 10; room++)
            {
                if(room == 0)
                {
                    FontRenderer.drawText(g, "Khu t\u1EADp s\u1EF1", -16777216, -1, 10, y + 0);
                    y += 20;
                    g.setColor(14198272);
                    g.fillRect(0, y + 0, screenWidth, 1);
                }
                if(room == 5)
                {
                    y += 10;
                    FontRenderer.drawText(g, "Khu nghi\u1EC7p d\u01B0", -16777216, -1, 10, y + 0);
                    y += 20;
                    g.setColor(14198272);
                    g.fillRect(0, y + 0, screenWidth, 1);
                }
                if(room == 8)
                {
                    y += 10;
                    FontRenderer.drawText(g, "Khu chuy\u00EAn nghi\u1EC7p", -16777216, -1, 10, y + 0);
                    y += 20;
                    g.setColor(14198272);
                    g.fillRect(0, y + 0, screenWidth, 1);
                }
                if(room == selectedRoom && highlightShown)
                    g.drawImage(selectedRowImage, 0, y + 0 + 1, 0);
                else
                    g.drawImage(rowImage, 0, y + 0 + 1, 0);
                y += 10;
                g.drawImage(roomIcon, 10, y + 0, 0);
                FontRenderer.drawText(g, (new StringBuffer()).append("Ph\362ng ").append(room + 1).toString(), -16777216, -1, 50, y + 0 + 5);
                // gameState.limits must hold at least ten entries, because room runs up to 9.
                FontRenderer.drawText(g, (new StringBuffer()).append(gameState.limits[room]).append("-").append(roomCapacity).toString(), -16777216, -1, screenWidth - 45, y + 0 + 20);
                // Each frame is one sixth of the strip's width, and the frame is chosen from the
                // same value shown in the label.
                Util.drawTile(g, levelIcons, screenWidth - 40, y + 0 + 5, getLevelTileIndex(gameState.limits[room]), 0, levelIcons.getWidth() / 6, levelIcons.getHeight());
                y += 40;
                g.setColor(14198272);
                g.fillRect(0, y + 0, screenWidth, 1);
                // The selected row gets white lines at its top and bottom edges. Its recorded
                // bounds span from the row's top to 50 pixels below its bottom edge.
                if(room == selectedRoom && highlightShown)
                {
                    g.setColor(0xffffff);
                    g.fillRect(0, y + 0 - 50, screenWidth - 1, 1);
                    g.fillRect(0, (y + 0 - 50) + 50, screenWidth - 1, 1);
                    // These bounds are recorded only while drawing, so moveUp and moveDown act on the
                    // last painted layout.
                    selectionTop = y - 50;
                    selectionBottom = y + 50;
                }
            }
    
            drawSoftKeys(g);
    }

    protected final void onKeyReleased(int keyCode)
    {
    }

    /**
     * Text keys feed speech input only while chat is open and are otherwise ignored.
     */
    public final void onTextKey(int keyCode)
    {
            if(chatOpen)
    			addSpeechKey(keyCode);
    }

    /**
     * drawContent calls this last, so the bars and labels paint over any rows that scroll beneath
     * them. While chat is open, the message soft keys replace the three labels at the left, centre
     * and right.
     */
    protected final void drawSoftKeys(Graphics g)
    {
        g.drawImage(topBarImage, 0, 0, 0);
        g.drawImage(footerImage, 0, screenHeight - footerImage.getHeight(), 0);
        FontRenderer.drawText(g, title, -16777216, -256, screenWidth / 2 - FontRenderer.measureText(title) / 2, 5);
        if(chatOpen)
		{
            drawMessageSoftKeys(g);
		}
        else
        {
            FontRenderer.drawText(g, "Menu", -16777216, -1, 5, screenHeight - 25);
            FontRenderer.drawText(g, "V\340o", -16777216, -1, screenWidth / 2 - 15, screenHeight - 25);
            FontRenderer.drawText(g, "Tho\341t", -16777216, -1, screenWidth - 40, screenHeight - 25);
			return;
            
        }
    }

    /**
     * dragStartY is the reference point for the 10-pixel thresholds in onPointerDragged.
     */
    protected final void onPointerClick(int x, int y)
    {
            dragging = true;
            // Touch input hides the keypad highlight, since drawContent draws it only while
            // highlightShown is set.
            highlightShown = false;
            dragStartY = y;
    }

    /**
     * Only a press that never became a drag counts as a tap. A tap both selects the room under it
     * and enters it through onAction.
     */
    public final void onPointerReleased(int x, int y)
    {
            if(dragging)
            {
                byte margin = 10;
                // This mirrors the offsets in drawContent so that a tap selects the row drawn under it.
                int rowBottom = topBarImage.getHeight() + margin;
                if(scrollIndex < 0)
                    scrollIndex = 0;
                for(int room = scrollIndex; room < 10; room++)
                {
                    // Room 0 adds 20 and rooms 5 and 8 add 30, matching the heading heights. For
                    // room 0 this gives rowBottom h+80 and a hit band from h+30 to h+80, which
                    // covers the drawn row.
                    if(room == 0)
                        rowBottom += 20;
                    if(room == 5 || room == 8)
                        rowBottom += 30;
                    rowBottom += 50;
                    if(SocialScreen.isInside(0, rowBottom + 0 - 50, screenWidth - 1, 50, x, y))
                    {
                        selectedRoom = room;
						onAction();
						return;
                    }
                }
            }
    }

    /**
     * Moving more than 10 pixels from the press ends tap mode, so the release will not select a
     * room, and queues a two-row scroll. A finger moving up scrolls toward later rooms, and one
     * moving down scrolls toward earlier rooms. Any negative index this leaves behind is clamped
     * in drawContent.
     */
    public final void onPointerDragged(int x, int y)
    {
            if(y - dragStartY < -10 && dragging)
            {
                dragging = false;
                if(scrollIndex <= 6)
                    scrollDirection = 1;
            } else
            if(y - dragStartY > 10 && dragging)
            {
                dragging = false;
                if(scrollIndex >= 0)
                    scrollDirection = -1;
            }
    }

    /**
     * The base class sees every message first. After that, this screen acts on the tag in
     * tokens[0] and ignores "ISPLAY".
     */
    public final void onServerMessage(String[] tokens)
    {
        super.onServerMessage(tokens);
        if(tokens[0].equals("SM"))
        {
            gameState.setItemIds(tokens);
            return;
        }
        if(tokens[0].equals("ISPLAY"))
            return;
        if(tokens[0].equals("SE"))
        {
            gameState.setItemSlots(tokens);
            // The room index is stored before goToScene3 so the table screen sees which room was
            // entered.
            gameState.setRoomIndex(selectedRoom);
            goToScene3();
            canvas.repaint();
            return;
        }
        if(tokens[0].equals("RGA"))
        {
            // "RGA" marks the screen busy and leaves for scene 1.
            busy = true;
            goToScene1();
            return;
        }
        if(tokens[0].equals("PASS"))
        {
            gameState.setTokens(tokens);
            return;
        }
        if(tokens[0].equals("US"))
        {
            gameState.setMaxBets(tokens);
            return;
        }
        if(tokens[0].equals("FULL"))
        {
            statusMessage = "Ph\u00F2ng \u0111\u00E3 \u0111\u1EE7 ng\u01B0\u1EDDi ch\u01A1i";
            // These replies end the wait started by onAction without leaving this screen.
            waiting = false;
            canvas.repaint();
            return;
        }
        if(tokens[0].equals("NSE"))
        {
            // tokens[1] is inserted unchanged as the amount the player needs.
            statusMessage = (new StringBuffer()).append("B\u1EA1n c\u1EA7n ").append(tokens[1]).append(" xu \u0111\u1EC3 v\u00E0o ph\u00F2ng n\u00E0y.").toString();
            waiting = false;
            canvas.repaint();
            return;
        }
    }

    protected final void handleBack()
    {
    }

    protected final void onDialogAnswer(int answer)
    {
    }

    /**
     * Sets waiting until the server replies to the back request.
     */
    protected final void handleConfirm()
    {
            ProtocolSender.sendBackToGames();
            waiting = true;
			canvas.repaint();
    }

    /**
     * Sends the 0-based room index. The wait ends when a "SE", "FULL" or "NSE" reply arrives.
     */
    protected final void onAction()
    {
            ProtocolSender.sendSelectRoom(selectedRoom);
			waiting = true;
			canvas.repaint();
    }

    // Frame of the six-frame level strip for a room's value.
    private int getLevelTileIndex(int players)
    {
        if(players != 0)
        {
            if(players >= 0 && players < 32)
                return 1;
            if(32 <= players && players < 64)
                return 2;
            if(64 <= players && players < 95)
                return 3;
            if(96 <= players && players < 127)
                return 4;
            if(128 <= players && players < 159)
                return 5;
        }
        return 0;
    }

    /**
     * While the message list is open, the selection belongs to that list. Otherwise the menu
     * closes and the index is dispatched in initLayout's order.
     */
    protected final void onMenuClosed()
    {
            if(messageListOpen)
            {
                onMessageMenuSelect();
                return;
            }
            menuOpen = false;
			canvas.repaint();
            switch(menu.getSelectedIndex())
            {
            case 0:
				requestProfile();
                break;

            case 1:
				openMessages();
                break;

            case 2:
				openSpeech();
                break;

            }
    }

    private Image rowImage;
    private Image topBarImage;
    private int gameType;
    private int roomCapacity;
    private Image footerImage;
    /**
     * Starts true and is cleared by the first touch, after which no row is drawn as highlighted.
     */
    private boolean highlightShown;
    private Image roomIcon;
    private Image selectedRowImage;
    private Image levelIcons;
    /**
     * Counts the moves made in the current queued scroll and resets to 0 after two.
     */
    private int scrollSteps;
    /**
     * The index of the first room drawn. It may briefly go negative after moveUp or a downward
     * drag until drawContent or onPointerReleased clamps it.
     */
    private int scrollIndex;
    /**
     * +1 scrolls toward later rooms, −1 toward earlier ones, and 0 means no scroll is pending.
     */
    private int scrollDirection;
    private int selectionTop;
    private int dragStartY;
    private boolean dragging;
    /**
     * The 0-based index of the highlighted room, kept in 0–9 by moveUp and moveDown.
     */
    private int selectedRoom;
    private int selectionBottom;
    private String title;

    /**
     * Clears the room limits held in gameState as well as this screen's image references before
     * the base release.
     */
    public final void release()
    {
        title = null;
        topBarImage = null;
        footerImage = null;
        roomIcon = null;
        selectedRowImage = null;
        rowImage = null;
        gameState.clearLimits();
        super.release();
    }

    public final void onPoundKey()
    {
    }

    /**
     * Switches tabs only when the family view is open and the message list is closed; otherwise
     * the key does nothing.
     */
    public final void onLeftKey()
    {
        if(messageListOpen)
            return;
        if(familyOpen)
		{
            prevTab();
			canvas.repaint();
			return;
		}
    }

    /**
     * Mirrors onLeftKey, moving to the next tab instead.
     */
    public final void onRightKey()
    {
        if(messageListOpen)
            return;
        if(familyOpen)
		{
            nextTab();
			canvas.repaint();
			return;
		}
    }

}
