package com.bytekit.text;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the byte-string library: an immutable run of bytes made from text and read back as
 * text, both in UTF-8.
 */
public final class ByteStrings {
    private final byte[] bytes;

    private ByteStrings(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteStrings fromString(String text) {
        return new ByteStrings(text.getBytes(StandardCharsets.UTF_8));
    }

    public String asText() {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
