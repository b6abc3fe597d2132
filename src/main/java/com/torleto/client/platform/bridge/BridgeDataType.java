package com.torleto.client.platform.bridge;

/**
 * The kinds of work that BridgeClient hands to its handler thread; the code is the Message.what.
 */
public enum BridgeDataType {
    NONE(0),
    SERVER_ORDER(1),
    SERVER_ORDER_STATE(2),
    SERVER_ORDER_LIST(3),
    SERVER_USER_ORDER(4),
    SERVER_USER_ORDER_OK(5),
    SERVER_USER_ORDER_STATE(6),
    SERVER_ORDER_REVOKE(7),
    USER_LOGIN_STATUS_UPLOAD(8),
    USER_EXIT_STATUS_RECORD(9);

    private final int code;

    BridgeDataType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** An unknown code gives NONE. */
    public static BridgeDataType valueOfDefault(int code) {
        for (BridgeDataType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return NONE;
    }
}
