/*
 * Runs one shared socket client, created on the first getInstance call. The constructor replaces
 * the host and port with the PairHolder pair and opens the connection named by the server.url
 * system property. A MessageReader reads the input stream and is handed this client. The run
 * thread drains receivedMessages one message at a time, splits each on '|' and passes the tokens
 * to the listener. send frames UTF-8 text, and disconnect closes everything and sends the listener
 * a synthetic QUIT.
 */
package main;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient
        implements Runnable {
    private static SocketClient instance;
    private String host;
    private String port;
    private String url;
    private PairHolder hostLookup;
    private boolean connected;
    private boolean running;
    public Vector receivedMessages;
    private ArgsReceiver listener;
    private PrintStream out;
    private DataInputStream inputStream;
    private MessageReader reader;
    private SocketConnection socket;

    private SocketClient() {
        this.host = "203.0.113.10";
        this.port = "6666";
        this.url = System.getProperty("server.url");
        // The result of connect overwrites this flag, so a failed open leaves it false.
        this.connected = true;
        this.hostLookup = new PairHolder(this.host, this.port);
        StringPair stringPair = this.hostLookup.getPair();
        this.host = stringPair.first;
        this.port = stringPair.second;
        this.connected = connect();
    }

    public static SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    public final void setListener(ArgsReceiver listener) {
        // If the connection failed, the shared instance is dropped, so the next getInstance call
        // tries a new connection.
        this.listener = listener;
        if (!this.connected) {
            instance = null;
        }
    }

    public final boolean isConnected() {
        return this.connected;
    }

    private boolean connect() {
        try {
            this.socket = (SocketConnection) Connector.open(this.url);
            // Sets a 16 KB receive buffer. The queue and streams are built before the thread
            // starts, so run never sees them as null.
            this.socket.setSocketOption(SocketConnection.RCVBUF, 16384);
            this.receivedMessages = new Vector();
            this.out = new PrintStream(this.socket.openOutputStream());
            this.inputStream = new DataInputStream(this.socket.openInputStream());
            this.reader = new MessageReader(this.inputStream, this);
            this.running = true;
            new Thread(this).start();
            return true;
        } catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    public final void send(String message) {
        try {
            // Each packet is framed by '}' (125) and '&' (38)
            byte[] payload = message.getBytes("UTF-8");
            // The payload is copied between the two frame bytes: "AB" becomes 125, 'A', 'B', 38,
            // which is four bytes.
            byte[] data = new byte[2 + payload.length];
            System.arraycopy(payload, 0, data, 1, data.length - 2);
            data[0] = 125;
            data[data.length - 1] = 38;
            this.out.write(data);
            this.out.flush();
        } catch (Exception exc) {
            // A failed write is swallowed, so callers get no error.
            return;
        }
    }

    public final void run() {
        // Handles at most one queued message per pass and sleeps 10 ms between passes. Messages
        // are removed from the front only after the listener returns, so they are handled in
        // arrival order.
        while (this.running) {
            if (this.receivedMessages.size() > 0 && this.connected) {
                String message = (String) this.receivedMessages.elementAt(0);
                String[] params = InputPopup.split(message, '|');
                this.listener.onServerMessage(params);
                this.receivedMessages.removeElementAt(0);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
    }

    public static void disconnect() {
        if (instance != null) {
            SocketClient sc = instance;
            try {
                // The flags are cleared first so the run loop stops. An exception at any later
                // step skips the remaining steps, including the QUIT notice.
                sc.connected = false;
                sc.running = false;
                sc.reader.stop();
                sc.socket.close();
                sc.inputStream.close();
                sc.out.close();
                String[] disconnectMsg = {"QUIT"};
                sc.listener.onServerMessage(disconnectMsg);
            } catch (Exception ignored) {
            }
        }
        // The instance is cleared even if closing failed, so the next getInstance call reconnects.
        instance = null;
        Runtime.getRuntime().gc();
    }

}
