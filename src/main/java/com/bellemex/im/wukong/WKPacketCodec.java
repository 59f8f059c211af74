package com.bellemex.im.wukong;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Framing of the long connection, shared by the client and any server speaking to it.
 *
 * <p>One packet = 1 byte type ({@link com.bellemex.im.wukong.message.type.WKMsgType}) + 4 byte
 * big-endian body length + the body, UTF-8 JSON. Bodies:</p>
 * <ul>
 *   <li>CONNECT {uid, token}</li>
 *   <li>CONNACK {code: 1 = success, else refused; reason: a WKConnectReason, e.g. ReasonAuthFail}</li>
 *   <li>SEND {clientSeq, clientMsgNo, channelId, channelType, payload}</li>
 *   <li>SENDACK {clientSeq, messageId, messageSeq, code: a WKSendMsgResult}</li>
 *   <li>RECEIVED {messageId, messageSeq, fromUid, channelId, channelType, timestamp (seconds), payload}
 *       or, for a command, {messageId, cmd, param: {...}}. A SEND reaches the channel's other members;
 *       for a direct message (channelType 1) their channelId is the sender's uid.</li>
 *   <li>REVACK {messageId, messageSeq}</li>
 *   <li>PING {} / PONG {}</li>
 *   <li>DISCONNECT {reason}</li>
 * </ul>
 * <p>Every payload is a text message's content as is (this app's text messages carry JSON envelopes),
 * so a server can store and serve it unchanged as message history.</p>
 */
public final class WKPacketCodec {

    /** Larger bodies are refused, so a broken stream cannot make the reader allocate wildly. */
    public static final int MAX_BODY_BYTES = 4 * 1024 * 1024;

    private WKPacketCodec() {
    }

    public static final class Packet {
        public final short type;
        public final JsonObject body;

        public Packet(short type, JsonObject body) {
            this.type = type;
            this.body = body;
        }
    }

    public static byte[] encode(short type, JsonObject body) {
        byte[] json = (body == null ? "{}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        byte[] out = new byte[5 + json.length];
        out[0] = (byte) type;
        out[1] = (byte) (json.length >>> 24);
        out[2] = (byte) (json.length >>> 16);
        out[3] = (byte) (json.length >>> 8);
        out[4] = (byte) json.length;
        System.arraycopy(json, 0, out, 5, json.length);
        return out;
    }

    /** Writes one packet in a single call; callers serialise writers on the same stream. */
    public static void write(OutputStream out, short type, JsonObject body) throws IOException {
        out.write(encode(type, body));
        out.flush();
    }

    /** Blocks for the next packet; returns null when the stream ends cleanly between packets. */
    public static Packet read(InputStream in) throws IOException {
        int type = in.read();
        if (type < 0) return null;
        DataInputStream data = new DataInputStream(in);
        int length;
        try {
            length = data.readInt();
        } catch (EOFException e) {
            throw new IOException("truncated packet header", e);
        }
        if (length < 0 || length > MAX_BODY_BYTES) throw new IOException("bad packet length " + length);
        byte[] json = new byte[length];
        data.readFully(json);
        String text = new String(json, StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        return new Packet((short) type, body);
    }
}
