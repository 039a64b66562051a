/*
 * Runs one seat's view of a Phỏm round. The hand lives in slots, and buildGroups sorts the free
 * cards into phoms: three or four cards of a rank, or three to five consecutive cards of a suit.
 * From there the player eats the last discard, discards, lays phoms down and deposits cards onto
 * other seats' laid phoms. Local actions come from onConfirm, the soft keys and the onSecond timer
 * marks; each one sends a ProtocolSender message and updates local state at once, so
 * onServerMessage skips re-applying this seat's own DB, HP and GUI moves. Every table position is
 * a relative slot, (seat - mySeat + playerCount) % playerCount with slot 0 for this seat, and
 * drawExtras draws the per-slot piles, laid rows, eaten rows and revealed hands. onUpdate steps
 * the drawn-card and eaten-card animations and finishes each move into the hand (BC) or eat
 * (finishEat, transferPile) only when the image arrives.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Cards are encoded as suit * 13 + rank.
public final class PhomGameScreen extends BaseCanvas implements KeyHandler {
    /**
     * When true, drawExtras draws a bar under every hand card whose highlighted flag is set.
     * layDownPhoms clears it, so no bars are shown once this seat has laid down or passed.
     */
    private boolean highlightCards;
    /**
     * True while this seat chooses cards to send onto other seats' laid phoms. It changes the
     * soft-key labels, sends the fire key and the 10-second mark to processDeposit, and sends the
     * left soft key to changeDepositTarget.
     */
    private boolean depositMode;
    /**
     * Toggled every eighth frame in onUpdate. The name of the seat whose turn it is is drawn only
     * while this is true, so it blinks.
     */
    private boolean blinkOn;
    /**
     * Gates paintStatusIcon and the own avatar. It is set once all FN results are in, by U or DL,
     * or by RO when playingCount is 1, and resetRound clears it.
     */
    private boolean showResults;
    /**
     * Set by advanceTurn at the start of every turn and cleared when this seat draws or eats. In
     * this phase the fire key tries to eat lastDiscard, and the right soft key or the 10-second
     * mark draws a card.
     */
    private boolean drawPhase;
    /**
     * Set by checkCanLayDown when this seat already has three discards on its pile. The fire key
     * or the 5-second mark then clears it and calls layDownPhoms.
     */
    private boolean canLayDown;
    /**
     * Set by BC and cleared the first time onUpdate sees the drawn card land, so the card enters
     * the hand once.
     */
    private boolean hasPendingCard;
    /**
     * True while lastDiscard flies toward the eating seat. onUpdate steps it each frame and calls
     * finishEat and transferPile when it arrives.
     */
    private boolean cardInTransit;
    /**
     * Set together with BC so that the face-down flying image takes the drawn value, drawnCard,
     * when it joins the hand.
     */
    private boolean pendingRecall;
    /**
     * -1 until a U or DL message names a seat. Any other value switches paintStatusIcon to the U
     * icons and makes onConfirm send this seat in sendFinish instead of lastWinnerSeat.
     */
    private int uPlayerIndex;
    /**
     * Starts at the first turn seat. After every completed eat animation it moves on one seat,
     * modulo playingCount. layDownPhoms offers deposits only when this seat is not startSeat.
     */
    private int startSeat;
    /**
     * Seat that held the turn when the screen was built. It is copied into startSeat and
     * currentTurn.
     */
    private int firstSeat;
    /**
     * The eaten-card rows of other seats use these counts: eatenCount1 for eatenRow1 (slot 1),
     * eatenCount0 for eatenRow0 (slot 0), eatenCount2 for eatenRow2 (slot 2) and eatenCount3 for
     * eatenRow3 (slot 3).
     */
    private int eatenCount1;
    private int eatenCount0;
    private int eatenCount2;
    private int eatenCount3;
    /**
     * Number of flying images in pendingCards. BC adds one, and onUpdate resets the count to 0
     * once the last one lands in the hand.
     */
    private int pendingCardCount;
    /**
     * One-based position in depositSeats of the current deposit target, so the target is
     * depositSeats[depositIndex - 1]. processDeposit counts it down, and deposit mode ends at 0.
     */
    private int depositIndex;
    /**
     * Number of entries filled in depositCards and depositKinds by the last findDepositCards call.
     */
    private int depositCount;
    /**
     * Seat whose discard is lastDiscard, taken from DB, EA or this seat's own discardCard. Eats
     * send it to the server, and finishEat and transferPile take the card from its pile.
     */
    private int lastActorId;
    /**
     * Rule flag read from gameState.getPending(). Value 1 allows deposits after laying down. Value
     * 3 makes submitGroups send lastActorId with the full-hand win instead of -1.
     */
    private int ruleMode;
    /**
     * Number of deposit targets that layDownPhoms found. changeDepositTarget wraps depositIndex
     * back to this value.
     */
    private int depositTotal;
    /**
     * Seat that takes lastDiscard in the current eat. finishEat uses it to choose the eaten row,
     * and transferPile starts its search there.
     */
    private int eaterSeat;
    /**
     * Card value from the last BC message. The drawn image flies face down and gets this frame
     * when it lands.
     */
    private int drawnCard;
    /**
     * Seat of the last FN message with result 0. onConfirm sends it in sendFinish when no U seat
     * is known.
     */
    private int lastWinnerSeat;
    /**
     * Count of FN messages this round. Results show when it reaches playingCount, or playingCount
     * - 1 in watch mode, and resetRound sets it back to 0.
     */
    private int finishedPlayers;
    /**
     * Number of eats this seat has made. Eat n locks its three cards into phomGroups row n - 1.
     */
    private int eatCount;
    /**
     * Number of rows filled in sameRankGroups and in sequenceGroups by the last buildGroups call.
     */
    private int sameRankGroupCount;
    private int sequenceGroupCount;
    /**
     * Number of hand slots matched by phomGroups entries after the last buildGroups call. A value
     * of 9 or more lays the hand down at once, and 0 makes layDownPhoms mark this seat as passed.
     */
    private int phomScore;
    /**
     * Seat named in the third field of DL. paintStatusIcon gives it the lamp icon while the DL
     * seat gets the U icon.
     */
    private int payingSeat = -1;
    /**
     * Set only when layDownPhoms actually lays cards. Deposits are offered only when this is set
     * and ruleMode is 1.
     */
    private boolean laidDown;
    /**
     * Chooses between the countdown box with secondsLeft and the wait text in drawExtras. DB and
     * RO turn it on, and the 0-second mark turns it off.
     */
    private boolean showCountdown;
    private Image countdownImage;
    private Image runImage;
    private Image lampImage;
    private Image winImage;
    private Image uImage;
    private Image loseImage;
    private Image sendImage;
    private Image numberImage;
    /**
     * One strip of 53 equal frames, so a card's width is the image width divided by 53 and a card
     * value picks its frame. Frame 52 is used for the card drawn in BC until its value is set.
     */
    private Image cardImage;
    /**
     * Parallel to slots by index. True marks a card that belongs to a phom group, drawn with a
     * bar under it.
     */
    private boolean[] highlighted;
    /**
     * Indexed by absolute seat. layDownPhoms sets this seat's entry when it had no phom to lay.
     */
    private boolean[] passedPlayers;
    /**
     * Up to three sets of three or four same-rank cards taken from the free hand cards.
     * pickConflictSide can overwrite an entry with -1 to drop it, and the writing step in
     * buildGroups skips such entries.
     */
    private int[][] sameRankGroups;
    private int[] sameRankGroupSizes;
    /**
     * Up to three runs of three to five consecutive same-suit cards. After a six-card run is
     * split, a row's size can be smaller than the number of values it still holds. -1 entries are
     * dropped the same way as for sets.
     */
    private int[][] sequenceGroups;
    private int[] sequenceGroupSizes;
    /**
     * Three rows of up to five cards. Rows 0..k-1 hold phoms that contain an eaten card, fixed by
     * MovingImage.eatRow and eatPosition. The free groups chosen from the hand follow them.
     */
    private int[][] phomGroups;
    /**
     * Laid-down card counts per table slot relative to this player, where slot 0 is this player.
     * layoutCards holds the cards.
     */
    private int[] layoutCounts;
    /**
     * Number of cards in each phomGroups row, indexed like phomGroups.
     */
    private int[] phomGroupSizes;
    /**
     * Absolute seats whose laid phoms can take cards from this hand, in the order layDownPhoms
     * found them going round from mySeat.
     */
    private int[] depositSeats;
    /**
     * Parallel to depositSeats. Each entry starts as the number of cards that fit that seat's
     * phoms and drops by one each time processDeposit sends to the seat; at 0 the previous target
     * is taken.
     */
    private int[] depositCounts;
    /**
     * Shared scratch buffer of 11 values. canEatCard, buildGroups, canDepositCard and the eat path
     * in onConfirm all overwrite it. Once an eat is chosen, entries 0-2 hold the three cards of
     * the new phom, and finishEat reads them only when the animation ends. Any call that
     * rewrites the buffer before then changes which cards get locked.
     */
    private int[] tempCards;
    /**
     * Discard pile counts per relative slot. discardCard and countFinishedPlayers treat a count of 4
     * as the end of a seat's discards.
     */
    private int[] pileCounts;
    /**
     * Parallel to depositCards. The kind is sent with each deposit and passed to addLaidCard,
     * where 1 puts the card at the front of the seat's laid row and any other value appends it.
     */
    private int[] depositKinds;
    /**
     * Result per absolute seat from FN. Code 0 shows the win icon, codes 1 to 3 show the lose icon
     * with number frame code - 1, and code 4 shows the run icon.
     */
    private int[] resultCodes;
    private int[] depositCards;
    /**
     * Per relative slot, the hand that a finished seat showed in its FN message, up to 10 cards,
     * placed by layoutPlayerCards.
     */
    private MovingImage[][] revealedCards;
    private int[] revealedCounts;
    /**
     * Eaten-card images for the other seats' slots, three places each as set in initEatenRows.
     * They are drawn until that seat lays down.
     */
    private MovingImage[] eatenRow1;
    private MovingImage[] eatenRow2;
    private MovingImage[] eatenRow3;
    private MovingImage[] eatenRow0;
    /**
     * Images flying toward the hand, such as the face-down card from BC. onUpdate moves the last
     * one into slots when it lands.
     */
    private MovingImage[] pendingCards;
    /**
     * Discard pile images per relative slot, five places per slot. addToPile fills them, and
     * removePileCard empties them from the top.
     */
    private MovingImage[][] pileCards;
    /**
     * Laid phom images per relative slot, up to 10, with their counts in layoutCounts. For a
     * playing seat, slot 0 holds the hand images themselves, moved out of slots.
     */
    private MovingImage[][] layoutCards;
    /**
     * The newest discard. onConfirm or EA animate it to the eater, and finishEat sets it to null
     * after the eat. An own discard sets it to the image just taken from the hand.
     */
    private MovingImage lastDiscard;

    /**
     * Reads seats and counts from gameState, loads the images and sizes the per-slot arrays. For a
     * playing seat it then builds the hand from the dealt cards plus any extra card. cardImage is
     * read for the card sizes, so the loads come first.
     */
    public PhomGameScreen(SceneCanvas game) {
        super(game);
        // Every turn starts with 30 seconds, and onSecond acts at the 10, 5 and 0 marks.
        this.secondsLeft = 30;
        this.highlightCards = true;
        // -1 means that no U seat is known yet.
        this.uPlayerIndex = -1;
        this.depositMode = false;
        this.playerCount = this.gameState.getMaxPlayers();
        this.viewId = this.gameState.getViewId();
        this.mySeat = this.gameState.getUserSeat();
        this.firstSeat = this.gameState.getTurnId();
        // A view id at or above the player count puts this screen in watch mode. The seat is
        // forced to 0, so relative slots are measured from seat 0.
        this.viewLocked = this.viewId >= this.playerCount;
        if (this.viewLocked) {
            // Watchers get a two-item menu, which onMenuClosed reads with indexes 0 and 1.
            this.menu.setItems(new String[]{"Rời bàn", "Loa"});
            this.mySeat = 0;
        }
        this.playingCount = this.gameState.getPlayingCount();
        this.startSeat = this.firstSeat;
        if (this.viewLocked) {
            this.mySeat = 0;
        }
        this.showCountdown = true;
        this.ruleMode = this.gameState.getPending();
        this.gameState.setListener(this);
        this.currentTurn = this.firstSeat;
        // All image loads and array allocations share this one try, and the catch does nothing. A
        // failed load therefore leaves the later images and every array after it unassigned.
        try {
            this.numberImage = Util.loadImage("number.png");
            this.countdownImage = Util.loadImage("o_dem_nguoc.png");
            this.runImage = Util.loadImage("chay.png");
            this.lampImage = Util.loadImage("den_lang.png");
            this.winImage = Util.loadImage("thang.png");
            this.uImage = Util.loadImage("u.png");
            this.loseImage = Util.loadImage("thua.png");
            this.sendImage = Util.loadImage("kygui.png");
            this.cardImage = Util.loadImage("card.png");
            // Hand-sized buffers of 11 entries, the same size as slots and pendingCards.
            this.tempCards = new int[11];
            this.highlighted = new boolean[11];
            this.depositSeats = new int[5];
            this.depositCounts = new int[5];
            this.passedPlayers = new boolean[5];
            this.layoutCounts = new int[5];
            this.pileCounts = new int[5];
            this.pileCards = new MovingImage[5][5];
            this.layoutCards = new MovingImage[5][10];
            this.depositKinds = new int[10];
            this.depositCards = new int[10];
            this.revealedCounts = new int[5];
            this.revealedCards = new MovingImage[5][10];
            for (int i = 0; i < 5; i++) {
                this.pileCards[i] = new MovingImage[5];
                this.layoutCards[i] = new MovingImage[10];
            }
            this.resultCodes = new int[5];
        } catch (IOException ex) {
        }
        // Watch mode has no hand: slotCount stays 0, and only the card sizes and eaten rows are
        // set up.
        if (this.viewLocked) {
            this.pendingCards = new MovingImage[11];
            this.slots = new MovingImage[11];
            this.cardHeight = this.cardImage.getHeight();
            // Card width in pixels, the width of one of the 53 frames.
            this.itemWidth = this.cardImage.getWidth() / 53;
            // The hand sits 20 pixels lower than a full card above the bottom edge. With a
            // 320-pixel screen and 60-pixel cards, baseY is 280 and 40 pixels of each card are
            // visible.
            this.baseY = this.screenHeight - this.cardHeight + 20;
            this.itemY = this.baseY;
            this.initEatenRows();
            this.canJoin = true;
        } else {
            // The dealt cards become hand images in deal order, with each card value used as the
            // frame.
            int[] myCards = this.gameState.dealtCards;
            this.slotCount = myCards.length;
            this.pendingCards = new MovingImage[11];
            this.slots = new MovingImage[11];
            if (!this.viewLocked) {
                for (int i = 0; i < this.slotCount; i++) {
                    int cardId = myCards[i];
                    this.slots[i] = new MovingImage(cardId, 1, this.cardImage);
                }
            }
            // -1 means no extra card. Any other value is added as one more hand card, so this seat
            // starts with one card more.
            if (this.gameState.extraCard != -1) {
                this.slots[this.slotCount] = new MovingImage(this.gameState.extraCard, 1, this.cardImage);
                ++this.slotCount;
            }
            this.laidDown = false;
            this.cardHeight = this.cardImage.getHeight();
            this.itemWidth = this.cardImage.getWidth() / 53;
            this.baseY = this.screenHeight - this.cardHeight + 20;
            this.itemY = this.baseY;
            this.initEatenRows();
            if (!this.viewLocked) {
                // Positions the hand first, then groups it. buildGroups can call submitGroups
                // right away if nine or more cards already form phoms.
                this.layoutSlots();
                this.buildGroups();
            }
        }
    }

    /**
     * Drops the references to images and arrays, then lets the base class release its own part.
     */
    public final void release() {
        this.countdownImage = null;
        this.runImage = null;
        this.lampImage = null;
        this.winImage = null;
        this.uImage = null;
        this.loseImage = null;
        this.sendImage = null;
        this.numberImage = null;
        this.cardImage = null;
        this.highlighted = null;
        this.passedPlayers = null;
        this.depositSeats = null;
        this.depositCounts = null;
        this.tempCards = null;
        this.layoutCounts = null;
        this.pileCounts = null;
        this.depositKinds = null;
        this.resultCodes = null;
        this.depositCards = null;
        this.eatenRow1 = null;
        this.eatenRow2 = null;
        this.eatenRow3 = null;
        this.eatenRow0 = null;
        this.pendingCards = null;
        this.pileCards = null;
        this.layoutCards = null;
        this.lastDiscard = null;
        // clear runs only after an SE or RE message has set busy.
        if (this.busy) {
            this.gameState.clear();
        }
        super.release();
    }

    /**
     * Lays down every phom row at once for the full-hand win. Rows 0, 1 and 2 are joined in order
     * and capped at nine cards. For example, rows of 4, 3 and 3 give 10 cards, so only the first
     * nine are sent and moved from the hand to the table.
     */
    private void submitGroups() {
        int index = 0;
        int[] cards = new int[11];
        for (int j = 0; j < this.phomGroupSizes[0]; ++j) {
            cards[index] = this.phomGroups[0][j];
            ++index;
        }
        for (int j = 0; j < this.phomGroupSizes[1]; ++j) {
            cards[index] = this.phomGroups[1][j];
            ++index;
        }
        for (int j = 0; j < this.phomGroupSizes[2]; ++j) {
            cards[index] = this.phomGroups[2][j];
            ++index;
        }
        this.currentSlot = 0;
        if (index > 9) {
            index = 9;
        }
        // sendLayDown goes first, then layoutCardsOnTable moves the same cards out of slots, and
        // the win message follows.
        ProtocolSender.sendLayDown(this.mySeat, cards, index);
        this.layoutCardsOnTable(cards, index, this.mySeat);
        if (this.ruleMode != 3) {
            ProtocolSender.sendFullHandWin(-1);
        } else {
            ProtocolSender.sendFullHandWin(this.lastActorId);
        }

    }

    private static void logSets(int[][] sets, int[] setSizes) {
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < setSizes[i]; ++j) {
                new StringBuffer().append("set :").append(sets[i][j]).toString();
            }
        }
    }

    /**
     * Sorts only the first three entries by rank, then by suit, whatever count is. Example: [14,
     * 1, 2] has ranks 1, 1, 2; the tie between 14 and 1 goes to the lower suit, giving [1, 14, 2].
     */
    private static void sortCardsByRank(int[] cards, int count) {
        for (int i = 0; i < 2; ++i) {
            for (int j = i; j < 3; ++j) {
                if (cards[i] % 13 > cards[j] % 13) {
                    int tmp = cards[i];
                    cards[i] = cards[j];
                    cards[j] = tmp;
                    continue;
                }
                if (cards[i] % 13 != cards[j] % 13 || cards[i] / 13 <= cards[j] / 13) continue;
                int tmp = cards[i];
                cards[i] = cards[j];
                cards[j] = tmp;
            }
        }
    }

    /**
     * Exchange sort of the first count entries by rank, with ties broken by suit, both ascending.
     * Same-rank cards end up next to each other, which the set search in buildGroups needs.
     * Example: 27, 1, 14 all have rank 1 and sort to 1, 14, 27.
     */
    private static void sortCardsFully(int[] cards, int count) {
        for (int i = 0; i < count - 1; ++i) {
            for (int j = i; j < count; ++j) {
                if (cards[i] % 13 > cards[j] % 13) {
                    int tmp = cards[i];
                    cards[i] = cards[j];
                    cards[j] = tmp;
                    continue;
                }
                if (cards[i] % 13 != cards[j] % 13 || cards[i] / 13 <= cards[j] / 13) continue;
                int tmp = cards[i];
                cards[i] = cards[j];
                cards[j] = tmp;
            }
        }
    }

    /**
     * Reorders the hand for display. buildGroups runs first so the rows match the current hand.
     * The cards of phomGroups rows 0, 1 and 2 are then swapped to the front in row order, and the
     * remaining cards are sorted. updateHighlights runs last because its bars depend on
     * neighbouring slots.
     */
    private void arrangeCards() {
        this.buildGroups();
        int index = 0;
        for (int g = 0; g < this.phomGroupSizes[0]; ++g) {
            for (int h = index; h < this.slotCount; ++h) {
                if (this.slots[h].getFrame() != this.phomGroups[0][g]) continue;
                this.swapSlots(index, h);
                ++index;
            }
        }
        for (int g = 0; g < this.phomGroupSizes[1]; ++g) {
            for (int h = index; h < this.slotCount; ++h) {
                if (this.slots[h].getFrame() != this.phomGroups[1][g]) continue;
                this.swapSlots(index, h);
                ++index;
            }
        }
        for (int g = 0; g < this.phomGroupSizes[2]; ++g) {
            for (int h = index; h < this.slotCount; ++h) {
                if (this.slots[h].getFrame() != this.phomGroups[2][g]) continue;
                this.swapSlots(index, h);
                ++index;
            }
        }
        // Loose cards go in descending rank, ties in descending suit, unlike the ascending sorts
        // used for grouping. Example: 2, 16 and 5 have ranks 2, 3 and 5, so they end as 5, 16, 2.
        for (int i = index; i < this.slotCount - 1; ++i) {
            for (int j = i; j < this.slotCount; ++j) {
                if (this.slots[i].getFrame() % 13 < this.slots[j].getFrame() % 13) {
                    this.swapSlots(i, j);
                    continue;
                }
                if (this.slots[i].getFrame() % 13 != this.slots[j].getFrame() % 13 || this.slots[i].getFrame() / 13 >= this.slots[j].getFrame() / 13)
                    continue;
                this.swapSlots(i, j);
            }
        }
        this.updateHighlights();
    }

    /**
     * Decides whether the discard `card` can be eaten, using only hand cards not already locked
     * into an eaten phom. On true, tempCards[0..2] holds the three chosen cards, discard included,
     * for finishEat. On false the buffer holds whatever the search left.
     */
    private boolean canEatCard( int card) {
        int count = 0;
        int[] groups = new int[4];
        int[] runs = new int[11];
        // Only unlocked hand cards are collected into tempCards, so the cards of an eaten phom are
        // never reused for a new one.
        for (int i = 0; i < this.slotCount; ++i) {
            MovingImage mi = this.slots[i];
            if (mi.lockedByEat) continue;
            this.tempCards[count] = this.slots[i].getFrame();
            ++count;
        }
        // pool is tempCards itself, so the sorts below reorder the shared buffer.
        int[] pool = this.tempCards;
        int sameCount = 0;
        // Same-rank candidates keep hand order, and the discard is placed last. At most three hand
        // cards can share its rank, so four entries are enough.
        for (int i = 0; i < count; ++i) {
            if (card % 13 != pool[i] % 13) continue;
            groups[sameCount] = pool[i];
            ++sameCount;
        }
        groups[sameCount] = card;
        ++sameCount;
        // After sorting by rank and then by suit, the pool is in suit order with ranks rising
        // inside each suit, so a run shows up as consecutive values next to each other.
        PhomGameScreen.sortCardsFully(pool, count);
        PhomGameScreen.sortCardsBySuit(pool, count);
        int p = 0;
        int runCount = 0;

        // Tries the discard above two pool cards, below two, and between two. Example: pool 17, 18
        // (suit 1, ranks 4 and 5) with discard 19: at 18, 19 = 18 + 1 = 17 + 2 and the suits
        // match, so the run is 17, 18, 19. The suit test stops 11 and 12 from joining 13, which is
        // rank 0 of the next suit.
        while (p < count) {
            if (p > 0 && card == pool[p] + 1 && card == pool[p - 1] + 2
                    && card / 13 == pool[p] / 13 && card / 13 == pool[p - 1] / 13) {
                runs[0] = pool[p - 1];
                runs[1] = pool[p];
                runs[2] = card;
                runCount = 3;
                break;
            }
            if (p < count - 1 && card == pool[p] - 1 && card == pool[p + 1] - 2
                    && card / 13 == pool[p] / 13 && card / 13 == pool[p + 1] / 13) {
                runs[0] = card;
                runs[1] = pool[p];
                runs[2] = pool[p + 1];
                runCount = 3;
                break;
            }
            if (p > 0 && card == pool[p] - 1 && card == pool[p - 1] + 1
                    && card / 13 == pool[p] / 13 && card / 13 == pool[p - 1] / 13) {
                runs[0] = pool[p - 1];
                runs[1] = card;
                runs[2] = pool[p];
                runCount = 3;
                break;
            }
            ++p;
        }
        if (sameCount < 3 && runCount < 3) {
            return false;
        }
        if (sameCount >= 3 && runCount < 3) {
            this.tempCards[0] = groups[0];
            this.tempCards[1] = groups[1];
            this.tempCards[2] = groups[2];
            return true;
        }
        if (runCount >= 3 && sameCount < 3) {
            this.tempCards[0] = runs[0];
            this.tempCards[1] = runs[1];
            this.tempCards[2] = runs[2];
            return true;
        }
        // When both a set and a run exist, sumCardValues decides: the run is chosen if the set's
        // sum is lower, and a tie keeps the set. Example: three rank-1 cards sum to 6 and a run of
        // ranks 1, 2, 3 sums to 9, so the run is taken.
        if (runCount >= 3 && sameCount >= 3) {
            if (this.sumCardValues(groups, sameCount) < this.sumCardValues(runs, runCount)) {
                this.tempCards[0] = runs[0];
                this.tempCards[1] = runs[1];
                this.tempCards[2] = runs[2];
                return true;
            }
            this.tempCards[0] = groups[0];
            this.tempCards[1] = groups[1];
            this.tempCards[2] = groups[2];
            return true;
        }
        return false;
    }

    /**
     * Exchange sort by suit, then by rank, both ascending. Within one suit this is plain ascending
     * value, so runs become consecutive numbers. Example: 15, 3, 14 sorts to 3, 14, 15.
     */
    private static void sortCardsBySuit(int[] cards, int count) {
        for (int i = 0; i < count - 1; ++i) {
            for (int j = i + 1; j < count; ++j) {
                if (cards[i] / 13 > cards[j] / 13) {
                    int tmp = cards[i];
                    cards[i] = cards[j];
                    cards[j] = tmp;
                    continue;
                }
                if (cards[i] / 13 != cards[j] / 13 || cards[i] % 13 <= cards[j] % 13) continue;
                int tmp = cards[i];
                cards[i] = cards[j];
                cards[j] = tmp;
            }
        }
    }

    /**
     * Rebuilds phomGroups from the hand in four steps. Cards locked by an eat go first, to row
     * `eatRow` at position `eatPosition`. The free cards are then searched for same-rank sets and
     * same-suit runs, and sets and runs that overlap are settled. Locked rows may then take one
     * more free card. If nine or more hand cards end up grouped, the groups are laid down at once.
     */
    private void buildGroups() {
        // New arrays are made on each call, so earlier phomGroups rows do not carry into a new
        // grouping. Rows may later become shared references to sequenceGroups or sameRankGroups
        // rows.
        this.phomGroups = new int[3][5];
        this.phomGroupSizes = new int[3];
        int freeCount = 0;
        int rowCount = 0;
        for (int i = 0; i < this.slotCount; ++i) {
            MovingImage mi = this.slots[i];
            // `lockedByEat` marks a card locked by an eat. Its `eatRow` field picks the row and
            // `eatPosition` the position, so rowCount ends as the number of rows already taken by
            // eaten phoms.
            if (mi.lockedByEat) {
                this.phomGroups[mi.eatRow][mi.eatPosition] = this.slots[i].getFrame();
                // A locked row's size is its highest locked position + 1, so positions 0, 1 and 2
                // from one eat give size 3 in any slot order.
                this.phomGroupSizes[mi.eatRow] = this.phomGroupSizes[mi.eatRow] > mi.eatPosition + 1 ? this.phomGroupSizes[mi.eatRow] : mi.eatPosition + 1;
                rowCount = mi.eatRow + 1 > rowCount ? mi.eatRow + 1 : rowCount;
                continue;
            }
            // Free cards are collected into the shared tempCards buffer.
            this.tempCards[freeCount] = this.slots[i].getFrame();
            ++freeCount;
        }
        // groupRows keeps the number of eaten rows. Only those rows are extended with free cards
        // at the end.
        int groupRows = rowCount;
        int[] freeCards = this.tempCards;
        this.sameRankGroups = new int[3][4];
        this.sameRankGroupSizes = new int[3];
        for (int i = 0; i < 3; ++i) {
            this.sameRankGroups[i] = new int[4];
        }
        PhomGameScreen.sortCardsFully(freeCards, freeCount);
        int sameGroups = 0;
        // Checks windows of three rank-sorted cards. A match takes a fourth card of the same rank
        // when one follows, and i jumps past the group. Example: ranks 2, 2, 2, 5 at i = 0 give a
        // set of three, and the next window starts at 3.
        for (int i = 0; i < freeCount - 2; ++i) {
            if (freeCards[i] % 13 != freeCards[i + 1] % 13 || freeCards[i + 1] % 13 != freeCards[i + 2] % 13) continue;
            int groupLen = 0;
            this.sameRankGroups[sameGroups][0] = freeCards[i];
            this.sameRankGroups[sameGroups][1] = freeCards[i + 1];
            this.sameRankGroups[sameGroups][2] = freeCards[i + 2];
            groupLen += 3;
            if (i < freeCount - 3 && freeCards[i + 2] % 13 == freeCards[i + 3] % 13) {
                this.sameRankGroups[sameGroups][3] = freeCards[i + 3];
                ++groupLen;
            }
            this.sameRankGroupSizes[sameGroups] = groupLen;
            i += groupLen - 1;
            ++sameGroups;
        }
        PhomGameScreen.logSets(this.sameRankGroups, this.sameRankGroupSizes);
        this.sameRankGroupCount = sameGroups;
        // Re-sorts the free cards by plain value, which is suit then rank, so cards of one suit
        // with neighbouring ranks become consecutive numbers. The set rows above already hold
        // copies of their values, so this reorder does not touch them.
        for (int i = 0; i < freeCount - 1; ++i) {
            for (int j = i; j < freeCount; ++j) {
                if (freeCards[j] >= freeCards[i]) continue;
                int tmp = freeCards[i];
                freeCards[i] = freeCards[j];
                freeCards[j] = tmp;
            }
        }
        this.sequenceGroups = new int[3][5];
        this.sequenceGroupSizes = new int[3];
        for (int i = 0; i < 3; ++i) {
            this.sequenceGroups[i] = new int[5];
        }
        int seqGroups = 0;
        // A run needs three consecutive values of one suit. The suit test rules out 12, 13, 14,
        // which cross from one suit into the next. Runs can grow to four and then five cards.
        for (int i = 0; i < freeCount - 2; ++i) {
            if (freeCards[i] != freeCards[i + 1] - 1 || freeCards[i + 1] != freeCards[i + 2] - 1 || freeCards[i] / 13 != freeCards[i + 1] / 13 || freeCards[i] / 13 != freeCards[i + 2] / 13)
                continue;
            this.sequenceGroups[seqGroups][0] = freeCards[i];
            this.sequenceGroups[seqGroups][1] = freeCards[i + 1];
            this.sequenceGroups[seqGroups][2] = freeCards[i + 2];
            int len = 3;
            if (i < freeCount - 3 && freeCards[i + 2] == freeCards[i + 3] - 1 && freeCards[i] / 13 == freeCards[i + 3] / 13) {
                this.sequenceGroups[seqGroups][3] = freeCards[i + 3];
                ++len;
            }
            if (i < freeCount - 4 && len == 4 && freeCards[i + 3] == freeCards[i + 4] - 1 && freeCards[i] / 13 == freeCards[i + 4] / 13) {
                this.sequenceGroups[seqGroups][len] = freeCards[i + 4];
                ++len;
            }
            // A sixth consecutive card cuts the run back to three, so a six-card run becomes two
            // runs of three. Example: values 0 to 5 of one suit reach len 5, this check resets len
            // to 3, row [0, 1, 2] is kept, and the loop resumes at 3 to find [3, 4, 5].
            if (i < freeCount - 5 && len == 5 && freeCards[i + 4] == freeCards[i + 5] - 1 && freeCards[i] / 13 == freeCards[i + 5] / 13) {
                len = 3;
            }
            this.sequenceGroupSizes[seqGroups] = len;
            i += len - 1;
            ++seqGroups;
        }
        PhomGameScreen.logSets(this.sequenceGroups, this.sequenceGroupSizes);
        this.sequenceGroupCount = seqGroups;
        int k;

        // Only runs: each non-empty run row is placed after the eaten rows, as a shared reference
        // to the sequenceGroups row.
        if (this.sequenceGroupCount > 0 && this.sameRankGroupCount == 0) {
            k = 0;
            do {
                if (this.sequenceGroupSizes[k] > 0) {
                    this.phomGroups[rowCount] = this.sequenceGroups[k];
                    this.phomGroupSizes[rowCount] = this.sequenceGroupSizes[k];
                    ++rowCount;
                }
                ++k;
            } while (k < 3);
        }
        // Only sets: each non-empty set row is placed the same way, as a reference to the
        // sameRankGroups row.
        if (this.sameRankGroupCount > 0 && this.sequenceGroupCount == 0) {
            k = 0;
            do {
                if (this.sameRankGroupSizes[k] > 0) {
                    this.phomGroups[rowCount] = this.sameRankGroups[k];
                    this.phomGroupSizes[rowCount] = this.sameRankGroupSizes[k];
                    ++rowCount;
                }
                ++k;
            } while (k < 3);
        }
        // Both kinds: sharesCard finds rows that hold the same card, and pickConflictSide settles
        // one overlap. It returns 1 to keep the set, 2 to keep the run, or 3 to keep both after
        // dropping a card with -1. Any pair of counts not handled below sets no flag, so no free
        // group is written.
        if (this.sequenceGroupCount > 0 && this.sameRankGroupCount > 0) {
            // Entries 0-1 select same-rank groups, entries 2-3 select sequence groups.
            boolean[] useGroup = new boolean[4];
            if (this.sequenceGroupCount == 1 && this.sameRankGroupCount == 1) {
                if (this.sharesCard(0, 0)) {
                    switch (this.pickConflictSide(0, 0)) {
                        case 1: {
                            useGroup[0] = true;
                            break;
                        }
                        case 2: {
                            useGroup[2] = true;
                            break;
                        }
                        case 3: {
                            useGroup[0] = true;
                            useGroup[2] = true;
                            break;
                        }
                    }
                } else {
                    useGroup[0] = true;
                    useGroup[2] = true;
                }
            }
            // One set, two runs: mask adds 2 for an overlap with run 0 and 4 for one with run 1.
            // With 6 both runs are kept and the set is dropped; with 0 all three groups are kept.
            if (this.sameRankGroupCount == 1 && this.sequenceGroupCount == 2) {
                int mask = 0;
                if (this.sharesCard(0, 0)) {
                    mask += 2;
                }
                if (this.sharesCard(0, 1)) {
                    mask += 4;
                }
                if (mask == 6) {
                    useGroup[3] = true;
                    useGroup[2] = true;
                }
                if (mask == 0) {
                    useGroup[3] = true;
                    useGroup[2] = true;
                    useGroup[0] = true;
                }
                if (mask == 2) {
                    useGroup[3] = true;
                    switch (this.pickConflictSide(0, 0)) {
                        case 1: {
                            useGroup[0] = true;
                            break;
                        }
                        case 2: {
                            useGroup[2] = true;
                            break;
                        }
                        case 3: {
                            useGroup[0] = true;
                            useGroup[2] = true;
                            break;
                        }
                    }
                }
                if (mask == 4) {
                    useGroup[2] = true;
                    switch (this.pickConflictSide(0, 1)) {
                        case 1: {
                            useGroup[0] = true;
                            break;
                        }
                        case 2: {
                            useGroup[3] = true;
                            break;
                        }
                        case 3: {
                            useGroup[0] = true;
                            useGroup[3] = true;
                            break;
                        }
                    }
                }
            }
            // Two sets, one run: the same mask scheme applied to set 0 and set 1. With 6 both sets
            // are kept and the run is dropped; with 0 all three are kept.
            if (this.sameRankGroupCount == 2 && this.sequenceGroupCount == 1) {
                int mask = 0;
                if (this.sharesCard(0, 0)) {
                    mask += 2;
                }
                if (this.sharesCard(1, 0)) {
                    mask += 4;
                }
                if (mask == 6) {
                    useGroup[0] = true;
                    useGroup[1] = true;
                }
                if (mask == 0) {
                    useGroup[0] = true;
                    useGroup[1] = true;
                    useGroup[2] = true;
                }
                if (mask == 2) {
                    useGroup[1] = true;
                    switch (this.pickConflictSide(0, 0)) {
                        case 1: {
                            useGroup[0] = true;
                            break;
                        }
                        case 2: {
                            useGroup[2] = true;
                            break;
                        }
                        case 3: {
                            useGroup[0] = true;
                            useGroup[2] = true;
                            break;
                        }
                    }
                }
                if (mask == 4) {
                    useGroup[0] = true;
                    switch (this.pickConflictSide(1, 0)) {
                        case 1: {
                            useGroup[1] = true;
                            break;
                        }
                        case 2: {
                            useGroup[2] = true;
                            break;
                        }
                        case 3: {
                            useGroup[1] = true;
                            useGroup[2] = true;
                            break;
                        }
                    }
                }
            }
            // Writes the chosen rows after the eaten ones and skips -1 entries, so a trimmed set
            // of four is written as three cards.
            int slot = rowCount;
            int written = 0;
            if (useGroup[0]) {
                for (int c = 0; c < this.sameRankGroupSizes[0]; ++c) {
                    if (this.sameRankGroups[0][c] == -1) continue;
                    this.phomGroups[slot][written] = this.sameRankGroups[0][c];
                    this.phomGroupSizes[slot] = ++written;
                }
                ++slot;
            }
            if (useGroup[1]) {
                written = 0;
                for (int c = 0; c < this.sameRankGroupSizes[1]; ++c) {
                    if (this.sameRankGroups[1][c] == -1) continue;
                    this.phomGroups[slot][written] = this.sameRankGroups[1][c];
                    this.phomGroupSizes[slot] = ++written;
                }
                ++slot;
            }
            if (useGroup[2]) {
                written = 0;
                for (int c = 0; c < this.sequenceGroupSizes[0]; ++c) {
                    if (this.sequenceGroups[0][c] == -1) continue;
                    this.phomGroups[slot][written] = this.sequenceGroups[0][c];
                    this.phomGroupSizes[slot] = ++written;
                }
                ++slot;
            }
            if (useGroup[3]) {
                written = 0;
                for (int c = 0; c < this.sequenceGroupSizes[1]; ++c) {
                    if (this.sequenceGroups[1][c] == -1) continue;
                    this.phomGroups[slot][written] = this.sequenceGroups[1][c];
                    this.phomGroupSizes[slot] = ++written;
                }
                ++slot;
            }
        }
        // Extension of the eaten rows: markGroupedCards first flags every grouped slot, so rest
        // holds only ungrouped hand cards.
        if (groupRows > 0) {
            this.markGroupedCards();
            int[] rest = new int[53];
            int restCount = 0;
            for (int i = 0; i < this.slotCount; ++i) {
                if (this.highlighted[i]) continue;
                rest[restCount] = this.slots[i].getFrame();
                ++restCount;
            }
            int row = 0;
            do {
                int[] groupCards = this.phomGroups[row];
                int groupLen = this.phomGroupSizes[row];
                int kind;
                // If the first two cards share a rank the row is a set, otherwise a run. A full
                // set of four or run of five hits break, which leaves the whole row loop and not
                // just this row.
                if (groupCards[0] % 13 == groupCards[1] % 13) {
                    kind = 2;
                    PhomGameScreen.sortCardsFully(rest, restCount);
                    if (groupLen == 4) break;
                } else {
                    kind = 1;
                    PhomGameScreen.sortCardsBySuit(rest, restCount);
                    if (groupLen == 5) break;
                }
                int candidate;
                // A set takes the first free card of its rank, and at most one such card.
                if (kind == 2) {
                    for (int j = 0; j < restCount; ++j) {
                        candidate = rest[j];
                        if (candidate % 13 != groupCards[0] % 13) continue;
                        this.phomGroups[row][groupLen] = candidate;
                        this.phomGroupSizes[row] = groupLen + 1;
                        break;
                    }
                }
                // A run compares each free card of its suit with its original ends, firstCard and
                // prevCard, which are not updated inside the loop. Example: row 5, 6, 7 with free
                // 8 and 9: 8 = prevCard + 1 is appended, then 9 = prevCard + 2 with 8 just before
                // it in rest is appended too, giving five cards.
                if (kind == 1) {
                    int prevCard = groupCards[groupLen - 1];
                    int firstCard = groupCards[0];
                    for (int j = 0; j < restCount; ++j) {
                        candidate = rest[j];
                        if (candidate / 13 != firstCard / 13) continue;
                        if (candidate == firstCard - 2 && j < restCount - 1 && rest[j + 1] == firstCard - 1) {
                            ++groupLen;
                            for (int m = groupLen - 1; m > 0; --m) {
                                this.phomGroups[row][m] = this.phomGroups[row][m - 1];
                            }
                            this.phomGroups[row][0] = candidate;
                            this.phomGroupSizes[row] = groupLen;
                        }
                        if (candidate == firstCard - 1) {
                            ++groupLen;
                            for (int m = groupLen - 1; m > 0; --m) {
                                this.phomGroups[row][m] = this.phomGroups[row][m - 1];
                            }
                            this.phomGroups[row][0] = candidate;
                            this.phomGroupSizes[row] = groupLen;
                        }
                        if (candidate == prevCard + 1) {
                            this.phomGroups[row][groupLen] = candidate;
                            this.phomGroupSizes[row] = ++groupLen;
                        }
                        if (candidate != prevCard + 2 || j <= 0 || rest[j - 1] != prevCard + 1) continue;
                        this.phomGroups[row][groupLen] = candidate;
                        this.phomGroupSizes[row] = ++groupLen;
                    }
                }
                ++row;
            } while (row < groupRows);
        }
        // phomScore is the grouped count from markGroupedCards. The extra thinning in
        // updateHighlights only changes which bars are drawn.
        this.phomScore = this.updateHighlights();
        PhomGameScreen.logSets(this.phomGroups, this.phomGroupSizes);
        // Nine or more grouped cards win at once, through submitGroups.
        if (this.phomScore >= 9) {
            this.submitGroups();
        }

    }

    /**
     * Clears every hand flag, then flags each slot whose card appears in phomGroups rows 0 to 2,
     * and returns how many matches it found. phomScore, and with it the lay-down and full-hand
     * tests, rely on this count.
     */
    private int markGroupedCards() {
        int count = 0;
        for (int i = 0; i < this.slotCount; ++i) {
            this.highlighted[i] = false;
        }
        for (int i = 0; i < this.phomGroupSizes[0]; ++i) {
            for (int j = 0; j < this.slotCount; ++j) {
                if (this.phomGroups[0][i] != this.slots[j].getFrame()) continue;
                this.highlighted[j] = true;
                ++count;
            }
        }
        for (int i = 0; i < this.phomGroupSizes[1]; ++i) {
            for (int j = 0; j < this.slotCount; ++j) {
                if (this.phomGroups[1][i] != this.slots[j].getFrame()) continue;
                this.highlighted[j] = true;
                ++count;
            }
        }
        for (int i = 0; i < this.phomGroupSizes[2]; ++i) {
            for (int j = 0; j < this.slotCount; ++j) {
                if (this.phomGroups[2][i] != this.slots[j].getFrame()) continue;
                this.highlighted[j] = true;
                ++count;
            }
        }
        return count;
    }

    /**
     * Adds rank + 1 per card, so rank 0 counts 1 and rank 12 counts 13. Example: cards 1, 14 and
     * 27, all rank 1, sum to 6.
     */
    private int sumCardValues(int[] cards, int count) {
        int sum = 0;
        for (int i = 0; i < count; ++i) {
            int value = cards[i];
            sum += value % 13 + 1;
        }
        return sum;
    }

    /**
     * Settles one set that overlaps one run, and may edit them in place: a shared card that is
     * dropped becomes -1, and 3 is returned so that both groups are kept. Otherwise 1 keeps the
     * set and 2 keeps the run.
     */
    private int pickConflictSide(int sameIdx, int seqIdx) {
        int sameLen = this.sameRankGroupSizes[sameIdx];
        int seqLen = this.sequenceGroupSizes[seqIdx];
        // Two groups of three: the higher sumCardValues wins, and a tie keeps the run.
        if (sameLen == 3 && seqLen == 3) {
            if (this.sumCardValues(this.sameRankGroups[sameIdx], sameLen) > this.sumCardValues(this.sequenceGroups[seqIdx], seqLen)) {
                return 1;
            }
            return 2;
        }
        // A set of three against a longer run: if the run's first or last card has the set's rank,
        // that end is dropped from the run. Example: a rank-6 set and a one-suit run 6, 7, 8, 9
        // leave the set whole and the run as 7, 8, 9.
        if (sameLen == 3 && seqLen > 3) {
            if (this.sequenceGroups[seqIdx][0] % 13 == this.sameRankGroups[sameIdx][0] % 13) {
                this.sequenceGroups[seqIdx][0] = -1;
                return 3;
            }
            if (this.sequenceGroups[seqIdx][seqLen - 1] % 13 == this.sameRankGroups[sameIdx][0] % 13) {
                this.sequenceGroups[seqIdx][seqLen - 1] = -1;
                return 3;
            }
            if (this.sumCardValues(this.sameRankGroups[sameIdx], sameLen) > this.sumCardValues(this.sequenceGroups[seqIdx], seqLen)) {
                return 1;
            }
            return 2;
        }
        // A set of four gives up its card in the run's suit and keeps three of a kind. Example:
        // four rank-7 cards and run 31, 32, 33 of suit 2: the set's 33 becomes -1.
        if (sameLen == 4) {
            for (int i = 0; i < sameLen; ++i) {
                if (this.sameRankGroups[sameIdx][i] / 13 != this.sequenceGroups[seqIdx][0] / 13) continue;
                this.sameRankGroups[sameIdx][i] = -1;
                return 3;
            }
        }
        // Reached by a set of four with no card in the run's suit; both groups are kept unchanged.
        return 3;
    }

    /**
     * True when the two rows hold the very same card value, not just the same rank.
     */
    private boolean sharesCard(int sameIdx, int seqIdx) {
        for (int i = 0; i < this.sameRankGroupSizes[sameIdx]; ++i) {
            for (int j = 0; j < this.sequenceGroupSizes[seqIdx]; ++j) {
                if (this.sameRankGroups[sameIdx][i] != this.sequenceGroups[seqIdx][j]) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Gives each of the four eaten rows three places. drawExtras draws each row only up to its
     * eaten count.
     */
    private void initEatenRows() {
        this.eatenRow1 = new MovingImage[3];
        this.eatenRow2 = new MovingImage[3];
        this.eatenRow3 = new MovingImage[3];
        this.eatenRow0 = new MovingImage[3];
    }

    /**
     * Draws the table in layers, since later drawing covers earlier drawing. Piles, revealed
     * hands, laid rows and eaten rows come first in four loops. Then the hand with its phom bars
     * and cursor, the flying cards, each seat's name, avatar and status icon by relative slot, the
     * deposit target icon, and last the soft-key labels.
     */
    protected final void drawExtras(Graphics g) {
        if (this.showCountdown) {
            g.drawImage(this.countdownImage, this.screenWidth / 2 - this.countdownImage.getWidth() / 2, this.screenHeight / 2 - this.countdownImage.getHeight() / 2, 0);
            FontRenderer.drawCentered(g, String.valueOf(this.secondsLeft), -16777216, -1, this.screenWidth / 2, this.screenHeight / 2 - 8);
        } else {
            FontRenderer.drawCentered(g, "Xin chờ...", -16777216, -1, this.screenWidth / 2, this.screenHeight / 2 - 8);
        }
        // Each loop runs to 10 but draws an entry only when the index is below that array's count,
        // so unfilled places are never read.
        for (int i = 0; i < 10; ++i) {
            if (i < this.pileCounts[0]) {
                this.pileCards[0][i].draw(g);
            }
            if (i < this.revealedCounts[0]) {
                this.revealedCards[0][i].draw(g);
            }
            if (i < this.layoutCounts[2]) {
                this.layoutCards[2][i].draw(g);
            }
            if (i >= this.layoutCounts[3]) continue;
            this.layoutCards[3][i].draw(g);
        }
        for (int i = 0; i < 10; ++i) {
            if (i < this.eatenCount1) {
                this.eatenRow1[i].draw(g);
            }
            if (i < this.eatenCount0) {
                this.eatenRow0[i].draw(g);
            }
            if (i < this.revealedCounts[2]) {
                this.revealedCards[2][i].draw(g);
            }
            if (i >= this.revealedCounts[3]) continue;
            this.revealedCards[3][i].draw(g);
        }
        for (int i = 0; i < 10; ++i) {
            if (i < this.revealedCounts[1]) {
                this.revealedCards[1][i].draw(g);
            }
            if (i >= this.layoutCounts[0]) continue;
            this.layoutCards[0][i].draw(g);
        }
        for (int i = 0; i < 10; ++i) {
            if (i < this.layoutCounts[1]) {
                this.layoutCards[1][i].draw(g);
            }
            if (i < this.pileCounts[1]) {
                this.pileCards[1][i].draw(g);
            }
            if (i < this.eatenCount2) {
                this.eatenRow2[i].draw(g);
            }
            if (i < this.pileCounts[2]) {
                this.pileCards[2][i].draw(g);
            }
            if (i < this.eatenCount3) {
                this.eatenRow3[i].draw(g);
            }
            if (i >= this.pileCounts[3]) continue;
            this.pileCards[3][i].draw(g);
        }
        // The hand is not drawn for watchers or after the round has finished.
        if (!this.viewLocked && !this.gameFinished) {
            for (int i = 0; i < this.slotCount; ++i) {
                this.slots[i].draw(g);
                // Phom bar of 15 by 2 pixels, 25 pixels below the card's top edge. It is drawn
                // only while highlightCards is on and the slot is flagged.
                if (!this.highlightCards || !this.highlighted[i]) continue;
                g.setColor(20648);
                g.fillRect(this.slots[i].getX(), this.slots[i].getY() + 25, 15, 2);
            }
            // The cursor image sits above the selected card, raised by its own height plus 5
            // pixels and shifted by cursorPhase.
            if (this.currentSlot >= 0 && this.slotCount > 0) {
                g.drawImage(this.frameImage, this.slots[this.currentSlot].getX(), this.slots[this.currentSlot].getY() - this.frameImage.getHeight() - 5 + this.cursorPhase, 0);
            }
        }
        if (this.pendingCardCount > 0) {
            for (int i = 0; i < this.pendingCardCount; ++i) {
                this.pendingCards[i].draw(g);
            }
        }
        for (int seat = 0; seat < this.playerCount; ++seat) {
            if (!this.gameState.playerActive[seat]) continue;
            // Example: playerCount 4, mySeat 2 and seat 1 give (1 - 2 + 4) % 4 = 3.
            int slot = (seat - this.mySeat + this.playerCount) % this.playerCount;
            switch (slot) {
                case 0: {
                    if (this.viewLocked) {
                        // The current seat's name shows only while blinkOn is set; other names
                        // always show.
                        if (this.currentTurn == seat && this.blinkOn || this.currentTurn != seat) {
                            FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot], this.slotY[slot] - 10);
                        }
                        Util.drawTile(g, this.newAvatarImage, this.slotX[slot], this.slotY[slot], this.gameState.avatarIds[seat], this.gameState.scores[seat], this.avatarFrameWidth, this.avatarHalfHeight);
                        this.paintStatusIcon(g, seat, this.slotX[slot], this.slotY[slot] - 30);
                        break;
                    }
                    // A playing seat's own avatar is drawn only once the results are shown.
                    if (!this.showResults) break;
                    FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot], this.slotY[slot] - 10);
                    Util.drawTile(g, this.newAvatarImage, this.slotX[slot], this.slotY[slot], this.gameState.avatarIds[seat], this.gameState.scores[seat], this.avatarFrameWidth, this.avatarHalfHeight);
                    this.paintStatusIcon(g, seat, this.slotX[slot], this.slotY[slot] - 30);
                    break;
                }
                case 1: {
                    if (this.currentTurn == seat && this.blinkOn) {
                        FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot], this.slotY[slot] - 90);
                    } else if (this.currentTurn != seat) {
                        FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot], this.slotY[slot] - 90);
                    }
                    Util.drawTile(g, this.newAvatarImage, this.slotX[slot], this.slotY[slot] - 80, this.gameState.avatarIds[seat], this.gameState.scores[seat], this.avatarFrameWidth, this.avatarHalfHeight);
                    this.paintStatusIcon(g, seat, this.slotX[slot] - 40, this.slotY[slot] - 60);
                    this.paintPhomMarker(g, seat);
                    break;
                }
                case 2: {
                    if (this.currentTurn == seat && this.blinkOn) {
                        FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot] - 60, this.slotY[slot] - 10);
                    } else if (this.currentTurn != seat) {
                        FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot] - 60, this.slotY[slot] - 10);
                    }
                    Util.drawTile(g, this.newAvatarImage, this.slotX[slot] - 60, this.slotY[slot], this.gameState.avatarIds[seat], this.gameState.scores[seat], this.avatarFrameWidth, this.avatarHalfHeight);
                    this.paintStatusIcon(g, seat, this.slotX[slot] - 40, this.slotY[slot] + 20);
                    this.paintPhomMarker(g, seat);
                    break;
                }
                case 3: {
                    // Names 50 pixels or wider are clipped to a 50 by 30 box with "..." after it.
                    // The clip is reset to the full screen before anything else draws.
                    int nameWidth = FontRenderer.measureText(this.gameState.playerNames[seat]);
                    if (nameWidth < 50) {
                        if (this.currentTurn == seat && this.blinkOn) {
                            FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot] - 10, this.slotY[slot] + 40);
                        } else if (this.currentTurn != seat) {
                            FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot] - 10, this.slotY[slot] + 40);
                        }
                    } else {
                        g.setClip(this.slotX[slot] - 10, this.slotY[slot] + 40, 50, 30);
                        if (this.currentTurn == seat && this.blinkOn) {
                            FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot] - 10, this.slotY[slot] + 40);
                        } else if (this.currentTurn != seat) {
                            FontRenderer.drawText(g, this.gameState.playerNames[seat], -16777216, -1, this.slotX[slot] - 10, this.slotY[slot] + 40);
                        }
                        g.setClip(0, 0, this.screenWidth, this.screenHeight);
                        if (this.currentTurn == seat && this.blinkOn) {
                            FontRenderer.drawText(g, "...", -16777216, -1, this.slotX[slot] + 40, this.slotY[slot] + 40);
                        } else if (this.currentTurn != seat) {
                            FontRenderer.drawText(g, "...", -16777216, -1, this.slotX[slot] + 40, this.slotY[slot] + 40);
                        }
                    }
                    Util.drawTile(g, this.newAvatarImage, this.slotX[slot], this.slotY[slot] + 50, this.gameState.avatarIds[seat], this.gameState.scores[seat], this.avatarFrameWidth, this.avatarHalfHeight);
                    this.paintStatusIcon(g, seat, this.slotX[slot], this.slotY[slot]);
                    this.paintPhomMarker(g, seat);
                }
            }
        }
        if (this.depositMode) {
            // The sendImage frame is the target's absolute seat, one of its four frames.
            Util.drawTile(g, this.sendImage, this.screenWidth - 50, this.screenHeight - 70, this.depositSeats[this.depositIndex - 1], 0, this.sendImage.getWidth() / 4, this.sendImage.getHeight());
        }
        this.paintButtons(g);
    }

    /**
     * Picks the soft-key labels by state, in order of priority. Chat comes first, then the deposit
     * labels, then the right key as menu close, join, continue, or the turn action. During this
     * seat's turn the centre label follows the same order as onConfirm: eat while drawing, lay
     * down when allowed, otherwise discard.
     */
    protected final void paintButtons(Graphics graphics) {
        if (this.chatEntryOpen || this.chatOpen) {
            FontRenderer.drawText(graphics, "Đóng", -16777216, -1, 5, this.screenHeight - 20);
            FontRenderer.drawText(graphics, "Xóa", -16777216, -1, this.screenWidth - 30, this.screenHeight - 20);
            FontRenderer.drawText(graphics, "Gửi", -16777216, -1, this.screenWidth / 2 - 20, this.screenHeight - 20);
        } else {
            if (!this.depositMode) {
                FontRenderer.drawText(graphics, "Menu", -16777216, -1, 5, this.screenHeight - 20);
            } else {
                FontRenderer.drawText(graphics, "Đổi ng.gửi", -16777216, -1, 5, this.screenHeight - 20);
                FontRenderer.drawText(graphics, "Gửi", -16777216, -1, this.screenWidth / 2 - 15, this.screenHeight - 20);
                FontRenderer.drawText(graphics, "Bỏ qua", -16777216, -1, this.screenWidth - 40, this.screenHeight - 20);
            }
            if (this.menuOpen) {
                FontRenderer.drawText(graphics, "Đóng", -16777216, -1, this.screenWidth - 30, this.screenHeight - 20);
            } else if (this.viewLocked) {
                if (!this.joinAccepted && this.canJoin) {
                    FontRenderer.drawText(graphics, "Tham gia", -16777216, -1, this.screenWidth / 2 - 30, this.screenHeight - 20);
                }
            } else if (this.gameFinished) {
                FontRenderer.drawText(graphics, "Tiếp tục", -16777216, -1, this.screenWidth / 2 - 20, this.screenHeight - 20);
            } else if (this.currentTurn == this.mySeat) {
                if (this.drawPhase) {
                    FontRenderer.drawText(graphics, "Bốc", -16777216, -1, this.screenWidth - 25, this.screenHeight - 20);
                    FontRenderer.drawText(graphics, "Ăn", -16777216, -1, this.screenWidth / 2 - 15, this.screenHeight - 20);
                } else if (this.canLayDown) {
                    FontRenderer.drawText(graphics, "Hạ phỏm", -16777216, -1, this.screenWidth / 2 - 25, this.screenHeight - 20);
                } else if (!this.depositMode) {
                    FontRenderer.drawText(graphics, "Đánh bài", -16777216, -1, this.screenWidth / 2 - 30, this.screenHeight - 20);
                }
            }
        }
    }

    /**
     * In deposit mode, marks every seat that has laid cards with its sendImage frame, so possible
     * targets can be seen.
     */
    private void paintPhomMarker(Graphics g, int seat) {
        if (!this.depositMode || this.viewLocked) {
            return;
        }
        int slot = (seat - this.mySeat + this.playerCount) % this.playerCount;
        if (this.layoutCounts[slot] > 0) {
            Util.drawTile(g, this.sendImage, this.slotX[slot], this.slotY[slot], seat, 0, this.sendImage.getWidth() / 4, this.sendImage.getHeight());
        }
    }

    /**
     * Once a U seat is known, that seat gets the U icon, payingSeat gets the lamp and every other
     * seat gets the lose icon. Without one, resultCodes picks the icon.
     */
    private void paintStatusIcon(Graphics g, int seat, int x, int y) {
        if (!this.showResults) {
            return;
        }
        if (this.uPlayerIndex != -1) {
            if (seat == this.uPlayerIndex) {
                g.drawImage(this.uImage, x, y, 0);
            } else if (seat == this.payingSeat) {
                g.drawImage(this.lampImage, x, y, 0);
            } else {
                g.drawImage(this.loseImage, x, y, 0);
            }
        } else {
            switch (this.resultCodes[seat]) {
                case 0: {
                    g.drawImage(this.winImage, x, y, 0);
                    break;
                }
                case 1: {
                    g.drawImage(this.loseImage, x, y, 0);
                    Util.drawTile(g, this.numberImage, x + 40, y - 5, this.resultCodes[seat] - 1, 0, this.numberImage.getWidth() / 4, this.numberImage.getHeight());
                    break;
                }
                case 2: {
                    g.drawImage(this.loseImage, x, y, 0);
                    Util.drawTile(g, this.numberImage, x + 40, y - 5, this.resultCodes[seat] - 1, 0, this.numberImage.getWidth() / 4, this.numberImage.getHeight());
                    break;
                }
                case 3: {
                    g.drawImage(this.loseImage, x, y, 0);
                    Util.drawTile(g, this.numberImage, x + 40, y - 5, this.resultCodes[seat] - 1, 0, this.numberImage.getWidth() / 4, this.numberImage.getHeight());
                    break;
                }
                case 4: {
                    g.drawImage(this.runImage, x, y, 0);
                }
            }
        }
    }

    /**
     * Adding playerCount keeps the value non-negative before the modulo. Example: playerCount 3,
     * mySeat 2 and seat 0 give (0 - 2 + 3) % 3 = 1.
     */
    private int toRelativeSeat(int seat) {
        return (seat - this.mySeat + this.playerCount) % this.playerCount;
    }

    /**
     * Adds one deposited card to a seat's laid row. Mode 1 shifts the row right and puts the card
     * first; any other mode appends it. Example: row 10, 11, 12 with card 9 in mode 1 becomes 9,
     * 10, 11, 12.
     */
    private void addLaidCard(int seat, int cardValue, int mode) {
        MovingImage card = new MovingImage(cardValue, 1, this.cardImage);
        int slot = this.toRelativeSeat(seat);
        if (mode == 1) {
            ++this.layoutCounts[slot];
            for (int i = this.layoutCounts[slot] - 1; i > 0; --i) {
                this.layoutCards[slot][i] = this.layoutCards[slot][i - 1];
            }
            this.layoutCards[slot][0] = card;
            this.layoutLaidCards(seat);
        } else {
            int count = this.layoutCounts[slot];
            this.layoutCards[slot][count] = card;
            ++this.layoutCounts[slot];
            this.layoutLaidCards(seat);
        }
    }

    /**
     * Repositions one seat's laid row. Slot 0 is centred horizontally in 15-pixel steps, slots 1
     * and 3 are stacked around the vertical middle in 25-pixel steps, and slot 2 runs right from
     * slotX - 20. Example for slot 0: 4 cards with itemWidth 20 span 3 * 15 + 20 = 65 pixels.
     */
    private void layoutLaidCards(int seat) {
        int slot = (seat - this.mySeat + this.playerCount) % this.playerCount;
        int count = this.layoutCounts[slot];
        switch (slot) {
            case 0: {
                int totalWidth = (count - 1) * 15 + this.itemWidth;
                for (int i = 0; i < count; ++i) {
                    this.layoutCards[0][i].setPosition(this.screenWidth / 2 - totalWidth / 2 + i * 15, this.slotY[0] - 10);
                }
                // Own laid cards and eatenRow0 share the same y position, so eatenRow0's count is
                // cleared.
                this.eatenCount0 = 0;
                break;
            }
            case 1: {
                int totalHeight = (count - 1) * 25 + this.cardHeight;
                for (int i = 0; i < count; ++i) {
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] - 20 + this.itemWidth, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                this.canvas.repaint();
                return;
            }
            case 2: {
                for (int i = 0; i < count; ++i) {
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] + i * 15 - 20, this.slotY[slot]);
                }
                break;
            }
            case 3: {
                int totalHeight = 25 * (count - 1) + this.cardHeight;
                for (int i = 0; i < count; ++i) {
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] - 10, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                break;
            }
            default: {
                return;
            }
        }
        this.canvas.repaint();
    }

    /**
     * Sends every card found for the current target, shows each on that seat's row and removes it
     * from the hand. The target's depositCounts entry then drops by one. If it is still above 0,
     * the search runs again against the now longer row; otherwise the previous target is searched,
     * and when none is left, deposit mode ends.
     */
    private void processDeposit() {
        int targetSeat = this.depositSeats[this.depositIndex - 1];
        for (int i = 0; i < this.depositCount; ++i) {
            ProtocolSender.sendDeposit(this.mySeat, targetSeat, this.depositCards[i], this.depositKinds[i]);
            this.addLaidCard(targetSeat, this.depositCards[i], this.depositKinds[i]);
            // Finds the hand card by value; removeHandCard also re-lays the hand.
            for (int j = 0; j < this.slotCount; ++j) {
                if (this.depositCards[i] != this.slots[j].getFrame()) continue;
                this.removeHandCard(j);
                break;
            }
        }
        --this.depositCounts[this.depositIndex - 1];
        if (this.depositCounts[this.depositIndex - 1] != 0) {
            this.findDepositCards(targetSeat);
            this.refreshDeposit();
        } else {
            --this.depositIndex;
            if (this.depositIndex != 0) {
                this.findDepositCards(this.depositSeats[this.depositIndex - 1]);
                this.refreshDeposit();
            } else {
                this.depositMode = false;
                this.canvas.repaint();
            }
        }
    }

    /**
     * Closes the gap at index, clears the last slot and re-lays the hand. index must be below
     * slotCount.
     */
    private void removeHandCard(int index) {
        for (int i = index; i < this.slotCount - 1; ++i) {
            this.slots[i] = this.slots[i + 1];
        }
        this.slots[this.slotCount - 1] = null;
        --this.slotCount;
        this.layoutSlots();
    }

    /**
     * With no deposit cards found the hand is only re-laid. Otherwise every hand card listed in
     * depositCards gets changeLevel(1).
     */
    private void refreshDeposit() {
        if (this.depositCount == 0) {
            this.layoutSlots();
        } else {
            for (int i = 0; i < this.depositCount; ++i) {
                for (int j = 0; j < this.slotCount; ++j) {
                    if (this.depositCards[i] != this.slots[j].getFrame()) continue;
                    this.slots[j].changeLevel(1);
                }
            }
        }
    }

    /**
     * Tests every hand card against one seat's laid cards and records each that fits in
     * depositCards, with the kind that canDepositCard wrote at the same index. The returned value
     * equals depositCount. The search overwrites tempCards.
     */
    private int findDepositCards(int seat) {
        int slot = (seat - this.mySeat + this.playerCount) % this.playerCount;
        MovingImage[] slotCards = this.layoutCards[slot];
        this.depositCount = 0;
        for (int i = 0; i < this.slotCount; ++i) {
            int cardValue = this.slots[i].getFrame();
            if (!this.canDepositCard(cardValue, slotCards, this.layoutCounts[slot])) continue;
            this.depositCards[this.depositCount] = cardValue;
            ++this.depositCount;
        }
        return this.depositCount;
    }

    /**
     * Looks for a run of at least three in cards that card extends at either end. From each start
     * i in card's suit, runLen counts the entries j with cards[j] = cards[i] + (j - i). Example:
     * laid 10, 11, 12, 20, 21, 22 and card 23: from i = 3 runLen is 3 and 23 = 22 + 1, so the kind
     * is (3 + 2) / 3 + 1 = 2. Card 9 matches from i = 0 with kind 1.
     */
    private boolean canFormRunWith(int card, int[] cards, int count) {
        for (int i = 0; i < count - 1; ++i) {
            if (card / 13 != cards[i] / 13) continue;
            int runLen = 0;
            for (int j = i; j < count; ++j) {
                if (cards[i] != cards[j] - j + i) continue;
                ++runLen;
            }
            if ((card != cards[i] - 1 && card != cards[i + runLen - 1] + 1) || runLen < 3) continue;
            // The kind numbers groups of three in the laid row: the run's last index divided by 3,
            // plus 1.
            this.depositKinds[this.depositCount] = (i + runLen - 1) / 3 + 1;
            return true;
        }
        return false;
    }

    /**
     * Copies the seat's laid values into tempCards, then looks for three adjacent laid cards of
     * card's rank; the kind is their start index / 3 + 1. Example: laid 7, 20, 33 and card 46, all
     * rank 7, match at i = 0 with kind 1. If no set matches, canFormRunWith tries a run.
     */
    private boolean canDepositCard(int card, MovingImage[] slotCards, int count) {
        int n = 0;
        for (int i = 0; i < count; ++i) {
            this.tempCards[n] = slotCards[i].getFrame();
            ++n;
        }
        int[] pool = this.tempCards;
        boolean found = false;
        int i = 0;
        while (i < n - 2) {
            if (card % 13 == pool[i] % 13 && card % 13 == pool[i + 1] % 13 && card % 13 == pool[i + 2] % 13) {
                this.depositKinds[this.depositCount] = i / 3 + 1;
                found = true;
                break;
            }
            ++i;
        }
        if (found) {
            return true;
        }
        if (this.canFormRunWith(card, this.tempCards, n)) {
            return true;
        }
        return false;
    }

    /**
     * Fire key, ignored while waiting for a reply. Otherwise, by priority, it sends a deposit,
     * continues after the round, or performs the current turn action: eat in the draw phase, lay
     * down when canLayDown is set, else discard. Exceptions from any step are caught and dropped.
     */
    final void onConfirm() {
        if (this.waiting) {
            return;
        }
        try {
            if (this.depositMode && !this.viewLocked) {
                this.processDeposit();
                return;
            }
            // After the round a player sends ready, moves to scene 4, and sends sendFinish with
            // the U seat or the last winner. Watchers do nothing here.
            if (this.gameFinished) {
                if (!this.viewLocked) {
                    ProtocolSender.sendReady(0);
                    this.goToScene4();
                }
                if (!this.viewLocked) {
                    if (this.uPlayerIndex == -1) {
                        ProtocolSender.sendFinish(this.lastWinnerSeat);
                    } else {
                        ProtocolSender.sendFinish(this.uPlayerIndex);
                    }
                }
                return;
            }
            if (this.currentTurn == mySeat && !viewLocked) {
                if (this.drawPhase) {
                    int lastIdx = 0;
                    int cardCount = 0;
                    boolean blocked = false;
                    // Raised cards, state 2, are copied into tempCards. A raised card locked by an
                    // earlier eat stops the eat.
                    for (int j = 0; j < this.slotCount; ++j) {
                        if (this.slots[j].getState() != 2) continue;
                        this.tempCards[cardCount] = this.slots[j].getFrame();
                        if (this.slots[j].lockedByEat) {
                            blocked = true;
                            break;
                        }
                        ++cardCount;
                        lastIdx = j;
                    }
                    if (blocked) {
                        this.statusMessage = "Không thể phá phỏm đã ăn";
                        this.canvas.repaint();
                        return;
                    }
                    // No raised card: canEatCard searches the hand itself and leaves the phom in
                    // tempCards[0..2]. lastIdx is still 0 here, so the discard flies to slot 0.
                    // eaterSeat and cardInTransit leave the rest to onUpdate.
                    if (cardCount == 0) {
                        if (this.canEatCard(this.lastDiscard.getFrame())) {
                            ProtocolSender.sendEatCard(this.lastActorId, this.lastDiscard.getFrame(), this.countEatOption());
                            this.lastDiscard.moveTo(this.lastDiscard.getX(), this.lastDiscard.getY(), this.slots[lastIdx].getX(), this.slots[lastIdx].getY(), 3);
                            this.eaterSeat = this.mySeat;
                            this.cardInTransit = true;
                            this.drawPhase = false;
                            this.canvas.repaint();
                        } else {
                            this.statusMessage = "Không thể ăn được bài";
                            this.canvas.repaint();
                        }
                        return;
                    }
                    // Two raised cards plus the discard must make a set or a run, and they stay
                    // sorted in tempCards[0..2] for finishEat. Example: raised 4 and 6 with
                    // discard 5 sort to 4, 5, 6 and pass the run test; the flight ends at the last
                    // raised slot.
                    if (cardCount == 2) {
                        this.tempCards[cardCount] = this.lastDiscard.getFrame();
                        int[] tc = this.tempCards;
                        PhomGameScreen.sortCardsByRank(tc, 3);
                        boolean formsPhom = false;
                        if (tc[0] % 13 == tc[1] % 13 && tc[1] % 13 == tc[2] % 13) {
                            formsPhom = true;
                        } else if (tc[1] == tc[0] + 1 && tc[2] == tc[1] + 1) {
                            formsPhom = true;
                        }
                        if (formsPhom) {
                            int kind = this.countEatOption();
                            ProtocolSender.sendEatCard(this.lastActorId, this.lastDiscard.getFrame(), kind);
                            this.lastDiscard.moveTo(this.lastDiscard.getX(), this.lastDiscard.getY(), this.slots[lastIdx].getX(), this.slots[lastIdx].getY(), 3);
                            this.eaterSeat = this.mySeat;
                            this.cardInTransit = true;
                            this.drawPhase = false;
                            this.canvas.repaint();
                        } else {
                            this.statusMessage = "Không thể ăn được bài";
                            this.canvas.repaint();
                        }
                        return;
                    }
                    // One raised card, or three or more, is refused with this message.
                    if (!this.viewLocked) {
                        this.statusMessage = "Bạn phải nâng hai quân bài lên";
                        this.canvas.repaint();
                    }
                    return;
                }
                if (this.canLayDown) {
                    this.canLayDown = false;
                    this.layDownPhoms();
                    return;
                }
                this.discardSelected();
            }
            this.canvas.repaint();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Needs exactly one raised card that is not locked by an eat. That card is then discarded
     * through discardCard.
     */
    private void discardSelected() {
        int count = 0;
        int lastIdx = 0;
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.slots[i].getState() != 2) continue;
            ++count;
            lastIdx = i;
        }
        if (count == 0) {
            this.statusMessage = "Hãy chọn một quân";
            this.canvas.repaint();
            return;
        }
        if (count == 1) {
            if (this.slots[lastIdx].lockedByEat) {
                this.statusMessage = "Không được phá phỏm đã ăn";
                this.canvas.repaint();
                return;
            }
            this.discardCard(lastIdx);
        } else {
            this.statusMessage = "Chỉ chọn một quân";
            this.canvas.repaint();
        }
    }

    /**
     * Discards the hand card at index. The move is sent, the image goes from the hand to this
     * seat's pile, and lastActorId and lastDiscard now point at it for the next seat's eat.
     */
    private void discardCard(int index) {
        ProtocolSender.sendDiscard(this.mySeat, this.slots[index].getFrame());
        this.lastActorId = this.mySeat;
        this.lastDiscard = this.slots[index];
        this.addToPile(this.lastDiscard, this.mySeat);
        this.removeHandCard(index);
        // A fourth discard ends this seat's play. The remaining hand values are sent for scoring,
        // and if every playing seat now has four discards, round over is sent and no turn follows.
        if (this.pileCounts[0] == 4) {
            int i = 0;
            int[] cards = new int[11];
            for (int j = 0; j < this.slotCount; ++j) {
                cards[i] = this.slots[j].getFrame();
                ++i;
            }
            ProtocolSender.sendScores(cards, i);
            int finished = this.countFinishedPlayers();
            if (finished == this.playingCount) {
                ProtocolSender.sendRoundOver();
                this.gameFinished = true;
            }
        }
        this.buildGroups();
        // Keeps the cursor at the same position, clamped to the shorter hand. Example: discarding
        // index 8 of nine cards leaves eight, so the cursor moves to 7.
        this.currentSlot = index;
        if (this.currentSlot >= this.slotCount) {
            this.currentSlot = this.slotCount - 1;
        }
        if (!this.gameFinished) {
            this.advanceTurn();
        }
        this.canvas.repaint();
    }

    /**
     * Starts from markGroupedCards and then thins the flags for drawing. Slot i keeps its flag
     * only when it and two flagged neighbours share one suit or one rank. The bars therefore
     * follow hand order, which arrangeCards lines up with the groups. The returned value is the
     * count before thinning.
     */
    private int updateHighlights() {
        int count = this.markGroupedCards();
        // Only i up to slotCount - 3 is tested. At that last window, a slot i that keeps no flag
        // also clears the two slots after it.
        for (int i = 0; i < this.slotCount - 2; ++i) {
            // i, i + 1 and i + 2 all flagged: i keeps its flag if it shares one suit, or one rank,
            // with the triple that starts at, is centred on, or ends at i.
            if (this.highlighted[i] && this.highlighted[i + 1] && this.highlighted[i + 2]) {
                this.highlighted[i] = false;
                if (this.slots[i].getFrame() / 13 == this.slots[i + 1].getFrame() / 13 && this.slots[i].getFrame() / 13 == this.slots[i + 2].getFrame() / 13) {
                    this.highlighted[i] = true;
                    continue;
                }
                if (i > 0 && this.slots[i].getFrame() / 13 == this.slots[i + 1].getFrame() / 13 && this.slots[i].getFrame() / 13 == this.slots[i - 1].getFrame() / 13) {
                    this.highlighted[i] = true;
                    continue;
                }
                if (i >= 2 && this.slots[i].getFrame() / 13 == this.slots[i - 1].getFrame() / 13 && this.slots[i].getFrame() / 13 == this.slots[i - 2].getFrame() / 13) {
                    this.highlighted[i] = true;
                    continue;
                }
                if (this.slots[i].getFrame() % 13 == this.slots[i + 1].getFrame() % 13 && this.slots[i].getFrame() % 13 == this.slots[i + 2].getFrame() % 13) {
                    this.highlighted[i] = true;
                    continue;
                }
                if (i > 0 && this.slots[i].getFrame() % 13 == this.slots[i + 1].getFrame() % 13 && this.slots[i].getFrame() % 13 == this.slots[i - 1].getFrame() % 13) {
                    this.highlighted[i] = true;
                    continue;
                }
                if (i < 2 || this.slots[i].getFrame() % 13 != this.slots[i - 1].getFrame() % 13 || this.slots[i].getFrame() % 13 != this.slots[i - 2].getFrame() % 13)
                    continue;
                this.highlighted[i] = true;
                continue;
            }
            // Only i is known to be flagged. i = 1 is tested as the middle of slots 0 to 2; later
            // slots are tested as the end of i - 2 to i or the middle of i - 1 to i + 1, each time
            // with those neighbours flagged.
            if (i == 1 && this.highlighted[i]) {
                if (this.highlighted[i - 1] && this.highlighted[i + 1]) {
                    if (this.slots[i].getFrame() / 13 == this.slots[i + 1].getFrame() / 13 && this.slots[i].getFrame() / 13 == this.slots[i - 1].getFrame() / 13) {
                        this.highlighted[i] = true;
                        continue;
                    }
                    if (this.slots[i].getFrame() % 13 == this.slots[i + 1].getFrame() % 13 && this.slots[i].getFrame() % 13 == this.slots[i - 1].getFrame() % 13) {
                        this.highlighted[i] = true;
                        continue;
                    }
                }
            } else if (i > 1 && this.highlighted[i]) {
                if (this.highlighted[i - 1] && this.highlighted[i - 2]) {
                    if (this.slots[i].getFrame() / 13 == this.slots[i - 1].getFrame() / 13 && this.slots[i].getFrame() / 13 == this.slots[i - 2].getFrame() / 13) {
                        this.highlighted[i] = true;
                        continue;
                    }
                    if (this.slots[i].getFrame() % 13 == this.slots[i - 1].getFrame() % 13 && this.slots[i].getFrame() % 13 == this.slots[i - 2].getFrame() % 13) {
                        this.highlighted[i] = true;
                        continue;
                    }
                }
                if (this.highlighted[i - 1] && this.highlighted[i + 1]) {
                    if (this.slots[i].getFrame() / 13 == this.slots[i + 1].getFrame() / 13 && this.slots[i].getFrame() / 13 == this.slots[i - 1].getFrame() / 13) {
                        this.highlighted[i] = true;
                        continue;
                    }
                    if (this.slots[i].getFrame() % 13 == this.slots[i + 1].getFrame() % 13 && this.slots[i].getFrame() % 13 == this.slots[i - 1].getFrame() % 13) {
                        this.highlighted[i] = true;
                        continue;
                    }
                }
            }
            this.highlighted[i] = false;
            if (i != this.slotCount - 3) continue;
            this.highlighted[i + 2] = false;
            this.highlighted[i + 1] = false;
        }
        this.canvas.repaint();
        return count;
    }

    /**
     * Counts active seats whose discard pile holds four cards. Callers compare the result with
     * playingCount to detect the end of the round.
     */
    private int countFinishedPlayers() {
        int count = 0;
        for (int seat = 0; seat < this.playerCount; ++seat) {
            if (!this.gameState.playerActive[seat]) continue;
            int slot = this.toRelativeSeat(seat);
            if (this.pileCounts[slot] != 4) continue;
            ++count;
        }
        return count;
    }

    /**
     * Gives the turn to the next active seat after currentTurn, wrapping round; if no other seat
     * is active the turn stays. Example: 4 seats, currentTurn 3 and seat 0 inactive: i = 4 maps to
     * 0 and is skipped, then i = 5 maps to 1, which takes the turn. The new turn always begins in
     * the draw phase with 30 seconds.
     */
    private void advanceTurn() {
        int start;
        for (int i = (start = this.currentTurn) + 1; i < this.playerCount + start; ++i) {
            if (!this.gameState.playerActive[i % this.playerCount]) continue;
            this.currentTurn = i % this.playerCount;
            break;
        }
        this.drawPhase = true;
        this.secondsLeft = 30;
        this.canvas.repaint();
    }

    /**
     * Lays down the current phoms, or marks this seat as passed when none are grouped. With
     * ruleMode 1, after laying, and when this seat is not startSeat, every other seat with laid
     * cards is searched for cards this hand can add. Deposit mode then starts with the last seat
     * found.
     */
    private void layDownPhoms() {
        this.buildGroups();
        if (this.phomScore > 0) {
            int i = 0;
            int[] cards = new int[11];
            for (int j = 0; j < this.phomGroupSizes[0]; ++j) {
                cards[i] = this.phomGroups[0][j];
                ++i;
            }
            for (int j = 0; j < this.phomGroupSizes[1]; ++j) {
                cards[i] = this.phomGroups[1][j];
                ++i;
            }
            for (int j = 0; j < this.phomGroupSizes[2]; ++j) {
                cards[i] = this.phomGroups[2][j];
                ++i;
            }
            ProtocolSender.sendLayDown(this.mySeat, cards, i);
            this.layoutCardsOnTable(cards, i, this.mySeat);
            this.currentSlot = 0;
            this.laidDown = true;
        } else {
            this.passedPlayers[this.mySeat] = true;
        }
        if (this.ruleMode == 1 && this.laidDown) {
            boolean canDeposit = false;
            if (this.mySeat != this.startSeat) {
                this.depositIndex = 0;
                // j goes round the table from mySeat, so seat = (mySeat + j) % playerCount and its
                // slot works out to j. Slot 0 is this seat and is skipped.
                for (int j = 0; j < this.playerCount; ++j) {
                    int seat;
                    int slot;
                    if (this.layoutCounts[slot = ((seat = (this.mySeat + j) % this.playerCount) - this.mySeat + this.playerCount) % this.playerCount] <= 0 || slot == 0)
                        continue;
                    this.depositCounts[this.depositIndex] = this.findDepositCards(seat);
                    if (this.depositCounts[this.depositIndex] <= 0) continue;
                    this.depositSeats[this.depositIndex] = seat;
                    ++this.depositIndex;
                }
                if (this.depositIndex > 0) {
                    this.depositTotal = this.depositIndex;
                    canDeposit = true;
                }
            }
            if (canDeposit) {
                // The scan left depositCards holding the search for whichever seat was searched
                // last, so the search is repeated for the chosen target before its cards are
                // raised.
                this.findDepositCards(this.depositSeats[this.depositIndex - 1]);
                this.refreshDeposit();
                this.depositMode = true;
                this.canvas.repaint();
            }
        }
        this.highlightCards = false;
    }

    /**
     * Appends an image to a seat's discard pile and lays that pile out. Slot 0 is centred above
     * the hand, slots 1 and 3 are stacked around the vertical middle in 25-pixel steps, and slot 2
     * runs in a row in 15-pixel steps. Each pile has five places.
     */
    private void addToPile(MovingImage card, int seat) {
        int rel;
        switch (rel = (seat - this.mySeat + this.playerCount) % this.playerCount) {
            case 0: {
                this.pileCards[rel][this.pileCounts[rel]] = card;
                ++this.pileCounts[rel];
                int totalWidth = 15 * (this.pileCounts[0] - 1) + this.itemWidth;
                for (int i = 0; i < this.pileCounts[0]; ++i) {
                    this.pileCards[0][i].setPosition(this.screenWidth / 2 - totalWidth / 2 + i * 15, this.slotY[0] - 30);
                }
                this.canvas.repaint();
                break;
            }
            case 1: {
                this.pileCards[rel][this.pileCounts[rel]] = card;
                ++this.pileCounts[rel];
                int totalHeight = 24 * this.pileCounts[1] + this.cardHeight;
                for (int i = 0; i < this.pileCounts[1]; ++i) {
                    this.pileCards[1][i].setPosition(this.slotX[rel] - 20, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                this.canvas.repaint();
                break;
            }
            case 2: {
                this.pileCards[rel][this.pileCounts[rel]] = card;
                ++this.pileCounts[rel];
                for (int i = 0; i < this.pileCounts[2]; ++i) {
                    this.pileCards[2][i].setPosition(this.slotX[rel] + i * 15 - 30, this.slotY[rel] + 20);
                }
                this.canvas.repaint();
                break;
            }
            case 3: {
                this.pileCards[rel][this.pileCounts[rel]] = card;
                ++this.pileCounts[rel];
                int totalHeight = 24 * this.pileCounts[3] + this.cardHeight;
                for (int i = 0; i < this.pileCounts[3]; ++i) {
                    this.pileCards[3][i].setPosition(this.slotX[rel] + 10, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                this.canvas.repaint();
            }
        }
    }

    /**
     * revealedCards entries 0..count-1 must be filled before this call. The slot's pile count
     * is emptied.
     */
    private void layoutPlayerCards(int seat, int count) {
        int slot;
        switch (slot = (seat - this.mySeat + this.playerCount) % this.playerCount) {
            case 0: {
                // The same centring as the own pile: 4 cards with itemWidth 20 span 3 * 15 + 20 =
                // 65 pixels.
                int totalWidth = 15 * (count - 1) + this.itemWidth;
                for (int i = 0; i < count; ++i) {
                    this.revealedCards[0][i].setPosition(this.screenWidth / 2 - totalWidth / 2 + i * 15, this.slotY[0] - 30);
                }
                this.revealedCounts[0] = count;
                this.pileCounts[0] = 0;
                this.canvas.repaint();
                break;
            }
            case 1: {
                int totalHeight = count * 24 + this.cardHeight;
                for (int i = 0; i < count; ++i) {
                    this.revealedCards[1][i].setPosition(this.slotX[slot] - 20, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                this.revealedCounts[1] = count;
                this.pileCounts[1] = 0;
                this.canvas.repaint();
                break;
            }
            case 2: {
                for (int i = 0; i < count; ++i) {
                    this.revealedCards[2][i].setPosition(this.slotX[slot] + i * 15 - 30, this.slotY[slot] + 20);
                }
                this.revealedCounts[2] = count;
                this.pileCounts[2] = 0;
                this.canvas.repaint();
                break;
            }
            case 3: {
                int totalHeight = count * 24 + this.cardHeight;
                for (int i = 0; i < count; ++i) {
                    this.revealedCards[3][i].setPosition(this.slotX[slot] + 10, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                this.revealedCounts[3] = count;
                this.pileCounts[3] = 0;
                this.canvas.repaint();
            }
        }
    }

    /**
     * Places a list of laid cards on a seat's row. For this playing seat the hand images
     * themselves are moved, so slots shrinks; for watchers and other seats new images are appended
     * after the existing ones. Each case clears that slot's eaten count, so its eaten images stop
     * being drawn once the seat lays down.
     */
    private void layoutCardsOnTable(int[] cards, int count, int seat) {
        int slot = (seat - this.mySeat + this.playerCount) % this.playerCount;
        int existing = this.layoutCounts[slot];
        switch (slot) {
            case 0: {
                if (!this.viewLocked) {
                    for (int i = 0; i < count; ++i) {
                        for (int j = 0; j < this.slotCount; ++j) {
                            if (cards[i] != this.slots[j].getFrame()) continue;
                            MovingImage moving = this.slots[j];
                            int n = this.layoutCounts[0];
                            this.layoutCards[0][n] = moving;
                            ++n;
                            this.layoutCounts[0] = n;
                            for (int k = j; k < this.slotCount - 1; ++k) {
                                this.slots[k] = this.slots[k + 1];
                            }
                            this.slots[this.slotCount - 1] = null;
                            --this.slotCount;
                        }
                    }
                    int width = (this.layoutCounts[0] - 1) * 15 + this.itemWidth;
                    for (int i = 0; i < this.layoutCounts[0]; ++i) {
                        this.layoutCards[0][i].setPosition(this.screenWidth / 2 - width / 2 + i * 15, this.slotY[0] - 10);
                    }
                    this.layoutSlots();
                    this.eatenCount0 = 0;
                    this.canvas.repaint();
                    return;
                }
                // Watch-mode slot 0: new images are appended after the existing ones, and the
                // width is computed from the new total.
                int width = (existing + count - 1) * 15 + this.itemWidth;
                for (int i = 0; i < count; ++i) {
                    this.layoutCards[slot][existing + i] = new MovingImage(cards[i], 1, this.cardImage);
                    this.layoutCards[0][existing + i].setPosition(this.screenWidth / 2 - width / 2 + (existing + i) * 15, this.slotY[0] - 10);
                    ++this.layoutCounts[slot];
                }
                this.eatenCount0 = 0;
                this.canvas.repaint();
                return;
            }
            case 1: {
                // Vertical rows are centred on the new total height, so the existing cards move as
                // well as the new ones being placed. Example: 2 existing and 3 new cards with
                // cardHeight 60 give 4 * 25 + 60 = 160.
                int height = (existing + count - 1) * 25 + this.cardHeight;
                for (int i = 0; i < existing; ++i) {
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] - 20 + this.itemWidth, this.screenHeight / 2 - height / 2 + i * 25);
                }
                for (int i = existing; i < count + existing; ++i) {
                    this.layoutCards[slot][i] = new MovingImage(cards[i - existing], 1, this.cardImage);
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] - 20 + this.itemWidth, this.screenHeight / 2 - height / 2 + i * 25);
                    ++this.layoutCounts[slot];
                }
                this.eatenCount1 = 0;
                this.canvas.repaint();
                return;
            }
            case 2: {
                for (int i = existing; i < count + existing; ++i) {
                    this.layoutCards[slot][i] = new MovingImage(cards[i - existing], 1, this.cardImage);
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] + i * 15 - 20, this.slotY[slot]);
                    ++this.layoutCounts[slot];
                }
                this.eatenCount2 = 0;
                this.canvas.repaint();
                return;
            }
            case 3: {
                int height = 25 * (count + existing - 1) + this.cardHeight;
                for (int i = 0; i < existing; ++i) {
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] - 10, this.screenHeight / 2 - height / 2 + i * 25);
                }
                for (int i = existing; i < count + existing; ++i) {
                    this.layoutCards[slot][i] = new MovingImage(cards[i - existing], 1, this.cardImage);
                    this.layoutCards[slot][i].setPosition(this.slotX[slot] - 10, this.screenHeight / 2 - height / 2 + i * 25);
                    ++this.layoutCounts[slot];
                }
                this.eatenCount3 = 0;
                this.canvas.repaint();
            }
        }
    }

    /**
     * Value sent with an eat: 2 when the discarding seat already has four discards, or when every
     * playing seat has exactly three; otherwise 1. Example: four playing seats with three discards
     * each give 2.
     */
    private int countEatOption() {
        if (this.pileCounts[this.toRelativeSeat(this.lastActorId)] == 4) {
            return 2;
        }
        int count = 0;
        for (int seat = 0; seat < this.playerCount; ++seat) {
            if (!this.gameState.playerActive[seat] || this.pileCounts[this.toRelativeSeat(seat)] != 3) continue;
            ++count;
        }
        if (count == this.playingCount) {
            return 2;
        }
        return 1;
    }

    /**
     * The player menu: index 0 arranges the hand, 1 leaves, 2 opens chat, matching onMenuClosed.
     * Watch mode uses the two-item menu set in the constructor.
     */
    public final void initLayout() {
        this.menu.setItems(new String[]{"Xếp bài", "Rời bàn", "Loa"});
    }

    /**
     * For a player, index 0 arranges the hand, 1 leaves through the base class and 2 opens chat.
     * For a watcher the same actions sit one index lower, without arranging.
     */
    protected final void onMenuClosed() {
        if (!this.viewLocked) {
            switch (this.menu.getSelectedIndex()) {
                case 0: {
                    this.arrangeCards();
                    this.menuOpen = false;
                    this.menu.setVisible(false);
                    this.canvas.repaint();
                    break;
                }
                case 1: {
                    super.onMenuClosed();
                    break;
                }
                case 2: {
                    this.menuOpen = false;
                    this.chatOpen = true;
                    this.speechInput.setText("");
                    this.canvas.repaint();
                }
            }
        } else {
            switch (this.menu.getSelectedIndex()) {
                case 0: {
                    super.onMenuClosed();
                    break;
                }
                case 1: {
                    this.menuOpen = false;
                    this.chatOpen = true;
                    this.speechInput.setText("");
                    this.canvas.repaint();
                }
            }
        }
    }

    /**
     * Timer actions tied to secondsLeft, none after the round ends. At 10, on this seat's turn, a
     * pending deposit is sent or, in the draw phase, a card is drawn. At 5 a due lay-down happens.
     * At 0 this seat, on its turn, discards its rightmost hand card, and the countdown is hidden.
     */
    public final void onSecond() {
        if (this.gameFinished) {
            return;
        }
        if (this.secondsLeft == 10) {
            if (!this.viewLocked) {
                if (this.currentTurn == this.mySeat && !this.gameFinished) {
                    if (this.depositMode && !this.viewLocked) {
                        this.processDeposit();
                    } else if (this.drawPhase) {
                        ProtocolSender.sendDrawCard();
                        this.drawPhase = false;
                        this.canvas.repaint();
                    }
                }
            }
        } else if (this.secondsLeft == 5 && !this.viewLocked) {
            if (this.canLayDown) {
                this.canLayDown = false;
                this.layDownPhoms();
            }
        } else if (this.secondsLeft == 0) {
            if (!this.viewLocked && this.currentTurn == this.mySeat) {
                this.discardCard(this.slotCount - 1);
            }
            this.showCountdown = false;
        }
    }

    /**
     * Per-frame step: advances the flying images, toggles the blink every eighth frame, and
     * completes each move once its animation reaches state 1.
     */
    final void onUpdate() {
        if (this.pendingCardCount > 0) {
            try {
                for (int i = 0; i < this.pendingCardCount; ++i) {
                    this.pendingCards[i].step();
                    // Only the last pending image's arrival counts. hasPendingCard makes sure the
                    // hand takes it once, at the end of slots.
                    if (this.pendingCards[this.pendingCardCount - 1].getState() != 1) continue;
                    try {
                        if (!this.hasPendingCard) continue;
                        this.hasPendingCard = false;
                        MovingImage pending = this.pendingCards[i];
                        this.slots[this.slotCount] = pending;
                        // The image flew face down; here it takes the drawn card value before the
                        // hand is regrouped.
                        if (this.pendingRecall) {
                            this.pendingRecall = false;
                            pending.setFrame(this.drawnCard);
                        }
                        ++this.slotCount;
                        this.pendingCardCount = 0;
                        this.layoutSlots();
                        this.buildGroups();
                        this.checkCanLayDown();
                        this.canvas.repaint();
                        break;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            catch (Exception e) {
            }
            this.canvas.repaint();
        }
        if (this.frameTick % 8 == 0) {
            this.blinkOn = !this.blinkOn;
            this.canvas.repaint();
        }
        if (this.cardInTransit && this.lastDiscard != null) {
            try {
                this.lastDiscard.step();
                // On arrival the eat is applied and one pile card is moved to balance the piles.
                // startSeat then moves on one seat, and this seat's lay-down option is checked
                // again.
                if (this.lastDiscard.getState() == 1) {
                    this.finishEat();
                    this.transferPile();
                    ++this.startSeat;
                    this.startSeat %= this.playingCount;
                    if (!this.viewLocked) {
                        this.checkCanLayDown();
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            this.canvas.repaint();
        }
    }

    /**
     * Applies an eat once the card lands. For this seat, the card joins the hand and leaves the
     * discarder's pile. The three cards in tempCards[0..2] are then locked into row eatCount - 1
     * at positions 0, 1 and 2, and the hand is rearranged and regrouped. For another seat, the
     * card goes onto that seat's eaten row; slot 0 stores it only in watch mode.
     */
    private void finishEat() {
        if (this.currentTurn == this.mySeat && !this.viewLocked) {
            this.slots[this.slotCount] = this.lastDiscard;
            ++this.slotCount;
            this.lastDiscard = null;
            this.cardInTransit = false;
            this.removePileCard(this.lastActorId);
            ++this.eatCount;
            // Matches by card value, so tempCards must still hold the eat chosen in onConfirm.
            for (int i = 0; i < 3; ++i) {
                for (int j = 0; j < this.slotCount; ++j) {
                    if (this.slots[j].getFrame() != this.tempCards[i]) continue;
                    this.slots[j].lockedByEat = true;
                    this.slots[j].eatRow = this.eatCount - 1;
                    this.slots[j].eatPosition = i;
                }
            }
            this.arrangeCards();
            this.layoutSlots();
            this.buildGroups();
        } else {
            int slotIdx;
            switch (slotIdx = (this.eaterSeat - this.mySeat + this.playerCount) % this.playerCount) {
                case 0: {
                    if (!this.viewLocked) break;
                    this.eatenRow0[this.eatenCount0] = this.lastDiscard;
                    ++this.eatenCount0;
                    int totalWidth = (this.eatenCount0 - 1) * 15 + this.itemWidth;
                    for (int i = 0; i < this.eatenCount0; ++i) {
                        this.eatenRow0[i].setPosition(this.screenWidth / 2 - totalWidth / 2 + i * 15, this.slotY[0] - 10);
                    }
                    this.canvas.repaint();
                    break;
                }
                case 1: {
                    this.eatenRow1[this.eatenCount1] = this.lastDiscard;
                    ++this.eatenCount1;
                    int totalHeight = 25 * (this.eatenCount1 - 1) + this.cardHeight;
                    for (int i = 0; i < this.eatenCount1; ++i) {
                        this.eatenRow1[i].setPosition(this.slotX[slotIdx] - 20 + this.itemWidth, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                    }
                    this.canvas.repaint();
                    break;
                }
                case 2: {
                    this.eatenRow2[this.eatenCount2] = this.lastDiscard;
                    ++this.eatenCount2;
                    for (int i = 0; i < this.eatenCount2; ++i) {
                        this.eatenRow2[i].setPosition(this.slotX[slotIdx] + i * 15 - 20, this.slotY[slotIdx]);
                    }
                    this.canvas.repaint();
                    break;
                }
                case 3: {
                    this.eatenRow3[this.eatenCount3] = this.lastDiscard;
                    ++this.eatenCount3;
                    int totalHeight = 25 * (this.eatenCount3 - 1) + this.cardHeight;
                    for (int i = 0; i < this.eatenCount3; ++i) {
                        this.eatenRow3[i].setPosition(this.slotX[slotIdx] - 10, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                    }
                    this.canvas.repaint();
                }
            }
            this.lastDiscard = null;
            this.cardInTransit = false;
            this.removePileCard(this.lastActorId);
            this.canvas.repaint();
        }
    }

    /**
     * After an eat, moves one pile card onto the discarder's pile. Going round from the eater, the
     * first seat whose pile is longer than the discarder's gives up its top card. Example: after
     * the eat seat 1 has 1 discard and eater seat 2 has 2, so seat 2's top card moves to seat 1.
     * If no pile is longer, nothing moves.
     */
    private void transferPile() {
        for (int i = this.eaterSeat; i < this.eaterSeat + this.playerCount; ++i) {
            if (this.pileCounts[this.toRelativeSeat(i % this.playerCount)] <= this.pileCounts[this.toRelativeSeat(this.lastActorId)]) continue;
            this.addToPile(this.removePileCard(i % this.playerCount), this.lastActorId);
            break;
        }
    }

    /**
     * Takes the top image off a seat's pile, re-lays the rest and returns the image. The pile must
     * not be empty, since count - 1 is used as an index.
     */
    private MovingImage removePileCard(int seat) {
        int slot = (seat - this.mySeat + this.playerCount) % this.playerCount;
        int count = this.pileCounts[slot];
        MovingImage removed = this.pileCards[slot][count - 1];
        switch (slot) {
            case 0: {
                this.pileCards[0][count - 1] = null;
                --this.pileCounts[0];
                int totalWidth = 15 * (this.pileCounts[0] - 1) + this.itemWidth;
                for (int i = 0; i < this.pileCounts[0]; ++i) {
                    this.pileCards[0][i].setPosition(this.screenWidth / 2 - totalWidth / 2 + i * 15, this.slotY[0] - 30);
                }
                this.canvas.repaint();
                break;
            }
            case 1: {
                this.pileCards[1][count - 1] = null;
                --this.pileCounts[1];
                int totalHeight = 24 * this.pileCounts[1] + this.cardHeight;
                for (int i = 0; i < this.pileCounts[1]; ++i) {
                    this.pileCards[1][i].setPosition(this.slotX[slot] - 20, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                this.canvas.repaint();
                break;
            }
            case 2: {
                this.pileCards[2][count - 1] = null;
                --this.pileCounts[2];
                for (int i = 0; i < this.pileCounts[2]; ++i) {
                    this.pileCards[2][i].setPosition(this.slotX[slot] + i * 15 - 30, this.slotY[slot] + 20);
                }
                this.canvas.repaint();
                break;
            }
            case 3: {
                this.pileCards[3][count - 1] = null;
                --this.pileCounts[3];
                int totalHeight = 24 * this.pileCounts[3] + this.cardHeight;
                for (int i = 0; i < this.pileCounts[3]; ++i) {
                    this.pileCards[3][i].setPosition(this.slotX[slot] + 10, this.screenHeight / 2 - totalHeight / 2 + i * 25);
                }
                this.canvas.repaint();
            }
        }
        return removed;
    }

    /**
     * Acts only on this seat's turn: laying down becomes possible with exactly three discards on
     * the own pile and is withdrawn otherwise.
     */
    private void checkCanLayDown() {
        if (this.currentTurn == this.mySeat) {
            if (this.pileCounts[0] == 3) {
                this.canLayDown = true;
            } else {
                this.canLayDown = false;
            }
        }
    }

    /**
     * Steps to the previous deposit target and wraps from the first to the last. Example: with
     * depositTotal 3 and depositIndex 1, the index becomes 0 and then 3. The hand is re-laid
     * before the new target's cards are raised.
     */
    private void changeDepositTarget() {
        this.layoutSlots();
        --this.depositIndex;
        if (this.depositIndex == 0) {
            this.depositIndex = this.depositTotal;
        }
        this.findDepositCards(this.depositSeats[this.depositIndex - 1]);
        this.refreshDeposit();
        this.canvas.repaint();
    }

    /**
     * In deposit mode the left soft key changes the target; otherwise the base class handles it.
     */
    public final void softKeyLeft() {
        if (this.depositMode) {
            this.changeDepositTarget();
        } else {
            super.softKeyLeft();
        }
    }

    protected final void onLeftSoftKey() {
        if (this.depositMode) {
            this.changeDepositTarget();
        }
    }

    /**
     * Leaves deposit mode. During the own draw phase it also draws, and waiting blocks the fire key
     * until a reply such as BC clears it.
     */
    protected final void onRightSoftKey() {
        if (this.depositMode) {
            this.depositMode = false;
            this.layoutSlots();
            this.canvas.repaint();
        }
        if (this.currentTurn == this.mySeat && this.drawPhase && !this.viewLocked) {
            ProtocolSender.sendDrawCard();
            this.waiting = true;
            this.drawPhase = false;
            this.canvas.repaint();
        }
    }

    /**
     * Watchers have no hand to move in. After the base class handles the key, the phom bars are
     * recomputed.
     */
    public final void onLeftKey() {
        if (this.viewLocked) {
            return;
        }
        super.onLeftKey();
        this.updateHighlights();
    }

    public final void onRightKey() {
        if (this.viewLocked) {
            return;
        }
        super.onRightKey();
        this.updateHighlights();
    }

    /**
     * Applies one server message. message[0] is the command and the rest are its text fields,
     * parsed with Integer.parseInt. The base class sees every message first.
     */
    public final void onServerMessage(String[] message) {
        super.onServerMessage(message);
        if (message[0].equals("BC")) {
            int card = Integer.parseInt(message[1]);
            this.drawnCard = card;
            // BC carries the drawn card. It flies face down from the centre to this player's seat,
            // and waiting is cleared.
            MovingImage image = new MovingImage(52, 3, this.cardImage);
            image.moveTo(this.screenWidth / 2, this.screenHeight / 2, this.slotX[0], this.slotY[0], 2);
            this.pendingCards[this.pendingCardCount] = image;
            ++this.pendingCardCount;
            this.hasPendingCard = true;
            this.pendingRecall = true;
            this.waiting = false;
            this.canvas.repaint();
            return;
        }
        // FN: seat, result code, then that seat's remaining hand, shown face up. Results appear
        // when every playing seat has reported, or one fewer for a watcher.
        if (message[0].equals("FN")) {
            int seat = Integer.parseInt(message[1]);
            int result = Integer.parseInt(message[2]);
            this.resultCodes[seat] = result;
            if (result == 0) {
                this.lastWinnerSeat = seat;
            }
            if (result == 4 && seat == this.mySeat && !this.viewLocked) {
                this.statusMessage = "Bạn nên mua thịt cho để giải đen.";
            }
            for (int i = 3; i < message.length; ++i) {
                this.revealedCards[this.toRelativeSeat(seat)][i - 3] = new MovingImage(Integer.parseInt(message[i]), 1, this.cardImage);
            }
            this.layoutPlayerCards(seat, message.length - 3);
            ++this.finishedPlayers;
            if (this.finishedPlayers == this.playingCount || this.viewLocked && this.finishedPlayers == this.playingCount - 1) {
                this.showResults = true;
                this.gameFinished = true;
            }
            this.canvas.repaint();
            return;
        }
        // U: the seat that won with U. All eaten rows are hidden and the round ends.
        if (message[0].equals("U")) {
            this.uPlayerIndex = Integer.parseInt(message[1]);
            this.eatenCount0 = 0;
            this.eatenCount2 = 0;
            this.eatenCount1 = 0;
            this.eatenCount3 = 0;
            this.gameFinished = true;
            this.showResults = true;
            this.canvas.repaint();
            return;
        }
        // DB: seat and discarded card. Watchers follow the turn from it, and the timer restarts
        // for everyone.
        if (message[0].equals("DB")) {
            try {
                int cardValue;
                this.lastActorId = Integer.parseInt(message[1]);
                if (this.viewLocked) {
                    this.currentTurn = this.lastActorId;
                }
                this.secondsLeft = 30;
                this.showCountdown = true;
                // Own discards were already applied in discardCard. Only other seats' discards are
                // added here, except that watchers take all of them.
                if (this.lastActorId != this.mySeat || this.viewLocked) {
                    cardValue = Integer.parseInt(message[2]);
                    this.lastDiscard = new MovingImage(cardValue, 1, this.cardImage);
                    // Another seat's discard goes on its pile, and the turn passes to the next
                    // active seat.
                    this.addToPile(this.lastDiscard, this.lastActorId);
                    this.advanceTurn();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (message[0].equals("UPAS")) {
            this.gameState.setTokens(message);
            return;
        }
        // EA: the seat on turn eats lastDiscard from seat message[1]. This seat's own eat was
        // already animated in onConfirm, so it returns early. Otherwise the card flies to the
        // eater's slot and onUpdate finishes the eat.
        if (message[0].equals("EA")) {
            this.lastActorId = Integer.parseInt(message[1]);
            if (this.currentTurn == this.mySeat && !this.viewLocked) {
                return;
            }
            int slot;
            try {
                slot = (this.currentTurn - this.mySeat + this.playerCount) % this.playerCount;
                if (this.lastDiscard != null) {
                    this.lastDiscard.moveTo(this.lastDiscard.getX(), this.lastDiscard.getY(), this.slotX[slot], this.slotY[slot], 8);
                }
                this.cardInTransit = true;
                this.eaterSeat = this.currentTurn;
                this.canvas.repaint();
            }
            catch (Exception e) {
                return;
            }
            return;
        }
        // HP: a seat lays down, with its cards from message[2] on. This seat's own lay-downs were
        // already placed by submitGroups or layDownPhoms.
        if (message[0].equals("HP")) {
            int seat = Integer.parseInt(message[1]);
            if (this.mySeat == seat && !this.viewLocked) {
                return;
            }
            int count = message.length - 2;
            int[] cards = new int[count];
            for (int i = 0; i < count; ++i) {
                cards[i] = Integer.parseInt(message[i + 2]);
            }
            this.layoutCardsOnTable(cards, count, seat);
            return;
        }
        // DL: message[1] becomes uPlayerIndex, message[2] the paying seat, and the round ends.
        if (message[0].equals("DL")) {
            this.payingSeat = Integer.parseInt(message[2]);
            this.uPlayerIndex = Integer.parseInt(message[1]);
            this.gameFinished = true;
            this.showResults = true;
            this.canvas.repaint();
            return;
        }
        // FS: watchers clear the table for the next round.
        if (message[0].equals("FS")) {
            if (this.viewLocked) {
                this.resetRound();
            }
            return;
        }
        // SE: stores item slots and moves to scene 3. busy makes release clear gameState.
        if (message[0].equals("SE")) {
            this.waiting = false;
            this.gameState.setItemSlots(message);
            this.goToScene3();
            this.busy = true;
            this.canvas.repaint();
            return;
        }
        if (message[0].equals("SM")) {
            this.gameState.setItemIds(message);
            return;
        }
        // RO: table update. If the seat on turn is no longer active, the turn passes. When this
        // seat gets it with every active seat at four discards, round over is sent. A watcher may
        // join while seats are free.
        if (message[0].equals("RO")) {
            this.gameState.updateTable(message);
            if (this.playingCount == 1) {
                this.gameFinished = true;
                this.showResults = true;
            }
            if (!this.gameState.playerActive[this.currentTurn]) {
                this.secondsLeft = 30;
                this.showCountdown = true;
                this.advanceTurn();
                int finished = this.countFinishedPlayers();
                if (finished == this.playingCount && this.currentTurn == this.mySeat) {
                    ProtocolSender.sendRoundOver();
                    this.gameFinished = true;
                }
            }
            if (this.playingCount < this.playerCount && this.viewLocked) {
                this.canJoin = true;
            }
            this.canvas.repaint();
            return;
        }
        // RE: ready states. A seated player who may join goes to scene 4, and a watcher stops
        // waiting.
        if (message[0].equals("RE")) {
            this.gameState.updateReady(message);
            if (this.canJoin && !this.viewLocked) {
                this.goToScene4();
                this.waiting = false;
                this.canvas.repaint();
                this.busy = true;
            }
            if (this.viewLocked) {
                this.waiting = false;
                this.busy = true;
            }
            return;
        }
        // CM: seat and money change. The amount text is shown as a toast at that seat's slot.
        if (message[0].equals("CM")) {
            try {
                int amount = Integer.parseInt(message[2]);
                int seat = Integer.parseInt(message[1]);
                int slot = (seat - this.mySeat + this.playerCount) % this.playerCount;
                this.gameState.changeMoney(seat, amount);
                this.showToast(slot, message[2]);
                this.canvas.repaint();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        // JS: 0 means the table is full; any other value means this watcher joins in the next
        // round.
        if (message[0].equals("JS")) {
            int flag = Integer.parseInt(message[1]);
            if (flag == 0) {
                this.waiting = false;
                this.canJoin = false;
                this.statusMessage = "Bàn đã đủ người chơi";
                this.joinAccepted = false;
            } else {
                this.joinAccepted = true;
                this.waiting = false;
                this.statusMessage = "Bạn sẽ tham gia ở ván sau";
            }
            this.canvas.repaint();
            return;
        }
        if (message[0].equals("MO")) {
            this.gameState.setMoneyArray(message);
            this.canvas.repaint();
            return;
        }
        if (message[0].equals("INFO")) {
            this.gameState.updateView(message);
            this.canvas.repaint();
            return;
        }
        // GUI: seat message[1] deposits card message[3] onto seat message[2] with kind message[4].
        // This seat's own deposits were already placed by processDeposit.
        if (message[0].equals("GUI")) {
            int seat = Integer.parseInt(message[1]);
            int targetSeat = Integer.parseInt(message[2]);
            int cardValue = Integer.parseInt(message[3]);
            int mode = Integer.parseInt(message[4]);
            if (seat == this.mySeat && !this.viewLocked) {
                return;
            }
            this.addLaidCard(targetSeat, cardValue, mode);
            return;
        }
        // CHAT: text, then the sender seat. This seat's own messages are not shown again.
        if (message[0].equals("CHAT")) {
            int slot;
            if ((slot = (Integer.parseInt(message[2]) - this.mySeat + this.playerCount) % this.playerCount) == 0) return;
            this.showBubble(slot, message[1]);
            this.canvas.repaint();
        }
    }

    /**
     * Clears a watcher's table state for the next round: the result flags, the eaten rows, the
     * pile, laid and revealed counts of slots 0 to 3, and the finished count. The images stay in
     * their arrays and are no longer drawn.
     */
    private void resetRound() {
        this.gameFinished = false;
        this.showResults = false;
        this.eatenCount0 = 0;
        this.eatenCount2 = 0;
        this.eatenCount1 = 0;
        this.eatenCount3 = 0;
        for (int i = 0; i < 4; ++i) {
            this.pileCounts[i] = 0;
            this.layoutCounts[i] = 0;
            this.revealedCounts[i] = 0;
        }
        this.finishedPlayers = 0;
        this.canvas.repaint();
    }
}
