/*
 * Declares an empty marker interface with no methods or constants.
 */
package com.torleto.client.platform.p2pCall.bridge;

public interface CallBridgeMarker {
}
