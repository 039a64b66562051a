/*
 * Popup list of strings drawn as a rounded box whose bottom edge sits at a given y, with an arrow
 * on the selected row. The selection moves by wrapping key steps, or by pointer hits tested
 * against the position recorded by the last paint. setItems sizes the box and resets the
 * selection, and paint hides the menu when it has no items.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SubMenu
{
    private int x, selectedIndex, height, top, itemCount;
    private Image arrowIcon;
    private boolean visible;
    private String[] items;

    public SubMenu() {
        try
        {
            arrowIcon = Util.scaleImage(Util.loadImage("sub_menu_color.png"), 1, 127);
        }
        catch (IOException e)
        {
            // Can't load image
        }

    }

    public final void setVisible(boolean value)
    {
        visible = value;
        selectedIndex = 0;
    }

    public final String[] getItems()
    {
        return items;
    }

    public final void setItems(final String[] items)
    {
        this.items = items;
        if (items == null)
        {
            itemCount = 0;
            return;
        }
        itemCount = items.length;
        // Twenty pixels per row plus one spare row and a 2-pixel border: 3 items give 2 + 4 * 20 =
        // 82.
        height = 2 + (itemCount + 1) * 20;
        selectedIndex = 0;
    }

    public final void setItem(int index, String item)
    {
        items[index] = item;
    }

    public final int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final void paint(Graphics g, int startX, int bottomY)
    {
        if (!visible || itemCount == 0 || items == null)
        {
            // Clearing visible here means an empty menu stays hidden until setVisible is called
            // again.
            visible = false;
            return;
        }
        // x and top are stored for selectAt, so hit tests follow wherever the menu was last
        // painted.
        top = bottomY - height;
        x = startX;
        g.setColor(0xffffff);
        g.drawRoundRect(startX, top, 128, height, 7, 7);
        g.setColor(0x343941);
        g.fillRoundRect(startX + 1, top + 1, 127, height - 1, 7, 7);
        for (int i = 0; i < itemCount; ++i)
        {
            if (i == selectedIndex)
            {
                g.drawImage(arrowIcon, startX + 1, top + selectedIndex * 20 + 7, 0);
            }
            FontRenderer.drawCentered(g, items[i], 0xff000000, 0xffffffff,
                    startX + 60, top + i * 20 + 10);
        }
    }

    public final void moveUp()
    {
        --selectedIndex;
        if (selectedIndex < 0)
        {
            selectedIndex = itemCount - 1;
        }
    }

    public final void moveDown()
    {
        // Wraps from the last row back to 0: with 3 items, 2 becomes 0.
        selectedIndex = ++selectedIndex % itemCount;
    }

    public final boolean selectAt(int mx, int my)
    {
        for (int i = 0; i < itemCount; ++i)
        {
            // Each row's box is 128 wide and starts 20 pixels below the previous one; the first
            // row containing the point wins.
            if (SocialScreen.isInside(x, top + i * 20, 128, arrowIcon.getHeight() + 10, mx, my))
            {
                selectedIndex = i;
                return true;
            }
        }
        return false;
    }
}
