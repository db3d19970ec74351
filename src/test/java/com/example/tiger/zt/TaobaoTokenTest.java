package com.example.tiger.zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.example.tiger.zt.coupon.CouponConfigureMng;
import com.example.tiger.zt.coupon.DBOperatorMng;
import com.example.tiger.zt.coupon.LuckMoneyInformation;
import com.example.tiger.zt.coupon.NotifyMng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A live Taobao token is stored, saved to coupon.cfg, notified once and marked shown; on a
 * later day a new token is notified again, when its start comes.
 */
@RunWith(RobolectricTestRunner.class)
public class TaobaoTokenTest {

    @Test
    public void tokenIsNotifiedOnceADayWhenItStarts() throws Exception {
        StandIn.clearRecordFiles();
        StandIn.serve("taobao TB7 " + (StandIn.now() - 60), "taobao TB8 " + (StandIn.now() - 30));
        Context context = RuntimeEnvironment.getApplication();
        NotifyMng.init(context);
        DBOperatorMng.Singleton().init(context);

        CouponConfigureMng.Singleton().triggerRequestTaobaoCoupon();
        StandIn.drain();

        assertEquals("[淘口令]", StandIn.notificationTitles().toString());
        assertEquals("TB7", CouponConfigureMng.couponFromFile());
        LuckMoneyInformation shown = new LuckMoneyInformation();
        shown.token = "TB7";
        shown.type = 1;
        assertTrue(DBOperatorMng.Singleton().hasBeenShow(shown));

        CouponConfigureMng.Singleton().triggerRequestTaobaoCoupon();
        StandIn.drain();
        assertEquals(1, StandIn.notifications().size());

        // Without init() no day is recorded yet, so overDay() starts a new day, as the waker does.
        CouponConfigureMng.Singleton().overDay();
        StandIn.serve("taobao TB9 " + (StandIn.now() + 2));
        CouponConfigureMng.Singleton().triggerRequestTaobaoCoupon();
        StandIn.drain();
        assertEquals(1, StandIn.notifications().size());
        StandIn.waitFor(() -> StandIn.notifications().size() == 2);
    }
}
