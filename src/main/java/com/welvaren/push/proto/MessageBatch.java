/*
 * Holds a decoded answer from the push server and converts it to and from bytes through Wire. The
 * order is a command byte, then a message count and each message's text, then a flag telling
 * whether config entries follow, then their count and the entries.
 */
package com.welvaren.push.proto;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * The push server's answer: a command, its messages, and config entries when it has any.
 */
public class MessageBatch {
    private final CmdType command;
    private final List<Message> messages;
    private final List<PushMessage> config;

    /** A null config is a batch without one. */
    public MessageBatch(CmdType command, List<Message> messages, List<PushMessage> config) {
        this.command = command;
        this.messages = messages;
        this.config = config;
    }

    public static MessageBatch parseFrom(byte[] data) throws InvalidProtocolBufferException {
        // Reads in the same order that toByteArray writes; Wire.decode fails the whole parse on
        // short or extra bytes.
        return Wire.decode(data, in -> {
            CmdType command = Wire.readCmd(in);
            int count = in.readInt();
            List<Message> messages = new ArrayList<Message>();
            for (int i = 0; i < count; i++) {
                messages.add(new Message(Wire.readString(in)));
            }
            List<PushMessage> config = null;
            // False means no config at all, which hasConfig reports; true with a zero count gives
            // an empty list.
            if (in.readBoolean()) {
                config = new ArrayList<PushMessage>();
                for (int i = in.readInt(); i > 0; i--) {
                    config.add(PushMessage.readFrom(in));
                }
            }
            return new MessageBatch(command, messages, config);
        });
    }

    public CmdType getCommand() {
        return command;
    }

    public int getMessageCount() {
        return messages.size();
    }

    public Message getMessage(int index) {
        return messages.get(index);
    }

    public boolean hasConfig() {
        return config != null;
    }

    public List<PushMessage> getConfig() {
        // Returns a new empty list when there is no config, so callers need no null check, but
        // adding to that list doesn't change the batch.
        return config == null ? new ArrayList<PushMessage>() : config;
    }

    public byte[] toByteArray() {
        return Wire.encode(out -> {
            Wire.writeCmd(out, command);
            out.writeInt(messages.size());
            for (Message message : messages) {
                Wire.writeString(out, message.getContent());
            }
            // The flag lets a batch with an empty config be told apart from one without any.
            out.writeBoolean(config != null);
            if (config != null) {
                out.writeInt(config.size());
                for (PushMessage entry : config) {
                    entry.writeTo(out);
                }
            }
        });
    }
}
