/*
 * Launches MainActivity through Robolectric with tokens served from stubs/tickets.txt. It then
 * checks that the record and TB coupon files exist and that a 淘口令 notification eventually appears.
 */
package com.example.tiger.zt;

import static org.junit.Assert.assertTrue;

import com.example.tiger.zt.coupon.CouponConfigureMng;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Android launches MainActivity; the waker's first request ends in a notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startFetchesTokensAndNotifies() throws Exception {
        // Clearing the record files first means their existence afterwards proves the activity's
        // start created them.
        StandIn.clearRecordFiles();
        StandIn.serve(Paths.get("stubs/tickets.txt"));

        Robolectric.buildActivity(MainActivity.class).setup();

        assertTrue(new File(CouponConfigureMng.RECORD_PATH).exists());
        assertTrue(new File(CouponConfigureMng.TB_COUPON_PATH).exists());
        StandIn.waitFor(() -> StandIn.notificationTitles().contains("淘口令"));
    }
}
