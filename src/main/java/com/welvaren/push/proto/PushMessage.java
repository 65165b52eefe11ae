package com.welvaren.push.proto;

import com.bytekit.text.ByteStrings;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A key and a value, as the protocol's extras and config entries carry them.
 */
public class PushMessage {
    private final ByteStrings key;
    private final ByteStrings value;

    PushMessage(ByteStrings key, ByteStrings value) {
        this.key = key;
        this.value = value;
    }

    public static PushMessageBuilder newBuilder() {
        return new PushMessageBuilder();
    }

    public ByteStrings getKey() {
        return key;
    }

    public ByteStrings getValue() {
        return value;
    }

    void writeTo(DataOutputStream out) throws IOException {
        Wire.writeString(out, key.asText());
        Wire.writeString(out, value.asText());
    }

    static PushMessage readFrom(DataInputStream in) throws IOException {
        ByteStrings key = ByteStrings.fromString(Wire.readString(in));
        return new PushMessage(key, ByteStrings.fromString(Wire.readString(in)));
    }
}
