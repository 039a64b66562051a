/*
 * Builds pipe-delimited text commands and hands each one to a single SocketClient stored in a
 * static field. Each command starts with a keyword, followed by its fields joined with '|'. Fixed
 * fields use string concatenation, and card or index lists are built with a StringBuffer loop. The
 * only state is the connection field. It stays null until init runs, and most methods check it and
 * return without sending, so calls made before init are dropped silently. Incoming traffic is
 * routed to the ArgsReceiver given to setListener, which is forwarded to the connection.
 */
package main;

public final class ProtocolSender {

    /**
     * Set only by init. While it is null, the guarded methods send nothing and isConnected reports
     * false.
     */
    private static SocketClient connection = null;

    /**
     * Must run before every other method here. A later call replaces the field with whatever
     * getInstance returns at that moment.
     */
    public static void init() {
        connection = SocketClient.getInstance();
    }

    public static void setListener(ArgsReceiver listener) {
        // A listener passed before init is discarded rather than kept for later, so init has to
        // come first.
        if (connection == null) {
            return;
        }

        connection.setListener(listener);
    }

    public static void requestGame(int n) {
        if (connection == null) {
            return;
        }
        connection.send("GA|" + n);
    }

    public static void sendLogin(String username, String pass) {
        if (connection == null) {
            return;
        }
        // System.getProperty returns null when the runtime does not define this property.
        String platform = System.getProperty("microedition.platform");
        String[] parts;
        // Report the platform name before the first '/', or "J2ME" when it cannot be split
        if ((parts = InputPopup.split(platform, '/')) != null) {
            // Both branches send the same five fields: name, password, the fixed value 8, and a
            // platform label.
            connection.send("LO|" + username + "|" + pass + "|" + 8 + "|" + parts[0]);
        } else {
            connection.send("LO|" + username + "|" + pass + "|" + 8 + "|" + "J2ME");
        }
    }

    public static void sendFind() {
        if (connection == null) {
            return;
        }
        // Produces exactly the same message as sendRoundOver.
        connection.send("FN|");

    }

    public static void sendScores(int[] cards, int count) {
        if (connection == null) {
            return;
        }
        // Builds "SCO" and then the first count entries of cards. For example, cards {3,5,7} with
        // count 2 gives "SCO|3|5", and count 0 gives "SCO|". A count larger than the array length
        // throws ArrayIndexOutOfBoundsException.
        StringBuffer b = new StringBuffer();
        b.append("SCO");
        b.append("|");
        for (int i = 0; i < count; i++) {
            b.append(cards[i]);
            // A separator goes between values only, so no '|' follows the last card.
            if (i != count - 1) {
                b.append("|");
            }
        }
        connection.send(b.toString());
    }

    public static void sendRegister(String name, String pass, int gender, int resourceId) {
        if (connection == null) {
            return;
        }
        // Field order is name, password, gender, the fixed value 8, then resourceId. For example,
        // ("a","b",1,4) gives "REGISTER|a|b|1|8|4".
        connection.send("REGISTER|" + name + "|" + pass + "|" + gender + "|" + 8 + "|" + resourceId);
    }

    public static void sendFriendAnswer(int answer) {
        if (connection == null) {
            return;
        }
        connection.send("RMF|" + answer);
    }

    public static boolean isConnected() {
        if (connection == null) {
            return false;
        }
        // Before init this returns false instead of throwing. After init it reports the socket's
        // own state.
        return connection.isConnected();
    }

    public static void sendEatCard(int fromSeat, int card, int kind) {
        if (connection == null) {
            return;
        }
        connection.send("EA|" + fromSeat + "|" + card + "|" + kind);
    }

