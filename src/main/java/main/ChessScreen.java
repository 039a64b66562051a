/*
 * Runs a two-player chess table on a J2ME canvas: it keeps an 8x8 board as an int array, draws the
 * board with its pieces and a cursor, turns key presses and taps into moves, and exchanges moves,
 * checks, promotions, castles, draw offers and results with the server. The local player's pieces
 * always sit on rows 6 and 7, so moves arriving from the server are mirrored before use. A local
 * move goes from onAction through computeMoves and executeMove into moveAndAnimate.
 * updateComponents then steps the animation, drops the piece into board, tests for check, passes
 * the turn and, for a castle, starts the rook's move. Incoming moves join that same animation path
 * through onServerMessage, while viewers load a saved board, cannot move and see seat results when
 * the game ends.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Squares are numbered row * 8 + column from the top left, so 0 is the top-left corner and 63 the
 * bottom-right; row 0 is the far side and row 7 the local back rank. A square holds -1 when empty,
 * 0 to 5 for colour 0 (pawn, rook, knight, bishop, queen, king) and 6 to 11 for the same pieces of
 * colour 1.
 */
public final class ChessScreen extends SocialScreen implements KeyHandler { // chess game screen
   private final int SIZE = 8; // board dimensions
   /**
    * Also the number of columns in the piece sheet: a piece's tile column is piece % 6 and its row
    * piece / 6, so piece 9 draws column 3 of row 1.
    */
   private final int PIECESTYPE = 6; // number of piece types
   private final int PIECESCOLOR = 2; // number of piece colors

   /**
    * Four slots, also used by showMessage and drawPlayer: 0 bottom centre, 1 right middle, 2 top
    * centre, 3 left middle.
    */
   private int[] buttonX; // player slot x positions
   private int[] buttonY; // player slot y positions
   /**
    * Compared against currentTurnId; seats are treated as 0 and 1, with 1 - id as the other seat.
    * Viewers take hostId here, and onMySeat can overwrite it later.
    */
   private int myPlayerId; // current player's ID
   /**
    * setUpOpening starts it at 0 and passTurn alternates it between 0 and 1; incoming moves first
    * set it to the mover so the flip at the end of the animation hands the turn to the other seat.
    */
   private int currentTurnId; // current turn player ID
   /**
    * Refreshed by onPlayingCount; when it is 1 after a table update the screen moves to scene 4.
    */
   private int playingCount; // player count
   private int maxPlayers; // max players in room
   /**
    * The host always plays colour 0.
    */
   private int hostId; // host player ID
   private int winnerId; // winner player ID
   /**
    * Taken from data[2] of a CHECKMATE message.
    */
   private int checkedId; // player whose king is in check
   private boolean gameOver; // game finished flag
   /**
    * Indexed by seat id and read only once gameOver is set: 0 shows the win image, 1 the lose
    * image, 2 the draw image. A freshly allocated array starts every seat at 0.
    */
   private int[] playerStatus; // status for each player slot

   private boolean isViewer; // current player is viewer flag
   /**
    * 0 for the host and for viewers, 1 otherwise; it decides the opening layout, which pawn
    * promotes, the castling squares and the row of the promotion menu.
    */
   private int myColor; // current player's piece color

   /**
    * computeMoves fills it from slot 0 onward and every reader stops at the first -1, so writing
    * -1 into slot 0 empties the list. Its 32 slots exceed the 27 squares a queen can reach.
    */
   private int[] squareTargets; // possible move squares (-1 = ends)
   private int[] board; // board layout
   /**
    * computeMoves and givesCheck read the piece on this square, so it must sit on the selected
    * piece when targets are computed.
    */
   private int cursorIndex; // cursor position on board
   private int fromIndex; // origin square of moving piece
   /**
    * Set by moveAndAnimate; when the animation ends the piece is written here and passTurn moves
    * the cursor here.
    */
   private int toIndex; // destination square of moving piece
   private boolean selecting; // selecting piece flag
   /**
    * Used by the knight, bishop, queen and king cases of computeMoves and by the king-capture test
    * in moveAndAnimate; only a local piece pick sets it.
    */
   private int selectedPieceColor; // color of selected piece
   private int animState; // animation state (0=none/1=moving)
   /**
    * Taken from squareX and squareY, so it includes the piece draw offsets.
    */
   private int selectedX, selectedY; // screen position of the selected piece
   private int destX, destY; // destination coordinates for move
   /**
    * Whole travel in pixels; each animation step adds deltaX / animSteps.
    */
   private int deltaX, deltaY; // movement delta for animation
   private int animX, animY; // current animation position x/y
   private int movingPiece; // piece ID being moved
   private int animStep; // current animation step
   /**
    * moveAndAnimate sets it again on every move, so this starting value is replaced before use.
    */
   private int animSteps = 10; // total animation steps
   private boolean promoting; // pawn promotion active flag
   private int promoteIndex; // promotion square index
   /**
    * Left and right keys cycle it through 0 to 3, which onAction maps to rook, knight, bishop and
    * queen.
    */
   private int promoteSelection; // promotion piece selection (0-3)
   /**
    * Set at start and by resetGame; cleared when the local king or a corner rook moves, on a
    * castle, or when a remote move lands on a local corner.
    */
   private boolean canCastleRight, canCastleLeft; // castling rights both sides
   /**
    * handleCastle sets them from the king's destination column; the end of the king's animation
    * reads them to choose the rook move, and they are cleared once the rook lands.
    */
   private boolean castlingLeft, castlingRight; // castling move flags
   /**
    * True while a castle's rook animates, so the end of that animation does not pass the turn a
    * second time.
    */
   private boolean castlingPending; // rook move of a castling is under way
   /**
    * While set, computeMoves offers no castling targets.
    */
   private boolean checkedByBlack, checkedByWhite; // check status flags

   /**
    * updateComponents counts it down; passTurn and resetGame put it back to 120.
    */
   private int timeLeft = 120; // time left in seconds
   /**
    * Starts at 0, so the first update already counts as a full elapsed second.
    */
   private long lastTimerTick; // last timer tick timestamp

   private Image topBarImage; // top bar
   private Image boardImage; // board background image
   private Image piecesImage; // pieces sheet image
   private Image winImage, loseImage; // win/lose result images
   private Image bottomImage; // bottom pane image
   private Image cursorImage; // cursor image
   private Image buttonImage; // player avatar strip
   private Image offerImage; // draw result image

   private int boardX; // board pixel x
   private int boardY; // board pixel y
   /**
    * Board image width minus both margins, divided by 8 and rounded down; a 270-pixel image gives
    * (270 - 30) / 8 = 30.
    */
   private int cellWidth; // cell width
   private int cellHeight; // cell height
   private int pieceWidth; // piece sprite width
   private int pieceHeight; // piece sprite height
   /**
    * X offset 2 and Y offset -pieceHeight / 2 + 2 raise each sprite above its cell; a 40-pixel
    * piece is drawn 18 pixels higher than the cell top.
    */
   private int pieceOffsetX, pieceOffsetY; // piece draw offset
   private int boardMarginX = 15, boardMarginY = 15; // board margin px

   /**
    * One popup per seat slot, placed by showMessage.
    */
   private LabelButton[] popup; // message popups
   private ChatBox chatInput; // chat input
   /**
    * buttonWidth is one avatar frame, since the strip holds four frames side by side.
    */
   private int buttonWidth, buttonHeight; // button dimensions

