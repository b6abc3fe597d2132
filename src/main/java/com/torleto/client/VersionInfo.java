package com.torleto.client;

/**
 * 客户端版本号: 主版本为渠道产品号, 次版本为其修订号.
 */
public class VersionInfo {
    public int major;
    public int minor;
}
