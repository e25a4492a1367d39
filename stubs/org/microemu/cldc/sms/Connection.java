// Stand-in for the phone's SMS service, a billing path, found by the emulator's Connector for "sms://".
// It refuses every send, so the game stays unpaid, unless a test's own call sets deliver.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    /**
     * Only a test sets this; nothing in the game, its start or its files does.
     */
    public static boolean deliver = false;
    /**
     * "address|payload" of every message delivered.
     */
    public static Vector sent = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new Connection();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (!deliver) {
            throw new IOException("message not sent");
        }
        Text text = (Text) msg;
        sent.addElement(text.address + "|" + text.payload);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String address;
        String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String text) {
            payload = text;
        }
    }
}
