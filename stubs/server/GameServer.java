// Stand-in for the game's server, not a rebuilt one: a small loopback server that answers the
// requests the client waits on, from accounts kept in memory and the lists in stubs/server/data.txt.
// Billing is answered unpaid: it never sends GRANTED and never credits an SMS or a scratch card.
// Run: java server.GameServer <port>; each line typed on stdin goes to every client ("@n line" to client n).
package server;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

public class GameServer {
    /** Tags that go back to the sender as well as to the others at the table (the screens wait for their own echo). */
    static final Set<String> ECHO = new HashSet<>(Arrays.asList("DB2", "BL", "FN1", "FN2", "DB", "EA", "HP", "GUI", "DL"));

    public static class Account {
        public String pass;
        public boolean active = true;
        public int id, level = 1, money, gender, wins, losses;
        public String status = "";
    }

    public class Client {
        final Socket socket;
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
        public String name;
        public int room = -1, table = -1, seat = -1;

        Client(Socket socket) { this.socket = socket; }

        public void send(String payload) {
            if (payload.indexOf('|') < 0) payload += "|";
            System.out.println("-> " + clients.indexOf(this) + " " + payload);
            out.add(payload);
        }

        public Account account() { return name == null ? null : accounts.get(name); }

        void write() {
            try {
                OutputStream os = socket.getOutputStream();
                while (true) {
                    byte[] b = ("}" + out.take() + "&").getBytes(StandardCharsets.UTF_8);
                    os.write(b);
                    os.flush();
                    Thread.sleep(40);
                }
            } catch (Exception e) {
                close();
            }
        }

        void read() {
            try {
                InputStream in = socket.getInputStream();
                ByteArrayOutputStream buf = null;
                for (int b; (b = in.read()) >= 0; ) {
                    if (b == '}') buf = new ByteArrayOutputStream();
                    else if (b == '&' && buf != null) {
                        received(this, buf.toString(StandardCharsets.UTF_8));
                        buf = null;
                    } else if (buf != null) buf.write(b);
                }
            } catch (IOException e) {
            }
            close();
        }

        void close() {
            synchronized (GameServer.this) {
                if (!clients.remove(this)) return;
                System.out.println("client left: " + name);
                leave(this);
                joining.remove(this);
                games.remove(this);
            }
            try { socket.close(); } catch (IOException e) { }
        }
    }

    private final ServerSocket serverSocket;
    final List<Client> clients = new CopyOnWriteArrayList<>();
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Lines of data.txt by their first field; each entry is the rest of the line after "key|". */
    public final Map<String, List<String>> data = new LinkedHashMap<>();
    private final List<String> received = new ArrayList<>();
    private final BitSet consumed = new BitSet();

