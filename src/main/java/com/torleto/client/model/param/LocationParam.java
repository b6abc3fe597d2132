/*
 * A plain bean whose private fields sit behind getters and setters: latitude, city and district,
 * followed by a withdrawal amount, fund password and remark. Nothing is validated or derived. Each
 * setter stores its argument unchanged, null included, and each getter returns it as stored.
 */
package com.torleto.client.model.param;

public class LocationParam {
    private double latitude;
    private String city;
    private String district;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    //提现金额
    private double amount;
    //资金密码
    private String password;
    //备注
    private String remark;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
