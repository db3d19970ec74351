/*
 * Launcher activity whose only work is startup: it gives the application context to the
 * notification, database, clipboard and app-launch helpers, then loads coupon configuration,
 * starts the background waker and runs the daily Taobao clipboard check.
 */
package com.example.tiger.zt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.example.tiger.zt.coupon.ClipboardMng;
import com.example.tiger.zt.coupon.CouponConfigureMng;
import com.example.tiger.zt.coupon.DBOperatorMng;
import com.example.tiger.zt.coupon.LuckMoneyWaker;
import com.example.tiger.zt.coupon.NotifyMng;
import com.example.tiger.zt.coupon.StartAppMng;

public class MainActivity extends Activity {

    public static final String TAG = "zt";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ClipboardMng and StartAppMng keep this context in static fields, so the application
        // context is passed rather than the activity.
        Context context = getApplicationContext();
        NotifyMng.init(context);
        DBOperatorMng.Singleton().init(context);
        ClipboardMng.init(context);
        StartAppMng.init(context);

        // Comes after the init calls above; DBOperatorMngTest shows this init reading stored
        // tokens and posting notifications, which needs the database and NotifyMng set up.
        CouponConfigureMng.Singleton().init();
        LuckMoneyWaker.Singleton().start();
        CouponConfigureMng.TabaoLuckMoneyCheck(this);
    }
}
