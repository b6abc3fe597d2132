/*
 * Plain data for one recharge or VIP product. Numbers start at 0 and strings and lists at null
 * until set.
 */
package com.torleto.client.model.asset;

import java.util.List;

/**
 * 充值或 VIP 商品，由 ShopJsonParser.parseGoods 填充
 */
public class GoodsItem {
    public long id;
    public long goodsId;
    public String title;
    public String shortTitle;
    public String content;
    public String picUrl;
    public String background;
    public String bodySeo;
    public String titleSeo;
    //售价(元)
    public int salesMoney;
    //到账的金币
    public int money;
    //原价，大于 0 且与售价不同时划线显示
    public int originalPrice;
    public int vipGrade;
    //可用的支付通道
    public List<String> payGateways;
    //选卡类支付通道时的金额提示
    public String moneyTip;
    public List<String> commTags;
}
