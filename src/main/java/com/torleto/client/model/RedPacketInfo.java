package com.torleto.client.model;

public class RedPacketInfo {
}
