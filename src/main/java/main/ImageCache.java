/*
 * Keeps one lazily built set of shared images and widgets for a given screen size. getInstance
 * hands back the same cache until a call passes a different width or height; it then builds a new
 * empty cache, so every image is loaded again for the new size. Each image getter loads its
 * resource on its first call and returns that same object afterwards. A load that throws
 * IOException leaves its field null, so the next call tries again. The create methods build new
 * widgets on every call.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The images and widgets every screen shares, loaded once for the screen size.
 */
public final class ImageCache {
    /**
     * The single cache, replaced by getInstance whenever the requested size differs from the one
     * it was built for.
     */
    private static ImageCache instance;
    private final int width;
    private final int height;
    private SubMenu style;
    private Image loading;
    private Image darkBg;
    private Image topBar;
    private Image bottomBar;
    private Image card;
    private Image frameImage;
    private Image button;

    private ImageCache(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static ImageCache getInstance(int width, int height) {
        // A new size drops every image cached so far, including the bars tiled to the old width.
        if (instance == null || instance.width != width || instance.height != height) {
            instance = new ImageCache(width, height);
        }
        return instance;
    }

    public SubMenu getStyle() {
        if (style == null) {
            style = new SubMenu();
        }
        return style;
    }

    public Image getLoading() throws IOException {
        if (loading == null) {
            loading = Util.loadImage("loading.png");
        }
        return loading;
    }

    public Image getDarkBg() throws IOException {
        if (darkBg == null) {
            darkBg = Util.loadImage("dark_bg.png");
        }
        return darkBg;
    }

    public Image getTopBar() throws IOException {
        if (topBar == null) {
            // With step 1 each output column x takes source column x % pieceWidth: a 4 px piece
            // across 240 px repeats columns 0, 1, 2, 3 sixty times.
            topBar = Util.scaleImage(Util.loadImage("top_bar_piece.png"), 1, width);
        }
        return topBar;
    }

    public Image getBottomBar() throws IOException {
        if (bottomBar == null) {
            bottomBar = Util.scaleImage(Util.loadImage("bottom_bar_piece.png"), 1, width);
        }
        return bottomBar;
    }

    public Image getCard() throws IOException {
        if (card == null) {
            card = Util.loadImage("card.png");
        }
        return card;
    }

    public Image getFrameImage() throws IOException {
        if (frameImage == null) {
            frameImage = Util.loadImage("frame.png");
        }
        return frameImage;
    }

    public Image getButton() throws IOException {
        if (button == null) {
            button = Util.loadImage("avatar_strip.png");
        }
        return button;
    }

    /** A new chat input box, black text on white. */
    public ChatBox createChatBox(boolean multiTap) {
        // Both colours are ARGB with full alpha.
        ChatBox box = new ChatBox(0xFF000000, 0xFFFFFFFF, false, multiTap);
        box.setShowModeLabel(false);
        return box;
    }

    /** One speech bubble for each of the four seats. */
    public LabelButton[] createBubbles() {
        // The array size is fixed at four, one bubble per seat.
        LabelButton[] bubbles = new LabelButton[4];
        for (int i = 0; i < 4; i++) {
            bubbles[i] = new LabelButton();
        }
        return bubbles;
    }
}
