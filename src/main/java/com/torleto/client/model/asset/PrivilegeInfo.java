/*
 * Holds only the peer's uid, which is 0 until the sender sets it.
 */
package com.torleto.client.model.asset;

/**
 * 聊天特权信息，发送前填入对方 uid
 */
public class PrivilegeInfo {
    public long uid;
}
