/*
 * Serves three ALIPAY tokens starting 60 s ago, 308 s ahead and an hour ahead, switches the delay
 * on, then checks which notifications appear. The past token is notified at once, the 308 s token
 * once its lead time arrives, and a repeated request adds nothing.
 */
package com.example.tiger.zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.tiger.zt.coupon.CouponConfigureMng;
import com.example.tiger.zt.coupon.DBOperatorMng;
import com.example.tiger.zt.coupon.NotifyMng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** With the delay on, an Alipay token is notified five minutes before its start, once. */
@RunWith(RobolectricTestRunner.class)
public class AlipayTokenTest {

    @Test
    public void delayedTokenIsNotifiedFiveMinutesAheadOnce() throws Exception {
        // With a five-minute lead, 308 s puts 2222's notice about 8 s after the first request, so
        // it is absent at first but reachable by waitFor. The hour-ahead 3333 stays out of reach.
        StandIn.serve("zhifubao 1111 " + (StandIn.now() - 60), "zhifubao 2222 " + (StandIn.now() + 308),
                "zhifubao 3333 " + (StandIn.now() + 3600));
        Context context = RuntimeEnvironment.getApplication();
        NotifyMng.init(context);
        DBOperatorMng.Singleton().init(context);
        CouponConfigureMng.Singleton().switchDelay(true);

        CouponConfigureMng.Singleton().triggerRequestAlipayCoupon();
        StandIn.drain();
        assertEquals("[支付宝红包 1111]", StandIn.notificationTitles().toString());

        StandIn.waitFor(() -> StandIn.notifications().size() == 2);
        assertTrue(StandIn.notificationTitles().contains("支付宝红包 2222"));

        // Requesting the same served tokens again must not raise a third notification.
        CouponConfigureMng.Singleton().triggerRequestAlipayCoupon();
        StandIn.drain();
        assertEquals(2, StandIn.notifications().size());
    }
}
