package com.lanteza.gocoder.broadcast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * The loopback RTMP server tests publish to (nginx, src/test/resources/nginx-rtmp.conf), and what it records.
 * <ul>
 * <li>{@code PORT}: 19350 on 127.0.0.1, application "live".</li>
 * <li>{@code start()}: starts nginx for this JVM unless the port already listens; it stops at JVM exit.</li>
 * <li>{@code recording(stream)}: after the publisher disconnected, the tags of target/rtmp/&lt;stream&gt;.flv
 * once nginx has written it. {@code Tag}: type (8 audio, 9 video), timestamp (ms), body (the FLV tag's data).</li>
 * <li>{@code adobeServer(password, parameters)}: a server of the test's own that asks for an Adobe-style login.</li>
 * <li>{@code metadata(stream)}: while the stream is published, the onMetaData values that nginx copies to a player.</li>
 * </ul>
 * nginx records media only, no onMetaData. Each publish of a stream name overwrites its recording, so tests use
 * stream names of their own.
 */
public final class RtmpTestServer {

    public static final int PORT = 19350;
    public static volatile Map<?, ?> loginMetadata;

    public static final class Tag {
        public int type;
        public long timestamp;
        public byte[] body;
    }

    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        new File("target/rtmp").mkdirs();
        Process nginx = new ProcessBuilder("/usr/sbin/nginx", "-p", new File("").getAbsolutePath() + "/",
                "-c", new File("src/test/resources/nginx-rtmp.conf").getAbsolutePath())
                .redirectErrorStream(true).redirectOutput(new File("target/nginx.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(nginx::destroy));
        for (int i = 0; !listening(); i++) {
            if (i == 100 || !nginx.isAlive()) {
                throw new IllegalStateException("nginx did not start, see target/nginx.log");
            }
            Thread.sleep(50);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static Map<?, ?> metadata(String stream) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            socket.setSoTimeout(5000);
            Rtmp rtmp = new Rtmp(socket);
            rtmp.handshake();
            rtmp.command(0, "connect", 1, Map.of("app", "live", "tcUrl", "rtmp://127.0.0.1:" + PORT + "/live"));
            rtmp.command(0, "createStream", 2, null);
            rtmp.command(1, "play", 3, null, stream);
            while (true) {
                Rtmp.Message message = rtmp.read();
                List<Object> values = message.type == Rtmp.DATA ? Rtmp.readAmf(message.body) : List.of();
                if (values.contains("onMetaData")) {
                    return (Map<?, ?>) values.get(values.size() - 1);
                }
            }
        }
    }

    public static List<Tag> recording(String stream) throws Exception {
        File file = new File("target/rtmp/" + stream + ".flv");
        for (long size = -1, i = 0; i < 50 && (size < 13 || size != file.length()); i++, Thread.sleep(200)) {
            size = file.length();
        }
        ByteBuffer flv = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        flv.position(13);
        List<Tag> tags = new ArrayList<>();
        while (flv.remaining() > 11) {
            Tag tag = new Tag();
            int header = flv.getInt();
            tag.type = header >>> 24;
            tag.body = new byte[header & 0xFFFFFF];
            int time = flv.getInt();
            tag.timestamp = (time >>> 8) | (time & 0xFF) << 24;
            flv.position(flv.position() + 3);
            flv.get(tag.body);
            flv.getInt();
            tags.add(tag);
        }
        return tags;
    }

    private static String md5(String text) throws Exception {
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes()));
    }

    /**
     * Plays a server that logs in "bob" the Adobe way on two connections, expecting the query to end
     * with the given connection parameters; once published, it keeps the metadata in loginMetadata
     * and drops the connection.
     */
    public static int adobeServer(String password, String parameters) throws Exception {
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
                                + "&response=" + md5(md5("bob" + "salt" + password) + "opaque" + challenge) + "&opaque=opaque") + parameters;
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
                        loginMetadata = (Map<?, ?>) Rtmp.readAmf(rtmp.read().body).get(2);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        return server.getLocalPort();
    }
}
