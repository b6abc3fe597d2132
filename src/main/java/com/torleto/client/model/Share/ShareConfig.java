/*
 * Holds what to share: the title, link, text, image, QR link and mini path, plus the target
 * channel and an enabled flag. The type starts as boardPanel and can be set directly or from a
 * channel string through parseType.
 */
package com.torleto.client.model.Share;

public class ShareConfig
{
    private String title;
    private String url;
    private String content;
    private String imageUrl;
    private String qrUrl;
    private String miniPath;
    /**
     * Stays boardPanel unless setType or a recognised parseType string changes it.
     */
    private ShareTypeModel type = ShareTypeModel.boardPanel;
    /**
     * Starts at 0 and can be read through getCount; no setter for it appears here.
     */
    private int count = 0;
    private boolean enabled = false;

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public String getQrUrl()
    {
        return qrUrl;
    }

    public void setQrUrl(String qrUrl)
    {
        this.qrUrl = qrUrl;
    }

    public String getMiniPath()
    {
        return miniPath;
    }

    public void setMiniPath(String miniPath)
    {
        this.miniPath = miniPath;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public int getCount()
    {
        return count;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return this.enabled;
    }

    public ShareTypeModel getType()
    {
        return type;
    }

    public void setType(ShareTypeModel type)
    {
        this.type = type;
    }

    /**
     * Matches exact lowercase keys: for example, "wxuser" gives weixinFirnd and "wxmms" gives
     * weixinCircle. An unknown string keeps the current type rather than setting unknow. A null
     * shareType throws a NullPointerException, because a switch on a String dereferences it.
     */
    public void parseType(String shareType)
    {
        switch (shareType)
        {
            case "app":
                this.type = ShareTypeModel.app;
                break;
            case "sms":
                this.type = ShareTypeModel.sms;
                break;
            case "wxuser":
                this.type = ShareTypeModel.weixinFirnd;
                break;
            case "wxmms":
                this.type = ShareTypeModel.weixinCircle;
                break;
            case "qq":
                this.type = ShareTypeModel.qq;
                break;
            case "qqzone":
                this.type = ShareTypeModel.qqzone;
                break;
            case "weibo":
                this.type = ShareTypeModel.weibo;
                break;
        }
    }
}
