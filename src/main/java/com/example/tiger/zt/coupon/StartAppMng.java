/*
 * Opens the Taobao or Alipay app by asking the package manager for its launch intent, using a
 * context kept from the first init call; if there is no launch intent it only logs an error.
 */
package com.example.tiger.zt.coupon;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.tiger.zt.MainActivity;

public class StartAppMng {

    private static final String TAOBAO_PACKAGE = "com.taobao.taobao";
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";

    private static Context context = null;

    public static void init(Context context) {
        synchronized (StartAppMng.class) {
            // The first non-null context wins; later init calls are ignored.
            if (null == StartAppMng.context) StartAppMng.context = context;
        }
    }

    public static void startTaobao() {
        startApp(TAOBAO_PACKAGE);
    }

    public static void startAlipay() {
        startApp(ALIPAY_PACKAGE);
    }

    private static void startApp(String packageName) {
        // Null when the package is absent or has no launcher activity; the check below logs that
        // case and returns instead of failing.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (null == intent) {
            Log.e(MainActivity.TAG, "startApp: " + packageName + " is not installed.");
            return;
        }
        // MainActivity passes the application context, and starting an activity from a context
        // that is not an activity requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
