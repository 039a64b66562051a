package main;

/**
 * The session and table state shared by every screen: the account, the mail box, the profile,
 * the rankings and friends, the shop, the rooms and tables, and the seats of the current table.
 * Screens hand whole server messages (split on '|') to the parse methods below.
 */
public final class TableState {
    private static TableState instance;
    public static int maxMessages = 20;
    private static final int TOP_SIZE = 20;

    private KeyHandler listener;

    // account
    private int userId;
    private int level;
    public String myName;
    public String downloadUrl;
    public String lastMessage;
    public String statusText = "";
    private FriendInfo session;
    public int bank;

    // mail box
    public Notice[] players;
    public int extraCount;
    public boolean hasBet;

    // the profile panel, and the own profile (the INFO that carries myName)
    public PlayerData currentSlot;
    public PlayerData myInfo;
    public boolean dealt;

    // rankings and friends
    public PlayerData[] friends;
    private int playerCount;
    private int friendCount;
    private int mode;

    // shop and bag
    public LabeledValue[] items;
    private int itemCount;
    public TimeSlot[] timeSlots;
    public int typeCount;

    // rooms and tables
    private int state;
    private int roomIndex;
    private int seat;
    public int[] limits = new int[10];
    public int[] itemSlots = new int[40];
    private int[] itemIds = new int[40];
    public String[] tokens = new String[40];
    public String[] names;

    // the table
    private int maxPlayers = 4;
    private int viewId;
    private int userSeat;
    private int playingCount;
    private int host;
    private int readyCount;
    private int pending;
    private String betMoney = "0";
    private boolean started;
    public boolean showing;
    public String[] playerNames = new String[4];
    public int[] avatarIds = new int[4];
    public int[] scores = new int[4];
    public boolean[] playerActive = new boolean[4];
    public int[] money = new int[4];
    public int[] readyFlags = new int[4];
    public int[] dealtCards;
    public int extraCard = -1;
    private int turnId;

    public static TableState getInstance() {
        if (instance == null) {
            instance = new TableState();
        }
        return instance;
    }

    public void setListener(KeyHandler handler) {
        listener = handler;
    }

    public void clearListener() {
        listener = null;
    }

    public void setUserId(int id) {
        userId = id;
    }

    public void setUserName(String name) {
        myName = name;
    }

    public void setLevel(int value) {
        level = value;
    }

    public void setFriendInfo(FriendInfo info) {
        session = info;
    }

    public FriendInfo getSession() {
        return session;
    }

    public int getBank() {
        return bank;
    }

    public void setBank(int value) {
        bank = value;
    }

    public int getState() {
        return state;
    }

    public void setState(int value) {
        state = value;
    }

    public int getRate() {
        return roomIndex;
    }

    public void setRoomIndex(int value) {
        roomIndex = value;
    }

    public int getSeat() {
        return seat;
    }

