/*
 * Test helpers shared by the suites: starting a TicketServer on a free port and routing the app's
 * plain-HTTP requests to it through proxy properties, deleting CouponConfigureMng's record files,
 * waiting on TaskQueue or on a condition, and reading posted notifications from Robolectric's
 * NotificationManager shadow.
 */
package com.example.tiger.zt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.example.tiger.zt.coupon.CouponConfigureMng;
import com.example.tiger.zt.coupon.TaskQueue;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.TicketServer;

/** Test helpers: the ticket server stand-in behind the proxy setting, the app's queues and its notifications. */
final class StandIn {

    static void serve(String... lines) throws IOException {
        // Each call writes a new temp file, so every server keeps its own data.
        Path data = Files.createTempFile("tickets", ".txt");
        Files.write(data, Arrays.asList(lines));
        serve(data);
    }

    static void serve(Path data) throws IOException {
        // Port 0 lets the OS pick a free port; earlier servers keep running, but the proxy
        // properties below send new requests to this one.
        HttpServer server = TicketServer.start(0, data);
        // HttpURLConnection sends http URLs through http.proxyHost and http.proxyPort, so requests
        // for any host, such as ticket.service.example, reach this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * File.delete returns false for a file that does not exist, and that result is ignored, so
     * repeated calls do no harm.
     */
    static void clearRecordFiles() {
        new File(CouponConfigureMng.RECORD_PATH).delete();
        new File(CouponConfigureMng.TB_COUPON_PATH).delete();
    }

    /** Waits until the request queue, then the task queue, have run what they were handed before. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The marker goes on the request queue first; when it runs, every request queued before it
        // has finished, and it then queues countDown on the task queue behind earlier immediate
        // tasks. Delayed tasks that are not yet due are not waited for.
        TaskQueue.Singleton().addRequestTask(() -> TaskQueue.Singleton().addTask(done::countDown));
        // The test fails if the queues do not empty within 10 s.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks up to 400 times, 50 ms apart (about 20 s), then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<Notification> notifications() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    static List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : notifications()) {
            titles.add(title(notification));
        }
        return titles;
    }

    static long now() {
        // Unix seconds, the unit of LuckMoneyInformation.st and of the server's start times.
        return System.currentTimeMillis() / 1000;
    }
}
