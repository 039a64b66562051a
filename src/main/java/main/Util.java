package main;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image loading and drawing helpers, random numbers and SMS sending shared by every screen.
 */
public final class Util {
    private static final Random random = new Random();

    /** Loads an image resource by its bare name ("logo.png"). */
    public static Image loadImage(String name) throws IOException {
        return Image.createImage("/" + name);
    }

    /** Draws cell (col, row) of a sheet of w x h cells with its top-left corner at x, y. */
    public static void drawTile(Graphics g, Image sheet, int x, int y, int col, int row, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, h);
        g.drawImage(sheet, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** An image of one colour, alpha included. */
    public static Image createSolidImage(int argb, int w, int h) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        return Image.createRGBImage(pixels, w, h, true);
    }

    /** Repeats the source across the given width, keeping its height and alpha. */
    public static Image scaleImage(Image source, int step, int width) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] row = new int[w];
        int[] pixels = new int[width * h];
        for (int y = 0; y < h; y++) {
            source.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = row[(x / step) % w];
            }
        }
        return Image.createRGBImage(pixels, width, h, true);
    }

    /** A random int from lo (included) to hi (excluded). */
    public static int nextRandom(int lo, int hi) {
        return lo + random.nextInt(hi - lo);
    }

    /** Sends a text message in the background; getSmsStatus stays -1 until it is done. */
    public static void sendSms(String number, String text) {
        SmsSender sender = SmsSender.getInstance();
        sender.address = number;
        sender.payload = text;
        sender.sentStatus = -1;
        new Thread(sender).start();
    }

    /** -1 while sending, 1 when sent, 0 when it failed. */
    public static int getSmsStatus() {
        return SmsSender.getInstance().sentStatus;
    }
}
