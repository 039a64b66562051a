/*
 * Builds MIDP tiled layers and sprites from PNG resources loaded through Util.loadImage. Instance
 * methods cache the small LED, item and background images in fields, so repeated sprites share one
 * image, while the static methods load their image again on every call. Every builder catches any
 * failure, prints it and returns null, so callers must handle a null layer or sprite.
 */
package main;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class SpriteFactory {
    private int width;
    private Image itemImage;
    private Image backgroundImage;
    private Image smallLedImage;

    /**
     * Only width is kept; it sets how many tiles createBottomBar lays across.
     */
    public SpriteFactory(int width, int height, int depth) {
        this.width = width;
    }

    public final TiledLayer createBottomBar() {
        try {
            Image image = Util.loadImage("bottom_bar_piece.png");
            // Columns are width divided by tile width, truncated: width 240 with a 16-pixel tile
            // gives 15 columns, and width 250 also gives 15, leaving 10 pixels uncovered. A width
            // smaller than one tile gives 0 columns, which the TiledLayer constructor rejects, so
            // the method returns null.
            TiledLayer tiledLayer = new TiledLayer(this.width / image.getWidth(), 1, image, image.getWidth(), image.getHeight());
            for (int i = 0; i < tiledLayer.getRows(); ++i) {
                for (int j = 0; j < tiledLayer.getColumns(); ++j) {
                    // TiledLayer tile indices start at 1 and 0 means empty, so every cell shows
                    // the image's first tile.
                    tiledLayer.setCell(j, i, 1);
                }
            }
            return tiledLayer;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static TiledLayer createSubMenuBar(int width) {
        try {
            Image image = Util.loadImage("sub_menu_color.png");
            // The column count comes from a fixed 110-pixel span, e.g. a 10-pixel tile gives 11
            // columns.
            TiledLayer tiledLayer = new TiledLayer(110 / image.getWidth(), 1, image, image.getWidth(), image.getHeight());
            for (int i = 0; i < tiledLayer.getRows(); ++i) {
                for (int j = 0; j < tiledLayer.getColumns(); ++j) {
                    tiledLayer.setCell(j, i, 1);
                }
            }
            return tiledLayer;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * A failed load leaves the field null, so the next call tries to load the image again.
     */
    private Image getSmallLedImage() {
        try {
            if (this.smallLedImage == null) {
                this.smallLedImage = Util.loadImage("smallLed.png");
            }
            return this.smallLedImage;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public final Sprite createSmallLedSprite() {
        try {
            // The image is cut into four equal frames. A width not divisible by 4, or a null
            // image, makes construction throw, and the method returns null.
            Sprite sprite = new Sprite(this.getSmallLedImage(), this.getSmallLedImage().getWidth() / 4, this.getSmallLedImage().getHeight());
            sprite.setFrameSequence(new int[]{0, 1, 2, 3});
            return sprite;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static Sprite createBigLedSprite() {
        try {
            Image image = Util.loadImage("bigLed.png");
            // Four equal frames as for the small LED, but the image is loaded anew on each call.
            Sprite sprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
            sprite.setFrameSequence(new int[]{0, 1, 2, 3});
            return sprite;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static TiledLayer createTextBoxLayer(int width) {
        try {
            Image image = Util.loadImage("textBox.png");
            // The image holds three equal tiles: left end, middle and right end.
            int n = image.getWidth() / 3;
            // For example, a 30-pixel image gives 10-pixel tiles, and width 95 gives 9 columns:
            // tile 1, seven of tile 2, then tile 3. With a single column only tile 1 is set.
            TiledLayer tiledLayer = new TiledLayer(width / n, 1, image, n, image.getHeight());
            for (int i = 0; i < tiledLayer.getRows(); ++i) {
                for (int j = 0; j < tiledLayer.getColumns(); ++j) {
                    if (j == 0) {
                        tiledLayer.setCell(j, i, 1);
                        continue;
                    }
                    if (j == tiledLayer.getColumns() - 1) {
                        tiledLayer.setCell(j, i, 3);
                        continue;
                    }
                    tiledLayer.setCell(j, i, 2);
                }
            }
            return tiledLayer;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private Image getItemImage() {
        try {
            if (this.itemImage == null) {
                this.itemImage = Util.loadImage("item.png");
            }
            return this.itemImage;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Types 1 to 4, 7 and 8 show frame 2 * type - 1 when not captured and 2 * type when captured,
     * so type 3 captured shows frame 6. Types 5 and 6 are swapped: type 6 shows 9 or 10, and type
     * 5 shows 11 or 12. Type 0 always shows frame 0, and any other type stays on frame 0 because
     * setting the sequence starts at its first entry.
     */
    public final Sprite createItemSprite(int type, boolean captured) {
        try {
            // The image is split into 17 equal frames, and each call builds a new Sprite on the
            // shared cached image.
            Sprite sprite = new Sprite(this.getItemImage(), this.getItemImage().getWidth() / 17, this.getItemImage().getHeight());
            sprite.setFrameSequence(new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
            if (type == 0) {
                sprite.setFrame(0);
                return sprite;
            }
            if (type == 1) {
                if (!captured) {
                    sprite.setFrame(1);
                    return sprite;
                }
                sprite.setFrame(2);
                return sprite;
            }
            if (type == 2) {
                if (!captured) {
                    sprite.setFrame(3);
                    return sprite;
                }
                sprite.setFrame(4);
                return sprite;
            }
            if (type == 3) {
                if (!captured) {
                    sprite.setFrame(5);
                    return sprite;
                }
                sprite.setFrame(6);
                return sprite;
            }
            if (type == 4) {
                if (!captured) {
                    sprite.setFrame(7);
                    return sprite;
                }
                sprite.setFrame(8);
                return sprite;
            }
            if (type == 6) {
                if (!captured) {
                    sprite.setFrame(9);
                    return sprite;
                }
                sprite.setFrame(10);
                return sprite;
            }
            if (type == 5) {
                if (!captured) {
                    sprite.setFrame(11);
                    return sprite;
                }
                sprite.setFrame(12);
                return sprite;
            }
            if (type == 7) {
                if (!captured) {
                    sprite.setFrame(13);
                    return sprite;
                }
                sprite.setFrame(14);
                return sprite;
            }
            if (type == 8) {
                if (!captured) {
                    sprite.setFrame(15);
                    return sprite;
                }
                sprite.setFrame(16);
                return sprite;
            }
            return sprite;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    private Image getBackgroundImage() {
        try {
            if (this.backgroundImage == null) {
                this.backgroundImage = Util.loadImage("nen.png");
            }
            return this.backgroundImage;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public final Sprite createBackgroundSprite() {
        try {
            Sprite sprite = new Sprite(this.getBackgroundImage(), this.getBackgroundImage().getWidth() / 7, this.getBackgroundImage().getHeight());
            // The seven-frame image plays only raw frames 2 and 6: sequence index 0 shows frame 2,
            // index 1 shows frame 6, and nextFrame alternates between the two.
            sprite.setFrameSequence(new int[]{2, 6});
            return sprite;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }

    public static Sprite createCreditBonusSprite() {
        try {
            Image image = Util.loadImage("creadit_bonus.png");
            Sprite sprite = new Sprite(image, image.getWidth() / 2, image.getHeight());
            sprite.setFrameSequence(new int[]{0, 1});
            // The sprite starts on sequence index 1, which is raw frame 1 of the two.
            sprite.setFrame(1);
            return sprite;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            return null;
        }
    }
}