   /**
    * Reads seat, host and table size from gameState, decides colour and viewer mode, builds the
    * board, then loads images and lays out board, pieces and seat slots. An IOException from any
    * image load is swallowed, leaving the images and layout values after it unset.
    */
   public ChessScreen(SceneCanvas game) {
      super(game);

      playingCount = gameState.getPlayingCount();
      myPlayerId = gameState.getUserSeat();
      hostId = gameState.getHost();
      // The host takes colour 0 and every other seat colour 1.
      if (myPlayerId == hostId) {
         myColor = 0;
      } else {
         myColor = 1;
      }
      maxPlayers = gameState.getMaxPlayers();
      // A player becomes a viewer when the table is already full. The viewer then takes hostId
      // as its own id, so turn tests and mirroring follow that player.
      isViewer = gameState.getViewId() >= maxPlayers;

      if (isViewer) {
         myPlayerId = hostId;
         myColor = 0;
      }
      // The base constructor ran initLayout before isViewer was known.
      initLayout();

      // Every square starts empty before either the opening or the saved position is written.
      board = new int[SIZE * SIZE];
      for (int i = 0; i < SIZE * SIZE; i++) {
         board[i] = -1;
      }

      // Players start from the opening; viewers take the position stored in gameState.
      if (!isViewer) {
         setUpOpening();
      } else {
         loadSavedBoard();
      }

      canCastleLeft = true;
      canCastleRight = true;
      // All 32 slots start as -1, so the target list reads as empty.
      squareTargets = new int[32];
      for (int i = 0; i < 32; i++) {
         squareTargets[i] = -1;
      }

      // Registers this screen as gameState's listener; onMySeat, onPlayingCount and onHost below
      // then overwrite the matching fields when invoked.
      gameState.setListener(this);

      try {
         boardImage = Util.loadImage("covua_board.png");
         // Centres the board image; the playable grid starts boardMarginX and boardMarginY pixels
         // further in.
         boardX = (screenWidth - boardImage.getWidth()) / 2;
         boardY = (screenHeight - boardImage.getHeight()) / 2;
         piecesImage = Util.loadImage("chess_pieces.png");
         // The piece sheet is six tiles wide and two tall, one row per colour.
         pieceWidth = piecesImage.getWidth() / PIECESTYPE;
         pieceHeight = piecesImage.getHeight() / PIECESCOLOR;
         cellWidth = (boardImage.getWidth() - 2 * boardMarginX) / SIZE;
         cellHeight = (boardImage.getHeight() - 2 * boardMarginY) / SIZE;
         pieceOffsetX = 2;
         pieceOffsetY = -pieceHeight / 2 + 2;
         offerImage = Util.loadImage("hoa.png");
         topBarImage = assets.getTopBar();
         bottomImage = assets.getBottomBar();
         winImage = Util.loadImage("thang.png");
         loseImage = Util.loadImage("thua.png");
         cursorImage = Util.loadImage("o_di.png");
         buttonImage = assets.getButton();
         initPopups();
         chatInput = new ChatBox(0xFF000000, 0xFFFFFFFF, false, hasNumericKeys);
         chatInput.setEnabled(true);
         chatInput.setShowModeLabel(false);

         // Shifting right by 2 divides the strip width by four, one frame per avatar.
         buttonWidth = buttonImage.getWidth() >> 2;
         buttonHeight = buttonImage.getHeight();
         playerStatus = new int[maxPlayers];

         // Each slot sits 10 pixels from its screen edge, horizontally or vertically centred on
         // the other axis.
         buttonX = new int[4];
         buttonX[0] = screenWidth / 2 - buttonWidth / 2;
         buttonX[1] = screenWidth - 10 - buttonWidth;
         buttonX[2] = screenWidth / 2 - buttonWidth / 2;
         buttonX[3] = 10;

         buttonY = new int[4];
         buttonY[0] = screenHeight - buttonHeight - 10;
         buttonY[1] = screenHeight / 2 - buttonHeight / 2;
         buttonY[2] = 10;
         buttonY[3] = screenHeight / 2 - buttonHeight / 2;
      } catch (IOException e) {
      }
   }

   /**
    * Reads pairs after the first entry of gameState.names: piece value, then square. For names
    * {first, "5", "60", "11", "4"} it sets board[60] = 5 and board[4] = 11. The extra i++ in the
    * body plus the loop step move two entries per pair, and i < len - 1 keeps data[i + 1] in
    * range. Without names the board stays empty and boardReady false, so drawContent shows the
    * not-started text instead.
    */
   private void loadSavedBoard() {
      if (gameState.names != null) {
         String[] data = gameState.names;
         int len = data.length;
         for (int i = 1; i < len - 1; i++) {
            int square = Integer.parseInt(data[i + 1]);
            board[square] = Integer.parseInt(data[i]);
            i++;
         }
         boardReady = true;
      } else {
         boardReady = false;
      }
   }

   /**
    * drawContent draws the board only while this is set.
    */
   private boolean boardReady; // board set up flag
   /**
    * Money-change texts; only entries 0 and 1 are ticked and painted.
    */
   private ScrollText[] bubbles;

   private void initPopups() {
      popup = new LabelButton[4];
      for (int i = 0; i < 4; i++) {
         popup[i] = new LabelButton();
      }
      bubbles = new ScrollText[4];
      for (int i = 0; i < 4; i++) {
         bubbles[i] = new ScrollText(2, 0xFFFFFF00);
      }
   }

   /**
    * Drops every image, array and widget reference and clears gameState before the base release;
    * the update and draw methods dereference these fields, so none of them may run afterwards.
    */
   public final void release() {
      playerStatus = null;
      buttonY = null;
      buttonX = null;
      squareTargets = null;
      board = null;
      topBarImage = null;
      waitIcon = null;
      boardImage = null;
      piecesImage = null;
      winImage = null;
      loseImage = null;
      bottomImage = null;
      cursorImage = null;
      buttonImage = null;
      offerImage = null;
      bubbles = null;
      chatInput = null;
      popup = null;
      gameState.clear();
      super.release();
   }

   /**
    * Viewers get no menu; players get three entries whose indices onMenuClosed acts on: 0 leaves
    * the table, 1 offers a draw, 2 concedes.
    */
   public final void initLayout() {
      if (!isViewer) {
         menu.setItems(new String[] { "Rời bàn", "Đề nghị hòa", "Nhận thua" });
      } else {
         menu.setItems(null);
      }
   }

   /**
    * Writes the opening with the local colour on rows 6 and 7 and the other colour on rows 0 and
    * 1. For colour 0 the back rank runs rook, knight, bishop, queen, king from column 0, putting
    * the king on 60; for colour 1 queen and king swap, putting the king on 59, as the board seen
    * from the other side. The castling squares in computeMoves and executeMove assume these king
    * squares. It also parks the cursor on 52 (row 6, column 4), gives seat 0 the first move and
    * marks the board ready.
    */
   private void setUpOpening() {
      if (myColor == 0) {
         for (int i = 0; i < SIZE; i++) {
            board[i + 6 * SIZE] = 0;
            board[i + 1 * SIZE] = 6;
         }
         board[0] = 7;
         board[1] = 8;
         board[2] = 9;
         board[3] = 10;
         board[4] = 11;
         board[5] = 9;
         board[6] = 8;
         board[7] = 7;
         board[7 * SIZE + 0] = 1;
         board[7 * SIZE + 1] = 2;
         board[7 * SIZE + 2] = 3;
         board[7 * SIZE + 3] = 4;
         board[7 * SIZE + 4] = 5;
         board[7 * SIZE + 5] = 3;
         board[7 * SIZE + 6] = 2;
         board[7 * SIZE + 7] = 1;
      } else {
         for (int i = 0; i < SIZE; i++) {
            board[i + 6 * SIZE] = 6;
            board[i + 1 * SIZE] = 0;
         }
         board[7 * SIZE + 0] = 7;
         board[7 * SIZE + 1] = 8;
         board[7 * SIZE + 2] = 9;
         board[7 * SIZE + 3] = 11;
         board[7 * SIZE + 4] = 10;
         board[7 * SIZE + 5] = 9;
         board[7 * SIZE + 6] = 8;
         board[7 * SIZE + 7] = 7;
         board[0] = 1;
         board[1] = 2;
         board[2] = 3;
         board[3] = 5;
         board[4] = 4;
         board[5] = 3;
         board[6] = 2;
         board[7] = 1;
      }
      cursorIndex = 6 * SIZE + 4;
      currentTurnId = 0;
      boardReady = true;
   }

   /**
    * Ends a move: empties the target list, moves the cursor to the destination, hands the turn to
    * the other seat and restarts the 120-second clock. It runs at the end of a move's animation
    * and on a NEXT message when nothing is animating.
    */
   private void passTurn() {
      // A toIndex outside 0 to 63 falls back to square 45 so the cursor always lands on the board.
      if (toIndex < 0 || toIndex > 63) {
         toIndex = 45;
      }
      squareTargets[0] = -1;
      cursorIndex = toIndex;
      // (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
      currentTurnId = (currentTurnId + 1) % 2;
      timeLeft = 120;

      canvas.repaint();
   }

   private boolean givesCheck() {
      // Targets are computed for the piece under the cursor, and squareTargets is overwritten as a
      // side effect. After a local move, the cursor is on the destination square. Both check flags
      // are reset after each local move, which answers a check; an incoming CHECKMATE sets them.
      computeMoves();
      if (currentTurnId == myPlayerId) {
         this.checkedByBlack = false;
         this.checkedByWhite = false;
      }
      // Walks the -1-terminated list; the first target holding the other colour's king sets the
      // check flag and returns true.
      for (int i = 0; i < 32; i++) {
         int target = squareTargets[i];
         if (target != -1) {
            int piece = board[target];
            // Colour 0 reports check on the host's turn by finding king 11; colour 1 reports on
            // the other seat's turn by finding king 5. This runs before passTurn, so currentTurnId
            // is still the mover.
            if (piece == 5 + 6 && myColor == 0 && currentTurnId == hostId) {
               this.checkedByWhite = true;
               return true;
            }
            if (piece == 5 && myColor == 1 && currentTurnId != hostId) {
               this.checkedByBlack = true;
               return true;
            }
         } else {
            break;
         }
      }
      return false;
   }

