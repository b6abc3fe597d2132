/*
 * Holds one amount record and a set of wallet balances as public fields, which callers fill and
 * read directly. Only toPlainString derives anything: it turns value into text without trailing
 * zeros.
 */
package com.torleto.client.model.asset;

public class AmountInfo {
    public int type = 1;
    public double cost = 0.0;
    public double value = 0.0;
    public double discount = 0.0;
    public long createdAt = 0;
    public long updatedAt = 0;
    public double rate = 0.0;
    public double tax = 0.0;
    public double fee = 0.0;
    public long seq = 0;
    public double rebate = 0.0d;

    /**
     * Formats value with String.valueOf, then strips trailing zeros and any point left dangling.
     * For example, 3.0 becomes "3." and then "3", while 2.50 arrives as "2.5" and stays that way.
     * Text with no point, such as NaN, is returned unchanged.
     */
    public String toPlainString() {
        String result = String.valueOf(value);
        if (result.indexOf(".") > 0) {
            result = result.replaceAll("0+?$", "");//去掉多余的0
            result = result.replaceAll("[.]$", "");//如最后一位是.则去掉
        }
        return result;
    }

    //钱包：状态、金币、冻结金币、余额、收益、冻结收益、税后收益、金豆、到期时间、增长
    public int status = 1;
    public double goldBean;
    public double frozenGoldBean;
    public double money;
    public double profitValue;
    public double frozenProfitMoney;
    public double taxProfitMoney;
    public int goldValue;
    public long goldBeanExpire;
    public long profitMoneyExpire;
    public double increases;
}
