/*
 * Holds a key and a value as ByteStrings and writes or reads them through Wire as two strings,
 * converting as UTF-8.
 */
package com.welvaren.push.proto;

import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key and a value, as the protocol's extras and config entries carry them.
 */
public class PushMessage {
    private final ByteString key;
    private final ByteString value;

    /**
     * Package-private; other code builds entries through PushMessageBuilder.
     */
    PushMessage(ByteString key, ByteString value) {
        this.key = key;
        this.value = value;
    }

    public static PushMessageBuilder newBuilder() {
        return new PushMessageBuilder();
    }

    public ByteString getKey() {
        return key;
    }

    public ByteString getValue() {
        return value;
    }

    void writeTo(DataOutputStream out) throws IOException {
        Wire.writeString(out, key.toStringUtf8());
        Wire.writeString(out, value.toStringUtf8());
    }

    /**
     * Throws on short input, and Wire.decode turns that into an InvalidProtocolBufferException for
     * the whole message.
     */
    static PushMessage readFrom(DataInputStream in) throws IOException {
        ByteString key = ByteString.copyFromUtf8(Wire.readString(in));
        return new PushMessage(key, ByteString.copyFromUtf8(Wire.readString(in)));
    }
}
