/*
 * Shop screen with three tabs: avatars for sale, shop items for sale, and the player's bag of
 * owned entries. Each tab is paged two rows at a time. initTab counts the pages and resets paging
 * whenever the tab changes. The left and right keys page with wraparound through stepBackward and
 * stepForward, and up and down cycle the highlight within the rows shown. onAction fills
 * confirmText, a yes answer in onDialogAnswer sends a buy or use request, and server replies
 * update the coins, status text and bag.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AvatarShopScreen extends SocialScreen
{

    /**
     * Rows drawn on the current page: 2, or 1 on a last page holding a single entry, and 0 for an
     * empty bag.
     */
    private int visibleCount;
    /**
     * Index of the first entry on the current page, one per tab: shop items here, then the bag,
     * then avatars. Only the current tab's value is read, and initTab sets all three to 0.
     */
    private int itemStart;
    private int inventoryStart;
    private int avatarStart;
    /**
     * Index of the highlighted entry in the current tab's whole list, not its row on the page.
     * onDialogAnswer sends it as is, offset by itemCount on the avatar tab.
     */
    private int selectedIndex;
    /**
     * Avatars follow the shop items in gameState.items, so their count is the item total minus
     * itemCount.
     */
    private int avatarCount;
    /**
     * Local copy of the bank balance, written back to gameState whenever a CM message changes it.
     */
    private int coins;
    private int itemCount;
    /**
     * 0 for avatars, 1 for shop items, 2 for the bag.
     */
    private int currentTab;
    /**
     * Pages hold two entries, so pageCount is the current tab's entry count halved and rounded up;
     * pageIndex is the page shown, from 0 to pageCount - 1.
     */
    private int pageCount;
    private int pageIndex;
    /**
     * Width of one dot tile; dot.png holds two tiles side by side, one for the current page and
     * one for the others.
     */
    private int dotHalfWidth;
    private int dotStartX;
    /**
     * Width of one tile in shop_items.png, which is cut into six columns.
     */
    private int itemWidth;
    private int itemHeight;
    /**
     * Row of the avatar strip used for every avatar tile, taken from gameState.getTimeLeft() when
     * the screen is built.
     */
    private int avatarRow;
    private Image bottomBarImage;
    private Image headerImage;
    private Image itemsImage;
    private Image rowImage;
    private Image dotImage;
    /**
     * Row backgrounds span the screen and are 13 pixels taller than an item tile; the selected one
     * uses alpha 0xff, the others alpha 0x80.
     */
    private Image selectedRowImage;
    private Image newAvatarImage;
    /**
     * One description per shop item, looked up by item number in paintItems; the five entries
     * match itemCount.
     */
    private String itemDescriptions[] =
    {
        "T\u0103ng 40% may m\u1eafn trong 24h", "T\u0103ng 20% may m\u1eafn trong 24h", "T\u0103ng 10% may m\u1eafn trong 24h", "\u0110\u1ec3 th\u1ef1c hi\u1ec7n c\u1ea7u h\u00f4n v\u00e0 k\u1ebft h\u00f4n", "Th\u00f4ng b\u00e1o tr\u00ean k\u00eanh th\u1ebf gi\u1edbi"
    };

    public AvatarShopScreen(SceneCanvas sceneCanvas)
    {
        super(sceneCanvas);
        visibleCount = 2;
        coins = gameState.getBank();
        itemCount = 5;
        avatarCount = gameState.getItemCount() - itemCount;
        avatarRow = gameState.getTimeLeft();
        // initTab runs before the images are loaded, so dotHalfWidth is still 0 there, and
        // dotStartX is worked out again below once dot.png is known.
        initTab(0);
        try
        {
            bottomBarImage = assets.getBottomBar();
            headerImage = assets.getTopBar();
            itemsImage = Util.loadImage("shop_items.png");
            dotImage = Util.loadImage("dot.png");
            newAvatarImage = Util.loadImage("new_avatar.png");
            dotHalfWidth = dotImage.getWidth() >> 1;
            selectedRowImage = Util.createSolidImage(0xff000000, screenWidth, itemsImage.getHeight() + 13);
            rowImage = Util.createSolidImage(0x80000000, screenWidth, itemsImage.getHeight() + 13);
            itemWidth = itemsImage.getWidth() / 6;
            itemHeight = itemsImage.getHeight();
            if(orientation == 0)
            {
                // The shift applies to the whole difference, which centres the row of dots: with
                // screenWidth 240, pageCount 3 and dotHalfWidth 6, (240 - 2 * 11) >> 1 = 109.
                dotStartX = screenWidth - (pageCount - 1) * (5 + dotHalfWidth) >> 1;
            } else
            {
                // In the other orientation the dots start 50 pixels left of centre, whatever the
                // page count.
                dotStartX = screenWidth / 2 - 50;
            }
        }
        catch(IOException e)
        {
            // images that failed to load stay unset
        }
    }

    public final void initLayout()
    {
        // This order fixes the tab numbers, because onMenuClosed passes the chosen menu index
        // straight to initTab.
        String[] menuItems =
        {
            "Avatar", "C\u1eeda h\u00e0ng", "T\u00fai \u0111\u1ed3"
        };
        menu.setItems(menuItems);
    }

    public final void updateComponents()
    {
    }

    /**
     * Paints the bars first, then the current tab, then the page dots last so they lie over the
     * rows.
     */
    public final void drawContent(Graphics g)
    {
        drawSoftKeys(g);
        if(currentTab == 2)
        {
            // An empty bag shows only a notice line, with no rows and no coin box.
            if(gameState.typeCount > 0)
            {
                int offsetY = headerImage.getHeight() + 5 + 0;
                // The heading line is drawn only when orientation is 0, and it pushes the list 30
                // pixels down.
                if(orientation == 0)
                {
                    FontRenderer.drawText(g, "T\u00fai \u0111\u1ed3 c\u1ee7a b\u1ea1n hi\u1ec7n c\u00f3", 0xff000000,
                            0xffffffff, 5, offsetY);
                    offsetY += 30;
                }
                paintDivider(g, 0, offsetY, screenWidth, 1, 0xedc900);
                // Each row spans 1 + 7 + itemHeight + 7 pixels from divider to divider: the
                // background starts one pixel below the divider, and the tile starts seven pixels
                // below that.
                for(int i = inventoryStart; i < visibleCount + inventoryStart; i++)
                {
                    offsetY++;
                    if(i == selectedIndex)
                    {
                        g.drawImage(selectedRowImage, 0, offsetY, 0);
                    } else
                    {
                        g.drawImage(rowImage, 0, offsetY, 0);
                    }
                    offsetY += 7;
                    TimeSlot slot = gameState.timeSlots[i];
                    // shop items use the item strip, anything beyond is an avatar
                    if(slot.type <= itemCount - 1)
                    {
                        Util.drawTile(g, itemsImage, 8, offsetY, slot.type, 0, itemWidth, itemHeight);
                    } else
                    {
                        // The avatar strip holds avatarCount + 1 columns and two rows. Column
                        // numbering here starts at 1 for the first avatar type, and avatarRow
                        // picks the row.
                        Util.drawTile(g, newAvatarImage, 8, offsetY, slot.type - itemCount + 1, avatarRow, newAvatarImage.getWidth() / (avatarCount + 1),
                                newAvatarImage.getHeight() >> 1);
                    }
                    // Text starts after the tile column, with an 8 pixel gap on each side of it.
                    int xOffset = 8 + (itemWidth + 8);
                    FontRenderer.drawText(g, slot.label, 0xff000000, 0xffffff00, xOffset, offsetY + 10);
                    xOffset += 30;
                    // An entry with amount 0 gets a note unless its type is 3; an entry with a
                    // nonzero amount shows its remaining time instead.
                    if(slot.amount == 0)
                    {
                        if(slot.type != 3)
                        {
                            FontRenderer.drawText(g, "Ch\u01b0a s\u1eed d\u1ee5ng ", 0xff000000, 0xffffffff, xOffset, offsetY + 25);
                        }
                    } else
                    {
                        // Both fields are padded to two digits, so minutes 5 and seconds 7 show as
                        // 05:07.
                        String hourStr;
                        String minuteStr;
                        StringBuffer hourSb = new StringBuffer();
                        if(slot.minutes < 10)
                        {
                            hourSb.append(0);
                        }
                        hourSb.append(slot.minutes);
                        hourStr = hourSb.toString();
                        StringBuffer minuteSb = new StringBuffer();
                        if(slot.seconds < 10)
                        {
                            minuteSb.append(0);
                        }
                        minuteSb.append(slot.seconds);
                        minuteStr = minuteSb.toString();
                        FontRenderer.drawText(g, (new StringBuffer()).append("Hi\u1ec7u l\u1ef1c  ").append(hourStr).append(":").append(minuteStr).toString(), 0xff000000,
                                0xffffffff, xOffset, offsetY + 25);
                    }
                    offsetY += itemHeight + 7;
                    paintDivider(g, 0, offsetY, screenWidth, 1, 0xedc900);
                    // Stepping back itemHeight + 15 pixels from the bottom divider lands on the
                    // row's top divider, so the selected row gets white lines over both edges.
                    if(i == selectedIndex)
                    {
                        g.setColor(0xffffff);
                        g.fillRect(0, offsetY - itemHeight - 14 - 1, screenWidth, 1);
                        g.fillRect(0, offsetY, screenWidth, 1);
                    }
                }

                paintCoins(g);
            } else
            {
                FontRenderer.drawText(g, "B\u1ea1n kh\u00f4ng c\u00f3 item n\u00e0o trong t\u00fai \u0111\u1ed3",
                        0xff000000, 0xffffffff, 20, 50);
            }
        } else
        if(currentTab == 1)
        {
            paintItems(g);
        } else
        {
            paintAvatars(g);
        }
        paintPageDots(g);
    }

    /**
     * Draws one row per avatar on the current page. Avatar i is entry i + itemCount in
     * gameState.items and column i + 1 of the avatar strip, the same column the bag uses for that
     * type.
     */
    private void paintAvatars(Graphics g)
    {
        int offsetY = headerImage.getHeight() + 5 + 0;
        if(orientation == 0)
        {
            FontRenderer.drawText(g, "Avatar", 0xff000000, 0xffffffff, 5, offsetY);
            offsetY += 30;
        }
        paintDivider(g, 0, offsetY, screenWidth, 1, 0xedc900);
        for(int i = avatarStart; i < visibleCount + avatarStart; i++)
        {
            offsetY++;
            if(i == selectedIndex)
            {
                g.drawImage(selectedRowImage, 0, offsetY, 0);
            } else
            {
                g.drawImage(rowImage, 0, offsetY, 0);
            }
            offsetY += 7;
            Util.drawTile(g, newAvatarImage, 8, offsetY, i + 1, avatarRow, newAvatarImage.getWidth() / (avatarCount + 1),
                    newAvatarImage.getHeight() >> 1);
            int xOffset = 8 + (itemWidth + 8 - 15);
            // duration is stored in hours
            int days = Integer.parseInt(gameState.items[i + itemCount].hint) / 24;
            FontRenderer.drawText(g, (new StringBuffer()).append(days).append(" ng\u00e0y").toString(), 0xff000000, 0xffffff00,
                    xOffset, offsetY + 10);
            xOffset += 100;
            FontRenderer.drawText(g, (new StringBuffer()).append("Gi\u00e1 : ").append(gameState.items[i + itemCount].value).toString(), 0xff000000,
                    0xffffffff, xOffset, offsetY + 25);
            offsetY += itemHeight + 7;
            paintDivider(g, 0, offsetY, screenWidth, 1, 0xedc900);
            if(i == selectedIndex)
            {
                g.setColor(0xffffff);
                g.fillRect(0, offsetY - itemHeight - 14 - 1, screenWidth, 1);
                g.fillRect(0, offsetY, screenWidth, 1);
            }
        }

        paintCoins(g);
    }

    /**
     * Nothing is drawn for a single page. Dots are spaced 5 + dotHalfWidth apart from dotStartX,
     * tile 0 marks the current page and tile 1 the rest, and only the baseline differs between
     * orientations.
     */
    private void paintPageDots(Graphics g)
    {
        if(pageCount < 2)
        {
            return;
        }
        if(orientation == 0)
        {
            for(int i = 0; i < pageCount; i++)
            {
                if(i == pageIndex)
                {
                    Util.drawTile(g, dotImage, dotStartX + (5 + dotHalfWidth) * i, screenHeight - bottomBarHeight - 15, 0, 0, dotHalfWidth, dotImage.getHeight());
                } else
                {
                    Util.drawTile(g, dotImage, dotStartX + (5 + dotHalfWidth) * i, screenHeight - bottomBarHeight - 15, 1, 0, dotHalfWidth, dotImage.getHeight());
                }
            }

        } else
        {
            for(int i = 0; i < pageCount; i++)
            {
                if(i == pageIndex)
                {
                    Util.drawTile(g, dotImage, dotStartX + (5 + dotHalfWidth) * i, screenHeight - 25, 0, 0, dotHalfWidth, dotImage.getHeight());
                } else
                {
                    Util.drawTile(g, dotImage, dotStartX + (5 + dotHalfWidth) * i, screenHeight - 25, 1, 0, dotHalfWidth, dotImage.getHeight());
                }
            }

        }
    }

    /**
     * Draws a gold 60 by 20 frame at the right edge, filled black one pixel inside, with the
     * balance centred at screenWidth - 40, the box's middle. It sits under the header when
     * orientation is 0 and at the top otherwise.
     */
    private void paintCoins(Graphics g)
    {
        if(orientation == 0)
        {
            g.setColor(0xffc90e);
            g.drawRect(screenWidth - 70, headerImage.getHeight() + 2, 60, 20);
            g.setColor(0);
            g.fillRect(screenWidth - 69, headerImage.getHeight() + 3, 58, 18);
            FontRenderer.drawCentered(g, String.valueOf(coins), 0xff000000, 0xffffff00, screenWidth - 40,
                    headerImage.getHeight() + 3);
        } else
        {
            g.setColor(0xffc90e);
            g.drawRect(screenWidth - 70, 4, 60, 20);
            g.setColor(0);
            g.fillRect(screenWidth - 69, 5, 58, 18);
            FontRenderer.drawCentered(g, String.valueOf(coins), 0xff000000, 0xffffff00, screenWidth - 40, 5);
        }
    }

    // always draws a one pixel line in the divider colour
    private static void paintDivider(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(0xedc900);
        g.fillRect(x, y, width, 1);
    }

    private void paintItems(Graphics g)
    {
        int offsetY = headerImage.getHeight() + 5 + 0;
        if(orientation == 0)
        {
            // The heading follows the page: pageIndex 0, 1 and 2 each have their own, and
            // itemCount 5 gives exactly three pages.
            if(pageIndex == 0)
            {
                FontRenderer.drawText(g, "V\u1eadt ph\u1ea9m", 0xff000000, 0xffffffff, 5, offsetY);
            } else
            if(pageIndex == 1)
            {
                FontRenderer.drawText(g, "\u0110\u1ed3 c\u01b0\u1edbi", 0xff000000, 0xffffffff, 5, offsetY);
            } else
            if(pageIndex == 2)
            {
                FontRenderer.drawText(g, "Ti\u1ec7n \u00edch", 0xff000000, 0xffffffff, 5, offsetY);
            }
            offsetY += 30;
        }
        paintDivider(g, 0, offsetY, screenWidth, 1, 0xedc900);
        for(int i = itemStart; i < visibleCount + itemStart; i++)
        {
            offsetY++;
            if(i == selectedIndex)
            {
                g.drawImage(selectedRowImage, 0, offsetY, 0);
            } else
            {
                g.drawImage(rowImage, 0, offsetY, 0);
            }
            offsetY += 7;
            // Item i uses column i of the item strip, the same column the bag uses for an entry of
            // type i.
            Util.drawTile(g, itemsImage, 8, offsetY, i, 0, itemWidth, itemHeight);
            int xOffset = 8 + (itemWidth + 8 - 15);
            FontRenderer.drawText(g, gameState.items[i].name, 0xff000000, 0xffffff00, xOffset, offsetY + 10);
            // Labels are indexed by item number, so itemDescriptions needs at least itemCount entries.
            String label = itemDescriptions[i];
            // The description is wrapped to 150 pixels wide, starting 30 pixels below the top of
            // the tile.
            FontRenderer.drawWrapped(g, xOffset, offsetY + 30, label, 0xff000000, 0xffff0000, 0, label.length(), 150);
            xOffset += 100;
            FontRenderer.drawText(g, (new StringBuffer()).append("Gi\u00e1 : ").append(gameState.items[i].value).toString(), 0xff000000,
                    0xffffffff, xOffset, offsetY + 10);
            offsetY += itemHeight + 7;
            paintDivider(g, 0, offsetY, screenWidth, 1, 0xedc900);
            if(i == selectedIndex)
            {
                g.setColor(0xffffff);
                g.fillRect(0, offsetY - itemHeight - 14 - 1, screenWidth, 1);
                g.fillRect(0, offsetY, screenWidth, 1);
            }
        }

        paintCoins(g);
    }

    /**
     * Draws both bars and the title, then a centre key label for the shop items tab and for a bag
     * entry whose amount is 0, both only when orientation is 0. The parent then adds its own keys.
     */
    protected final void drawSoftKeys(Graphics g)
    {
        g.drawImage(bottomBarImage, 0, screenHeight - bottomBarImage.getHeight(), 0);
        g.drawImage(headerImage, 0, 0, 0);
        FontRenderer.drawText(g, "C\u1eeda h\u00e0ng", 0xff000000, 0xffffff00, screenWidth / 2 - 25, 5);
        if(currentTab == 1)
        {
            if(orientation == 0)
            {
                FontRenderer.drawText(g, "Mua", 0xff000000, 0xffffffff, screenWidth / 2 - FontRenderer.measureText("mua") / 2,
                        screenHeight - 25);
            }
        } else
        if(currentTab == 2 && gameState.typeCount > 0)
        {
            TimeSlot slot = gameState.timeSlots[selectedIndex];
            if(slot.amount == 0 && orientation == 0)
            {
                FontRenderer.drawText(g, "S\u1eed d\u1ee5ng", 0xff000000, 0xffffffff, screenWidth / 2 - FontRenderer.measureText("su dung") / 2, screenHeight - 25);
            }
        }
        super.drawSoftKeys(g);
    }

    public final void onLeftKey()
    {
        // With one page or none there is nothing to page through, and the start indexes stay at 0.
        if(pageCount < 2)
        {
            return;
        }
        // Only the current tab's start index moves; stepBackward also resets the selection, the
        // row count and pageIndex.
        if(currentTab == 0)
        {
            avatarStart = stepBackward(avatarStart, avatarCount);
        } else
        if(currentTab == 2)
        {
            inventoryStart = stepBackward(inventoryStart, gameState.typeCount);
        } else
        {
            itemStart = stepBackward(itemStart, itemCount);
        }
        canvas.repaint();
    }

    // pages hold two entries each; wraps around to the last page
    private int stepBackward(int index, int total)
    {
        index -= 2;
        if(index < 0)
        {
            // pageCount - 1 << 1 parses as (pageCount - 1) << 1, the first index of the last page:
            // with 5 entries and 3 pages, going back from 0 lands on 4 with one row visible.
            index = pageCount - 1 << 1;
        }
        if(total - index < 2)
        {
            visibleCount = total - index;
        } else
        {
            visibleCount = 2;
        }
        // Paging always moves the highlight to the first row of the new page.
        selectedIndex = index;
        // pageIndex moves by one page along with index, so both wrap to the last page at the same
        // step.
        pageIndex--;
        if(pageIndex < 0)
        {
            pageIndex = pageCount - 1;
        }
        return index;
    }

    // pages hold two entries each; wraps around to the first page
    private int stepForward(int index, int total)
    {
        index += 2;
        // With 5 entries the start goes 0, 2, 4 and then back to 0, and at 4 only one row is
        // shown.
        if(index >= total)
        {
            index = 0;
        }
        if(total - index < 2)
        {
            visibleCount = total - index;
        } else
        {
            visibleCount = 2;
        }
        selectedIndex = index;
        pageIndex++;
        // The modulo wraps pageIndex back to 0 at the same step that index wraps.
        pageIndex %= pageCount;
        return index;
    }

    public final void onRightKey()
    {
        if(pageCount < 2)
        {
            return;
        }
        if(currentTab == 0)
        {
            avatarStart = stepForward(avatarStart, avatarCount);
        } else
        if(currentTab == 2)
        {
            inventoryStart = stepForward(inventoryStart, gameState.typeCount);
        } else
        {
            itemStart = stepForward(itemStart, itemCount);
        }
        canvas.repaint();
    }

    public final void onPoundKey()
    {
    }

    protected final void moveUp()
    {
        int base;
        if(currentTab == 2)
        {
            base = inventoryStart;
        } else if(currentTab == 1)
        {
            base = itemStart;
        } else
        {
            base = avatarStart;
        }
        // The selection wraps within the page: with base 2 and two rows shown, moving up from 2
        // goes to 3.
        selectedIndex--;
        if(selectedIndex < base)
        {
            selectedIndex += visibleCount;
        }
        canvas.repaint();
    }

    protected final void moveDown()
    {
        int base;
        if(currentTab == 2)
        {
            base = inventoryStart;
        } else if(currentTab == 1)
        {
            base = itemStart;
        } else
        {
            base = avatarStart;
        }
        selectedIndex++;
        // Past the last visible row the selection returns to the page's first row; with base 2 and
        // two rows, moving down from 3 goes back to 2.
        if(selectedIndex > base + visibleCount - 1)
        {
            selectedIndex = base;

        }
        canvas.repaint();
    }

    protected final void handleBack()
    {
    }

    protected final void handleConfirm()
    {
        goToScene1();
    }

    protected final void onDialogAnswer(int answer)
    {
        // Answer 1 sends the request matching the current tab. Other answers send nothing.
        if(answer == 1)
        {
            if(currentTab == 2)
            {
                ProtocolSender.sendUseItem(selectedIndex);

            } else if(currentTab == 1)
            {
                ProtocolSender.sendBuy(selectedIndex);

            } else if(currentTab == 0)
            {
                // Avatar rows count from 0 on their tab but follow the shop items in the shared
                // list, so itemCount is added back.
                ProtocolSender.sendBuy(selectedIndex + itemCount);
            }
        }
    }

    /**
     * Fills confirmText to ask before acting, and the request itself goes out from onDialogAnswer.
     * A bag entry with a nonzero amount asks nothing.
     */
    protected final void onAction()
    {
        if(currentTab == 2 && gameState.typeCount > 0)
        {
            TimeSlot slot = gameState.timeSlots[selectedIndex];
            if(slot.amount == 0)
            {
                confirmText = "B\u1ea1n \u0111\u1ed3ng \u00fd s\u1eed d\u1ee5ng item n\u00e0y ?";
                canvas.repaint();
            }
        } else if(currentTab == 1)
        {
            confirmText = (new StringBuffer()).append("B\u1ea1n \u0111\u1ed3ng \u00fd mua ").append(gameState.items[selectedIndex].name).toString();
            // defaultMessage is cleared only for purchases, not for using a bag entry.
            defaultMessage = "";
            canvas.repaint();

        } else if(currentTab == 0)
        {
            confirmText = (new StringBuffer()).append("B\u1ea1n \u0111\u1ed3ng \u00fd mua ").append(gameState.items[selectedIndex + itemCount].name).toString();
            defaultMessage = "";
            canvas.repaint();

        }
    }

    public final void onTextKey(int keyCode)
    {
    }

    protected final void onPointerClick(int x, int y)
    {
    }

    public final void onPointerReleased(int x, int y)
    {
    }

    public final void onPointerDragged(int x, int y)
    {
    }

    public final void onServerMessage(String tokens[])
    {
        // The parent handles every message first; the three types below then each update this
        // screen and repaint.
        super.onServerMessage(tokens);
        if(tokens[0].equals("BUY"))
        {
            // Result 0 and any other value each set their own status text.
            int result = Integer.parseInt(tokens[1]);
            if(result == 0)
            {
                statusMessage = "B\u1ea1n kh\u00f4ng \u0111\u1ee7 ti\u1ec1n mua item n\u00e0y";
                canvas.repaint();
            } else
            {
                statusMessage = "B\u1ea1n \u0111\u00e3 mua item th\u00e0nh c\u00f4ng";
                canvas.repaint();
            }
        }
        if(tokens[0].equals("CM"))
        {
            int delta = Integer.parseInt(tokens[1]);
            // tokens[1] is added to the balance rather than replacing it: with 500 coins, a value
            // of -120 leaves 380, which is then written back to the bank.
            coins += delta;
            gameState.setBank(coins);
            canvas.repaint();
        }
        if(tokens[0].equals("MYI"))
        {
            // The full message is handed over, and the bag is redrawn from the new data. A shown
            // bag whose entry count changed gets its pages and rows counted again.
            int oldCount = gameState.typeCount;
            gameState.setTypes(tokens);
            if(currentTab == 2 && gameState.typeCount != oldCount)
            {
                initTab(2);
            }
            canvas.repaint();
        }
    }

    /**
     * Counts the pages for the tab and resets every tab's start index, the selection, the row
     * count and pageIndex, so a tab always opens on its first page. A tab number outside 0 to 2
     * leaves currentTab unchanged, with pageCount 0.
     */
    private void initTab(int tab)
    {
        pageCount = 0;
        if(tab == 0)
        {
            currentTab = 0;
            // Odd counts round up: 5 shop items make 3 pages.
            pageCount = avatarCount / 2;
            if(avatarCount % 2 != 0)
            {
                pageCount++;
            }
        } else if(tab == 1)
        {
            currentTab = 1;
            pageCount = itemCount / 2;
            if(itemCount % 2 != 0)
            {
                pageCount++;
            }
        } else if(tab == 2)
        {
            currentTab = 2;
            pageCount = gameState.typeCount / 2;
            if(gameState.typeCount % 2 != 0)
            {
                pageCount++;
            }
        }
        avatarStart = 0;
        inventoryStart = 0;
        itemStart = 0;
        selectedIndex = 0;
        visibleCount = 2;
        // Only the bag is capped here: one owned entry gives one row, and none gives none.
        if(currentTab == 2 && visibleCount > gameState.typeCount)
        {
            visibleCount = gameState.typeCount;
        }
        pageIndex = 0;
        if(orientation == 0)
        {
            dotStartX = screenWidth - (pageCount - 1) * (5 + dotHalfWidth) >> 1;
        } else
        {
            dotStartX = screenWidth / 2 - 50;
        }
    }

    protected final void onMenuClosed()
    {
        int tab = menu.getSelectedIndex();
        initTab(tab);
        menuOpen = false;
        menu.setVisible(false);
        canvas.repaint();
    }

    /**
     * Drops the image references and clears the item list held in gameState before the parent
     * releases its own resources.
     */
    public final void release()
    {
        bottomBarImage = null;
        headerImage = null;
        itemsImage = null;
        rowImage = null;
        dotImage = null;
        selectedRowImage = null;
        gameState.clearItems();
        super.release();
    }
}
