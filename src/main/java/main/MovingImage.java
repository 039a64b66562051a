/*
 * Animates one frame of a horizontal strip image that holds 53 equal-width frames, tracking a
 * position, a current frame and an integer state. moveTo sets state 3, and step then advances the
 * position over at most three ticks before setting state 1. changeLevel clamps state into 0 to 2
 * and shifts y by 10 pixels per level. draw renders the current frame at the current position.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MovingImage {
    private Image image;
    protected boolean lockedByEat;
    protected int eatPosition;
    protected int eatRow;
    private int state;
    private int x;
    private int y;
    private int frame;
    private int frameWidth;
    private int imageHeight;
    private int steps;
    private int dx;
    private int dy;
    private int stepCount;
    private int fixedFrame;

    public MovingImage(int frame, int mode, Image image) {
        // Mode 4 keeps the given frame in fixedFrame for resetFrame and starts on frame 52, the
        // last of the 53. Any other mode uses the frame directly and sets fixedFrame to -1, so
        // resetFrame does nothing.
        if (mode == 4) {
            this.fixedFrame = frame;
            this.frame = 52;
        } else {
            this.frame = frame;
            this.fixedFrame = -1;
        }
        this.image = image;
        this.state = mode;
        this.imageHeight = image.getHeight();
        // Frame width is the truncated width / 53, e.g. a 1060-pixel strip gives 20-pixel frames.
        this.frameWidth = image.getWidth() / 53;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getState() {
        return this.state;
    }

    public final void setIdle(int unused) {
        this.state = 1;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Direction 0 lowers state by one and moves down 10 pixels; direction 1 raises it and moves up
     * 10. At a clamp limit state is pinned and y is left unchanged, and any other direction does
     * nothing.
     */
    public final void changeLevel(int direction) {
        if (direction == 0) {
            --this.state;
            if (this.state < 0) {
                this.state = 0;
            } else {
                this.y += 10;
            }
        } else if (direction == 1) {
            ++this.state;
            if (this.state > 2) {
                this.state = 2;
            } else {
                this.y -= 10;
            }
        }
    }

    public final void moveTo(int x, int y, int destX, int destY, int steps) {
        this.dx = destX - x;
        this.dy = destY - y;
        this.steps = steps;
        // Steps are capped at 3; with steps 0 the first step call finishes at once without
        // dividing.
        if (steps > 3) {
            this.steps = 3;
        }
        this.x = x;
        this.y = y;
        this.stepCount = 0;
        this.state = 3;
    }

    /**
     * Each call moves by dx / steps and dy / steps with integer division, so the end can fall
     * short: dx 100 over 3 steps moves 33 each time and stops 1 pixel before destX. The fourth
     * call sets state 1, and stepCount keeps counting after that.
     */
    public final void step() {
        if (this.stepCount == this.steps) {
            this.state = 1;
        } else {
            this.x += this.dx / this.steps;
            this.y += this.dy / this.steps;
        }
        ++this.stepCount;
    }

    /**
     * Only mode-4 objects restore their stored frame; others keep whatever setFrame last set.
     */
    public final void resetFrame() {
        if (this.fixedFrame != -1) {
            this.frame = this.fixedFrame;
        }
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final void draw(Graphics graphics) {
        Util.drawTile(graphics, this.image, this.x, this.y, this.frame, 0, this.frameWidth, this.imageHeight);
    }
}
