// Stand-in for the SIP stack's chat room (SIP MESSAGE to one peer). No SIP network is reachable:
// sent messages are only kept.
package sip.chat;

import java.util.ArrayList;
import java.util.List;

public class ChatRoom {
    public final String peer;
    public final List<String> sent = new ArrayList<String>();

    public ChatRoom(String peer) {
        this.peer = peer;
    }

    public void sendMessage(String message) {
        sent.add(message);
    }
}
