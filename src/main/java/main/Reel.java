/*
 * Pairs a background sprite with an item sprite built by the canvas's layerFactory, keeps both at
 * one position and paints the background first so the item shows on top. Only the background
 * sprite takes frame changes.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Reel {

    public Sprite sprite;
    private Sprite itemSprite;
    public int itemId;
    public boolean big;
    public int value;

    public Reel(LuckyCoinCanvas canvas, int itemId, boolean big) {
        sprite = canvas.layerFactory.createBackgroundSprite();
        itemSprite = canvas.layerFactory.createItemSprite(itemId, big);
        this.itemId = itemId;
        this.big = big;
    }

    public final void setPosition(int x, int y) {
        sprite.setPosition(x, y);
        itemSprite.setPosition(x, y);
    }

    public final void setFrame(int frame) {
        sprite.setFrame(frame);
    }

    public final void draw(Graphics g) {
        sprite.paint(g);
        itemSprite.paint(g);
    }
}
