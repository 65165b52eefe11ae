package com.welvaren.push.proto;

import com.google.protobuf.ByteString;

/**
 * Builds a PushMessage; a key or value left unset is empty.
 */
public class PushMessageBuilder {
    /**
     * Empty by default, so writeTo always has text to write for an unset key or value.
     */
    private ByteString key = ByteString.EMPTY;
    private ByteString value = ByteString.EMPTY;

    public PushMessageBuilder setKey(ByteString key) {
        this.key = key;
        return this;
    }

    public PushMessageBuilder setValue(ByteString value) {
        this.value = value;
        return this;
    }

    public PushMessage build() {
        return new PushMessage(key, value);
    }
}
