/*
 * One spending-record entry: a type code, amount, count, the counterpart user and an intimacy
 * update time.
 */
package com.torleto.client.model.cp;

import com.torleto.client.model.user.UserDetail;

//“我的”-“CP”-“支出记录” 详情
public class MoneyRecord {
    public int type;
    public double amount;
    //数量
    public int count;
    //对象
    public UserDetail target;

    //亲密度更新时间
    public int intimacyAt;
}
