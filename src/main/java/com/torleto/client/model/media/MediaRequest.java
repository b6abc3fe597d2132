/*
 * A SessionParam that adds a flag for forcing a fresh load of media.
 */
package com.torleto.client.model.media;

import com.torleto.client.model.param.SessionParam;

public class MediaRequest extends SessionParam {
    public boolean forceRefresh = false;
}
