package com.welvaren.push.proto;

/**
 * One pushed message; its content is the message's JSON text.
 */
public class Message {
    /**
     * Kept as text; parsing the JSON is left to whoever reads the batch.
     */
    private final String content;

    public Message(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
