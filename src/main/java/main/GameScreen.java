/*
 * Runs one round of a card table game on screen: cards fly from the screen centre to each seat, a
 * timed reveal follows, and win or lose badges appear per player. The constructor reads seat data
 * from the shared game state and either deals stored cards at once or, for a locked view, waits
 * for an S3C message. Each onUpdate call moves the current flying card, and once it lands it is
 * stored under its seat and counted. After the last card lands, the reveal is armed with a 30
 * second countdown, and it ends through onConfirm or onSecond. Server player indices are rotated
 * throughout so the local seat is drawn as seat 0.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements KeyHandler {
   private Image cardImage;
   private Image countdownImage;
   private Image winImage;
   private Image loseImage;
   /**
    * Outcome per server player index, filled from RS3. A value of 0 draws the win image and
    * anything else the lose image.
    */
   private int[] results;
   /**
    * Cards indexed by rotated seat, then slot 0 to 2. An entry stays null until its flying card
    * lands.
    */
   private MovingImage[][] playerCards;
   /**
    * Cards in deal order, up to 12, which is four seats of three cards. Only indices from
    * currentFlyingCard up to totalFlyingCards are still in flight.
    */
   private MovingImage[] flyingCards;
   /**
    * How many slots of each seat hold a landed card. This count bounds what drawExtras draws.
    */
   private int[] cardsPerPlayer;
   /**
    * Number of cards built by dealCards. It is set back to 0 when the last card lands, which stops
    * both onUpdate and the drawing of flying cards.
    */
   private int totalFlyingCards;
   private int currentFlyingCard;
   private int[] dealtCards;
   private boolean showCountdown;
   /**
    * Counts the onConfirm presses made so far for the current reveal slot, 0 or 1 between presses.
    */
   private int flipStep;
   /**
    * Next own slot to move in the reveal, counting down from 1. A value of -1 means only slot 2 is
    * left.
    */
   private int revealSlot;
   /**
    * True from the moment the last card lands until onConfirm or onSecond sends the round-over
    * message.
    */
   private boolean revealReady;
   /**
    * Rotated seat for each position within one pass of the deal, with one entry per table seat.
    */
   private int[] playerSlots;
   /**
    * Number of cards to deal. One entry per player in the deal data is a player id and the rest
    * are cards.
    */
   private int dealtCount;

   /**
    * Seat fields are set before any dealing, because dealCards reads mySeat, playerCount and
    * playingCount. A view id at or past the player count locks the view, and mySeat 0 makes the
    * seat rotation leave indices unchanged.
    */
   public GameScreen(SceneCanvas core) {
      super(core);
      this.mySeat = this.gameState.getUserSeat();
      this.playingCount = this.gameState.getPlayingCount();
      this.playerCount = this.gameState.getMaxPlayers();
      this.gameState.setListener(this);
      this.viewLocked = this.gameState.getViewId() >= this.playerCount;
      if (this.viewLocked) {
         this.mySeat = 0;
      }

      try {
         this.playerCards = new MovingImage[4][3];
         this.cardsPerPlayer = new int[4];
         this.flyingCards = new MovingImage[12];
         this.results = new int[4];
         this.countdownImage = Util.loadImage("o_dem_nguoc.png");
         this.winImage = Util.loadImage("thang.png");
         this.loseImage = Util.loadImage("thua.png");
         this.cardImage = this.assets.getCard();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // A seated player whose dealt cards are already stored starts the deal animation now.
      // Otherwise only the card size is measured and joining is enabled.
      if (this.gameState.dealtCards != null && !this.viewLocked) {
         this.dealCards(this.gameState.dealtCards);
      } else {
         this.cardHeight = this.cardImage.getHeight();
         // the card sheet holds 53 frames side by side
         this.itemWidth = this.cardImage.getWidth() / 53;
         this.canJoin = true;
      }

   }

   /**
    * Drops the image and card references, then lets the base class release its own.
    */
   public final void release() {
      this.results = null;
      this.playerCards = null;
      this.flyingCards = null;
      this.cardImage = null;
      this.winImage = null;
      this.loseImage = null;
      this.dealtCards = null;
      this.cardsPerPlayer = null;
      super.release();
   }

   protected final void onLeftSoftKey() {
   }

   protected final void onRightSoftKey() {
   }

   public final void onLeftKey() {
   }

   public final void onRightKey() {
   }

   /**
    * Stores RS3 results by server player index and marks the round finished. For the message
    * RS3,0,1,2,0 the loop reads player 0 with result 1, then player 2 with result 0, and stops at
    * i = 5; a trailing unpaired entry is skipped.
    */
   private void handleResults(String[] message) {
      int i;
      if (message[0].equals("RS3")) {
         // entries come as player id / result pairs
         for(i = 1; i < message.length - 1; ++i) {
            int playerId = Integer.parseInt(message[i]);
            ++i;
            int result = Integer.parseInt(message[i]);
            this.results[playerId] = result;
         }
      }

      for(i = 0; i < this.playingCount; ++i) {
         (new StringBuffer()).append("result ").append(i).append(":").append(this.results[i]).toString();
      }

      // Set whatever the message code, which turns on the result badges and the continue action.
      this.gameFinished = true;
   }

   /**
    * Runs each second of the countdown but acts only when it reaches zero. It hides the countdown,
    * resets the frame of every card of each active seat and lays them out 15 px apart from the
    * seat's card position. If the reveal is still pending, the round end is sent from here instead
    * of from onConfirm.
    */
   protected final void onSecond() {
      if (this.secondsLeft == 0) {
         this.showCountdown = false;

         for(int i = 0; i < this.playerCount; ++i) {
            if (this.gameState.playerActive[i]) {
               // Rotates the server index so the local seat becomes 0. With playerCount 4 and
               // mySeat 2, index 1 maps to (1 - 2 + 4) % 4 = 3.
               int seat = (i - this.mySeat + this.playerCount) % this.playerCount;

               for(int slot = 0; slot < 3; ++slot) {
                  MovingImage card;
                  (card = this.playerCards[seat][slot]).resetFrame();
                  card.setPosition(this.cardX(seat) + slot * 15, this.cardY(seat));
               }

               this.canvas.repaint();
            }
         }

         // A player who has not finished the reveal reports the end once.
         if (this.revealReady && !this.viewLocked) {
            this.revealReady = false;
            ProtocolSender.sendRoundOver();
         }
      }
   }

   /**
    * Animates the deal one card at a time. Only flyingCards[currentFlyingCard] moves, and the next
    * card starts only after this one reports state 1.
    */
   final void onUpdate() {
      if (this.totalFlyingCards > 0) {
         this.flyingCards[this.currentFlyingCard].step();
         this.canvas.repaint();
         if (this.flyingCards[this.currentFlyingCard].getState() == 1) {
            // Card k goes to seat playerSlots[k % playingCount], slot k / playingCount. This
            // matches the round-robin order in which dealCards built them.
            int seat = this.playerSlots[this.currentFlyingCard % this.playingCount];
            MovingImage card = this.flyingCards[this.currentFlyingCard];
            // With playingCount 3, card 7 lands in seat playerSlots[1], slot 2.
            int slot = this.currentFlyingCard / this.playingCount;
            this.playerCards[seat][slot] = card;
            // Cards of other seats, and all cards of a viewer, are fanned 15 px apart. The local
            // player's own cards are spread later, one by one, by onConfirm.
            if (seat != 0 || this.viewLocked) {
               this.playerCards[seat][slot].setPosition(card.getX() + slot * 15, card.getY());
            }

            // drawExtras draws only the first cardsPerPlayer slots, so a slot is counted only after
            // its card has been stored.
            ++this.cardsPerPlayer[seat];
            this.canvas.repaint();
            ++this.currentFlyingCard;
            // After the last card, totalFlyingCards drops to 0 so that later calls move nothing.
            // currentFlyingCard is left for resetRound to clear.
            if (this.totalFlyingCards == this.currentFlyingCard) {
               this.revealReady = true;
               this.showCountdown = true;
               this.secondsLeft = 30;
               this.totalFlyingCards = 0;
               if (this.viewLocked) {
                  this.canvas.repaint();
               }
            }
         }

      }
   }

   /**
    * The first item goes to the base class only once the deal is over (reveal pending or round
    * finished) or for a locked view; during the deal it is ignored. The second item closes the
    * menu and opens chat with empty input.
    */
   protected final void onMenuClosed() {
      switch(this.menu.getSelectedIndex()) {
      case 0:
         if (this.revealReady || this.gameFinished || this.viewLocked) {
            super.onMenuClosed();
            return;
         }
         break;
      case 1:
         this.menuOpen = false;
         this.chatOpen = true;
         this.speechInput.setText("");
         this.canvas.repaint();
      case 2:
      case 3:
      }

   }

   /**
    * Draws in this order: the countdown, landed cards, cards still in flight, then names, avatars
    * and results of active players, and finally the soft-key labels.
    */
   protected final void drawExtras(Graphics graphics) {
      if (this.showCountdown) {
         graphics.drawImage(this.countdownImage, this.screenWidth / 2 - this.countdownImage.getWidth() / 2, this.screenHeight / 2 - this.countdownImage.getHeight() / 2, 0);
         FontRenderer.drawCentered(graphics, String.valueOf(this.secondsLeft), -16777216, -1, this.screenWidth / 2, this.screenHeight / 2 - 8);
      }

      int seat;
      int i;
      // Only counted slots are drawn, because playerCards entries stay null until their card
      // lands.
      for(i = 0; i < 3; ++i) {
         if (i < this.cardsPerPlayer[0]) {
            this.playerCards[0][i].draw(graphics);
         }

         if (i < this.cardsPerPlayer[1]) {
            this.playerCards[1][i].draw(graphics);
         }

         if (i < this.cardsPerPlayer[2]) {
            this.playerCards[2][i].draw(graphics);
         }

         if (i < this.cardsPerPlayer[3]) {
            this.playerCards[3][i].draw(graphics);
         }
      }

      // Landed cards are already drawn from playerCards, so the flying ones start at
      // currentFlyingCard.
      if (this.totalFlyingCards > 0) {
         for(i = this.currentFlyingCard; i < this.totalFlyingCards; ++i) {
            this.flyingCards[i].draw(graphics);
         }
      }

      for(i = 0; i < this.playerCount; ++i) {
         if (this.gameState.playerActive[i]) {
            // For a seated player, seat 0 gets its name, avatar and badge only once the round is
            // finished and is skipped before that. Seat 3, and seat 0 once finished, break out to
            // the shared drawing code below the switch.
            switch(seat = (i - this.mySeat + this.playerCount) % this.playerCount) {
            case 0:
               if (!this.viewLocked) {
                  if (!this.gameFinished) {
                     continue;
                  }
                  break;
               }

               FontRenderer.drawText(graphics, this.gameState.playerNames[i], -16777216, -1, slotX[seat], slotY[seat] - 10);
               Util.drawTile(graphics, this.newAvatarImage, slotX[seat], slotY[seat], this.gameState.avatarIds[i], this.gameState.scores[i], avatarFrameWidth, avatarHalfHeight);
               if (this.gameFinished) {
                  this.drawResult(graphics, seat, i);
               }
               continue;
            case 1:
               FontRenderer.drawText(graphics, this.gameState.playerNames[i], -16777216, -1, slotX[seat], slotY[seat] - 10);
               Util.drawTile(graphics, this.newAvatarImage, slotX[seat], slotY[seat], this.gameState.avatarIds[i], this.gameState.scores[i], avatarFrameWidth, avatarHalfHeight);
               this.drawResult(graphics, seat, i);
               continue;
            case 2:
               FontRenderer.drawText(graphics, this.gameState.playerNames[i], -16777216, -1, slotX[seat], slotY[seat] - 10);
               Util.drawTile(graphics, this.newAvatarImage, slotX[seat], slotY[seat], this.gameState.avatarIds[i], this.gameState.scores[i], avatarFrameWidth, avatarHalfHeight);
               this.drawResult(graphics, seat, i);
               continue;
            case 3:
               break;
            default:
               continue;
            }

            FontRenderer.drawText(graphics, this.gameState.playerNames[i], -16777216, -1, slotX[seat], slotY[seat] - 10);
            Util.drawTile(graphics, this.newAvatarImage, slotX[seat], slotY[seat], this.gameState.avatarIds[i], this.gameState.scores[i], avatarFrameWidth, avatarHalfHeight);
            this.drawResult(graphics, seat, i);
         }
      }

      this.drawButtons(graphics);
   }

   /**
    * Draws nothing until the round is finished. The badge sits beside the seat's slot, for example
    * 30 px right of seat 0 and 30 px left of seat 1. The result is read by server index, not by
    * seat.
    */
   private void drawResult(Graphics graphics, int seat, int playerIndex) {
      if (this.gameFinished) {
         int x = 0;
         int y = 0;
         switch(seat) {
         case 0:
            x = slotX[seat] + 30;
            y = slotY[seat];
            break;
         case 1:
            x = slotX[seat] - 30;
            y = slotY[seat];
            break;
         case 2:
            x = slotX[seat] + 20;
            y = slotY[seat];
            break;
         case 3:
            x = slotX[seat] + 20;
            y = slotY[seat] + 20;
            break;
         default:
            break;
         }

         if (this.results[playerIndex] == 0) {
            graphics.drawImage(this.winImage, x, y, 0);
         } else {
            graphics.drawImage(this.loseImage, x, y, 0);
         }
      }

   }

   /**
    * While chat is open, only the chat labels are drawn. Otherwise the menu label comes first, and
    * a centre label is added only while the menu is closed. A locked view shows the join label
    * until a JS reply clears canJoin, and shows the continue label only when the round is finished
    * and the join was accepted. A seated player shows the reveal label while revealReady and the
    * continue label once the round is finished.
    */
   protected final void drawButtons(Graphics graphics) {
      if (this.chatOpen) {
         FontRenderer.drawText(graphics, "Đóng", -16777216, -1, 5, this.screenHeight - 20);
         FontRenderer.drawText(graphics, "Xóa", -16777216, -1, this.screenWidth - 30, this.screenHeight - 20);
         FontRenderer.drawText(graphics, "Gửi", -16777216, -1, this.screenWidth / 2 - 20, this.screenHeight - 20);
      } else {
         FontRenderer.drawText(graphics, "Menu", -16777216, -1, 5, this.screenHeight - 20);
         if (this.menuOpen) {
            FontRenderer.drawText(graphics, "Đóng", -16777216, -1, this.screenWidth - 30, this.screenHeight - 20);
         } else {
            if (this.viewLocked) {
               if (!this.joinAccepted && this.canJoin) {
                  FontRenderer.drawText(graphics, "Tham gia", -16777216, -1, this.screenWidth / 2 - 30, this.screenHeight - 20);
               }

               if (!this.gameFinished || !this.joinAccepted) {
                  return;
               }
            } else if (!this.gameFinished) {
               if (this.revealReady) {
                  FontRenderer.drawText(graphics, "Mở bài", -16777216, -1, this.screenWidth / 2 - 20, this.screenHeight - 20);
               }

               return;
            }

            FontRenderer.drawText(graphics, "Tiếp tục", -16777216, -1, this.screenWidth / 2 - 20, this.screenHeight - 20);
         }
      }
   }

   /**
    * A finished round sends ready and moves to scene 4. During the reveal, own slots 1 and then 0
    * each take two presses: the first moves the card to 6 px left of its right neighbour, and the
    * second moves it 6 px further left and reports it open. A fifth press reports slot 2 and ends
    * the round.
    */
   final void onConfirm() {
      if (this.gameFinished && !this.viewLocked) {
         ProtocolSender.sendReady(0);
         this.goToScene4();
      } else if (this.revealReady && !this.viewLocked) {
         if (this.revealSlot >= 0) {
            MovingImage card;
            (card = this.playerCards[0][this.revealSlot]).resetFrame();
            int x = card.getX() - 6;
            if (this.flipStep == 0) {
               // On the first of the two calls per card, the card is moved to 6 px left of its
               // right-hand neighbour. This is why revealSlot starts at 1 and never exceeds 1.
               x = this.playerCards[0][this.revealSlot + 1].getX() - 6;
            }

            card.setPosition(x, card.getY());
            ++this.flipStep;
         }

         // The second press for a slot reports it open and moves on to the next slot down.
         if (this.flipStep == 2) {
            this.flipStep = 0;
            ProtocolSender.sendOpenCard(this.mySeat, this.revealSlot);
            --this.revealSlot;
         } else {
            // Slot 2 never moves. It is reported on the call after revealSlot drops below 0, and
            // that call also ends the reveal.
            if (this.revealSlot < 0) {
               this.playerCards[0][2].resetFrame();
               ProtocolSender.sendOpenCard(this.mySeat, 2);
               ProtocolSender.sendRoundOver();
               this.revealReady = false;
            }

            this.canvas.repaint();
         }
      }
   }

   /**
    * Builds one flying card per dealt card, each starting at the screen centre and aimed at its
    * seat's card position, and leaves the animation to onUpdate. With four entries per player,
    * dealtCount comes to three times playingCount.
    */
   private void dealCards(int[] data) {
      try {
         this.cardImage = Util.loadImage("card.png");
      } catch (IOException e) {
      }

      this.playerSlots = new int[this.playerCount];
      // The reveal in onConfirm starts at slot 1.
      this.revealSlot = 1;
      this.cardHeight = this.cardImage.getHeight();
      this.itemWidth = this.cardImage.getWidth() / 53;
      int playerId = data[0];
      int offset = 0;
      this.dealtCount = data.length - this.playingCount;
      int cardIndex = 0;
      int startX = this.screenWidth / 2 - this.itemWidth / 2;
      int startY = this.screenHeight / 2 - this.cardHeight / 2;

      // each player takes four entries: the player id followed by three cards
      do {
         // The offset steps through players in turn, while cardIndex / playingCount picks the
         // card. With playingCount 2 and eight entries, index 0 reads entry 1, index 1 reads entry
         // 5, index 2 reads entry 2 (offset back at 0) and index 3 reads entry 6.
         int cardPos = offset + cardIndex / this.playingCount + 1;
         int seat = (playerId - this.mySeat + this.playerCount) % this.playerCount;
         // Records which seat each position in a deal round belongs to, for use by onUpdate.
         this.playerSlots[this.totalFlyingCards % this.playingCount] = seat;
         MovingImage card;
         (card = new MovingImage(data[cardPos], 4, this.cardImage)).moveTo(startX, startY, this.cardX(seat), this.cardY(seat), 4);
         this.flyingCards[this.totalFlyingCards] = card;
         ++this.totalFlyingCards;
         offset += 4;
         // Wraps back to the first player after the last one.
         offset %= data.length;
         playerId = data[offset];
         ++cardIndex;
      } while(cardIndex < this.dealtCount);

   }

   /**
    * Card x position per rotated seat, as an offset from the seat's slot. Seats outside 0 to 3
    * give 0.
    */
   private int cardX(int seat) {
      switch(seat) {
      case 0:
         return slotX[seat] - 20;
      case 1:
         return slotX[seat] - 30;
      case 2:
         return slotX[seat] - 50;
      case 3:
         return slotX[seat];
      default:
         return 0;
      }
   }

   /**
    * Card y position per rotated seat, matching cardX. Seats 1 and 3 sit 30 px above their slot.
    */
   private int cardY(int seat) {
      switch(seat) {
      case 0:
         return slotY[seat];
      case 1:
         return slotY[seat] - 30;
      case 2:
         return slotY[seat];
      case 3:
         return slotY[seat] - 30;
      default:
         return 0;
      }
   }

   /**
    * The base class handles the message first. It is then matched against two separate chains of
    * codes; no code appears in both, so at most one branch runs here.
    */
   public final void onServerMessage(String[] message) {
      super.onServerMessage(message);
      if (message[0].equals("SE")) {
         this.waiting = false;
         this.gameState.setItemSlots(message);
         this.goToScene3();
         this.busy = true;
         this.canvas.repaint();
      } else if (message[0].equals("UPAS")) {
         this.gameState.setTokens(message);
      } else if (message[0].equals("OB")) {
         int seat = (Integer.parseInt(message[1]) - this.mySeat + this.playerCount) % this.playerCount;
         int slot = Integer.parseInt(message[2]);
         // The card is changed only after it has landed and been stored.
         if (this.playerCards[seat][slot] != null) {
            this.playerCards[seat][slot].resetFrame();
            this.canvas.repaint();
         }
      } else if (message[0].equals("USE")) {
         this.gameState.setItemSlots(message);
      } else if (message[0].equals("SM")) {
         this.gameState.setItemIds(message);
      } else if (message[0].equals("RO")) {
         this.gameState.updateTable(message);
         // With a single player in the round, the table update alone finishes it.
         if (this.playingCount == 1) {
            this.gameFinished = true;
         }

         this.canvas.repaint();
      } else if (message[0].equals("MO")) {
         this.gameState.setMoneyArray(message);
         this.canvas.repaint();
      }

      if (message[0].equals("RE")) {
         this.gameState.updateReady(message);
         this.waiting = false;
         // A seated player who joined, or could join, moves on to scene 4. A locked view whose
         // join was not accepted clears its card counters so it can watch the next deal.
         if (!this.viewLocked && (this.joinAccepted || this.canJoin)) {
            this.goToScene4();
            this.busy = true;
         }

         if (this.viewLocked && !this.joinAccepted) {
            this.resetRound();
         }
      } else if (message[0].equals("CM")) {
         int value = Integer.parseInt(message[2]);
         int playerId = Integer.parseInt(message[1]);
         int seat = (playerId - this.mySeat + this.playerCount) % this.playerCount;
         this.gameState.changeMoney(playerId, value);
         this.showToast(seat, message[2]);
         this.canvas.repaint();
      } else if (message[0].equals("INFO")) {
         this.gameState.updateView(message);
      } else if (message[0].equals("S3C") && this.viewLocked) {
         this.dealtCards = new int[message.length - 1];
         int length = this.dealtCards.length;

         for(int i = 0; i < length; ++i) {
            this.dealtCards[i] = Integer.parseInt(message[i + 1]);
         }

         this.dealCards(this.dealtCards);
      } else if (message[0].equals("RS3")) {
         this.handleResults(message);
      } else if (message[0].equals("JS")) {
         // A reply of 0 refuses the join and any other value accepts it. Either way canJoin is
         // cleared, which hides the join label.
         if (Integer.parseInt(message[1]) == 0) {
            this.waiting = false;
            this.statusMessage = "Bàn đã đủ người chơi";
            this.joinAccepted = false;
         } else {
            this.joinAccepted = true;
            this.waiting = false;
            this.statusMessage = "Bạn sẽ tham gia ở ván sau";
         }

         this.canJoin = false;
         this.canvas.repaint();
      } else if (message[0].equals("CHAT")) {
         // CHAT carries the text in entry 1 and the sender's server index in entry 2. The local
         // player's own message, which rotates to seat 0, is not shown.
         int seat = Integer.parseInt(message[2]);
         seat = (seat - this.mySeat + this.playerCount) % this.playerCount;
         if (seat != 0) {
            this.showBubble(seat, message[1]);
            this.canvas.repaint();
         }
      }

   }

   /**
    * Clears the card counters of every seat at the table, since an active seat's rotated index
    * can be at or above the number of players in the round.
    */
   private void resetRound() {
      this.totalFlyingCards = 0;

      for(int i = 0; i < this.playerCount; ++i) {
         this.cardsPerPlayer[i] = 0;
      }

      this.currentFlyingCard = 0;
      this.gameFinished = false;
      this.canvas.repaint();
   }
}
