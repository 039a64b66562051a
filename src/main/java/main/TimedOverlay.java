/*
 * Base for overlays shown for a set time. show records the start time and a duration in
 * milliseconds, and tick hides the overlay and calls onExpire once that time has passed. tick then
 * calls onUpdate every time, and paintIfVisible draws only while visible.
 */
package main;

import javax.microedition.lcdui.Graphics;

public abstract class TimedOverlay {
    private long timestamp;
    private long duration;
    public boolean visible;

    public final void show(final int duration) {
        this.timestamp = System.currentTimeMillis();
        this.duration = duration;
        this.visible = true;
    }

    public final void paintIfVisible(final Graphics g) {
        if (this.visible) {
            this.draw(g);
        }
    }

    public abstract void draw(final Graphics g);

    public abstract void onUpdate();

    public abstract void onExpire();

    public final void tick() {
        // Elapsed time must strictly exceed the duration: after show(2000), a tick at 2001 ms
        // hides the overlay. The timestamp is not reset here, so every later tick calls onExpire
        // again until show runs.
        if (System.currentTimeMillis() - this.timestamp > this.duration) {
            this.visible = false;
            this.onExpire();
        }
        this.onUpdate();
    }
}