    public GameServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Path file = Paths.get(System.getProperty("server.data", "stubs/server/data.txt"));
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int bar = line.indexOf('|');
            if (line.isEmpty() || line.startsWith("#") || bar < 0) continue;
            data.computeIfAbsent(line.substring(0, bar), k -> new ArrayList<>()).add(line.substring(bar + 1));
        }
        for (String a : data("account")) {
            String[] f = a.split("\\|", -1);
            addAccount(f[0], f[1]).active = !"0".equals(f[2]);
        }
        for (String d : data("friend")) { // everyone's first friends: name|gender|status, password 123456
            String[] f = d.split("\\|", -1);
            Account a = addAccount(f[0], "123456");
            a.gender = Integer.parseInt(f[1]);
            a.status = f[2];
        }
    }

    public void start() {
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Client c = new Client(serverSocket.accept());
                    clients.add(c);
                    System.out.println("client " + clients.indexOf(c) + " connected");
                    daemon(c::write);
                    daemon(c::read);
                } catch (IOException e) {
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    public int getPort() { return serverSocket.getLocalPort(); }

    public synchronized List<String> received() { return new ArrayList<>(received); }

    public synchronized String waitFor(String prefix, long ms) {
        long end = System.currentTimeMillis() + ms;
        for (int i = 0; ; i++) {
            while (i >= received.size()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try { wait(left); } catch (InterruptedException e) { return null; }
            }
            if (!consumed.get(i) && received.get(i).startsWith(prefix)) {
                consumed.set(i);
                return received.get(i);
            }
        }
    }

    public void sendAll(String payload) { for (Client c : clients) c.send(payload); }

    public void send(int clientIndex, String payload) { clients.get(clientIndex).send(payload); }

    public synchronized Account addAccount(String name, String pass) {
        Account a = new Account();
        a.pass = pass;
        a.id = accounts.size() + 1;
        a.money = Integer.parseInt(datum("money", "0"));
        accounts.put(name, a);
        return a;
    }

    public int clientCount() { return clients.size(); }

    /** The data lines stored under key (each without the key). */
    public List<String> data(String key) { return data.getOrDefault(key, Collections.emptyList()); }

    String datum(String key, String dflt) { List<String> l = data(key); return l.isEmpty() ? dflt : l.get(0); }

    /** The clients seated at c's table, c itself included. */
    List<Client> table(Client c) {
        List<Client> l = new ArrayList<>();
        for (Client o : clients) if (o.table >= 0 && o.room == c.room && o.table == c.table) l.add(o);
        return l;
    }

    void toTable(Client from, String payload, boolean self) {
        for (Client o : table(from)) if (self || o != from) o.send(payload);
    }

    synchronized void received(Client c, String payload) {
        System.out.println("<- " + clients.indexOf(c) + " " + payload);
        received.add(payload);
        notifyAll();
        try {
            handle(c, payload.split("\\|", -1));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    // ---- social ---- friend lists and bags by account name; each starts from data.txt ("friend", "bag")
    final Map<String, List<String>> friendLists = new HashMap<>();
    final Map<String, List<int[]>> bags = new HashMap<>();

    List<String> friends(String name) {
        return friendLists.computeIfAbsent(name, k -> {
            List<String> l = new ArrayList<>();
            for (String d : data("friend")) if (!d.split("\\|")[0].equals(k)) l.add(d.split("\\|")[0]);
            return l;
        });
    }

    /** Bag entries {type, in use, hours, minutes}. */
    List<int[]> bag(String name) {
        return bags.computeIfAbsent(name, k -> {
            List<int[]> l = new ArrayList<>();
            for (String d : data("bag")) l.add(new int[]{Integer.parseInt(d), 0, Integer.parseInt(data("item").get(Integer.parseInt(d)).split("\\|")[2]), 0});
            return l;
        });
    }

    Client client(String name) {
        for (Client o : clients) if (name.equals(o.name)) return o;
        return null;
    }

    /** LF|1|n, LF|name|online|status|gender|married|avatar for each friend, LF|-1. */
    void sendFriends(Client c) {
        List<String> l = friends(c.name);
        c.send("LF|1|" + l.size());
        for (String n : l) {
            Account a = accounts.get(n);
            c.send("LF|" + n + "|" + (client(n) != null ? 1 : 0) + "|" + (a == null || a.status.isEmpty() ? "0" : a.status) + "|" + (a == null ? 0 : a.gender) + "|" + (spouses.containsKey(n) ? 1 : 0) + "|" + avatar(n));
        }
        c.send("LF|-1");
    }

    /** The avatar column (1..) of the avatar in use, 0 for none. */
    int avatar(String name) {
        for (int[] e : bag(name)) if (e[0] >= 5 && e[1] != 0) return e[0] - 4;
        return 0;
    }

    /** With the catalogue first (the shop drops it on leaving): ITEM|n|{name|price|id|hours}xn. */
    void sendBag(Client c, boolean catalogue) {
        StringBuilder b = new StringBuilder("ITEM|" + data("item").size());
        for (int i = 0; i < data("item").size(); i++) {
            String[] item = data("item").get(i).split("\\|");
            b.append('|').append(item[0]).append('|').append(item[1]).append('|').append(i).append('|').append(item[2]);
        }
        if (catalogue) c.send(b.toString());
        b = new StringBuilder("MYI|" + bag(c.name).size());
        for (int[] e : bag(c.name)) b.append('|').append(e[0]).append('|').append(data("item").get(e[0]).split("\\|")[0]).append('|').append(e[1]).append('|').append(e[2]).append('|').append(e[3]);
        c.send(b.toString());
    }

    // ---- lobby ---- c.room is game * 10 + room (-1 outside a room); a room has 40 tables
    /** A table: its seats (null = free), host seat, seat count, stake, password ("?" = none), rule and ready flags; playing from the host's start until the game's end clears it. */
    public static class Table {
        public final Client[] seats = new Client[4];
        public final int[] ready = new int[4];
        public int host, size, bet, rule;
        public String pass = "?";
        public boolean playing;
    }
    final Map<Integer, Table[]> rooms = new HashMap<>();
    final Map<Client, Integer> games = new HashMap<>();
    /** Inboxes (from|type|text), spouses, children and friend requests made at a table (target -> asker). */
    final Map<String, List<String>> mail = new HashMap<>();
    final Map<String, String> spouses = new HashMap<>();
    final Map<String, List<String>> kids = new HashMap<>();
    final Map<String, String> friendAsks = new HashMap<>();

    public Table[] room(int key) {
        return rooms.computeIfAbsent(key, k -> {
            Table[] l = new Table[40];
            for (int i = 0; i < 40; i++) { l[i] = new Table(); l[i].size = k / 10 == 4 ? 2 : 4; l[i].bet = 100 * (k % 10 + 1); }
            return l;
        });
    }

    public Table tableOf(Client c) { return c.room < 0 || c.table < 0 ? null : room(c.room)[c.table]; }

    static int players(Table t) { int n = 0; for (Client s : t.seats) if (s != null) n++; return n; }

    /** GA|players in each room of the game. */
    String roomCounts(int game) {
        StringBuilder b = new StringBuilder("GA");
        for (int r = 0; r < 10; r++) { int n = 0; for (Client o : clients) if (o.room == game * 10 + r) n++; b.append('|').append(n); }
        return b.toString();
    }

    /** tag|one value per table of the room. */
    String tableList(String tag, int key, java.util.function.Function<Table, Object> value) {
        StringBuilder b = new StringBuilder(tag);
        for (Table t : room(key)) b.append('|').append(value.apply(t));
        return b.toString();
    }

    void toRoom(int key, String payload, Client except) { for (Client o : clients) if (o.room == key && o != except) o.send(payload); }

    /** RO|host|stake|name per seat ("-" free), INFO|avatar|gender per seat, MO|money per seat. */
    void sendRoster(Table t, List<Client> to) {
        StringBuilder ro = new StringBuilder("RO|" + t.host + "|" + t.bet), info = new StringBuilder("INFO"), mo = new StringBuilder("MO");
        for (int i = 0; i < t.size; i++) {
            Account a = t.seats[i] == null ? null : t.seats[i].account();
            ro.append('|').append(t.seats[i] == null ? "-" : t.seats[i].name);
            info.append('|').append(a == null ? 0 : avatar(t.seats[i].name)).append('|').append(a == null ? 0 : a.gender);
            mo.append('|').append(a == null ? 0 : a.money);
        }
        for (Client o : to) { o.send(ro.toString()); o.send(info.toString()); o.send(mo.toString()); }
    }

    static String readyFlags(Table t) {
        StringBuilder b = new StringBuilder("RE");
        for (int i = 0; i < t.size; i++) b.append('|').append(t.ready[i]);
        return b.toString();
    }

    /** Takes c off its table; the next seated player becomes host. */
    void leave(Client c) {
        Table t = tableOf(c);
        if (t == null) return;
        if (c.seat >= 0) {
            t.seats[c.seat] = null;
            t.ready[c.seat] = 0;
            for (int i = 0; i < t.size && t.seats[t.host] == null; i++) if (t.seats[i] != null) t.host = i;
        }
        c.table = -1;
        c.seat = -1;
        for (Client o : clients) if (tableOf(o) == t) sendRoster(t, Collections.singletonList(o));
        toRoom(c.room, tableList("USE", c.room, x -> players(x)), c);
    }

    /** The host started with everyone ready (game 0/5 phom, 2 card game, 3 three cards, 4 chess): each game's section deals here. */
    void deal(Client host, Table t, int game) {
        switch (game) {
            case 2: cardStart(host); break;
            case 3: threeStart(host, t); break;
            case 4: chessStart(host); break;
            case 0: case 5: phomStart(host); break;
            default:
        }
    }

    /** FAMILY|0, or FAMILY|1|name|spouse|children|{name|gender} per child. */
    String family(String name) {
        String spouse = spouses.get(name);
        if (spouse == null) return "FAMILY|0";
        List<String> k = kids.getOrDefault(name, Collections.emptyList());
        StringBuilder b = new StringBuilder("FAMILY|1|" + name + "|" + spouse + "|" + k.size());
        for (String n : k) b.append('|').append(n).append("|0");
        return b.toString();
    }

    void handle(Client c, String[] f) {
        Account a;
        switch (f[0]) {
            // ---- login ----
            case "LO": // LO|name|pass|8|platform
                a = accounts.get(f[1]);
                if (a == null) { c.send("LO|0"); break; }
                if (!a.pass.equals(f[2])) { c.send("LO|2"); break; }
                for (Client o : clients) if (o != c && f[1].equals(o.name)) { o.send("KILL|"); leave(o); o.name = null; }
                c.name = f[1];
                c.send("SMSINFO|" + datum("topup", ""));
                if (!a.active) { String[] s = datum("sms", "0|X").split("\\|"); c.send("ACTIVATE|" + s[1] + "|" + s[0]); }
                c.send("LO|1|" + a.id + "|" + a.level + "|" + datum("version", "8") + "|-|" + datum("download", "") + "|-|-|-|" + datum("news", ""));
                break;
            case "REGISTER": // REGISTER|name|pass|gender|8|id
                if (accounts.containsKey(f[1])) { c.send("REGISTER|0"); break; }
                addAccount(f[1], f[2]).gender = Integer.parseInt(f[3]);
                c.send("REGISTER|1");
                break;
            case "CPASS": // CPASS|name|old|new
                a = accounts.get(f[1]);
                if (a == null || !a.pass.equals(f[2])) { c.send("CPASS|0"); break; }
                a.pass = f[3];
                c.send("CPASS|1");
                break;
            case "RSMK": { // RSMK|name -> RSMK|1|number|command; the phone's SMS then resets nothing here
                String[] s = datum("sms", "0|X").split("\\|");
                c.send(accounts.containsKey(f[1]) ? "RSMK|1|" + s[0] + "|" + s[1] : "RSMK|0");
                break;
            }
            case "Q": // the phone declined the activation or reset: log out
                c.name = null;
                break;
            case "PING":
                break;
            // ---- lobby ----
            case "GA": // GA|game: the players in each of its rooms
                leave(c);
                games.put(c, Integer.parseInt(f[1]));
                c.room = -1;
                c.send(roomCounts(games.get(c)));
                if (games.get(c) == 1) c.send("INFO|" + c.account().money); // the slot machine's balance
                break;
            case "RGA": // back from the rooms to the games
                c.send("RGA|");
                break;
            case "SE": { // SE|room: FULL at 160, NSE|coins below the room's coins, else its tables (SE last)
                int key = games.getOrDefault(c, 0) * 10 + Integer.parseInt(f[1]), n = 0;
                int need = Integer.parseInt(datum("roomcoins", "0|0|0|0|0|0|0|0|0|0").split("\\|")[key % 10]);
                for (Client o : clients) if (o.room == key) n++;
                if (n >= 160) { c.send("FULL|"); break; }
                if (c.account().money < need) { c.send("NSE|" + need); break; }
                c.room = key;
                c.send(tableList("SM", key, t -> t.bet) + "|");
                c.send(tableList("PASS", key, t -> t.pass));
                c.send("US|" + room(key)[0].size);
                c.send(tableList("SE", key, x -> players(x)));
                break;
            }
            case "RSE": // back from the tables to the rooms
                c.room = -1;
                c.send(roomCounts(games.getOrDefault(c, 0)));
                break;
            case "UMO": { // asked while the table list is being built: answer after the hand-over, as a slow network would
                String reply = "UMO|" + c.account().money;
                new Thread(() -> { try { Thread.sleep(1000); } catch (InterruptedException e) { } c.send(reply); }).start();
                break;
            }
            case "RO": { // RO|table: a free seat while no round runs, else watching; NRO below five stakes
                leave(c);
                Table t = room(c.room)[Integer.parseInt(f[1])];
                if (c.account().money <= t.bet * 5) { c.send("NRO|"); break; }
                c.table = Integer.parseInt(f[1]);
                for (int i = 0; i < t.size && c.seat < 0 && !t.playing; i++) if (t.seats[i] == null) c.seat = i;
                if (c.seat >= 0) {
                    if (players(t) == 0) t.host = c.seat;
                    t.seats[c.seat] = c;
                    t.ready[c.seat] = 0;
                    sendRoster(t, table(c));
                    toRoom(c.room, tableList("USE", c.room, x -> players(x)), c);
                } else sendRoster(t, Collections.singletonList(c));
                if (c.room / 10 == 4 && c.seat < 0) chessSnapshot(c);
                c.send("GM|" + t.rule);
                c.send(readyFlags(t));
                break;
            }
            case "RE": { // RE|flag (a round is over once a player sends it): the host's RE|1 with two or more players, all ready, starts the round
                Table t = tableOf(c);
                if (t == null || c.seat < 0) break;
                if (t.playing && c.room / 10 == 3) threeEnd(t, c);
                t.playing = false;
                t.ready[c.seat] = Integer.parseInt(f[1]);
                boolean all = players(t) > 1;
                for (int i = 0; i < t.size; i++) if (t.seats[i] != null && i != t.host && t.ready[i] == 0) all = false;
                if (c.seat == t.host && t.ready[c.seat] == 1 && all) {
                    t.playing = true;
                    Arrays.fill(t.ready, 0);
                    deal(c, t, c.room / 10);
                    break;
                }
                if (c.seat == t.host) t.ready[c.seat] = 0;
                toTable(c, readyFlags(t), true);
                break;
            }
            case "RRO": { // leave the table: SE opens the table list
                int key = c.room;
                leave(c);
                c.send(tableList("SE", key, x -> players(x)));
                break;
            }
            case "KICK": { // KICK|name from the host: KICK then SE to that player
                Table t = tableOf(c);
                Client k = client(f[1]);
                if (t == null || c.seat != t.host || k == null || tableOf(k) != t) break;
                k.send("KICK|");
                leave(k);
                k.send(tableList("SE", k.room, x -> players(x)));
                break;
            }
            case "MS": { // MS|stake from the host: at least the room's stake (NMS|least)
                Table t = tableOf(c);
                int least = 100 * (c.room % 10 + 1);
                if (t == null) break;
                if (Integer.parseInt(f[1]) < least) { c.send("NMS|" + least); break; }
                t.bet = Integer.parseInt(f[1]);
                toTable(c, "MS|" + t.bet, true);
                toRoom(c.room, tableList("SM", c.room, x -> x.bet) + "|", null);
                break;
            }
            case "SU": { // SU|seats: kept when a seat past the new count is taken
                Table t = tableOf(c);
                if (t == null) break;
                int n = Integer.parseInt(f[1]);
                for (int i = n; i < 4; i++) if (t.seats[i] != null) n = t.size;
                t.size = n;
                toTable(c, "UUS|" + n, true);
                break;
            }
            case "PASS": { // PASS|password: the room gets every table's password again
                Table t = tableOf(c);
                if (t == null) break;
                t.pass = f[1];
                toRoom(c.room, tableList("UPAS", c.room, x -> x.pass), null);
                break;
            }
            case "GM": { // GM|rule
                Table t = tableOf(c);
                if (t == null) break;
                t.rule = Integer.parseInt(f[1]);
                toTable(c, "GM|" + t.rule, true);
                break;
            }
            case "MF": // MF|me|target: asks the target at the table; RMF|2 when they are friends
                if (friends(c.name).contains(f[2])) { c.send("RMF|2"); break; }
                friendAsks.put(f[2], c.name);
                toTable(c, "MF|" + c.name + "|" + f[2], false);
                break;
            case "RMF": { // RMF|answer of the asked one (1 yes) goes to the asker
                String asker = friendAsks.remove(c.name);
                if (asker == null) break;
                if (f[1].equals("1")) { friends(asker).add(c.name); friends(c.name).add(asker); }
                if (client(asker) != null) client(asker).send("RMF|" + f[1]);
                break;
            }
            case "INFO": { // INFO| (own) or INFO|name: the profile, then FAMILY
                String n = f.length > 1 && !f[1].isEmpty() ? f[1] : c.name;
                a = accounts.get(n);
                if (a == null) { c.send("FAMILY|0"); break; }
                c.send("INFO|" + n + "|" + a.money + "|" + a.gender + "|" + a.level + "|" + a.wins + "|" + a.losses + "|" + (a.status.isEmpty() ? "0" : a.status) + "|0|0");
                c.send(family(n));
                break;
            }
            case "SS": // SS|status
                c.account().status = f[1];
                break;
            case "LMSG": { // the inbox: LMSG|1|n, LMSG|from|type|text|0 each, LMSG|-1
                List<String> l = mail.computeIfAbsent(c.name, k -> new ArrayList<>());
                c.send("LMSG|1|" + l.size());
                for (String m : l) c.send("LMSG|" + m + "|0");
                c.send("LMSG|-1");
                break;
            }
            case "DMSG": { // DMSG|n|index...: those inbox entries go
                List<String> l = mail.computeIfAbsent(c.name, k -> new ArrayList<>());
                List<Integer> gone = new ArrayList<>();
                for (int i = 2; i < f.length; i++) gone.add(Integer.parseInt(f[i]));
                gone.sort(Collections.reverseOrder());
                for (int i : gone) if (i < l.size()) l.remove(i);
                break;
            }
            case "NAME": { // NAME|child: a child of the couple
                String spouse = spouses.get(c.name);
                if (spouse == null) break;
                kids.computeIfAbsent(c.name, k -> new ArrayList<>()).add(f[1]);
                kids.computeIfAbsent(spouse, k -> new ArrayList<>()).add(f[1]);
                break;
            }
            case "SPEAK": { // SPEAK|text: to everyone while the bag holds a speaker (item 4), else SPEAK|0|
                boolean speaker = false;
                for (int[] e : bag(c.name)) if (e[0] == 4) speaker = true;
                if (speaker) sendAll("SPEAK|" + c.name + "|" + f[1]);
                else c.send("SPEAK|0|");
                break;
            }
            // ---- social ----
            case "TR": // top richest / top players (data.txt "rich" / "best"): TR|1, TR|name|rank|value..., TR|-1
            case "TL": {
                List<String> rows = data(f[0].equals("TR") ? "rich" : "best");
                c.send(f[0] + "|1");
                for (int i = 0; i < rows.size(); i++) c.send(f[0] + "|" + rows.get(i).replace("|", "|" + (i + 1) + "|"));
                c.send(f[0] + "|-1");
                break;
            }
            case "LF":
                sendFriends(c);
                break;
            case "DELETEFRIEND": // DELETEFRIEND|me|friend
                friends(c.name).remove(f[2]);
                sendFriends(c);
                break;
            case "MSG": { // MSG|to|type|text; type 7 asks to befriend, 8 accepts
                Client to = client(f[1]);
                if (f[2].equals("7")) {
                    c.send("RMF|" + (!accounts.containsKey(f[1]) ? 0 : friends(c.name).contains(f[1]) ? 2 : 1) + "|" + f[1]);
                    if (!accounts.containsKey(f[1]) || friends(c.name).contains(f[1])) break;
                }
                if (f[2].equals("8")) { friends(c.name).add(f[1]); friends(f[1]).add(c.name); }
                if (f[2].equals("2")) { spouses.put(c.name, f[1]); spouses.put(f[1], c.name); }
                mail.computeIfAbsent(f[1], k -> new ArrayList<>()).add(c.name + "|" + f[2] + "|" + f[3]);
                if (to != null) to.send("NMSG|" + c.name + "|" + f[2] + "|" + f[3]);
                break;
            }
            case "MYI": // the coins (scene 1 keeps them for the shop), the shop's catalogue, then the bag: MYI|n|{type|label|amount|hours|minutes}xn
                c.send("MO|" + c.account().money);
                sendBag(c, true);
                break;
            case "BUY": { // BUY|i|1: paid from the account's coins
                String[] item = data("item").get(Integer.parseInt(f[1])).split("\\|");
                int price = Integer.parseInt(item[1]);
                if (c.account().money < price) { c.send("BUY|0"); break; }
                c.account().money -= price;
                bag(c.name).add(new int[]{Integer.parseInt(f[1]), 0, Integer.parseInt(item[2]), 0});
                c.send("BUY|1");
                c.send("CM|-" + price);
                sendBag(c, false);
                break;
            }
            case "API": { // API|i: bag entry i in use from now, for the item's hours
                int[] e = bag(c.name).get(Integer.parseInt(f[1]));
                e[1] = 1;
                e[3] = 0;
                sendBag(c, false);
                break;
            }
            case "CHECKSMS": // 1: the phone may send the top-up SMS (which credits nothing here)
                c.send("CHECKSMS|1");
                break;
            case "USECARD": // USECARD|type|code|serial: no card is ever credited
                c.send("USECARD|" + datum("card", "Thẻ không hợp lệ"));
                break;
            // ---- card game ----
            case "FN3": // a finish at a two-player table: the screen parses only FN2
                toTable(c, "FN2|" + f[1] + "|" + f[2] + "|" + f[3], true);
                break;
            case "JOIN": { // JOIN|name from one watching a round: JS|1 while a seat is free (taken at the round's end), else JS|0
                Table t = tableOf(c);
                int free = t == null ? 0 : t.size - players(t);
                for (Client o : joining) if (tableOf(o) == t) free--;
                if (free > 0) joining.add(c);
                c.send("JS|" + (free > 0 ? 1 : 0));
                break;
            }
            case "CT": { // "continue" after a round: those who asked to join sit down, then it counts as RE|0
                Table t = tableOf(c);
                if (t == null) break;
                for (Client o : new ArrayList<>(joining)) {
                    if (tableOf(o) != t) continue;
                    for (int i = 0; i < t.size && o.seat < 0; i++) if (t.seats[i] == null) { o.seat = i; t.seats[i] = o; t.ready[i] = 0; }
                    joining.remove(o);
                }
                sendRoster(t, table(c));
                handle(c, new String[]{"RE", "0"});
                break;
            }
            // ---- three cards ----
            // ---- phom ----
            case "NB": { // NB|: a draw; the next card of the table's deck goes to the drawer only
                List<Integer> deck = phomDecks.get(c.room + "/" + c.table);
                if (deck != null && !deck.isEmpty()) c.send("BC|" + deck.remove(0));
                break;
            }
            case "FN": // FN| (every pile full), U|feeder (a full hand) and SCO|cards (the hand left) are the
            case "U":  // phone's claims, kept in received(); the results (FN|seat|result|cards, U|seat,
            case "SCO": // DL|seat|payer) are typed on the console or sent by a test
                break;
            // ---- chess ---- seat 0, the host, plays colour 0; squares arrive in the sender's own view
            case "STEP": // STEP|seat|row|col|row|col; EB|seat|king's row|col|row|col|7|rook|7|rook; UPG|piece|row|col
            case "EB":
            case "UPG":
                chessMove(c, f);
                toTable(c, String.join("|", f), false);
                break;
            case "CHECKMATE": // CHECKMATE|checker|checked and CHAT|text (+ the sender's seat) go to all at the table
            case "CHAT":
                toTable(c, String.join("|", f) + (f[0].equals("CHAT") ? "|" + c.seat : ""), true);
                break;
            case "FINISH": // FINISH|winner or LOSE|loser ends the game for all; the FINISH sent on "continue" is dropped
            case "LOSE":
                if (boards.remove(c.room + "/" + c.table) != null || f[0].equals("LOSE")) toTable(c, String.join("|", f), true);
                break;
            case "AD": // AD|1 accepts a draw, which ends the game
                if (f[1].equals("1")) boards.remove(c.room + "/" + c.table);
                toTable(c, String.join("|", f), false);
                break;
            case "NEXT": // the mover's clock ran out: the turn passes
                toTable(c, "NEXT|", true);
                break;
            // ---- slot machine ----
            case "XENG": // XENG|8 item stakes|A|B|: the stakes leave the balance; RA and CM are typed or sent by a test
                for (int i = 1; i <= 10; i++) c.account().money -= Integer.parseInt(f[i]);
                break;
            default:
                if (c.table >= 0) toTable(c, String.join("|", f), ECHO.contains(f[0]));
        }
    }

    // ---- card game ----
    /** Watchers who asked to join, seated when the round ends. */
    final Set<Client> joining = new HashSet<>();

    /** The host's start at a card table: 13 cards of a shuffled deck to each seated player (SC|ids),
     *  then FS|seat to all there; the holder of 3 of spades (id 2) leads, else the host. */
    void cardStart(Client host) {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 52; i++) deck.add(i);
        Collections.shuffle(deck, shuffler);
        int first = host.seat, n = 0;
        for (Client o : table(host)) {
            if (o.seat < 0) continue;
            List<Integer> hand = deck.subList(13 * n, 13 * ++n);
            if (hand.contains(2)) first = o.seat;
            StringBuilder m = new StringBuilder("SC");
            for (int id : hand) m.append('|').append(id);
            o.send(m.toString());
        }
        toTable(host, "FS|" + first, true);
    }

    // ---- three cards ----
    /** The host's start at a three-card table: three cards of a shuffled deck to each seated player,
     *  S3C|seat|c0|c1|c2 for each of them, to all at the table (watchers too). */
    void threeStart(Client host, Table t) {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 52; i++) deck.add(i);
        Collections.shuffle(deck, shuffler);
        StringBuilder m = new StringBuilder("S3C");
        for (int i = 0, n = 0; i < t.size; i++) {
            if (t.seats[i] == null) continue;
            m.append('|').append(i);
            for (int k = 0; k < 3; k++) m.append('|').append(deck.get(n++));
        }
        toTable(host, m.toString(), true);
    }

    /** A three-card round ends with the first "continue" (RE|0): those who asked to join sit down first, as CT does at a card table. */
    void threeEnd(Table t, Client c) {
        for (Client o : new ArrayList<>(joining)) {
            if (tableOf(o) != t) continue;
            for (int i = 0; i < t.size && o.seat < 0; i++) if (t.seats[i] == null) { o.seat = i; t.seats[i] = o; t.ready[i] = 0; }
            joining.remove(o);
        }
        sendRoster(t, table(c));
    }

    // ---- phom ----
    /** Shuffles the decks; the system property stub.seed makes the deals repeatable. */
    final Random shuffler = new Random(Long.getLong("stub.seed", System.nanoTime()));

    /** The deck of each phom round (room/table) from its deal on; draws take its front card. */
    final Map<String, List<Integer>> phomDecks = new HashMap<>();

    /** The host's start at a phom table: nine cards of a shuffled deck to each seated player (SC|ids),
     *  FS|host to all there, then the tenth card to the host, who starts (BC|card). DB, EA, HP and GUI
     *  go on to the table with the echo (ECHO), CHAT with the sender's seat. */
    void phomStart(Client host) {
        List<Integer> deck = new ArrayList<>();
        for (int i = 0; i < 52; i++) deck.add(i);
        Collections.shuffle(deck, shuffler);
        for (Client o : table(host)) {
            if (o.seat < 0) continue;
            StringBuilder m = new StringBuilder("SC");
            for (int k = 0; k < 9; k++) m.append('|').append(deck.remove(0));
            o.send(m.toString());
        }
        toTable(host, "FS|" + host.seat, true);
        host.send("BC|" + deck.remove(0));
        phomDecks.put(host.room + "/" + host.table, deck);
    }

    // ---- chess ---- each running game's board in the host's view (-1 empty; 0-5 colour 0, 6-11 colour 1)
    final Map<String, int[]> boards = new HashMap<>();

    /** The host's start at a chess table: a new board, then START|0 (seat 0 moves first) to all there. */
    void chessStart(Client host) {
        int[] b = new int[64];
        Arrays.fill(b, -1);
        int[] back = {1, 2, 3, 4, 5, 3, 2, 1};
        for (int i = 0; i < 8; i++) { b[i] = back[i] + 6; b[8 + i] = 6; b[48 + i] = 0; b[56 + i] = back[i]; }
        boards.put(host.room + "/" + host.table, b);
        toTable(host, "START|0", true);
    }

    /** CHESS|piece|square|... for one who comes to watch a running game, sent before the table's RE. */
    void chessSnapshot(Client c) {
        int[] b = boards.get(c.room + "/" + c.table);
        if (b == null) return;
        StringBuilder m = new StringBuilder("CHESS");
        for (int i = 0; i < 64; i++) if (b[i] >= 0) m.append('|').append(b[i]).append('|').append(i);
        c.send(m.toString());
    }

    /** Applies STEP, EB (king, then the rook beside it) or UPG to the board, turned into the host's view. */
    void chessMove(Client c, String[] f) {
        int[] b = boards.get(c.room + "/" + c.table);
        if (b == null) return;
        boolean turn = c.seat != 0;
        int[] v = new int[f.length];
        for (int i = 1; i < f.length; i++) v[i] = turn ? 7 - Integer.parseInt(f[i]) : Integer.parseInt(f[i]);
        if (f[0].equals("UPG")) { b[v[2] * 8 + v[3]] = Integer.parseInt(f[1]); return; }
        b[v[4] * 8 + v[5]] = b[v[2] * 8 + v[3]];
        b[v[2] * 8 + v[3]] = -1;
        if (f[0].equals("EB")) {
            int from = v[4] * 8 + (v[5] == 2 ? 0 : 7), to = v[4] * 8 + (v[5] == 2 ? 3 : 5);
            b[to] = b[from];
            b[from] = -1;
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer s = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 6666);
        s.start();
        System.out.println("stand-in server on 127.0.0.1:" + s.getPort());
        s.console();
    }

    /** Sends each line typed on stdin to every client, or to client n when it starts with "@n ". */
    public void console() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isEmpty()) continue;
            if (line.startsWith("@")) {
                int sp = line.indexOf(' ');
                send(Integer.parseInt(line.substring(1, sp)), line.substring(sp + 1));
            } else sendAll(line);
        }
    }
}