   /**
    * Runs each frame: counts the clock down, steps a piece animation and finishes the move when it
    * ends, then ticks the chat box, popups and bubbles, repainting whenever something changed.
    */
   public final void updateComponents() {
      super.updateComponents();
      long now = System.currentTimeMillis();
      // The clock ticks once per elapsed second until zero, and stops once the game is over. At
      // zero, only the player whose turn it is reports the timeout.
      if (now - lastTimerTick > 1000 && !gameOver && timeLeft > 0) {
         timeLeft--;
         lastTimerTick = now;
         if (timeLeft == 0) {
            waiting = true;
            if (currentTurnId == myPlayerId && !isViewer) {
               ProtocolSender.sendNext();
            }
            canvas.repaint();
         }
         canvas.repaint();
      }

      switch (animState) {
      case 1: { // do move piece animation
         try {
            // Integer division drops the remainder: for deltaX 95 over 10 steps the sprite moves 9
            // pixels a step and ends 5 short, which does not show because the piece is then drawn
            // from board at its cell.
            animX += (deltaX / animSteps);
            animY += (deltaY / animSteps);

            animStep++;
            canvas.repaint();

            // On the last step the piece is written to its destination; whatever stood there is
            // overwritten, which is how a capture removes it.
            if (animStep == animSteps) {
               animStep = 0;
               animState = 0;
               board[toIndex] = movingPiece;
               canvas.repaint();
               // Only a playing client reports the check to the server and shows it in popup 0.
               if (!isViewer && givesCheck()) {
                  ProtocolSender.sendCheck(currentTurnId);
                  showMessage(0, "Chiếu tướng");
                  canvas.repaint();
               }

               // The rook step of a castle leaves the turn alone, because the king's step already
               // passed it.
               if (!castlingPending) {
                  passTurn();
               }
               // After the rook lands, the castle and pending flags are cleared so the rook branch
               // below cannot start another move.
               if (castlingPending && (castlingLeft || castlingRight)) {
                  castlingLeft = false;
                  castlingRight = false;
                  castlingPending = false;
               }
               // Only the local colour's pawn reaching row 0 opens the promotion menu. The turn
               // has already passed, so onAction checks promoting before its turn test.
               if (!isViewer && ((movingPiece == 6 && myColor == 1) || (movingPiece == 0 && myColor == 0))) {
                  if (toIndex / SIZE == 0) {
                     promoteIndex = toIndex;
                     promoting = true;
                  }
               } else if ((castlingLeft || castlingRight) && (movingPiece == 5 + 6 || movingPiece == 5)) {
                  // king has moved, now move the rook
                  castlingPending = true;
                  // passTurn has already flipped currentTurnId above, so this test
                  // sees the player who moves next, not the mover. After the local player's
                  // castling the rook on row 7 moves; after the opponent's, the rook on row 0
                  // moves.
                  if (castlingLeft) {
                     // Left castles move the rook from column 0 to column 3 for colour 0 and to
                     // column 2 for colour 1, next to a king on column 2 or 1.
                     if (myColor == 0) {
                        if (currentTurnId != myPlayerId) {
                           moveAndAnimate(7, 0, 7, 3);
                        } else {
                           moveAndAnimate(0, 0, 0, 3);
                        }

                     } else {
                        if (currentTurnId != myPlayerId) {
                           moveAndAnimate(7, 0, 7, 2);
                        } else {
                           moveAndAnimate(0, 0, 0, 2);
                        }
                     }
                  }
                  // Right castles move the rook from column 7 to column 5 for colour 0 and to
                  // column 4 for colour 1, next to a king on column 6 or 5.
                  if (castlingRight) {
                     if (myColor == 0) {
                        if (currentTurnId != myPlayerId) {
                           moveAndAnimate(7, 7, 7, 5);
                        } else {
                           moveAndAnimate(0, 7, 0, 5);

                        }
                     } else {
                        if (currentTurnId != myPlayerId) {
                           moveAndAnimate(7, 7, 7, 4);

                        } else {
                           moveAndAnimate(0, 7, 0, 4);

                        }
                     }
                  }
               }
            }
         } catch (Exception ex) {
            // An exception in the animation step is printed and the rest of the frame still runs.
            ex.printStackTrace();
         }
         break;
      }
      default:
         break;
      }
      // While the chat box is open, every fourth frame ticks it and returns early, so popups and
      // bubbles skip those frames.
      if (chatEntryOpen && (frameTick % 4 == 0)) {
         chatInput.tick();
         canvas.repaint();
         return;
      }
      // Each visible popup advances and forces a repaint.
      for (int i = 0; i < 4; i++) {
         if (popup[i].visible) {
            popup[i].tick();
            canvas.repaint();
         }
      }

      // Only the first two bubbles are ticked, matching the two painted in drawContent.
      for (int i = 0; i < 2; i++) {
         if (bubbles[i].visible) {
            bubbles[i].tick();
            canvas.repaint();
         }
      }
   }

