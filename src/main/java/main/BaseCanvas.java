/*
 * Runs the shared table screen for up to four seats. It places a seat anchor at each screen edge,
 * shows per-seat speech bubbles and toasts, runs the chat entry box, a one-second countdown and a
 * row of selectable item slots, and routes keys and pointer gestures to them. Subclasses supply
 * onUpdate, onSecond, drawExtras, onConfirm and the soft-key handlers. updateComponents calls
 * onUpdate every frame and onSecond once per elapsed second, and drawContent paints drawExtras
 * first so bubbles, chat entry and toasts sit on top. viewLocked, set by onViewId, makes the
 * screen watch-only: slot moves and chat entry are ignored, and the action key asks to join
 * instead.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends SocialScreen {

    /**
     * Seat anchor coordinates indexed by seat 0 to 3, used by showBubble and showToast as well as
     * for avatars.
     */
    protected int[]     slotX;
    protected int[]     slotY;
	/**
	 * Number of entries of slots in use; layoutSlots, swapSlots and the left/right handlers treat
	 * it as the wrap point for slot indices.
	 */
	protected int    slotCount;
	protected boolean   joinAccepted;

    protected boolean   viewLocked;
	protected boolean   canJoin;

    /**
     * Bounds which bubbles hideBubbles clears and which view ids onViewId treats as seats.
     */
    protected int       playerCount;
    protected int       playingCount;
    protected int       mySeat;
    protected int       viewId;

	protected int       baseY;
	protected int       itemY;

    protected int       itemWidth;
    protected int       currentSlot;
    protected int       spareY;

    protected Image             frameImage;  
    protected Image             newAvatarImage;
    protected MovingImage[]     slots;

    protected int   spareCounter;
    protected int   cardHeight;
    protected int   currentTurn;
    protected boolean gameFinished;

    protected boolean   timerPaused;

    protected int       sceneState;

	protected int       secondsLeft;
	protected long      lastSecondMillis;

	protected ChatBox   chatBox;

    protected int       avatarHalfHeight;
    protected int       avatarFrameWidth;

    private LabelButton[] bubbles;
    private ScrollText[]  toasts;

    /**
     * Flips sign every tenth frame in updateComponents, so it alternates between -5 and 5.
     */
    protected int       cursorPhase = -5;
    /**
     * Press point recorded by onPointerClick and compared against by the drag and release
     * handlers.
     */
    private int         dragStartX;
    private int         dragStartY;
    private boolean     dragging;

    /**
     * Every image and widget is built inside one try block, so an IOException from any load leaves
     * it and every later field in the block null.
     */
    public BaseCanvas(SceneCanvas owner) {
        super(owner);
        bottomBarHeight = 20;
        bottomBarY      = screenHeight - bottomBarHeight;
        try {
            newAvatarImage = Util.loadImage("new_avatar.png");
            frameImage = assets.getFrameImage();
            chatBox = assets.createChatBox(hasNumericKeys);
            bubbles = assets.createBubbles();
            
            toasts = new ScrollText[4];
            for (int i = 0; i < 4; i++) {
                toasts[i] = new ScrollText(2, 0xFFFFFF00);
            }

            // The avatar sheet is read as 11 frames across and two rows down: a 352 by 80 sheet
            // gives 32-pixel frames and a half height of 40.
            avatarFrameWidth = newAvatarImage.getWidth() / 11;
            avatarHalfHeight = newAvatarImage.getHeight() / 2;

            // seat anchors: 0 bottom, 1 right, 2 top, 3 left
            slotX     = new int[4];
            // On a 240-pixel-wide screen with 32-pixel frames, seat 0 sits at x 104 and seat 1 at
            // 198; seats 0 and 2 share x, seats 1 and 3 share y.
            slotX[0]  = screenWidth / 2 - avatarFrameWidth / 2;
            slotX[3]  = 10;
            slotX[2]  = slotX[0];
            slotX[1]  = screenWidth - 10 - avatarFrameWidth;

            slotY     = new int[4];
            // On a 320-pixel-high screen with a half height of 20, seat 0 sits at y 290 and seats
            // 1 and 3 at 150.
            slotY[0]  = screenHeight - avatarHalfHeight - 10;
            slotY[3]  = screenHeight / 2 - avatarHalfHeight / 2;
            slotY[1]  = slotY[3];
            slotY[2]  = 10;
        } catch (IOException ignored) {
        }
    }

    public void initLayout() {
		menu.setItems(new String[]{"Rời bàn", "Loa"});
    }
    
    /**
     * After this the screen must not be updated or drawn again, since updateComponents and
     * drawContent use bubbles and toasts without null checks.
     */
    public void release() {
        newAvatarImage = null;
        frameImage	   = null;
        slotX		   = null;
        slotY		   = null;
        slots		   = null;

        chatBox	 	   = null;
        bubbles 	   = null;
        toasts  		= null;
        super.release();
    }

    protected abstract void onSecond();
    
    /**
     * Seats 0 and 2 centre their bubble horizontally, seat 1 right-aligns it 10 pixels from the
     * edge, and seat 3 uses the seat's anchor. A seat outside 0 to 3 matches no case, and the show
     * call then indexes past the array.
     */
    protected final void showBubble(int seat, String text) {
        switch (seat) {
            case 0:
                bubbles[0].setText(text);
                bubbles[0].setPosition(screenWidth / 2 - bubbles[0].getWidth() / 2, slotY[0]);
                break;
            case 1:
                bubbles[1].setText(text);
                bubbles[1].setPosition(screenWidth - 10 - bubbles[1].getWidth(), slotY[1]);
                break; 
            case 2:
                bubbles[2].setText(text);
                bubbles[2].setPosition(screenWidth / 2 - bubbles[2].getWidth() / 2, slotY[2]);
                break;
            case 3:
                bubbles[3].setText(text);
                bubbles[3].setPosition(slotX[3], slotY[3]);
                break;
        }
        bubbles[seat].show(5000);
    }
    
    /**
     * Each toast starts at its seat's avatar anchor. As in showBubble, a seat outside 0 to 3
     * reaches the show call with an out-of-range index.
     */
    public final void showToast(int seat, String text) {
        switch (seat) {
            case 0:
                toasts[0].configure(text, 1, slotX[0], slotY[0]);
                break;
            case 1:
                toasts[1].configure(text, 1, slotX[1], slotY[1]);
                break;
            case 2:
                toasts[2].configure(text, 1, slotX[2], slotY[2]);
                break;
            case 3:
                toasts[3].configure(text, 1, slotX[3], slotY[3]);
                break;
        }
        toasts[seat].show(5000);
    }
   
    /**
     * Only seats below playerCount are cleared: with playerCount 2, bubbles at seats 2 and 3 stay
     * visible.
     */
    public final void hideBubbles() {
        for (int i = 0; i < playerCount; i++) {
            if (bubbles[i] != null) bubbles[i].visible = false;
        }
        canvas.repaint();
    }

    /**
     * Called once per frame: the parent updates first, then the subclass, then the chat box,
     * bubbles and toasts. Each active widget asks for a repaint.
     */
    public final void updateComponents() {
        super.updateComponents();
        onUpdate();

        // While chatEntryOpen is set, chat entry is open and the chat box ticks every fourth frame.
        if (chatEntryOpen && frameTick % 4 == 0) {
            chatBox.tick();
            canvas.repaint();
        }
        for (int i = 0; i < 4; i++)
            if (bubbles[i].visible) {
                bubbles[i].tick();
                canvas.repaint();
            }

        for (int i = 0; i < 4; i++) {
            if (toasts[i].visible) {
                toasts[i].tick();
                canvas.repaint();
            }
        }

        if (frameTick % 10 == 0) {
            cursorPhase = -cursorPhase;
            canvas.repaint();
        }

        // count down once per elapsed second
        if (!timerPaused) {
            // The gap must exceed 1000 ms, and the base is reset to the current time rather than
            // advanced by a second. A frame at 1040 ms therefore counts one second and drops the
            // extra 40 ms. While lastSecondMillis is still 0, the first unpaused frame counts a
            // second at once.
            long now = System.currentTimeMillis();
            if (now - lastSecondMillis > 1000L) {
                secondsLeft--;
                lastSecondMillis = now;
                onSecond();
                canvas.repaint();
            }
        }
    }

    /**
     * Slots overlap, each placed 15 pixels right of the previous one, and the whole fan is
     * centred. With itemWidth 40, 5 slots and a 240-pixel screen, the total is 100, startX is 70,
     * and slots land at 70, 85, 100, 115 and 130, all at baseY.
     */
    public final void layoutSlots() {
        int totalWidth = itemWidth + 15 * (slotCount - 1);
        int startX = screenWidth / 2 - totalWidth / 2;

        itemY = baseY;
        for (int i = 0; i < slotCount; i++) {
            slots[i].setPosition(startX + i * 15, itemY);
            slots[i].setIdle(1);
        }
        canvas.repaint();
    }
    

	abstract void onUpdate();
    
    
    /**
     * The paint order sets the layering: subclass content, then bubbles, then the chat box 45
     * pixels above the bottom, then toasts on top.
     */
    public final void drawContent(Graphics g) {
        drawExtras(g);   

        bubbles[0].paintIfVisible(g);
        bubbles[1].paintIfVisible(g);
		bubbles[2].paintIfVisible(g); 
        bubbles[3].paintIfVisible(g);

        if (chatEntryOpen) {
            chatBox.paint(g, 10, screenHeight - 45, screenWidth - 20, 20);
        }

        toasts[0].paintIfVisible(g); 
        toasts[1].paintIfVisible(g);
        toasts[2].paintIfVisible(g); 
        toasts[3].paintIfVisible(g);
    }


    protected abstract void drawExtras(Graphics g);
    


    /**
     * In this base version, closing the menu always sends a leave-table request and marks the
     * screen as waiting for the server.
     */
    protected   void onMenuClosed() {
		menuOpen = false;
		menu.setVisible(false);
		ProtocolSender.sendLeaveTable();
		waiting = true;
    }

    /**
     * With chat entry open, empty text just closes the entry and text over 25 characters keeps it
     * open with a status message. Otherwise the text is echoed in the player's own bubble at seat
     * 0, sent, and cleared. For example, 26 characters are refused and 25 go out. A locked view
     * skips this branch even with text typed.
     */
    protected final void onAction() {
        if (chatEntryOpen && !viewLocked) {
            String val = chatBox.text.toString();
            if (val.length() == 0) {
                chatEntryOpen = false;
            } else if (val.length() > 25) {
                statusMessage = "Số kí tự chat không vượt quá 25";
                canvas.repaint();
                return;
            } else {
                showBubble(0, chatBox.text.toString());
                chatEntryOpen = false;
                ProtocolSender.sendChat(chatBox.text.toString());
                chatBox.setText("");
            }
            canvas.repaint();
            return;
        }
		// A locked view that can join and has not been accepted yet asks to join the current table.
		if (viewLocked && !joinAccepted && canJoin) {
			waiting = true;
            ProtocolSender.sendJoin(gameState.myName);
            canvas.repaint();
            return;
		}
        // Every other case goes to the subclass.
        onConfirm();
   
    }
    abstract void onConfirm();


    /**
     * A negative selection starts from the last slot. When the selected slot's getState() is 0,
     * the item travels with the selection. With 5 slots and selection 0, selection wraps to 4, and
     * swapSlots(5, 4) wraps 5 to 0, so slots 0 and 4 trade places.
     */
    public void onLeftKey() {
        if (viewLocked) return;
        boolean trackFirst = false;
        if (currentSlot < 0) currentSlot = slotCount - 1;
        if (slots[currentSlot].getState() == 0) trackFirst = true;
        currentSlot--;
        if (currentSlot < 0) currentSlot = slotCount - 1;
        if (trackFirst) swapSlots(currentSlot + 1, currentSlot);
        canvas.repaint();
    }

    // swaps two slots (indices wrap around) and exchanges their x positions
    public final void swapSlots(int idxA, int idxB) {
        // Only -1 and slotCount are wrapped; any other out-of-range index is used as given.
        if (idxA < 0) idxA = slotCount - 1; else if (idxA == slotCount) idxA = 0;
        if (idxB < 0) idxB = slotCount - 1; else if (idxB == slotCount) idxB = 0;
        MovingImage tmp = slots[idxA]; slots[idxA] = slots[idxB]; slots[idxB] = tmp;
        // After the array swap, the x values are exchanged too. Each array index keeps its screen
        // x, so the two items visibly trade positions.
        int saveX = slots[idxA].getX();
        slots[idxA].setX(slots[idxB].getX());
        slots[idxB].setX(saveX);
    }

    /**
     * Mirror of onLeftKey moving right. From the last slot the selection wraps to 0, and
     * swapSlots(-1, 0) wraps -1 to the last slot.
     */
    public void onRightKey() {
        if (viewLocked) return;
        boolean trackFirst = false;
        // Only an index at or past slotCount is reset here; a negative selection is not.
        if (currentSlot >= slotCount) currentSlot = 0;
        if (slots[currentSlot].getState() == 0) trackFirst = true;

        currentSlot++;
        if (currentSlot == slotCount) currentSlot = 0;
        if (trackFirst) swapSlots(currentSlot - 1, currentSlot);
        canvas.repaint();
    }
    
    
    /**
     * While chatOpen is set, keys go to speechInput even in a locked view. Otherwise any text key
     * both feeds the chat box and opens chat entry, so typing alone starts a message.
     */
    public final void onTextKey(int keyCode) {
        if (chatOpen) {
            speechInput.onKey(keyCode);
            canvas.repaint();
            return;
        }
        if (viewLocked) return;
        chatBox.onKey(keyCode);
        chatEntryOpen = true;
        canvas.repaint();
    }
    
    
    protected final void moveUp() {
        if (viewLocked) return;
        // Game state 3 freezes level changes; changeLevel(1) raises the selected slot and
        // changeLevel(0) lowers it.
        if (gameState.getState() == 3) return;
        if (currentSlot < 0) return;
        slots[currentSlot].changeLevel(1);
        canvas.repaint();
    }
    
    protected final void moveDown() {
        if (currentSlot < 0 || viewLocked) return;
        if (gameState.getState() == 3) return;
        slots[currentSlot].changeLevel(0);
        canvas.repaint();
    }
    
    /**
     * With chat entry open, back cancels it and discards the typed text instead of reaching the
     * subclass.
     */
    protected final void handleBack() {
        if (chatEntryOpen) {
            chatEntryOpen = false;
            chatBox.setText("");
            canvas.repaint();
            return;
        }
        onLeftSoftKey();
    }


    protected abstract void onLeftSoftKey();
    
    /**
     * While chat entry is open in an unlocked view, this key deletes one character instead of
     * acting as the right soft key.
     */
    protected final void handleConfirm() {
        if (!chatEntryOpen || viewLocked) {
            onRightSoftKey();
            return;
        }
        chatBox.backspace();
        canvas.repaint();
    }

    protected abstract void onRightSoftKey();

    protected final void onDialogAnswer(int answer) {
    }


    /**
     * A press only records its point and clears dragging. onPointerDragged decides whether it
     * became a drag, and onPointerReleased acts on it, so the three must arrive in that order.
     */
    protected final void onPointerClick(int x, int y) {
        dragStartX = x;
        dragStartY = y;
        dragging = false;
    }
    
    
    public final void onPointerReleased(int x, int y) {
        if (dragging) {
            // The larger axis wins. A leftward drag selects the previous slot, as onLeftKey does, and
            // a rightward drag selects the next.
            if (Math.abs(x - dragStartX) > Math.abs(y - dragStartY)) {
                if (x - dragStartX < 0) {
                    onLeftKey();
                    return;
                } else if (x - dragStartX > 0) {
                    onRightKey();
                    return;
                }
            }
            // Vertical wins when the axes tie or the horizontal move is smaller. A release 5 right
            // and 20 up scrolls up, one 20 down scrolls down, and a release with no drag does
            // nothing.
            if (y - dragStartY < 0) {
                scrollUp();
                return;
            } else if (y - dragStartY > 0) {
                scrollDown();
            }
        }
    }
    
    public final void onPointerDragged(int x, int y) {
        // movements within 8 pixels of the press point do not count as a drag
        dragging = true; 
        // One axis moving 8 pixels is enough: a release 10 pixels right and 3 pixels down is a
        // drag.
        if (dragStartX - 8 < x && x < dragStartX + 8 && dragStartY - 8 < y && y < dragStartY + 8) {
            // The flag is recomputed on every drag event, so moving out and then back inside the
            // 8-pixel box before release cancels the drag.
            dragging = false;
            return;
        }
    }
    
    public final void onHost(int seat) {
        
    }
    
    public final void onReadyCount(int count) {
        
    }
    
    public final void onMySeat(int seat) {
        mySeat = seat;
        
    }
    
    public final void onPlayingCount(int count) {
        playingCount = count;
    }

    public final void onViewId(int id) {
        viewId = id;
        // Any view id at or above playerCount gives a locked, watch-only view, and mySeat returns
        // to 0.
        viewLocked = viewId >= playerCount;
        if (viewLocked) mySeat = 0;
        canvas.repaint();
    }
    
    public void onPoundKey() {
        
    }
}
