/*
 * Scrolling text overlay driven by onUpdate while visible. Mode 2 moves the text upward by speed
 * on each update. Other modes move it leftward, wrap it back to resetX once it has fully left, and
 * hide it after the second wrap.
 */
package main;

import javax.microedition.lcdui.Graphics;

public final class ScrollText extends TimedOverlay {
    private int mode;
    private String text;
    private int x;
    private int y;
    private int speed;
    private int resetX;
    private int color;
    private int loops;

    public ScrollText(int mode, int color) {
        this.text = "";
        this.mode = mode;
        this.color = color;
    }

    public final void configure(String string, int speed, int x, int y) {
        // A null string keeps the previous text, and loops is reset so reconfigured text again
        // gets two wraps.
        if (string != null) {
            this.text = string;
        }
        this.speed = speed;
        this.x = x;
        this.y = y;
        this.loops = 0;
    }

    public final void setResetX(int resetX) {
        this.resetX = resetX;
    }

    public final void setWhite(int color) {
        this.color = -1;
    }

    public final void draw(Graphics graphics) {
        FontRenderer.drawText(graphics, this.text, -16777216, this.color, this.x, this.y);
    }

    public final void onUpdate() {
        if (this.visible) {
            if (this.mode == 2) {
                // Vertical mode has no wrap or loop limit.
                this.y -= this.speed;
            } else {
                this.x -= this.speed;
                // The text wraps only once it is fully past the left edge: with speed 2, x 0 and a
                // 40-pixel text, the 21st update reaches x -42, below -40.
                if (this.x < -FontRenderer.measureText(this.text)) {
                    this.x = this.resetX;
                    ++this.loops;
                    if (this.loops == 2) {
                        this.visible = false;
                    }
                }
            }
        }
    }

    public final void onExpire() {
    }
}
