/*
 * Adds nothing to SessionCache; subclasses inherit its database helpers through it.
 */
package com.torleto.client.storage;

import com.torleto.platform.libs.SessionCache;

public class TableDao extends SessionCache {
}
