/*
 * Holds a client request and converts it to and from bytes through Wire. The order is command,
 * version, client version, app uid, then a count and that many extras. Packets are made by
 * PacketBuilder or parseFrom, since the constructor is package-private.
 */
package com.welvaren.push.proto;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

/**
 * A client's request to the push server: a login (CMD_GET_MESSAGE with the app uid) or a
 * heartbeat.
 */
public class Packet {
    private final CmdType cmd;
    private final int version;
    private final String clientVersion;
    private final String appUid;
    private final List<PushMessage> extras;

    Packet(CmdType cmd, int version, String clientVersion, String appUid, List<PushMessage> extras) {
        this.cmd = cmd;
        this.version = version;
        this.clientVersion = clientVersion;
        this.appUid = appUid;
        this.extras = extras;
    }

    public static PacketBuilder newBuilder() {
        return new PacketBuilder();
    }

    public static Packet parseFrom(byte[] data) throws InvalidProtocolBufferException {
        // Fields are read in the order that toByteArray writes them, so a change to one must be
        // made in both.
        return Wire.decode(data, in -> {
            CmdType cmd = Wire.readCmd(in);
            int version = in.readInt();
            String clientVersion = Wire.readString(in);
            String appUid = Wire.readString(in);
            int count = in.readInt();
            List<PushMessage> extras = new ArrayList<PushMessage>();
            for (int i = 0; i < count; i++) {
                extras.add(PushMessage.readFrom(in));
            }
            return new Packet(cmd, version, clientVersion, appUid, extras);
        });
    }

    public CmdType getCmd() {
        return cmd;
    }

    public String getAppUid() {
        return appUid;
    }

    public byte[] toByteArray() {
        return Wire.encode(out -> {
            Wire.writeCmd(out, cmd);
            out.writeInt(version);
            Wire.writeString(out, clientVersion);
            Wire.writeString(out, appUid);
            // The count comes first so parseFrom knows how many extras to read; an empty list
            // writes a zero.
            out.writeInt(extras.size());
            for (PushMessage extra : extras) {
                extra.writeTo(out);
            }
        });
    }
}
