/*
 * Runs the in-game screen of a 13-card shedding game: it lays out the local hand, draws each
 * active seat relative to the viewer, checks a set of selected cards against the last play on the
 * table before sending it, and applies the server's play, pass, finish and room messages. A local
 * play goes from onConfirm through the shape checks, validateFourPairs or validatePlay to
 * ProtocolSender, and then collectPlayed moves the cards out of slots into movingCards. onUpdate
 * steps movingCards until the cards join discardPile. Plays from other seats arrive as DB2
 * messages in onServerMessage, which records them in tableCards and lastPlayCount and then calls
 * advanceTurn. Turn state is shared through currentTurn, turnPlayer, passed, finished and
 * rankOrder; resetRound clears it for each round and resetPlayers for each game.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CardGameScreen extends BaseCanvas
implements KeyHandler
{

	/**
	 * Set by advanceTurn when the table is cleared because the turn came back around; it stops the
	 * last step of advanceTurn from clearing moveType.
	 */
	private boolean turnSkipped;
	/**
	 * Number of seats that have finished, minus one. It starts at -1, so the first seat to empty
	 * its hand gets place 0. The RO and FN2 handlers end the game when playingCount -
	 * finishedCount - 2 is 0.
	 */
	private int finishedCount;
	private boolean firstTurn;
	/**
	 * Finishing place of each seat, used as the tile index into the number image, which drawExtras
	 * cuts into tiles of number.getWidth()/4.
	 */
	private int rankOrder[];
	/**
	 * Card count of the play on the table. 0 means the table is empty, so any well-formed play is
	 * accepted and passes are not recorded.
	 */
	private int lastPlayCount;
	/**
	 * Seat whose play is on the table, or -1 when there is none; when advanceTurn lands back on
	 * this seat, every other seat has passed and the round resets.
	 */
	private int turnPlayer;
	/**
	 * Seats that are out of the round, either by emptying their hand or by being ranked through
	 * FN1 or FN2; advanceTurn skips them and drawExtras shows their place instead of a card count.
	 */
	private boolean finished[];
	private boolean discardPending;
	/**
	 * Copy of playingCount taken when the layout is built, sent along with the local finishing
	 * place.
	 */
	private int roundMarker;
	/**
	 * Seats that passed while cards were on the table; advanceTurn skips them until resetRound
	 * clears the array.
	 */
	private boolean[] passed;
	private int skipPlayerId;

	/**
	 * Cards animating toward the table; only the first movingCount entries are live. The array is
	 * sized 52, so a whole deck fits.
	 */
	private MovingImage[] movingCards;
	/**
	 * The 13 cards shown face up after an FN1 message, and null otherwise.
	 */
	private MovingImage revealedCards[];

	// playing table
	private MovingImage[] discardPile;
	/**
	 * Number of live entries at the front of discardPile, grown by onUpdate each time a batch of
	 * moving cards lands.
	 */
	private int discardCount;
	private int movingCount;
	/**
	 * Cut code carried with a play: -1 for a plain play, or 0 to 16 for the cuts set in onConfirm
	 * and validateFourPairs, which showCutMessages turns into bubbles.
	 */
	private int moveType;
	/**
	 * Seat named as cut in the last DB2 message from another seat.
	 */
	private int lastCutSeat;

	/**
	 * Whether the countdown is drawn; onSecond hides it at zero and each turn change shows it
	 * again.
	 */
	private boolean timerVisible;
	/**
	 * Set when the local seat finishes or the game ends; it switches the own slot in drawExtras
	 * from the countdown to the finishing place.
	 */
	private boolean roundOver;
	/**
	 * Cards left in each seat's hand. Each starts at 13, is reduced by the size of each DB2 play,
	 * and is drawn beside the other seats' avatars.
	 */
	private int[] cardCounts;
	/**
	 * Card ids of the last play from another seat, in the order the DB2 message lists them. The
	 * validators rotate this array in place, so a later check against the same table can see it
	 * reordered.
	 */
	private int[] tableCards;

	private Image toiImage;
	private Image number;

	/**
	 * Card sprite sheet of 53 equal-width frames; MovingImage is built from a card id and this
	 * sheet, and getFrame gives that id back.
	 */
	private Image cards;

    /**
     * Ids of the cards in the last confirmed play, sorted by raw rank for validation and then
     * again by sortCards before sending.
     */
    private int[] playedCards;

    /**
     * A view id of at least playerCount means spectating, and spectators view the table from
     * seat 0. A failed image load is swallowed, leaving that image null.
     */
    public CardGameScreen(SceneCanvas gc)
    {
        super(gc);
        // Countdown for the current turn in seconds; onSecond passes the local turn when it
        // reaches 0.
        secondsLeft = 30;
        lastSecondMillis = 0L;
        // The -1 values mean no cut code, no cut seat and no play on the table yet.
        moveType = -1;
        lastCutSeat = -1;
        turnPlayer = -1;
		timerVisible = true;
		firstTurn = true;
		finishedCount = -1;

		playerCount = gameState.getMaxPlayers();
        viewId = gameState.getViewId();
        mySeat = gameState.getUserSeat();
		currentTurn = gameState.getTurnId();
		viewLocked = viewId >= playerCount;
		if (viewLocked)
			mySeat = 0;

        currentTurn = gameState.getTurnId();
        playingCount = gameState.getPlayingCount();
        gameState.setListener(this);  
        try{
        	// The arrays are allocated inside the try but before the image loads, so they exist
        	// even when a load throws.
        	passed = new boolean[playerCount];
            finished = new boolean[playerCount];
        	rankOrder = new int[playerCount];  
        	toiImage = Util.loadImage("toi.png");
			number = Util.loadImage("number.png");
			
			cards = assets.getCard();
		}catch(IOException ioexception) { }
        
		// deal the hand if the cards were already received, otherwise only set up the layout
        if(gameState.dealtCards!=null && !viewLocked){
            deal(gameState.dealtCards);
        } else {
        	initEmptyLayout();
        }
   
	}

    /**
     * Sets up the table without a hand, for spectators or when no cards have been dealt. slots
     * stays null, and drawExtras checks for that before drawing the hand or the cursor.
     */
    private void initEmptyLayout(){
    	revealedCards = null;
    	slotCount = 13;
		cardCounts = new int[playerCount];
		discardPile = new MovingImage[52];
		movingCards = new MovingImage[52];
		slots = null;
		
		cardHeight = cards.getHeight();
		// The sheet holds 53 frames side by side, so a sheet 2120 pixels wide gives 40-pixel
		// frames.
		itemWidth = cards.getWidth() / 53;
		// The hand row sits flush with the bottom edge: baseY is one card height above
		// screenHeight.
		baseY = screenHeight - cardHeight;
		itemY = baseY;
		roundMarker = playingCount;
		
		// cardCounts has only playerCount entries, so the loop runs to 13 but fills a count of 13
		// only for each seat.
		for (int i = 0; i < slotCount; i++) {
			if(i<playerCount) cardCounts[i] = 13;
		}
	    canJoin = true;
    }

	/**
	 * Builds the local hand from the received ids. It sorts them, wraps each id in a MovingImage
	 * at state 1, lays the cards out, and reports an instant win when the hand passes one of the
	 * four checks. cards_deck must hold at least 13 ids, because the loop reads indexes 0 to 12,
	 * and the array is sorted in place.
	 */
	private void deal(int[] cards_deck) {
		revealedCards = null;

		slotCount = 13;
		cardCounts = new int[playerCount];
		discardPile = new MovingImage[52];
		movingCards = new MovingImage[52];
		slots = new MovingImage[13];
		 
		sortCards(cards_deck);
		
		//deal card
		for (int i = 0; i < slotCount; i++) {
			int id = cards_deck[i];
			slots[i] = new MovingImage(id, 1, cards);
			if(i<playerCount) cardCounts[i] = 13;
		}
		cardHeight = cards.getHeight();
		itemWidth = cards.getWidth() / 53;
 	 
		baseY = screenHeight - cardHeight;
		itemY = baseY;
		roundMarker = playingCount;

		// The checks run on the sorted hand; isPairSequence needs the pairs to sit next to each
		// other, which sortCards provides.
		boolean instantWin = isPairSequence(cards_deck,slotCount) || hasIncreasingTwo(cards_deck,slotCount) || isFourTwos(cards_deck,slotCount) || isFourThrees(cards_deck,slotCount);
		if(instantWin){
			ProtocolSender.sendChat("Thưởng tới trắng");
			showBubble(0, "Thưởng tới trắng");
			// The message is FN1, the own seat and all 13 ids, joined by |. This is the layout the
			// FN1 branch of onServerMessage reads back, with the winner in as[1] and the cards in
			// as[2] to as[14].
			String FN1 = "FN1|"+gameState.getUserSeat();
			for (int i = 0; i < slotCount; i++) {
				FN1 = FN1+"|"+cards_deck[i];
			}
			ProtocolSender.sendRaw(FN1);
		}
		layoutSlots();
	}
	
    /**
     * Exchange sort on two keys: first (rank + 11) % 13, where rank is id % 13, then the suit id /
     * 13. The key maps rank 2 to 0 and ranks 0 and 1 to 11 and 12, so a hand with ranks 1, 5 and 0
     * comes out as 5, 0, 1. Cards of the same rank end up in rising suit order. The sort works in
     * place, and because j starts at i, the first comparison of each pass is a card with itself.
     */
    private static void sortCards(int[] cards) 
    {
        int k = cards.length;
        for (int i = 0; i < k - 1; i++)
            for (int j = i; j < k; j++)
            {
                if ((cards[i] % 13 + 11) % 13 > (cards[j] % 13 + 11) % 13)
                {
                	//swap card
                    int temp = cards[i];
                    cards[i] = cards[j];
                    cards[j] = temp;
                } else
                    if (cards[i] % 13 == cards[j] % 13 && cards[i] / 13 > cards[j] / 13)
                    {
                        int temp = cards[i];
                		//swap card
                        cards[i] = cards[j];
                        cards[j] = temp;
                    }
            }

    }
    /**
     * busy is set by the SE and RE handlers; only then is the game state cleared, before the base
     * class releases its own resources.
     */
    public final void release()
    {
    	passed = null;
    	finished = null;
    	rankOrder = null;
    	cardCounts = null;
    	playedCards = null;
    	tableCards = null;
    	toiImage = null;
    	number = null;
    	cards = null;
    	discardPile = null;
    	movingCards = null;
    	revealedCards = null;
        if(busy) gameState.clear();
        super.release();
    }

    /**
     * Paints in layers: the own hand, the revealed cards, the discard pile, the cards in flight
     * and the selection cursor. Then it draws one block per active seat, placed by display slot,
     * and the soft key labels last. The slot is (seat - mySeat + playerCount) % playerCount, so
     * with 4 players and mySeat 2, seat 1 lands in slot 3 and seat 2 in slot 0.
     */
    protected final void drawExtras(Graphics g)
    {
        if(slotCount>0 && !viewLocked && slots!=null)
        {
     
            for(int i = 0; i < slotCount; i++){
            	if(slots[i]!=null) slots[i].draw(g);
            }
              
        }
		
        if(revealedCards != null) {
			for(int i = 0; i < 13; i++){
				if(revealedCards[i]!=null) revealedCards[i].draw(g);
			}
		}

        if (discardCount > 0)
        {
            for (int i = 0; i < discardCount; i++)
                discardPile[i].draw(g);

        }
        if (movingCount > 0)
        {
            for (int i = 0; i < movingCount; i++)
                movingCards[i].draw(g);

        }


        // The cursor frame is drawn above the selected card and bobs by cursorPhase. It is hidden
        // for spectators and once a join has been accepted.
        if(currentSlot >=0 && !viewLocked && !joinAccepted && slots!=null)
        {
        	g.drawImage(frameImage, slots[currentSlot].getX(), slots[currentSlot].getY() - frameImage.getHeight() - 5 + cursorPhase, 0);
        }
        for(int i = 0; i < playerCount; i++)
        {
			if(!gameState.playerActive[i]) continue;
	        switch ((i - mySeat + playerCount) % playerCount)
			{
			case 0:
			// For a spectator, slot 0 is seat 0, drawn with a name and avatar like another seat,
			// plus its finishing place once the round is over.
			if(viewLocked){
			  	FontRenderer.drawText(g, gameState.playerNames[i], 0xFF000000, 0xFFFFFFFF,slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)]-10);
            	Util.drawTile(g, newAvatarImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)], gameState.avatarIds[i], gameState.scores[i], avatarFrameWidth, avatarHalfHeight);
				if(roundOver){
					g.drawImage(toiImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)]-30, 0);
					Util.drawTile(g, number, slotX[((i - mySeat + playerCount) % playerCount)] + 30, slotY[((i - mySeat + playerCount) % playerCount)]-30, rankOrder[i], 0, number.getWidth()/4, number.getHeight());
		 
				}
			}else{
		    // For the local seat the countdown is centered across the screen, not placed beside an
		    // avatar.
		    if(currentTurn==i  && timerVisible && !roundOver){
		    	g.setColor(0xfd);
				g.fillRect(screenWidth/2-10, slotY[((i - mySeat + playerCount) % playerCount)]-30, 20, 17);
				FontRenderer.drawCentered(g, String.valueOf(secondsLeft), 0xFF000000, 0xFFFFFFFF, screenWidth/2, slotY[((i - mySeat + playerCount) % playerCount)]-30);
			}
			// Once the local seat is out, its name, avatar, toiImage and place tile are drawn at
			// its slot.
			if(roundOver){
				FontRenderer.drawText(g, gameState.playerNames[i], 0xFF000000, 0xFFFFFFFF,slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)]-10);
				Util.drawTile(g, newAvatarImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)], gameState.avatarIds[i], gameState.scores[i], avatarFrameWidth, avatarHalfHeight);
				g.drawImage(toiImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)]-30, 0);
				Util.drawTile(g, number, slotX[((i - mySeat + playerCount) % playerCount)] + 30, slotY[((i - mySeat + playerCount) % playerCount)]-30, rankOrder[i], 0, number.getWidth()/4, number.getHeight());
	 
			}
			}

                break;
			case 1:
				// player name
				FontRenderer.drawText(g, gameState.playerNames[i], 0xFF000000, 0xFFFFFFFF,
						slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)] - 10);
				 
				// A seat still playing shows its card count, with the countdown next to it on its
				// turn; spectators see neither. A finished seat shows toiImage and its place tile
				// instead.
				if(!finished[i]){
					if(!viewLocked){	
						g.setColor(0);
						g.fillRect(slotX[((i - mySeat + playerCount) % playerCount)] + 15, slotY[((i - mySeat + playerCount) % playerCount)] + 45, 20, 17);	
						FontRenderer.drawText(g, String.valueOf(cardCounts[i]), 0xFF000000, 0xFFFFFFFF, slotX[((i - mySeat + playerCount) % playerCount)]+17, slotY[((i - mySeat + playerCount) % playerCount)] + 45);
		                if(currentTurn==i  && timerVisible){
		                	g.setColor(0xfd);
		     				g.fillRect(slotX[((i - mySeat + playerCount) % playerCount)]-5, slotY[((i - mySeat + playerCount) % playerCount)]+45, 20, 17);
		     				FontRenderer.drawCentered(g, String.valueOf(secondsLeft), 0xFF000000, 0xFFFFFFFF, (slotX[((i - mySeat + playerCount) % playerCount)])+2, slotY[((i - mySeat + playerCount) % playerCount)]+45);
		                }
					}
				 
				}else{
	                g.drawImage(toiImage, slotX[((i - mySeat + playerCount) % playerCount)] - 40, slotY[((i - mySeat + playerCount) % playerCount)]+20, 0);
	     			Util.drawTile(g, number, slotX[((i - mySeat + playerCount) % playerCount)] - 10, slotY[((i - mySeat + playerCount) % playerCount)]+20, rankOrder[i], 0, number.getWidth()/4, number.getHeight());
	     		 
				}
				Util.drawTile(g, newAvatarImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)], gameState.avatarIds[i], gameState.scores[i], avatarFrameWidth, avatarHalfHeight);
                break;
			case 2: {
				// player name
				FontRenderer.drawText(g, gameState.playerNames[i], 0xFF000000, 0xFFFFFFFF,
						slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)] - 10);
				 
				// Same layout as slot 1, with offsets for this slot's position.
				if (!finished[i]) {	
					if(!viewLocked){
						g.setColor(0);
	     				g.fillRect(slotX[((i - mySeat + playerCount) % playerCount)] + 18, slotY[((i - mySeat + playerCount) % playerCount)] + 40, 20, 17);
	                    // card numbers
	     				FontRenderer.drawText(g, String.valueOf(cardCounts[i]), 0xFF000000, 0xFFFFFFFF, slotX[((i - mySeat + playerCount) % playerCount)] + 20, (slotY[((i - mySeat + playerCount) % playerCount)])+40);
	                 	if(currentTurn==i  && timerVisible){
	                 		g.setColor(0xfd);
	      					g.fillRect(slotX[((i - mySeat + playerCount) % playerCount)]-2, slotY[((i - mySeat + playerCount) % playerCount)]+40, 20, 17);
	      					FontRenderer.drawCentered(g, String.valueOf(secondsLeft), 0xFF000000, 0xFFFFFFFF, slotX[((i - mySeat + playerCount) % playerCount)]+5, slotY[((i - mySeat + playerCount) % playerCount)]+40);
	                 	}
					}
				 
				}else{
			     	g.drawImage(toiImage, slotX[((i - mySeat + playerCount) % playerCount)] - 40, slotY[((i - mySeat + playerCount) % playerCount)]+20, 0);
	     			Util.drawTile(g, number, slotX[((i - mySeat + playerCount) % playerCount)] - 10, slotY[((i - mySeat + playerCount) % playerCount)]+20, rankOrder[i], 0, number.getWidth()/4, number.getHeight());
	     		 
				}
				Util.drawTile(g, newAvatarImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)], gameState.avatarIds[i], gameState.scores[i], avatarFrameWidth, avatarHalfHeight);

                break;
			}
			case 3: {

				// player name
				FontRenderer.drawText(g, gameState.playerNames[i], 0xFF000000, 0xFFFFFFFF,
						slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)] - 10);
				 
				// Same as slot 1, except that the count box sits left of the countdown rather than
				// right of it.
				if (!finished[i]) {
					if(!viewLocked){
						g.setColor(0);
						g.fillRect(slotX[((i - mySeat + playerCount) % playerCount)] - 5, slotY[((i - mySeat + playerCount) % playerCount)]+45, 20, 17);
	                    // card numbers
	     				FontRenderer.drawText(g, String.valueOf(cardCounts[i]), 0xFF000000, 0xFFFFFFFF, slotX[((i - mySeat + playerCount) % playerCount)] - 2, slotY[((i - mySeat + playerCount) % playerCount)] + 45);
	     				if(currentTurn==i  && timerVisible){
	     					g.setColor(0xfd);
		     				g.fillRect(slotX[((i - mySeat + playerCount) % playerCount)]+15, slotY[((i - mySeat + playerCount) % playerCount)]+45, 20, 17);
		     				FontRenderer.drawCentered(g, String.valueOf(secondsLeft), 0xFF000000, 0xFFFFFFFF, slotX[((i - mySeat + playerCount) % playerCount)]+24, slotY[((i - mySeat + playerCount) % playerCount)]+45);
	                	}	
					}
				}else{
					g.drawImage(toiImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)] - 30, 0);
					Util.drawTile(g, number, slotX[((i - mySeat + playerCount) % playerCount)] + 30, slotY[((i - mySeat + playerCount) % playerCount)] - 30, rankOrder[i], 0, number.getWidth()/4, number.getHeight());
				}
				Util.drawTile(g, newAvatarImage, slotX[((i - mySeat + playerCount) % playerCount)], slotY[((i - mySeat + playerCount) % playerCount)], gameState.avatarIds[i], gameState.scores[i], avatarFrameWidth, avatarHalfHeight);

        }
        }

        }

		paintButtons(g);

    }

    /**
     * Draws the soft key labels using the same state checks as the key handlers. With chat open,
     * it draws the three chat labels and stops. Otherwise it draws the menu label, then either a
     * close label while the menu is open or the action labels for the current state.
     */
    protected final void paintButtons(Graphics g){
	    if(chatEntryOpen || chatOpen)
		{
	    	FontRenderer.drawText(g, "Đóng", 0xFF000000, 0xFFFFFFFF, 5,
	    			(screenHeight-20));
        
	    	FontRenderer.drawText(g, "Xóa", 0xFF000000, 0xFFFFFFFF, (screenWidth-30),
	    			(screenHeight-20));
	    	FontRenderer.drawText(g, "Gửi", 0xFF000000, 0xFFFFFFFF, (screenWidth/2-20),
	    			(screenHeight-20));
	    	return;
        
		}else{
			FontRenderer.drawText(g, "Menu", 0xFF000000, 0xFFFFFFFF, 5,
					(screenHeight-20));
		}
        
        if(menuOpen){
        	//draw close button
        	FontRenderer.drawText(g, "Đóng", 0xFF000000, 0xFFFFFFFF, (screenWidth-30),
        			(screenHeight-20));
        	
		}else{
	        // A spectator sees the join label until the join is accepted or refused, and the
	        // continue label once the game ends and the join was accepted.
	        if(viewLocked)
	        {
	            if(!joinAccepted && canJoin){
	            	FontRenderer.drawText(g, "Tham gia", 0xFF000000, 0xFFFFFFFF, (screenWidth/2-20),
	            			(screenHeight-20));
	            }
	            if(gameFinished && joinAccepted){
	            	FontRenderer.drawText(g, "Tiếp tục", 0xFF000000, 0xFFFFFFFF, (screenWidth/2-20),
	            			(screenHeight-20));
	            }
	        } else if(gameFinished){
	        	FontRenderer.drawText(g, "Tiếp tục", 0xFF000000, 0xFFFFFFFF, (screenWidth/2-20),
	        			(screenHeight-20));
	        }else{
	        	// The pass and play labels appear only on the local turn, matching the currentTurn
	        	// == mySeat checks in onRightSoftKey and onConfirm.
	        	if(currentTurn==mySeat){
		        	FontRenderer.drawText(g, "Bỏ lượt", 0xFF000000, 0xFFFFFFFF, (screenWidth-40),
		        			(screenHeight-20));
	
		        	FontRenderer.drawText(g, "Đánh bài", 0xFF000000, 0xFFFFFFFF, (screenWidth/2-25),
		        			(screenHeight-20));
	        	}
	        }
        }
	}
     
    protected final void onLeftSoftKey()
    {
    }

    /**
     * The right soft key passes the turn: passTurn sends a block for the own seat.
     */
    protected final void onRightSoftKey()
    {
    	if(currentTurn==mySeat && !gameFinished && !viewLocked)
        {
    		passTurn();
    		canvas.repaint();
        }
    }

    /**
     * Runs the confirm action for the current state, and the first match wins: send chat, request
     * a join, send continue, or validate and send the selected cards. The play path counts the
     * cards in state 2, sorts them and enforces the first-turn rule. It then checks the shape by
     * card count against lastPlayCount and tableCards. A rejection sets statusMessage and sends
     * nothing.
     */
    final void onConfirm()
    {
        if(chatEntryOpen && !viewLocked)
		{
			// Empty text only closes the entry. Text over 25 characters keeps the entry open with
			// a status message, so it can be shortened.
			String s = chatBox.text.toString();
	        if(s.length() == 0) {
	        	chatEntryOpen = false;
	        	canvas.repaint();
	            return;
	        }
	        if(s.length() > 25)
	        {
	        	statusMessage = "Số kí tự chat không vượt quá 25";
	        	canvas.repaint();
	            return;
	        }
	        // The own bubble is shown here at slot 0, which is why the CHAT handler ignores
	        // messages for slot 0.
	        showBubble(0, s);
	        chatEntryOpen = false;
	        ProtocolSender.sendChat(chatBox.text.toString());
	        chatBox.setText("");
	        canvas.repaint();
            return;
		} else {
			// A spectator who may still join sends a join request and waits for the JS reply.
			if(viewLocked){
				if(!joinAccepted && canJoin){
					waiting = true;
					ProtocolSender.sendJoin(gameState.myName);
					canvas.repaint();
		            return;
				}
			}
		}
        // After the game, a player or an accepted spectator asks to continue. A spectator not yet
        // accepted only repaints, then stops at the viewLocked check below.
        if(gameFinished){
	        if(!viewLocked || (viewLocked && joinAccepted)){
				waiting = true;
				ProtocolSender.sendContinue();
				return;
	        }
			canvas.repaint();
		}
        // A play is possible only on the own turn, as a player, with no request pending.
        if(currentTurn!=mySeat || waiting || viewLocked) return;
        int moveCount = 0;
        // State 2 marks a selected card; with nothing selected, there is nothing to send.
        for(int i = 0; i < slotCount; i++){
        	if(slots[i].getState()==2) moveCount++;
        }
        if(moveCount==0) return;
		playedCards = new int[moveCount];
		int pcount = 0;
		for(int i = 0; i < slotCount; i++)
        	if(slots[i].getState()==2)
            {
                MovingImage c = slots[i];
                playedCards[pcount] = c.getFrame();
                pcount++;
            }
        // Starts as a plain play; only the branches that cut the table set a code.
        moveType = -1;
        // Sorts by raw rank id % 13, then by suit, so rank 0 comes first: ranks 1, 12, 0 become 0,
        // 1, 12. The shape checks below rely on this order, treating a leading rank-0 card as the
        // top of a run and rotating it to the end.
        for (int i = 0; i < moveCount - 1; i++)
            for (int j = i + 1; j < moveCount; j++)
            {
                if (playedCards[i] % 13 > playedCards[j] % 13)
                {
                	//swap card
                    int temp = playedCards[i];
                    playedCards[i] = playedCards[j];
                    playedCards[j] = temp;
                } else if (playedCards[i] % 13 == playedCards[j] % 13 && playedCards[i] / 13 > playedCards[j] / 13)
                {
                    int temp = playedCards[i];
                    playedCards[i] = playedCards[j];
                    playedCards[j] = temp;
                }
            }
        
		// a holds at most 13 cards because moveCount never exceeds slotCount. The branches below
		// rotate both a and tableCards in place.
		boolean valid = false;
		int a[] = new int[13];
		boolean p = false, t = false;
		for (int i = 0; i < moveCount; i++)
		{
			a[i] = playedCards[i];
			// p records whether the selection holds the card with id 2; t later records whether
			// the hand holds it.
			if (a[i] == 2)
			{
				p = true;
			}

		}
		// on the first turn, a hand holding card 2 must play it
		if (firstTurn)
		{
			for (int i = 0; i < slotCount; i++)
				if (slots[i].getFrame() == 2)
				{
					t = true;
					break;
				}
			
			if (p == false && t == true)
			{
				statusMessage = "Bạn phải đánh quân bài có chứa 3 bích";
        		canvas.repaint();
				return;
				
			}

		}
		// The card count picks the shape check. Comparisons use id % 13 for rank and id / 13 for
		// suit, and index 0 of a and of tableCards is the lowest card in its sort order.
		switch (moveCount){
		
		case 1:
			// A single answers only another single. A rank-1 single beats any other rank, and
			// against a rank-1 table card it needs the higher suit.
			if (lastPlayCount == 0) valid = true;
			else if (moveCount != lastPlayCount)
			{
        		statusMessage = "Không cùng loại với quân trên bàn";
        		canvas.repaint();
			}
			else
			{
				if (a[0] % 13 == 1)
				{
					if ((tableCards[0] % 13) != 1) valid = true;
					else if (((tableCards[0]) / 13) < ((a[0]) / 13)) valid = true;
					else
					{
		        		statusMessage = "Nhỏ hơn quân trên bàn";
		        		canvas.repaint();
					}
				}
				else
				{
					// Other singles compare by (id - 2 + 13) % 13, the same order sortCards uses.
					// For table id 5 and played id 19 that is 3 against 4, so the play is valid.
					// Equal ranks fall back to (id + 11) / 13, which for two cards of the same
					// rank differs just as their suits do.
					if (((tableCards[0] - 2 + 13) % 13) <= ((a[0] - 2 + 13) % 13))
					{
						if (((tableCards[0] - 2 + 13) % 13) < ((a[0] - 2 + 13) % 13)) valid = true;
						else if (((tableCards[0] - 2 + 13) / 13) < ((a[0] - 2 + 13) / 13)) valid = true;
						else
						{
			        		statusMessage = "Nhỏ hơn quân trên bàn";
			        		canvas.repaint();
						}
					}
					else
					{
		        		statusMessage = "Nhỏ hơn quân trên bàn";
		        		canvas.repaint();
					}
				}
			}
			break;
		case 2:

			// A pair must share a rank. A rank-1 pair on the table is beaten only by a rank-1 pair
			// whose higher card, at index 1, has the higher suit. A rank-1 pair beats any other
			// pair. Otherwise the ordering key decides, and the suits of the upper cards break a
			// tie.
			if (a[0] % 13 != a[1] % 13){
        		statusMessage = "Hai quân bài không cùng loại";
        		canvas.repaint();
        	}
			else if (lastPlayCount == 0) valid = true;
			else if (lastPlayCount != moveCount){
        		statusMessage = "Không cùng loại với quân trên bàn";
        		canvas.repaint();
        	}
			else
			{
				if (tableCards[0] % 13 == 1)
				{
					if (a[0] % 13 != 1)
					{
		        		statusMessage = "Nhỏ hơn quân trên bàn";
		        		canvas.repaint();
					}
					else if (a[1] / 13 > tableCards[1] / 13) valid = true;
					else
					{
		        		statusMessage = "Nhỏ hơn quân trên bàn";
		        		canvas.repaint();
					}
				}
				else if (a[0] % 13 == 1) valid = true;
				else
				{
					if (((a[0] - 2 + 13) % 13) < ((tableCards[0] - 2 + 13) % 13) )
					{
		        		statusMessage = "Nhỏ hơn quân trên bàn";
		        		canvas.repaint();
					}
					else if ((a[0] - 2 + 13) % 13 == (tableCards[0] - 2 + 13) % 13)
					{
						if (((a[1] - 2 + 13) / 13) < ((tableCards[1] - 2 + 13) / 13))
						{
			        		statusMessage = "Nhỏ hơn quân trên bàn";
			        		canvas.repaint();
						}
						else valid = true;
					}
					else valid = true;
				}
			}
			break;
		case 3:
			// Three cards must be a triple or a run. Runs of ranks 1, 2, 3 and 0, 1, 2 are
			// refused. 0, 11, 12 is accepted as a run, with the rank-0 card later treated as its
			// top.
			t = false;
			if((a[0]%13 == a[1]%13) && (a[1]%13 == a[2]%13))
    			t=true;
			if (a[0] % 13 == 1 && a[1] % 13 == 2 && a[2] % 13 == 3)
			{
        		statusMessage = "Quân bài đánh không hợp lệ";
        		canvas.repaint();
			}
			else if (a[0] % 13 == 0 && a[1] % 13 == 1 && a[2] % 13 == 2)
			{
        		statusMessage = "Quân bài đánh không hợp lệ";
        		canvas.repaint();
			}
			else
			{
				if (a[0] % 13 + 1 == a[1] % 13 && a[1] % 13 + 1 == a[2] % 13) t = true;
				if (a[0] % 13 == 0 && a[1] % 13 == 11 && a[2] % 13 == 12) t = true;
				if (t == false)
				{
	        		statusMessage = "Quân bài không hợp lệ";
	        		canvas.repaint();
				}
				else
				{

					if (lastPlayCount == 0) valid = true;
					else if (lastPlayCount == moveCount)
					{
						// When the table's first two cards share a rank, the table holds a triple,
						// and only a triple with a higher key beats it.
						if ((tableCards[0] % 13) == (tableCards[1] % 13))
						{
							if (a[0] % 13 == a[1] % 13)
							{
								if (((a[0] - 2 + 13) % 13) > (tableCards[0] - 2 + 13) % 13) valid = true;
								else
								{
					        		statusMessage = "Không cùng loại với quân trên bàn";
					        		canvas.repaint();
								}
							}
							else
							{
				        		statusMessage = "Không cùng loại với quân trên bàn";
				        		canvas.repaint();
		
							}
						}
						else
						{
							if (a[0] % 13 == a[1] % 13)
							{
				        		statusMessage = "Không cùng loại với quân trên bàn";
				        		canvas.repaint();
		
							}
							else
							{
								// Against a run, a leading rank-0 card is moved to the end of both
								// arrays. The lowest cards are then compared by (id + 12) % 13,
								// and a tie by the suit of the top card. Table ranks 0, 11, 12
								// become 11, 12, 0 with key 10, so a played run 3, 4, 5 with key 2
								// is too small.
								if (tableCards[0] % 13 == 0)
								{
									int k1 = tableCards[0];
									tableCards[0] = tableCards[1];
									tableCards[1] = tableCards[2];
									tableCards[2] = k1;
								}
								if (a[0] % 13 == 0)
								{
									int k2 = a[0];
									a[0] = a[1];
									a[1] = a[2];
									a[2] = k2;

								}

								if ((a[0] + 12) % 13 > (tableCards[0] + 12) % 13) valid = true;
								else if (a[0] % 13 == tableCards[0] % 13)
								{
									if (a[2] / 13 > tableCards[2] / 13) valid = true;
									else
									{
						        		statusMessage = "Nhỏ hơn quân trên bàn";
						        		canvas.repaint();
									}
								}
								else
								{
					        		statusMessage = "Nhỏ hơn quân trên bàn";
					        		canvas.repaint();
									
								}
							}
						}
					}
					else {
		        		statusMessage = "Không cùng loại với quân trên bàn";
		        		canvas.repaint();
					}
				}
			}
			break;
		case 4:

			// Four cards must be four of a kind, ranks 0, 10, 11, 12, or four consecutive ranks
			// whose top rank is not 1 to 4. So 5, 6, 7, 8 passes and 1, 2, 3, 4 does not.
			t = false;
			if (a[0] % 13 == a[1] % 13 && a[0] % 13 == a[2] % 13 && a[0] % 13 == a[3] % 13)t = true;
			if (a[0] % 13 == 0 && a[1] % 13 == 10 && a[2] % 13 == 11 && a[3] % 13 == 12)t = true;
			if ((a[0] % 13 + 1 == a[1] % 13) && (a[1] % 13 + 1 == a[2] % 13) && (a[2] % 13 + 1 == a[3] % 13))
			{
				if (a[3] % 13 < 5 && a[3] % 13> 0)
				{
            		statusMessage = "Quân bài đánh không hợp lệ";
            		canvas.repaint();
				}
				else t = true;
			}
			if (t)
			{

				if (lastPlayCount == 0) valid = true;
				else if (lastPlayCount == 1 || lastPlayCount == 2)
				{
					// Four cards answer a single or a pair only when the table card is rank 1 and
					// the four are of a kind. The cut code follows the table suits: a single of
					// suit 3, 2, 1 or 0 gives 0 to 3, and a pair gives 4 to 9 by its two suits,
					// with the higher suit at index 1.
					if (tableCards[0] % 13 != 1) statusMessage = "Không cùng loại với quân trên bàn";
					else
					{
						if (a[0] % 13 != a[1] % 13)
						{
            				statusMessage = "Không cùng loại với quân trên bàn";
            				canvas.repaint();
						}
						else
						{
							if (lastPlayCount == 1)
							{
								if((tableCards[0]/13)==3) moveType = 0;
								if((tableCards[0]/13)==2) moveType = 1;
								if((tableCards[0]/13)==1) moveType = 2;
								if((tableCards[0]/13)==0) moveType = 3;
							}
							if (lastPlayCount == 2)
							{
								if((tableCards[1]/13)==3 && (tableCards[0]/13)==2) moveType = 4;
								if((tableCards[1]/13)==3 && (tableCards[0]/13)==1) moveType = 5;
								if((tableCards[1]/13)==3 && (tableCards[0]/13)==0) moveType = 6;
								if((tableCards[1]/13)==2 && (tableCards[0]/13)==1) moveType = 7;
								if((tableCards[1]/13)==2 && (tableCards[0]/13)==0) moveType = 8;
								if((tableCards[1]/13)==1 && (tableCards[0]/13)==0) moveType = 9;
							}
							valid = true;
							
						}
					}
				}
				else if (lastPlayCount == 4)
				{
					// Against four cards, four of a kind beats four of a kind with a higher
					// ordering key and sets code 10; a run beats only a run.
					if (tableCards[0] % 13 == tableCards[1] % 13)
					{
						if (a[0] % 13 != a[1] % 13) {
							statusMessage = "Quân bài không hợp lệ";
							canvas.repaint();
						}
						else
						{
							if (((a[0] - 2 + 13) % 13) > (tableCards[0] - 2 + 13) % 13)
							{
								valid = true;
								moveType = 10;
							}
							else
							{
				        		statusMessage = "Nhỏ hơn quân trên bàn";
								canvas.repaint();
							}
						}
					}
					else
					{
						if (a[0] % 13 == a[1] % 13) {
		        			statusMessage = "Không cùng loại với quân trên bàn";
							canvas.repaint();
						}
						else
						{
							// move a leading rank-0 card to the end
							if (tableCards[0] % 13 == 0)
							{
								int k9 = tableCards[0];
								for (int i = 0; i < 3; i++)
								{
									tableCards[i] = tableCards[i + 1];
								}
								tableCards[3] = k9;
							}
							
							if (a[0] % 13 == 0)
							{
								int k9 = a[0];
								a[0] = a[1];
								a[1] = a[2];
								a[2] = a[3];
								a[3] = k9;
							}
							// Runs compare the lowest raw rank after the rotation, then the suit
							// of the top card.
							if (a[0] % 13 < tableCards[0] % 13 )
							{
			        			statusMessage = "Nhỏ hơn quân trên bàn";
								canvas.repaint();
							}
							else if (a[0] % 13 == tableCards[0] % 13 )
							{
								if (a[3] / 13 < tableCards[3] / 13 )
								{
				        			statusMessage = "Nhỏ hơn quân trên bàn";
									canvas.repaint();
								}
								else valid = true;
							}
							else valid = true;
						}
					}
				}
				else
				{
            		statusMessage = "Quân bài đánh không hợp lệ";
            		canvas.repaint();
				}
			}
			else
			{
        		statusMessage = "Quân bài đánh không hợp lệ";
        		canvas.repaint();
			}
			break;
		case 5:
			// A five-card run may not top out at ranks 1 to 5. 0, 9, 10, 11, 12 is accepted, with
			// rank 0 sorted first.
			if (a[4] % 13 < 6 && a[4] % 13 > 0) {
        		statusMessage = "Quân bài đánh không hợp lệ";
        		canvas.repaint();
        		
			}else{
				t = false;
				if (a[0] % 13 == 0 && a[4] % 13 == 12 && a[3] % 13 == 11 && a[2] % 13 == 10 && a[1] % 13 == 9) t = true;
				if ((a[0] % 13 + 1 == a[1] % 13) && (a[1] % 13 + 1 == a[2] % 13) && (a[2] % 13 + 1 == a[3] % 13) && (a[3] % 13 + 1 == a[4] % 13))
				{
					t = true;
				}
				if (t == false) {
	        		statusMessage = "Quân bài đánh không hợp lệ";
	        		canvas.repaint();
				}else{
					if (lastPlayCount == 0) valid = true;
					else if (lastPlayCount != moveCount) {
		        		statusMessage = "Không cùng loại với quân trên bàn";
		        		canvas.repaint();
					}
					else
					{
						// As for four-card runs, a leading rank-0 card is rotated to the end of
						// both arrays before the lowest ranks and the top suits are compared.
						if (tableCards[0] % 13 == 0)
						{
							int k0 = tableCards[0];
							for (int i = 0; i < 4; i++)
							{
								tableCards[i] = tableCards[i + 1];
							}
							tableCards[4] = k0;
						}
						// move a leading rank-0 card to the end
						if (a[0] % 13 == 0)
						{
							int k4 = a[0];
							for (int i = 0; i < 4; i++)
							{
								a[i] = a[i + 1];
							}
							a[4] = k4;
						}
						if (a[0] % 13 < tableCards[0] % 13)
						{
			        		statusMessage = "Nhỏ hơn quân trên bàn";
						}
						else if (a[0] % 13 == tableCards[0] % 13 && a[4] / 13 < tableCards[4] / 13)
						{
							statusMessage = "Nhỏ hơn quân trên bàn";
			        		canvas.repaint();
						}
						else valid = true;
					}
				}
			}
			break;
		case 6:

			// 1: straight, 2: three consecutive pairs
			int pattern = 0;
			// A straight is 0 followed by 8 to 12, or six consecutive ranks starting above 1.
			// Three pairs need consecutive ranks, or ranks 0, 11, 12, checked at positions 0, 2
			// and 4.
			if (a[0] % 13 == 0 && a[1] % 13 == 8 && a[2] % 13 == 9 && a[3] % 13 == 10 && a[4] % 13 == 11 && a[5] % 13 == 12) pattern = 1;
			if (a[0] % 13 > 1 && a[0] % 13 + 1 == a[1] % 13 && a[1] % 13 + 1 == a[2] % 13 && a[2] % 13 + 1 == a[3] % 13 && a[3] % 13 + 1 == a[4] % 13 && a[4] % 13 + 1 == a[5] % 13) pattern = 1;
			// A rank-1 pair sorts to a[0], or to a[2] behind a rank-0 pair; neither may be in three pairs.
			if (a[0] % 13 != 1 && a[2] % 13 != 1)
			{
				if (a[0] % 13 == a[1] % 13 && a[2] % 13 == a[3] % 13 && a[4] % 13 == a[5] % 13)
				{
					System.out.println("Card check: "+a[0] +" "+a[2]+" "+a[4]);
					if (a[0] % 13 == 0 && a[2] % 13 == 11 && a[4] % 13 == 12) pattern = 2;
					if (a[0] % 13 + 1 == a[2] % 13 && a[2] % 13 + 1 == a[4] % 13)
					{
						pattern = 2;
					}
				}
				
			}
			
			if (pattern != 0)
			{

				if (lastPlayCount == 0) valid = true;
				else if (lastPlayCount == 1)
				{
					// Only three pairs cut a single rank-1 card, giving codes 11 to 14 by its
					// suit; a straight cannot.
					if(tableCards[0] % 13 == 1 && !(pattern==1)){
						if((tableCards[0]/13)==3) moveType = 11;
						if((tableCards[0]/13)==2) moveType = 12;
						if((tableCards[0]/13)==1) moveType = 13;
						if((tableCards[0]/13)==0) moveType = 14;
						valid = true;
					}
					else {
	        			statusMessage = "Không cùng loại với quân trên bàn";
						canvas.repaint();
					}
				}
				else if (lastPlayCount == 6)
				{
					// When the table's cards differ at positions 0 and 1, the table holds a
					// straight, so only a higher straight answers it.
					if (tableCards[0] % 13 != tableCards[1] % 13)
					{
						if(pattern!=1) {
		        			statusMessage = "Không cùng loại với quân trên bàn";
							canvas.repaint();
						}
						else
						{
							if (tableCards[0] % 13 == 0)
							{
								int k1 = tableCards[0];
								for (int i = 0; i < 5; i++)
								{
									tableCards[i] = tableCards[i + 1];
								}
								tableCards[5] = k1;
							}
							if (a[0] % 13 == 0)
							{
								int k9 = a[0];
								for (int i = 0; i < 5; i++)
								{
									a[i] = a[i + 1];
								}
								a[5] = k9;
							}
							if (a[0] % 13 > tableCards[0] % 13) valid = true;
							else if (a[0] % 13 == tableCards[0] % 13 && a[5] / 13 > tableCards[5] / 13) valid = true;
							else
							{
		        				statusMessage = "Nhỏ hơn quân trên bàn";
								canvas.repaint();
							}
						}
					}
					else
					{
						// With three pairs on the table, a leading rank-0 pair is moved to the end
						// of both arrays, then the top pairs compare by (id + 12) % 13. A higher
						// rank sets code 15; the same rank with a higher suit is valid but carries
						// no cut code.
						if (tableCards[0] % 13 == 0)
						{
							int k2 = tableCards[0];
							int k8 = tableCards[1];
							for (int i = 0; i < 4; i++)
							{ 
								tableCards[i] = tableCards[i + 2];
							}
							tableCards[4] = k2;
							tableCards[5] = k8;
						}
						if (a[0] % 13 == 0)
						{
							int k1 = a[0];
							int k7 = a[1];
							for (int i = 0; i < 4; i++)
							{
								a[i] = a[i + 2];
							}
							a[4] = k1;
							a[5] = k7;
						}
						
						if (!(pattern==2)) {
		        			statusMessage = "Không cùng loại với quân trên bàn";
							canvas.repaint();
						}else{
							if(((a[5] + 12) % 13) > ((tableCards[5] + 12) % 13)){
								valid = true;
								moveType = 15;
							}
							else if(((a[5] + 12) % 13) == ((tableCards[5] + 12) % 13) && (a[5]/13)>(tableCards[5]/13)){
								valid = true;
							}else{
			        			statusMessage = "Nhỏ hơn quân trên bàn";
								canvas.repaint();
							}
						}
					}

				}
				else
				{
					statusMessage = "Quân bài đánh không hợp lệ";
					canvas.repaint();
				}
			}
			else
			{
				statusMessage = "Quân bài đánh không hợp lệ";
				canvas.repaint();
			}
			break;

		case 7: 
		case 9:

		case 10:
		case 12:

		default: 

			// With seven or more cards, eight cards are first tried as four pairs. Any rejection
			// there still falls through to validatePlay, whose status message then replaces the
			// earlier one.
			if (moveCount == 8)
			{
				valid = validateFourPairs(a, moveCount);
				
			}
			else
			{

				valid = false;
			}
			if (valid == false)
			{
				valid = validatePlay(a, moveCount);
				
			}
		}


		// playedCards is put back into display order before it is sent. firstTurn is cleared only
		// after a valid play. collectPlayed then takes the selected cards out of slots.
		if (valid)
		{
			sortCards(playedCards);
			// turnPlayer is the seat whose play is being beaten, and showCutMessages also uses it
			// as the cut seat, with the local seat shown as the cutter.
			ProtocolSender.sendPlayCards(mySeat, turnPlayer, moveType, playedCards);
			showCutMessages(moveType,turnPlayer,mySeat);
			collectPlayed(moveCount);
			firstTurn = false;
		}
    }

	/**
	 * Display slot of an absolute seat, by the same formula drawExtras uses inline; seat 0 with
	 * mySeat 1 and 4 players gives slot 3.
	 */
	private int relativeIndex(int i){
		return ((i - mySeat + playerCount) % playerCount);
	}

	/**
	 * cutSeat is the seat that was cut and cutterSeat the seat that cut; each sees its own text.
	 * Codes 11 to 14 reuse the texts of 0 to 3. -1 and 16 show nothing.
	 */
	private void showCutMessages(int moveType,int cutSeat, int cutterSeat){
        if(moveType==-1) return;
        // Codes 0 to 3 come from four of a kind over a single rank-1 card, and 4 to 9 from four of
        // a kind or four pairs over a rank-1 pair. 10 comes from four of a kind over four of a
        // kind. 11 to 14 come from three or four pairs over a single rank-1 card, and 15 from
        // three or four pairs over three pairs.
        switch (moveType){
            case 0:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 cơ");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 cơ");
                break;
            case 1:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 rô");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 rô");
                break;
            case 2:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 tép");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 tép");
                break;
            case 3:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 bích");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 bích");
                break;
            case 4:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 cơ và 2 rô");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 cơ và 2 rô");
                break;
            case 5:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 cơ và 2 tép");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 cơ và 2 tép");
                break;
            case 6:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 cơ và 2 bích");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 cơ và 2 bích");
                break;           
            case 7:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 rô và 2 tép");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 rô và 2 tép");
                break;
            case 8:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 rô và 2 bích");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 rô và 2 bích");
                break;          
            case 9:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 tép và 2 bích");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 tép và 2 bích");
                break;
            case 10:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt tứ quý");
				showBubble(relativeIndex(cutterSeat), "Chặt tứ quý");
                break;
            case 11:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 cơ");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 cơ");
              
                break;
            case 12:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 rô");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 rô");
                break;
            case 13:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 tép");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 tép");
                break;
            case 14:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 2 bích");
				showBubble(relativeIndex(cutterSeat), "Chặt 2 bích");
                break;
            case 15:
            	showBubble(relativeIndex(cutSeat), "Bạn bị chặt 3 đôi thông");
				showBubble(relativeIndex(cutterSeat), "Chặt 3 đôi thông");
                break;
        }
    }

	/**
	 * Sends every selected card (state 2) to one random table spot, 15 pixels apart. moveW = k *
	 * 14 + itemWidth + 2; for k = 3 and a 40-pixel slice that is 84. When the space right of seat
	 * 3 is too narrow, x is pinned to the right edge.
	 */
	private void collectPlayed(int k){
		int moveW = k*14+itemWidth+2;
		int des_x,des_y;
		if(slotX[3]+avatarFrameWidth<(screenWidth-moveW)){
			des_x = Util.nextRandom(slotX[3]+avatarFrameWidth, (screenWidth-moveW));
		}else{
			des_x = screenWidth-moveW;
		}
		// The landing row is a 5-pixel band 15 to 10 pixels above two card heights from the
		// bottom, and every card of this play shares it.
		des_y = Util.nextRandom(screenHeight-(cardHeight << 1) - 15, screenHeight-(cardHeight << 1) - 10);
		for (int i = 0; i < slotCount; i++) {
			if (slots[i].getState() == 2) {
				MovingImage c = slots[i];
				// Each selected card leaves slots and joins the moving batch, offset 15 pixels for
				// each card already in flight, so the play fans out.
				movingCards[movingCount] = c;
				c.moveTo(c.getX(),c.getY(),des_x+(15*movingCount),des_y, 8);
                movingCount++;
				// re-arrange
                for (int j = i; j < slotCount -1; j++) {
                    slots[j] = slots[j+1];
					canvas.repaint();
                }
                slots[slotCount -1] = null;
                slotCount--;
                
                currentSlot = i;
                i--;

				// waiting stays set until the server echoes the play as DB2, which clears it and
				// advances the turn.
				waiting = true;
                canvas.repaint();
                
			}
		}
        layoutSlots();
        // Keeps the cursor inside the shrunken hand. An empty hand gives -1, which drawExtras
        // skips.
        if(currentSlot >=slotCount) currentSlot = slotCount-1;
        canvas.repaint();
    }

    /**
     * Moves the turn to the next seat after currentTurn that is active, unfinished and has not
     * passed, wrapping around the table. With 4 seats, currentTurn 3 and seat 0 passed, the scan
     * checks 0, then picks 1. If no seat qualifies, currentTurn keeps its value. The timer
     * restarts for the new turn.
     */
    private void advanceTurn()
    {
        firstTurn = false;
        turnSkipped = false;
        int preturn = currentTurn;
		for(int i = currentTurn + 1; i <= currentTurn + playerCount; i++) {
			int j = i%playerCount;
			if(finished[j] || !gameState.playerActive[j]||passed[j])
				continue;
			currentTurn = j;
			break;
		}
        secondsLeft = 30;
        timerVisible = true;
        // Coming back to the seat whose play is on the table means all other seats passed, so the
        // table is cleared and that seat starts a new round.
        if(currentTurn == turnPlayer){
        	resetRound();
        	return;
        }
        if(currentTurn==turnPlayer)
        {
        	turnSkipped = true;
        	resetRound();
        }
        // When the seat on the table has finished and the scan found nobody else, the table is
        // cleared and the scan runs again. resetRound sets turnPlayer to -1 and clears the passes,
        // so the nested call does not take this branch again.
        if(turnPlayer!=-1 && finished[turnPlayer] && currentTurn==preturn){
        	turnSkipped = true;
        	resetRound();
			advanceTurn();
        }
	    // On an empty table with no reset this turn, the cut code from the previous play is
	    // dropped.
	    if(lastPlayCount == 0 && !turnSkipped)
	        moveType = -1;
    }
    /**
     * Clears the passes and the table. movingCount, lastPlayCount and discardCount go to 0, so
     * cards still in flight stop being drawn, and turnPlayer becomes -1.
     */
    private void resetRound(){
    	for (int i = 0; i <playerCount; i++) passed[i] =false;
        movingCount = lastPlayCount = discardCount = 0;
        turnPlayer = -1;
        canvas.repaint();
    }
    
    /**
     * Handles eight-card plays. Four consecutive pairs (fourPairs) cut a rank-1 single or pair
     * and three pairs. Against another four pairs they set moveType 16. Anything else is treated
     * as an eight-card run. a is rotated in place.
     */
    private boolean validateFourPairs(int a[], int k){
    	boolean fourPairs = false;
    	// Four pairs must have consecutive ranks starting above 1, such as 3, 3, 4, 4, 5, 5, 6, 6.
    	// Pairs that are not consecutive return false here.
    	if(a[0] % 13 == a[1] % 13 && a[2] % 13 == a[3] % 13 && a[4] % 13 == a[5] % 13 && a[6] % 13 == a[7] %13){
    		if(a[0] % 13 > 1 && (a[0] % 13 + 1 == a[2] % 13)&&(a[0] % 13 + 2 == a[4] % 13)&&(a[0] % 13 + 3 == a[6] % 13)) fourPairs=true;
    		else {
        		statusMessage = "Quân bài đánh không hợp lệ";
        		canvas.repaint();
        		return false;
    		}
    	}

    	if (fourPairs)
    	{
			if (lastPlayCount == 0)
			{

				return true;
			}
			else if (lastPlayCount == 1)
			{
				
				if (tableCards[0] % 13 == 1)
				{
					if((tableCards[0]/13)==3) moveType = 11;
					if((tableCards[0]/13)==2) moveType = 12;
					if((tableCards[0]/13)==1) moveType = 13;
					if((tableCards[0]/13)==0) moveType = 14;
					return true;
				}
				else {
	        		statusMessage = "Không cùng loại với quân trên bàn";
	        		canvas.repaint();
	        		return false;
				}
			}
			else if (lastPlayCount == 2)
			{
				// Both table cards must be rank 1; the cut code then follows their suits, as in
				// the four-card case.
				if(tableCards[0] % 13 !=1 || tableCards[1] % 13 !=1)
				{
        			statusMessage = "Không cùng loại với quân trên bàn";
					canvas.repaint();
					return false;
        		}
				if((tableCards[1]/13)==3 && (tableCards[0]/13)==2) moveType = 4;
				if((tableCards[1]/13)==3 && (tableCards[0]/13)==1) moveType = 5;
				if((tableCards[1]/13)==3 && (tableCards[0]/13)==0) moveType = 6;
				if((tableCards[1]/13)==2 && (tableCards[0]/13)==1) moveType = 7;
				if((tableCards[1]/13)==2 && (tableCards[0]/13)==0) moveType = 8;
				if((tableCards[1]/13)==1 && (tableCards[0]/13)==0) moveType = 9;
				return true;
			}
			else if (lastPlayCount == 6)
			{
				// Three pairs on the table are beaten by four pairs whatever their rank, while a
				// straight on the table is refused.
				if (tableCards[0] % 13 != tableCards[1] % 13) {
	        		statusMessage = "Không cùng loại với quân trên bàn";
					canvas.repaint();
					return false;
				}
				else
				{
					moveType = 15;
					return true;
				}
			}
			else if (lastPlayCount == 8)
			{

				// Against four pairs, a leading rank-0 pair is moved to the end of both arrays,
				// then the top cards at index 7 are compared, rank first and suit second.
				if (tableCards[0] % 13 == 0)
				{
					int k2 = tableCards[0];
					int k8 = tableCards[1];
					for (int i = 0; i < 6; i++)
					{
						tableCards[i] = tableCards[i + 2];
					}
					tableCards[6] = k2;
					tableCards[7] = k8;
				}
				if (a[0] % 13 == 0)
				{
					int k1 = a[0];
					int k7 = a[1];
					for (int i = 0; i < 6; i++)
					{
						a[i] = a[i + 2];
					}
					a[6] = k1;
					a[7] = k7;
				}

				if (tableCards[0] % 13 == tableCards[1] % 13)
				{
					if (a[0] % 13 != a[1] % 13)
					{
	        			statusMessage = "Không cùng loại với quân trên bàn";
						canvas.repaint();
						return false;
					}
					else
					{
						if (a[7] % 13 > tableCards[7] % 13) {moveType = 16;return true;}
						else if ((a[7] % 13 == tableCards[7] % 13) && ((a[7] / 13) > (tableCards[7] / 13))) { moveType = 16; return true; }
						else {
	        				statusMessage = "Nhỏ hơn quân trên bàn";
							canvas.repaint();
							return false;
						}
					}
				}
				else
				{
        			statusMessage = "Không cùng loại với quân trên bàn";
					canvas.repaint();
					return false;
				}
			}
    		else
    		{
        		statusMessage = "Không cùng loại với quân trên bàn";
				canvas.repaint();
				return false;
    		}

    	}
    	// On an empty table any other eight cards are left to validatePlay as a run.
    	if(lastPlayCount==0) return false;
    	// An eight-card run has to start at rank 2 to 6 and climb by one rank per card; a start of
    	// 3 means ranks 3 to 10.
    	if (a[0] % 13 > 6 || a[0] % 13 < 2)
    	{
    		statusMessage = "Quân bài đánh không hợp lệ..";
			canvas.repaint();
			return false;
    	}
    	else
    	{


    		if (tableCards[0] % 13 == 0)
    		{
    			int k1 = tableCards[0];
    			for (int i = 0; i < 7; i++)
    			{
    				tableCards[i] = tableCards[i + 1];
    			}
    			tableCards[7] = k1;
    		}
    		if (a[0] % 13 == 0)
    		{
    			for (int i = 1; i < k; i++)
    			{
    				if (a[i] % 13 != i + 5)
    				{
    					statusMessage = "Quân bài đánh không hợp lệ...";
    					canvas.repaint();
    					return false;
    				}
    			}
    		}
    		else
    		{
    			for (int i = 1; i < k; i++)
    			{
    				if (a[i] % 13 != a[0] % 13 + i)
    				{
    					statusMessage = "Quân bài đánh không hợp lệ....";
						canvas.repaint();
						return false;
    				}
    			}
    		}
			if (lastPlayCount == 0)
			{
				return true; 
			}
			else
			{
				if (lastPlayCount != k)
				{
					statusMessage = "Không cùng loại với quân trên bàn";
					canvas.repaint();
					return false;
				}
				else
				{
					// Four pairs on the table are not beaten by a run.
					if (tableCards[0] % 13 == tableCards[1] % 13)
					{
						statusMessage = "Không cùng loại với quân trên bàn";
						canvas.repaint();
						return false;
					}
					else
					{
						if (a[0] % 13 == 0)
						{
							int k8 = a[0];
							for (int i = 0; i < 7; i++)
							{
								a[i] = a[i + 1];
							}
							a[7] = k8;
						}
					
						// The top cards compare by (id + 12) % 13, with a suit tiebreak when the
						// raw ranks match.
						if ((a[7] + 12) % 13 > (tableCards[7] + 12) % 13)return true;
						else if ((a[7] % 13 == tableCards[7] % 13) && (a[7] / 13 > tableCards[7] / 13))return true;
						else
						{
	        				statusMessage = "Nhỏ hơn quân trên bàn";
							canvas.repaint();
							return false;
						}
					}
				}
			}
    	}
    }
    //check for four cards of rank 1
    private static boolean isFourTwos(int[] playedCards, int i) {
        // Only the first i entries are read, and deal passes 13; the result is true only for
        // exactly four matches.
        int total = 0;
		for (int j = 0; j < i; j++) {
			if (playedCards[j] % 13 == 1) {
				total++;
			}
		}
		if (total == 4) {
			System.out.println("4 Perfect");
			return true;
		}
		return false;
    }
    
    //check for four cards of rank 2
    private static boolean isFourThrees(int[] playedCards, int i) {
        // Same count as isFourTwos, for rank 2.
        int total = 0;
		for (int j = 0; j < i; j++) {
			if (playedCards[j] % 13 == 2) {
				total++;
			}
		}
		if (total == 4) {
			System.out.println("4 Perfect");
			return true;
		}
		return false;
    }

	//check for five or more consecutive pairs
	private static boolean isPairSequence(int[] playedCards, int i) {
		// First counts the adjacent positions that share a rank, so a triple adds 2, and fewer
		// than 5 rejects at once. The second pass steps over each pair, counting the first pair
		// and each pair one rank above the pair before it; a gap does not reset the count. Ranks
		// 3, 3, 4, 4, 5, 5, 6, 6, 7, 7 give 5 and pass.
		int total = 0;
		for (int j = 0; j < i - 1; j++) {
			if (playedCards[j] % 13 == playedCards[j + 1] % 13) {
				total++;
			}
		}
		if (total >= 5) {
			int sumpair = 0;
			int temp = -1;
			for (int j = 0; j < i - 1; j++) {
				if (playedCards[j] % 13 == playedCards[j + 1] % 13) {
					int x = playedCards[j] % 13;
					// (temp - 1 + 13) % 13 + 1 equals (x - 1 + 13) % 13 when x is one rank above
					// temp. For temp 0 the left side is 13, which the right side never reaches.
					if(temp<0 || ((((temp-1)+13)%13))+1 == ((x-1)+13)%13){
						sumpair++;
					}
					temp = x;
					j++;
				}
			}
			System.out.println("Sum Pair: " + sumpair);
			if (sumpair >= 5) {
				System.out.println("Pair Perfect");
				return true;
			}
		}
		return false;
	}

	//check for a rank 2 card with at most one other card
    private static boolean hasIncreasingTwo(int[] playedCards, int i) {
		// For each rank-2 card it counts the other entries, stopping at 2. So it returns true only
		// when i is at most 2 and one of those entries has rank 2.
		for (int j = 0; j < i; j++) {
			if (playedCards[j] % 13 == 2) {
				int total = 0;
				for (int k = 0; k < i; k++) {
					if (j == k)
						continue;
					total++;
					if (total > 1)
						break;
				}
				if (total <= 1) {
					System.out.println("Incre Perfect");
					return true;
				}
			}
		}
		return false;
    }
    
    /**
     * Checks a run of k cards sorted by raw rank, then compares it with a table run of the same
     * size. A leading rank-0 card needs a second card above rank 2, and the rest must end at rank
     * 12 one step at a time, so k = 4 requires ranks 0, 10, 11, 12. Otherwise the run must start
     * at rank 2 or more and climb by one. With an empty table, any such run passes.
     */
    private boolean validatePlay(int a[], int k){

		
		if (lastPlayCount != k&& lastPlayCount >0){
    		statusMessage = "Không cùng loại với quân trên bàn";
			canvas.repaint();
    		return false;
    	}
		if (a[0] % 13 == 0)
		{
			if (a[1] % 13 <= 2)
			{
        		statusMessage = "Quân bài đánh không hợp lệ";
        		canvas.repaint();
           		return false;
			}
			else
			{
				for (int l = k - 1; l > 0; l--)
				{
					if (a[l] % 13 != 12 - (k - 1 - l))
					{
	            		statusMessage = "Quân bài đánh không hợp lệ";
	            		canvas.repaint();
            			return false;
					}
				}
			}
		}
		else
		{
			if (a[0] % 13 < 2)
			{
        		statusMessage = "Quân bài đánh không hợp lệ";
        		canvas.repaint();
        		return false;
			}
			else
			{

				for (int l = 1; l < k; l++)
				{
					// (id - 1 + 13) % 13 is rank - 1 for ranks 1 to 12, so this asks for rank a[0]
					// + l at position l.
					if ((a[0] - 1 + 13) % 13 + l != ((a[l] - 1 + 13) % 13))
					{
	            		statusMessage = "Quân bài đánh không hợp lệ";
	            		canvas.repaint();
            			return false;	
					}
				}
			}
		}
    	if(lastPlayCount == 0) return true;
    	// The rotations put a rank-0 card at the top of both runs before the comparison.
    	if (tableCards[0] % 13 == 0)
    	{
    		int k6 = tableCards[0];
			for (int i1 = 0; i1 < k - 1; i1++)
    		{
    			tableCards[i1] = tableCards[i1 + 1];
    		}
    		tableCards[k - 1] = k6;
    	}
		if (a[0]%13 == 0)
		{
			int k7 = a[0];
			for (int l = 0; l < k-1; l++)
			{
				a[l] = a[l + 1];
			}
			a[k-1] = k7;
		}
    	// After both rotations the lowest ranks are compared, then the suits of the top cards.
    	if(tableCards[0] % 13 < a[0] % 13 || (tableCards[0] % 13 == a[0] % 13 && tableCards[k - 1] / 13 < a[k - 1] / 13)) 
    		return true;
    	else {
    		statusMessage = "Nhỏ hơn quân trên bàn";
    		canvas.repaint();
    		return false;
    	}
    }
    /* returns a sum of flags for the penalty cards found in the hand */
    private static int scoreSpecialHands(int[] cards_deck, int len, StringBuffer codes, StringBuffer messages) {
        // Sorts the hand in place by raw rank, then suit, and adds a flag for each penalty found.
        // The first four of a kind adds 1 and the first three consecutive pairs add 2. Ids 1, 14,
        // 27 and 40, the four ids with id % 13 equal to 1, add 4, 8, 16 and 32. codes gets each
        // flag's decimal digits with no separator, and messages gets a comma-joined list. So a
        // four of a kind plus id 14 returns 9 with codes "18".
        boolean availableCard[] = new boolean[len];
        for (int i = 0; i < len; i++) {
            availableCard[i] = true;
        }
        int sp = 0;
        int temp;
        for (int i = 0; i < len - 1; i++) // sort cards
            for (int j = i + 1; j < len; j++) {
                if (cards_deck[i] % 13 > cards_deck[j] % 13) {
                    temp = cards_deck[i];
                    cards_deck[i] = cards_deck[j];
                    cards_deck[j] = temp;
                } else if (cards_deck[i] % 13 == cards_deck[j] % 13 && cards_deck[i] / 13 > cards_deck[j] / 13) {
                    temp = cards_deck[i];
                    cards_deck[i] = cards_deck[j];
                    cards_deck[j] = temp;
                }
            }
        
        for (int i=0; i<=len-4; i++) { 
			if (cards_deck[i]%13 == cards_deck[i+1]%13 && cards_deck[i]%13 == cards_deck[i+2]%13 && cards_deck[i]%13 == cards_deck[i+3]%13) { //tu quy
				messages.append("Thúi tứ quý");
				codes.append(1);

				sp=1;
				availableCard[i] = false;
				availableCard[i+1] = false;
				availableCard[i+2] = false;
				availableCard[i+3] = false;
				break;
			}
		}

		//ba doi thong
        for (int k = 0; k <= len-6; k++) {
			// A pair starting at rank 2 to 11 counts when some later pair is one rank higher and
			// some later pair is two ranks higher; neither has to sit next to it.
			if (cards_deck[k] % 13 == cards_deck[k+1] % 13 && cards_deck[k] % 13 > 1 && cards_deck[k] % 13 < 12) {
				boolean hasSucc = false;
				boolean hasSucc2 = false;
				for (int g = k+2; g < len-1; g++) {
					if (cards_deck[g] % 13 == cards_deck[g+1] % 13) {
						if (cards_deck[k]%13 + 1 == cards_deck[g]%13) {
							hasSucc = true;
						}
						if (cards_deck[k]%13 + 2 == cards_deck[g]%13) {
							hasSucc2 = true;
						}

					}
					
				}
				if (hasSucc && hasSucc2) {
					if (sp == 0)
					{
						messages.append("Thúi 3 đôi thông");
					}
					else
					{
						messages.append(", 3 đôi thông");
					}
					sp = sp + 2;
					codes.append(2);
					break;
				}
			}
		}
        
        for (int i3 = 0; i3 < len; i3++)
        {
        	if(cards_deck[i3] == 1)
            {
        		if (sp == 0)
        		{
        			messages.append("Thúi 2 bích");
        		}
        		else
        		{
        			messages.append(", 2 bích");
        		}
            	
            	sp = sp + 4;
            	codes.append(4);
            }
        	if(cards_deck[i3] == 14)
            {
        		if (sp == 0)
        		{
        			messages.append("Thúi 2 tép");
        		}
        		else
        		{
        			messages.append(", 2 tép");
        		}
            	
            	sp = sp + 8;
            	codes.append(8);
            }
        	//Thúi 2 rô
        	if(cards_deck[i3] == 27)
            {
        		if (sp == 0)
        		{
        			messages.append("Thúi 2 rô");
        		}
        		else
        		{
        			messages.append(", 2 rô");
        		}
            	
            	sp = sp + 16;
            	codes.append(16);
            }
        	//Thúi 2 co
        	if(cards_deck[i3] == 40)
            {
        		if (sp == 0)
        		{
        			messages.append("Thúi 2 cơ");
        		}
        		else
        		{
        			messages.append(", 2 cơ");
        		}
            	
            	sp = sp + 32;
            	codes.append(32);
            }
        }

        return sp;
    }
    /**
     * Scores the cards left in the hand. When a penalty is found, it shows the message, sends it
     * as chat, and sends TH with the own seat twice followed by the flag digits. Only the first
     * slotCount entries of handCards are filled and scored.
     */
    private void autoSubmitSpecial(){
        int[] handCards = new int[13];
        for(int i= 0; i < slotCount; i++)	
        {
        	handCards[i] = slots[i].getFrame();	
        }
        StringBuffer codes = new StringBuffer(), messages=new StringBuffer();
		String thPrefix = "TH|" + mySeat + "|" + mySeat + "|";
		int sp = scoreSpecialHands(handCards, slotCount,codes,messages);
		if (sp > 0)
		{
			//special hand is validated

			String codeText = codes.toString();
			String messageText = messages.toString();
			showBubble(relativeIndex(mySeat),messageText);
			ProtocolSender.sendChat(messageText);
			ProtocolSender.sendRaw(thPrefix+codeText);
		}
    }

    /**
     * Dispatches on as[0] after the base class has seen the message, and each handled branch
     * returns. An RE message that matches neither inner case falls through to the later checks.
     */
    public final void onServerMessage(String as[])
    {
        super.onServerMessage(as);
        // A play message: as[1] is the seat, as[2] the cut seat, as[3] the cut code, and as[4]
        // onward the card ids, so quantity counts only the ids.
        if(as[0].equals("DB2")) {
        	int seat = Integer.parseInt(as[1]);
        	if(viewLocked)
        		currentTurn = seat;
        	
            int quantity = as.length - 4;
            lastPlayCount = quantity;
            turnPlayer = seat;
            if(turnPlayer!=-1) cardCounts[turnPlayer] -= quantity;
            // The local seat finishes when the echo of its own play empties its hand. Its place is
            // the next finishedCount, sent with roundMarker, in the two-player form when at most
            // two seats are playing.
            if(!viewLocked && turnPlayer==mySeat && cardCounts[turnPlayer]==0 && !finished[mySeat]){
            	finishedCount++;
            	rankOrder[mySeat] = finishedCount;
	        	finished[mySeat] = true;
				roundOver = true;
				canvas.repaint();
            	if(playingCount>2){
					ProtocolSender.sendFinishRank(rankOrder[mySeat],roundMarker, mySeat);
            	}else{
					ProtocolSender.sendTwoPlayerFinishRank(rankOrder[mySeat],roundMarker, mySeat);
            	}
            }
            // Own plays were already animated by collectPlayed. So only plays from other seats, or
            // every play for a spectator, are stored in tableCards and fly from that seat's slot
            // to a random table spot.
            if(seat!=mySeat || viewLocked){
                hideBubbles();
                lastCutSeat = Integer.parseInt(as[2]);
	            moveType = Integer.parseInt(as[3]);
                showCutMessages(moveType,lastCutSeat,turnPlayer);
	            int moveW = quantity*14+itemWidth+2;
	            int des_x ,des_y;
	            if(slotX[3]+avatarFrameWidth<(screenWidth-moveW)){
	            	des_x = Util.nextRandom(slotX[3]+avatarFrameWidth, (screenWidth-moveW));
	            }else
	            	des_x = screenWidth-moveW;
	            des_y = Util.nextRandom(slotY[2]+10, screenHeight-cardHeight-cardHeight-10);

				tableCards = new int[quantity];
	            for (int i = 0; i < quantity ; i++)
	            {
	            	int id = Integer.parseInt(as[i + 4]);
					tableCards[i] = id;
	                MovingImage c = new MovingImage(id, 3, cards);
	                int pos = (((turnPlayer-mySeat+playerCount)%playerCount));
	                	
                    // movingCards and discardPile hold the whole deck, whatever is still in flight.
                    movingCards[movingCount] = c;
	                c.moveTo(slotX[pos]+15*movingCount, slotY[pos], des_x+(15*movingCount),des_y, 8);
	                movingCount++;
	            }
            }
			// The echo of the local play also arrives here, so waiting is cleared before the turn
			// moves on.
			waiting = false;
			advanceTurn();	// call next turn after get data of last turn
			timerVisible = true;
            canvas.repaint();
            
            return;
        }
    	if(as[0].equals("UPAS"))
        {
    		gameState.setTokens(as);
            return;
        }
        if(as[0].equals("SE"))	// seat player
        {
        	waiting = false;
            gameState.setItemSlots(as);
            goToScene3();
            busy = true;
            canvas.repaint();
            return;
        }
        if(as[0].equals("SM"))
        {
            gameState.setItemIds(as);
            return;
        }
        if(as[0].equals("RO"))	// room
        {
        	gameState.updateTable(as);
            // The game ends when only one seat plays or all seats but one have a place; with 4
            // playing, finishedCount 2 means places 0 to 2 are taken.
            if(playingCount == 1 || playingCount - finishedCount - 2 == 0){
            	gameFinished = true;
            	roundOver = true;
	        }
            // If the seat on turn has left the room, the turn passes on.
            if(!gameState.playerActive[currentTurn] && !gameFinished) {
            	advanceTurn();
            }
            if(playingCount < playerCount && viewLocked){
            	canJoin = true;
            }
            
            canvas.repaint();
            
            return;
        }
        if(as[0].equals("BL")) // skip turn
        {
        	if(gameFinished)
            {
                return;
            }
        	skipPlayerId = Integer.parseInt(as[1]);
        	// A pass is remembered only while cards are on the table; on an empty table it just
        	// hands the turn on.
        	if(lastPlayCount>0) passed[skipPlayerId] = true;
        	showBubble((skipPlayerId-mySeat+playerCount)%playerCount, "Bỏ lượt");
			waiting = false;
			timerVisible = true;
            advanceTurn();	
			canvas.repaint();
            return;
        }

        if(as[0].equals("FN1")){
            // An instant win: the winner gets place 0 and each other active seat place 1. as[2] to
            // as[14] are the winner's cards, laid out centered and 15 pixels apart. With a
            // 40-pixel frame, moveW is 14 * 13 + 42 = 224, so the row starts 112 pixels left of
            // center.
            int winnerSeat = Integer.parseInt(as[1]);
            for(int i = 0; i < playerCount; i++){
				if(!gameState.playerActive[i]) continue;
                rankOrder[i] =i==winnerSeat?0:1;

                finished[i] = true;
            }
            revealedCards = new MovingImage[13];
            int moveW = 14*13+itemWidth+2;
            for(int i = 0; i < 13; i++)
            {
            	revealedCards[i] = new MovingImage(Integer.parseInt(as[i + 2]), 1, cards);
            	revealedCards[i].setPosition(screenWidth/2-moveW/2+i*15, screenHeight-cardHeight-cardHeight-15);
            }  
            // A losing player reports the penalty cards left in its hand; otherwise the own hand
            // is hidden by setting slotCount to 0.
            if(winnerSeat!=mySeat && !viewLocked){
            	autoSubmitSpecial();
            }else
            	slotCount = 0;
        	roundOver = true;
        	gameFinished = true;
            canvas.repaint();
			return;
        }

        if(as[0].equals("FN2")){
        	int finishedSeat = 0;
        	
	    	// as[1] is the place and as[3] the seat. The local seat's place was already set in the
	    	// DB2 branch, so it is skipped unless spectating.
	    	if((finishedSeat =Integer.parseInt(as[3]))!=mySeat || viewLocked){
	    		rankOrder[finishedSeat] = Integer.parseInt(as[1]);
		    	finished[finishedSeat] = true;
	    		finishedCount = rankOrder[finishedSeat];
	    	}
	    	// With one seat left, the first unfinished active seat takes the last place; if that
	    	// is the local player, its penalty cards are reported.
	    	if(playingCount- finishedCount - 2 == 0){
	        	roundOver = true;
	    		int j = 0;
	    		for(int i = 0; i < playerCount; i++){
	    			if(!finished[i] && gameState.playerActive[i]){
	    				finished[i] = true;
	    				rankOrder[i] = finishedCount+1;
	    				j=i;
	    				break;
	    			}
	    		}
	    		gameFinished = true;
	    		if(mySeat==j && !viewLocked)
	        		autoSubmitSpecial();
	    	}
            canvas.repaint();

			return;
        }
        if(as[0].equals("ISPLAY"))
        {
	        gameState.setItemSlots(as);
	        return;
        }
        if(as[0].equals("MO"))	// money
        {
	        gameState.setMoneyArray(as);
	        return;
        }
        // RE is handled only while waiting for it or while spectating. A spectator not yet
        // accepted resets the table view, and the others go on to the next game scene.
        if(as[0].equals("RE") && (waiting || viewLocked)){	// ready game
        	gameState.updateReady(as);
        	if(viewLocked && !joinAccepted){
				resetPlayers();
            	return;
        	}
        	if(!viewLocked || (viewLocked && joinAccepted)){
	            waiting = false;
	            busy = true;
                hideBubbles();
	            goToScene4();
        	    return;
        	}
			
        }
        if(as[0].equals("CM"))
        {
        	int amount = Integer.parseInt(as[2]);	
        	int seat = Integer.parseInt(as[1]);	
        	int slot = ((seat-mySeat+playerCount)%playerCount);
            gameState.changeMoney(seat, amount);
        	showToast(slot, as[2]);
            canvas.repaint();
			return;
        }
        if(as[0].equals("JS"))
        {
        	// 0 means the table is full, so joining stays refused; any other value accepts the
        	// join for the next game.
        	int flag = Integer.parseInt(as[1]);
        	if(flag==0){
        		statusMessage = "Bàn đã đủ người chơi";
        		joinAccepted = false;
        		canJoin = false;
        	}else{
				joinAccepted = true;
				statusMessage = "Bạn sẽ tham gia ở ván sau";
        	}
     		waiting = false;
			canvas.repaint();
			return;

        }
        if(as[0].equals("INFO"))
        {
        	gameState.updateView(as);

			return;
        }
        if(as[0].equals("CHAT"))
        {
	        // as[1] is the text and as[2] the sender's seat; the own bubble was already shown by
	        // onConfirm.
	        int seat = Integer.parseInt(as[2]);
		    int slot = (seat-mySeat+playerCount)%playerCount;
		    if(slot!=0) {
		    	showBubble(slot,as[1]);
            	canvas.repaint();
		    }
		    return;
	    }
    }
    /**
     * Returns the table to its starting state for a spectator who has not joined: no places,
     * passes or play, 13 cards per seat, and the view from seat 0.
     */
    private void resetPlayers() {
    	roundOver = false;
    	gameFinished = false;
    	discardCount = 0;
    	movingCount = lastPlayCount = 0;
    	finishedCount = turnPlayer = -1;
    	revealedCards = null;
    	for(int i = 0; i < playerCount; i++) finished[i]= false;
    	for(int i = 0; i < playerCount; i++) passed[i]= false;
    	for(int i = 0; i < playerCount; i++) cardCounts[i]= 13;
    	mySeat = 0;
    	canvas.repaint();
	}

	/**
	 * When secondsLeft reaches 0 the timer is hidden. On the own turn the player then passes
	 * automatically.
	 */
	protected final void onSecond()
	{
        if(secondsLeft == 0){
        	timerVisible = false;
			if(currentTurn == mySeat && !viewLocked)	{
				passTurn();
	        }
	    }
	}

	/**
	 * Sends a pass for the own seat and waits; the turn moves only when the server's BL message
	 * comes back.
	 */
	private void passTurn() {
		waiting = true;
		ProtocolSender.sendPass(mySeat);
		canvas.repaint();
	}


    /**
     * Index 0 is left to the base class; index 1 closes the menu and opens an empty chat entry.
     */
    protected final void onMenuClosed()
    {
    	switch(menu.getSelectedIndex())
    	{
        case 0:
            super.onMenuClosed();
            break;

        case 1:
        	menuOpen = false;
        	chatOpen = true;
    		speechInput.setText("");
            canvas.repaint();
            break;
    	}
    }

    /**
     * Only cards in state 3 are stepped. Once the last moving card reaches state 1, the whole
     * batch moves to discardPile, which holds the whole deck.
     */
    protected final void onUpdate()
    {	
        if(movingCount > 0)
        {	
            for(int i = 0; i < movingCount; i++)
            {
                if(movingCards[i].getState() == 3)
                	movingCards[i].step();
	                
                // The batch moves once its last card has landed, and it is copied after the
                // discardCount cards already there.
                if(movingCards[movingCount-1].getState() == 1)
                {
                    System.arraycopy(movingCards, 0, discardPile, discardCount, movingCount);
                    discardCount += movingCount;
                    movingCount = 0;
                    discardPending = false;
                    canvas.repaint();
                }
            }
            canvas.repaint();
        }
        // While a request is pending, the waiting animation advances every fourth frame tick,
        // cycling animFrame through 0 to 6.
        if(waiting && frameTick % 4 == 0)
        {
            animFrame = ++animFrame % 7;
            canvas.repaint();
        }

    }

    public final void onPoundKey()
    {
    }

}
