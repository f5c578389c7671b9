package com.lanteza.gocoder.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanteza.gocoder.sink.AudioSink;
import com.lanteza.gocoder.stream.StreamEncoderConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BroadcasterTest {

    private final List<String> events = new ArrayList<>();
    private final Broadcaster broadcaster = new Broadcaster();
    private final BroadcastConfig config = new BroadcastConfig();
    private final StreamEncoderConfig encoder = new StreamEncoderConfig();
    private volatile Map<?, ?> metadata;

    private void start(int port, String user, String password) {
        ConnectionConfig connection = this.config.getConnectionConfig();
        connection.setHost("127.0.0.1");
        connection.setPort(port);
        connection.setApplicationName("live");
        connection.setStreamName("broadcaster");
        connection.setUsername(user);
        connection.setPassword(password);
        this.broadcaster.setConfig(this.config);
        this.broadcaster.setListener(new BroadcastListener() {
            public void onBroadcastConnecting() { events.add("connecting"); }
            public void onBroadcastConnected() { events.add("connected"); }
            public void onBroadcastStopping() { events.add("stopping"); }
            public void onBroadcastStopped() { events.add("stopped"); }
            public void onBroadcastError(int code, String message) { events.add("error " + code); }
        });
        this.broadcaster.start(this.encoder);
    }

    private void await(String... expected) throws Exception {
        for (int i = 0; i < 500 && this.events.size() < expected.length; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(expected), this.events);
    }

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void publishesAudioAndVideo() throws Exception {
        RtmpTestServer.start();
        this.encoder.setAudioSampleRate(22050);
        this.encoder.setAudioChannels(1);
        this.config.getMetadata().put("broadcastDate", new Date(1700000000000L));
        start(RtmpTestServer.PORT, null, null);
        await("connecting", "connected");
        assertTrue(this.broadcaster.isConnected());
        assertEquals("Tue Nov 14 22:13:20 UTC 2023", RtmpTestServer.metadata("broadcaster").get("broadcastDate"));
        AudioSink output = (AudioSink) this.broadcaster.getOutput();
        output.writeAudioFrame(0, bytes(0x21, 1, 2), 3);
        output.writeAudioFrame(46, bytes(0x21, 3, 4), 2);
        output.writeVideoFrame(0, bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 1, 0x68, 0xCE, 0, 0, 1, 0x65, 0x88), 18);
        output.writeVideoFrame(66, bytes(0, 0, 0, 1, 0x41, 0x9A, 0, 0, 1, 0x41, 0x9B), 11);
        this.broadcaster.disconnect();
        await("connecting", "connected", "stopping", "stopped");
        assertFalse(this.broadcaster.isConnected());
        output.writeAudioFrame(92, bytes(0x21, 5), 2);

        LinkedHashSet<String> media = new LinkedHashSet<>();
        for (RtmpTestServer.Tag tag : RtmpTestServer.recording("broadcaster")) {
            media.add(tag.type + "@" + tag.timestamp + ":" + new BigInteger(1, tag.body).toString(16));
        }
        assertEquals(Arrays.asList("8@0:af001388", "8@0:af01210102", "8@46:af012103",
                "9@0:17000000000142001effe100046742001e01000268ce", "9@0:1701000000000000026588",
                "9@66:270100000000000002419a00000002419b"), new ArrayList<>(media));
    }

    private static String md5(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes()));
    }

    /**
     * Plays a server that logs in "bob" the Adobe way on two connections; once published, it keeps
     * the metadata and drops the connection.
     */
    private int adobeServer(String password) throws Exception {
        ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket closing = server) {
                for (int i = 0; i < 2; i++) {
                    try (Socket socket = closing.accept()) {
                        Rtmp rtmp = new Rtmp(socket);
                        rtmp.handshake();
                        String app = (String) ((Map<?, ?>) Rtmp.readAmf(rtmp.read().body).get(2)).get("app");
                        String challenge = app.replaceAll(".*&challenge=(\\w+).*", "$1");
                        String expected = "live?authmod=adobe&user=bob" + (i == 0 ? "" : "&challenge=" + challenge
                                + "&response=" + md5(md5("bob" + "salt" + password) + "opaque" + challenge) + "&opaque=opaque") + "&key=1";
                        if (i == 0 || !app.equals(expected)) {
                            rtmp.command(0, "_error", 1, null, Map.of("description", app.equals(expected)
                                    ? "[ AccessManager.Reject ] : ?reason=needauth&user=bob&salt=salt&challenge=c&opaque=opaque" : "?reason=authfailed"));
                            continue;
                        }
                        rtmp.command(0, "_result", 1, null, Map.of("code", "NetConnection.Connect.Success"));
                        rtmp.read();
                        rtmp.command(0, "_result", 2, null, 1);
                        rtmp.read();
                        rtmp.command(1, "onStatus", 0, null, Map.of("code", "NetStream.Publish.Start"));
                        this.metadata = (Map<?, ?>) Rtmp.readAmf(rtmp.read().body).get(2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void logsInAndReportsErrors() throws Exception {
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        start(closed.getLocalPort(), null, null);
        await("connecting", "error 16", "stopped");
        this.events.clear();
        this.encoder.setVideoEnabled(false);
        this.config.getConnectionConfig().setConnectionParameters("key=1");
        start(adobeServer("secret"), "bob", "wrong");
        await("connecting", "error 18", "stopped");
        start(adobeServer("secret"), "bob", "secret");
        await("connecting", "error 18", "stopped", "connecting", "connected", "error 17");
        assertFalse(this.broadcaster.isConnected());
        assertEquals(true, this.metadata.get("stereo"));
        assertEquals(64.0, this.metadata.get("audiodatarate"));
        assertFalse(this.metadata.containsKey("width"));
    }
}
