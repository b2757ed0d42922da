package com.pedro.library.util.streamclient;

import com.pedro.common.ConnectChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the camera library's RTMP client (the library is served by no registry here). It publishes for
 * real, off the caller's thread: TCP connect, the RTMP handshake, connect, createStream, publish and, once the
 * server answers NetStream.Publish.Start, @setDataFrame/onMetaData. No media frames: there is no camera here.
 */
public class RtmpStreamClient {
    /**
     * Only plain rtmp URLs without credentials match, and onAuthError and onAuthSuccess are never
     * called; the library also takes rtmps and user:password URLs.
     */
    private static final Pattern URL = Pattern.compile("rtmp://([^/:]+)(?::(\\d+))?/([^/]+)/(.+)");
    private static final int OUT_CHUNK_SIZE = 4096;

    private final ConnectChecker connectChecker;
    private long socketTimeout = 5000;
    private boolean checkServerAlive = true;

    private volatile Socket socket;
    private volatile boolean live;
    private volatile boolean stopped;
    private DataInputStream in;
    private DataOutputStream out;
    private final Map<Integer, Chunk> chunks = new HashMap<>();
    private int inChunkSize;
    private int messageType;

    private static final class Chunk {
        int length;
        int type;
        boolean extendedTimestamp;
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
    }

    public RtmpStreamClient(ConnectChecker connectChecker) {
        this.connectChecker = connectChecker;
    }

