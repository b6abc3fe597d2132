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
    public int vipGrade;
    //可用的支付通道
    public List<String> payGateways;
    public List<String> commTags;
}
