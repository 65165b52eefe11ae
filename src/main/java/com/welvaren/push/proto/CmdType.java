package com.welvaren.push.proto;

/**
 * Commands of the push protocol, with their values on the wire.
 */
public enum CmdType {
    CMD_GET_MESSAGE(0),
    CMD_HEART_BEAT(4);

    private final int value;

    CmdType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches the constants in turn; an unknown value gives null, which Wire.readCmd turns into a
     * parse error.
     */
    static CmdType fromValue(int value) {
        for (CmdType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