    public static void sendLayDown(int seat, int[] cards, int count) {
        if (connection == null) {
            return;
        }
        // The seat comes first, then the first count cards. For example, seat 2 with cards {10,11}
        // and count 2 gives "HP|2|10|11". Count 0 leaves a trailing separator: "HP|2|".
        StringBuffer b = new StringBuffer();
        b.append("HP|");
        b.append(seat);
        b.append("|");
        for (int i = 0; i < count; i++) {
            b.append(cards[i]);
            if (i != count - 1) {
                b.append("|");
            }
        }
        connection.send(b.toString());
    }

    public static void sendGameMode(int mode) {
        if (connection == null) {
            return;
        }
        connection.send("GM|" + mode);
    }

    public static void sendReady(int ready) {
        if (connection == null) {
            return;
        }
        connection.send("RE|" + ready);
    }

    public static void sendFullHandWin(int payerSeat) {
        if (connection == null) {
            return;
        }
        connection.send("U|" + payerSeat);
    }

    public static void sendDrawCard() {
        if (connection == null) {
            return;
        }
        connection.send("NB|");
    }

    public static void sendContinue() {
        if (connection == null) {
            return;
        }
        // Sends "CT|" with no value. sendTurnTime and sendClockTick send the same keyword followed
        // by a number, and their output for a given number is identical.
        connection.send("CT|");
    }

    public static void sendTurnTime(int k) {
        if (connection == null) {
            return;
        }
        connection.send("CT|" + k);
    }

    public static void sendBackToGames() {
        if (connection == null) {
            return;
        }
        connection.send("RGA|");
    }

    public static void sendLeaveTable() {
        if (connection == null) {
            return;
        }
        connection.send("RRO|");
    }

    public static void sendBackToRooms() {
        if (connection == null) {
            return;
        }
        connection.send("RSE|");
    }

    public static void sendFinish(int k) {
        if (connection == null) {
            return;
        }
        connection.send("FINISH|" + k);
    }

    public static void sendJoin(String s) {
        if (connection == null) {
            return;
        }
        connection.send("JOIN|" + s);
    }

    public static void sendCheck(int checker) {
        if (connection == null) {
            return;
        }
        // The second field is computed as 1 - checker. A checker of 0 gives "CHECKMATE|0|1" and a
        // checker of 1 gives "CHECKMATE|1|0".
        connection.send("CHECKMATE|" + checker + "|" + (1 - checker));
    }

    public static void sendStep(int playerId, int fromRow, int fromCol, int toRow, int toCol) {
        if (connection == null) {
            return;
        }
        // Field order is player, source row, source column, target row, target column. For
        // example, (1,6,4,4,4) gives "STEP|1|6|4|4|4".
        connection.send("STEP|" + playerId + "|" + fromRow + "|" + fromCol + "|" + toRow + "|" + toCol);
    }

    public static void sendSelectRoom(int room) {
        if (connection == null) {
            return;
        }
        connection.send("SE|" + room);
    }

    public static void sendTableChoice(int k) {
        if (connection == null) {
            return;
        }
        connection.send("RO|" + k);
    }

    public static void sendDiscard(int seat, int card) {
        if (connection == null) {
            return;
        }
        connection.send("DB|" + seat + "|" + card);

    }

    public static void sendRoundOver() {
        if (connection == null) {
            return;
        }
        // Same message as sendFind.
        connection.send("FN|");
    }

    public static void sendPlayCards(int seat, int beatenSeat, int moveType, int[] cards) {
        if (connection == null) {
            return;
        }

        StringBuffer b = new StringBuffer();
        b.append("DB2|");
        b.append(seat);
        b.append("|");
        b.append(beatenSeat);
        b.append("|");
        b.append(moveType);
        b.append("|");
        // The whole array is sent, with no count argument. An empty array yields
        // "DB2|seat|beatenSeat|moveType|" with a trailing separator.
        int l = cards.length;
        for (int i = 0; i < l; i++) {
            b.append(cards[i]);
            if (i != l - 1) {
                b.append("|");
            }
        }
        connection.send(b.toString());
    }

    public static void sendPass(int seat) {
        // Only the seat follows the keyword. For example, seat 3 gives "BL|3".
        connection.send("BL|" + seat);
    }

