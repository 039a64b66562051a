// Stand-in for sending SMS in MicroEmulator (not a phone network): microemu-jsr-120 2.0.3 opens
// "sms://" connections to null. MicroEmulator looks this class up by name for "sms://"; placed ahead
// of that jar on the class path, it takes its place. Sending prints the address and the text, keeps
// them in `sent`, and returns.
package org.microemu.cldc.sms;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    /** "address|text" of every message sent, in order. */
    public static final List<String> sent = new Vector<String>();

    private String address;

    public javax.microedition.io.Connection open(String name) {
        Connection c = new Connection();
        c.address = name.substring(name.indexOf("://") + 3);
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, final String to) {
        return new TextMessage() {
            private String text;
            private String addr = to;
            public String getPayloadText() { return text; }
            public void setPayloadText(String t) { text = t; }
            public String getAddress() { return addr; }
            public void setAddress(String a) { addr = a; }
            public Date getTimestamp() { return null; }
        };
    }

    public void send(Message m) {
        String text = ((TextMessage) m).getPayloadText();
        System.out.println("SMS to " + m.getAddress() + ": " + text);
        sent.add(m.getAddress() + "|" + text);
    }

    public int numberOfSegments(Message m) {
        return 1;
    }

    public Message receive() {
        throw new UnsupportedOperationException();
    }

    public void setMessageListener(MessageListener l) {
    }

    public void close() {
    }
}
