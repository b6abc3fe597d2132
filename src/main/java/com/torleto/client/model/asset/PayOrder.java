package com.torleto.client.model.asset;

/**
 * 下单后交给支付 SDK 的参数，由 PaymentService.preparePayment 填充
 */
public class PayOrder {
    //订单号
    public long orderSn;
    //支付通道 2:支付宝 3:微信
    public int payGateway;
    //签名(支付宝的订单串或微信的签名)
    public String sign;
    //微信支付参数
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timestamp;
}
