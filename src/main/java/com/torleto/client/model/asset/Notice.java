package com.torleto.client.model.asset;

/**
 * content and link start null, while title and createdAt start as "".
 */
public class Notice {
	public long id;
	public String title = "";
	public String content = null;
	public String link = null;
	public boolean read = false;
	public String createdAt = "";
	public int category = 0;
	public int status = 0;
}
