/*
 * Runs one LuckyCoin screen as a four-state machine: INIT takes stakes from the keys, WAITING runs
 * a light round a 24-cell ring until it stops on the item the server sent, END holds that stop
 * until the next input, and CHOOSING shows the option menu. The constructor builds and places
 * every layer once from the screen size. start() then launches run(), which every 50 ms advances
 * the WAITING animation and repaints through drawScene. The key and pointer handlers change
 * stakes, credits, multiplier and state, and submitBets sends the stakes through ProtocolSender.
 * onServerMessage fills the target item, result and win that the stop test in run() reads; these
 * are plain fields shared by the loop, the handlers and the message callback.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Full-screen canvas for one LuckyCoin round: a 24-reel ring, eight bet slots, two side stakes and
 * an option menu. It is driven by a 50 ms loop in run() and by server messages passed to
 * onServerMessage.
 */
public final class LuckyCoinCanvas extends GameCanvas implements Runnable,
		ArgsReceiver {

	/**
	 * Odds printed under each of the eight bet slots in the tall layout, indexed by slot, so the
	 * array has to stay as long as betReels.
	 */
	private static int[] odds = new int[] { 5, 10, 15, 20, 20, 30, 40,
			100 };

	/**
	 * INIT accepts stakes, WAITING runs the ring, END shows the stop until any input collects the
	 * win, and CHOOSING shows the menu over the state it came from.
	 */
	private static final int INIT = 0;
	private static final int WAITING = 1;
	private static final int END = 2;
	private static final int CHOOSING = 3;
	private Main midlet;
	/**
	 * run() keeps looping only while this field holds the thread that runs it, so setting it to
	 * null ends the loop.
	 */
	private Thread thread;
	private boolean running;
	/**
	 * Milliseconds per frame; every timer below advances by this amount per frame, not by measured
	 * time.
	 */
	private int frameDelay = 50;
	private int state;
	/**
	 * State restored when the menu closes; only INIT or END is ever stored here.
	 */
	private int previousState;
	/**
	 * 0 for screens at least 300 px tall, with bet text boxes and a bottom bar; 1 for shorter
	 * screens, which hides the bar and puts the bet slots on the bottom edge.
	 */
	private int layoutMode;
	/**
	 * Win of the last stop, shown in its own box; it reaches credits only through collectWin or a
	 * repeat submit from END.
	 */
	private int pendingWin;
	private int bonusWin;
	/**
	 * Displayed balance. Stakes are taken off it as they are placed in INIT, so it already
	 * excludes the current bets.
	 */
	private int credits = 0;
	/**
	 * Balance before the current stakes were placed; Reset and multiplier changes rebuild credits
	 * from it.
	 */
	private int savedCredits;
	/**
	 * Side stakes in steps of 10 up to 90, before the multiplier; A is drawn over bonus box 0 and
	 * B over box 1.
	 */
	private int extraStakeB;
	private int extraStakeA;
	/**
	 * At the stop, resultA 0 lights bonus lamp 0 and any other value lights lamp 1; resultB holds
	 * the value for a second run after an item-0 stop.
	 */
	private int resultA;// tkq binh thuong(A)
	private int resultB; // tkq moi(B)
	/**
	 * Stake unit: 1 after Reset, or 100, 1000 or 10000 chosen from the menu; every slot and
	 * side-stake count is multiplied by it when charged and sent.
	 */
	private int multiplier = 1;
	/**
	 * Bet slot 0 to 7 under the yellow frame; slot 0 is drawn rightmost because the slots are laid
	 * out from right to left.
	 */
	private int selectedIndex;
	/**
	 * Ring cell 0 to 23 that the chase light lands on next.
	 */
	private int reelIndex;
	private int menuIndex;
	/**
	 * Item the ring must stop on, after the shift in onServerMessage. At -1 no cell matches, so
	 * the ring keeps running past 5 s until an RA message arrives.
	 */
	private int targetItemA = -1;
	private int targetItemB;
	/**
	 * True when the server's direction field was 0. reverseA decides whether a big or a small cell
	 * can stop the ring; reverseB sets the spin direction of the second run.
	 */
	private boolean reverseA;
	private boolean reverseB;
	/**
	 * Chase direction; only forward is set at start, and each item-0 restart sets exactly one of
	 * the two.
	 */
	private boolean backward = false;
	private boolean forward = true;
	/**
	 * True for 500 ms after an item-0 stop, while the stopping cell flickers and the ring does not
	 * step.
	 */
	private boolean winAnimating;
	/**
	 * Rows in the order menuIndex is matched in confirmSelection: three multipliers, Reset, then
	 * Exit.
	 */
	private String[] menuItems = new String[] { "Cược x10.000", "Cược x1000",
			"Cược x100", "Reset", "Thoát" };
	public SpriteFactory layerFactory;
	/**
	 * Layers appended here are painted by it; the ring cells and bet slots are never appended and
	 * are drawn by their own draw calls.
	 */
	private LayerManager layerManager;
	private TiledLayer bottomBar;
	/**
	 * Ring cells run clockwise from the top-left corner. betReels are the eight bet slots, each
	 * holding its bet count in value.
	 */
	private Reel[] reels;
	private Reel[] betReels;
	private TiledLayer[] betLayers;
	private TiledLayer pendingWinLayer;
	private TiledLayer creditLayer;
	/**
	 * Eight chase LEDs inside the ring; bonusSprites are the two big lamps whose lit frame shows
	 * resultA at the stop.
	 */
	private Sprite[] indicators;
	private Sprite[] bonusSprites;
	private TiledLayer[] bonusLayers;
	/**
	 * Highlight bar moved behind the selected menu row.
	 */
	private TiledLayer menuLayer;

	/**
	 * Dialog text. While kicked or disconnected is set the dialog is drawn and the action keys
	 * leave the game.
	 */
	private String message;
	private boolean kicked;
	private boolean disconnected;

	/**
	 * Milliseconds, advanced by frameDelay on each WAITING frame. phaseTime counts from the start
	 * of a run and picks the chase speed, while the others pace the LEDs, the stop flicker, the
	 * lamp blink and the ring step.
	 */
	private int phaseTime;
	private int lightTimer;
	private int winTimer;
	private int bonusTimer;
	private int lightIndex;
	private int reelTimer;

	/**
	 * Builds no scene, so every layer field stays null; only the other constructor calls
	 * buildScene.
	 */
	public LuckyCoinCanvas() {
		super(false);
	}

	public LuckyCoinCanvas(Main main) {
		super(false);
		setFullScreenMode(true);
		midlet = main;
		int layout;
		// Orientation for SpriteFactory: 0 for portrait, 1 when the width is at least the height.
		if (this.getWidth() < this.getHeight()) {
			layout = 0;
		} else {
			layout = 1;
		}
		this.layerFactory = new SpriteFactory(this.getWidth(),
				this.getHeight(), layout);
		// Independent of the orientation above: mode 1 for any screen under 300 px tall.
		this.layoutMode = this.getHeight() < 300 ? 1 : 0;
		this.buildScene();
	}

	/**
	 * Drops the scene references. Clearing thread also ends the loop in run() at its next check if
	 * it is still going.
	 */
	public final void releaseResources() {
		this.menuItems = null;
		this.layerFactory = null;
		this.layerManager = null;
		this.bottomBar = null;
		this.reels = null;
		this.betReels = null;
		this.betLayers = null;
		this.pendingWinLayer = null;
		this.creditLayer = null;
		this.indicators = null;
		this.bonusSprites = null;
		this.bonusLayers = null;
		this.menuLayer = null;
		this.thread = null;
	}

	/**
	 * Call after construction; run() loops only while thread still refers to the thread made here.
	 */
	public final void start() {
		this.running = true;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Builds every layer and places it from the screen size. An exception is printed and leaves
	 * the scene only partly built.
	 */
	private void buildScene() {
		ProtocolSender.setListener(this);

		ProtocolSender.requestGame(1);
		// credits is still 0 here; an INFO message later sets both values.
		this.savedCredits = this.credits;
		try {
			this.layerManager = new LayerManager();
			// Create reels
			this.bottomBar = this.layerFactory.createBottomBar();
			// Each cell gets an item id and a big flag. Item 0 sits at cells 9 and 21, the cells
			// that chain into a second run.
			this.reels = new Reel[24];
			this.reels[0] = new Reel(this, 2, false);
			this.reels[1] = new Reel(this, 4, false);
			this.reels[2] = new Reel(this, 8, true);
			this.reels[3] = new Reel(this, 8, false);
			this.reels[4] = new Reel(this, 1, false);
			this.reels[5] = new Reel(this, 1, true);
			this.reels[6] = new Reel(this, 3, false);
			this.reels[7] = new Reel(this, 5, false);
			this.reels[8] = new Reel(this, 5, true);
			this.reels[9] = new Reel(this, 0, false);
			this.reels[10] = new Reel(this, 1, false);
			this.reels[11] = new Reel(this, 2, true);
			this.reels[12] = new Reel(this, 2, false);
			this.reels[13] = new Reel(this, 4, false);
			this.reels[14] = new Reel(this, 7, true);
			this.reels[15] = new Reel(this, 7, false);
			this.reels[16] = new Reel(this, 1, false);
			this.reels[17] = new Reel(this, 3, true);
			this.reels[18] = new Reel(this, 3, false);
			this.reels[19] = new Reel(this, 6, false);
			this.reels[20] = new Reel(this, 6, true);
			this.reels[21] = new Reel(this, 0, false);
			this.reels[22] = new Reel(this, 1, false);
			this.reels[23] = new Reel(this, 4, true);
			// Position reels
			int startX = this.getWidth() / 2 - this.reels[0].sprite.getWidth()
					* 7 / 2;
			int startY = 0;
			// The tall layout sits the ring 60 px above the bottom bar; the short layout pins it
			// to the top.
			if (this.layoutMode == 0) {
				startY = this.getHeight() - this.bottomBar.getHeight() - 60
						- this.reels[0].sprite.getHeight() * 7;
			} else if (this.layoutMode == 1) {
				startY = 0;
			}

			// Places the 24 cells on the border of a 7 by 7 grid clockwise: 0-5 top row
			// rightwards, 6-11 right column downwards, 12-17 bottom row leftwards, 18-23 left
			// column upwards. Cell 12 lands at column 6, row 6 and cell 18 at column 0, row 6.
			for (int i = 0; i < this.reels.length; i++) {
				if (i < 6) {
					this.reels[i].setPosition(startX + i
							* this.reels[i].sprite.getWidth(), startY);
				} else if (i < 12) {
					this.reels[i]
							.setPosition(
									startX + 6 * this.reels[0].sprite.getWidth(),
									startY + (i - 6)
											* this.reels[i].sprite.getHeight());
				} else if (i < 18) {
					this.reels[i]
							.setPosition(
									startX
											+ (18 - i)
											* this.reels[0].sprite.getWidth(),
									startY + 6
											* this.reels[i].sprite.getHeight());
				} else {
					this.reels[i]
							.setPosition(startX,
									startY + (24 - i)
											* this.reels[0].sprite.getHeight());
				}

			}

			// Create indicators
			this.indicators = new Sprite[8];
			// The first four LEDs use frames 0-1 and the rest 2-3, so setFrame(0) or setFrame(1)
			// in run() picks unlit or lit within each pair.
			for (int i = 0; i < this.indicators.length; i++) {
				this.indicators[i] = this.layerFactory.createSmallLedSprite();
				if (i < 4) {
					this.indicators[i].setFrameSequence(new int[] { 0, 1 });
				} else {
					this.indicators[i].setFrameSequence(new int[] { 2, 3 });
				}
			}

			// Create big bonus sprites
			this.bonusSprites = new Sprite[2];
			// Lamp 0 starts on the second frame of its pair and lamp 1 on the first, so nextFrame
			// makes them blink out of step.
			for (int i = 0; i < this.bonusSprites.length; i++) {
				this.bonusSprites[i] = SpriteFactory.createBigLedSprite();
				if (i == 0) {
					this.bonusSprites[i].setFrameSequence(new int[] { 2, 3 });
					this.bonusSprites[i].setFrame(1);
				} else {
					this.bonusSprites[i].setFrameSequence(new int[] { 0, 1 });
				}

			}
			// Create bonus text layers
			this.bonusLayers = new TiledLayer[this.bonusSprites.length];
			for (int i = 0; i < this.bonusLayers.length; i++) {
				this.bonusLayers[i] = SpriteFactory.createTextBoxLayer(36);
			}

			// Create bet reels
			this.betReels = new Reel[8];
			this.betLayers = new TiledLayer[this.betReels.length];
			for (int i = 0; i < this.betReels.length; i++) {
				// Slot i shows item i + 1 and is pinned to one frame by the one-entry sequence
				// below.
				this.betReels[i] = new Reel(this, i + 1, true);
				this.betLayers[i] = SpriteFactory
						.createTextBoxLayer(this.betReels[i].sprite.getWidth());
			}

			// Create credit bonus box
			SpriteFactory.createCreditBonusSprite();

			if (this.layoutMode == 0) {
				this.pendingWinLayer = SpriteFactory.createTextBoxLayer(72);
				this.creditLayer = SpriteFactory.createTextBoxLayer(72);
			} else if (this.layoutMode == 1) {
				this.pendingWinLayer = SpriteFactory.createTextBoxLayer(54);
				this.creditLayer = SpriteFactory.createTextBoxLayer(54);
			}

			this.menuLayer = SpriteFactory.createSubMenuBar(110);

			// Position bet reels and layers
			int betX = this.getWidth() / 2 - (this.betReels[0].sprite.getWidth() + 1) * 8 / 2;
			int betY = startY + this.reels[0].sprite.getHeight() * 7 + 2;
			for (int i = 0; i < this.betReels.length; i++) {
				this.betLayers[i].setPosition(betX
						+ (7 - i)
						* (this.betReels[i].sprite.getWidth() + 1), betY);
				// Only the tall layout shows bet text boxes, with each slot just below its box;
				// the short layout puts the slots on the bottom edge and draws the counts above
				// them.
				if (this.layoutMode == 0) {
					this.betReels[i].setPosition(betX
							+ (7 - i)
							* (this.betReels[i].sprite.getWidth() + 1), betY
							+ this.betLayers[i].getHeight() + 1);

					this.layerManager.append(this.betLayers[i]);
				} else if (this.layoutMode == 1) {
					this.betReels[i]
							.setPosition(betX
											+ (7 - i)
											* (this.betReels[i].sprite.getWidth() + 1),
									this.getHeight()
											- this.betReels[i].sprite.getHeight());
				}
				this.betReels[i].sprite.setFrameSequence(new int[] { 1 });
			}

			// Position indicators
			int ledX = this.getWidth() / 2 - this.indicators[0].getWidth() * 8 / 2;
			int ledY = startY + this.reels[0].sprite.getHeight() * 6 - 4
					- this.indicators[0].getHeight();
			for (int i = 0; i < this.indicators.length; i++) {
				this.indicators[i].setPosition(ledX + i
						* this.indicators[i].getWidth(), ledY);
				this.layerManager.append(this.indicators[i]);
			}
			// Position text layers
			if (this.layoutMode == 0) {

				// Tall layout: win box on the ring's left edge and credit box right-aligned to its
				// right edge, both 3 px above the ring. Short layout: the two top corners.
				this.pendingWinLayer.setPosition(startX, startY - 3
						- this.pendingWinLayer.getHeight());
				this.creditLayer.setPosition(startX + this.reels[0].sprite.getWidth() * 7
						- this.creditLayer.getWidth(), startY - 3
						- this.creditLayer.getHeight());
			} else {
				this.pendingWinLayer.setPosition(3, 3);
				this.creditLayer.setPosition(
						this.getWidth() - this.creditLayer.getWidth() - 3, 3);

			}

			this.layerManager.append(this.pendingWinLayer);
			this.layerManager.append(this.creditLayer);

			// Position big bonus sprites and layers
			this.bonusSprites[1].setPosition(startX
					+ this.reels[0].sprite.getWidth()
					+ 5
					* this.reels[0].sprite.getWidth()
					/ 4 - this.bonusSprites[0].getWidth() / 2, ledY - 4
					- this.bonusSprites[0].getHeight());
			this.bonusSprites[0].setPosition(startX
					+ this.reels[0].sprite.getWidth()
					+ 15
					* this.reels[0].sprite.getWidth()
					/ 4 - this.bonusSprites[0].getWidth() / 2, ledY - 4
					- this.bonusSprites[0].getHeight());
			// Each text box is centered 3 px above its lamp.
			for (int i = 0; i < this.bonusLayers.length; i++) {
				this.bonusLayers[i].setPosition(
						this.bonusSprites[i].getX()
								+ this.bonusSprites[i].getWidth() / 2
								- this.bonusLayers[i].getWidth() / 2,
						this.bonusSprites[i].getY() - 3
								- this.bonusLayers[i].getHeight());

				this.layerManager.append(this.bonusLayers[i]);
				this.layerManager.append(this.bonusSprites[i]);
			}

			// Add sprites to layer manager
			this.bottomBar.setPosition(0, this.getHeight()
					- this.bottomBar.getHeight());
			// The short layout hides the bar and draws the soft key labels straight onto the
			// background.
			if (this.layoutMode == 1)
				this.bottomBar.setVisible(false);
			this.layerManager.append(this.bottomBar);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints a full frame: dark red fill, the managed layers, then the ring and slots, then all
	 * text and overlays on top, and flushGraphics shows the result.
	 */
	private void drawScene(Graphics graphics) {
		this.layerManager.setViewWindow(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(0x880000);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		this.layerManager.paint(graphics, 0, 0);

		for (int i = 0; i < this.reels.length; i++) {
			this.reels[i].draw(graphics);
		}

		for (int i = 0; i < this.betReels.length; i++) {
			this.betReels[i].draw(graphics);
			if (this.layoutMode == 0) {
				FontRenderer.drawCentered(
						graphics,
						this.betReels[i].value + "",
						0,
						0xffff0000,
						this.betLayers[i].getX() + this.betLayers[i].getWidth() / 2,
						this.betLayers[i].getY());

			} else if (this.layoutMode == 1) {

				FontRenderer.drawCentered(
						graphics,
						this.betReels[i].value + "",
						0,
						0xffffffff,
						this.betReels[i].sprite.getX()
								+ this.betReels[i].sprite.getWidth() / 2,
						this.betReels[i].sprite.getY() - 16);

			}
		}

		// Yellow frame round the selected slot, one pixel left of its sprite.
		graphics.setColor(0xffff00);
		graphics.drawRoundRect(this.betReels[this.selectedIndex].sprite.getX() - 1,
				this.betReels[this.selectedIndex].sprite.getY(),
				this.betReels[this.selectedIndex].sprite.getWidth(),
				this.betReels[this.selectedIndex].sprite.getHeight(), 5, 5);

		if (this.layoutMode == 0) {
			for (int i = 0; i < this.betReels.length; i++) {

				FontRenderer.drawCentered(graphics, odds[i] + "", 0,
						0xffffffff, this.betReels[i].sprite.getX()
								+ this.betReels[i].sprite.getWidth() / 2,
						this.betReels[i].sprite.getY()
								+ this.betReels[i].sprite.getHeight() - 4);

			}
		}
		// Multiplier label 28 px above lamp 0's text box.
		FontRenderer.drawCentered(
				graphics,
				"x " + this.multiplier,
				0,
				0xffffff00,
				this.getWidth() / 2,
				this.bonusLayers[0].getY() - 10
						- 18);
		FontRenderer.drawCentered(graphics, this.extraStakeA + "", 0,
				0xffff0000, this.bonusLayers[0].getX()
						+ this.bonusLayers[0].getWidth() / 2,
				this.bonusLayers[0].getY());
		FontRenderer.drawCentered(graphics, this.extraStakeB + "", 0,
				0xffff0000, this.bonusLayers[1].getX()
						+ this.bonusLayers[1].getWidth() / 2,
				this.bonusLayers[1].getY());

		FontRenderer.drawCentered(graphics, this.pendingWin + "", 0, 0xffff0000,
				this.pendingWinLayer.getX()
						+ this.pendingWinLayer.getWidth() / 2,
				this.pendingWinLayer.getY());
		// Balances of 100000 and up are shown in whole thousands, e.g. 123456 shows as "123 K".
		String creditString = this.credits + "";
		if (this.credits >= 100000) {
			creditString = this.credits / 1000 + " K";
		}
		FontRenderer.drawCentered(
				graphics,
				creditString,
				0,
				0xffff0000,
				this.creditLayer.getX() + this.creditLayer.getWidth() / 2,
				this.creditLayer.getY());

		// Soft key labels: the left one opens the menu and the right one starts; in the tall
		// layout they are offset (bar height - 18) / 2 into the bar.
		if (this.layoutMode == 0) {
			FontRenderer.drawText(graphics, "Tùy chọn", 0, 0xffffffff, 0,
					this.bottomBar.getY()
							+ (this.bottomBar.getHeight() - 18) / 2);
			FontRenderer.drawText(
					graphics,
					"Bắt đầu",
					0,
					0xffffffff,
					this.getWidth()
							- FontRenderer.measureText("Bắt đầu"),
					this.bottomBar.getY()
							+ (this.bottomBar.getHeight() - 18) / 2);
		} else if (this.layoutMode == 1) {
			FontRenderer.drawText(graphics, "Menu", 0, 0xffffffff, 0,
					this.getHeight() - 20);
			FontRenderer.drawText(
					graphics,
					"Bắt đầu",
					0,
					0xffffffff,
					this.getWidth()
							- FontRenderer.measureText("Bắt đầu"),
					this.getHeight() - 20);
		}

		// Menu and dialog come last so they cover the scene.
		if (this.state == CHOOSING) {
			this.drawMenu(graphics);
		}

		if (this.kicked) {
			this.drawDialog(graphics);
		}
		if (this.disconnected) {
			this.drawDialog(graphics);
		}

		this.flushGraphics();
	}

	/**
	 * A 120 px wide box of 25 px per row, just above the bottom bar in the tall layout or above
	 * the bottom 20 px in the short one; five rows make it 125 px tall.
	 */
	private void drawMenu(Graphics graphics) {
		graphics.setColor(40, 44, 52);
		int menuY = 0;
		if (this.layoutMode == 0) {
			menuY = this.getHeight() - this.bottomBar.getHeight() - 2
					- this.menuItems.length * 25;
			graphics.fillRoundRect(2, menuY, 120, this.menuItems.length * 25, 7,
					7);
			graphics.setColor(0xffffff);
			graphics.drawRoundRect(2, menuY, 120, this.menuItems.length * 25, 7,
					7);
		} else if (this.layoutMode == 1) {
			menuY = this.getHeight() - 20 - 2 - this.menuItems.length
					* 25;
			graphics.fillRoundRect(2, menuY, 120, this.menuItems.length * 25, 7,
					7);
			graphics.setColor(0xffffff);
			graphics.drawRoundRect(2, menuY, 120, this.menuItems.length * 25, 7,
					7);
		}

		// Repositioned on each paint because menuIndex changes between frames.
		this.menuLayer.setPosition(
				7,
				menuY + 2 + this.menuIndex
						* (2 + this.menuLayer.getHeight()));
		this.menuLayer.paint(graphics);

		for (int i = 0; i < this.menuItems.length; i++) {
			FontRenderer.drawText(graphics, this.menuItems[i], 0, 0xffffffff, 12,
					menuY + 3 + i * 25);
		}

	}

	/**
	 * Black 40 px box on the bottom edge with the message on its upper line and a white YES strip
	 * below.
	 */
	private void drawDialog(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRoundRect(10, this.getHeight() - 40 - 2,
				this.getWidth() - 20, 40, 10, 10);

		int textWidth = FontRenderer.measureText(this.message);
		FontRenderer.drawText(graphics, this.message, 0xff000000, 0xffffffff,
				this.getWidth() / 2 - textWidth / 2, this.getHeight() - 40);

		graphics.setColor(0xffffff);
		graphics.fillRect(15, this.getHeight() - 20, this.getWidth() - 30, 15);
		FontRenderer.drawCentered(graphics, "YES", 0xff000000, 0xffffff00, this.getWidth()
				/ 2, this.getHeight() - 20);
		graphics.drawRoundRect(10, this.getHeight() - 40 - 2,
				this.getWidth() - 20, 40, 10, 10);

	}

	/**
	 * Frame loop: on each shown frame it advances WAITING animation, repaints, then waits out the
	 * rest of the 50 ms slot.
	 */
	public final void run() {
		int time = 0;
		Graphics graphics = this.getGraphics();
		Thread localThread = Thread.currentThread();
		while (localThread == this.thread) {
			long frameStart = System.currentTimeMillis();
			// While the canvas is hidden no timer advances, so the animation pauses.
			if (this.isShown()) {
				try {
					// Only WAITING animates; INIT, END and CHOOSING just repaint.
					if (this.running && this.state != INIT) {
						if (this.state == WAITING) {
							// Lamps blink every 200 ms, four frames.
							bonusTimer += this.frameDelay;
							if (bonusTimer >= 200) {
								for (int i = 0; i < this.bonusSprites.length; i++) {
									this.bonusSprites[i].nextFrame();
								}
								bonusTimer = 0;
							}

							this.phaseTime += this.frameDelay;
							this.lightTimer += this.frameDelay;
							// One LED per 200 ms for the first 2 s, per 100 ms up to 4 s, then per
							// 200 ms again; a lap of eight LEDs takes 1.6 s in the slow phases.
							if (this.phaseTime <= 2000) {
								if (this.lightTimer >= 200) {
									this.lightTimer = 0;
									for (int j = 0; j < this.indicators.length; j++) {
										this.indicators[j].setFrame(0);
									}
									this.indicators[this.lightIndex].setFrame(1);
									if (this.lightIndex < this.indicators.length - 1) {
										this.lightIndex++;
									} else {
										this.lightIndex = 0;
									}
								}
							} else if (this.phaseTime <= 4000) {
								if (this.lightTimer >= 100) {
									this.lightTimer = 0;
									for (int k = 0; k < this.indicators.length; k++) {
										this.indicators[k].setFrame(0);
									}
									this.indicators[this.lightIndex].setFrame(1);
									if (this.lightIndex < this.indicators.length - 1) {
										this.lightIndex++;
									} else {
										this.lightIndex = 0;
									}
								}
							} else {
								if (this.lightTimer >= 200) {
									this.lightTimer = 0;
									for (int k = 0; k < this.indicators.length; k++) {
										this.indicators[k].setFrame(0);
									}
									this.indicators[this.lightIndex].setFrame(1);
									if (this.lightIndex < this.indicators.length - 1) {
										this.lightIndex++;
									} else {
										this.lightIndex = 0;
									}
								}
							}

							// The cell behind reelIndex in the current direction is the one that
							// matched, since the index moved past it; it flickers for 500 ms while
							// phaseTime keeps counting.
							if (this.winAnimating) {
								this.winTimer += this.frameDelay;
								if (this.winTimer <= 500) {
									this.reels[this.forward ? this.reelIndex - 1 : this.reelIndex + 1].sprite.nextFrame();
								} else {
									this.winAnimating = false;
								}
							} else {
								// One cell per 200 ms up to 2 s, per 50 ms, every frame, up to 4
								// s, then per 200 ms: about 10 cells, then 40, then one each 200
								// ms until a stop.
								this.reelTimer += this.frameDelay;
								if (this.phaseTime <= 2000) {
									if (this.reelTimer >= 200) {
										this.reelTimer = 0;
										for (int i = 0; i < this.reels.length; i++) {
											this.reels[i].setFrame(0);
										}
										this.reels[this.reelIndex].setFrame(1);
										if (this.forward) {
											if (this.reelIndex < this.reels.length - 1) {
												this.reelIndex++;
											} else {
												this.reelIndex = 0;
											}
										} else if (this.backward) {
											if (this.reelIndex > 0) {
												this.reelIndex--;
											} else {
												this.reelIndex = this.reels.length - 1;
											}
										}
									}
								} else if (this.phaseTime <= 4000) {
									if (this.reelTimer >= 50) {
										this.reelTimer = 0;
										for (int i = 0; i < this.reels.length; i++) {
											this.reels[i].setFrame(0);
										}
										this.reels[this.reelIndex].setFrame(1);
										if (this.forward) {
											if (this.reelIndex < this.reels.length - 1) {
												this.reelIndex++;
											} else {
												this.reelIndex = 0;
											}
										} else if (this.backward) {
											if (this.reelIndex > 0) {
												this.reelIndex--;
											} else {
												this.reelIndex = this.reels.length - 1;
											}
										}
									}
								} else {
									// From 5 s the lamps show resultA. Holding bonusTimer at 100
									// keeps it below the 200 blink threshold after each frame's 50
									// ms, so the blink no longer changes them.
									if (this.phaseTime >= 5000) {
										if (this.resultA == 0) {

											this.bonusSprites[0].setFrame(1);
											this.bonusSprites[1].setFrame(0);

										} else {

											this.bonusSprites[0].setFrame(0);
											this.bonusSprites[1].setFrame(1);

										}
										bonusTimer = 100;
									}
									// From 5 s each step first tests the cell under reelIndex,
									// then lights it and advances, so on an END stop the matched
									// cell stays lit because later frames skip WAITING.
									if (this.reelTimer >= 200) {
										if (this.phaseTime >= 5000) {
											int reelKind, targetKind;
											// reelKind and targetKind are each 1 or 2 and must match for a stop,
											// so the reel's big flag has to agree with reverseA. An
											// item-0 reel counts as 1 and target 0 forces 1, so
											// target 0 stops on any item-0 reel whatever its flag.
											if (this.reels[this.reelIndex].big)
												reelKind = 1;
											else
												reelKind = 2;
											if (this.reverseA)
												targetKind = 1;
											else
												targetKind = 2;
											if (this.reels[this.reelIndex].itemId == 0)
												reelKind = 1;
											if (this.targetItemA == 0)
												targetKind = 1;

											if (this.reels[this.reelIndex].itemId == this.targetItemA
													&& reelKind == targetKind) {

												this.state = END;
												// Item 0 does not end the round. It restarts
												// WAITING with the parked B result and its
												// direction, after a short win animation.
												if (this.targetItemA == 0) {
													this.state = WAITING;

													// phaseTime back to 0 makes the second run pass
													// through the slow, fast and slow phases again and
													// keeps it from stopping before 5 s.
													this.resetTimers();
													this.targetItemA = this.targetItemB;
													this.resultA = this.resultB;
													this.reverseA = this.reverseB;
													this.winAnimating = true;
													if (this.reverseA) {
														this.backward = true;
														this.forward = false;
													} else {
														this.forward = true;
														this.backward = false;
													}
												} else {
													// The round ends with the amount from the last CM
													// message as its win.
													this.pendingWin = this.bonusWin;
												}
											}
										}
										// Lighting and advancing come after any direction change,
										// so an item-0 restart already steps the new way.
										this.reelTimer = 0;
										for (int i = 0; i < this.reels.length; i++) {
											this.reels[i].setFrame(0);
										}
										this.reels[this.reelIndex].setFrame(1);
										if (this.forward) {
											if (this.reelIndex < this.reels.length - 1) {
												this.reelIndex++;
											} else {
												this.reelIndex = 0;
											}
										} else if (this.backward) {
											if (this.reelIndex > 0) {
												this.reelIndex--;
											} else {
												this.reelIndex = this.reels.length - 1;
											}
										}
									}

								}
							}

						}
					}

					// Repaints on every shown frame whatever the state; an exception is printed
					// and the loop goes on.
					this.drawScene(graphics);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Requests garbage collection about every 100 shown frames.
				time = time + this.frameDelay;
				if (time >= 5000) {
					Runtime.getRuntime().gc();
					time = 0;
				}
			}

			// wait needs the monitor of this, hence the synchronized block; a frame that overran
			// its 50 ms yields instead.
			long timeSinceStart = System.currentTimeMillis() - frameStart;
			if (timeSinceStart < this.frameDelay) {
				synchronized (this) {
					try {
						this.wait(this.frameDelay - timeSinceStart);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			} else {
				Thread.yield();
			}
		}

		// After a kick or a lost connection the dialog's key has already gone to the login screen.
		if (this.kicked || this.disconnected)
			return;
		// Normal exit, via the Exit row or releaseResources: show main canvas 1, then dispose this
		// game.
		this.midlet.displayMainCanvas(1);
		this.midlet.disposeLuckyCoin();
	}

	/**
	 * Settles END: adds the win, takes a new snapshot and clears all stakes, keeping the
	 * multiplier. Every input handler calls it first in END, so any key after a stop collects and
	 * then acts in INIT.
	 */
	private void collectWin() {
		this.credits += this.pendingWin;
		this.savedCredits = this.credits;
		this.pendingWin = 0;
		for (int i = 0; i < this.betReels.length; i++) {
			this.betReels[i].value = 0;
		}
		this.extraStakeB = 0;
		this.extraStakeA = 0;
		this.state = INIT;
		this.resetTimers();
	}

	private void resetTimers() {
		this.winTimer = 0;
		this.phaseTime = 0;
		this.reelTimer = 0;
		this.lightTimer = 0;
		this.bonusTimer = 0;
	}

	/**
	 * Sum of all stake counts times the multiplier, e.g. slot counts 3 and 2 plus side stake 10 at
	 * multiplier 100 give (3 + 2 + 10) * 100 = 1500.
	 */
	private int totalBet() {
		int total = 0;
		for (int i = 0; i < this.betReels.length; i++) {
			total += this.betReels[i].value * this.multiplier;
		}
		return total + this.extraStakeA * this.multiplier + this.extraStakeB
				* this.multiplier;
	}

	/**
	 * Maps the raw code, then dispatches; raise, lower, left, right and confirm each have two
	 * codes, -202 starts, -201 opens the menu and 211 and 212 step the side stakes.
	 */
	protected final void keyPressed(int keyCode) {
		// key codes as mapped by PlatformKeys
		int mappedKey = PlatformKeys.getInstance().mapKeyCode(keyCode);
		switch (mappedKey) {
		case -202:
			this.submitBets();
			return;
		case -201:
			this.openMenu();
			return;
		case 202:
			this.raiseBet();
			return;
		case 204:
			this.moveSelectionRight();
			return;
		case 205:
			this.confirmSelection();
			return;
		case 206:
			this.moveSelectionLeft();
			return;
		case 208:
			this.lowerBet();
			return;
		case 211:
			if (state == END) {
				collectWin();
			}
			if (state == INIT) {
				// +10 costs 10 * multiplier; a press at 90 resets to 0 and refunds 90 *
				// multiplier, e.g. 9000 at multiplier 100. Both branches need credits of at least
				// 10 * multiplier.
				if (this.credits >= 10 * this.multiplier) {
					if (this.extraStakeA < 90) {
						this.extraStakeA += 10;
						this.credits -= 10 * this.multiplier;
					} else {
						this.extraStakeA = 0;
						this.credits += 9 * 10 * this.multiplier;
					}
				}
			}
			return;
		case 212:
			if (state == END) {
				collectWin();
			}
			if (state == INIT) {
				if (this.credits >= 10 * this.multiplier) {
					if (this.extraStakeB < 90) {
						this.extraStakeB += 10;
						this.credits -= 10 * this.multiplier;
					} else {
						this.extraStakeB = 0;
						this.credits += 9 * 10 * this.multiplier;
					}
				}
			}
			return;
		case 221:
			this.raiseBet();
			return;
		case 222:
			this.lowerBet();
			return;
		case 223:
			this.moveSelectionRight();
			return;
		case 224:
			this.moveSelectionLeft();
			return;
		case 225:
			this.confirmSelection();
			return;
		default:
			return;
		}
	}

	/**
	 * INIT adds one to the selected slot, at most 99, charging one multiplier; CHOOSING moves the
	 * highlight up, wrapping from row 0 to the last row.
	 */
	private void raiseBet() {
		if (this.state == END) {
			this.collectWin();
		}
		if (this.state == INIT) {
			if (this.credits >= this.multiplier
					&& this.betReels[this.selectedIndex].value < 99) {
				this.betReels[this.selectedIndex].value++;
				this.credits -= this.multiplier;
			}
		} else if (this.state == CHOOSING) {
			if (this.menuIndex > 0) {
				this.menuIndex--;
			} else {
				this.menuIndex = this.menuItems.length - 1;
			}
		}
	}

	/**
	 * INIT refunds one multiplier per count removed; CHOOSING moves the highlight down, wrapping
	 * from the last row to 0.
	 */
	private void lowerBet() {
		if (this.state == END) {
			this.collectWin();
		}
		if (this.state == INIT) {
			if (this.betReels[this.selectedIndex].value > 0) {
				this.betReels[this.selectedIndex].value--;
				this.credits += this.multiplier;
			}
		} else if (this.state == CHOOSING) {
			if (this.menuIndex < this.menuItems.length - 1) {
				this.menuIndex++;
			} else {
				this.menuIndex = 0;
			}
		}
	}

	/**
	 * Wraps 0 to 7; since slots are drawn right to left, the frame moves right on screen.
	 */
	private void moveSelectionLeft() {
		if (this.state == END) {
			this.collectWin();
		}
		if (this.state == INIT) {
			if (this.selectedIndex > 0) {
				this.selectedIndex--;
			} else {
				this.selectedIndex = this.betReels.length - 1;
			}
		}
	}

	/**
	 * Wraps 7 to 0; the frame moves left on screen.
	 */
	private void moveSelectionRight() {
		if (this.state == END) {
			this.collectWin();
		}
		if (this.state == INIT) {
			if (this.selectedIndex < this.betReels.length - 1) {
				this.selectedIndex++;
			} else {
				this.selectedIndex = 0;
			}
		}
	}

	/**
	 * Leaves the game while a dialog is up, otherwise collects an END win, then steps the selected
	 * slot in INIT or runs the chosen row in CHOOSING.
	 */
	private void confirmSelection() {
		int required;
		if (this.kicked) {
			this.midlet.disposeLuckyCoin();
			this.midlet.displayMainCanvas(0);
			return;
		}
		if (this.disconnected) {
			this.midlet.disposeLuckyCoin();
			this.midlet.displayMainCanvas(0);
			return;
		}
		if (this.state == END) {
			this.collectWin();
		}
		if (this.state == INIT) {
			// A zero or negative balance is clamped to 0 and the press ignored.
			if (this.credits <= 0) {
				this.credits = 0;
				return;
			}
			// Like raiseBet, except a count of 99 wraps to 0 and refunds 99 * multiplier.
			if (this.credits >= this.multiplier) {
				if (this.betReels[this.selectedIndex].value < 99) {
					this.betReels[this.selectedIndex].value++;
					this.credits -= this.multiplier;
				} else {
					this.betReels[this.selectedIndex].value = 0;
					this.credits += 99 * this.multiplier;
				}
			}

		}
		if (this.state == CHOOSING) {
			// Set before the row is handled, so every row closes the menu.
			this.state = INIT;
			// A multiplier row applies only if the snapshot covers the current counts at the new
			// unit, then rebuilds credits from it. With savedCredits 50000 and 4 counts staked,
			// row 0 needs 40000 and gives credits 10000; with 6 counts it needs 60000 and the
			// multiplier stays.
			if (this.menuIndex == 0) {
				required = 0;
				for (int i = 0; i < this.betReels.length; i++) {
					required += this.betReels[i].value * 10000;
				}
				required += this.extraStakeA * 10000 + this.extraStakeB
						* 10000;
				if (this.savedCredits >= required) {
					this.multiplier = 10000;
					this.credits = this.savedCredits - this.totalBet();
				}
				return;
			} else if (this.menuIndex == 1) {
				required = 0;
				for (int i = 0; i < this.betReels.length; i++) {
					required += this.betReels[i].value * 1000;
				}
				required += this.extraStakeA * 1000 + this.extraStakeB
						* 1000;
				if (this.savedCredits >= required) {
					this.multiplier = 1000;
					this.credits = this.savedCredits - this.totalBet();
				}
				return;
			} else if (this.menuIndex == 2) {
				required = 0;
				for (int i = 0; i < this.betReels.length; i++) {
					required += this.betReels[i].value * 100;
				}
				required += this.extraStakeA * 100 + this.extraStakeB
						* 100;
				if (this.savedCredits >= required) {
					this.multiplier = 100;
					this.credits = this.savedCredits - this.totalBet();
				}
				return;
			} else if (this.menuIndex == 3) {
				// Reset restores the snapshot, drops every stake and returns to multiplier 1.
				this.credits = this.savedCredits;
				this.pendingWin = 0;
				for (int i = 0; i < this.betReels.length; i++) {
					this.betReels[i].value = 0;
				}
				this.extraStakeB = 0;
				this.extraStakeA = 0;
				this.state = INIT;
				this.multiplier = 1;
				this.resetTimers();
				return;
			} else if (this.menuIndex == 4) {
				// Exit: clearing thread ends run(), which then switches to the main canvas.
				this.running = false;
				this.thread = null;
				return;
			}

		}
	}

	/**
	 * Leaves the game while a dialog is up. From INIT or END it opens the menu, collecting an END
	 * win first; from CHOOSING it restores previousState; WAITING ignores it.
	 */
	private void openMenu() {
		if (this.kicked) {
			this.midlet.disposeLuckyCoin();
			this.midlet.displayMainCanvas(0);
			return;
		}
		if (this.disconnected) {
			this.midlet.disposeLuckyCoin();
			this.midlet.displayMainCanvas(0);
			return;
		}
		if (this.state == INIT || this.state == END) {
			this.previousState = this.state;
			if (this.state == END) {
				this.collectWin();
			}
			this.state = CHOOSING;
			return;
		}
		if (this.state == CHOOSING) {
			this.state = this.previousState;
		}
	}

	private void submitBets() {
		if (this.kicked) {
			this.midlet.disposeLuckyCoin();
			this.midlet.displayMainCanvas(0);
			return;
		}
		if (this.disconnected) {
			this.midlet.disposeLuckyCoin();
			this.midlet.displayMainCanvas(0);
			return;
		}

		if (this.state == INIT) {
			// Stakes were already taken off credits while being placed, so credits itself becomes
			// the snapshot.
			if (this.totalBet() > 0 && this.credits >= 0
					&& this.savedCredits >= 0) {
				this.savedCredits = this.credits;

				// Ten fields each ending in "|": the eight slot amounts, then A and B, each times
				// the multiplier. At multiplier 100 with slot 0 at 2 and A at 10 this gives
				// "200|0|0|0|0|0|0|0|1000|0|".
				String data = "";

				for (int i = 0; i < this.betReels.length; i++) {

					data += (this.betReels[i].value * this.multiplier) + "|";

				}
				data += (this.multiplier * this.extraStakeA) + "|";
				data += (this.multiplier * this.extraStakeB) + "|";
				ProtocolSender.sendSlotStakes(data);
				this.state = WAITING;

			}
		} else if (this.state == END) {
			// Repeats the same stakes: the win goes into credits, and only if credits cover
			// totalBet are they sent and charged. Otherwise the state stays END with the win
			// already added and pendingWin at 0.
			this.credits += this.pendingWin;
			this.pendingWin = 0;
			if (this.credits >= 0 && this.credits >= this.totalBet()) {

				String data = "";

				for (int i = 0; i < this.betReels.length; i++) {

					data += (this.betReels[i].value * this.multiplier) + "|";

				}
				data += (this.multiplier * this.extraStakeA) + "|";
				data += (this.multiplier * this.extraStakeB) + "|";
				ProtocolSender.sendSlotStakes(data);
				this.state = WAITING;
				this.credits -= this.totalBet();
				this.savedCredits = this.credits;
				this.resetTimers();
			}
		} else if (this.state == CHOOSING) {
			this.state = this.previousState;
		}
	}

	protected final void pointerPressed(int x, int y) {
		super.pointerPressed(x, y);

	}

	/**
	 * Two touch zones starting 40 px above the bottom: one at the left edge opens the menu, one
	 * inset from the right by 15 px plus the measured label width starts.
	 */
	protected final void pointerReleased(int x, int y) {
		super.pointerReleased(x, y);
		int ulx = 0;
		int uly = this.getHeight() - 40;
		int brx = this.getWidth() - 15
				- FontRenderer.measureText("Bỏ qua");
		int bry = this.getHeight() - 40;

		if (isInsideRect(x, y, ulx, uly, 50, 50)) {
			this.openMenu();
		} else if (isInsideRect(x, y, brx, bry, 50, 50)) {
			this.submitBets();
		}

	}

	protected final void pointerDragged(int x, int y) {
		super.pointerDragged(x, y);
	}

	/**
	 * Bounds are exclusive, e.g. xpos 0 and width 50 accept x from 1 to 48.
	 */
	private static boolean isInsideRect(int xin, int yin, int xpos, int ypos,
			int width, int height) {
		if (xin > xpos && xin < xpos + width - 1 && yin > ypos
				&& yin < ypos + width - 1) {
			return true;
		}
		return false;
	}

	/**
	 * data[0] names the message; KILL, QUIT and PING match case-sensitively, INFO, RA and CM
	 * ignore case, and others are dropped. Integer.parseInt throws NumberFormatException on a
	 * non-numeric field.
	 */
	public final void onServerMessage(String[] data) {
		int direction;
		if (data[0].equals("KILL")) {
			this.message = "Có người đã đăng nhập nick của bạn";
			this.kicked = true;
			return;
		} else if (data[0].equals("QUIT")) {
			// A QUIT after a KILL keeps the kick message.
			if (!this.kicked) {
				this.message = "Mất kết nối mạng";
				this.disconnected = true;
			}
			return;
		} else if (data[0].equals("PING")) {
			ProtocolSender.sendPing();
			return;
		} else if (data[0].equalsIgnoreCase("INFO")) {
			// Overwrites both balance and snapshot with the server value.
			this.credits = Integer.parseInt(data[1]);
			this.savedCredits = this.credits;
			return;
		} else if (data[0].equalsIgnoreCase("RA")) {
			// An RA message fills the A result unless A is parked at item 0. In that case it
			// fills B, which becomes A once the ring stops on item 0. targetItemA starts at -1, so the
			// first RA always goes to A.
			if (this.targetItemA == 0) {
				this.resultB = Integer.parseInt(data[1]);
				this.targetItemB = Integer.parseInt(data[2]);
				// The sent item is shifted up by one and wraps: a sent 3 becomes 4, and a sent 8
				// becomes 0. After the shift, item 0 is the one that chains into a second run.
				if (this.targetItemB == 0) {
					this.targetItemB = 1;
				} else if (this.targetItemB == 1) {
					this.targetItemB = 2;
				} else if (this.targetItemB == 2) {
					this.targetItemB = 3;
				} else if (this.targetItemB == 3) {
					this.targetItemB = 4;
				} else if (this.targetItemB == 4) {
					this.targetItemB = 5;
				} else if (this.targetItemB == 5) {
					this.targetItemB = 6;
				} else if (this.targetItemB == 6) {
					this.targetItemB = 7;
				} else if (this.targetItemB == 7) {
					this.targetItemB = 8;
				} else if (this.targetItemB == 8) {
					this.targetItemB = 0;
				}
				// Direction 0 sets reverse; any other value clears it.
				direction = Integer.parseInt(data[3]);
				if (direction != 0) {
					this.reverseB = false;
				} else {
					this.reverseB = true;
				}

			} else {
				// Same shift and direction rule as the B branch, applied to the A fields.
				this.resultA = Integer.parseInt(data[1]);
				this.targetItemA = Integer.parseInt(data[2]);
				if (this.targetItemA == 0) {
					this.targetItemA = 1;
				} else if (this.targetItemA == 1) {
					this.targetItemA = 2;
				} else if (this.targetItemA == 2) {
					this.targetItemA = 3;
				} else if (this.targetItemA == 3) {
					this.targetItemA = 4;
				} else if (this.targetItemA == 4) {
					this.targetItemA = 5;
				} else if (this.targetItemA == 5) {
					this.targetItemA = 6;
				} else if (this.targetItemA == 6) {
					this.targetItemA = 7;
				} else if (this.targetItemA == 7) {
					this.targetItemA = 8;
				} else if (this.targetItemA == 8) {
					this.targetItemA = 0;
				}
				direction = Integer.parseInt(data[3]);
				if (direction != 0) {
					this.reverseA = false;
				} else {
					this.reverseA = true;
				}
			}
		} else if (data[0].equalsIgnoreCase("CM")) {
			// Kept until the next stop on a non-zero item, where it becomes pendingWin.
			this.bonusWin = Integer.parseInt(data[1]);
		}

	}
}
