/*
 * Exercises the token store directly: repeated single and list inserts, a row moved to another day
 * through a raw database handle, and one row marked shown. CouponConfigureMng.init then runs, and
 * the test checks that the other-day row is gone and only today's unshown token is notified.
 */
package com.example.tiger.zt;

import static com.example.tiger.zt.coupon.NotifyMng.ALIPAY_FLAG;
import static com.example.tiger.zt.coupon.NotifyMng.TAOBAO_FLAG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.example.tiger.zt.coupon.CouponConfigureMng;
import com.example.tiger.zt.coupon.DBOperatorMng;
import com.example.tiger.zt.coupon.LuckMoneyInformation;
import com.example.tiger.zt.coupon.NotifyMng;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The token store's rules, and init handing today's stored tokens back to the manager. */
@RunWith(RobolectricTestRunner.class)
public class DBOperatorMngTest {

    private static LuckMoneyInformation token(String token, int type) {
        LuckMoneyInformation info = new LuckMoneyInformation();
        info.token = token;
        info.type = type;
        // st is set an hour ahead.
        info.st = StandIn.now() + 3600;
        return info;
    }

    @Test
    public void repeatsIgnoredOtherDaysClearedShownNotShownAgain() throws Exception {
        StandIn.clearRecordFiles();
        Context context = RuntimeEnvironment.getApplication();
        NotifyMng.init(context);
        DBOperatorMng store = DBOperatorMng.Singleton();
        store.init(context);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        assertTrue(store.addToken(token("A1", ALIPAY_FLAG)));
        assertFalse(store.addToken(token("A1", ALIPAY_FLAG)));
        // T1 is new, so the list form returns true even though A1 repeats; the identical list then
        // gives false.
        assertTrue(store.addToken(Arrays.asList(token("A1", ALIPAY_FLAG), token("T1", TAOBAO_FLAG))));
        assertFalse(store.addToken(Arrays.asList(token("A1", ALIPAY_FLAG), token("T1", TAOBAO_FLAG))));

        store.addToken(token("OLD", ALIPAY_FLAG));
        // Opens the same luckmoney.db the store uses, to date OLD as tomorrow; addToken cannot do
        // that, because it always writes today's day.
        try (SQLiteDatabase db = context.openOrCreateDatabase("luckmoney.db", 0, null)) {
            db.execSQL("UPDATE token SET day = ? WHERE token = ?", new Object[]{today + 1, "OLD"});
        }
        store.addToken(token("A2", ALIPAY_FLAG));
        store.markShowed(token("A2", ALIPAY_FLAG));

        CouponConfigureMng.Singleton().init();
        StandIn.drain();

        // A1 and A2 remain for today; OLD, dated another day, has been removed.
        assertEquals(2, store.getAlipayLuckMoney(today).size());
        // A2 was marked shown, so only A1 raises a notification.
        assertEquals("[支付宝红包 A1]", StandIn.notificationTitles().toString());
        assertEquals("T1", CouponConfigureMng.couponFromFile());
    }
}
