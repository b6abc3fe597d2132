/*
 * Plain holder for an order result: its ids and text, the total amount, what the red packet
 * credited, and two labelled buttons with their links.
 */
package com.torleto.client.model.classify;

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

    //红包到账的收益、聊币、积分
    public double income;
    public int coins;
    public int points;

    //打开后左右按钮的文字与链接
    public String leftButtonText;
    public String leftLink;
    public String rightButtonText;
    public String rightLink;
}
