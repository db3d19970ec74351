/*
 * Checks CouponConfigureMng against served ticket and shop lines. The tests cover looking up a
 * product coupon by URL, caching that coupon for 300 seconds, handing out a shop's coupons from a
 * fetched list, and a direct shop lookup. A request whose signature no longer matches its
 * parameters must be refused. The @Before method serves the same lines before each test.
 */
package com.example.tiger.zt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.example.tiger.zt.coupon.CouponConfigureMng;

import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Product and shop coupons from the ticket server, and the requests' signature. */
@RunWith(RobolectricTestRunner.class)
public class CouponServerTest {

    /**
     * The URL carries its own query string, so it must be encoded when sent as the url parameter.
     */
    private static final String PRODUCT = "https://item.example/p/7?id=7&from=app";

    private final CouponConfigureMng mng = CouponConfigureMng.Singleton();

    @Before
    public void serve() throws Exception {
        StandIn.serve("ticket " + PRODUCT + " CP7", "shop 虎店 S5 S10", "shop other S1");
    }

    @Test
    public void productCouponIsFetchedAndCachedFor300Seconds() {
        // An unknown URL yields null rather than an error.
        assertEquals("CP7", mng.getTobaoCouponFromServer(PRODUCT));
        assertNull(mng.getTobaoCouponFromServer("https://item.example/p/404"));

        mng.addCouponCache(PRODUCT, "CP7");
        // The entry must still be returned exactly 300 s after being added and be gone one second
        // later, so 300 s itself counts as fresh.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(300));
        assertEquals("CP7", mng.getTaobaoCoupon(PRODUCT));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        assertNull(mng.getTaobaoCoupon(PRODUCT));
    }

    @Test
    public void shopCouponsAreHandedOutInTurn() throws Exception {
        mng.triggerRequestShopCoupon();
        StandIn.drain();

        // A set is used because the order of the two handed-out coupons is not fixed; two calls
        // must cover both S5 and S10.
        Set<String> handed = new HashSet<>();
        handed.add(mng.getCouponByShopName("虎店"));
        handed.add(mng.getCouponByShopName("虎店"));
        assertEquals(Set.of("S5", "S10"), handed);
        assertNull(mng.getCouponByShopName("nobody"));
    }

    @Test
    public void shopCouponByNameFromServer() {
        // The direct lookup must return S5, the first coupon served for 虎店.
        assertEquals("S5", mng.getCouponByShopNameFromServer("虎店"));
        assertNull(mng.getCouponByShopNameFromServer("nobody"));
    }

    @Test
    public void requestWithWrongSignatureIsRefused() {
        Map<String, String> args = new HashMap<>();
        args.put("cmd", "ticket");
        args.put("unixtime", "1");
        args.put("url", PRODUCT);
        // cs is signed over the cmd, unixtime and url values; changing unixtime afterwards must
        // make the server return no coupon.
        String request = "http://ticket.service.example/api.php?cmd=ticket&unixtime=1&url="
                + CouponConfigureMng.encode(PRODUCT) + "&cs=" + mng.makeKey(args);

        assertEquals("CP7", CouponConfigureMng.parseCouponJson(HttpRequest.getRequest(request)));
        assertNull(CouponConfigureMng.parseCouponJson(HttpRequest.getRequest(request.replace("unixtime=1", "unixtime=2"))));
    }
}
