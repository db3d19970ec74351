/*
 * Posts two plain notifications through NotifyMng and checks the first one's small icon and that
 * its content intent targets MainActivity. It then cancels one notification by id and the rest all
 * at once.
 */
package com.example.tiger.zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.example.tiger.zt.coupon.NotifyMng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A plain notification with the app's icon that opens MainActivity, and its cancelling. */
@RunWith(RobolectricTestRunner.class)
public class NotifyMngTest {

    @Test
    public void plainNotificationOpensMainActivityAndIsCancelled() {
        NotifyMng.init(RuntimeEnvironment.getApplication());

        assertTrue(NotifyMng.doNotify("title", "content", "ticker"));
        assertTrue(NotifyMng.doNotify("second", "content", "ticker"));

        Notification notification = StandIn.notifications().get(0);
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelling id 0 must remove the first notification, "title", and leave "second".
        NotifyMng.CancelNotify(0);
        assertEquals("[second]", StandIn.notificationTitles().toString());
        NotifyMng.CancelAllNotify();
        assertTrue(StandIn.notifications().isEmpty());
    }
}
