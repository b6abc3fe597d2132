package com.torleto.client.model.notice2;

public class Notice {
    /**
     * With these defaults, an unfilled Notice has empty text and level 0.
     */
    public String text = "";
    public int level = 0;
}