    public void setSeat(int value) {
        seat = value;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public int getViewId() {
        return viewId;
    }

    public int getUserSeat() {
        return userSeat;
    }

    public int getPlayingCount() {
        return playingCount;
    }

    public int getHost() {
        return host;
    }

    public int getReadyCount() {
        return readyCount;
    }

    public int getPending() {
        return pending;
    }

    public void setPending(int value) {
        pending = value;
    }

    public String getBetMoney() {
        return betMoney;
    }

    public void setBetMoney(String value) {
        betMoney = value;
    }

    public boolean getStarted() {
        return started;
    }

    public void setStarted(boolean value) {
        started = value;
    }

    public int getTurnId() {
        return turnId;
    }

    public void setCurrentTurn(int value) {
        turnId = value;
    }

    public void setLastIndex(int card) {
        extraCard = card;
    }

    public int[] getItemSlots() {
        return itemSlots;
    }

    public int[] getItemIds() {
        return itemIds;
    }

    public void allocatePlayers() {
        players = new Notice[maxMessages];
    }

    public void setPlayer(Notice notice, int index) {
        players[index] = notice;
    }

    public void removePlayer(int index, int count) {
        for (int i = index; i < count - 1; i++) {
            players[i] = players[i + 1];
        }
        players[count - 1] = null;
    }

    public void setCurrentSlot(PlayerData info) {
        currentSlot = info;
        if (info.getName().equals(myName)) {
            myInfo = info;
        }
    }

    /** The own gender. */
    public int getPlayerScore() {
        return myInfo.getGender();
    }

    public int getPlayerCount() {
        return playerCount;
    }

    public void setBonus(int count) {
        playerCount = count;
    }

    public int getMode() {
        return mode;
    }

    public void setRoundState(int value) {
        mode = value;
    }

    /** Makes room for a top list (TL/TR rows). */
    public void ensureSlots() {
        friends = new PlayerData[TOP_SIZE];
    }

    public void setSlot(int index, PlayerData data) {
        friends[index] = data;
    }

    /** LF start row: room for count friends. */
    public void initSlots(int count) {
        friends = new PlayerData[count];
        friendCount = count;
    }

    /** LF row: name, online (0 = offline), status text, gender, married (0/1), avatar column. */
    public void addSlot(int index, String name, int online, String status, int gender, int married, int avatar) {
        friends[index] = new PlayerData(name, online, status, gender, married, avatar);
    }

    public int getFriendCount() {
        return friendCount;
    }

    /** Forgets the top list and the friend list: both counts go to 0. */
    public void reset() {
        friendCount = 0;
        playerCount = 0;
    }

    /** ITEM|n|{name|price|id|hours}*n: the shop items, then the avatars. */
    public void setItems(String[] t) {
        itemCount = Integer.parseInt(t[1]);
        items = new LabeledValue[itemCount];
        for (int i = 0; i < itemCount; i++) {
            items[i] = new LabeledValue(t[2 + i * 4], t[3 + i * 4], t[4 + i * 4], t[5 + i * 4]);
        }
    }

    public int getItemCount() {
        return itemCount;
    }

    public void clearItems() {
        items = null;
        itemCount = 0;
    }

    /** MYI|n|{type|label|amount|hours|minutes}*n: the own bag. */
    public void setTypes(String[] t) {
        typeCount = Integer.parseInt(t[1]);
        timeSlots = new TimeSlot[typeCount];
        for (int i = 0; i < typeCount; i++) {
            TimeSlot slot = new TimeSlot();
            slot.type = Integer.parseInt(t[2 + i * 5]);
            slot.label = t[3 + i * 5];
            slot.amount = Integer.parseInt(t[4 + i * 5]);
            slot.minutes = Integer.parseInt(t[5 + i * 5]);
            slot.seconds = Integer.parseInt(t[6 + i * 5]);
            timeSlots[i] = slot;
        }
    }

    /** The avatar sheet row: the own gender. */
    public int getTimeLeft() {
        return currentSlot == null ? 0 : currentSlot.getGender();
    }

    /** GA|c0|...|c9: players in each room. */
    public void setLimits(String[] t) {
        readInts(limits, t, 0);
    }

    public void clearLimits() {
        for (int i = 0; i < limits.length; i++) {
            limits[i] = 0;
        }
    }

    /** SE or USE|c0|...|c39: players at each table. */
    public void setItemSlots(String[] t) {
        readInts(itemSlots, t, 0);
    }

    /** SM|s0|...|s39|: the stake of each table, then an empty field. */
    public void setItemIds(String[] t) {
        readInts(itemIds, t, 1);
    }

    /** PASS or UPAS|p0|...|p39: the password of each table, "?" for none. */
    public void setTokens(String[] t) {
        for (int i = 0; i < tokens.length && i < t.length - 1; i++) {
            tokens[i] = t[i + 1];
        }
    }

    /** US or UUS|n: the seats at a table. */
    public void setMaxBets(String[] t) {
        maxPlayers = Integer.parseInt(t[1]);
    }

    /**
     * RO|host|bet|name0|...: the host seat, the stake and one name per seat ("-" for an empty
     * one). A client whose name is not seated watches: its view id is the seat count.
     */
    public void updateTable(String[] t) {
        host = Integer.parseInt(t[1]);
        betMoney = t[2];
        maxPlayers = t.length - 3;
        playingCount = 0;
        userSeat = 0;
        viewId = maxPlayers;
        for (int i = 0; i < maxPlayers; i++) {
            playerNames[i] = t[i + 3];
            playerActive[i] = !playerNames[i].equals("-");
            if (playerActive[i]) {
                playingCount++;
            }
            if (playerNames[i].equals(myName)) {
                userSeat = i;
                viewId = i;
            }
        }
        if (listener != null) {
            listener.onMySeat(userSeat);
            listener.onPlayingCount(playingCount);
            listener.onHost(host);
        }
    }

    /** RE|r0|...: the ready flag of each seat (1 ready). */
    public void updateReady(String[] t) {
        readyCount = 0;
        for (int i = 0; i < readyFlags.length && i < t.length - 1; i++) {
            readyFlags[i] = Integer.parseInt(t[i + 1]);
            if (readyFlags[i] == 1 && playerActive[i] && i != host) {
                readyCount++;
            }
        }
        if (listener != null) {
            listener.onReadyCount(readyCount);
            listener.onViewId(viewId);
        }
    }

    public int getCurrentReady() {
        return readyFlags[userSeat];
    }

    public void setCurrentReady(int value) {
        readyFlags[userSeat] = value;
    }

    /** MO|m0|...: the money of each seat. */
    public void setMoneyArray(String[] t) {
        readInts(money, t, 0);
    }

    /** INFO|avatar0|row0|avatar1|row1|...: the avatar column and row of each seat. */
    public void updateView(String[] t) {
        for (int i = 0; i < avatarIds.length && 2 + i * 2 < t.length; i++) {
            avatarIds[i] = Integer.parseInt(t[1 + i * 2]);
            scores[i] = Integer.parseInt(t[2 + i * 2]);
        }
    }

    /** CM: the money change of one seat. */
    public void changeMoney(int seat, int amount) {
        money[seat] += amount;
    }

    /** Fills the array from the fields after the command, up to its length, leaving out the last `trailing` fields. */
    private static void readInts(int[] into, String[] t, int trailing) {
        for (int i = 0; i < into.length && i < t.length - 1 - trailing; i++) {
            into[i] = Integer.parseInt(t[i + 1]);
        }
    }

    /** SC or S3C|c0|c1|...: the cards dealt. */
    public void setBetAmounts(String[] t) {
        dealtCards = new int[t.length - 1];
        extraCard = -1;
        for (int i = 0; i < dealtCards.length; i++) {
            dealtCards[i] = Integer.parseInt(t[i + 1]);
        }
    }

    /** Forgets the round: the dealt cards, the extra card and the chess snapshot. */
    public void clear() {
        dealtCards = null;
        extraCard = -1;
        names = null;
    }
}
