/*
 * Draws a white rounded label, 30 pixels high, whose width is the text width plus 10 pixels of
 * padding. The TimedOverlay base runs it, and on expiry the text is blanked.
 */
package main;

import javax.microedition.lcdui.Graphics;

public final class LabelButton extends TimedOverlay {
    private String text;
    private int x;
    private int y;
    private int width;

    public final void setText(String text) {
        this.text = text;
        this.width = FontRenderer.measureText(text) + 10;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final void draw(Graphics g) {
        // The width is recomputed on each draw, so it stays correct even if text changed without
        // setText. With a 40-pixel text, the box is 50 wide and the text starts at x + 5.
        int textWidth = FontRenderer.measureText(this.text);
        this.width = textWidth + 10;
        g.setColor(0xFFFFFF);
        g.fillRoundRect(this.x, this.y, this.width, 30, 17, 17);
        g.setColor(0);
        g.drawRoundRect(this.x, this.y, this.width, 30, 17, 17);
        int textX = this.x + this.width / 2 - textWidth / 2;
        int textY = this.y + 15 - 8;
        FontRenderer.drawText(g, this.text, -16777216, -256, textX, textY);
    }

    public final void onUpdate() {
    }

    public final void onExpire() {
        this.text = "";
    }
}
