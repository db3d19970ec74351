/*
 * Serves one TAOBAO token that started a minute ago and one ALIPAY token due in an hour. The test
 * starts LuckMoneyWaker and waits until both kinds have produced a notification.
 */
package com.example.tiger.zt;

import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;

import com.example.tiger.zt.coupon.DBOperatorMng;
import com.example.tiger.zt.coupon.LuckMoneyWaker;
import com.example.tiger.zt.coupon.NotifyMng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The waker's first wake requests both kinds of token and notifies each. */
@RunWith(RobolectricTestRunner.class)
public class LuckMoneyWakerTest {

    @Test
    public void firstWakeNotifiesTaobaoAndAlipayTokens() throws Exception {
        StandIn.serve("taobao TB1 " + (StandIn.now() - 60), "zhifubao 1234 " + (StandIn.now() + 3600));
        Context context = RuntimeEnvironment.getApplication();
        NotifyMng.init(context);
        DBOperatorMng.Singleton().init(context);

        LuckMoneyWaker.Singleton().start();

        StandIn.waitFor(() -> StandIn.notifications().size() == 2);
        assertTrue(StandIn.notificationTitles().contains("淘口令"));
        // Each notification's text must be either the fixed 发现新淘口令 or end with 开抢！ followed by the
        // served token 1234.
        for (Notification notification : StandIn.notifications()) {
            String text = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            assertTrue(text, text.equals("发现新淘口令") || text.endsWith("开抢！1234"));
        }
    }
}
