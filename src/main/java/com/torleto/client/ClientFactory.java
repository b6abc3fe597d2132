/*
 * Version info preset on construction to major 1000, minor 1.
 */
package com.torleto.client;

/**
 * 本客户端的版本信息.
 */
public class ClientFactory extends VersionInfo {
    public ClientFactory() {
        major = 1000;
        minor = 1;
    }
}
