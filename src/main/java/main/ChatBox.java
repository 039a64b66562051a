/*
 * Handles text entry for phone keypads. In multi-tap mode each digit key cycles through a
 * character set chosen by inputMode (0 lower, 1 upper, 2 digits); otherwise QWERTY key codes are
 * looked up in parallel tables. Characters are inserted at cursorPos in text. In password mode,
 * text shows '*' while maskedText keeps the real characters, and the newest multi-tap character
 * stays readable until it is committed. tick must be called regularly: it blinks the cursor and
 * commits a pending multi-tap character after 500 ms. paint records the box geometry that
 * updateScroll and activateIfInside depend on, so no scrolling happens before the first paint.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChatBox {

    /**
     * Lower-case multi-tap sets for keys 1 to 9 and 0 in mode 0. Keys 7 and 9 carry five entries,
     * so their cycle is one press longer.
     */
    private final char[] TEXTBOX_SYM1 = new char[]{'.', '1', '!', '?'};
    private final char[] TEXTBOX_SYM2 = new char[]{'a', 'b', 'c', '2'};
    private final char[] TEXTBOX_SYM3 = new char[]{'d', 'e', 'f', '3'};
    private final char[] TEXTBOX_SYM4 = new char[]{'g', 'h', 'i', '4'};
    private final char[] TEXTBOX_SYM5 = new char[]{'j', 'k', 'l', '5'};
    private final char[] TEXTBOX_SYM6 = new char[]{'m', 'n', 'o', '6'};
    private final char[] TEXTBOX_SYM7 = new char[]{'p', 'q', 'r', 's', '7'};
    private final char[] TEXTBOX_SYM8 = new char[]{'t', 'u', 'v', '8'};
    private final char[] TEXTBOX_SYM9 = new char[]{'w', 'x', 'y', 'z', '9'};
    private final char[] TEXTBOX_SYM0 = new char[]{' ', '0'};
    /**
     * Upper-case sets for mode 1. Key 1 orders its symbols differently from the mode 0 set.
     */
    private final char[] TEXTBOX_UPPERSYM1 = new char[]{'.', '?', '!', '1'};
    private final char[] TEXTBOX_UPPERSYM2 = new char[]{'A', 'B', 'C', '2'};
    private final char[] TEXTBOX_UPPERSYM3 = new char[]{'D', 'E', 'F', '3'};
    private final char[] TEXTBOX_UPPERSYM4 = new char[]{'G', 'H', 'I', '4'};
    private final char[] TEXTBOX_UPPERSYM5 = new char[]{'J', 'K', 'L', '5'};
    private final char[] TEXTBOX_UPPERSYM6 = new char[]{'M', 'N', 'O', '6'};
    private final char[] TEXTBOX_UPPERSYM7 = new char[]{'P', 'Q', 'R', 'S', '7'};
    private final char[] TEXTBOX_UPPERSYM8 = new char[]{'T', 'U', 'V', '8'};
    private final char[] TEXTBOX_UPPERSYM9 = new char[]{'W', 'X', 'Y', 'Z', '9'};
    private final char[] TEXTBOX_UPPERSYM0 = new char[]{' ', '0'};
    /**
     * Mode 2 sets hold one digit each, so repeated presses keep replacing the character with the
     * same digit.
     */
    private final char[] TEXTBOX_1 = new char[]{'1'};
    private final char[] TEXTBOX_2 = new char[]{'2'};
    private final char[] TEXTBOX_3 = new char[]{'3'};
    private final char[] TEXTBOX_4 = new char[]{'4'};
    private final char[] TEXTBOX_5 = new char[]{'5'};
    private final char[] TEXTBOX_6 = new char[]{'6'};
    private final char[] TEXTBOX_7 = new char[]{'7'};
    private final char[] TEXTBOX_8 = new char[]{'8'};
    private final char[] TEXTBOX_9 = new char[]{'9'};
    private final char[] TEXTBOX_0 = new char[]{'0'};
    private char[] TEXTBOX_SYMSTRING;
    private int[] TEXTBOX_SYMS_CODE;
    private int[] TEXTBOX_NUM_CODE;
    private String[] TEXTBOX_NUM_STRING;
    private boolean enabled;
    private boolean multiTap;
    private boolean passwordMode;
    private boolean showModeLabel;
    private int inputMode;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * The displayed string. BaseCanvas reads it directly to send chat, so in password mode it
     * holds asterisks.
     */
    StringBuffer text = new StringBuffer();
    /**
     * Real characters in password mode, kept index for index with text; it is only created when
     * passwordMode is set.
     */
    StringBuffer maskedText;
    /**
     * Starts at a value no key code matches, so the first press always begins a new character.
     */
    private int lastKey = Integer.MIN_VALUE;
    private int repeatCount = 0;
    private int cursorHeight = 17;
    /**
     * Insertion point into text, from 0 to text.length().
     */
    private int cursorPos = 0;
    /**
     * Pixel width of text up to the cursor, capped by updateScroll to the visible width; paint
     * draws the cursor at this offset.
     */
    private int textWidth = 0;
    private long blinkInterval = 500L;
    private long lastBlinkTime = 0L;
    private long lastKeyTime = 0L;
    private long multiTapTimeout = 500L;
    /**
     * True when no multi-tap character is pending. While false, the character just before the
     * cursor may still be replaced by the next press of the same key.
     */
    private boolean startNewChar = true;
    private boolean cursorVisible = true;
    private String[] modeLabels = new String[]{"abc", "ABC", "123"};
    private char[] currentKeyChars;
    private int modeLabelWidth;
    private boolean scrolled;
    /**
     * Number of leading characters hidden when the text is wider than the box.
     */
    private int scrollOffset;

    /**
     * Multi-tap boxes show the mode label from the start; other boxes show it only after
     * setShowModeLabel.
     */
    public ChatBox(int color, int colorAlpha, boolean passwordMode, boolean multiTap) {
        this.TEXTBOX_SYMSTRING = new char[]{'q', 'w', 'e', 'r', 't', 'y', 'u', 'i', 'o', 'p', 'a', 's', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'z', 'x', 'c', 'v', 'b', 'n', 'm', ',', '.', ' ', '@', '?', '"', '(', ')', '1', '2', '3', '*', '+', '=', '4', '5', '6', '#', '-', '7', '8', '9', '0', ';', ':', '!', 'Q', 'W', 'E', 'R', 'T', 'Y', 'U', 'I', 'O', 'P', 'A', 'S', 'D', 'F', 'G', 'H', 'J', 'K', 'L', 'Z', 'X', 'C', 'V', 'B', 'N', 'M'};
        // key codes of a QWERTY keypad, matching TEXTBOX_SYMSTRING index by index
        this.TEXTBOX_SYMS_CODE = new int[]{113, 119, 101, 114, 116, 121, 117, 105, 111, 112, 97, 115, 100, 102, 103, 104, 106, 107, 108, 122, 120, 99, 118, 98, 110, 109, 44, 46, 32, 64, 63, 34, 40, 41, 49, 50, 51, 42, 43, 61, 52, 53, 54, 35, 45, 55, 56, 57, 48, 59, 58, 33, 81, 87, 69, 82, 84, 89, 85, 73, 79, 80, 65, 83, 68, 70, 71, 72, 74, 75, 76, 90, 88, 67, 86, 66, 78, 77};
        // QWERTY keys that stand for the digits 0-9 in numeric mode
        this.TEXTBOX_NUM_CODE = new int[]{109, 114, 116, 121, 102, 103, 104, 118, 98, 110};
        this.TEXTBOX_NUM_STRING = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        this.multiTap = multiTap;
        this.enabled = true;
        this.passwordMode = passwordMode;
        if (this.multiTap) {
            this.showModeLabel = true;
        }

        if (passwordMode) {
            this.maskedText = new StringBuffer();
        }

        this.modeLabelWidth = 42;
    }

    public final void setMode(int mode) {
        this.inputMode = mode;
    }

    public final void setShowModeLabel(boolean show) {
        this.showModeLabel = show;
    }

    /**
     * The cursor jumps to the end of the text whichever way the flag is set.
     */
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        this.cursorPos = this.text.length();
        this.updateScroll();
    }

    /**
     * In password mode each character becomes one '*' in text and goes unchanged into maskedText:
     * "ab" gives text "**", maskedText "ab" and cursor 2.
     */
    public final void setText(String value) {
        if (!this.passwordMode) {
            this.text.setLength(0);
            this.text.append(value);
            this.cursorPos = this.text.length();
            this.updateScroll();
        } else {
            this.text.setLength(0);
            this.maskedText.setLength(0);

            for (int i = 0; i < value.length(); ++i) {
                this.text.append("*");
                this.maskedText.append(value.charAt(i));
            }
            this.cursorPos = this.text.length();
            this.updateScroll();
        }
    }

    /**
     * Multi-tap is on only when value is strictly below threshold: (3, 5) turns it on and (5, 5)
     * turns it off.
     */
    public final void setMultiTap(int value, int threshold) {
        if (value < threshold) {
            this.multiTap = true;
        } else {
            this.multiTap = false;
        }
    }

    /**
     * Removes the character before the cursor from text, and in password mode from maskedText at
     * the same index. At cursor 0 nothing is removed.
     */
    public final void backspace() {
        if (this.enabled) {
            if (this.text.length() > 0 && this.cursorPos > 0) {
                --this.cursorPos;
                this.text.deleteCharAt(this.cursorPos);
                this.updateScroll();
                if (this.passwordMode) {
                    this.maskedText.deleteCharAt(this.cursorPos);
                    this.updateScroll();
                }
            }

            if (!this.multiTap) {
                this.updateScroll();
            }
        }

    }

    /**
     * Cycles 0, 1, 2 and back to 0, matching the three modeLabels.
     */
    public final void nextMode() {
        this.inputMode = ++this.inputMode % 3;
    }

    public final void onKey(int keyCode) {
        if (this.enabled) {
            if (!this.multiTap) {
                // Mode 2 accepts only the numeric key table and other modes only the full table. A
                // key found in neither is ignored, and each match inserts exactly one character
                // and leaves nothing pending.
                if (this.inputMode != 2) {
                    for (int i = 0; i < this.TEXTBOX_SYMS_CODE.length; ++i) {
                        if (keyCode == this.TEXTBOX_SYMS_CODE[i]) {
                            this.startNewChar = true;
                            if (this.passwordMode) {
                                this.text.insert(this.cursorPos, '*');
                                this.maskedText.insert(this.cursorPos, this.TEXTBOX_SYMSTRING[i]);
                            } else {
                                this.text.insert(this.cursorPos, this.TEXTBOX_SYMSTRING[i]);
                            }

                            ++this.cursorPos;
                            this.updateScroll();
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < this.TEXTBOX_NUM_CODE.length; ++i) {
                        if (keyCode == this.TEXTBOX_NUM_CODE[i]) {
                            this.startNewChar = true;
                            if (this.passwordMode) {
                                this.text.insert(this.cursorPos, '*');
                                this.maskedText.insert(this.cursorPos, this.TEXTBOX_NUM_STRING[i]);
                            } else {
                                this.text.insert(this.cursorPos, this.TEXTBOX_NUM_STRING[i]);
                            }

                            ++this.cursorPos;
                            this.updateScroll();
                            break;
                        }
                    }
                }
            } else {
                // multi-tap: repeated presses of the same key cycle through its characters
                if (this.startNewChar || keyCode != this.lastKey) {
                    // A press after a commit or of a different key starts at index 0. A non-digit
                    // key also ends up here, so it commits any pending character without inserting
                    // one.
                    this.startNewChar = true;
                    this.lastKey = keyCode;
                    this.repeatCount = 0;
                } else {
                    ++this.repeatCount;
                }

                switch(keyCode) {
                    case Canvas.KEY_NUM0:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM0 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM0 : this.TEXTBOX_0);
                        break;
                    case Canvas.KEY_NUM1:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM1 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM1 : this.TEXTBOX_1);
                        break;
                    case Canvas.KEY_NUM2:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM2 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM2 : this.TEXTBOX_2);
                        break;
                    case Canvas.KEY_NUM3:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM3 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM3 : this.TEXTBOX_3);
                        break;
                    case Canvas.KEY_NUM4:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM4 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM4 : this.TEXTBOX_4);
                        break;
                    case Canvas.KEY_NUM5:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM5 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM5 : this.TEXTBOX_5);
                        break;
                    case Canvas.KEY_NUM6:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM6 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM6 : this.TEXTBOX_6);
                        break;
                    case Canvas.KEY_NUM7:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM7 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM7 : this.TEXTBOX_7);
                        break;
                    case Canvas.KEY_NUM8:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM8 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM8 : this.TEXTBOX_8);
                        break;
                    case Canvas.KEY_NUM9:
                        this.currentKeyChars = this.inputMode == 0 ? this.TEXTBOX_SYM9 : (this.inputMode == 1 ? this.TEXTBOX_UPPERSYM9 : this.TEXTBOX_9);
                        break;
                    default:
                        this.currentKeyChars = null;
                }

                if (this.currentKeyChars != null) {
                    // Wrapping subtracts the set length once. Five quick presses of key 2 in mode
                    // 0 give a, b, c, 2 and then a again.
                    if (this.repeatCount >= this.currentKeyChars.length) {
                        this.repeatCount -= this.currentKeyChars.length;
                    }

                    // In password mode, maskLast runs before cursorPos moves, so it hides the
                    // previous character while the new one stays visible. lastKeyTime restarts the
                    // 500 ms commit timeout.
                    if (this.startNewChar) {
                        this.text.insert(this.cursorPos, this.currentKeyChars[this.repeatCount]);
                        if (this.passwordMode) {
                            this.maskLast();
                            this.maskedText.insert(this.cursorPos, this.currentKeyChars[this.repeatCount]);
                        }

                        ++this.cursorPos;
                        this.updateScroll();
                        this.lastKeyTime = System.currentTimeMillis();
                        this.startNewChar = false;
                    } else if (this.cursorPos > 0) {
                        this.text.setCharAt(this.cursorPos - 1, this.currentKeyChars[this.repeatCount]);
                        if (this.passwordMode) {
                            this.maskedText.setCharAt(this.cursorPos - 1, this.currentKeyChars[this.repeatCount]);
                        }

                        this.updateScroll();
                        this.lastKeyTime = System.currentTimeMillis();
                        this.startNewChar = false;
                    }
                }
            }
        }

    }

    /**
     * Uses a 10-pixel margin around the last painted box: with x 10 and width 220, px must lie
     * strictly between 0 and 240.
     */
    public final void activateIfInside(int px, int py) {
        if (this.x - 10 < px && px < this.x + this.width + 10 && this.y - 10 < py && py < this.y + this.height + 10) {
            this.enabled = true;
        }

    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Measures text up to the cursor. When a mode label is shown, 62 pixels are reserved. With
     * width 220, the label shown and text 200 pixels wide, available is 158; if "a" measures 8
     * pixels, 5 characters are hidden and the cursor is pinned at 158. Once the text fits again,
     * the offset drops to 0 and scrolling ends.
     */
    private void updateScroll() {
        this.textWidth = FontRenderer.measureString(this.text.toString(), 0, this.cursorPos);
        int available = this.showModeLabel ? this.width - this.modeLabelWidth - 20 : this.width;
        if (this.width != 0) {
            if (this.textWidth > available) {
                this.scrolled = true;
                this.scrollOffset = (this.textWidth - available) / FontRenderer.measureText("a");
                this.textWidth = available;
            } else if (this.scrolled) {
                this.scrollOffset = (this.textWidth - available) / FontRenderer.measureText("a");
                if (this.scrollOffset <= 0) {
                    this.scrollOffset = 0;
                    this.scrolled = false;
                }
            }

        }
    }

    /**
     * Moving also commits a pending multi-tap character, so the next press starts a new one. In
     * password mode it is masked first, as the timeout in tick would have done.
     */
    public final void moveLeft() {
        if (this.enabled) {
            if (this.cursorPos > 0) {
                if (this.passwordMode && !this.startNewChar) {
                    this.maskLast();
                }
                --this.cursorPos;
                this.updateScroll();
                this.startNewChar = true;
            }

        }
    }

    /**
     * With a character pending, the cursor already sits after it, so this press only commits it
     * (masking it in password mode). A second press moves the cursor.
     */
    public final void moveRight() {
        if (this.enabled) {
            if (this.cursorPos < this.text.length()) {
                if (this.startNewChar) {
                    ++this.cursorPos;
                } else if (this.passwordMode) {
                    this.maskLast();
                }

                this.updateScroll();
                this.startNewChar = true;
            }

        }
    }

    /**
     * The height argument is ignored and the box is always 20 pixels high. The mode label is drawn
     * only while enabled. Text starts 5 pixels in, from the first visible character when scrolled.
     * The cursor line shows only when the blink is on, no multi-tap character is pending, and the
     * box is enabled.
     */
    public final void paint(Graphics g, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = 20;
        int boxHeight = 20;
        g.setColor(255, 255, 255);
        g.fillRoundRect(x - 1, y - 1, width - 8, boxHeight + 2, 7, 7);
        g.setColor(50, 25, 25);
        g.fillRoundRect(x, y, width - 10, boxHeight, 7, 7);
        if (this.showModeLabel) {
            if (this.enabled) {
                g.setColor(255, 0, 0);
                g.fillRect(x + width - this.modeLabelWidth, y + 1, 31, boxHeight - 2);
                FontRenderer.drawText(g, this.modeLabels[this.inputMode], 0xFF000000, 0xFFFFFFFF, x + width - 40, y + 1);
            }
        }

        x += 5;
        if (this.scrolled) {
            FontRenderer.drawTextAt(g, this.text.toString(), this.scrollOffset, this.text.length() - this.scrollOffset, 0xFF000000, 0xFFFFFFFF, x, y);
        } else {
            FontRenderer.drawText(g, this.text.toString(), 0xFF000000, 0xFFFFFFFF, x, y);
        }

        if (this.cursorVisible && this.startNewChar && this.enabled) {
            g.setColor(16777215);
            g.drawLine(x + this.textWidth, y, x + this.textWidth, y + this.cursorHeight);
        }

    }

    public final void tick() {
        if (this.enabled) {
            long now = System.currentTimeMillis();
            // The cursor toggles every 500 ms, each toggle measured from the previous one.
            if (this.lastBlinkTime + this.blinkInterval < now) {
                this.cursorVisible = !this.cursorVisible;
                this.lastBlinkTime = now;
            }

            // multi-tap timeout: the pending character is committed
            if (!this.startNewChar && this.lastKeyTime + this.multiTapTimeout < now) {
                try {
                    if (this.passwordMode) {
                        this.maskLast();
                    }

                    this.startNewChar = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Hides only the character before the cursor in text; maskedText keeps the real character.
     */
    private void maskLast() {
        if (this.cursorPos != 0) {
            this.text.setCharAt(this.cursorPos - 1, '*');
            this.updateScroll();
        }
    }
}
