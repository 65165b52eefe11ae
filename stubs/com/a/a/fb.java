package com.a.a;

import java.io.IOException;

/**
 * Stand-in for the message library's exception: bytes that do not parse as the expected message.
 */
public class fb extends IOException {
    public fb(String message) {
        super(message);
    }
}
