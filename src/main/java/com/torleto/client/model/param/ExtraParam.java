package com.torleto.client.model.param;

import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.location.SearchPoi;

/**
 * Chat session info with an index, a hint and an optional location; hint starts as "", not null.
 */
public class ExtraParam extends ChatSessionInfo {
    public int index = 0;
    public String hint = "";
    public SearchPoi location = null;
}
