/*
 * Stand-in for carrier SMS billing: the connection that MicroEmulator's Connector.open("sms://...")
 * returns (MicroEmulator looks up org.microemu.cldc.<scheme>.Connection). No message leaves the
 * machine and no carrier is asked: like a phone without billing, send() fails, so nothing is paid.
 * Only a test's own call to setPaying(true) makes send() succeed; the last message sent is kept
 * (its address and text) for that test to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {
    private static boolean paying = false;
    private static String lastAddress;
    private static String lastText;
    private static int sentCount;

    private String address;

    public static void setPaying(boolean pays) {
        paying = pays;
    }

    public static String lastAddress() {
        return lastAddress;
    }

    public static String lastText() {
        return lastText;
    }

    public static int sentCount() {
        return sentCount;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        final String to = address;
        return new TextMessage() {
            private String text;

            public String getAddress() {
                return to;
            }

            public void setPayloadText(String data) {
                text = data;
            }

            public String getPayloadText() {
                return text;
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!paying) {
            throw new IOException("SMS billing is not available");
        }
        lastAddress = msg.getAddress();
        lastText = ((TextMessage) msg).getPayloadText();
        sentCount++;
    }

    public void close() {
    }
}
