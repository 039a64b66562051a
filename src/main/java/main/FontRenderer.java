/*
 * Renders and measures text with a bitmap font. Strings are first mapped to one byte per character
 * through charTable. Those bytes then drive a single routine that either draws 17-pixel glyph
 * cells from the font atlas or, when given no Graphics, only adds up advance widths. The atlas is
 * read into fontData the first time a draw or measure call finds it null. The one shared
 * pixelBuffer is refilled for each glyph before drawRGB. The public methods differ in how they
 * pick the range, position and colours, and drawWrapped also splits the text at spaces and line
 * breaks to fit a width.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class FontRenderer
{
    /**
     * Whole font atlas, laid out in bands of nine 17-by-17 glyph cells, so one pixel row of a band
     * is 9 * 17 = 153 bytes and a band is 9 * 289 = 2601 bytes; a byte of 1 is foreground, 2 is
     * the second colour, and anything else is transparent.
     */
    private static byte[] fontData = null;
    // 17 * 17 = 289, one glyph cell
    private static int pixelBuffer[] = new int[289];
    /**
     * Set in the static block; encode uses it as the code for any character not found, and
     * drawEncoded draws no glyph for that code and just leaves a 3-pixel gap, which is how a space
     * is stored.
     */
    private static final int charCount;
    /**
     * A character's index here is its glyph number in the atlas and its position in charWidths;
     * encode stops at the first match, so a character listed more than once always gets its lowest
     * index.
     */
    private static final char charTable[] =
            {
                    'a', 'Ấ', 'ể', 'l', 'ơ', 'Ú', '2', ':', 'ữ', 'á',
                    'Ầ', 'Ê', 'L', 'ớ', 'Ù', '3', ';', 'Ữ', 'à', 'Ậ',
                    'Ế', 'm', 'ờ', 'Ụ', '4', '{', 'õ', 'ạ', 'Ẩ', 'Ề',
                    'M', 'ợ', 'Ủ', '5', '}', 'Õ', 'ả', 'b', 'Ệ', 'n',
                    'ở', 'ư', '6', '[', 'ỗ', 'A', 'B', 'Ể', 'N', 'Ơ',
                    'ứ', '7', ']', 'Ỗ', 'Á', 'c', 'f', 'o', 'Ớ', 'ừ',
                    '8', '<', 'ỡ', 'À', 'C', 'F', 'ó', 'Ờ', 'ự', '9',
                    '>', 'Ỡ', 'Ạ', 'd', 'g', 'ò', 'Ợ', 'ử', '!', ',',
                    'ĩ', 'Ả', 'D', 'G', 'ọ', 'Ở', 'Ư', '@', '.', 'Ĩ',
                    'ă', 'đ', 'h', 'ỏ', 'p', 'Ứ', '#', '|', 'ỵ', 'ắ',
                    'Đ', 'H', 'O', 'P', 'Ừ', '$', '\\', 'ý', 'ằ', 'e',
                    'i', 'Ó', 'q', 'Ự', '%', '`', 'ỳ', 'ặ', 'é', 'í',
                    'Ò', 'Q', 'Ử', '^', '~', 'ỷ', 'ẳ', 'è', 'ì', 'Ọ',
                    'r', 'v', '&', 'ã', 'ỹ', 'Ă', 'ẹ', 'ị', 'Ỏ', 'R',
                    'V', '*', 'Ã', 'Ỵ', 'Ắ', 'ẻ', 'ỉ', 'ô', 's', 'w',
                    '(', 'ẵ', 'Ý', 'Ằ', 'E', 'I', 'ố', 'S', 'W', ')',
                    'Ẵ', 'Ỳ', 'Ặ', 'É', 'Í', 'ồ', 't', 'x', '-', 'ẫ',
                    'Ỷ', 'Ẳ', 'È', 'Ì', 'ộ', 'T', 'X', '_', 'Ẫ', 'Ỹ',
                    'â', 'Ẹ', 'Ị', 'ổ', 'u', 'y', '+', 'ẽ', 'È', 'ấ',
                    'Ẻ', 'Ỉ', 'Ô', 'ú', 'Y', '=', 'Ẽ', 'È', 'ầ', 'ê',
                    'j', 'Ố', 'ù', 'z', '\'', 'ễ', 'È', 'ậ', 'ế', 'J',
                    'Ồ', 'ụ', 'Z', '"', 'Ễ', 'È', 'ẩ', 'ề', 'k', 'Ộ',
                    'ủ', '0', '?', 'ũ', 'È', 'Â', 'ệ', 'K', 'Ổ', 'U',
                    '1', '/', 'Ũ', 'È'
            };
    /**
     * Must have exactly one entry per charTable entry, since drawEncoded indexes it with the glyph
     * number.
     */
    private static final int charWidths[] =
            {
                    // advance width in pixels of each character of charTable
                    6, 7, 7, 3, 7, 7, 6, 2, 8, 6,
                    7, 6, 6, 7, 7, 6, 2, 8, 6, 7,
                    7, 9, 7, 7, 7, 4, 7, 6, 7, 6,
                    10, 7, 7, 6, 4, 7, 6, 7, 6, 7,
                    7, 8, 6, 3, 7, 7, 7, 7, 8, 7,
                    8, 6, 3, 7, 7, 5, 5, 7, 7, 8,
                    6, 7, 7, 7, 7, 6, 7, 7, 8, 6,
                    7, 7, 7, 7, 7, 7, 7, 8, 3, 3,
                    5, 7, 7, 7, 7, 7, 8, 15, 3, 5,
                    6, 8, 7, 7, 7, 8, 9, 2, 7, 6,
                    8, 7, 7, 7, 8, 6, 6, 6, 6, 6,
                    3, 7, 7, 8, 10, 3, 6, 6, 6, 3,
                    7, 7, 8, 6, 9, 6, 6, 6, 3, 7,
                    5, 6, 10, 6, 6, 7, 6, 3, 7, 7,
                    7, 6, 7, 7, 7, 6, 3, 7, 5, 9,
                    4, 7, 7, 7, 6, 3, 7, 7, 9, 4,
                    7, 7, 7, 6, 3, 7, 4, 6, 6, 6,
                    7, 7, 6, 3, 7, 7, 7, 7, 7, 7,
                    6, 6, 3, 7, 7, 6, 6, 6, 0, 7,
                    6, 3, 7, 7, 7, 7, 6, 0, 6, 6,
                    4, 7, 7, 6, 2, 6, 0, 6, 7, 5,
                    7, 7, 8, 4, 6, 0, 7, 6, 6, 7,
                    7, 6, 5, 7, 0, 7, 6, 7, 7, 7,
                    5, 6, 7, 0
            };

    /**
     * Sizes fontData from available() and fills it with readFully, so the whole atlas is held in
     * memory; an IOException is dropped and leaves fontData as it was allocated.
     */
    private static final void loadFont() {
        InputStream is = null;
        is = FontRenderer.class.getResourceAsStream("PipoFonts.pipo");
        try {
            fontData = new byte[is.available()];
            new DataInputStream(is).readFully(fontData);
            is.close();
        }
        catch (IOException e) {}

        Runtime.getRuntime().gc();
    }

    /**
     * Passing a null Graphics makes drawEncoded skip pixel filling and drawing while still summing
     * advance widths, so the result matches what a draw of the same range returns.
     */
    private static int measureEncoded(final byte[] encoded, final int start, final int count)
    {
        return drawEncoded(null, 0, 0, encoded, 0, 0, start, count);
    }

    /**
     * Walks encoded from begin for count bytes, placing each glyph at x plus the running width and
     * at y minus 2, and returns the running width; a line break resets that width, so the result
     * is the width of the last line only. For example, 'a' followed by a space gives 6 + 3 = 9.
     */
    private static int drawEncoded(final Graphics g, int x, int y, final byte[] encoded, final int color, final int colorAlpha, final int begin, final int count)
    {
        int measureWidth = 0;
        int end = begin + count;
        if (fontData == null)
        {
            loadFont();
        }
        for (int i = begin; i < end; ++i)
        {
            // Byte 127 is the line-break code written by encode; the next glyph goes back to x, 17
            // pixels lower.
            if (encoded[i] == 127)
            {
                // next line;
                measureWidth = 0;
                y += 17;
            }
            else
            {
                int spacing = 3; //default for spacing character
                // Undoes encode's offset: a byte of -127 becomes glyph 0, and the blank code 107
                // becomes charCount, 234.
                final int character = encoded[i] + 127;
                if (character != charCount)
                {
                    // Index of the cell's top pixel row: band (character / 9) times 2601 plus
                    // column (character % 9) times 17; glyph 10, for instance, sits in band 1,
                    // column 1, at 2601 + 17 = 2618.
                    int fStartIndex = ((character / 9) * 9 * 289) + ((character % 9) * 17);
                    if (g != null)
                    {
                        //draw to RGB buffer
                        for (int r = 0; r < 17; r++)
                        {
                            for (int c = 0; c < 17; c++)
                            {
                                // Pixel code 1 takes color and 2 takes colorAlpha; anything else
                                // becomes 0, which has zero alpha and so stays transparent because
                                // drawRGB is told to process alpha.
                                switch (fontData[fStartIndex + c])
                                {
                                    case 1:
                                        pixelBuffer[r * 17 + c] = color;
                                        break;
                                    case 2:
                                        pixelBuffer[r * 17 + c] = colorAlpha;
                                        break;
                                    default:
                                        pixelBuffer[r * 17 + c] = 0x000000;
                                        break;
                                }
                            }
                            // Steps down one pixel row of the atlas, which is nine cells wide.
                            fStartIndex += 9 * 17;
                        }
                    }
                    // The width comes from the table even when only measuring, so measuring and
                    // drawing advance identically.
                    spacing = charWidths[character];
                    if (g != null)
                    {
                        //draw buffer, clipped: drawRGB may throw for a cell that crosses the clip
                        int dx = x + measureWidth, dy = y - 2;
                        // Intersects the 17-by-17 cell with the current clip; a cell at dy 25
                        // under a clip starting at y 30 gets cy 30, and drawing starts 5 rows into
                        // the buffer, at offset (30 - 25) * 17 = 85.
                        int cx = Math.max(dx, g.getClipX()), cy = Math.max(dy, g.getClipY());
                        int cw = Math.min(dx + 17, g.getClipX() + g.getClipWidth()) - cx;
                        int ch = Math.min(dy + 17, g.getClipY() + g.getClipHeight()) - cy;
                        // A cell wholly outside the clip yields a zero or negative size and is
                        // skipped.
                        if (cw > 0 && ch > 0)
                        {
                            g.drawRGB(pixelBuffer, (cy - dy) * 17 + (cx - dx), 17, cx, cy, cw, ch, true);
                        }
                    }
                }
                // Spaces and characters missing from charTable still advance by the default 3.
                measureWidth += spacing;
            }
        }
        return measureWidth;
    }

    //----------------------
    //draw word wrapping
    public static int drawWrapped(Graphics g, int x, int y, final String str, final int color, final int colorAlpha, final int begin, int count, final int requiredWidth)
    {
        // Lays out characters 0 to count - 1 in segments that end before each space or line break.
        // A segment is drawn at the running offset integralLen if it still fits requiredWidth, and
        // otherwise on the next line at x. The method returns integralLen, which the
        // trailing-segment block sets to 0 when that last segment fits on its line.
        byte[] encoded = encode(str);
        int integralLen = 0, widthEstimate = 0;
        // anchor is the index of the last character already consumed, so each segment starts at
        // anchor + 1; -1 makes the first segment start at 0.
        int anchor = -1, nChars = 0;
        // begin and color are not used: layout starts at the first character and text is drawn black
        int end = count;
        if (fontData == null)
        {
            loadFont();
        }
        for (int pos = 0; pos < end; ++pos)
        {
            if ((encoded[pos] == charCount - 127) || (encoded[pos] == 127)) //is spacing or line break
            {
                // After a space, anchor was left on the character before it, so this segment
                // begins with that space and its 3-pixel gap; after a line break, anchor was moved
                // onto the break, so the segment skips it. For "ab cd", the space at 2 closes "ab"
                // (0 to 1, 6 + 7 = 13 wide), and the next segment starts at index 2 with " cd".
                int nextAnc = anchor + 1;
                anchor = pos - 1;
                nChars = anchor - nextAnc + 1;
                widthEstimate = measureEncoded(encoded, nextAnc, nChars);

                // The width tested includes the segment's leading space, so a word that would fit
                // only without that space still wraps.
                if (integralLen + widthEstimate <= requiredWidth) //fit
                {
                    drawEncoded(g, x + integralLen, y, encoded, 0xff000000, colorAlpha, nextAnc, nChars);
                    if (encoded[pos] == charCount - 127) //is spacing
                    {
                        integralLen += widthEstimate;
                    }
                    else //is line break
                    {
                        integralLen = 0;
                        y += 17;
                        // Moves anchor onto the line break so the next segment starts after it
                        // rather than with it.
                        anchor++;
                    }
                }
                else //new line
                {
                    // A segment moved to a new line drops its leading separator, so the line
                    // starts flush at x. A segment that already starts the line has none and
                    // stays where it is.
                    if (integralLen > 0)
                    {
                        y += 17;
                        nextAnc++;
                    }
                    // Recounted because nextAnc may have stepped past the separator.
                    nChars = anchor - nextAnc + 1;
                    drawEncoded(g, x, y, encoded, 0xff000000, colorAlpha, nextAnc, nChars);
                    // The segment now starts the line, so the running width restarts from its
                    // measured width.
                    integralLen = widthEstimate;
                    // A line break that closes an overflowing segment still needs its own line
                    // advance after the segment is drawn on the new line.
                    if (encoded[pos] == 127) //is line break
                    {
                        integralLen = 0;
                        y += 17;
                        anchor++;
                    }
                }
            }
        }
        //XU LY CHUOI SAU CUNG
        if (end > 0 && encoded[end - 1] != charCount - 127)
        {
            // Handles text left after the last separator. Text ending in a space has nothing left
            // and skips this block.
            int nextAnc = anchor + 1;
            // The characters after the last separator form one more segment ending at end - 1,
            // placed with the same fit test as in the loop.
            anchor = end - 1;
            nChars = anchor - nextAnc + 1;
            widthEstimate = measureEncoded(encoded, nextAnc, nChars);
            if (integralLen + widthEstimate <= requiredWidth) //fit
            {
                drawEncoded(g, x + integralLen, y, encoded, 0xff000000, colorAlpha, nextAnc, nChars);
                // Resetting to 0 makes the method return 0 when the text ends on a line it fitted
                // on.
                integralLen = 0;
            }
            else //new line
            {
                if (integralLen > 0)
                {
                    y += 17;
                    nextAnc++;
                }
                nChars = anchor - nextAnc + 1;
                drawEncoded(g, x, y, encoded, 0xff000000, colorAlpha, nextAnc, nChars);
                // Here the return value is the width of the segment carried to the new line.
                integralLen = widthEstimate;
            }
        }

        return integralLen;
    }

    /**
     * Maps '\n' to 127 and any other char to its first index in charTable minus 127, giving -127
     * to 106 for table characters and 107 for every char not in the table; there is exactly one
     * byte per char, so string indexes and byte indexes line up.
     */
    private static byte[] encode(String word)
    {
        int len = word.length();
        byte returnByte[] = new byte[len];
        for (int i = 0; i < len; ++i)
        {
            // check code break
            if (word.charAt(i) == '\n')
            {
                // next line;
                returnByte[i] = 127;
            }
            else
            {
                int index = i;
                char c = word.charAt(i);
                int j = 0;
                for (; j < charCount; ++j)
                {
                    if (c == charTable[j])
                    {
                        break;
                    }
                }
                // The offset keeps all 235 codes, 0 to 234, inside a signed byte: 'a' at index 0
                // becomes -127.
                returnByte[index] = (byte)(j - 127);
            }
        }
        return returnByte;
    }

    /**
     * Centres horizontally only: the width is halved with integer division, so text 41 pixels wide
     * starts at cx - 20; cy is used as the y unchanged, and with line breaks only the last line's
     * width counts.
     */
    public static void drawCentered(final Graphics g, final String StringSource, final int color, final int colorAlpha, final int cx, final int cy)
    {
        byte[] encoded = encode(StringSource);
        final int len = StringSource.length();
        final int begin = 0;
        final int count = len;
        int textWidth = measureEncoded(encoded, begin, count);
        drawEncoded(g, cx - textWidth / 2, cy, encoded, color, colorAlpha, begin, count);
    }

    public static void drawText(final Graphics g, final String strSource, final int color, final int colorAlpha, final int x, final int y)
    {
        //convert source string to byte array
        byte encodedByte[] = encode(strSource);
        int begin = 0;
        int len = strSource.length();
        int count = len;
        // Draws the whole string at x, y and discards the returned width.
        drawEncoded(g, x, y, encodedByte, color, colorAlpha, begin, count);
    }

    /**
     * color and colorAlpha are not used. Text is drawn from begin for count characters in
     * fixed black and white.
     */
    public static int drawTextAt(final Graphics g, final String src, int begin, final int count, int color, final int colorAlpha, final int x, final int y)
    {
        byte encodedByte[] = encode(src);
        return drawEncoded(g, x, y, encodedByte, 0xff000000, 0xffffffff, begin, count);
    }

    public static int measureText(String src)
    {
        int begin = 0;
        byte encodedByte[] = encode(src);
        int len = src.length();
        int count = len;
        // Width of the whole string, or of its last line if it contains line breaks.
        return measureEncoded(encodedByte, begin, count);
    }

    public static int measureString(String src, final int start, int length)
    {
        int begin = 0;
        byte encodedByte[] = encode(src);
        int count = length;
        // Measures characters 0 to length - 1 of src; a length beyond the string overruns the
        // encoded array, which has exactly one byte per char.
        return measureEncoded(encodedByte, begin, count);
    }

    static
    {
        // charTable's initializer comes earlier in the class text and runs first, so charCount
        // gets its full length, 234.
        charCount = charTable.length;
    }
}
