/*
 * Shows a ranked table of the players in gameState.friends, with a money column in mode 0 and a
 * level column otherwise. The constructor reads the row count and the mode once. UP and DOWN move
 * firstRow, the index of the first drawn row, and repaint. drawContent draws the bars and column
 * titles, then the rows from firstRow downward inside a clip. release drops the bar images and
 * resets the shared gameState before the superclass cleanup.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Read-only table of players. UP and DOWN scroll the rows; the confirm key closes the screen.
 */
public final class TopScoreScreen extends SocialScreen
{
    /**
     * firstRow is the scroll position and ranges from 0 to rowCount - 1.
     */
    private int mode, rowCount, firstRow;
    private Image headerImage, footerImage;

    protected final void onAction()
    {
    }

    public final void onLeftKey()
    {
    }

    public final void onTextKey(int keyCode)
    {
    }

    protected final void onDialogAnswer(int answer)
    {
    }

    public final void onServerMessage(final String[] tokens)
    {
        super.onServerMessage(tokens);
    }

    public final void onRightKey()
    {
    }

    protected final void moveDown()
    {
        // Stops at the last row so at least one row stays on screen, and repaints only when the
        // offset changes.
        if (firstRow < rowCount - 1)
        {
            firstRow++;
            canvas.repaint();
        }
    }

    protected final void moveUp()
    {
        if (firstRow > 0)
        {
            firstRow--;
            canvas.repaint();
        }
    }

    protected final void onMenuClosed()
    {
    }

    public TopScoreScreen(SceneCanvas sceneCanvas)
    {
        super(sceneCanvas);
        // Read once here; drawContent takes rowCount as the number of valid entries in
        // gameState.friends.
        rowCount = gameState.getPlayerCount();
        mode = gameState.getMode();
        try
        {
            headerImage = assets.getTopBar();
            footerImage = assets.getBottomBar();
        }
        catch (IOException ioEx) {}
    }

    protected final void drawSoftKeys(Graphics g)
    {
        // The top bar is drawn at the origin, and the bottom bar flush with the screen's lower
        // edge.
        g.drawImage(headerImage, 0, 0, 0);
        g.drawImage(footerImage, 0, screenHeight - footerImage.getHeight(),
                0);
        if (mode == 0)
        {
            FontRenderer.drawText(g, "Top đại gia", 0xff000000, 0xffffff00,
                    screenWidth / 2 - FontRenderer.measureText("top dai gia") / 2,
                    5);
        }
        else
        {
            FontRenderer.drawText(g, "Top cao thủ", 0xff000000, 0xffffff00,
                    screenWidth / 2 - FontRenderer.measureText("top cao thu") / 2,
                    5);
        }
        // Label for the confirm key, 40 pixels in from the right edge.
        FontRenderer.drawText(g, "Đóng", 0xff000000, 0xffffffff,
                screenWidth - 40, screenHeight - 25);
    }

    protected final void handleBack()
    {
    }

    protected final void handleConfirm()
    {
        // Confirm leaves the screen, while the other key and pointer handlers here do nothing.
        goToScene1();
    }

    public final void release()
    {
        // The images are dropped and gameState reset before the superclass releases its own state.
        footerImage = null;
        headerImage = null;
        gameState.reset();
        super.release();
    }

    public final void drawContent(Graphics g)
    {
        int curY = 0;
        int curX;
        drawSoftKeys(g);
        // Column titles sit just under the top bar, and the rows start 20 pixels lower.
        curY += headerImage.getHeight();
        // x of the last column depends on the table mode and the screen type
        int lastColumnX;
        if (mode == 0)
        {
            // For example, with orientation 0 and a width of 240, mode 0 gives x 190 and mode 1
            // gives 210.
            lastColumnX = orientation == 0 ? screenWidth - 50 : screenWidth - 80;
        }
        else
        {
            lastColumnX = orientation == 0 ? screenWidth - 30 : screenWidth - 80;
        }
        // print header
        curX = 10;
        FontRenderer.drawText(g, "TT", 0xff000000, 0xffffff00, curX, curY);
        curX = 40;
        FontRenderer.drawText(g, "Tên", 0xff000000, 0xffffff00, curX, curY);
        curX = lastColumnX;
        if (mode == 0)
        {
            FontRenderer.drawText(g, "Tiền", 0xff000000, 0xffffff00, curX, curY);
        }
        else
        {
            FontRenderer.drawText(g, "Level", 0xff000000, 0xffffff00, curX, curY);
        }
        curY += 20;
        // Rows below the clip are still visited, but FontRenderer skips every glyph cell outside
        // the clip, so only the visible part of the list appears.
        g.setClip(0, curY, screenWidth, screenHeight - 70);
        for (int i = firstRow; i < rowCount; i++)
        {
            PlayerData player = gameState.friends[i];
            curX = 15;
            // The rank is the array position plus one, so scrolling does not renumber rows.
            FontRenderer.drawText(g, String.valueOf(i + 1), 0xff000000, 0xffffffff, curX, curY);
            curX = 40;
            FontRenderer.drawText(g, player.getName(), 0xff000000, 0xffffffff, curX, curY);
            curX = lastColumnX;
            if (mode == 0)
            {
                // Mode 0 shows getMoney under the money column, and mode 1 shows getLevel under
                // Level.
                FontRenderer.drawText(g, String.valueOf(player.getMoney()), 0xff000000, 0xffffffff, curX, curY);
            }
            else
            {
                FontRenderer.drawText(g, String.valueOf(player.getLevel()), 0xff000000, 0xffffffff, curX, curY);
            }
            curY += 20;
        }
        // Restores the full-screen clip for whatever is painted next.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void onPoundKey()
    {
    }

    public final void updateComponents()
    {
    }

    public final void initLayout()
    {
        // With no menu items, the submenu never shows on this screen: locked keeps the left soft
        // key from opening it, since moving in an empty menu divides by zero.
        menu.setItems(null);
        locked = true;
    }

    protected final void onPointerClick(int x, int y)
    {
    }

    public final void onPointerDragged(int x, int y)
    {
    }

    public final void onPointerReleased(int x, int y)
    {
    }
}
