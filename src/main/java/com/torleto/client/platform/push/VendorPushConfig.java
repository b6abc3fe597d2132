/*
 * An empty MixPushConfig subclass, filled in by PushManager.getVendorConfig.
 */
package com.torleto.client.platform.push;

import com.netease.nimlib.sdk.mixpush.MixPushConfig;

public class VendorPushConfig extends MixPushConfig {
}
