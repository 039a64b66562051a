/*
 * Shows a paged grid of game tables, three by three per page, over five pages covering table
 * indices 0 to 39. Key and touch navigation share pageOffset, cursor, currentPage and rowLimit,
 * which must move together, since pageOffset + cursor is the table index that drawing, joining and
 * the password check use. Choosing a table sends it at once when its token is "?" and otherwise
 * asks for a password first; either way the bank must exceed five times the stake. Server messages
 * refresh stakes, player counts and tokens, and "RE" or "GA" hand control to another scene.
 */
package main;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TableListScreen extends SocialScreen
{
    private boolean highlightSelected;      // co hieu ung selected khung dien dan khong
    private boolean dragging;           // dang keo tha
    /**
     * Holds 9 on pages 0 to 3 and 4 on page 4, where only tables 36 to 39 exist.
     */
    private int rowLimit;               // gioi han so luong slot trong trang hien tai
    private int dotStartX;
    /**
     * Half the dot image width; page dots are spaced this plus 5 pixels apart.
     */
    private int dotHalfWidth;
    private int tableHeight;            // chieu cao cua khung dien dan
    private int tableWidth;             // chieu rong cua khung dien dan
    private int rowGap;                 // khoang cach giua hai hang
    private int columnGap;              // khoang cach giua hai cot
    /**
     * When any handler returns this is 0, 9, 18, 27 or 36; values of 45 or -9 are wrapped before
     * the handler ends.
     */
    private int pageOffset;             // chi so slot dau tien cua trang hien tai
    /**
     * Ranges from 0 to rowLimit - 1; its row is cursor / 3 and its column cursor % 3.
     */
    private int cursor;                 // chi so slot trong trang hien tai
    private int currentPage;            // chi so trang hien tai
    private int pressX;                 // vi tri X cua con tro khi nhan xuong
    private int pressY;                 // vi tri Y cua con tro khi nhan xuong
    private int touchX;                 // vi tri X cua con tro khi nhan len
    private int touchY;                 // vi tri y cua con tro khi nhan len
    private int gameType;               // loai game
    private int[] tableStakes;          // mang chua cac muc cuoc
    private int[] playerCounts;         // mang chua so nguoi choi trong mot ban
    private Image topBarImage;          // anh thanh dau man hinh
    private Image bottomBarImage;       // anh thanh cuoi man hinh
    private Image tableImage;           // anh khung dien dan
    private Image dotImage;             // anh cac dau cham
    private Image avatarImage;          // anh avatar nguoi choi
    private String gameTypeName;        //  ten cua loai game
    private String[] menuItems = { "Thông tin cá nhân", "Chơi nhanh", "Hộp thư", "Loa" }; // cac lua chon trong 'menu'
    private ChatBox passwordField;
    private InputPopup passwordDialog;    // hop thoai nhap mat khau

    public TableListScreen( SceneCanvas canvas)
    {
        super(canvas);
        rowLimit = 9;
        highlightSelected = true;
        // Each flag is reset once its message is chosen, so the notice appears only once.
        if(gameState.getStarted())          // bi kick khoi game
        {
            statusMessage = "Bạn bị kick bởi chủ bàn";
            gameState.setStarted(false);
        }
        else if(gameState.showing)
        {
            statusMessage = "Bạn đã không đủ tiền chơi tiếp";
            gameState.showing = false;
        }
        else
        {
            statusMessage = "";
        }
        gameType = gameState.getState();
        // The title comes from the game type: types 0 and 5 share a name and unknown types get an
        // empty title. The same gameType later picks the game scene on "RE".
        switch(gameType)
        {
        default:
            gameTypeName = "";
            break;

        case 0: // '\0'
        case 5: // '\005'
            gameTypeName = "Phỏm";
            break;                                                                      
        case 2: // '\002'
            gameTypeName = "Tiến lên";
            break;

        case 3: // '\003'
            gameTypeName = "Ba cay";
            break;

        case 1: // '\001'
            gameTypeName = "Xèng";
            break;

        case 4: // '\004'
            gameTypeName = "Cờ vua";
            break;
        }
        playerCounts = gameState.getItemSlots();
        tableStakes = gameState.getItemIds();
        ProtocolSender.requestMoney();
        this.canvas.repaint();
        try
        {
            topBarImage = Util.scaleImage(Util.loadImage("top_bar_piece.png"), 1, screenWidth);
            bottomBarImage = Util.scaleImage(Util.loadImage("bottom_bar_piece.png"), 1, screenWidth);
            tableImage = Util.loadImage("table.png");
            tableHeight = tableImage.getHeight();
            tableWidth = tableImage.getWidth();
            // Splits the height left after both bars and three table rows into four gaps; for
            // example height 320, bars 30 each and tables 60 high give (320 - 30 - 30 - 180) / 4 =
            // 20.
            rowGap = (screenHeight - bottomBarImage.getHeight() - topBarImage.getHeight() - 3 * tableHeight) / 4;
            // Four equal gaps around three columns; for example width 240 and tables 60 wide give
            // (240 - 180) / 4 = 15.
            columnGap = (screenWidth - tableWidth * 3) / 4;
            dotImage = Util.loadImage("dot.png");
            // Centres nine dots, each dotHalfWidth + 5 wide, less the trailing 5; for example a
            // 20-pixel dot image on width 240 gives (240 - 135 - 5) / 2 = 50.
            dotStartX = (screenWidth - 9 * (dotImage.getWidth() / 2 + 5) - 5) / 2;
            dotHalfWidth = dotImage.getWidth() / 2;
            avatarImage = Util.loadImage("avatar_table.png");
            passwordField = new ChatBox(0xff000000, 0xffffffff, false, hasNumericKeys);
            menu.setItems(menuItems);
            passwordDialog = new InputPopup(1, hasNumericKeys);
        }
        catch(IOException _ex) { }
    }

    @Override
    public void initLayout()
    {
        
    }

    /**
     * Advances the password dialog, chat input and toast only while each is active, repainting
     * after each one that was advanced.
     */
    @Override
    public void updateComponents()
    {
        if(passwordDialog.visible)
        {
            passwordDialog.updateInput();
            canvas.repaint();
        }
        if(chatOpen)
        {
            speechInput.tick();
            canvas.repaint();
        }
        if( toast != null && toast.visible){
            toast.tick();
            canvas.repaint();
        }
    }

    @Override
    public void drawContent(Graphics g)
    {
        // Lays out row by row: every third slot resets X to columnGap and moves Y down a table
        // height plus rowGap. onPointerReleased repeats this walk for hit testing, so both must
        // change together.
        int startY = topBarImage.getHeight() + 10;
        int startX = 0 + columnGap;
        // pageOffset is a multiple of 9, so the walk starts at slot 0, and rowLimit stops page 4
        // after its four tables.
        int i = pageOffset % 9;
        for(; i < rowLimit; i++)
        {
            if(i % 3 == 0 && i != 0)
            {
                startX = 0 + columnGap;
                startY += tableHeight + rowGap;        
            }
            // The highlight frame sits 5 pixels around the table and disappears for good after the
            // first pointer press.
            if(i == cursor && highlightSelected)
                g.drawRoundRect(startX - 5, startY - 5, tableWidth + 10, tableHeight + 10, 2, 2);
            g.drawImage(tableImage, startX, startY, 0);
            drawPlayerAvatars(g, startX, startY, i + pageOffset);
            // Labels are 1-based absolute numbers; slot 2 on page 1 (pageOffset 9) shows 2 + 1 + 9
            // = 12.
            FontRenderer.drawCentered(g, String.valueOf(i + 1 + pageOffset), 0xff000000,   0xffffffff, startX + 30, startY + 25);
            FontRenderer.drawCentered(g, String.valueOf(tableStakes[i + pageOffset]), 0xff000000, 0xffffff00, startX + 25, startY + 10);
            startX += tableImage.getWidth() + columnGap;
        }
        drawSoftKeys(g);
        // The dialog is painted after the soft keys so that it overlays them.
        passwordDialog.paintPopup(g, 10, screenHeight - 5, screenWidth - 20);
    }

    /**
     * Draws one avatar per seated player on a 32-pixel grid, two per row. For 3 players the
     * avatars land at (startX - 2, startY - 2), (startX + 30, startY - 2) and (startX, startY +
     * 30). Any exception, such as an index past playerCounts, ends the drawing with no error.
     */
    private void drawPlayerAvatars(Graphics g, int startX, int startY, int tableNumber)
    {
            try
            {
                int x = startX - 2;
                int y = startY - 2;
                // The count is capped at gameState.getMaxPlayers(), so an over-full count never
                // draws extra avatars.
                int numPlayers = playerCounts[tableNumber] < gameState.getMaxPlayers() ? playerCounts[tableNumber] : gameState.getMaxPlayers();
                for(int j = 0; j < numPlayers; j++)
                {
                    if(j % 2 == 0 && j != 0)
                    {
                        x = startX;
                        y += 32;
                    }
                    g.drawImage(avatarImage, x, y, 0);
                    x += 32;
                }
            }   
            catch(Exception ex)
            {
            }
    }

    /**
     * Paints the bars and the centred game name, then either the chat soft keys or the page
     * indicator plus the Menu and right-key labels.
     */
    @Override
    protected void drawSoftKeys( Graphics g )
    {
        g.drawImage( topBarImage, 0, 0, 0 );
        g.drawImage( bottomBarImage, 0, screenHeight - bottomBarImage.getHeight(), 0 );
        FontRenderer.drawText( g, gameTypeName, 0xff000000,   0xffffff00, screenWidth / 2 - FontRenderer.measureText( gameTypeName ) / 2, 5 );
        if( chatOpen )
        {
            drawMessageSoftKeys( g );
        }
        else
        {
            // Orientation 0 shows a single text label in the middle. Otherwise nine dots are
            // drawn, and the current page's dot differs from the others only in the fifth argument
            // to Util.drawTile.
            if( orientation == 0 )
            {
                FontRenderer.drawText( g, "Vào", 0xff000000,   0xffffffff, screenWidth / 2 - 15, screenHeight - 25 );
            }
            else
            {
                for( int i = 0; i < 9; i++ )
                {
                    if( i == currentPage )
                    {
                        Util.drawTile( g, dotImage, dotStartX + ( 5 + dotHalfWidth ) * i, screenHeight - bottomBarImage.getHeight() + 5, 0, 0, dotImage.getWidth() / 2, dotImage.getHeight() );
                    }
                    else
                    {
                        Util.drawTile( g, dotImage, dotStartX + ( 5 + dotHalfWidth ) * i, screenHeight - bottomBarImage.getHeight() + 5, 1, 0, dotImage.getWidth() / 2, dotImage.getHeight() );
                    }
                }
            }
            FontRenderer.drawText( g, "Menu", 0xff000000,   0xffffffff, 5, screenHeight - 25 );
            // The right label reflects whether the menu is open.
            if( menuOpen )
            {
                FontRenderer.drawText( g, "Đóng", 0xff000000,   0xffffffff, screenWidth - 40, screenHeight - 25 );
            }
            else
            {
                FontRenderer.drawText( g, "Thoát", 0xff000000,   0xffffffff, screenWidth - 40, screenHeight - 25 );
            }
        }
    }

    @Override
    public void onLeftKey()
    {
        // While the family tabs are open, left and right switch tabs instead of moving between
        // tables.
        if( familyOpen )
        {
            prevTab();
            return;
        }
        // Stepping left out of the first column goes to the previous page at cursor 0: cursor 3
        // becomes 2, and 2 % 3 == 2. From cursor 0 the Java remainder of -1 is -1, which is why
        // the cursor < 0 test is needed.
        if( --cursor % 3 == 2 || cursor < 0 )
        {
            pageOffset -= 9;
            cursor = 0; 
            currentPage = pageOffset / 9;
            rowLimit = 9;
        }
        // Going left from page 0 wraps to page 4, with rowLimit 40 - 36 = 4.
        if( pageOffset < 0 )
        {
            pageOffset = 36;
            rowLimit = 40 - pageOffset;
            currentPage = pageOffset / 9;
        }
        canvas.repaint();
    }

    @Override
    public void onRightKey()
    {
        if( familyOpen )
        {
            nextTab();
            return;
        }
        // Stepping right past the third column goes to the next page at cursor 0; on page 0,
        // cursor 2 becomes 3, 3 % 3 == 0, and pageOffset becomes 9.
        if( ++cursor % 3 == 0 )
        {
            pageOffset += 9;
            cursor = 0;
            currentPage = pageOffset / 9;
        }
        // Only offset 36 passes this test, and page 4 then holds 40 - 36 = 4 tables.
        if( pageOffset + 9 > 39 )
        {
            rowLimit = 40 - pageOffset;
        }
        // Wraps to page 0 when the step ran past page 4 (offset 45, which also left rowLimit at
        // -5) or past its fourth table, where cursor 3 becomes 4 == rowLimit.
        if( currentPage > 4 || currentPage == 4 && cursor == rowLimit )
        {
            pageOffset = 0;
            rowLimit = 9;
            cursor = 0;
            currentPage = 0;
        }
        canvas.repaint();
    }

    @Override
    protected void moveUp()
    {
        // Moves up a row in the same column and wraps to the bottom row: cursor 1 becomes -2, then
        // 7. On page 4 the wrap goes to 3, its only second-row slot.
        cursor -= 3;
        if( cursor < 0 )
        {
            cursor += 9;
            if( currentPage == 4 )
            {
                cursor = 3;
            }
        }
        canvas.repaint();
    }

    @Override
    protected void moveDown()
    {
        // Moves down a row and, past the last slot, wraps to the top row of the same column:
        // cursor 7 becomes 10, then 1. On page 4, cursor 2 gives 5, then 2.
        cursor += 3;
        if( cursor >= rowLimit )
        {
            cursor %= 3;
        }
        canvas.repaint();
    }

    @Override
    protected void handleBack()
    {

    }

    @Override
    protected void handleConfirm()
    {
        // While the password dialog is open this only clears its input; otherwise the screen asks
        // to leave the table list and waits for the reply.
        if( passwordDialog.visible )
        {
            passwordDialog.resetInput();
            canvas.repaint();
        }
        else
        {
            ProtocolSender.sendBackToRooms();
            waiting = true;
            canvas.repaint();
        }
    }

    @Override
    protected void onAction()
    {
        if( passwordDialog.visible )
        {
            // The typed text must equal the token stored for the absolute table index pageOffset +
            // cursor.
            if( passwordDialog.getInputText().equals( gameState.tokens[pageOffset + cursor] ) )
            {
                // The check is strict: for a stake of 100 the bank must be above 500, so exactly
                // 500 is refused.
                if( gameState.getBank() > tableStakes[pageOffset + cursor] * 5 )
                {
                    ProtocolSender.sendTableChoice( pageOffset + cursor );
                    waiting = true;
                }
                else
                {
                    statusMessage = "Bạn không đủ tiền vào phòng này";
                }
                // The dialog closes whether or not the join was sent.
                passwordDialog.setVisible( false );
            }
            else
            {
                statusMessage = "Bạn nhập sai mật khẩu";
                canvas.repaint();
                passwordDialog.setVisible( false );
            }
        }
        else
        {
            // A token of "?" marks a table with no password, so it goes straight to the money
            // check.
            if( gameState.tokens[pageOffset + cursor].equals( "?" ) )
            {
                if( gameState.getBank() > tableStakes[pageOffset + cursor] * 5 )
                {
                    ProtocolSender.sendTableChoice( pageOffset + cursor );
                    waiting = true;
                }
                else
                {
                    statusMessage = "Bạn không đủ tiền vào phòng này";
                }
            }
            else
            {
                passwordDialog.setTitle( "Hãy nhập mật khẩu" );
                passwordDialog.setVisible( true );
            }
            canvas.repaint();
        }
    }

    @Override
    public void onTextKey(int keyCode)
    {
        // The open password dialog takes keys ahead of the chat input, and keys are ignored when
        // neither is open.
        if( passwordDialog.visible )
        {
            passwordDialog.handleKey( keyCode );
            canvas.repaint();
        }
        else if( chatOpen )
        {
            speechInput.onKey( keyCode );
            canvas.repaint();
        }
    }

    @Override
    protected void onPointerClick( int x, int y )
    {
        // Touch use turns the highlight off. Only the constructor sets it to true, so it stays off
        // for the rest of the screen's life.
        highlightSelected = false;
        dragging = false;
        pressX = x;
        pressY = y;
    }

    @Override
    public void onPointerReleased( int x, int y)
    {
        // A drag whose last point stays within 8 pixels of the press on both axes counts as a tap.
        // The last drag point, not the release point, is compared here.
        if(pressX - 8 < touchX && touchX < pressX + 8 && pressY - 8 < touchY && touchY < pressY + 8)
            dragging = false;
        if(dragging == true)
        {
            // A swipe to the left moves to the next page at cursor 0.
            if((x - pressX) < 0)
            {
                pageOffset += 9;
                cursor = 0;
                currentPage = pageOffset / 9;
                if( currentPage > 4 )
                {
                    currentPage = 0;
                }
                // Page 4 holds only tables 36 to 39.
                if( pageOffset == 36 )
                {
                    rowLimit = 4;
                }
                // An offset past 36 wraps to page 0 with a full row limit.
                if( pageOffset > 36 || currentPage == 4 && cursor == 4 )
                {
                    pageOffset = 0;
                    rowLimit = 9;
                    currentPage = 0;
                }
                canvas.repaint();
                return;
            }
            // A swipe to the right moves to the previous page and keeps the cursor. An offset
            // below 0 wraps to page 4.
            if( x - pressX > 0 )
            {
                pageOffset -= 9;
                currentPage = pageOffset / 9; 
                rowLimit = 9;
                if( pageOffset < 0 )
                {
                    pageOffset = 36;
                    rowLimit = 4;
                    currentPage = 4;
                }
                canvas.repaint();
            }
        }
        else
        {
            // A tap repeats drawContent's layout walk and tests each table with the same 5-pixel
            // margin as the highlight frame.
            int rowY = topBarImage.getHeight() + 10;
            int cellX = 0 + columnGap;
            for(int slot = pageOffset % 9; slot < rowLimit; slot++)
            {
                if(slot % 3 == 0 && slot != 0)
                {
                    cellX = 0 + columnGap;
                    rowY += tableHeight  + rowGap;
                }
                if(SocialScreen.isInside(cellX - 5, rowY - 5, tableWidth + 10, tableHeight + 10, x, y))
                {
                    cursor = slot;
                    canvas.repaint();
                    // Tapping a table selects it and then acts on it at once, as the action key
                    // does.
                    onAction();
                    return;
                }
                cellX += tableImage.getWidth() + columnGap;
            }

        }
    }

    @Override
    public void onPointerDragged( int x, int y )
    {
        // Only the last drag point is kept, and onPointerReleased reads it to tell a tap from a
        // swipe.
        touchX = x;
        touchY = y;
        dragging = true;
    }

    @Override
    public void onServerMessage( String tokens[] )
    {
        // The superclass sees every message first; the branches below add this screen's handling.
        super.onServerMessage(tokens);
        if( tokens[0].equals( "RO" ) )
        {
            gameState.updateTable( tokens );
        }
        else
        {
            if( tokens[0].equals( "MO" ) )
            {
                gameState.setMoneyArray( tokens );
                return;
            }
            // INFO updates the view here only when the profile was not requested from the menu.
            if( tokens[0].equals( "INFO" ) && !profileRequested )
            {
                gameState.updateView( tokens );
                return;
            }
            if( tokens[0].equals( "RE" ) )
            {
                gameState.updateReady( tokens );
                // The seat is the absolute index of the selected table.
                gameState.setSeat( pageOffset + cursor );
                waiting = false;
                // A view id below the player limit goes to scene 4. Otherwise the game type picks
                // the scene: type 4 goes to scene 8 and returns, and unknown types stay on this
                // screen.
                if( gameState.getViewId() < gameState.getMaxPlayers() )
                {
                    goToScene4();
                    return;
                }
                switch( gameType )
                {
                case 4: // '\004'
                    goToScene8();
                    // fall through

                default:
                    return;

                case 3: // '\003'
                    goToScene6();
                    return;

                case 2: // '\002'
                    goToScene5();
                    return;

                case 0: // '\0'
                case 5: // '\005'
                    goToScene7();
                    break;
                }
                return;
            }
            if( tokens[0].equals( "GA" ) )
            {
                waiting = false;
                // GA clears waiting, marks the screen busy and stores the limits before switching
                // to scene 2.
                busy = true;
                gameState.setLimits( tokens );
                goToScene2();
                canvas.repaint();
                return;
            }
            if( tokens[0].equals( "GM" ) )
            {
                gameState.setPending( Integer.parseInt( tokens[1] ) );
                return;
            }
            if( tokens[0].equals( "CHESS" ) )
            {
                gameState.names = tokens;
                return;
            }
            if( tokens[0].equals( "SM" ) )
            {
                setTableStakes( tokens );
                return;
            }
            // USE and SE both carry per-table player counts.
            if( tokens[0].equals( "USE" ) )
            {
                setPlayerCounts( tokens );
                return;
            }
            // US and UUS are handled the same way.
            if( tokens[0].equals( "US" ) )
            {
                gameState.setMaxBets( tokens );
                return;
            }
            if( tokens[0].equals( "UUS" ) )
            {
                gameState.setMaxBets( tokens );
                return;
            }
            if( tokens[0].equals( "SE" ) )
            {
                setPlayerCounts( tokens );
                return;
            }
            // UPAS and PASS both replace the tokens that onAction compares typed passwords
            // against.
            if( tokens[0].equals( "UPAS" ) )
            {
                gameState.setTokens( tokens );
                return;
            }
            if( tokens[0].equals( "PASS" ) )
            {
                gameState.setTokens( tokens );
                return;
            }
            if( tokens[0].equals( "NRO" ) )
            {
                statusMessage = "Bạn không đủ tiền vào bàn";
                waiting = false;
                canvas.repaint();
                return;
            }
            if( tokens[0].equals( "SPEAK" ) )
            {
                // A second field of "0" means the speech was refused; otherwise the toast shows
                // "name: text" across the screen.
                if( !tokens[1].equals( "0" ) )
                {
                    String speech = tokens[1] + ": " + tokens[2];
                    toast.configure( speech, 3, screenWidth, 5 );
                    toast.show( 15000 );
                    toast.setResetX(screenWidth);
                    toast.setWhite(-1);
                } 
                else
                {
                    statusMessage = "Bạn cần mua item loa để nói";
                }
                canvas.repaint();
                return;
            }
            if( tokens[0].equals( "UMO" ) )
            {
                // Integer.parseInt throws NumberFormatException out of this method when the field
                // is not numeric, as it does for GM.
                gameState.bank = Integer.parseInt( tokens[1] );
                return;
            }
        }
    }

    /**
     * Reads tokens[1] up to tokens[length - 2], skipping the last field; a 42-field message fills
     * 40 stakes. Both arrays are written from index 0, so a message must not carry more values
     * than they hold.
     */
    private void setTableStakes( String tokens[])
    {
        int numTables = tokens.length - 2;
        for( int i = 0; i < numTables; i++ )
        {
            tableStakes[i] = Integer.parseInt( tokens[i + 1] );
        }
        canvas.repaint();
    }

    /**
     * Reads every field after the first; a 41-field message fills 40 counts.
     */
    private void setPlayerCounts( String tokens[])
    {
        int numTables = tokens.length - 1;
        for( int i = 0; i < numTables; i++ )
        {
            playerCounts[i] = Integer.parseInt( tokens[i + 1] );
        }
        canvas.repaint();
    }

    @Override
    protected void onMenuClosed()
    {
        // While the message list is open, menu choices go to the message handler instead.
        if( messageListOpen )
        {
            onMessageMenuSelect();
            return;
        }
        menuOpen = false;
        canvas.repaint();
        switch( menu.getSelectedIndex() )
        {
        default:
            break;

        case 1: // '\001'
            // chon ban dau tien con cho trong
            int tableIndex = 0;
            // Quick play picks the first of the 40 tables that has fewer players than the limit.
            // If every table is full it falls back to table 0.
            for(int i = 0 ; i < 40 ; i++)
            {
                if(gameState.itemSlots[i] < gameState.getMaxPlayers() )
                {
                    tableIndex = i;
                    break;
                }
            }
            ProtocolSender.sendTableChoice(tableIndex);
            waiting = true;
            canvas.repaint();
            break;

        case 0: // '\0'
            ProtocolSender.sendInfoRequest();
            // Setting profileRequested makes this class skip the INFO view update that the reply
            // would otherwise trigger.
            profileRequested = true;
            waiting = true;
            canvas.repaint();
            break;

        case 2: // '\002'
            // Messages are loaded from the server the first time; once players are present, the
            // list opens directly.
            if( gameState.players == null )
            {
                ProtocolSender.sendLoadMessages();
                waiting = true;
                canvas.repaint();
                break;
            }
            messageCount = gameState.extraCount;
            // The visible count is capped at one row per 40 pixels: 7 messages with a listHeight
            // of 200 show 5.
            showCount = messageCount < listHeight / 40 ? messageCount : listHeight / 40;
            messageListOpen = true;
            gameState.hasBet = false;
            // The current menu items are saved before the menu is switched to the three message
            // actions.
            savedMenuItems = menu.getItems();
            menu.setItems( new String[] {
                "Xóa", "Xóa hết", "Trả lời"
            } );
            canvas.repaint();
            break;

        case 3: // '\003'
            // Chat opens with an empty speech input, and its keys are routed through onTextKey.
            chatOpen = true;
            speechInput.setText( "" );
            canvas.repaint();
            break;
        }
    }

    @Override
    protected void onDialogAnswer(int answer)
    {
        
    }

    @Override
    public void onPoundKey()
    {
        
    }
}
