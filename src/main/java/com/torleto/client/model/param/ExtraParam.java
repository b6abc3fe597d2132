/*
 * Adds an index, hint and optional location to a chat session. It also holds the submit step,
 * category id, and the hand-typed place and address used when no location object is set.
 */
package com.torleto.client.model.param;

import com.torleto.client.model.article.ChatSessionInfo;
import com.torleto.client.model.location.SearchPoi;

public class ExtraParam extends ChatSessionInfo {
    public int index = 0;
    public String hint = "";
    public SearchPoi location = null;

    //提交步骤 1:获取上传凭证 2:带媒体提交 3:纯文本提交
    public int type;
    //分类id
    public long cateId;
    //没有定位对象时手填的位置和地址
    public String locationText;
    public String addressText;
}