    public static void sendFinishRank(int rank, int roundMarker, int seat) {
        // FN2 and FN3 share the field order rank, roundMarker, seat; only the keyword differs
        // between the two methods.
        connection.send("FN2|" + rank + "|" + roundMarker + "|" + seat);
    }

    public static void sendTwoPlayerFinishRank(int rank, int roundMarker, int seat) {
        connection.send("FN3|" + rank + "|" + roundMarker + "|" + seat);
    }

    public static void sendClockTick(int level) {
        if (connection == null) {
            return;
        }
        connection.send("CT|" + level);
    }

    public static void sendCastle(int playerId, int fromRow, int fromCol, int toRow, int toCol, int rookFromRow, int rookFromCol, int rookToRow, int rookToCol) {
        if (connection == null) {
            return;
        }
        // The sixth and eighth fields are always sent as 7
        connection.send("EB|" + playerId + "|" + fromRow + "|" + fromCol + "|" + toRow + "|" + toCol + "|" + 7 + "|" + rookFromCol + "|" + 7 + "|" + rookToCol);

    }

    public static void sendStake(String amount) {
        if (connection == null) {
            return;
        }
        // The amount is already a string and is appended as given, without numeric formatting.
        connection.send("MS|" + amount);
    }

    public static void sendDraw(int k) {
        if (connection == null) {
            return;
        }
        connection.send("DRAW|" + k);
    }

    public static void sendLose(int k) {
        if (connection == null) {
            return;
        }
        connection.send("LOSE|" + k);
    }

    public static void sendPromotion(int piece, int row, int col) {
        if (connection == null) {
            return;
        }
        // Field order is piece, then row, then column of the promotion square.
        connection.send("UPG|" + piece + "|" + row + "|" + col);
    }

    public static void sendKick(String s) {
        if (connection == null) {
            return;
        }
        connection.send("KICK|" + s);
    }

    public static void sendChat(String s) {
        if (connection == null) {
            return;
        }
        // The text is appended unchanged, so any '|' inside it reads as an extra field separator
        // on the wire.
        connection.send("CHAT|" + s);
    }

    public static void sendNext() {
        if (connection == null) {
            return;
        }
        connection.send("NEXT|");
    }

    public static void sendDrawAnswer(int accept) {
        if (connection == null) {
            return;
        }
        connection.send("AD|" + accept);
    }

    public static void sendFriendInvite(String myName, String target) {
        if (connection == null) {
            return;
        }
        // The sender's own name comes before the invited player's name.
        connection.send("MF|" + myName + "|" + target);
    }

    public static void sendDeposit(int seat, int targetSeat, int card, int kind) {
        if (connection == null) {
            return;
        }
        // Field order is acting seat, target seat, card, kind.
        connection.send("GUI|" + seat + "|" + targetSeat + "|" + card + "|" + kind);
    }

    public static void sendSlotStakes(String stakes) {
        if (connection == null) {
            return;
        }
        // The stakes string goes out as a single field as written. Any internal separators it
        // contains must already be in place.
        connection.send("XENG|" + stakes);

    }

    static void sendInfoRequest() {
        if (connection == null) {
            return;
        }
        // Sends the INFO keyword with an empty field. sendInfo uses the same keyword followed by
        // caller text.
        connection.send("INFO|");
    }

    public static void sendMsg(int type, String nick, String text) {
        if (connection == null) {
            return;
        }
        // The nick is written before the type, the reverse of the parameter order. For example,
        // (2,"bo","hi") gives "MSG|bo|2|hi".
        connection.send("MSG|" + nick + "|" + type + "|" + text);
    }

    static void sendInfo(String s) {
        if (connection == null) {
            return;
        }
        connection.send("INFO|" + s);
    }

    static void sendListFriends() {
        if (connection == null) {
            return;
        }
        connection.send("LF|");
    }