    public void setSocketTimeout(long socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Stored but never read in this stub; the library uses it to check that the server is still
     * reachable while streaming.
     */
    public void setCheckServerAlive(boolean checkServerAlive) {
        this.checkServerAlive = checkServerAlive;
    }

    public void start(String url, Map<String, Object> metadata) {
        stopped = false;
        new Thread(() -> publish(url, metadata), "rtmp-publish").start();
    }

    /** Closes the connection; a live stream reports onDisconnect. */
    public void stop() {
        stopped = true;
        Socket s = socket;
        if (s != null) {
            try { s.close(); } catch (IOException ignored) { }
        }
        if (live) {
            live = false;
            connectChecker.onDisconnect();
        }
    }

    private void publish(String url, Map<String, Object> metadata) {
        connectChecker.onConnectionStarted(url);
        try {
            Matcher m = URL.matcher(url);
            if (!m.matches()) throw new IOException("invalid RTMP url: " + url);
            String host = m.group(1);
            int port = m.group(2) == null ? 1935 : Integer.parseInt(m.group(2));
            int timeout = (int) Math.min(socketTimeout, Integer.MAX_VALUE);
            Socket s = new Socket();
            socket = s;
            if (stopped) return;
            s.connect(new InetSocketAddress(host, port), timeout);
            s.setSoTimeout(timeout);
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            chunks.clear();
            inChunkSize = 128;
            handshake();

            send(2, 1, 0, java.nio.ByteBuffer.allocate(4).putInt(OUT_CHUNK_SIZE).array());
            Map<String, Object> app = new LinkedHashMap<>();
            app.put("app", m.group(3));
            app.put("type", "nonprivate");
            app.put("flashVer", "FMLE/3.0");
            app.put("tcUrl", "rtmp://" + host + ":" + port + "/" + m.group(3));
            send(3, 20, 0, amf("connect", 1, app));
            awaitResult(1);
            send(3, 20, 0, amf("createStream", 2, null));
            int streamId = ((Number) awaitResult(2).get(3)).intValue();
            send(4, 20, streamId, amf("publish", 3, null, m.group(4), "live"));
            Map<?, ?> status;
            do {
                status = (Map<?, ?>) awaitCommand("onStatus").get(3);
            } while (!"NetStream.Publish.Start".equals(status.get("code")) && !"error".equals(status.get("level")));
            if ("error".equals(status.get("level"))) throw new IOException(describe(status));

            live = true;
            connectChecker.onConnectionSuccess();
            send(4, 18, streamId, amf("@setDataFrame", "onMetaData", metadata));
            while (true) awaitCommand(null);
        } catch (Exception e) {
            if (stopped) return;
            if (live) {
                live = false;
                connectChecker.onDisconnect();
            } else {
                connectChecker.onConnectionFailed(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        } finally {
            try { socket.close(); } catch (Exception ignored) { }
        }
    }

    /** Simple handshake: C0 C1, then S0 S1 answered by C2 echoing S1, then S2. */
    private void handshake() throws IOException {
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        for (int i = 0; i < 8; i++) c1[i] = 0;
        out.write(3);
        out.write(c1);
        out.flush();
        if (in.readUnsignedByte() != 3) throw new IOException("unsupported RTMP version");
        byte[] s1 = new byte[1536];
        in.readFully(s1);
        out.write(s1);
        out.flush();
        in.readFully(new byte[1536]);
    }

    private List<Object> awaitResult(int transaction) throws IOException {
        while (true) {
            List<Object> command = awaitCommand(null);
            if (!(command.size() > 1 && command.get(1) instanceof Number
                    && ((Number) command.get(1)).intValue() == transaction)) continue;
            if ("_result".equals(command.get(0)) && command.size() > 3) return command;
            throw new IOException(command.size() > 3 && command.get(3) instanceof Map
                ? describe((Map<?, ?>) command.get(3)) : String.valueOf(command.get(0)));
        }
    }

    /** Reads messages, answering pings, until an AMF0 command arrives (named {@code name} if given). */
    private List<Object> awaitCommand(String name) throws IOException {
        while (true) {
            byte[] body = readMessage();
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(body));
            if (messageType == 1) {
                inChunkSize = d.readInt() & 0x7fffffff;
            } else if (messageType == 4 && d.readUnsignedShort() == 6) {
                byte[] pong = body.clone();
                pong[1] = 7;
                send(2, 4, 0, pong);
            } else if (messageType == 20) {
                List<Object> values = new ArrayList<>();
                while (d.available() > 0) values.add(readValue(d));
                if (name == null || name.equals(values.get(0))) return values;
            }
        }
    }

    /** Reads chunks until one message is whole; its type is left in messageType. */
    private byte[] readMessage() throws IOException {
        while (true) {
            int b = in.read();
            if (b < 0) throw new EOFException("connection closed by server");
            int fmt = b >>> 6;
            int csid = b & 0x3f;
            if (csid == 0) csid = 64 + in.readUnsignedByte();
            else if (csid == 1) csid = 64 + in.readUnsignedByte() + 256 * in.readUnsignedByte();
            Chunk c = chunks.computeIfAbsent(csid, k -> new Chunk());
            if (fmt < 3) {
                int timestamp = read24();
                if (fmt < 2) {
                    c.length = read24();
                    c.type = in.readUnsignedByte();
                }
                if (fmt == 0) in.readInt();
                c.extendedTimestamp = timestamp == 0xffffff;
            }
            if (c.extendedTimestamp) in.readInt();
            byte[] part = new byte[Math.min(inChunkSize, c.length - c.body.size())];
            in.readFully(part);
            c.body.write(part);
            if (c.body.size() == c.length) {
                messageType = c.type;
                byte[] message = c.body.toByteArray();
                c.body.reset();
                return message;
            }
        }
    }

    private int read24() throws IOException {
        return (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
    }

    /** Writes one message with a type 0 chunk header, split into chunks of OUT_CHUNK_SIZE. */
    private void send(int csid, int type, int streamId, byte[] body) throws IOException {
        for (int offset = 0; offset == 0 || offset < body.length; offset += OUT_CHUNK_SIZE) {
            if (offset == 0) {
                out.write(csid);
                out.write(new byte[]{0, 0, 0, (byte) (body.length >> 16), (byte) (body.length >> 8),
                    (byte) body.length, (byte) type});
                out.writeInt(Integer.reverseBytes(streamId));
            } else {
                out.write(0xc0 | csid);
            }
            out.write(body, offset, Math.min(OUT_CHUNK_SIZE, body.length - offset));
        }
        out.flush();
    }

    private static byte[] amf(Object... values) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        for (Object v : values) writeValue(o, v);
        return bytes.toByteArray();
    }

    private static void writeValue(DataOutputStream o, Object v) throws IOException {
        if (v == null) {
            o.write(5);
        } else if (v instanceof Number) {
            o.write(0);
            o.writeDouble(((Number) v).doubleValue());
        } else if (v instanceof Boolean) {
            o.write(1);
            o.write((Boolean) v ? 1 : 0);
        } else if (v instanceof String) {
            o.write(2);
            writeString(o, (String) v);
        } else {
            o.write(3);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                writeString(o, String.valueOf(e.getKey()));
                writeValue(o, e.getValue());
            }
            o.write(new byte[]{0, 0, 9});
        }
    }

    private static void writeString(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }

    private static Object readValue(DataInputStream d) throws IOException {
        int type = d.readUnsignedByte();
        switch (type) {
            case 0: return d.readDouble();
            case 1: return d.readUnsignedByte() != 0;
            case 2: return readString(d, d.readUnsignedShort());
            case 5: case 6: return null;
            case 3: {
                Map<String, Object> map = new LinkedHashMap<>();
                for (String key = readString(d, d.readUnsignedShort()); !key.isEmpty();
                        key = readString(d, d.readUnsignedShort())) {
                    map.put(key, readValue(d));
                }
                d.readUnsignedByte();
                return map;
            }
            default: throw new IOException("unsupported AMF0 type " + type);
        }
    }

    private static String readString(DataInputStream d, int length) throws IOException {
        byte[] b = new byte[length];
        d.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private static String describe(Map<?, ?> info) {
        return info.get("code") + ": " + info.get("description");
    }
}
