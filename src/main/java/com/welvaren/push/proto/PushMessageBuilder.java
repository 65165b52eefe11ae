package com.welvaren.push.proto;

import com.bytekit.text.ByteStrings;

/**
 * Builds a PushMessage; a key or value left unset is empty.
 */
public class PushMessageBuilder {
    private ByteStrings key = ByteStrings.fromString("");
    private ByteStrings value = ByteStrings.fromString("");

    public PushMessageBuilder setKey(ByteStrings key) {
        this.key = key;
        return this;
    }

    public PushMessageBuilder setValue(ByteStrings value) {
        this.value = value;
        return this;
    }

    public PushMessage build() {
        return new PushMessage(key, value);
    }
}
