// Stand-in for a phone maker's push SDK (not served by any registry): a plain type with only the members this
// app calls. The maker's push service does not exist here, so nothing ever sends one.
package com.meizu.cloud.pushsdk.platform.message;

/** A Meizu status report; the app only receives it as a parameter. */
public class SubAliasStatus {
}
