/*
 * Describes a shop item, with its id, texts, sale flag, price, stock and sales. It also records
 * the state of a service already opened, all as public fields added to the inherited CallSettings
 * fields.
 */
package com.torleto.client.model.asset;

import com.torleto.client.model.user.CallSettings;

public class Goods extends CallSettings {
    public long goodsId;
    public String title = "";
    public String description = null;
    public String imageUrl = null;

    public boolean onSale = false;

    public long price = 0;
    public long stock = 0;
    public long sales = 0;

    //已开通的服务：状态、跳转链接、按钮文字、开通/到期/服务器时间、是否自动续费
    public int status;
    public String link;
    public String btnName;
    public long openAt;
    public long expireAt;
    public long systemAt;
    public boolean autoRenew;
}
