/*
 * Carries a notice and, in the same class, the fields of a VIP privilege entry. The class has no
 * methods, so callers read and write the defaulted fields directly.
 */
package com.torleto.client.model.asset;

public class Notice {
	public long id;
	public String title = "";
	public String content = null;
	public String link = null;
	public boolean read = false;
	public String createdAt = "";
	public int category = 0;
	public int status = 0;

	//VIP 特权：图标、标签、等级、是否新特权
	public String icoUrl = "";
	public String tag = "";
	public int vipGrade = 1;
	public boolean isNew = false;
	//本地图标资源，大于 0 时代替 icoUrl
	public int iconRes = 0;
}
