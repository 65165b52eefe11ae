package com.welvaren.push.proto;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The binary form shared by the protocol's messages: a command as one byte, a number as four
 * bytes, a string as its length and its UTF-8 bytes, a list as its count and its items.
 */
final class Wire {

    interface Writer {
        void write(DataOutputStream out) throws IOException;
    }

    interface Reader<T> {
        T read(DataInputStream in) throws IOException;
    }

    private Wire() {
    }

    static byte[] encode(Writer writer) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writer.write(new DataOutputStream(bytes));
        } catch (IOException e) {
            // Writing to memory doesn't fail by itself; an error from the writer is rethrown
            // unchecked so callers need not catch it.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads one whole message: bytes that run short, are left over or hold no known command fail. */
    static <T> T decode(byte[] data, Reader<T> reader) throws InvalidProtocolBufferException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            T message = reader.read(in);
            // For a byte array stream, available() is exactly the unread count, so even one extra
            // byte fails.
            if (in.available() != 0) {
                throw new InvalidProtocolBufferException(in.available() + " bytes left over");
            }
            return message;
        } catch (InvalidProtocolBufferException e) {
            throw e;
        } catch (IOException e) {
            // Running short throws EOFException, an IOException, and is reported as truncated.
            throw new InvalidProtocolBufferException("truncated message: " + e);
        }
    }

    static void writeCmd(DataOutputStream out, CmdType cmd) throws IOException {
        // Only the low byte is written, so command values have to fit 0 to 255.
        out.writeByte(cmd.getValue());
    }

    static CmdType readCmd(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        CmdType cmd = CmdType.fromValue(value);
        if (cmd == null) {
            throw new InvalidProtocolBufferException("unknown command " + value);
        }
        return cmd;
    }

    static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The length counts UTF-8 bytes, not chars: "é" writes a length of 2.
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Checked against the bytes left before allocating, so a length such as 0x7f000000 fails
        // without making a huge array.
        if (length < 0 || length > in.available()) {
            throw new InvalidProtocolBufferException("bad string length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
