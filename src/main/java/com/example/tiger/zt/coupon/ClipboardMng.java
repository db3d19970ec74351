/*
 * Copies text to the system clipboard as a plain-text clip labelled "coupon", using a context kept
 * from the first init call.
 */
package com.example.tiger.zt.coupon;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardMng {

    private static Context context = null;

    public static void init(Context context) {
        synchronized (ClipboardMng.class) {
            // The first non-null context wins; later init calls with another context are ignored.
            if (null == ClipboardMng.context) ClipboardMng.context = context;
        }
    }

    /**
     * Uses the stored context, so init must have run first, otherwise getSystemService is called
     * on null.
     */
    public static void copyToClipboard(String content) {
        copyToClipboard(context, content);
    }

    public static void copyToClipboard(Context context, String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("coupon", content));
    }
}
