/*
 * Collects a Packet's fields through chained setters and builds it; the command defaults to
 * CMD_GET_MESSAGE and the version to zero.
 */
package com.welvaren.push.proto;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a Packet; a string left unset is empty.
 */
public class PacketBuilder {
    private CmdType cmd = CmdType.CMD_GET_MESSAGE;
    private int version;
    private String clientVersion = "";
    /**
     * Empty rather than null, since Wire.writeString calls getBytes on the value.
     */
    private String appUid = "";
    private final List<PushMessage> extras = new ArrayList<PushMessage>();

    public PacketBuilder setCmd(CmdType cmd) {
        this.cmd = cmd;
        return this;
    }

    public PacketBuilder setVersion(int version) {
        this.version = version;
        return this;
    }

    public PacketBuilder setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
        return this;
    }

    public PacketBuilder setAppUid(String appUid) {
        this.appUid = appUid;
        return this;
    }

    public PacketBuilder addExtra(PushMessage extra) {
        extras.add(extra);
        return this;
    }

    public Packet build() {
        // The extras list is copied, so a later addExtra on this builder doesn't change a Packet
        // already built.
        return new Packet(cmd, version, clientVersion, appUid, new ArrayList<PushMessage>(extras));
    }
}
