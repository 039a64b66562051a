/*
 * Implements the shared base of the client's screens. It draws subclass content and then stacks
 * common overlays on top: a message inbox with a detail view, a two-tab profile panel, a top-up
 * menu, a two-step card popup, a speech box, status and yes/no boxes, and a waiting spinner. Soft
 * keys, the centre key and pointer taps open or close these overlays through boolean flags,
 * checked in a fixed priority order, and send requests through ProtocolSender. onServerMessage
 * writes replies into those flags and into the TableState singleton that the screens share.
 * update() runs once per frame to animate the spinner, tick input widgets and feed queued speech
 * lines to the toast. Subclasses supply layout, content, movement and menu handling through the
 * abstract hooks.
 */
package main;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class SocialScreen {

    /**
     * Card type codes stored in cardType by confirmTopUp and sent with the card code and serial
     * through sendUseCard.
     */
    protected static final String CARD_VINAPHONE = "VINA";
    protected static final String CARD_MOBIFONE = "MOBI";
    protected static final String CARD_VIETTEL = "VT";
    protected static final String TITLE_MESSAGE = "Tin nh\u1eafn";
    /**
     * Popup titles for the two card steps: TITLE_POPUP while the code is typed, TITLE_SERIAL while
     * the serial is typed.
     */
    protected static final String TITLE_POPUP = "M\u00e3 th\u1ebb";
    protected static final String TITLE_SERIAL = "Serial th\u1ebb";
    private static final String HEADER_FAMILY = "B\u1ea3n th\u00e2n";
    private static final String HEADER_ACHIEVEMENTS = "Th\u00e0nh t\u00edch";
    private static final String LABEL_NAME = "T\u00ean : ";
    private static final String LABEL_GENDER = "Gi\u1edbi t\u00ednh : ";
    private static final String LABEL_MONEY = "Ti\u1ec1n : ";
    private static final String LABEL_STATUS = "Status : ";
    private static final String LABEL_RELATION = "Quan h\u1ec7 :";
    private static final String VALUE_MALE = "Nam";
    private static final String VALUE_FEMALE = "N\u1eef";
    private static final String TOPUP_VINAPHONE = "Th\u1ebb c\u00e0o Vinaphone";
    private static final String TOPUP_VIETTEL = "Th\u1ebb c\u00e0o Viettel";
    private static final String TOPUP_MOBIFONE = "Th\u1ebb c\u00e0o Mobiphone";
    private static final String TOPUP_PREFIX = "N\u1ea1p th\u1ebb = 150% Sms";
    private static final String LABEL_LEVEL_PROGRESS = "Level : ";
    private static final String LABEL_WINS = "Th\u1eafng : ";
    private static final String LABEL_LOSSES = "Thua : ";
    private static final String TEXT_WAITING = "Xin ch\u1edd";
    private static final String BUTTON_YES = "Có";
    private static final String BUTTON_CLOSE = "Đóng";
    private static final String BUTTON_SEND = "Gửi";
    private static final String BUTTON_DELETE = "Xóa";
    private static final String BUTTON_EXIT = "Thoát";
    private static final String BUTTON_MENU = "Menu";
    /**
     * 0 when the screen is taller than wide, otherwise 1. It is set in the constructor and in
     * onResize, and it chooses the top-up layout and whether the profile text scrolls.
     */
    protected int orientation;
    protected int screenHeight;
    protected int screenWidth;
    /**
     * Inbox selection is kept in three fields: startIndex is the first row of the visible page
     * counted from the newest message, scrollOffset is the row within that page, and showCount is
     * how many rows the page holds. Messages are stored oldest first in gameState.players, so the
     * selected array index is messageCount - startIndex - scrollOffset - 1.
     */
    private int startIndex;
    protected int showCount;
    /**
     * Number of messages in gameState.players. Every change is copied into gameState.extraCount,
     * so the count can be restored when the inbox is reopened.
     */
    protected int messageCount;
    /**
     * Next array slot to fill with a row of an inbox load (LMSG). It is reset to 0 by the load
     * header.
     */
    private int incomingCount;
    /**
     * Rows are 40 px tall, so a full page holds listHeight / 40 rows. Example: a 320 px screen
     * with the 30 px bar gives 320 - 40 - 30 = 250, which is 6 rows.
     */
    protected int listHeight;
    /**
     * Type of the message opened in the detail view, saved by softKeyCenter. answerRequest
     * switches on it.
     */
    private int pendingAction;
    private int scrollOffset;
    /**
     * Counts frames and wraps at 1024. update() also resets it to 0 once more than a second has
     * passed since lastFrameTime.
     */
    public int frameTick;
    public int bottomBarY;
    protected int bottomBarHeight;
    /**
     * Frame of the 7-frame waitIcon strip shown by the spinner. It advances every fourth
     * frameTick.
     */
    protected int animFrame;
    private long lastFrameTime;
    private long usedMemoryKb;
    /**
     * Profile tab: 0 is the personal info tab and 1 is the achievements tab. prevTab and nextTab
     * keep it inside 0..1.
     */
    private int tabIndex;
    private int tabHeight;
    private int tabWidth;
    /**
     * Top-up selection, 0..5. Rows 0..2 are the SMS options and rows 3..5 are the three card
     * types, in the order confirmTopUp switches on.
     */
    protected int menuIndex;
    public boolean menuOpen;
    /**
     * While set, the spinner is drawn and both softKeyLeft and softKeyRight return early. A server
     * reply or an inbox load clears it.
     */
    public boolean waiting;
    public boolean chatEntryOpen;
    public boolean busy;
    /**
     * Set by KILL. disconnected is set by QUIT. Once either is set, the next centre key press
     * leaves for scene 0.
     */
    private boolean kicked;
    protected boolean hasNumericKeys;
    private boolean detailOpen;
    protected boolean messageListOpen;
    private boolean disconnected;
    protected boolean inputOpen;
    /**
     * Set by answerRequest. Closing the detail view with the right key then deletes the answered
     * message.
     */
    private boolean pendingReply;
    protected boolean nameInputOpen;
    protected boolean familyOpen;
    protected boolean profileMode;
    protected boolean profileRequested;
    protected boolean topUpOpen;
    protected boolean chatOpen;
    /**
     * Text copied into statusMessage after a yes answer given with the left key. answerRequest
     * fills it.
     */
    public String defaultMessage;
    /**
     * A non-empty value shows the status box and blocks most keys until the centre key clears it.
     * It must not be null while paint runs, because paint calls length() on it.
     */
    public String statusMessage;
    /**
     * A non-empty value shows the yes/no box. The left key answers 1 and the right key answers 0,
     * both through onDialogAnswer.
     */
    public String confirmText;
    protected String cardType;
    private String cardSerial;
    private String cardCode;
    /**
     * Top y of the scrolled personal info text, moved in 10 px steps by scrollUp and scrollDown in
     * landscape. infoScrollMax is recomputed on every paint from the tab height.
     */
    private int infoScrollY;
    private int infoScrollMax;
    /**
     * Menu items that were showing before the inbox or profile panel replaced them. They are
     * restored when that overlay closes.
     */
    protected String[] savedMenuItems;
    /**
     * When set, paint returns at once and sets drawing to false.
     */
    protected boolean skipDraw;
    protected boolean drawing;
    protected boolean locked;
    public Image waitIcon;
    private Image background;
    private Image newMailIcon;
    private Image relationIcon;
    private Image tabImage;
    private Image bubbleImage;
    public SubMenu menu;
    public ImageCache assets;
    public SceneCanvas canvas;
    public TableState gameState;
    protected ChatBox chatInput;
    protected ChatBox childNameInput;
    protected ChatBox speechInput;
    protected ScrollText toast;
    /**
     * FIFO of speech lines ("sender: text"). updateComponents hands them to the toast one at a
     * time, and only while the toast is hidden.
     */
    private Vector pendingMessages;
    protected InputPopup popup;
    /**
     * Card flow state: cardPending means the popup waits for the card code, and cardSecondStep
     * means it waits for the serial.
     */
    private boolean cardPending;
    private boolean cardSecondStep;
    /**
     * SMS destination taken from the session by confirmTopUp. It is used only when a CHECKSMS
     * reply allows the SMS.
     */
    private String recipient;
    protected boolean initialized;

    /**
     * The order of setup matters. Numeric key detection runs before any ChatBox is built, because
     * each ChatBox takes hasNumericKeys. Screen size is read before the layout values that derive
     * from it.
     */
    public SocialScreen(SceneCanvas aCanvas) {
        this.canvas = aCanvas;
        gameState = TableState.getInstance();
        detectNumericKeys();
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        orientation = screenWidth < screenHeight ? 0 : 1;
        bottomBarHeight = 30;
        statusMessage = "";
        confirmText = "";
        defaultMessage = "";
        cardType = "";
        busy = false;
        assets = ImageCache.getInstance(screenWidth, screenHeight);
        bottomBarY = screenHeight - bottomBarHeight;
        // Example: with a height of 320 the bottom bar starts at 290 and the list area is 250 px
        // tall.
        listHeight = screenHeight - 40 - bottomBarHeight;
        drawing = true;
        infoScrollY = 25 + tabHeight + 40;

        // All images load in one try block. If one load throws IOException, the images after it
        // stay null.
        try {
            waitIcon = assets.getLoading();
            background = assets.getDarkBg();
            newMailIcon = Util.loadImage("new_mail.png");
            // Panel image sized screen width minus 20 by screen height minus 70. It is reused as
            // the backdrop of the profile panel and of the top-up menu.
            bubbleImage = Util.createSolidImage(-587202560, screenWidth - 20, screenHeight - 70);
            tabImage = Util.loadImage("tab.png");
            tabHeight = tabImage.getHeight();
            tabWidth = tabImage.getWidth();
            relationIcon = Util.loadImage("user_info.png");
        } catch (IOException e) {
        }

        menu = assets.getStyle();
        // initLayout runs after assets, menu and the image fields are set. It runs before
        // pendingMessages, speechInput and toast exist, so an override must not use those three.
        initLayout();
        pendingMessages = new Vector();
        speechInput = new ChatBox(-16777216, -1, false, hasNumericKeys);
        speechInput.setShowModeLabel(false);
        toast = new ScrollText(1, -1);
    }

    // True if any number key (48..57) is mapped to a game action.
    private void detectNumericKeys() {
        // Key codes 48..57 are the character codes of the digits 0 to 9. The result is passed to
        // every ChatBox and InputPopup this class creates.
        if (canvas.getGameAction(48) != 0 || canvas.getGameAction(49) != 0 ||
                canvas.getGameAction(50) != 0 || canvas.getGameAction(51) != 0 ||
                canvas.getGameAction(52) != 0 || canvas.getGameAction(53) != 0 ||
                canvas.getGameAction(54) != 0 || canvas.getGameAction(55) != 0 ||
                canvas.getGameAction(56) != 0 || canvas.getGameAction(57) != 0) {
            hasNumericKeys = true;
        } else {
            hasNumericKeys = false;
        }
    }

    public abstract void initLayout();

    /**
     * Layers are painted bottom to top: background, subclass content, inbox, profile, chat input,
     * top-up, card popup, menu, spinner, speech box, status box, yes/no box, new mail icon, toast.
     * A later layer covers an earlier one where they overlap.
     */
    public final void paint(Graphics graphics) {
        if (skipDraw) {
            drawing = false;
            return;
        }

        drawing = true;
        graphics.setColor(-1);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(8912896);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        // The background image is drawn only in portrait; landscape keeps the plain fill.
        if (orientation == 0) {
            graphics.drawImage(background, 0, 0, 0);
        }

        // Subclass content is drawn before every overlay so that the overlays appear on top of it.
        drawContent(graphics);
        if (messageListOpen) {
            int msgIndex1;
            graphics.setColor(41704);
            graphics.fillRoundRect(20, 35, screenWidth - 40, listHeight, 7, 7);
            graphics.setColor(15658666);
            graphics.fillRoundRect(30, 55, screenWidth - 60, screenHeight - 70 - bottomBarHeight, 7, 7);
            // The title is centred by the width of a separate ASCII string, not by the width of
            // the text that is drawn.
            int titleWidth = FontRenderer.measureText("tin nhan ");
            FontRenderer.drawText(graphics, TITLE_MESSAGE, -16777216, -256, screenWidth / 2 - titleWidth / 2, 40);
            if (!detailOpen) {
                if (messageCount > 0) {
                    drawMessageList(graphics, 25, 60);
                } else {
                    String emptyText = "B\u1ea1n kh\u00f4ng c\u00f3 tin nh\u1eafn n\u00e0o.";
                    FontRenderer.drawText(graphics, emptyText, -16777216, -1, 40, 60);
                }
            } else {
                // Same selection formula as the list. Example: messageCount 10, startIndex 6 and
                // scrollOffset 1 give index 10 - 7 - 1 = 2.
                msgIndex1 = messageCount - (scrollOffset + startIndex) - 1;
                Notice detailMsg = gameState.players[msgIndex1];
                FontRenderer.drawText(graphics, detailMsg.getSender(), -16777216, -33280, 35, 55);
                String msgTitle = detailMsg.getText();
                int detailWidth = screenWidth - 60;
                FontRenderer.drawWrapped(graphics, 35, 70, msgTitle, -16777216, -1, 0, msgTitle.length(), detailWidth);
                // The child name box opens inside the detail view when a type 5 message is opened.
                if (nameInputOpen && childNameInput != null) {
                    childNameInput.paint(graphics, 40, 155, screenWidth - 65, 20);
                }
            }
        }

        if (familyOpen) {
            int tabY = 25;
            // tabImage holds two tabs side by side. The active tab is drawn with frame 0 and the
            // other with frame 1, each half the image wide.
            int tabFrame = tabIndex == 0 ? 0 : 1;
            Util.drawTile(graphics, tabImage, 40, tabY, tabFrame, 0, tabWidth >> 1, tabHeight);
            FontRenderer.drawText(graphics, HEADER_FAMILY, -16777216, -1, 45, tabY);
            tabFrame = tabIndex == 1 ? 0 : 1;
            Util.drawTile(graphics, tabImage, 40 + (tabWidth >> 1), tabY, tabFrame, 0, tabWidth >> 1, tabHeight);
            FontRenderer.drawText(graphics, HEADER_ACHIEVEMENTS, -16777216, -1, 45 + (tabWidth >> 1), tabY);
            tabY += tabHeight;
            graphics.drawImage(bubbleImage, 10, tabY, 0);
            tabY += 10;
            // Recomputed on every paint, so the scroll limits follow the tab image height.
            infoScrollMax = tabY + 20;

            if (tabIndex == 0) {
                int clipY = tabY;
                int clipHeight = screenHeight - 100;
                // Clips the info text to the area below the tabs, so text scrolled upward does not
                // cover them.
                graphics.setClip(0, clipY, screenWidth, clipHeight);
                int infoY = infoScrollY;

                String msg = gameState.currentSlot.getMessage();
                // The status line and its 30 px gap appear only when the player has a non-empty
                // message.
                if (msg.length() > 0) {
                    FontRenderer.drawText(graphics, LABEL_STATUS, -16777216, -1, 15, infoY);
                    int msgX = 55;
                    int msgWidth = screenWidth - 10 - 60;
                    FontRenderer.drawWrapped(graphics, msgX, infoY, msg, -16777216, -256, 0, msg.length(), msgWidth);
                    infoY += 30;
                }

                String labelName = LABEL_NAME;
                int labelX = 15;
                FontRenderer.drawText(graphics, labelName, -16777216, -1, labelX, infoY);
                FontRenderer.drawText(graphics, gameState.currentSlot.getName(), -16777216, -256, 45, infoY);
                infoY += 30;

                labelName = LABEL_MONEY;
                FontRenderer.drawText(graphics, labelName, -16777216, -1, labelX, infoY);
                FontRenderer.drawText(graphics, String.valueOf(gameState.currentSlot.getMoney()), -16777216, -256, 45, infoY);
                infoY += 30;

                // relationIcon holds five equal frames side by side. Frames 3 and 4 mark gender by
                // getGender(); frames 1 and 0 mark single or married by getMaritalStatus().
                int iconX = 90;
                if (gameState.currentSlot.getGender() == 0) {
                    FontRenderer.drawText(graphics, LABEL_GENDER + VALUE_MALE, -16777216, -1, 15, infoY);
                    Util.drawTile(graphics, relationIcon, iconX, infoY - 5, 3, 0, relationIcon.getWidth() / 5, relationIcon.getHeight());
                } else {
                    FontRenderer.drawText(graphics, LABEL_GENDER + VALUE_FEMALE, -16777216, -1, 15, infoY);
                    Util.drawTile(graphics, relationIcon, iconX, infoY - 5, 4, 0, relationIcon.getWidth() / 5, relationIcon.getHeight());
                }
                infoY += 30;

                FontRenderer.drawText(graphics, LABEL_RELATION, -16777216, -1, 15, infoY);

                if (gameState.currentSlot.getMaritalStatus() == 0) {
                    FontRenderer.drawText(graphics, "\u0110\u1ed9c th\u00e2n", -16777216, -1, 95, infoY);
                    iconX = 65;
                    Util.drawTile(graphics, relationIcon, iconX, infoY - 5, 1, 0, relationIcon.getWidth() / 5, relationIcon.getHeight());
                } else {
                    iconX = 65;
                    Util.drawTile(graphics, relationIcon, iconX, infoY - 5, 0, 0, relationIcon.getWidth() / 5, relationIcon.getHeight());
                    String marriedText = "\u0110\u00e3 k\u1ebft h\u00f4n v\u1edbi " + gameState.currentSlot.getSpouse();
                    int marriageX = 100;
                    int marriageWidth = screenWidth - 10 - 100;
                    FontRenderer.drawWrapped(graphics, marriageX, infoY, marriedText, -16777216, -1, 0, marriedText.length(), marriageWidth);

                    // Children appear only in the married branch, one line each, 30 px below the
                    // line before.
                    if (gameState.currentSlot.getChildCount() > 0) {
                        int childCount = gameState.currentSlot.getChildCount();
                        for (int i = 0; i < childCount; i++) {
                            infoY += 30;
                            String childGenderLabel = gameState.currentSlot.getChildGender(i) == 0 ? VALUE_MALE : VALUE_FEMALE;
                            String childName = gameState.currentSlot.getChildName(i);
                            String childLine = "Con ru\u1ed9t:  " + childName + "  (" + childGenderLabel + ")";
                            labelX = 15;
                            FontRenderer.drawText(graphics, childLine, -16777216, -1, labelX, infoY);
                        }
                    }
                }

                // The clip must be reset here, or every overlay painted later would be cut to the
                // info area.
                graphics.setClip(0, 0, screenWidth, screenHeight);
            } else if (tabIndex == 1) {
                int labelX = 15;
                FontRenderer.drawText(graphics, LABEL_LEVEL_PROGRESS + gameState.currentSlot.getLevel(), -16777216, -1, labelX, tabY);
                labelX = 110;
                int levelPercent = gameState.currentSlot.levelPercent;
                FontRenderer.drawText(graphics, "( " + levelPercent + " % )", -16777216, -1, labelX, tabY);
                tabY += 30;
                labelX = 15;
                FontRenderer.drawText(graphics, LABEL_WINS + gameState.currentSlot.getWins(), -16777216, -1, labelX, tabY);
                tabY += 30;
                FontRenderer.drawText(graphics, LABEL_LOSSES + gameState.currentSlot.getLosses(), -16777216, -1, labelX, tabY);
            }
        }

        // The chat input sits just above the bottom bar. It is shared by replies and status edits.
        if (inputOpen && chatInput != null) {
            int popupX = 5;
            int popupY = screenHeight - bottomBarHeight - 20;
            int popupWidth = screenWidth - 10;
            int popupHeight = 20;
            chatInput.paint(graphics, popupX, popupY, popupWidth, popupHeight);
        }

        if (topUpOpen) {
            int bubbleX = 10;
            int bubbleY = 30;
            graphics.drawImage(bubbleImage, bubbleX, bubbleY, 0);
            String titleText = "N\u1ea1p ti\u1ec1n";
            int titleWidth = FontRenderer.measureText("nap tien");
            FontRenderer.drawText(graphics, titleText, -16777216, -256, screenWidth / 2 - titleWidth / 2, 35);

            // Portrait shows one column of six rows 30 px apart, and the highlight tracks
            // menuIndex. Example: menuIndex 4 puts the bar at y 70 + 120 = 190, on the second card
            // row.
            if (orientation == 0) {
                int highlightY = 70 + 30 * menuIndex;
                graphics.setColor(16711680);
                graphics.fillRect(bubbleX + 5, highlightY, bubbleImage.getWidth() - 10, 20);

                int textX = 20;
                int y = 70;
                // The portrait SMS rows take their numbers from session getters. The landscape
                // branch below prints fixed texts instead.
                String line1 = "Tin nh\u1eafn " + gameState.getSession().getLevel() + "  : " + gameState.getSession().getRank() + " xu";
                FontRenderer.drawText(graphics, line1, -16777216, -1, textX, y);
                y += 30;
                String line2 = "Tin nh\u1eafn " + gameState.getSession().getAge() + " : " + gameState.getSession().getWins() + " xu";
                FontRenderer.drawText(graphics, line2, -16777216, -1, textX, y);
                y += 30;
                String line3 = "Tin nh\u1eafn " + gameState.getSession().getLosses() + " : " + gameState.getSession().getScore() + " xu";
                FontRenderer.drawText(graphics, line3, -16777216, -1, textX, y);
                y += 30;
                FontRenderer.drawText(graphics, TOPUP_VINAPHONE, -16777216, -1, textX, y);
                y += 30;
                FontRenderer.drawText(graphics, TOPUP_VIETTEL, -16777216, -1, textX, y);
                y += 30;
                FontRenderer.drawText(graphics, TOPUP_MOBIFONE, -16777216, -1, textX, y);
                y += 30;
                FontRenderer.drawText(graphics, TOPUP_PREFIX, -16777216, -16711936, textX, y);
            } else {
                graphics.setColor(16711680);
                if (menuIndex < 3) {
                    int highlightY = 70 + 30 * (menuIndex % 3);
                    graphics.fillRect(bubbleX + 5, highlightY, 150, 20);
                } else {
                    int highlightY = 70 + 30 * (menuIndex % 3);
                    int xOffset = bubbleX + 5 + 160;
                    graphics.fillRect(xOffset, highlightY, 125, 20);
                }

                int leftX = 20;
                int rightX = leftX + 160;
                int y = 70;
                FontRenderer.drawText(graphics, "Tin nh\u1eafn 5000  : 25000 xu", -16777216, -1, leftX, y);
                FontRenderer.drawText(graphics, TOPUP_VINAPHONE, -16777216, -1, rightX, y);
                y += 30;
                FontRenderer.drawText(graphics, "Tin nh\u1eafn 10000 : 50000 xu", -16777216, -1, leftX, y);
                FontRenderer.drawText(graphics, TOPUP_VIETTEL, -16777216, -1, rightX, y);
                y += 30;
                FontRenderer.drawText(graphics, "Tin nh\u1eafn 15000 : 75000 xu", -16777216, -1, leftX, y);
                FontRenderer.drawText(graphics, TOPUP_MOBIFONE, -16777216, -1, rightX, y);
                y += 30;
                FontRenderer.drawText(graphics, TOPUP_PREFIX, -16777216, -16711936, leftX, y);
            }
        }

        // The card popup is drawn whenever it exists. confirmTopUp creates it the first time a
        // card row is chosen.
        if (popup != null) {
            int popupX = 10;
            int popupY = screenHeight - 5;
            int popupWidth = screenWidth - 20;
            popup.paintPopup(graphics, popupX, popupY, popupWidth);
        }

        if (menuOpen) {
            menu.paint(graphics, 0, bottomBarY);
        }

        // The spinner box is centred near the bottom. The icon frame is the animFrame-th seventh
        // of waitIcon.
        if (waiting) {
            int boxWidth = 150;
            int boxHeight = 40;
            int boxX = screenWidth / 2 - boxWidth / 2;
            int boxY = screenHeight - 45;
            graphics.setColor(0);
            int arcSize = 10;
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcSize, arcSize);
            graphics.setColor(16777215);
            graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arcSize, arcSize);

            int frameCount = 7;
            int frameWidth = waitIcon.getWidth() / frameCount;
            int iconX = screenWidth / 2 - frameWidth / 2;
            int iconY = screenHeight - boxHeight;
            Util.drawTile(graphics, waitIcon, iconX, iconY, animFrame, 0, frameWidth, waitIcon.getHeight());

            int textY = screenHeight - 20;
            int textWidth = FontRenderer.measureText("xin cho");
            FontRenderer.drawText(graphics, TEXT_WAITING, -16777216, -256, screenWidth / 2 - textWidth / 2, textY);
        }

        if (chatOpen) {
            int popupX = 10;
            int popupY = screenHeight - 45;
            int popupWidth = screenWidth - 20;
            speechInput.paint(graphics, popupX, popupY, popupWidth, 20);
        }

        // A message narrower than the screen minus 30 px fits one 40 px box. A longer one gets a
        // box twice as tall with wrapped text. Example: on a 240 px screen, text 210 px wide or
        // wider wraps.
        if (statusMessage.length() > 0) {
            int boxWidth = screenWidth - 20;
            int boxHeight = 40;
            int boxX = 10;
            int boxY = screenHeight - boxHeight - 2;
            int arcSize = 10;
            int padding = 15;
            int messageWidth = FontRenderer.measureText(statusMessage);
            int maxTextWidth = screenWidth - padding * 2;

            if (messageWidth < maxTextWidth) {
                graphics.setColor(0);
                graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcSize, arcSize);
                int textX = screenWidth / 2 - messageWidth / 2;
                int textY = screenHeight - boxHeight;
                FontRenderer.drawText(graphics, statusMessage, -16777216, -1, textX, textY);
                int buttonY = screenHeight - 20;
                int buttonWidth = screenWidth - padding * 2;
                graphics.setColor(16777215);
                graphics.fillRect(padding, buttonY, buttonWidth, 15);
                int buttonTextX = screenWidth / 2;
                FontRenderer.drawCentered(graphics, "YES", -16777216, -256, buttonTextX, buttonY);
                graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arcSize, arcSize);
            } else {
                boxY = screenHeight - (boxHeight * 2) - 2;
                graphics.setColor(0);
                graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight * 2, arcSize, arcSize);
                FontRenderer.drawWrapped(graphics, padding, screenHeight - (boxHeight * 2), statusMessage, -16777216, -1, 0, statusMessage.length(), screenWidth - padding * 2);
                int buttonY = screenHeight - 20;
                int buttonWidth = screenWidth - padding * 2;
                graphics.setColor(16777215);
                graphics.fillRect(padding, buttonY, buttonWidth, 15);
                FontRenderer.drawCentered(graphics, "YES", -16777216, -256, screenWidth / 2, buttonY);
                graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight * 2, arcSize, arcSize);
            }
        }

        if (confirmText.length() > 0) {
            int boxX = 10;
            int boxHeight = 40;
            int boxY = screenHeight - boxHeight - 2;
            graphics.setColor(0);
            int boxWidth = screenWidth - 20;
            int arcSize = 10;
            graphics.fillRoundRect(boxX, boxY, boxWidth, boxHeight, arcSize, arcSize);
            int textWidth = FontRenderer.measureText(confirmText);
            int textX = screenWidth / 2 - textWidth / 2;
            int textY = screenHeight - boxHeight;
            FontRenderer.drawText(graphics, confirmText, -16777216, -1, textX, textY);
            int buttonY = screenHeight - 20;
            int buttonWidth = screenWidth - 30;
            graphics.setColor(16777215);
            graphics.fillRect(15, buttonY, buttonWidth, 15);
            // The yes label is drawn near the left edge and the no label near the right, matching
            // the left and right soft keys that answer the box.
            FontRenderer.drawCentered(graphics, BUTTON_YES, -16777216, -256, 25, buttonY);
            FontRenderer.drawCentered(graphics, "Kh\u00f4ng", -16777216, -256, screenWidth - 40, buttonY);
            graphics.drawRoundRect(boxX, boxY, boxWidth, boxHeight, arcSize, arcSize);
        }

        // gameState.hasBet drives the new mail icon. NMSG sets it, and opening the inbox clears
        // it.
        if (gameState.hasBet) {
            graphics.drawImage(newMailIcon, screenWidth - 20, 30, 0);
        }

        if (toast != null && toast.visible) {
            toast.paintIfVisible(graphics);
        }

        drawing = true;
    }

    /**
     * Shrinks showCount when the current page runs past the last message. Example: 6 rows per
     * page, 8 messages and startIndex 6 give 6 + 6 >= 8, so showCount becomes 2. It also requests
     * a repaint.
     */
    private void updateMessageWindow() {
        if (startIndex + listHeight / 40 >= messageCount) {
            showCount = messageCount - startIndex;
        }
        canvas.repaint();
    }

    /**
     * Draws showCount rows from startIndex down, 40 px apart from y 60. The selected row is
     * highlighted at 60 + 40 * scrollOffset. The x and y arguments do not change the layout.
     */
    private void drawMessageList(Graphics graphics, int x, int y) {
        int rowY = 60;
        graphics.setColor(41704);
        int selectedRowY = 60 + 40 * scrollOffset;
        graphics.fillRect(25, selectedRowY, screenWidth - 60, 40);

        for (int i = startIndex; i < showCount + startIndex; i++) {
            // Converts the row number to a storage index, so the newest message is listed first.
            int msgIndex = messageCount - i - 1;

            // A failure while drawing the sender is caught and ignored. The message text is still
            // drawn after it.
            try {
                FontRenderer.drawText(graphics, gameState.players[msgIndex].getSender(), -16777216, -33280, 35, rowY);
            } catch (Exception ex) {
            }

            Notice msg = gameState.players[msgIndex];
            String title = msg.getText();
            int maxWidth = screenWidth - 60;

            // Text that fits is drawn whole. Longer text is clipped to one 17 px line and followed
            // by "...".
            if (FontRenderer.measureText(title) < maxWidth) {
                FontRenderer.drawText(graphics, gameState.players[msgIndex].getText(), -16777216, -1, 35, rowY + 18);
            } else {
                int clipY = rowY + 18;
                graphics.setClip(25, clipY, screenWidth - 70, 17);
                FontRenderer.drawText(graphics, gameState.players[msgIndex].getText(), -16777216, -1, 35, rowY + 18);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                FontRenderer.drawText(graphics, "...", -16777216, -1, 25 + screenWidth - 70, rowY + 18);
            }

            rowY += 40;
        }
    }

    protected final void drawMessageSoftKeys(Graphics graphics) {
        int leftX = 5;
        int bottomY = screenHeight - 20;
        FontRenderer.drawText(graphics, BUTTON_CLOSE, -16777216, -1, leftX, bottomY);
        int rightX = screenWidth - 30;
        FontRenderer.drawText(graphics, BUTTON_DELETE, -16777216, -1, rightX, bottomY);
        int centerX = screenWidth / 2 - 20;
        FontRenderer.drawText(graphics, BUTTON_SEND, -16777216, -1, centerX, bottomY);
    }

    /**
     * While the top-up menu is open, only the close label shows on the right. Otherwise Menu shows
     * on the left, with close on the right when the menu is open and exit when it is not.
     */
    protected void drawSoftKeys(Graphics graphics) {
        if (topUpOpen) {
            int leftX = screenWidth - 40;
            int bottomY = screenHeight - 25;
            FontRenderer.drawText(graphics, BUTTON_CLOSE, -16777216, -1, leftX, bottomY);
            return;
        }

        int leftX = 5;
        int bottomY = screenHeight - 25;
        FontRenderer.drawText(graphics, BUTTON_MENU, -16777216, -1, leftX, bottomY);

        if (menuOpen) {
            int rightX = screenWidth - 40;
            FontRenderer.drawText(graphics, BUTTON_CLOSE, -16777216, -1, rightX, bottomY);
        } else {
            int rightX = screenWidth - 40;
            FontRenderer.drawText(graphics, BUTTON_EXIT, -16777216, -1, rightX, bottomY);
        }
    }

    /**
     * Per-frame driver. It advances the counter and the spinner, ticks the widgets through
     * updateComponents, and checks memory.
     */
    public final void update() {
        frameTick = ++frameTick % 1024;
        if (waiting && frameTick % 4 == 0) {
            // The spinner advances one of its 7 frames every fourth tick, and only while waiting.
            animFrame = ++animFrame % 7;
            canvas.repaint();
        }

        updateComponents();
        Runtime.getRuntime().totalMemory();
        // Used memory in KB; collect garbage above about 1 MB.
        usedMemoryKb = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() >> 10;

        if (usedMemoryKb > 1000L) {
            Runtime.getRuntime().gc();
        }

        // Once more than 1000 ms have passed since the last reset, frameTick restarts at 0.
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastFrameTime > 1000L) {
            frameTick = 0;
            lastFrameTime = currentTime;
        }
    }

    /**
     * Runs every frame from update(). It repaints while the speech box, the toast or a visible
     * popup needs animation or input.
     */
    public void updateComponents() {
        if (chatOpen) {
            speechInput.tick();
            canvas.repaint();
        }

        if (toast != null && toast.visible) {
            toast.tick();
            canvas.repaint();
        }

        // The next queued speech line starts only after the toast hides, so lines show one after
        // another in arrival order.
        if (pendingMessages != null && !pendingMessages.isEmpty() && toast != null && !toast.visible) {
            String nextMsg = (String) pendingMessages.elementAt(0);
            toast.configure(nextMsg, 3, screenWidth, 5);
            toast.show(10000);
            toast.setResetX(screenWidth);
            pendingMessages.removeElementAt(0);
        }

        if (popup != null && popup.visible) {
            popup.updateInput();
            canvas.repaint();
        }
    }

    /**
     * prevTab and nextTab both wrap within the two tabs, 0 and 1.
     */
    public final void prevTab() {
        tabIndex--;
        if (tabIndex < 0) {
            tabIndex = 1;
        }
        canvas.repaint();
    }

    public final void nextTab() {
        tabIndex = ++tabIndex % 2;
        canvas.repaint();
    }

    public abstract void drawContent(Graphics graphics);

    public abstract void onLeftKey();

    public abstract void onRightKey();

    public abstract void onPoundKey();

    /**
     * Up key, in priority order: landscape profile scroll, top-up row, menu item, no action in the
     * detail view, inbox selection. Anything else goes to the subclass through moveUp.
     */
    public final void scrollUp() {
        if (familyOpen && orientation == 1) {
            // Moves the info text down by 10 px, capped at infoScrollMax - 10.
            infoScrollY = infoScrollY < infoScrollMax - 10 ? infoScrollY + 10 : infoScrollMax - 10;
            canvas.repaint();
            return;
        }

        if (topUpOpen) {
            menuIndex--;
            // Wraps from the first top-up row to the last, index 5.
            if (menuIndex < 0) {
                menuIndex = 5;
            }
            canvas.repaint();
            return;
        }

        if (menuOpen) {
            menu.moveUp();
            canvas.repaint();
            return;
        }

        if (detailOpen) {
            return;
        }

        if (messageListOpen) {
            scrollMessages();
            return;
        }

        moveUp();
    }

    /**
     * Moves the inbox selection up one row. Leaving the top of a page goes to the last row of the
     * previous page, and going before the first page wraps to the last page. Example: 6 rows and
     * 14 messages at startIndex 0, offset 0: startIndex becomes -6, then 14 / 6 * 6 = 12, so
     * showCount is 2 and the selection is row 1, the oldest message.
     */
    private void scrollMessages() {
        if (messageCount <= 0) {
            return;
        }

        scrollOffset--;
        if (scrollOffset < 0) {
            // A full page size is needed here, because showCount may still hold the shorter size
            // of the last page.
            showCount = listHeight / 40;
            startIndex -= showCount;
            if (startIndex < 0) {
                startIndex = messageCount / showCount;
                startIndex *= showCount;
                // When messageCount is an exact multiple of the page size, 12 would point past the
                // end. It steps back one full page, so 12 messages give startIndex 6.
                if (startIndex == messageCount) {
                    if (messageCount != 0) {
                        startIndex -= showCount;
                    } else {
                        startIndex = 0;
                    }
                }
                showCount = messageCount - startIndex;
            }
            scrollOffset = showCount - 1;
        }
        canvas.repaint();
    }

    protected abstract void moveUp();

    /**
     * Down key, in the same priority order as scrollUp. In the landscape profile it moves the text
     * up 10 px while infoScrollY stays above infoScrollMax - 100.
     */
    public final void scrollDown() {
        if (familyOpen && orientation == 1) {
            if (infoScrollY > infoScrollMax - 100) {
                infoScrollY -= 10;
                canvas.repaint();
            }
            return;
        }

        if (topUpOpen) {
            // Wraps through the six top-up rows, 0..5.
            menuIndex = ++menuIndex % 6;
            canvas.repaint();
            return;
        }

        if (menuOpen) {
            menu.moveDown();
            canvas.repaint();
            return;
        }

        if (detailOpen) {
            return;
        }

        if (messageListOpen) {
            if (messageCount <= 0) {
                return;
            }

            // Moves to the next row and turns the page after the last row. Example: 6 rows and 14
            // messages at startIndex 12, showCount 2, offset 1: the offset wraps to 0 and
            // startIndex becomes 14. The check below then sends the selection back to the first
            // page.
            scrollOffset = ++scrollOffset % showCount;
            if (scrollOffset == 0) {
                startIndex += showCount;
                scrollOffset = 0;
                // Shortens the page when fewer messages than a full page remain.
                if (startIndex + showCount >= messageCount) {
                    showCount = messageCount - startIndex;
                }
            }

            // Selection past the last message wraps to the top with a full or partial first page.
            if (startIndex + scrollOffset == messageCount) {
                startIndex = 0;
                scrollOffset = 0;
                showCount = messageCount < listHeight / 40 ? messageCount : listHeight / 40;
            }

            canvas.repaint();
            return;
        }

        moveDown();
    }

    protected abstract void moveDown();

    /**
     * The left key does nothing while waiting, while naming a child or while the status box shows.
     * Otherwise it closes speech, closes input, answers yes, goes back through handleBack, or
     * opens the menu, in that order.
     */
    public void softKeyLeft() {
        if (!waiting && !nameInputOpen && statusMessage.length() <= 0) {
            if (chatOpen) {
                chatOpen = false;
                canvas.repaint();
                return;
            }

            if (inputOpen) {
                inputOpen = false;
                nameInputOpen = false;
                canvas.repaint();
                return;
            }

            // onDialogAnswer runs before defaultMessage is copied, so text that the answer sets in
            // defaultMessage shows at once in the status box.
            if (confirmText.length() > 0) {
                confirmText = "";
                onDialogAnswer(1);
                statusMessage = defaultMessage;
                canvas.repaint();
                return;
            }

            if (menuOpen || chatEntryOpen || locked) {
                handleBack();
                return;
            }

            menuOpen = true;
            menu.setVisible(true);
            canvas.repaint();
        }
    }

    protected abstract void handleBack();

    /**
     * A visible card popup takes the right key even while waiting and only resets its input.
     * Otherwise the key is ignored while waiting or while the status box shows, and then closes or
     * erases the topmost open overlay.
     */
    public final void softKeyRight() {
        if (popup != null && popup.visible) {
            popup.resetInput();
            return;
        }

        if (waiting || statusMessage.length() > 0) {
            return;
        }

        if (chatOpen) {
            speechInput.backspace();
            canvas.repaint();
            return;
        }

        if (topUpOpen) {
            topUpOpen = false;
            canvas.repaint();
            return;
        }

        if (waiting) {
            return;
        }

        if (nameInputOpen) {
            childNameInput.backspace();
            canvas.repaint();
            return;
        }

        if (inputOpen) {
            chatInput.backspace();
            canvas.repaint();
            return;
        }

        if (menuOpen) {
            menuOpen = false;
            menu.setVisible(false);
            canvas.repaint();
            return;
        }

        // Clears the yes/no box, then reports the answer 0 to the subclass.
        if (confirmText.length() > 0) {
            confirmText = "";
            canvas.repaint();
            onDialogAnswer(0);
            return;
        }

        // Closing an answered request deletes it. removeSelectedMessage reads the current
        // selection, so it must run before the selection moves.
        if (detailOpen) {
            if (pendingReply) {
                removeSelectedMessage();
            }
            detailOpen = false;
            pendingReply = false;
            canvas.repaint();
            return;
        }

        // Closing the inbox or the profile panel puts back the menu items saved when it opened.
        if (messageListOpen) {
            messageListOpen = false;
            menu.setItems(savedMenuItems);
            canvas.repaint();
            return;
        }

        if (familyOpen) {
            profileRequested = false;
            familyOpen = false;
            menu.setItems(savedMenuItems);
            canvas.repaint();
            return;
        }

        // With no overlay to close, the key goes to the subclass through handleConfirm.
        handleConfirm();
    }

    protected abstract void handleConfirm();

    protected abstract void onDialogAnswer(int answer);

    /**
     * SMS rows 0..2 store the recipient and ask the server through sendCheckSms; the SMS itself is
     * sent only when the CHECKSMS reply allows it. Card rows 3..5 set cardType and open the popup
     * for the card code. The top-up menu closes in every case.
     */
    protected final void confirmTopUp() {
        recipient = "";
        // The popup is created only the first time a card row is chosen. Later card choices reuse
        // it.
        if (menuIndex > 2 && popup == null) {
            popup = new InputPopup(0, hasNumericKeys);
        }

        switch (menuIndex) {
            case 0:
                recipient = gameState.getSession().getTitle();
                waiting = true;
                ProtocolSender.sendCheckSms();
                break;
            case 1:
                recipient = gameState.getSession().getGreeting();
                waiting = true;
                ProtocolSender.sendCheckSms();
                break;
            case 2:
                recipient = gameState.getSession().getLocation();
                waiting = true;
                ProtocolSender.sendCheckSms();
                break;
            case 3:
                cardPending = true;
                cardType = CARD_VINAPHONE;
                popup.setTitle(TITLE_POPUP);
                popup.setVisible(true);
                break;
            case 4:
                cardPending = true;
                cardType = CARD_VIETTEL;
                popup.setTitle(TITLE_POPUP);
                popup.setVisible(true);
                break;
            case 5:
                cardPending = true;
                cardType = CARD_MOBIFONE;
                popup.setTitle(TITLE_POPUP);
                popup.setVisible(true);
                break;
        }

        topUpOpen = false;
        canvas.repaint();
    }

    /**
     * Confirm key. Checks run in priority order: top-up, card popup, text input, kick/disconnect,
     * status box, child name, menu, message list, speech, then the subclass's onAction.
     */
    public final void softKeyCenter() {
        if (topUpOpen) {
            confirmTopUp();
            return;
        }

        // Card top-up asks for the card code first, then the serial.
        if (popup != null && (cardPending || cardSecondStep) && popup.visible) {
            // First step. Empty input cancels the flow and clears cardType. Otherwise the code is
            // stored and the popup is retitled for the serial. The input is emptied in both cases,
            // so the serial step starts blank.
            if (cardPending) {
                cardPending = false;
                if (popup.getInputText().length() > 0) {
                    cardSecondStep = true;
                    popup.setTitle(TITLE_SERIAL);
                    cardCode = popup.getInputText();
                } else {
                    cardType = "";
                    popup.setVisible(false);
                }
                popup.setInputText("");
                canvas.repaint();
                return;
            }

            // Second step. A non-empty serial sends the type, code and serial, then waits for the
            // USECARD reply. cardType is cleared whether or not anything was sent.
            if (cardSecondStep) {
                cardSecondStep = false;
                if (popup.getInputText().length() > 0) {
                    cardSecondStep = true;
                    cardSerial = popup.getInputText();
                    ProtocolSender.sendUseCard(cardType, cardCode, cardSerial);
                    waiting = true;
                }
                cardType = "";
            }

            popup.setVisible(false);
            canvas.repaint();
            return;
        }

        // With the text box open, the centre key sends either a reply or a profile status. If
        // neither the inbox nor the profile is open, it does nothing.
        if (inputOpen) {
            String inputText = chatInput.text.toString();
            if (inputText != null) {
                if (messageListOpen) {
                    // A reply goes to the selected message's getSender(), using the same
                    // newest-first index as the list.
                    int msgIndex = messageCount - scrollOffset - startIndex - 1;
                    ProtocolSender.sendMsg(0, gameState.players[msgIndex].getSender(), inputText);
                    statusMessage = "Tin nh\u1eafn c\u1ee7a b\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi";
                    inputOpen = false;
                    canvas.repaint();
                    return;
                }

                if (familyOpen) {
                    // The status is updated on the local slot before the server is told, so the
                    // next paint shows it.
                    gameState.currentSlot.setMessage(inputText);
                    ProtocolSender.sendStatus(inputText);
                    inputOpen = false;
                    canvas.repaint();
                    return;
                }
            }
            return;
        }

        // This is checked before the status box is dismissed. After KILL or QUIT the centre key
        // always leaves for scene 0 instead of only clearing the notice.
        if (kicked || disconnected) {
            goToScene0();
            return;
        }

        if (statusMessage.length() > 0) {
            statusMessage = "";
            canvas.repaint();
            return;
        }

        // A type 5 message also sets a status prompt. Because that check comes first, the first
        // press dismisses the prompt and the second press sends the name.
        if (nameInputOpen) {
            String childName = childNameInput.text.toString();
            ProtocolSender.sendName(childName);
            statusMessage = "Con c\u1ee7a b\u1ea1n t\u00ean l\u00e0 " + childName;
            nameInputOpen = false;
            canvas.repaint();
            return;
        }

        // With the menu open, the choice is handed to the subclass through onMenuClosed.
        if (menuOpen) {
            onMenuClosed();
            return;
        }

        if (messageListOpen) {
            if (messageCount <= 0 || detailOpen) {
                return;
            }

            // Opening a message saves its type. Types 7, 1 and 4 ask yes or no through
            // confirmText, type 5 opens the child name box, and any other type only shows its
            // text.
            int msgIndex = messageCount - scrollOffset - startIndex - 1;
            pendingAction = gameState.players[msgIndex].getType();
            detailOpen = true;
            canvas.repaint();

            if (pendingAction == 7) {
                confirmText = "B\u1ea1n c\u00f3 \u0111\u1ed3ng \u00fd k\u1ebft b\u1ea1n kh\u00f4ng ?";
                canvas.repaint();
            } else if (pendingAction == 1) {
                confirmText = "B\u1ea1n c\u00f3 \u0111\u1ed3ng \u00fd k\u1ebft h\u00f4n kh\u00f4ng ?";
                // A marriage request also clears gameState.dealt.
                gameState.dealt = false;
                canvas.repaint();
            } else if (pendingAction == 4) {
                confirmText = "B\u1ea1n c\u00f3 \u0111\u1ed3ng \u00fd sinh con kh\u00f4ng ?";
                canvas.repaint();
            } else if (pendingAction == 5) {
                nameInputOpen = true;
                if (childNameInput == null) {
                    childNameInput = new ChatBox(-16777216, -1, false, hasNumericKeys);
                    childNameInput.setShowModeLabel(false);
                }
                childNameInput.setEnabled(true);
                statusMessage = " H\u00e3y \u0111\u1eb7t t\u00ean con c\u1ee7a b\u1ea1n.";
                canvas.repaint();
            }
            return;
        }

        // Closes the speech box. Text is sent and confirmed only when it is not empty.
        if (chatOpen) {
            chatOpen = false;
            String speechText = speechInput.text.toString();
            if (speechText.length() > 0) {
                statusMessage = "L\u1eddi n\u00f3i c\u1ee7a b\u1ea1n \u0111\u00e3 \u0111\u01b0\u1ee3c g\u1eedi \u0111i";
                ProtocolSender.sendSpeak(speechText);
            }
            canvas.repaint();
            return;
        }

        onAction();
    }

    protected abstract void onAction();

    public abstract void onTextKey(int keyCode);

    /**
     * Taps in the bottom 30 px act as the three soft keys. With the menu open, other taps go to
     * the menu. All remaining taps go to onPointerClick.
     */
    public final void pointerPressed(int x, int y) {
        if (y > screenHeight - 30) {
            int bottomY = screenHeight - 30;

            // The left zone covers x strictly between 0 and 60, because isInside excludes the
            // edges.
            if (isInside(0, bottomY, 60, 100, x, y)) {
                softKeyLeft();
                return;
            }

            // The right zone is tested before the centre zone, so where they overlap the right key
            // wins. On a 200 px screen the centre spans 60..160 and the right spans 140..210. When
            // chatEntryOpen is set, a tap here also raises action 8.
            if (isInside(screenWidth - 60, bottomY, 70, 100, x, y)) {
                softKeyRight();
                if (chatEntryOpen) {
                    onTextKey(8);
                }
                return;
            }

            if (isInside(screenWidth / 2 - 40, bottomY, 100, 100, x, y)) {
                softKeyCenter();
            }
            return;
        }

        if (menuOpen) {
            // The menu closes and its choice is handled only when selectAt reports that an item
            // was hit. Other taps leave it open.
            if (menu.selectAt(x, y)) {
                menuOpen = false;
                onMenuClosed();
            }
            return;
        }

        onPointerClick(x, y);
    }

    protected abstract void onPointerClick(int x, int y);

    public abstract void onPointerReleased(int x, int y);

    public abstract void onPointerDragged(int x, int y);

    // Handles a server command; message[0] is the command name.
    public void onServerMessage(String[] message) {
        // Setting kicked stops a later QUIT from replacing this notice with the disconnect notice.
        if (message[0].equals("KILL")) {
            statusMessage = "C\u00f3 ng\u01b0\u1eddi \u0111\u00e3 \u0111\u0103ng nh\u1eadp nick c\u1ee7a b\u1ea1n";
            kicked = true;
            canvas.repaint();
            return;
        }

        if (message[0].equals("QUIT") && !kicked) {
            statusMessage = "Kh\u00f4ng c\u00f3 k\u1ebft n\u1ed1i t\u1edbi m\u00e1y ch\u1ee7";
            disconnected = true;
            canvas.repaint();
            return;
        }

        if (message[0].equals("PING")) {
            ProtocolSender.sendPing();
            return;
        }

        // Fields are [1] sender, [2] type and [3] text. The message is appended at index
        // messageCount, because storage is oldest first. It is kept only while there is room under
        // both maxMessages and the array length. hasBet is set even when the message is dropped or
        // no array exists.
        if (message[0].equals("NMSG")) {
            if (gameState.players != null) {
                if (messageCount >= 0 && messageCount < TableState.maxMessages
                        && messageCount < gameState.players.length) {
                    Notice incomingMsg = new Notice();
                    incomingMsg.setSender(message[1]);
                    incomingMsg.setType(Integer.parseInt(message[2]));
                    incomingMsg.setText(message[3]);
                    gameState.setPlayer(incomingMsg, messageCount);
                    messageCount++;
                    gameState.extraCount = messageCount;
                    // The new message is listed first. While the selected message is open, or a
                    // menu or reply acts on it, the selection moves down a row to stay on it
                    // (onto the next page past the last row).
                    if (messageListOpen && (detailOpen || menuOpen || inputOpen) && messageCount > 1
                            && ++scrollOffset == listHeight / 40) {
                        startIndex += scrollOffset;
                        scrollOffset = 0;
                    }
                }
                gameState.hasBet = true;
                if (messageListOpen) {
                    updateMessageWindow();
                }
            } else {
                gameState.hasBet = true;
            }
            canvas.repaint();
            return;
        }

        // LMSG comes in three forms. "1" is the header and carries the count in [2]. "-1" ends the
        // load and opens the list. Any other value is a row with sender, type and text in [1] to
        // [3].
        if (message[0].equals("LMSG")) {
            if (message[1].equals("1")) {
                messageCount = Integer.parseInt(message[2]);
                // The count is capped at maxMessages before allocatePlayers, so the rows that
                // follow never index past it.
                messageCount = messageCount > TableState.maxMessages ? TableState.maxMessages : messageCount;
                gameState.allocatePlayers();
                gameState.extraCount = messageCount;
                incomingCount = 0;
                return;
            }

            if (message[1].equals("-1")) {
                // Takes the count saved from the header, then opens the inbox on the first page
                // with its own menu items.
                messageCount = gameState.extraCount;
                gameState.hasBet = false;
                savedMenuItems = menu.getItems();
                menu.setItems(new String[]{"X\u00f3a", "X\u00f3a h\u1ebft", "Tr\u1ea3 l\u1eddi"});
                scrollOffset = 0;
                waiting = false;
                messageListOpen = true;
                // Example: 3 messages with 6-row pages show 3 rows. 20 messages show 6.
                showCount = messageCount < listHeight / 40 ? messageCount : listHeight / 40;
                canvas.repaint();
                return;
            }

            // Rows count up from slot 0 and stop at maxMessages. Rows that arrive while
            // messageCount is 0 are ignored.
            if (messageCount > 0) {
                if (incomingCount < TableState.maxMessages) {
                    Notice msg = new Notice();
                    msg.setSender(message[1]);
                    msg.setType(Integer.parseInt(message[2]));
                    msg.setText(message[3]);
                    int amount = Integer.parseInt(message[4]);
                    gameState.setPlayer(msg, incomingCount);
                    incomingCount++;
                }
                return;
            }
        }

        // Accepted only after requestProfile or while profileMode is set. Fields 1 to 7 build the
        // slot, and field 9 gives the level percent.
        if (message[0].equals("INFO") && (profileRequested || profileMode)) {
            PlayerData info = new PlayerData(
                message[1],
                Integer.parseInt(message[2]),
                Integer.parseInt(message[3]),
                Integer.parseInt(message[4]),
                Integer.parseInt(message[5]),
                Integer.parseInt(message[6]),
                message[7]
            );
            info.setLevelPercent(Integer.parseInt(message[9]));
            gameState.setCurrentSlot(info);
            return;
        }

        // [1] is the marital status. When it is 1, [2] and [3] name the couple, and the name that
        // differs from the current player's becomes the spouse. [4] gives the child count, capped
        // to the name and gender pairs present from index 5. Example: a 9-element message claiming
        // 3 children keeps (9 - 5) / 2 = 2.
        if (message[0].equals("FAMILY")) {
            int familyType = Integer.parseInt(message[1]);
            int childCount = 0;
            gameState.currentSlot.setMaritalStatus(familyType);

            if (familyType == 1) {
                String spouseName;
                if (gameState.currentSlot.getName().equals(message[2])) {
                    spouseName = message[3];
                } else {
                    spouseName = message[2];
                }

                gameState.currentSlot.setSpouse(spouseName);
                childCount = Integer.parseInt(message[4]);
                int availableChildren = (message.length - 5) / 2;
                if (childCount > availableChildren) {
                    childCount = availableChildren;
                }

                if (childCount > 0) {
                    int idx = 0;
                    int pairStart = 5;
                    do {
                        gameState.currentSlot.addChildName(message[pairStart + 0]);
                        gameState.currentSlot.addChildGender(Integer.parseInt(message[pairStart + 1]));
                        pairStart += 2;
                        idx++;
                    } while (idx < childCount);
                }
            }

            // Outside profileMode the profile panel opens with its own menu. The child request
            // item is offered only to a married player with fewer than two children.
            if (!profileMode) {
                savedMenuItems = menu.getItems();
                if (familyType == 1 && childCount < 2) {
                    menu.setItems(new String[]{"Status", "\u0110\u1ec1 ngh\u1ecb sinh con"});
                } else {
                    menu.setItems(new String[]{"Status"});
                }
                waiting = false;
                profileRequested = false;
                familyOpen = true;
                canvas.repaint();
            }
            return;
        }

        // A sender of "0" means speaking was refused and shows a notice. Any other sender queues
        // "sender: text" for the toast.
        if (message[0].equals("SPEAK")) {
            if (!message[1].equals("0")) {
                String chatMsg = message[1] + ": " + message[2];
                pendingMessages.addElement(chatMsg);
            } else {
                statusMessage = "B\u1ea1n c\u1ea7n item loa \u0111\u1ec3 n\u00f3i";
            }
            canvas.repaint();
            return;
        }

        // The server's reply text is shown as it is, and waiting ends.
        if (message[0].equals("USECARD")) {
            statusMessage = message[1];
            waiting = false;
            canvas.repaint();
            return;
        }

        // Codes 0 and 2 show a notice. Any other code sends the SMS to the stored recipient, with
        // a body of the session nick and myName joined by a space.
        if (message[0].equals("CHECKSMS")) {
            int responseCode = Integer.parseInt(message[1]);
            if (responseCode == 0) {
                statusMessage = "Vui l\u00f2ng thao t\u00e1c sau 2 ph\u00fat n\u1eefa .";
            } else if (responseCode == 2) {
                statusMessage = "B\u1ea1n \u0111\u00e3 n\u1ea1p t\u1ed1i \u0111a 150K SMS trong ng\u00e0y. Vui l\u00f2ng ch\u1ecdn h\u00ecnh th\u1ee9c n\u1ea1p th\u1ebb";
            } else {
                String smsBody = gameState.getSession().getNick() + " " + gameState.myName;
                Util.sendSms(recipient, smsBody);
            }
            waiting = false;
            canvas.repaint();
            return;
        }
    }

    /**
     * All comparisons are strict, so points on an edge are outside. Example: x 0 with width 60
     * accepts pointX 1 to 59.
     */
    public static boolean isInside(int x, int y, int width, int height, int pointX, int pointY) {
        if (x < pointX && pointX < x + width && y < pointY && pointY < y + height) {
            return true;
        }
        return false;
    }

    protected abstract void onMenuClosed();

    /**
     * choice 1 accepts and any other value declines. The request is sent to the selected message's
     * sender, so the selection must still be on the opened message. Message type 1 answers with
     * code 2 or 3, type 4 with 5 or 6, and type 7 with 8 or 9.
     */
    protected final void answerRequest(int choice) {
        int msgIndex = messageCount - scrollOffset - startIndex - 1;

        switch (pendingAction) {
            case 1:
                // An accepted marriage closes the detail view without setting pendingReply. A
                // declined one sets pendingReply, so the right key deletes the message.
                if (choice == 1) {
                    ProtocolSender.sendMsg(2, gameState.players[msgIndex].getSender(), "0");
                    defaultMessage = "B\u1ea1n \u0111\u00e3 \u0111\u1ed3ng \u00fd k\u1ebft h\u00f4n";
                    detailOpen = false;
                    canvas.repaint();
                } else {
                    pendingReply = true;
                    ProtocolSender.sendMsg(3, gameState.players[msgIndex].getSender(), "0");
                }
                break;

            case 4:
                pendingReply = true;
                if (choice == 1) {
                    ProtocolSender.sendMsg(5, gameState.players[msgIndex].getSender(), "0");
                    defaultMessage = "B\u1ea1n \u0111\u00e3 \u0111\u1ed3ng \u00fd sinh con ";
                    canvas.repaint();
                } else {
                    ProtocolSender.sendMsg(6, gameState.players[msgIndex].getSender(), "0");
                }
                break;

            case 7:
                pendingReply = true;
                if (choice == 1) {
                    ProtocolSender.sendMsg(8, gameState.players[msgIndex].getSender(), "0");
                    defaultMessage = "B\u1ea1n \u0111\u00e3 \u0111\u1ed3ng \u00fd k\u1ebft b\u1ea1n ";
                    canvas.repaint();
                } else {
                    ProtocolSender.sendMsg(9, gameState.players[msgIndex].getSender(), "0");
                    defaultMessage = "B\u1ea1n \u0111\u00e3 t\u1eeb ch\u1ed1i k\u1ebft b\u1ea1n ";
                    canvas.repaint();
                }
                break;
        }
    }

    /**
     * The index is read before messageCount drops, and removePlayer gets the old count. Afterwards
     * the page size is refreshed and scrollMessages moves the selection up one row.
     */
    private void removeSelectedMessage() {
        int msgIndex = messageCount - scrollOffset - startIndex - 1;
        gameState.removePlayer(msgIndex, messageCount);
        ProtocolSender.sendDeleteMessage(msgIndex);
        messageCount--;
        gameState.extraCount = messageCount;
        detailOpen = false;
        updateMessageWindow();
        scrollMessages();
    }

    /**
     * Menu choices for the inbox: 0 deletes the selected message, 1 deletes all of them, 2 opens
     * an empty reply box. It does nothing when the inbox is empty.
     */
    protected final void onMessageMenuSelect() {
        menuOpen = false;
        canvas.repaint();

        if (messageCount <= 0) {
            return;
        }

        int selectedIndex = menu.getSelectedIndex();

        switch (selectedIndex) {
            case 0:
                removeSelectedMessage();
                break;

            case 1:
                // Sends every index 0..messageCount-1 and clears each slot, then empties the count
                // and the page.
                int[] indices = new int[messageCount];
                for (int i = 0; i < messageCount; i++) {
                    indices[i] = i;
                    gameState.players[i] = null;
                }

                ProtocolSender.sendDeleteMessages(messageCount, indices);
                messageCount = 0;
                showCount = 0;
                gameState.extraCount = 0;
                detailOpen = false;
                canvas.repaint();
                break;

            case 2:
                inputOpen = true;
                if (chatInput == null) {
                    chatInput = new ChatBox(-16777216, -1, false, hasNumericKeys);
                    chatInput.setShowModeLabel(false);
                }
                chatInput.setText("");
                canvas.repaint();
                break;
        }
    }

    /**
     * Menu choices for the profile panel: 0 opens an empty box for a new status, which the centre
     * key sends. 1 sends a request with code 4 to the spouse, and the notice wording depends on
     * the player's gender.
     */
    protected final void onFamilyMenuSelect() {
        menuOpen = false;
        canvas.repaint();
        int selectedIndex = menu.getSelectedIndex();

        switch (selectedIndex) {
            case 0:
                inputOpen = true;
                if (chatInput == null) {
                    chatInput = new ChatBox(-16777216, -1, false, hasNumericKeys);
                    chatInput.setShowModeLabel(false);
                }
                chatInput.setText("");
                canvas.repaint();
                return;

            case 1:
                if (gameState.currentSlot.getGender() == 0) {
                    statusMessage = "\u0110\u00e3 g\u1eedi y\u00eau c\u1ea7u cho v\u1ee3 b\u1ea1n";
                } else {
                    statusMessage = "\u0110\u00e3 g\u1eedi y\u00eau c\u1ea7u cho ch\u1ed3ng b\u1ea1n";
                }
                canvas.repaint();
                ProtocolSender.sendMsg(4, gameState.currentSlot.getSpouse(), "0");
                break;
        }
    }

    /**
     * Drops the screen's references and asks for garbage collection. paint and the key handlers
     * dereference these fields, so they must not run afterwards.
     */
    public void release() {
        statusMessage = null;
        waitIcon = null;
        newMailIcon = null;
        tabImage = null;
        bubbleImage = null;
        menu = null;
        assets = null;
        canvas = null;
        gameState = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Sets profileRequested so that the INFO reply is accepted. The FAMILY reply then clears it
     * and opens the panel.
     */
    protected final void requestProfile() {
        profileRequested = true;
        ProtocolSender.sendInfoRequest();
        waiting = true;
        canvas.repaint();
    }

    /**
     * Without a message array, the inbox is loaded from the server and opens on the LMSG end
     * marker. Otherwise it opens at once from the stored messages.
     */
    protected final void openMessages() {
        if (gameState.players == null) {
            ProtocolSender.sendLoadMessages();
            waiting = true;
        } else {
            messageCount = gameState.extraCount;
            showCount = messageCount < listHeight / 40 ? messageCount : listHeight / 40;
            messageListOpen = true;
            gameState.hasBet = false;
            savedMenuItems = menu.getItems();
            menu.setItems(new String[]{"X\u00f3a", "X\u00f3a h\u1ebft", "Tr\u1ea3 l\u1eddi"});
            scrollOffset = 0;
        }
        canvas.repaint();
    }

    protected final void openSpeech() {
        menuOpen = false;
        chatOpen = true;
        speechInput.setText("");
        canvas.repaint();
    }

    /**
     * Keys are accepted only while the text is shorter than 25 characters. After that a notice
     * appears instead.
     */
    protected final void addSpeechKey(int keyCode) {
        String speechText = speechInput.text.toString();
        if (speechText.length() < 25) {
            speechInput.onKey(keyCode);
        } else {
            statusMessage = "Kh\u00f4ng d\u00f9ng qu\u00e1 25 k\u00fd t\u1ef1";
        }
        canvas.repaint();
    }

    /**
     * Each goToScene method passes its number straight to canvas.changeScene.
     */
    protected final void goToScene1() {
        canvas.changeScene(1);
    }

    protected final void goToScene2() {
        canvas.changeScene(2);
    }

    protected final void goToScene3() {
        canvas.changeScene(3);
    }

    protected final void goToScene0() {
        canvas.changeScene(0);
    }

    protected final void goToScene4() {
        canvas.changeScene(4);
    }

    protected final void goToScene5() {
        canvas.changeScene(5);
    }

    protected final void goToScene9() {
        canvas.changeScene(9);
    }

    protected final void goToScene7() {
        canvas.changeScene(7);
    }

    protected final void goToScene8() {
        canvas.changeScene(8);
    }

    protected final void goToScene6() {
        canvas.changeScene(6);
    }

    /**
     * Only orientation and numeric key detection are refreshed here. The screen size, bottomBarY
     * and listHeight keep the values from the constructor.
     */
    void onResize(int width, int height) {
        orientation = width < height ? 0 : 1;
        detectNumericKeys();
    }
}
