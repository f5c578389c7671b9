/*
 * Drives Broadcaster straight against RtmpTestServer, with no activity. start fills a loopback
 * connection config, attaches a listener that appends each callback's name to events and starts
 * with the encoder config; await then waits until enough events arrived and compares the whole
 * list. Media goes in through the broadcaster's AudioSink output, and the test reads back what the
 * server recorded.
 */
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcasterTest {

    private final List<String> events = new ArrayList<>();
    private final Broadcaster broadcaster = new Broadcaster();
    private final BroadcastConfig config = new BroadcastConfig();
    private final StreamEncoderConfig encoder = new StreamEncoderConfig();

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
        // Waits up to about five seconds for at least as many events as expected, then compares
        // the exact list, so an extra event fails too.
        for (int i = 0; i < 500 && this.events.size() < expected.length; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList(expected), this.events);
    }

    /**
     * Narrows each int to a byte, so values above 0x7F like 0xCE need no cast.
     */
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
        start(RtmpTestServer.PORT, null, null);
        await("connecting", "connected");
        assertTrue(this.broadcaster.isConnected());
        AudioSink output = (AudioSink) this.broadcaster.getOutput();
        output.writeAudioFrame(0, bytes(0x21, 1, 2), 3);
        output.writeAudioFrame(46, bytes(0x21, 3, 4), 2);
        // Annex B frames mixing 4-byte and 3-byte start codes; in the recording each becomes a
        // 4-byte length, so the two slices at 66 read 00000002 419a 00000002 419b.
        output.writeVideoFrame(0, bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0x1E, 0, 0, 1, 0x68, 0xCE, 0, 0, 1, 0x65, 0x88), 18);
        output.writeVideoFrame(66, bytes(0, 0, 0, 1, 0x41, 0x9A, 0, 0, 1, 0x41, 0x9B), 11);
        output.writeVideoFrame(99, bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0x1F, 0, 0, 1, 0x68, 0xCE, 0, 0, 1, 0x65, 0x88), 18);
        this.broadcaster.disconnect();
        await("connecting", "connected", "stopping", "stopped");
        assertFalse(this.broadcaster.isConnected());
        // A frame written after the stop must not reach the recording; no tag at 92 is expected.
        output.writeAudioFrame(92, bytes(0x21, 5), 2);

        LinkedHashSet<String> media = new LinkedHashSet<>();
        for (RtmpTestServer.Tag tag : RtmpTestServer.recording("broadcaster")) {
            // Every body starts with a non-zero byte, so BigInteger's hex loses no leading zeros;
            // the set drops repeated identical tags but keeps their order.
            media.add(tag.type + "@" + tag.timestamp + ":" + new BigInteger(1, tag.body).toString(16));
        }
        assertEquals(Arrays.asList("8@0:af001388", "8@0:af01210102", "8@46:af012103",
                "9@0:17000000000142001effe100046742001e01000268ce", "9@0:1701000000000000026588",
                "9@66:270100000000000002419a00000002419b", "9@99:17000000000142001fffe100046742001f01000268ce",
                "9@99:1701000000000000026588"), new ArrayList<>(media));
    }

    @Test
    public void appendsConnectionParametersAndSendsMetadataOfEnabledKinds() throws Exception {
        this.encoder.setVideoEnabled(false);
        // A Date in metadata must reach the server as its toString.
        this.config.getMetadata().put("broadcastDate", new Date(1700000000000L));
        this.config.getConnectionConfig().setConnectionParameters("key=1");
        // The server must see key=1 appended to the connection before it accepts the password; the
        // run then ends with error 17.
        start(RtmpTestServer.adobeServer("secret", "&key=1"), "bob", "secret");
        await("connecting", "connected", "error 17");
        assertEquals(new Date(1700000000000L).toString(), RtmpTestServer.loginMetadata.get("broadcastDate"));
        assertEquals(true, RtmpTestServer.loginMetadata.get("stereo"));
        assertEquals(64.0, RtmpTestServer.loginMetadata.get("audiodatarate"));
        // Video is off, so no width key is sent.
        assertFalse(RtmpTestServer.loginMetadata.containsKey("width"));
    }
}