    static void sendMyItems() {
        if (connection == null) {
            return;
        }
        connection.send("MYI|");
    }

    static void requestTopRich() {
        if (connection == null) {
            return;
        }
        connection.send("TR|");
    }

    static void requestTopPlayers() {
        if (connection == null) {
            return;
        }
        connection.send("TL|");
    }

    static void sendLoadMessages() {
        if (connection == null) {
            return;
        }
        connection.send("LMSG|");
    }

    static void sendUseItem(int index) {
        if (connection == null) {
            return;
        }
        // Only the item index is sent.
        connection.send("API|" + index);
    }

    static void sendBuy(int index) {
        if (connection == null) {
            return;
        }
        // The trailing field is always 1, whatever index is chosen.
        connection.send("BUY|" + index + "|" + 1);
    }

    static void sendName(String name) {
        if (connection == null) {
            return;
        }
        connection.send("NAME|" + name);
    }

    static void sendDeleteMessage(int index) {
        if (connection == null) {
            return;
        }
        // Uses the same layout as sendDeleteMessages with a count of 1. For example, index 5 gives
        // "DMSG|1|5".
        connection.send("DMSG|1|" + index);
    }

    static void sendDeleteMessages(int count, int[] indices) {
        if (connection == null) {
            return;
        }
        StringBuffer b = new StringBuffer();
        // The count is written first, then each index is preceded by '|'. For example, count 2
        // with {4,9} gives "DMSG|2|4|9", and count 0 gives "DMSG|0".
        b.append("DMSG|").append(count);
        for (int i = 0; i < count; i++) {
            b.append("|").append(indices[i]);
        }
        connection.send(b.toString());
    }

    static void sendPassword(String newPass) {
        if (connection == null) {
            return;
        }
        connection.send("PASS|" + newPass);
    }

    static void sendSpeak(String s) {
        if (connection == null) {
            return;
        }
        connection.send("SPEAK|" + s);
    }

    static void sendChangePassword(String name, String oldPass, String newPass) {
        if (connection == null) {
            return;
        }
        // Field order is name, old password, new password.
        connection.send("CPASS|" + name + "|" + oldPass + "|" + newPass);
    }

    static void sendSeatCount(int count) {
        if (connection == null) {
            return;
        }
        // Only the count follows the keyword.
        connection.send("SU|" + count);
    }

    static void sendRaw(String string) {
        if (connection == null) {
            return;
        }
        // No keyword or separator is added, so the caller must supply the complete command text.
        connection.send(string);
    }

    static void sendQuit() {
        if (connection == null) {
            return;
        }
        connection.send("Q|");
    }

    static void sendStatus(String status) {
        if (connection == null) {
            return;
        }
        connection.send("SS|" + status);
    }

    static void sendPing() {
        if (connection == null) {
            return;
        }
        connection.send("PING|");
    }

    static void sendDeleteFriend(String myName, String friendName) {
        if (connection == null) {
            return;
        }
        // The caller's own name comes first, then the friend being removed.
        connection.send("DELETEFRIEND|" + myName + "|" + friendName);
    }

    static void sendUseCard(String cardType, String code, String serial) {
        if (connection == null) {
            return;
        }
        // Field order is card type, code, serial.
        connection.send("USECARD|" + cardType + "|" + code + "|" + serial);
    }

    static void requestMoney() {
        if (connection == null) {
            return;
        }
        connection.send("UMO|");
    }

    static void sendCheckSms() {
        if (connection == null) {
            return;
        }
        connection.send("CHECKSMS|");
    }

    static void sendOpenCard(int seat, int cardIndex) {
        if (connection == null) {
            return;
        }
        // Field order is seat, then card index.
        connection.send("OB|" + seat + "|" + cardIndex);
    }

    static void sendPasswordResetRequest(String userName) {
        if (connection == null) {
            return;
        }
        // Only the user name is sent with this request.
        connection.send("RSMK|" + userName);
    }
}
