package com.lanteza.gocoder.broadcast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * One RTMP connection: the plain handshake, messages split into and joined from chunks, the
 * protocol control messages, and AMF0 values. Either end of a connection can use it.
 */
final class Rtmp {

    /**
     * The message types used here
     */
    static final int AUDIO = 8;
    static final int VIDEO = 9;
    static final int DATA = 18;
    static final int COMMAND = 20;

    final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Map<Integer, Chunk> chunks = new HashMap<>();
    private int inChunkSize = 128;
    private int outChunkSize = 128;
    private long bytesRead = 0;
    private long bytesAcknowledged = 0;
    private long window = 0;

    /**
     * A message as read
     */
    static final class Message {
        int type;
        byte[] body;
    }

    /**
     * What is known of a chunk stream: the last header and the message being joined.
     */
    private static final class Chunk {
        int type;
        int length;
        boolean extended;
        ByteArrayOutputStream body;
    }

    Rtmp(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        this.out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * The plain handshake, the same at both ends: send version 3 and 1536 random bytes, read the
     * peer's, echo them back and read the peer's echo.
     */
    void handshake() throws IOException {
        byte[] mine = new byte[1537];
        new Random().nextBytes(mine);
        mine[0] = 3;
        for (int i = 1; i < 9; i++) {
            mine[i] = 0;
        }
        this.out.write(mine);
        this.out.flush();
        byte[] peer = readBytes(1537);
        this.out.write(peer, 1, 1536);
        this.out.flush();
        readBytes(1536);
    }

    void setChunkSize(int size) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        put(body, size, 4);
        send(2, 1, 0, 0, body.toByteArray());
        this.outChunkSize = size;
    }

    /**
     * Sends an AMF0 command message on chunk stream 3.
     */
    void command(int streamId, Object... values) throws IOException {
        send(3, COMMAND, streamId, 0, amf(values));
    }

    /**
     * Sends one message, its header in full (format 0) and the rest in chunks of the chunk size.
     * Audio and video are written from different threads, so one message is sent at a time.
     */
    synchronized void send(int chunkStream, int type, int streamId, long timestamp, byte[] body) throws IOException {
        boolean extended = timestamp >= 0xFFFFFF;
        ByteArrayOutputStream message = new ByteArrayOutputStream(body.length + 32);
        message.write(chunkStream);
        put(message, extended ? 0xFFFFFF : timestamp, 3);
        put(message, body.length, 3);
        message.write(type);
        put(message, Integer.reverseBytes(streamId), 4);
        for (int offset = 0; ; message.write(0xC0 | chunkStream)) {
            if (extended) {
                put(message, timestamp, 4);
            }
            int length = Math.min(this.outChunkSize, body.length - offset);
            message.write(body, offset, length);
            offset += length;
            if (offset >= body.length) {
                break;
            }
        }
        message.writeTo(this.out);
        this.out.flush();
    }

