/*
 * Drives the notification tap end to end. The test installs launcher activities for the two token
 * apps, lets MainActivity post both notifications, then sends each notification's PendingIntent.
 * After each tap it checks the clipboard, the package started and the notifications left. A second
 * test checks that the stored TB token is copied only once a day.
 */
package com.example.tiger.zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.example.tiger.zt.coupon.CouponConfigureMng;
import com.example.tiger.zt.coupon.NotificationBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The notification tap, and the daily clipboard. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTapTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the first clip item; with nothing copied yet, getPrimaryClip gives null and this
        // throws.
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    /**
     * Registers the package with a MAIN/LAUNCHER activity, so a tap has an activity of that
     * package to start.
     */
    private void install(String packageName) {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /**
     * Sends the content intent of every notification with this title, then idles the main looper
     * so the resulting broadcast is handled before the asserts.
     */
    private void tap(String title) throws Exception {
        for (Notification notification : StandIn.notifications()) {
            if (title.equals(StandIn.title(notification))) {
                notification.contentIntent.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startedPackage() {
        // Each call consumes one recorded start, so a later null means nothing more was started.
        return shadowOf(app).getNextStartedActivity().getComponent().getPackageName();
    }

    @Test
    public void tapCopiesTokenAndOpensItsApp() throws Exception {
        StandIn.clearRecordFiles();
        StandIn.serve("taobao TB5 " + (StandIn.now() - 60), "zhifubao 5555 " + (StandIn.now() + 3600));
        install("com.taobao.taobao");
        install("com.eg.android.AlipayGphone");
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.waitFor(() -> StandIn.notifications().size() == 2);

        tap("淘口令");
        // The tapped 淘口令 notification is gone, while the ALIPAY one stays.
        assertEquals("[支付宝红包 5555]", StandIn.notificationTitles().toString());
        assertEquals("TB5", clipboard());
        assertEquals("com.taobao.taobao", startedPackage());
        // Pending work is drained first so that the day's done state is written before it is read.
        StandIn.drain();
        assertTrue(CouponConfigureMng.todayHasDone());

        tap("支付宝红包 5555");
        assertEquals(1, StandIn.notifications().size());
        assertEquals("5555", clipboard());
        assertEquals("com.eg.android.AlipayGphone", startedPackage());

        // A repeated broadcast for the already-used TB5 must neither copy nor start anything: the
        // clipboard keeps 5555 and no activity is recorded.
        app.sendBroadcast(new Intent(app, NotificationBroadcastReceiver.class).putExtra("coupon", "TB5"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5555", clipboard());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void storedTaobaoTokenIsCopiedOnceADay() {
        StandIn.clearRecordFiles();
        CouponConfigureMng.couponToFile("TB6");

        CouponConfigureMng.TabaoLuckMoneyCheck(app);
        assertEquals("TB6", clipboard());

        // A second check on the same day, with TB7 stored, leaves TB6 on the clipboard.
        CouponConfigureMng.couponToFile("TB7");
        CouponConfigureMng.TabaoLuckMoneyCheck(app);
        assertEquals("TB6", clipboard());
    }
}
