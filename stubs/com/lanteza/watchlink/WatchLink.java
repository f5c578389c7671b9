// Stand-in for the phone's message link to a paired watch: the wireless service that names the
// connected watch (its node id) and carries messages, each a path and bytes, both ways. These
// machines have no watch, so a test plays it through the watch's side below. Messages to the phone
// reach its receivers at once, on the thread that sent them.
package com.lanteza.watchlink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WatchLink {

    /**
     * Takes the watch's messages on the phone.
     */
    public interface Receiver {
        void onMessage(String node, String path, byte[] data);
    }

    /**
     * A message the phone sent to the watch.
     */
    public static final class Message {
        public final String path;
        public final byte[] data;

        Message(String path, byte[] data) {
            this.path = path;
            this.data = data;
        }
    }

    private static final List<Receiver> receivers = new CopyOnWriteArrayList<Receiver>();
    private static final List<Message> sent = new ArrayList<Message>();
    private static String watchNode;

    private WatchLink() {
    }

    /**
     * The connected watch's node id, or null when no watch is connected.
     */
    public static synchronized String getConnectedNode() {
        return watchNode;
    }

    /**
     * Sends a message from the phone; only the connected watch's node receives it.
     */
    public static synchronized void send(String node, String path, byte[] data) {
        if (node != null && node.equals(watchNode)) {
            sent.add(new Message(path, data));
        }
    }

    public static void addReceiver(Receiver receiver) {
        receivers.add(receiver);
    }

    public static void removeReceiver(Receiver receiver) {
        receivers.remove(receiver);
    }

    /**
     * The watch's side: connects a watch under the given node id (none when null) on a fresh link,
     * with no receivers and nothing sent.
     */
    public static synchronized void connectWatch(String node) {
        watchNode = node;
        receivers.clear();
        sent.clear();
    }

    /**
     * The watch's side: sends a message to the phone's receivers.
     */
    public static void sendToPhone(String path, byte[] data) {
        for (Receiver receiver : receivers) {
            receiver.onMessage(watchNode, path, data);
        }
    }

    /**
     * The watch's side: the messages the phone sent it, oldest first.
     */
    public static synchronized List<Message> received() {
        return new ArrayList<Message>(sent);
    }
}