    /**
     * Reads the next message other than a protocol control one. Those are answered on the way:
     * the peer's chunk size is taken, its acknowledgement window is acknowledged, a ping request
     * gets a ping response.
     */
    Message read() throws IOException {
        while (true) {
            int first = readBytes(1)[0] & 0xFF;
            int id = first & 0x3F;
            if (id < 2) {
                id = (int) (64 + readInt(1) + (id == 1 ? 256 * readInt(1) : 0));
            }
            Chunk chunk = this.chunks.get(id);
            if (chunk == null) {
                chunk = new Chunk();
                this.chunks.put(id, chunk);
            }
            int format = first >> 6;
            if (format < 3) {
                long timestamp = readInt(3);
                if (format < 2) {
                    chunk.length = (int) readInt(3);
                    chunk.type = (int) readInt(1);
                }
                if (format == 0) {
                    // The message stream id, which nothing read needs
                    readInt(4);
                }
                chunk.extended = timestamp == 0xFFFFFF;
            }
            if (chunk.extended) {
                readInt(4);
            }
            if (chunk.body == null) {
                chunk.body = new ByteArrayOutputStream(chunk.length);
            }
            chunk.body.write(readBytes(Math.min(this.inChunkSize, chunk.length - chunk.body.size())));
            if (chunk.body.size() < chunk.length) {
                continue;
            }
            Message message = new Message();
            message.type = chunk.type;
            message.body = chunk.body.toByteArray();
            chunk.body = null;
            if (this.window > 0 && this.bytesRead - this.bytesAcknowledged >= this.window) {
                this.bytesAcknowledged = this.bytesRead;
                ByteArrayOutputStream ack = new ByteArrayOutputStream();
                put(ack, this.bytesRead, 4);
                send(2, 3, 0, 0, ack.toByteArray());
            }
            ByteBuffer body = ByteBuffer.wrap(message.body);
            if (message.type == 1) {
                this.inChunkSize = body.getInt() & 0x7FFFFFFF;
            } else if (message.type == 5) {
                this.window = body.getInt() & 0xFFFFFFFFL;
            } else if (message.type == 4 && body.getShort() == 6) {
                byte[] pong = message.body.clone();
                pong[1] = 7;
                send(2, 4, 0, 0, pong);
            } else if (message.type > 6) {
                return message;
            }
        }
    }

    void close() {
        try {
            this.socket.close();
        } catch (IOException e) {
            // Closed already
        }
    }

    private byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        for (int offset = 0; offset < count; ) {
            int read = this.in.read(bytes, offset, count - offset);
            if (read < 0) {
                throw new EOFException("The connection was closed");
            }
            offset += read;
        }
        this.bytesRead += count;
        return bytes;
    }

    private long readInt(int size) throws IOException {
        long value = 0;
        for (byte b : readBytes(size)) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /**
     * Writes the low bytes of a value, big-endian.
     */
    static void put(ByteArrayOutputStream out, long value, int size) {
        for (int shift = 8 * (size - 1); shift >= 0; shift -= 8) {
            out.write((int) (value >> shift));
        }
    }

    /**
     * Encodes values as AMF0: numbers, booleans, strings, dates, maps (as objects) and null.
     */
    static byte[] amf(Object... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object value : values) {
            writeValue(out, value);
        }
        return out.toByteArray();
    }

    private static void writeValue(ByteArrayOutputStream out, Object value) {
        if (value == null) {
            out.write(5);
        } else if (value instanceof Number) {
            out.write(0);
            put(out, Double.doubleToLongBits(((Number) value).doubleValue()), 8);
        } else if (value instanceof Boolean) {
            out.write(1);
            out.write((Boolean) value ? 1 : 0);
        } else if (value instanceof Map) {
            out.write(3);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                writeString(out, String.valueOf(entry.getKey()));
                writeValue(out, entry.getValue());
            }
            writeString(out, "");
            out.write(9);
        } else {
            out.write(2);
            writeString(out, value.toString());
        }
    }

    private static void writeString(ByteArrayOutputStream out, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        put(out, bytes.length, 2);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Decodes AMF0 values: numbers as Double, booleans, strings, dates, objects and ECMA arrays as
     * maps, null and undefined as null.
     */
    static List<Object> readAmf(byte[] data) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        List<Object> values = new ArrayList<>();
        while (buffer.hasRemaining()) {
            values.add(readValue(buffer));
        }
        return values;
    }

    private static Object readValue(ByteBuffer buffer) throws IOException {
        int type = buffer.get();
        switch (type) {
            case 0:
                return buffer.getDouble();
            case 1:
                return buffer.get() != 0;
            case 2:
                return readString(buffer);
            case 8:
                buffer.getInt();
                // An ECMA array is read as an object after its count
            case 3:
                Map<String, Object> map = new LinkedHashMap<>();
                for (String key = readString(buffer); !key.isEmpty(); key = readString(buffer)) {
                    map.put(key, readValue(buffer));
                }
                buffer.get();
                return map;
            case 5:
            case 6:
                return null;
            default:
                throw new IOException("Unexpected AMF0 type " + type);
        }
    }

    private static String readString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getShort() & 0xFFFF];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