   /**
    * Paints in layers: board, selection frames, turn cursor and pieces first; then bars and soft
    * keys, popups, chat box, end results, the moving piece, clock and promotion menu, with money
    * bubbles last so they sit on top.
    */
   public final void drawContent(Graphics g) {
      // A viewer stops seeing the board once the game ends and sees both seats' results instead.
      if (!isViewer || isViewer && !gameOver) {
         if (boardReady) {
            g.drawImage(boardImage, boardX, boardY, Graphics.TOP | Graphics.LEFT);
            int cursorCol = cursorIndex % SIZE;
            int cursorRow = cursorIndex / SIZE;
            // Selection frames appear only on the local player's own turn while a piece is picked.
            if (selecting && currentTurnId == myPlayerId && !isViewer) {
               g.setColor(0xFFFFFF);
               // The cursor image holds three equal frames side by side: frame 0 marks the picked
               // piece, frame 1 an occupied target and frame 2 an empty target.
               Util.drawTile(g, cursorImage, selectedX - pieceOffsetX, selectedY - pieceOffsetY, 0, 0,
                     cursorImage.getWidth() / 3, cursorImage.getHeight());
               for (int i = 0; i < 32; i++) {
                  int target = squareTargets[i];
                  // squareX and squareY include the piece offsets, so subtracting them puts each
                  // frame back on its cell.
                  int tx = squareX(target);
                  int ty = squareY(target);
                  if (target == -1) {
                     break;
                  }
                  // empty target and capture target use different cursor frames
                  if (board[target] == -1) {
                     Util.drawTile(g, cursorImage, tx - pieceOffsetX, ty - pieceOffsetY, 2, 0,
                           cursorImage.getWidth() / 3, cursorImage.getHeight());
                  } else {
                     Util.drawTile(g, cursorImage, tx - pieceOffsetX, ty - pieceOffsetY, 1, 0,
                           cursorImage.getWidth() / 3, cursorImage.getHeight());
                  }
               }
            }
            // The red cell outline shows only when the local player may move.
            if (currentTurnId == myPlayerId && !isViewer) {
               g.setColor(0xFF0000);
               g.drawRoundRect(boardX + boardMarginX + cursorCol * cellWidth, boardY + boardMarginY + cursorRow * cellHeight,
                     cellWidth, cellHeight, 3, 3);
            }
            int cnt = board.length;
            for (int i = 0; i < cnt; i++) {
               int piece = board[i];
               if (piece != -1) {
                  int col = i % SIZE;
                  int row = i / SIZE;
                  // Each piece is drawn from its sheet tile at its cell plus the raise offset, so
                  // pieces in row 0 may extend above the grid.
                  Util.drawTile(g, piecesImage, boardX + boardMarginX + col * cellWidth + pieceOffsetX,
                        boardY + boardMarginY + row * cellHeight + pieceOffsetY, piece % PIECESTYPE, piece / PIECESTYPE,
                        pieceWidth, pieceHeight);
               }
            }
         } else {
            FontRenderer.drawText(g, "Trận đấu chưa bắt đầu", 0xFF000000, 0xFFFFFFFF, 10,
                  topBarImage.getHeight() + 20);
         }
      }
      drawSoftKeys(g);
      popup[0].paintIfVisible(g);
      popup[1].paintIfVisible(g);
      popup[2].paintIfVisible(g);
      popup[3].paintIfVisible(g);
      if (chatEntryOpen) {
         chatInput.paint(g, 10, screenHeight - 45, screenWidth - 20, 20);
      }
      // A player sees one centred image: the draw image when their own status is 2, otherwise win
      // or lose depending on whether winnerId is their seat.
      if (gameOver) {
         if (!isViewer) {
            if (playerStatus[myPlayerId] != 2) {
               if (winnerId == myPlayerId) {
                  g.drawImage(winImage, screenWidth / 2 - winImage.getWidth() / 2,
                        screenHeight / 2 - winImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawImage(loseImage, screenWidth / 2 - loseImage.getWidth() / 2,
                        screenHeight / 2 - winImage.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
               }
            } else {
               g.drawImage(offerImage, screenWidth / 2 - loseImage.getWidth() / 2, screenHeight / 2 - winImage.getHeight() / 2,
                     Graphics.TOP | Graphics.LEFT);
            }
         } else {
            // A viewer's slot 0 shows myPlayerId, which is the host, and slot 1 the other seat.
            drawPlayer(g, 0, myPlayerId);
            drawPlayer(g, 1, 1 - myPlayerId);
         }
      }
      // The moving piece is drawn after the board pieces so it passes over them.
      switch (animState) {
      case 1: { // draw the moving piece
         Util.drawTile(g, piecesImage, animX, animY, movingPiece % PIECESTYPE, movingPiece / PIECESTYPE,
               pieceWidth, pieceHeight);
         break;
      }
      default:
         break;
      }
      // Minutes and seconds, with seconds below 10 padded: 65 seconds reads 1:05.
      if (!gameOver && !isViewer && !chatEntryOpen) {
         int minute = timeLeft / 60;
         int second = timeLeft % 60;

         if (second >= 10) {

            FontRenderer.drawText(g, minute + ":" + second, 0xFF000000, 0xFFFFFF00, screenWidth / 2 - 20, screenHeight - 25);
         } else {

            FontRenderer.drawText(g, minute + ":0" + second, 0xFF000000, 0xFFFFFF00, screenWidth / 2 - 20, screenHeight - 25);
         }
      }
      if (promoting) {
         drawPromotionMenu(g);
      }
      bubbles[0].paintIfVisible(g);
      bubbles[1].paintIfVisible(g);
   }

   /**
    * Draws four choices in a centred box: sheet tiles 1 to 4 of the local colour's row (rook,
    * knight, bishop, queen), spaced pieceWidth + 10 apart after a 10-pixel lead, with a red
    * outline on promoteSelection. With pieceWidth 30 the box is 4 * 40 + 10 = 170 wide and
    * selection 2's outline starts 90 pixels in.
    */
   private void drawPromotionMenu(Graphics g) {

      int pieceCount = 4;
      int boxHeight = pieceHeight + 10;
      int boxWidth = pieceCount * (pieceWidth + 10) + 10;
      int x = screenWidth / 2 - boxWidth / 2;
      int y = screenHeight / 2 - boxHeight / 2;
      g.setColor(0xFFFFFF);
      g.drawRoundRect(x, y, boxWidth, boxHeight, 7, 7);
      g.setColor(0x343941);
      g.fillRoundRect(x + 1, y + 1, boxWidth - 1, boxHeight - 1, 7, 7);
      g.setColor(0xFF0000);
      g.drawRoundRect(x + promoteSelection * (pieceWidth + 10) + 10, y + 5, pieceWidth, pieceHeight, 7, 7);
      // Colour 0 takes sheet row 0 and colour 1 sheet row 1.
      if (myColor == 0) {
         for (int i = 0; i < pieceCount; ++i) {
            Util.drawTile(g, piecesImage, x + i * (pieceWidth + 10) + 10, y + 5, i + 1, 0, pieceWidth, pieceHeight);
         }
      } else {
         for (int i = 0; i < pieceCount; ++i) {
            Util.drawTile(g, piecesImage, x + i * (pieceWidth + 10) + 10, y + 5, i + 1, 1, pieceWidth, pieceHeight);
         }
      }
   }

   /**
    * Draws one seat's avatar and result image for the end-of-game view and returns at once before
    * the game ends. Position picks the slot from buttonX and buttonY, lifted by the bottom bar's
    * height; names are written only for positions 0 and 1. playerStatus picks the image: 0 win, 1
    * lose, 2 draw.
    */
   private void drawPlayer(Graphics g, int position, int playerId) {
      if (!gameOver) {
         return;
      }
      int barHeight = 0;
      int btnX = 0;
      int btnY = 0;
      barHeight = bottomImage.getHeight();
      // The avatar frame comes from avatarIds for that seat.
      Util.drawTile(g, buttonImage, buttonX[position], buttonY[position] - barHeight, gameState.avatarIds[playerId], 0,
            buttonWidth, buttonHeight);

      switch (position) {
      case 0:
         btnX = buttonX[position] + 30;
         btnY = buttonY[position];
         FontRenderer.drawText(g, gameState.playerNames[playerId], 0xFF000000, 0xFFFFFFFF, buttonX[position] + buttonWidth,
               buttonY[position]);
         break;
      case 1:
         btnX = buttonX[position] - 30;
         btnY = buttonY[position];
         FontRenderer.drawText(g, gameState.playerNames[playerId], 0xFF000000, 0xFFFFFFFF, screenWidth - FontRenderer.measureText(gameState.playerNames[playerId]) - 5,
               buttonY[position] + 10);
         break;
      case 2:
         btnX = buttonX[position] + 20;
         btnY = buttonY[position];
         break;
      case 3:
         btnX = buttonX[position] + 20;
         btnY = buttonY[position] + 20;
         break;
      default:
         break;
      }
      if (playerStatus[playerId] == 0) {
         g.drawImage(winImage, btnX, btnY - barHeight, Graphics.TOP | Graphics.LEFT);
      } else if (playerStatus[playerId] == 1) {
         g.drawImage(loseImage, btnX - 20, btnY - barHeight, Graphics.TOP | Graphics.LEFT);
      } else if (playerStatus[playerId] == 2) {
         g.drawImage(offerImage, btnX - 20, btnY - barHeight, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Draws the bars in orientation 0, the turn line for players and the soft-key labels. Chat mode
    * shows three chat labels; otherwise the left label appears for players only and the right
    * label changes while the menu is open.
    */
   protected final void drawSoftKeys(Graphics g) {
      final int color = 0xFFFFFFFF;
      if (orientation == 0) {
         g.drawImage(topBarImage, 0, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(bottomImage, 0, screenHeight - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
      }
      if (!isViewer) {
         if (orientation == 0) {
            // The turn line depends only on whether currentTurnId equals the local seat.
            if (currentTurnId == myPlayerId) {
               FontRenderer.drawText(g, "Lượt đi của bạn", 0xFF000000, 0xFFFFFF00, screenWidth / 2 - FontRenderer.measureText("Lượt đi của bạn") / 2, 5);
            } else {

               FontRenderer.drawText(g, "Lượt đi của đối thủ", 0xFF000000, 0xFFFFFF00, screenWidth / 2 - FontRenderer.measureText("Lượt đi của đối thủ") / 2, 5);
            }
         }

      }
      // After the game a player sees the centre label for the action key, which leaves the
      // finished game through onAction.
      if (gameOver) {
         if (!isViewer) {
            FontRenderer.drawText(g, "Tiếp tục", 0xFF000000, color, screenWidth / 2 - 30, screenHeight - 25);
         }
      }
      if (isViewer) {

         FontRenderer.drawText(g, "Đang xem", 0xFF000000, color, screenWidth / 2 - 30, screenHeight - 25);
      }
      if (chatEntryOpen) {

         FontRenderer.drawText(g, "Đóng", 0xFF000000, color, 5, screenHeight - 25);

         FontRenderer.drawText(g, "Xóa", 0xFF000000, color, screenWidth - 30, screenHeight - 25);

         FontRenderer.drawText(g, "Gửi", 0xFF000000, color, screenWidth / 2 - 20, screenHeight - 25);
      } else {
         if (!isViewer) {

            FontRenderer.drawText(g, "Menu", 0xFF000000, color, 5, screenHeight - 25);
         }
         if (!menuOpen) {

            FontRenderer.drawText(g, "Thoát", 0xFF000000, color, screenWidth - 40, screenHeight - 25);
         } else {

            FontRenderer.drawText(g, "Đóng", 0xFF000000, color, screenWidth - 40, screenHeight - 25);
         }
      }
   }

   /**
    * Returns a sprite's left edge for a square: board origin plus margin plus column times
    * cellWidth plus pieceOffsetX. Square 10 is column 2, so with boardX 0, margin 15, cellWidth 30
    * and offset 2 it gives 15 + 60 + 2 = 77.
    */
   private int squareX(int square) {
      int col = square % SIZE;
      return boardX + col * cellWidth + pieceOffsetX + boardMarginX;
   }

   /**
    * Row is square / 8, so square 10 is row 1; adding the negative pieceOffsetY lifts the sprite
    * top above the cell.
    */
   private int squareY(int square) {
      int row = square / SIZE;
      return boardY + row * cellHeight + pieceOffsetY + boardMarginY;
   }

   /**
    * Returns 0 for values 0 to 5, 1 for 6 to 11 and -1 for an empty square. Since -1 never equals
    * a colour, the inequality tests in computeMoves accept empty squares as well as enemy pieces.
    */
   private int pieceColorAt(int square) {
      int piece = board[square];
      if (piece != -1) {
         if (piece > 5) {
            return 1;
         } else {
            return 0;
         }
      }
      return -1;
   }

   /**
    * In the promotion menu this moves the choice left, wrapping 0 to 3; otherwise it moves the
    * cursor left within its row.
    */
   public final void onLeftKey() {
      if (promoting) {
         promoteSelection--;
         if (promoteSelection < 0) {
            promoteSelection = 3;
         }
         canvas.repaint();
         return;
      }
      cursorIndex--;
      // The cursor wraps within its row. For example, 16 - 1 = 15 has column 7, so it becomes 23,
      // the right end of row 2, and 0 - 1 becomes 7.
      if (cursorIndex < 0 || cursorIndex % SIZE == 7) {
         cursorIndex += SIZE;
      }
      canvas.repaint();
   }

   /**
    * Moves right within the row: 23 + 1 = 24 is column 0, so it returns to 16. In the promotion
    * menu the choice wraps from 3 to 0.
    */
   public final void onRightKey() {
      if (promoting) {
         promoteSelection++;
         promoteSelection %= 4;
         canvas.repaint();
         return;
      }
      cursorIndex++;
      if (cursorIndex % SIZE == 0) {
         cursorIndex -= SIZE;
      }
      canvas.repaint();
   }

   public final void onPoundKey() {
   }

   /**
    * Wraps from the top row to the bottom row of the same column: 3 - 8 = -5 becomes 64 - 5 = 59.
    */
   protected final void moveUp() {
      cursorIndex -= SIZE;
      if (cursorIndex < 0) {
         cursorIndex = SIZE * SIZE + cursorIndex;
      }
      canvas.repaint();
   }

   /**
    * Wraps from the bottom row to the top: 60 + 8 = 68 becomes 68 % 8 = 4.
    */
   protected final void moveDown() {
      cursorIndex += SIZE;
      if (cursorIndex >= SIZE * SIZE) {
         cursorIndex %= SIZE;
      }
      canvas.repaint();
   }

   /**
    * Only closes and clears an open chat box; otherwise it does nothing.
    */
   protected final void handleBack() {
      if (chatEntryOpen) {
         chatEntryOpen = false;
         chatInput.setText("");
         canvas.repaint();
         return;
      }

   }

   /**
    * With chat open it deletes a character; otherwise it asks to leave the table and waits for the
    * server.
    */
   protected final void handleConfirm() {
      if (chatEntryOpen) {
         chatInput.backspace();
      } else {
         waiting = true;
         ProtocolSender.sendLeaveTable();
         canvas.repaint();
      }

   }

   /**
    * An answer of 1 accepts the draw offer and ends the game as a draw for the local player. Any
    * other value declines.
    */
   protected final void onDialogAnswer(int answer) {
      if (answer == 1) {
         ProtocolSender.sendDrawAnswer(1);
         gameOver = true;
         // Status 2 selects the draw image in drawContent and makes onAction skip sendFinish when
         // the player continues.
         playerStatus[myPlayerId] = 2;
         canvas.repaint();
      } else {
         ProtocolSender.sendDrawAnswer(0);
         canvas.repaint();
      }

   }

   /**
    * Puts text into the popup of a seat slot, aligned to that slot: centred for 0 and 2,
    * right-aligned 10 pixels in for 1, at the slot corner for 3. pos indexes popup directly, so
    * only 0 to 3 are valid.
    */
   private void showMessage(int pos, String message) {
      switch (pos) {
      case 0:
         popup[0].setText(message);
         popup[0].setPosition(screenWidth / 2 - popup[0].getWidth() / 2, buttonY[0]);
         break;
      case 1:
         popup[1].setText(message);
         popup[1].setPosition(screenWidth - 10 - popup[1].getWidth(), buttonY[1]);
         break;
      case 2:
         popup[2].setText(message);
         popup[2].setPosition(screenWidth / 2 - popup[2].getWidth() / 2, buttonY[2]);
         break;
      case 3:
         popup[3].setText(message);
         popup[3].setPosition(buttonX[3], buttonY[3]);
         break;
      default:
         break;
      }
      popup[pos].show(1000);
   }

   /**
    * Handles the action key in priority order: send chat, confirm a promotion, leave a finished
    * game, then pick or move a piece. Only the first matching branch runs.
    */
   protected final void onAction() {
      if (chatEntryOpen && !isViewer) {
         String text = chatInput.text.toString();
         // Empty text closes the box without sending.
         if (text.length() == 0) {
            chatEntryOpen = false;
            canvas.repaint();
            return;
         }
         // Text over 25 characters sets a status message and keeps the box open.
         if (text.length() > 25) {
            statusMessage = "Số kí tự chat không vượt quá 25";
            canvas.repaint();
            return;
         }
         // The player's own chat is shown locally in popup 0; the CHAT echo for this seat is
         // ignored in onServerMessage.
         showMessage(0, text);
         chatEntryOpen = false;

         ProtocolSender.sendChat(chatInput.text.toString());
         chatInput.setText("");
         canvas.repaint();
         return;
      }
      // The chosen piece is written into board before sending, because the send reads it back from
      // board[promoteIndex].
      if (promoting) {
         if (myColor == 1) {
            switch (promoteSelection) {
            case 0: { // rook
               board[promoteIndex] = 7;
               break;
            }
            case 1: { // knight
               board[promoteIndex] = 8;
               break;
            }
            case 2: { // bishop
               board[promoteIndex] = 9;
               break;
            }
            case 3: { // queen
               board[promoteIndex] = 10;
               break;
            }
            default:
               break;
            }
            ProtocolSender.sendPromotion(board[promoteIndex], promoteIndex / SIZE, promoteIndex % SIZE);
            promoting = false;
            canvas.repaint();
         } else if (myColor == 0) {
            switch (promoteSelection) {
            case 0: {
               board[promoteIndex] = 1;
               break;
            }
            case 1: {
               board[promoteIndex] = 2;
               break;
            }
            case 2: {
               board[promoteIndex] = 3;
               break;
            }
            case 3: {
               board[promoteIndex] = 4;
               break;
            }
            default:
               break;
            }
            ProtocolSender.sendPromotion(board[promoteIndex], promoteIndex / SIZE, promoteIndex % SIZE);

            promoting = false;
            canvas.repaint();
         }
         return;
      }
      // A player leaving a finished game reports the winner unless it was a draw, signals ready
      // and goes to scene 4.
      if (gameOver && !isViewer) {
         if (playerStatus[myPlayerId] != 2) {
            ProtocolSender.sendFinish(winnerId);
         }
         ProtocolSender.sendReady(0);
         waiting = true;
         goToScene4();
         canvas.repaint();
         return;
      }
      // A press on a local piece computes its targets and remembers the origin; no move can start
      // while an animation runs. The next press goes to executeMove, which moves if the cursor is
      // on a target and otherwise only drops the selection.
      if (currentTurnId == myPlayerId && !isViewer && animState == 0) { // my piece step
         if (!selecting) {
            if (board[cursorIndex] != -1) {
               if (currentTurnId == myPlayerId) { // choice piece
                  selectedPieceColor = pieceColorAt(cursorIndex);
                  if (selectedPieceColor == myColor) {
                     computeMoves();
                     selecting = true;
                     fromIndex = cursorIndex;
                     selectedX = squareX(fromIndex);
                     selectedY = squareY(fromIndex);
                     canvas.repaint();
                     return;
                  }
               }
            }
         } else {
            executeMove();
         }
      }
   }

   /**
    * Fills squareTargets with the moves of the piece on cursorIndex, with the local side playing
    * toward row 0. Sliding pieces walk each ray to the edge or to the first piece, adding that
    * square when it holds the other colour. Pawn and rook compare colours with myColor; knight,
    * bishop, queen and king compare with selectedPieceColor. An empty square or any other value
    * leaves the list empty.
    */
   private void computeMoves() {
      int piece = board[cursorIndex];
      for (int i = 0; i < squareTargets.length; i++) {
         squareTargets[i] = -1;
      }
      switch (piece) {
      case 0:
      // Pawns move only toward row 0: one step ahead if empty, diagonal captures of the other
      // colour, and two steps from row 6 when both squares are empty. From square 52 on the
      // opening board that gives 44 and 36.
      case 6: { // Pawn
         int index = 0;
         if (cursorIndex - SIZE >= 0) { // pawn not at the last row
            if (board[cursorIndex - SIZE] == -1) { // square ahead is empty
               squareTargets[index] = cursorIndex - SIZE;
               index++;
            }
            // The column tests stop a diagonal capture from wrapping to the opposite edge.
            if ((cursorIndex % SIZE != 0)
                  && (board[(cursorIndex - SIZE) - 1] != -1)
                  && (myColor != pieceColorAt((cursorIndex - SIZE) - 1))) {

               squareTargets[index] = (cursorIndex - SIZE) - 1;
               index++;
            }
            if ((board[(cursorIndex - SIZE) + 1] != -1)
                  && (cursorIndex % SIZE != 7)
                  && (myColor != pieceColorAt((cursorIndex - SIZE) + 1))) {

               squareTargets[index] = (cursorIndex - SIZE) + 1;
               index++;
            }
            if (cursorIndex - SIZE * 2 >= 0) { // two-square advance from the starting row
               if (board[(cursorIndex - SIZE * 2)] == -1 && (board[cursorIndex - SIZE] == -1)
                     && cursorIndex / SIZE == 6) {
                  squareTargets[index] = (cursorIndex - SIZE * 2);
                  index++;
               }
            }
         }
         return;
      }
      case 1:
      // Four rays in the order left, right, up, down; bounds come from the column (cursorIndex %
      // 8) and row (cursorIndex / 8), so no ray crosses an edge. From square 56 the left and down
      // rays run zero times.
      case 7: { // Rook
         int index = 0;
         for (int i = 1; i <= cursorIndex % SIZE; i++) {
            int pos = cursorIndex - i;
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - i;
               index++;
            } else if (myColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex % SIZE; i++) {
            int pos = cursorIndex + i;
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + i;
               index++;
            } else if (myColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i <= cursorIndex / SIZE; i++) {
            int pos = cursorIndex - (SIZE * i);
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - (SIZE * i);
               index++;
            } else if (myColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - (SIZE * i);
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex / SIZE; i++) {
            int pos = cursorIndex + (SIZE * i);
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + (SIZE * i);
               index++;
            } else if (myColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + (SIZE * i);
               break;
            } else {
               break;
            }
         }
         return;
      }
      case 2:
      // Tries eight jumps (+10, +17, +15, +6, -10, -17, -15, -6) with index bounds and column
      // guards against wrapping. From 57 (row 7, column 1) only -17, -15 and -6 pass, giving 40,
      // 42 and 51 when those squares do not hold the selected colour.
      case 8: { // Knight
         int index = 0;
         int pos = 0;
         pos = cursorIndex + SIZE + 2;
         if ((pos < SIZE * SIZE) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE < SIZE - 2) {
            squareTargets[0] = pos;
            index++;
         }
         pos = cursorIndex + SIZE * 2 + 1;
         if ((pos < SIZE * SIZE) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE < SIZE - 1) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex + SIZE * 2 - 1;
         if ((pos < SIZE * SIZE) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE > 0) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex + SIZE - 2;
         if ((pos < SIZE * SIZE) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE > 1) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex - SIZE - 2;
         if ((pos >= 0) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE > 1) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex - SIZE * 2 - 1;
         if ((pos >= 0) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE > 0) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex - SIZE * 2 + 1;
         if ((pos >= 0) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE < SIZE - 1) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex - SIZE + 2;
         if ((pos >= 0) && (board[pos] == -1
               || (board[pos] != -1 && selectedPieceColor != pieceColorAt(pos)))
               && cursorIndex % SIZE < SIZE - 2) {
            squareTargets[index] = pos;
         }
         return;
      }
      case 3:
      // Four diagonals: -9 up-left, +7 down-left, +9 down-right and -7 up-right. Column bounds
      // stop edge wrapping and the index checks stop at the top and bottom rows.
      case 9: { // Bishop
         int index = 0;
         for (int i = 1; i <= cursorIndex % SIZE; i++) {
            int pos = cursorIndex - (i * SIZE) - i;
            if (pos < 0) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - (i * SIZE) - i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - (i * SIZE) - i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i <= cursorIndex % SIZE; i++) {
            int pos = cursorIndex + (i * SIZE) - i;
            if (pos >= SIZE * SIZE) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + (i * SIZE) - i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + (i * SIZE) - i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex % SIZE; i++) {
            int pos = cursorIndex + (i * SIZE) + i;
            if (pos >= SIZE * SIZE) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + (i * SIZE) + i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + (i * SIZE) + i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex % SIZE; i++) {
            int pos = cursorIndex - (i * SIZE) + i;
            if (pos < 0) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - (i * SIZE) + i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - (i * SIZE) + i;
               break;
            } else {
               break;
            }

         }
         return;
      }
      case 4:
      // Runs the bishop's four diagonals and then the rook's four lines, writing both into one
      // list with a shared index.
      case 10: { // Queen
         int index = 0;
         // bishop way
         for (int i = 1; i <= cursorIndex % SIZE; i++) {
            int pos = cursorIndex - (i * SIZE) - i;
            if (pos < 0) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - (i * SIZE) - i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - (i * SIZE) - i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i <= cursorIndex % SIZE; i++) {
            int pos = cursorIndex + (i * SIZE) - i;
            if (pos >= SIZE * SIZE) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + (i * SIZE) - i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + (i * SIZE) - i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex % SIZE; i++) {
            int pos = cursorIndex + (i * SIZE) + i;
            if (pos > SIZE * SIZE) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + (i * SIZE) + i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + (i * SIZE) + i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex % SIZE; i++) {
            int pos = cursorIndex - (i * SIZE) + i;
            if (pos < 0) {
               break;
            }
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - (i * SIZE) + i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - (i * SIZE) + i;
               index++;
               break;
            } else {
               break;
            }
         }
         // rook way
         for (int i = 1; i <= cursorIndex % SIZE; i++) {
            int pos = cursorIndex - i;
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex % SIZE; i++) {
            int pos = cursorIndex + i;
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + i;
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + i;
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i <= cursorIndex / SIZE; i++) {
            int pos = cursorIndex - (SIZE * i);
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex - (SIZE * i);
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex - (SIZE * i);
               index++;
               break;
            } else {
               break;
            }
         }
         for (int i = 1; i < SIZE - cursorIndex / SIZE; i++) {
            int pos = cursorIndex + (SIZE * i);
            if (board[pos] == -1) {
               squareTargets[index] = cursorIndex + (SIZE * i);
               index++;
            } else if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = cursorIndex + (SIZE * i);
               break;
            } else {
               break;
            }
         }
         return;
      }
      case 5 + 6:
      // Adds the eight neighbours under column guards and index bounds, then the castling targets.
      // A neighbour counts when its colour differs from selectedPieceColor, empty squares
      // included.
      case 5: { // King
         int index = 0;
         int pos = 0;
         pos = cursorIndex - 1;
         if ((cursorIndex % SIZE > 0) && (selectedPieceColor != pieceColorAt(pos))) {
            squareTargets[0] = pos;
            index++;
         }
         pos = cursorIndex - SIZE - 1;
         if ((pos >= 0) && (selectedPieceColor != pieceColorAt(pos)) && cursorIndex % SIZE > 0) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex - SIZE;
         if ((pos >= 0) && (selectedPieceColor != pieceColorAt(pos))) {
            squareTargets[index] = pos;
            index++;

         }
         pos = cursorIndex - SIZE + 1;
         if ((pos > 0) && (selectedPieceColor != pieceColorAt(pos)) && cursorIndex % SIZE < SIZE - 1) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex + 1;
         if (cursorIndex % SIZE < SIZE - 1) {
            if (selectedPieceColor != pieceColorAt(pos)) {
               squareTargets[index] = pos;
               index++;
            }
         }
         pos = cursorIndex + SIZE;
         if ((pos < SIZE * SIZE) && (selectedPieceColor != pieceColorAt(pos))) {
            squareTargets[index] = pos;
            index++;
         }
         pos = cursorIndex + SIZE + 1;
         if ((pos < SIZE * SIZE) && (selectedPieceColor != pieceColorAt(pos))) {
            if (cursorIndex % SIZE < SIZE - 1) {
               squareTargets[index] = pos;
               index++;
            }
         }
         pos = cursorIndex + SIZE - 1;
         if ((pos < SIZE * SIZE) && (selectedPieceColor != pieceColorAt(pos))) {
            if (cursorIndex % SIZE > 0) {
               squareTargets[index] = pos;
               index++;
            }
         }
         // castling targets
         if (myColor == 0) {
            if (canCastleLeft && !checkedByBlack) {
               if (!isPathBlocked(57, 59)) {
                  squareTargets[index] = 58;
                  index++;
               }
            }
            if (canCastleRight && !checkedByBlack) {
               if (!isPathBlocked(61, 62)) {
                  squareTargets[index] = 62;
               }
            }
         } else {
            if (canCastleLeft && !checkedByWhite) {
               if (!isPathBlocked(57, 58)) {
                  squareTargets[index] = 57;
                  index++;
               }
            }
            if (canCastleRight && !checkedByWhite) {
               if (!isPathBlocked(60, 62)) {
                  squareTargets[index] = 61;
               }
            }
         }
         break;
      }
      }
   }

   /**
    * True when any square from from to to, both included, is occupied; 57 to 59 checks three
    * squares.
    */
   private boolean isPathBlocked(int from, int to) {
      for (int c = from; c <= to; c++) {
         if (board[c] != -1) {
            return true;
         }
      }
      return false;
   }

   /**
    * Looks for the cursor square in the target list. A match moves the selected piece, either as a
    * plain move sent with sendStep or as a castle sent with sendCastle and played by handleCastle;
    * the selection is dropped either way.
    */
   private void executeMove() {
      int index = 0;
      boolean isTarget = false;
      do {
         if (index >= 32) {
            break;
         }
         int target = squareTargets[index];
         if (target == -1) {
            break;
         }
         // A match also marks a castle when the king lands on a castle square while that right
         // holds. For colour 1 target 57 sets castlingRight and 61 sets castlingLeft; only the
         // choice of rook squares for sendCastle reads these flags, since handleCastle sets them
         // again from the destination column.
         if (cursorIndex == target) {
            isTarget = true;
            castlingLeft = false;
            castlingRight = false;
            if (canCastleLeft) {
               int pi = board[fromIndex];
               if (cursorIndex == 58) {
                  if (pi == 5 && myColor == 0) {
                     castlingLeft = true;
                  }
               }
               if (cursorIndex == 57) {
                  if (pi == 5 + 6 && myColor == 1) {
                     castlingRight = true;
                  }
               }
            }
            if (canCastleRight) {
               int pi = board[fromIndex];
               if (cursorIndex == 62) {
                  if (pi == 5 && myColor == 0) {
                     castlingRight = true;
                  }
               }
               if (cursorIndex == 61) {
                  if (pi == 5 + 6 && myColor == 1) {
                     castlingLeft = true;
                  }
               }
            }
            break;
         }
         index++;
      } while (true);
      selecting = false;
      if (isTarget) {
         if (!castlingRight && !castlingLeft) {
            // Converts both squares to row and column, animates locally and sends the same
            // coordinates, which the receiving side mirrors.
            int sx = fromIndex % SIZE;
            int sy = fromIndex / SIZE;
            int dx = cursorIndex % SIZE;
            int dy = cursorIndex / SIZE;
            moveAndAnimate(sy, sx, dy, dx);
            ProtocolSender.sendStep(myPlayerId, sy, sx, dy, dx);

            if (canCastleLeft || canCastleRight) {
               // moveAndAnimate has already emptied board[fromIndex], so the moved piece is read
               // from movingPiece.
               int piece = movingPiece;
               // Castling rights are dropped when a rook leaves corner 56 (left) or 63 (right), or
               // when the local king moves. Castling and a capture on a corner also clear them,
               // and a new game sets them again.
               if (fromIndex == 56) {
                  if ((piece == 7 && myColor == 1) ||
                        (piece == 1 && myColor == 0)) {
                     canCastleLeft = false;
                  }
               }
               if (fromIndex == 63) {
                  if ((piece == 7 && myColor == 1) ||
                        (piece == 1 && myColor == 0)) {
                     canCastleRight = false;
                  }
               }
               if ((piece == 5 + 6 && myColor == 1) ||
                     piece == 5 && myColor == 0) {
                  canCastleRight = false;
                  canCastleLeft = false;
               }
            }
            canvas.repaint();
         } else if (castlingLeft || castlingRight) {
            int sx = fromIndex % SIZE;
            int sy = fromIndex / SIZE;
            int dx = cursorIndex % SIZE;
            int dy = cursorIndex / SIZE;
            // The rook squares sent are fixed for each flag.
            if (castlingLeft)
               ProtocolSender.sendCastle(myPlayerId, sy, sx, dy, dx, 7, 0, 7, 3);
            else if (castlingRight)
               ProtocolSender.sendCastle(myPlayerId, sy, sx, dy, dx, 7, 7, 7, 5);
            // A castle ends both castling rights.
            canCastleRight = false;
            canCastleLeft = false;
            handleCastle(myPlayerId, sy, sx, dy, dx);
            canvas.repaint();
         }
      }
   }

   /**
    * Starts animating a move given as row and column pairs: converts them to squares with row <<
    * 3, empties the origin, keeps the piece in movingPiece and sets the pixel path.
    * updateComponents writes the piece to toIndex when the animation ends, so in between the piece
    * is on neither square of board. Row 7, column 0 gives 0 + (7 << 3) = 56.
    */
   private void moveAndAnimate(int sy, int sx, int dy, int dx) {
      fromIndex = sx + (sy << 3);
      toIndex = dx + (dy << 3);
      // Landing on the king of the colour opposite selectedPieceColor reports the current player
      // as winner; viewers never send it.
      boolean capturesKing = (board[toIndex] == 5 && selectedPieceColor == 1)
            || (board[toIndex] == 5 + 6 && selectedPieceColor == 0);
      if (capturesKing && !isViewer) {
         ProtocolSender.sendFinish(currentTurnId);
      }
      animX = squareX(fromIndex);
      animY = squareY(fromIndex);
      destX = squareX(toIndex);
      destY = squareY(toIndex);
      deltaX = destX - animX;
      deltaY = destY - animY;
      movingPiece = board[fromIndex];
      board[fromIndex] = -1;
      animState = 1;
      // An index distance of 3 to 5 gets 10 steps and anything else 5: a three-square slide along
      // a row takes 10 frames, while a one-square step or a knight jump of 6, 10, 15 or 17 takes
      // 5.
      if (Math.abs(fromIndex - toIndex) < 6 && (Math.abs(fromIndex - toIndex) > 2)) {
         animSteps = 10;
      } else {
         animSteps = 5;
      }
      canvas.repaint();
   }

   /**
    * Sets the castle flag from the king's destination column and starts the king's move;
    * updateComponents moves the rook once the king lands. Colour 0 castles to column 2 (left) or 6
    * (right), colour 1 to column 1 (left) or 5 (right).
    */
   private void handleCastle(int playerId, int sy, int sx, int dy, int dx) {
      castlingRight = false;
      castlingLeft = false;
      if (myColor == 0) {
         if (myPlayerId == playerId) {
            if (dx == 2) {
               castlingLeft = true;
            } else if (dx == 6) {
               castlingRight = true;
            }
            moveAndAnimate(sy, sx, dy, dx);
            return;
         }
         if (dx == 2) {
            castlingLeft = true;
         } else if (dx == 6) {
            castlingRight = true;
         }
         moveAndAnimate(sy, sx, dy, dx);
      } else {
         if (myPlayerId == playerId) {
            if (dx == 1) {
               castlingLeft = true;
            } else if (dx == 5) {
               castlingRight = true;
            }
            moveAndAnimate(sy, sx, dy, dx);
            return;
         }
         if (dx == 1) {
            castlingLeft = true;
         } else if (dx == 5) {
            castlingRight = true;
         }
         moveAndAnimate(sy, sx, dy, dx);
      }

   }

   /**
    * Any text key opens the chat box and passes the key to it.
    */
   public final void onTextKey(int keyCode) {
      chatInput.onKey(keyCode);
      chatEntryOpen = true;
      canvas.repaint();
   }

   /**
    * Finds the tapped cell, moves the cursor there and acts as if the action key were pressed;
    * taps outside the grid do nothing. Hit boxes follow the cell grid, not the raised sprites.
    */
   protected final void onPointerClick(int x, int y) {
      int cnt = board.length;
      for (int i = 0; i < cnt; ++i) {
         int sx = i % SIZE;
         int sy = i / SIZE;
         int ax = boardX + boardMarginX + cellWidth * sx;
         int ay = boardY + boardMarginY + cellHeight * sy;
         if (SocialScreen.isInside(ax, ay, cellWidth, cellHeight, x, y)) {
            cursorIndex = i;
            onAction();
            break;
         }
      }
   }

   public final void onPointerReleased(int x, int y) {
   }

   public final void onPointerDragged(int x, int y) {
   }

   /**
    * Dispatches on the tag in data[0] after the base class has seen the message. Moves arrive as
    * STEP, castles as EB and promotions as UPG, each in the mover's coordinates, and are mirrored
    * onto this board with 7 - value.
    */
   public final void onServerMessage(String[] data) {
      super.onServerMessage(data);
      if (data[0].equals("RE")) {
         gameState.updateReady(data);
      } else if (data[0].equals("STEP")) {
         int pid = Integer.parseInt(data[1]);
         // Own moves echoed back are skipped because they were already animated locally; a viewer
         // takes every move.
         if (pid != myPlayerId || isViewer) {
            // The turn is set to the mover so the flip at the end of the animation gives it to the
            // other seat.
            currentTurnId = pid;
            int sy = Integer.parseInt(data[2]);
            int sx = Integer.parseInt(data[3]);
            int dy = Integer.parseInt(data[4]);
            int dx = Integer.parseInt(data[5]);
            // moves are sent from the mover's side of the board
            if (!isViewer || (isViewer && myPlayerId != pid)) {
               // Row 6, column 4 sent from the other side becomes row 1, column 3 here.
               sy = 7 - sy;
               dy = 7 - dy;
               sx = 7 - sx;
               dx = 7 - dx;
            }
            // moveAndAnimate takes the row first, so data[2] and data[4] are rows and data[3] and
            // data[5] are columns, in the order sendStep writes them.
            moveAndAnimate(sy, sx, dy, dx);
            // A piece landing on a corner of the local back rank takes the rook there, which ends
            // castling on that side.
            if (toIndex == 56) {
               canCastleLeft = false;
            }
            if (toIndex == 63) {
               canCastleRight = false;
            }
         }
         canvas.repaint();
      } else if (data[0].equals("START")) {
         // A new game resets this screen's state and lays out the opening again.
         resetGame();
      } else if (data[0].equals("USE")) {
         gameState.setItemSlots(data);
      } else if (data[0].equals("NEXT")) {
         // Clears the waiting flag set when the clock ran out.
         waiting = false;
         // While a piece is still animating, the turn change is left to the end of the animation,
         // which calls passTurn itself. Calling it here as well would flip the turn
         // twice.
         if (animState != 1) {
            passTurn();
         }
         canvas.repaint();
      } else if (data[0].equals("UPAS")) {
         gameState.setTokens(data);
      } else if (data[0].equals("RO")) {
         // A viewer leaves the table; a player updates the table and goes to scene 4 once only one
         // player remains.
         if (isViewer) {
            ProtocolSender.sendLeaveTable();
            waiting = true;
         } else {
            gameState.updateTable(data);
            if (playingCount == 1) {
               goToScene4();
               busy = true;
            }
         }
         canvas.repaint();
      } else if (data[0].equals("CHECKMATE")) {
         // data[2] names the checked seat; only that seat records the check and shows the message
         // at the top slot.
         checkedId = Integer.parseInt(data[2]);
         if (myPlayerId == checkedId) {
            // The castling guard reads the flag named after the colour giving check.
            checkedByBlack = myColor == 0;
            checkedByWhite = myColor == 1;
            showMessage(2, "Chiếu tướng");
            canvas.repaint();
         }
         canvas.repaint();
      } else if (data[0].equals("FINISH")) {
         // data[1] is the winner; players compare it with their seat in drawContent, while viewers
         // mark the winner 0 and the other seat 1 for drawPlayer.
         winnerId = Integer.parseInt(data[1]);
         if (!isViewer) {
            gameOver = true;
            canvas.repaint();
         } else {
            playerStatus[winnerId] = 0;
            playerStatus[1 - winnerId] = 1;
            gameOver = true;
            canvas.repaint();
         }
      } else if (data[0].equals("SE")) {
         // Clears waiting, stores the item slots and goes to scene 3.
         waiting = false;
         gameState.setItemSlots(data);
         goToScene3();
         busy = true;
         canvas.repaint();
      } else if (data[0].equals("SM")) {
         gameState.setItemIds(data);
      } else if (data[0].equals("EB")) {
         // Works like STEP but goes through handleCastle so the rook follows the king.
         int pid = Integer.parseInt(data[1]);
         if (pid != myPlayerId || isViewer) {
            currentTurnId = pid;
            int sy = Integer.parseInt(data[2]);
            int sx = Integer.parseInt(data[3]);
            int dy = Integer.parseInt(data[4]);
            int dx = Integer.parseInt(data[5]);
            // Mirrored coordinates are prepared here and used unless the viewer branch below
            // returns first.
            int srcRow = 7 - sy;
            int desRow = 7 - dy;
            int srcCol = 7 - sx;
            int desCol = 7 - dx;
            // A viewer keeps the host's own castle unmirrored, as with STEP.
            if (isViewer && myPlayerId == pid) {
               handleCastle(pid, sy, sx, dy, dx);
               return;
            }
            handleCastle(pid, srcRow, srcCol, desRow, desCol);
         }
         return;
      } else if (data[0].equals("UPG")) {
         // Applied once the turn is back at this seat, after the opponent's move animation, or for
         // any viewer; data[1] is the piece value and data[2] and data[3] its row and column.
         if (currentTurnId == myPlayerId || isViewer) {
            int piece = Integer.parseInt(data[1]);
            int r = Integer.parseInt(data[2]);
            int c = Integer.parseInt(data[3]);
            // A viewer keeps the host's own promotions unmirrored, as with STEP.
            if (currentTurnId == myPlayerId) {
               r = 7 - r;
               c = 7 - c;
            }
            // (r << 3) + c: row 0, column 3 gives square 3.
            board[(r << 3) + c] = piece;
            canvas.repaint();
         }
      } else if (data[0].equals("DRAW")) {
         if (!isViewer) {
            // Only an offer from the other seat sets confirmText; the player's own offer echoed
            // back changes nothing.
            int pid = Integer.parseInt(data[1]);
            if (pid != myPlayerId) {
               confirmText = "Bạn có chấp nhận cho đối thủ xin hòa ?";
            }
            canvas.repaint();
         }
      } else if (data[0].equals("LOSE")) {
         // data[1] is the seat that conceded, so the winner is the other: LOSE 0 makes seat 1 the
         // winner.
         winnerId = 1 - Integer.parseInt(data[1]);
         if (myPlayerId == winnerId && isViewer == false) {
            statusMessage = "Đối thủ của bạn đã nhận thua";
         }
         playerStatus[winnerId] = 0;
         playerStatus[1 - winnerId] = 1;
         gameOver = true;
         canvas.repaint();
      } else if (data[0].equals("AD")) {
         // data[1] is 1 for an accepted draw and 0 for a refusal. A viewer ends the game on
         // acceptance; a player reacts only while waiting, which onMenuClosed sets when it sends
         // the offer.
         int draw = Integer.parseInt(data[1]);
         if (isViewer && draw == 1) {
            playerStatus[myPlayerId] = 2;
            playerStatus[1 - myPlayerId] = 2;
            gameOver = true;
            canvas.repaint();
         } else {
            if (waiting) {
               waiting = false;
               if (draw == 0) {
                  statusMessage = "Đối thủ không chấp nhận hòa";
               } else {
                  statusMessage = "Đối thủ chấp nhận hòa";
                  playerStatus[myPlayerId] = 2;
                  playerStatus[1 - myPlayerId] = 2;
                  gameOver = true;
               }
               canvas.repaint();
            }
         }

      } else if (data[0].equals("CT")) {
         // Clears waiting and goes to scene 4.
         waiting = false;
         busy = true;
         goToScene4();
         canvas.repaint();
      } else if (data[0].equals("CHAT")) {
         // Chat from another seat shows in the top slot; pos is 0 only for this seat's own
         // message.
         int pid = Integer.parseInt(data[2]);
         int pos = pid - myPlayerId;
         if (pos != 0) {
            showMessage(2, data[1]);
            canvas.repaint();
         }
      } else if (data[0].equals("CM")) {
         try {
            int amount = Integer.parseInt(data[2]);
            int id = Integer.parseInt(data[1]);
            // The seat offset wraps modulo maxPlayers: seat 0 seen from seat 1 with two seats
            // gives (0 - 1 + 2) % 2 = 1. Offset 0 places the bubble at the bottom slot; offset 1
            // at the top slot for players and the right slot for viewers.
            int pos = (id - myPlayerId + maxPlayers) % maxPlayers;
            gameState.changeMoney(id, amount);
            String text = data[2];
            switch (pos) {
            case 0:
               bubbles[0].configure(text, 1, buttonX[0], buttonY[0]);
               break;
            case 1:
               if (!isViewer) {
                  bubbles[1].configure(text, 1, buttonX[2], buttonY[2]);
               } else {
                  bubbles[1].configure(text, 1, buttonX[1], buttonY[1]);
               }
               break;
            default:
               break;
            }
            // Parse and index exceptions are caught below and printed, and the message is then
            // dropped.
            bubbles[pos].show(5000);
            canvas.repaint();
         } catch (Exception ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Starts a new game on START: clears the result, selection, promotion and animation, restores
    * both castling rights and the clock, gives every seat status 0, empties the board and writes
    * the opening, which also resets the cursor and turn.
    */
   private void resetGame() {
      gameOver = false;
      canCastleLeft = true;
      canCastleRight = true;
      selecting = false;
      promoting = false;
      animState = 0;
      timeLeft = 120;
      playerStatus = new int[maxPlayers];
      for (int i = 0; i < SIZE * SIZE; i++) {
         board[i] = -1;
      }
      setUpOpening();
   }

   protected final void onMenuClosed() {
      // Acts on the chosen entry: 0 leaves the table only while menuOpen is set, 1 sends a draw
      // offer and sets waiting so the AD answer is read, 2 concedes.
      switch (menu.getSelectedIndex()) {
      case 0:
         if (menuOpen) {
            menuOpen = false;
            ProtocolSender.sendLeaveTable();
            waiting = true;
         }
         return;
      case 1:
         waiting = true;
         ProtocolSender.sendDraw(myPlayerId);
         menuOpen = false;
         canvas.repaint();
         break;
      case 2:
         ProtocolSender.sendLose(myPlayerId);
         menuOpen = false;
         canvas.repaint();
         break;
      }
   }

   /**
    * Keeps myPlayerId in step with the seat gameState reports, replacing the host id a viewer took
    * in the constructor.
    */
   @Override
   public void onMySeat(int key) {
      myPlayerId = key;
   }

   /**
    * Keeps playingCount current for the one-player check on a table update.
    */
   @Override
   public void onPlayingCount(int key) {
      playingCount = key;
   }

   /**
    * Keeps hostId current; the colour chosen in the constructor is not recomputed.
    */
   @Override
   public void onHost(int key) {
      hostId = key;
   }

   @Override
   public void onReadyCount(int key) {
   }

   @Override
   public void onViewId(int key) {
   }

}
