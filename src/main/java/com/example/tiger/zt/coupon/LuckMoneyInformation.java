package com.example.tiger.zt.coupon;

public class LuckMoneyInformation {
    public String token;
    public int    type;   // 1 淘宝, 2 支付宝
    public long   st;     // 开抢时间(Unix 秒)
}
