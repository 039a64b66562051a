/*
 * Shows a titled popup with one ChatBox text field and an OK label, drawn upward from a given
 * bottom edge. The box is built on the first visible paint, using the stored limit and password
 * flag. Until then, key, tick, clear and set-text calls on it do nothing. The class also holds the
 * static split helper that SocketClient uses to break server messages into tokens.
 */
package main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class InputPopup {
    public boolean visible;
    private String title;
    private ChatBox input;
    private int inputLimit;
    private boolean passwordMode;

    public InputPopup(int inputLimit, boolean passwordMode) {
        this.inputLimit = inputLimit;
        this.passwordMode = passwordMode;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setInputText(String text) {
        if (this.input != null) {
            this.input.setText(text);
        }
    }

    public final void clearInput() {
        if (this.input != null) {
            this.input.backspace();
        }
    }

    /**
     * Showing or hiding the popup empties the text once the box exists.
     */
    public final void setVisible(boolean visible) {
        this.visible = visible;
        if (this.input != null) {
            this.input.setText("");
        }
    }

    public final void paintPopup(Graphics g, int x, int y, int width) {
        if (this.visible) {
            // The input box is created lazily on first paint
            if (this.input == null) {
                this.input = new ChatBox(-1, -16777216, false, this.passwordMode);
                this.input.setMode(this.inputLimit);
            }
            g.setColor(0);
            // y is the bottom edge: the 60-pixel box spans from y-60 to y, with the title at the
            // top and OK 20 pixels above the bottom.
            g.fillRoundRect(x, y - 60, width, 60, 10, 10);
            int textWidth = FontRenderer.measureText(this.title);
            // Centres the title: with width 200 and textWidth 60, it starts at x + 70.
            FontRenderer.drawText(g, this.title, -16777216, -1, x + (width - textWidth >> 1), y - 60);
            this.input.paint(g, x + 10, y - 60 + 20 - 3, width - 10, 20);
            g.setColor(0xFFFFFF);
            FontRenderer.drawCentered(g, "OK", -16777216, -256, x + width / 2, y - 20);
            g.drawRoundRect(x, y - 60, width, 60, 10, 10);
        }
    }

    public final void updateInput() {
        if (this.visible && this.input != null) {
            this.input.tick();
        }
    }

    public final void handleKey(int keyCode) {
        if (this.visible && this.input != null) {
            this.input.onKey(keyCode);
        }
    }

    public final void resetInput() {
        // Needs at least one visible paint first, because the input box is created there.
        this.input.backspace();
    }

    public final String getInputText() {
        return this.input.text.toString();
    }

    public InputPopup() {
    }

    /**
     * Splits on every delimiter and trims each field except the last. A string with no delimiter
     * returns null rather than a one-element array. Example: "A| b|c" gives ["A", "b", "c"].
     */
    public static String[] split(String str, char delimiter) {
        Vector tokens = new Vector();
        int start = 0;
        int end = str.indexOf(delimiter, start);
        if (end < 0) {
            return null;
        }
        while (end >= 0) {
            tokens.addElement(str.substring(start, end).trim());
            start = end + 1;
            end = str.indexOf(delimiter, start);
        }
        if (tokens.isEmpty()) {
            return null;
        }
        // The last field is the text after the final delimiter, left untrimmed, so "a|" gives
        // ["a", ""].
        tokens.addElement(str.substring(str.lastIndexOf(delimiter) + 1, str.length()));
        String[] result = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); ++i) {
            result[i] = tokens.elementAt(i).toString();
        }
        return result;
    }
}
