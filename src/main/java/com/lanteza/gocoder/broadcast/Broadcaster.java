package com.lanteza.gocoder.broadcast;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lanteza.gocoder.sink.AudioSink;
import com.lanteza.gocoder.sink.MediaSink;
import com.lanteza.gocoder.stream.StreamEncoderConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLSocketFactory;

/**
 * Publishes a stream over RTMP to rtmp[s]://host:port/application/streamName. start connects and
 * publishes on a worker thread, getOutput takes the encoded audio and video while the stream is
 * published, and the listener hears of each step on the main thread.
 */
public class Broadcaster {

    private static final String TAG = Broadcaster.class.getSimpleName();
    /**
     * How long a connect, or an answer from the server before publishing, may take
     */
    private static final int TIMEOUT = 10000;
    /**
     * The AAC sampling frequencies by their index in an AudioSpecificConfig
     */
    private static final int[] AAC_SAMPLE_RATES = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

    private BroadcastConfig config;
    private volatile BroadcastListener listener;
    /**
     * The connection of the latest start; null once disconnected or failed.
     */
    private volatile Session session;

    private final AudioSink output = new AudioSink() {
        @Override
        public void writeAudioFrame(long timestamp, byte[] data, int length) {
            Session session = Broadcaster.this.session;
            if (session != null && session.publishing) {
                session.writeAudio(timestamp, data, length);
            }
        }

        @Override
        public void writeVideoFrame(long timestamp, byte[] data, int length) {
            Session session = Broadcaster.this.session;
            if (session != null && session.publishing) {
                session.writeVideo(timestamp, data, length);
            }
        }
    };

    /**
     * Sets the connection and the stream metadata of the next start.
     */
    public void setConfig(BroadcastConfig config) {
        this.config = config;
    }

    /**
     * Sets who hears of the connection's state changes and errors.
     */
    public void setListener(BroadcastListener listener) {
        this.listener = listener;
    }

    /**
     * Connects and publishes on a worker thread, with the encoder values in the stream's metadata
     * and in the audio sequence header.
     */
    public void start(StreamEncoderConfig encoderConfig) {
        Session session = new Session(this.config, encoderConfig);
        this.session = session;
        post(new Runnable() {
            @Override
            public void run() {
                Broadcaster.this.listener.onBroadcastConnecting();
            }
        });
        new Thread(session, TAG).start();
    }

    /**
     * @return Whether the stream is being published.
     */
    public boolean isConnected() {
        Session session = this.session;
        return session != null && session.publishing;
    }

