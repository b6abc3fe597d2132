package com.torleto.client.model.classify;

/**
 * amount is a long, so fractional amounts cannot be stored.
 */
public class OrderInfo
{
    // 订单ID
    public long orderId;

    // 订单标识
    public String orderSign;

    //标题
    public String title;

    //描述
    public String description;

    // 总金额
    public long amount;
}
