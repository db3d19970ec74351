package com.example.tiger.zt.coupon;

import android.os.SystemClock;

public class CouponCache {

    public String coupon;

    private long createTime = SystemClock.elapsedRealtime();

    /**
     * @param seconds 有效期(秒)
     * @return 创建后超过 seconds 秒时返回 true
     */
    public boolean isTimeout(long seconds) {
        return SystemClock.elapsedRealtime() - createTime > seconds * 1000;
    }
}