    /**
     * Unpublishes the stream and closes the connection on a worker thread, reporting stopping,
     * then stopped.
     */
    public void disconnect() {
        final Session session = this.session;
        this.session = null;
        post(new Runnable() {
            @Override
            public void run() {
                Broadcaster.this.listener.onBroadcastStopping();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    session.stop();
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        Broadcaster.this.listener.onBroadcastStopped();
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * @return The sink for the encoded audio and video. Frames written while the stream is not
     * published are dropped.
     */
    public MediaSink getOutput() {
        return this.output;
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static String md5Base64(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The code and description of a refusing reply.
     */
    private static String describe(List<Object> reply) {
        Object info = reply.get(reply.size() - 1);
        if (info instanceof Map) {
            return ((Map<?, ?>) info).get("code") + ": " + ((Map<?, ?>) info).get("description");
        }
        return String.valueOf(info);
    }

    /**
     * One start: its connection, and what has been sent of each kind of media.
     */
    private final class Session implements Runnable {

        private final ConnectionConfig connection;
        private final StreamMetadata metadata;
        private final StreamEncoderConfig encoderConfig;
        private volatile Rtmp rtmp;
        private int streamId;
        volatile boolean publishing = false;
        private boolean audioHeaderSent = false;
        private byte[] sps;
        private byte[] pps;
        private boolean videoHeaderSent = false;

        Session(BroadcastConfig config, StreamEncoderConfig encoderConfig) {
            this.connection = config.getConnectionConfig();
            this.metadata = config.getMetadata();
            this.encoderConfig = encoderConfig;
        }

        @Override
        public void run() {
            String refusal;
            try {
                refusal = publish();
            } catch (IOException e) {
                fail(16, "Could not connect to " + this.connection.getHost() + ":" + this.connection.getPort() + ": " + e.getMessage());
                return;
            }
            if (refusal != null) {
                fail(18, "The server refused the stream: " + refusal);
                return;
            }
            if (Broadcaster.this.session != this) {
                this.rtmp.close();
                return;
            }
            this.publishing = true;
            post(new Runnable() {
                @Override
                public void run() {
                    Broadcaster.this.listener.onBroadcastConnected();
                }
            });
            try {
                while (true) {
                    this.rtmp.read();
                }
            } catch (IOException e) {
                fail(17, "The connection was lost: " + e.getMessage());
            }
        }

        /**
         * Connects, logging in when a user name is set, and publishes the stream with its metadata.
         *
         * @return null when published, else why the server refused.
         */
        private String publish() throws IOException {
            String user = this.connection.getUsername();
            boolean login = user != null && !user.isEmpty();
            String refusal = connect(login ? "authmod=adobe&user=" + user : null);
            if (login && refusal != null && refusal.contains("reason=needauth")) {
                Map<String, String> challenge = new HashMap<>();
                for (String parameter : refusal.substring(refusal.lastIndexOf('?') + 1).split("&")) {
                    String[] pair = parameter.split("=", 2);
                    challenge.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                String opaque = challenge.get("opaque");
                String clientChallenge = String.format("%08x", new Random().nextInt());
                String hash = md5Base64(user + challenge.get("salt") + this.connection.getPassword());
                String response = md5Base64(hash + (opaque != null ? opaque : challenge.get("challenge")) + clientChallenge);
                this.rtmp.close();
                refusal = connect("authmod=adobe&user=" + user + "&challenge=" + clientChallenge + "&response=" + response
                        + (opaque != null ? "&opaque=" + opaque : ""));
            }
            if (refusal != null) {
                return refusal;
            }
            this.rtmp.command(0, "createStream", 2, null);
            List<Object> created = await("_result", "_error");
            if (!"_result".equals(created.get(0))) {
                return describe(created);
            }
            this.streamId = ((Number) created.get(3)).intValue();
            this.rtmp.command(this.streamId, "publish", 0, null, this.connection.getStreamName(), "live");
            List<Object> status = await("onStatus", "_error");
            Object info = status.get(status.size() - 1);
            if (!(info instanceof Map) || !"NetStream.Publish.Start".equals(((Map<?, ?>) info).get("code"))) {
                return describe(status);
            }
            sendMetadata();
            this.rtmp.socket.setSoTimeout(0);
            return null;
        }

        /**
         * Sends @setDataFrame onMetaData: the encoder values of the enabled kinds of media, then
         * the stream metadata.
         */
        private void sendMetadata() throws IOException {
            Map<String, Object> values = new LinkedHashMap<>();
            if (this.encoderConfig.isVideoEnabled()) {
                values.put("width", this.encoderConfig.getVideoWidth());
                values.put("height", this.encoderConfig.getVideoHeight());
                values.put("framerate", this.encoderConfig.getFrameRate());
                values.put("videodatarate", this.encoderConfig.getVideoBitrate());
                values.put("videocodecid", 7);
            }
            if (this.encoderConfig.isAudioEnabled()) {
                values.put("audiodatarate", this.encoderConfig.getAudioBitrate() / 1000);
                values.put("audiosamplerate", this.encoderConfig.getAudioSampleRate());
                values.put("audiosamplesize", 16);
                values.put("stereo", this.encoderConfig.getAudioChannels() == 2);
                values.put("audiochannels", this.encoderConfig.getAudioChannels());
                values.put("audiocodecid", 10);
            }
            values.putAll(this.metadata);
            this.rtmp.send(3, Rtmp.DATA, this.streamId, 0, Rtmp.amf("@setDataFrame", "onMetaData", values));
        }

        /**
         * Opens a new connection and sends connect, with the query (if any) after the application.
         *
         * @return null when the server accepted, else its refusal.
         */
        private String connect(String authQuery) throws IOException {
            String parameters = this.connection.getConnectionParameters();
            String query = authQuery;
            if (parameters != null && !parameters.isEmpty()) {
                query = query == null ? parameters : query + "&" + parameters;
            }
            String app = this.connection.getApplicationName() + (query == null ? "" : "?" + query);
            String transport = this.connection.getTransport();
            Socket socket = "rtmps".equals(transport) ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            socket.connect(new InetSocketAddress(this.connection.getHost(), this.connection.getPort()), TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            this.rtmp = new Rtmp(socket);
            this.rtmp.handshake();
            this.rtmp.setChunkSize(4096);
            Map<String, Object> command = new LinkedHashMap<>();
            command.put("app", app);
            command.put("type", "nonprivate");
            command.put("flashVer", "FMLE/3.0 (compatible; FMSc/1.0)");
            command.put("tcUrl", transport + "://" + this.connection.getHost() + ":" + this.connection.getPort() + "/" + app);
            this.rtmp.command(0, "connect", 1, command);
            List<Object> reply = await("_result", "_error");
            return "_result".equals(reply.get(0)) ? null : describe(reply);
        }

        /**
         * Reads until a command of one of the names arrives.
         */
        private List<Object> await(String... names) throws IOException {
            while (true) {
                Rtmp.Message message = this.rtmp.read();
                if (message.type == Rtmp.COMMAND) {
                    List<Object> values = Rtmp.readAmf(message.body);
                    if (Arrays.asList(names).contains(values.get(0))) {
                        return values;
                    }
                }
            }
        }

        /**
         * Reports the error unless this start was disconnected or replaced; a start that never
         * published then reports stopped too.
         */
        private void fail(final int code, final String message) {
            if (this.rtmp != null) {
                this.rtmp.close();
            }
            final boolean published = this.publishing;
            this.publishing = false;
            if (Broadcaster.this.session == this) {
                Broadcaster.this.session = null;
                post(new Runnable() {
                    @Override
                    public void run() {
                        Broadcaster.this.listener.onBroadcastError(code, message);
                        // A start that never published has nothing to disconnect: it has stopped.
                        if (!published) {
                            Broadcaster.this.listener.onBroadcastStopped();
                        }
                    }
                });
            }
        }

        /**
         * Unpublishes (when published) and closes the connection.
         */
        void stop() {
            boolean published = this.publishing;
            this.publishing = false;
            Rtmp rtmp = this.rtmp;
            if (rtmp == null) {
                return;
            }
            if (published) {
                try {
                    rtmp.command(0, "FCUnpublish", 0, null, this.connection.getStreamName());
                    rtmp.command(0, "deleteStream", 0, null, this.streamId);
                } catch (IOException e) {
                    // The connection is closed below anyway
                }
            }
            rtmp.close();
        }

        /**
         * Sends the AAC sequence header before the first frame, then the frame. A failed write
         * closes the connection, which the reading thread reports as lost.
         */
        void writeAudio(long timestamp, byte[] data, int length) {
            try {
                if (!this.audioHeaderSent) {
                    int index = 0;
                    while (index < AAC_SAMPLE_RATES.length - 1 && AAC_SAMPLE_RATES[index] != this.encoderConfig.getAudioSampleRate()) {
                        index++;
                    }
                    // AudioSpecificConfig: object type 2 (AAC-LC), frequency index, channels
                    int specificConfig = (2 << 11) | (index << 7) | (this.encoderConfig.getAudioChannels() << 3);
                    byte[] header = { (byte) 0xAF, 0, (byte) (specificConfig >> 8), (byte) specificConfig };
                    this.rtmp.send(4, Rtmp.AUDIO, this.streamId, timestamp, header);
                    this.audioHeaderSent = true;
                }
                byte[] body = new byte[length + 2];
                body[0] = (byte) 0xAF;
                body[1] = 1;
                System.arraycopy(data, 0, body, 2, length);
                this.rtmp.send(4, Rtmp.AUDIO, this.streamId, timestamp, body);
            } catch (IOException e) {
                this.rtmp.close();
            }
        }

        /**
         * Takes SPS and PPS from the Annex B data for the AVC sequence header, sent before the
         * first frame and again whenever either changes; the other NAL units go out
         * length-prefixed, as a key frame when one is an IDR slice. Frames before the sequence
         * header is known are dropped.
         */
        void writeVideo(long timestamp, byte[] data, int length) {
            ByteArrayOutputStream units = new ByteArrayOutputStream(length + 16);
            boolean keyFrame = false;
            int start = 0;
            for (int i = 0; i <= length; i++) {
                boolean startCode = i + 2 < length && data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1;
                if (!startCode && i < length) {
                    continue;
                }
                int end = i;
                while (end > start && data[end - 1] == 0) {
                    end--;
                }
                if (end > start) {
                    int type = data[start] & 0x1F;
                    byte[] unit = Arrays.copyOfRange(data, start, end);
                    if (type == 7) {
                        this.videoHeaderSent &= Arrays.equals(unit, this.sps);
                        this.sps = unit;
                    } else if (type == 8) {
                        this.videoHeaderSent &= Arrays.equals(unit, this.pps);
                        this.pps = unit;
                    } else {
                        keyFrame |= type == 5;
                        Rtmp.put(units, end - start, 4);
                        units.write(data, start, end - start);
                    }
                }
                start = i + 3;
                i += 2;
            }
            try {
                if (!this.videoHeaderSent) {
                    if (this.sps == null || this.pps == null) {
                        return;
                    }
                    ByteArrayOutputStream header = new ByteArrayOutputStream();
                    header.write(new byte[] { 0x17, 0, 0, 0, 0, 1, this.sps[1], this.sps[2], this.sps[3], (byte) 0xFF, (byte) 0xE1 });
                    Rtmp.put(header, this.sps.length, 2);
                    header.write(this.sps);
                    header.write(1);
                    Rtmp.put(header, this.pps.length, 2);
                    header.write(this.pps);
                    this.rtmp.send(5, Rtmp.VIDEO, this.streamId, timestamp, header.toByteArray());
                    this.videoHeaderSent = true;
                }
                if (units.size() > 0) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream(units.size() + 5);
                    frame.write(new byte[] { keyFrame ? (byte) 0x17 : 0x27, 1, 0, 0, 0 });
                    units.writeTo(frame);
                    this.rtmp.send(5, Rtmp.VIDEO, this.streamId, timestamp, frame.toByteArray());
                }
            } catch (IOException e) {
                this.rtmp.close();
            }
        }
    }
}
