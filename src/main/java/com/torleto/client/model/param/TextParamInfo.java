/*
 * Session parameters with a status, title and link, each with a getter and a setter, plus identity
 * verification fields.
 */
package com.torleto.client.model.param;

public class TextParamInfo extends SessionParam
{
    public int status;
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
	
    public String title;
    public String getTitle() {
		return title;
	}
    public void setTitle(String title) {
		this.title = title;
	}
    
    public String link;
    public String getLink() {
		return link;
	}
    public void setLink(String link) {
		this.link = link;
	}
	

    //身份认证资料
    public String fullName;
    public String idCard;
}
