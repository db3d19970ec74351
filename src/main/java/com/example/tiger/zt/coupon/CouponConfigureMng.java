/*
 * Keeps the app's coupon and luck-money token state. It builds signed GET requests to a remote api
 * and parses the JSON replies into single coupons, per-shop coupon sets or LuckMoneyInformation
 * lists. The results are cached in maps guarded by the singleton's own monitor. Downloads run as
 * Runnables on TaskQueue and hand their results to handleTaobaoLM, handleAlipayLM or
 * handleShopCoupons. Those handlers dedupe tokens, store them through DBOperatorMng and schedule
 * notifications through NotifyMng. init loads today's stored tokens, overDay resets per-day state
 * when the day of year changes, and two small files hold the last recorded day and the latest
 * token for the once-a-day clipboard copy.
 */
package com.example.tiger.zt.coupon;

import android.content.Context;
import android.util.Log;

import com.example.tiger.zt.HttpRequest;
import com.example.tiger.zt.MainActivity;
import com.example.tiger.zt.utils.MD5Utli;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton. Its mutable fields are read and written inside synchronized(this)
 * blocks, or in private helpers that run while such a block already holds the lock.
 */
public class CouponConfigureMng {

    /**
     * Holds the day of year as decimal text; record writes it and lastRecord parses it.
     */
    public static final  String RECORD_PATH = "/data/data/com.example.tiger.zt/record.cfg";
    /**
     * Holds the most recent token given to couponToFile; TabaoLuckMoneyCheck reads it back.
     */
    public static final  String TB_COUPON_PATH = "/data/data/com.example.tiger.zt/coupon.cfg";

    private static  final  String TAG = "CouponConfigureMng";

    private static final String request_url = "http://ticket.service.example/api.php?";

    private static final String RESULT    = "success";
    private static final String DATA      = "data";

    private static final String SHOP_DATA    = "data";
    private static final String SHOP_RESULT  = "success";
    private static final String SHOP_NAME    = "shop";
    private static final String SHOP_COUPON = "coupon";

    private static final String ARRAY     = "array";
    private static final String TIME      = "time";

    /**
     * Lead time in seconds, subtracted from a token's start time when need_delay is on; see
     * AlipayLuckMoney.
     */
    private static int FORWARD_TIME      = 300;
    /**
     * A token whose start is more than this many seconds ahead keeps its notification; see
     * isNeedToCancleNotify.
     */
    private static int FORWARD_TIME_OPEN = 180;
    private static String key = "YOUR_API_SIGN_KEY";

    /**
     * Age limit passed to CouponCache.isTimeout for url coupons.
     */
    private long  CouponTimeout = 300;

    /**
     * Maps a product url to its cached coupon. Expired entries are removed only when
     * getTaobaoCoupon looks them up.
     */
    private HashMap<String, CouponCache>       productToCoupon                = new HashMap<String, CouponCache>();
    /**
     * Maps a token to its info so tokens already handled today are skipped. overDay and
     * clearLuckMoneyCache empty it.
     */
    private HashMap<String, LuckMoneyInformation> taoLuckMoney        = new HashMap<>();
    private HashMap<String, LuckMoneyInformation> aliLuckMoney = new HashMap<>();
    /**
     * Last token accepted by handleTaobaoLM. overDay does not reset it, so the same token stays
     * skipped on the next day too.
     */
    private String taobao_token = null;
    /**
     * Set once a taobao-type notification is queued, and it blocks further ones until overDay
     * clears it.
     */
    private boolean taobao_notify = false;
    /**
     * Day of year of init or of the last overDay reset.
     */
    private int record_day = 0;
    private boolean hadInit       = false;
    private boolean need_delay    = false;
    /**
     * handleShopCoupons replaces this map as a whole; it is never merged.
     */
    private Map<String,ShopCacheInfo>  shopNameToCoupons = new HashMap<>();

    private CouponConfigureMng() {
    }

    /**
     * volatile lets the unlocked first check in Singleton see a fully built instance.
     */
    private static volatile CouponConfigureMng instance = null;

    /**
     * Double-checked locking. The fast path skips the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from each building one.
     */
    public static CouponConfigureMng Singleton() {
        if (instance != null) {
            return instance;
        }
        synchronized (CouponConfigureMng.class) {
            if (instance != null) {
                return instance;
            }
            instance = new CouponConfigureMng();
            return instance;
        }
    }

    public void switchDelay(boolean need_delay) {
        synchronized (this) {
            this.need_delay = need_delay;
        }
    }

    public boolean isNeedDelay() {
        synchronized (this) {
            return need_delay;
        }
    }

    /***
     * 初始化函数
     */
    public boolean  init() {
        // Only the first call does work; later calls return true at once. handleTaobaoLM and
        // handleAlipayLM lock this again, which works because Java monitors are reentrant.
        synchronized (this) {
            if (true != hadInit) {
                // Both files are created up front and opened to all users, so later reads and
                // writes find them.
                touch(RECORD_PATH);
                touch(TB_COUPON_PATH);
                int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

                DBOperatorMng.Singleton().clearHistoryRecord(today);
                // Today's stored tokens go through the same handlers as downloaded ones. This
                // fills the maps and schedules notifications unless DBOperatorMng reports them
                // shown.
                handleTaobaoLM(DBOperatorMng.Singleton().getTaobaoLuckMoney(today));
                handleAlipayLM(DBOperatorMng.Singleton().getAlipayLuckMoney(today));
                hadInit = true;
                // Seeds the day that overDay compares against.
                record_day = today;
            }
            return true;
        }
    }

    public void clearLuckMoneyCache() {
        synchronized (this) {
            taoLuckMoney.clear();
            aliLuckMoney.clear();
        }
    }

    public String getTaobaoCoupon(String url) {
        synchronized (this) {
            if (productToCoupon.containsKey(url)) {
                CouponCache cache = productToCoupon.get(url);
                // A hit counts only while CouponCache.isTimeout(300) is false. An expired hit is
                // removed, so this call and later calls return null until addCouponCache stores a
                // new coupon.
                if (false == cache.isTimeout(CouponTimeout)) {
                    return cache.coupon;
                } else {
                    productToCoupon.remove(url);
                }
            }
            return null;
        }
    }

    /**
     * Returns an empty string instead of throwing when encoding fails.
     */
    public static String encode(String str) {
        String result = "";
        try {
            result = URLEncoder.encode(str,"utf-8");
        } catch(Exception ex) {

        }
        return result;
    }

    public String getCouponByShopName(String shopName) {
        synchronized (this) {
            // Returns null for an unknown shop; otherwise ShopCacheInfo.getCoupon decides which
            // coupon is returned.
            if (!shopNameToCoupons.containsKey(shopName)) return null;
            return shopNameToCoupons.get(shopName).getCoupon();
        }
    }

    /**
     * Not locked, because it touches no shared field. It builds a signed request with cmd,
     * unixtime and name, blocks on HttpRequest.getRequest on the calling thread, and parses the
     * reply.
     */
    public String getCouponByShopNameFromServer(String shopName) {
        Map<String,String> requestArgs = new HashMap<>();
        requestArgs.put("cmd","coupon");
        // Seconds since the epoch, cast to int and sent as text. It is also one of the values that
        // get signed.
        String unixtime = String.valueOf((int)(System.currentTimeMillis() / 1000));
        requestArgs.put("unixtime", unixtime);

        requestArgs.put("name",shopName);

        String target_url = request_url + makeArguments(requestArgs);
        String couponInfo = HttpRequest.getRequest(target_url);
        Log.e(MainActivity.TAG,"getTobaoCouponFromServer: " +couponInfo);

        if (couponInfo == null) return null;
        return parseShopCoupon(couponInfo);
    }

    /**
     * Reads the keys "succeed" and "coupon", not the "success"/"array" layout the other parsers
     * use. Returns null for null or empty input, a missing or false flag, a missing or empty
     * coupon, or a parse error that happens before the coupon is read.
     */
    public static String parseShopCoupon(String json) {
        if (null == json || json.isEmpty()) return null;
        String result = null;
        try {
            JSONObject jsonobj = new JSONObject(json);

            if (!jsonobj.has("succeed")) return null;
            boolean succeed = jsonobj.getBoolean("succeed");
            if (!succeed) return null;

            if (!jsonobj.has("coupon")) return null;
            result = jsonobj.getString("coupon");
            if ( null == result || result.isEmpty()) return null;
        } catch (Throwable t) {
            Log.e(TAG, "parseShopCoupon: " + Log.getStackTraceString(t));
        }
        return result;
    }

    /**
     * Same flow as getCouponByShopNameFromServer, with cmd "ticket" and the product url. The
     * result is not cached here; addCouponCache does that.
     */
    public String getTobaoCouponFromServer(String url) {
        Map<String,String> requestArgs = new HashMap<>();
        requestArgs.put("cmd","ticket");
        String unixtime = String.valueOf((int)(System.currentTimeMillis() / 1000));
        requestArgs.put("unixtime", unixtime);

        requestArgs.put("url", url);

        String target_url = request_url + makeArguments(requestArgs);
        String couponInfo = HttpRequest.getRequest(target_url);
        Log.e(MainActivity.TAG,"getTobaoCouponFromServer: " +couponInfo);

        if (couponInfo == null) return null;
        return parseCouponInfo(url, couponInfo);
    }

    /**
     * 解析出自请求的淘口令
     *
     * @param url                淘口令对应的商品链接
     * @param couponInfo         淘口令json
     * @returns 如果 json 有效则返回淘口令， 否则返回 null
     */
    private String  parseCouponInfo(String url, String couponInfo) {
        // Takes only the data of the first array element; an empty value becomes null.
        String coupon = parseCouponJson(couponInfo);
        if (coupon == null || coupon.isEmpty()) return null;
        return coupon;
    }

    public void addCouponCache(String url, String coupon) {
        synchronized (this) {
            CouponCache couponCache = new CouponCache();
            couponCache.coupon = coupon;
            // Overwrites any earlier entry for the url. How old the entry is gets judged later by
            // CouponCache.
            productToCoupon.put(url, couponCache);
        }
    }

    public String getTaobaoHBToken() {
        synchronized (this) {
            return null;
        }
    }

    public String getAlipayHBToken() {
        synchronized (this) {
            return null;
        }
    }

    private long currentTick() {
        return System.currentTimeMillis() / 1000;
    }

    private String getKey(String cmd) {
        // MD5 of cmd joined to the signing key with "&".
        return MD5Utli.getMD5String(cmd + "&" + key);
    }

    /**
     * Queues the download on TaskQueue's request queue and returns at once. On success, the whole
     * parsed list is stored via addToken. The list then goes to handleTaobaoLM, which acts on at
     * most one new token.
     */
    public void triggerRequestTaobaoCoupon() {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String,String> requestArgs = new HashMap<>();
                requestArgs.put("cmd","taobao");
                String unixtime = String.valueOf((int)(System.currentTimeMillis() / 1000));
                requestArgs.put("unixtime", unixtime);

                String target_url = request_url + makeArguments(requestArgs);
                String taobao = HttpRequest.getRequest(target_url);

                // null on any failure. An empty list can still come back when every element lacks
                // data or time; handleTaobaoLM ignores it.
                List<LuckMoneyInformation> info = parseLuckMoneyInformaion(taobao, NotifyMng.TAOBAO_FLAG);
                if (null != info) {
                    Log.e(MainActivity.TAG, "手机淘宝口令红包解析成功: " + info.toString());
                    if (true == DBOperatorMng.Singleton().addToken(info)) {
                        Log.e(MainActivity.TAG, "run: 添加手机红包成功.");
                    }
                    CouponConfigureMng.Singleton().handleTaobaoLM(info);
                }
            }
        };
        TaskQueue.Singleton().addRequestTask(task);
    }

    /**
     * 生成带签名的请求参数串
     * @param arguments 请求参数，签名会以 cs 加入其中
     */
    private String makeArguments(Map<String,String> arguments) {
        // The signature is computed before cs is added, so cs is never part of what it signs. The
        // caller's map is modified.
        String sign = makeKey(arguments);
        arguments.put("cs",sign);

        String args = null;
        // Parameters follow HashMap iteration order, which does not change the signature because
        // makeKey sorts by name. Values are URL-encoded here but signed raw.
        for (Map.Entry<String,String> oneArgs : arguments.entrySet()) {
            if (null == args) {
                args = oneArgs.getKey() + "=" + encode(oneArgs.getValue());
            } else {
                args += "&" + oneArgs.getKey() + "=" + encode(oneArgs.getValue());
            }
        }
        return args;
    }

    /**
     * 处理淘宝口令红包
     * @param info 解析出的口令红包
     */
    public void handleTaobaoLM(List<LuckMoneyInformation> info) {
        // Null or empty lists return before the lock is taken.
        if (null == info || info.isEmpty()) return;
        synchronized (this) {
            if (null == taoLuckMoney) {
                taoLuckMoney = new HashMap<>();
            }
            // Takes the first token that is neither in today's map nor equal to taobao_token, then
            // stops. Example: with [A, B] where A is already mapped, B is saved to the file,
            // scheduled, mapped and stored, and the loop ends. Later tokens in the list are
            // dropped for this call.
            for (LuckMoneyInformation lm : info) {
                if (taoLuckMoney.containsKey(lm.token)) continue;

                if (lm.token.equals(taobao_token)) {
                    continue;
                }
                taobao_token = lm.token;
                couponToFile(lm.token);
                TaobaoLuckMoney(lm);
                taoLuckMoney.put(lm.token, lm);
                DBOperatorMng.Singleton().addToken(lm);
                break;
            }
        }
    }

    /**
     * 生成请求签名：按参数名排序后拼接参数值，再加上 key 取 MD5
     */
    public String makeKey(Map<String,String> keyValue) {
        // Example: {cmd=taobao, unixtime=1700000000} sorts to cmd, unixtime, so the signed text is
        // "taobao&1700000000&" followed by the key. The MD5 of that, in lowercase, is returned. A
        // null or empty map gives null.
        if (null == keyValue || keyValue.isEmpty()) return null;
        List<Map.Entry<String,String>> keyValueEntry = new ArrayList<>(keyValue.entrySet());
        Collections.sort(keyValueEntry,new Comparator<Map.Entry<String, String>>() {
            @Override
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });

        String signText = "";
        for (Map.Entry<String,String> sorted: keyValueEntry) {
            signText += sorted.getValue() + "&";
        }
        signText += key;
        return MD5Utli.getMD5String(signText).toLowerCase();
    }


    /**
     * Same flow as triggerRequestTaobaoCoupon with cmd "zhifubao", except it calls no addToken for
     * the list, since handleAlipayLM adds each new token itself.
     */
    public void triggerRequestAlipayCoupon() {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String,String> requestArgs = new HashMap<>();
                requestArgs.put("cmd","zhifubao");
                String unixtime = String.valueOf((int)(System.currentTimeMillis() / 1000));
                requestArgs.put("unixtime", unixtime);

                String target_url = request_url + makeArguments(requestArgs);
                String alipay = HttpRequest.getRequest(target_url);
                List<LuckMoneyInformation> info = parseLuckMoneyInformaion(alipay, NotifyMng.ALIPAY_FLAG);
                if (null == info) {
                    Log.e(MainActivity.TAG,"支付宝口令红包解析失败: " + alipay);
                } else {
                    CouponConfigureMng.Singleton().handleAlipayLM(info);
                }
            }
        };
        TaskQueue.Singleton().addRequestTask(task);
    }

    /**
     * 处理支付宝红包的接口函数
     * @param info 解析出的口令红包
     */
    public void handleAlipayLM(List<LuckMoneyInformation> info) {
        // Unlike the taobao handler, this one stores, caches and schedules every token in the list
        // that is not yet mapped, not just the first.
        if (null == info || info.isEmpty()) return ;

        synchronized (this) {
            if (null == aliLuckMoney) {
                aliLuckMoney = new HashMap<>();
            }

            for (LuckMoneyInformation lm : info) {
                if (!aliLuckMoney.containsKey(lm.token)) {   // 跳过已经处理过的口令
                    DBOperatorMng.Singleton().addToken(lm);
                    aliLuckMoney.put(lm.token, lm);
                    AlipayLuckMoney(lm);
                }
            }
        }
    }

    public void triggerRequestShopCoupon() {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                Map<String,String> requestArgs = new HashMap<>();
                requestArgs.put("cmd","shop");
                String unixtime = String.valueOf((int)(System.currentTimeMillis() / 1000));
                requestArgs.put("unixtime", unixtime);

                String target_url = request_url + makeArguments(requestArgs);
                String shopCouponJson = HttpRequest.getRequest(target_url);
                Map<String,ShopCacheInfo> info = parseShopCouponInfo(shopCouponJson);
                if (null == info || info.isEmpty()) {
                    Log.e(TAG, "run: get shop coupon failed.");
                    return;
                }
                CouponConfigureMng.Singleton().handleShopCoupons(info);
            }
        };
        TaskQueue.Singleton().addRequestTask(task);
    }

    /**
     * 解析店铺优惠券
     * @param json 服务器返回的店铺优惠券json
     * @return 店铺名到优惠券的映射，失败时返回 null
     */
    public static Map<String,ShopCacheInfo> parseShopCouponInfo(String json) {
        Map<String,ShopCacheInfo> result = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            if (!jsonObject.has(SHOP_RESULT)) return null;
            boolean succeed = jsonObject.getBoolean(SHOP_RESULT);
            if (!succeed) {
                Log.e(TAG, "parseShopCouponInfo: 请求店铺优惠券返回失败." + json);
                return null;
            }

            if (!jsonObject.has(SHOP_DATA)) {
                Log.e(TAG, "parseShopCouponInfo: 没有找到data节点");
                return null;
            }

            JSONArray dataArray = jsonObject.getJSONArray(SHOP_DATA);
            if (dataArray.length() <= 0) {
                Log.e(TAG, "parseShopCouponInfo: 店铺优惠券数据为空");
                return null;
            }

            result = new HashMap<>();
            for (int i = 0; i < dataArray.length(); ++i) {
                JSONObject shopObj = dataArray.getJSONObject(i);
                if (!shopObj.has(SHOP_NAME) || !shopObj.has(SHOP_COUPON)) continue;
                String shopName = shopObj.getString(SHOP_NAME);
                JSONArray coupons = shopObj.getJSONArray(SHOP_COUPON);
                if (coupons.length() <= 0) continue;

                Set<String> couponSet = new HashSet<>();
                for (int j = 0; j < coupons.length(); ++j) {
                    couponSet.add(coupons.getString(j));
                }
                ShopCacheInfo info = new ShopCacheInfo(couponSet);
                result.put(shopName, info);
            }
        } catch (Throwable e) {
            Log.e(TAG, "parseShopCouponInfo: 处理店铺优惠券失败." + json);
            result = null;
        }

        return result;
    }

    public void handleShopCoupons(Map<String,ShopCacheInfo> info) {
        // Null or empty input keeps the current map.
        if ( null == info || info.isEmpty()) return ;
        synchronized (this) {
            shopNameToCoupons = info;
        }
    }

    /**
     * Returns null for an unsupported type, empty input, a missing or false success flag, a
     * missing or empty array, or any exception. Elements whose data or time is missing or fails to
     * read are skipped. The time value becomes st, the start time in epoch seconds.
     */
    public static List<LuckMoneyInformation> parseLuckMoneyInformaion(String json, int type) {
        List<LuckMoneyInformation> lucks = new ArrayList<>();
        // type: 1 淘宝, 2 支付宝
        if (NotifyMng.ALIPAY_FLAG != type && NotifyMng.TAOBAO_FLAG != type) return null;
        if (null == json || json.isEmpty()) return null;

        try {
            JSONObject jsonobj = new JSONObject(json);
            if (!jsonobj.has(RESULT)) return null;
            boolean ret = jsonobj.getBoolean(RESULT);
            if (false == ret) return null;
            if (!jsonobj.has(ARRAY)) return null;
            JSONArray dataArray = jsonobj.getJSONArray(ARRAY);

            if (dataArray.length() == 0) return null;

            for (int i = 0; i < dataArray.length(); ++i) {
                // A non-object element throws ClassCastException here, which the outer catch turns
                // into null for the whole list.
                JSONObject couponJson = (JSONObject)dataArray.get(i);
                if (!couponJson.has(DATA) || !couponJson.has(TIME)) continue;
                String result = null;
                long  time = 0;
                try {
                    result = couponJson.getString(DATA);
                    time = couponJson.getInt(TIME);
                } catch (Throwable t) {
                    continue;
                }
                LuckMoneyInformation info = new LuckMoneyInformation();
                info.token = result;
                info.type = type;
                info.st = time;
                lucks.add(info);
            }
        } catch (Throwable t) {
            Log.e(TAG, "parseLuckMoneyInformaion: " + Log.getStackTraceString(t));
            return null;
        }
        return lucks;
    }

    /**
     * Uses only array[0].data and swallows errors, returning null when anything is missing or
     * malformed.
     */
    public static String parseCouponJson(String json) {
        String result = null;
        if (null == json || json.isEmpty()) return result;

        try {
            JSONObject jsonobj = new JSONObject(json);
            if (!jsonobj.has(RESULT)) return result;
            boolean ret = jsonobj.getBoolean(RESULT);
            if (false == ret) return result;
            if (!jsonobj.has(ARRAY)) return result;
            JSONArray dataArray = jsonobj.getJSONArray(ARRAY);

            if (dataArray.length() == 0) return result;

            JSONObject couponJson = (JSONObject)dataArray.get(0);
            if (!couponJson.has(DATA)) return result;
            result = couponJson.getString(DATA);
        } catch (Throwable t) {

        }
        return result;
    }

    /**
     * Replaces the file with content encoded in the platform default charset. Returns false for
     * bad arguments or any I/O error.
     */
    public static boolean contentToFile(String path, String content) {
        if (null == path || path.isEmpty() || content == null) return false;
        try {
            File file = new File(path);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] bytes = content.getBytes();
                fos.write(bytes);
            }
            return true;
        } catch (Throwable t) {

        }
        return false;
    }

    /**
     * The buffer is sized by available() and readFully fills exactly that many bytes. Returns null
     * for a bad path, a missing file or any error.
     */
    public static byte[] contentFromFile(String path) {
        byte []bytes = null;
        if (null == path || path.isEmpty()) return bytes;
        try {
            File file = new File(path);
            try (FileInputStream fis = new FileInputStream(file)) {
                int length = fis.available();
                byte[] buffer = new byte[length];
                new DataInputStream(fis).readFully(buffer);
                bytes = buffer;
            }
        } catch (Throwable t) {

        }
        return bytes;
    }

    public static void record() {
        contentToFile(RECORD_PATH, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
    }

    /**
     * Returns 0 when the file is missing, empty (as touch leaves it) or not a number. DAY_OF_YEAR
     * starts at 1, so todayHasDone is then false.
     */
    public static int lastRecord() {
        int day = 0;
        try {
            byte[] content = contentFromFile(RECORD_PATH);
            if (null != content) day = Integer.valueOf(new String(content, "UTF-8")).intValue();
        } catch (Throwable t) {

        }
        return day;
    }

    public static void couponToFile(String coupon) {
        if (null == coupon) return;
        // A failed write is only logged; the caller is not told.
        if (false == contentToFile(TB_COUPON_PATH, coupon)) {
            Log.e(MainActivity.TAG, "couponToFile: store coupon to file failed.");
        } else {
            Log.e(MainActivity.TAG, "couponToFile: store coupon to file succeed.");
        }
    }

    /**
     * A missing file makes bcoupon null, so the String constructor throws, the error is logged and
     * null is returned. An empty file gives "".
     */
    public static String couponFromFile() {
        byte[] bcoupon = contentFromFile(TB_COUPON_PATH);
        String coupon = null;
        try {
            coupon = new String(bcoupon, "UTF-8");
        } catch(Throwable e) {
            Log.e(MainActivity.TAG, "couponFromFile: read content failed!");
        }
        return coupon;
    }

    public static boolean todayHasDone() {
        // Compares only the day of year, not the year.
        return (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) == lastRecord()) ? true : false;
    }


    /**
     * Creates an empty file if absent and leaves existing content untouched. It then grants read
     * and write to all users, since ownerOnly is false. Errors are ignored.
     */
    public static void touch(String rfile) {
        try {
            File file = new File(rfile);
            if (!file.exists()) {
                FileOutputStream fos = new FileOutputStream(file);
                fos.close();
            }

            file.setReadable(true,false);
            file.setWritable(true,false);
        } catch(Throwable t) {

        }
    }

    /**
     * Drops unknown types and null coupons. Otherwise the work goes to TaskQueue.addTask, not the
     * request queue.
     */
    public void handleOpenNotification(final String coupon, final int notifyID, final int type) {
        if (((NotifyMng.ALIPAY_FLAG != type) && (NotifyMng.TAOBAO_FLAG != type))
                || coupon == null) return;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                handleOpenNotifcationAsyn(coupon, notifyID, type);
            }
        };
        TaskQueue.Singleton().addTask(task);
    }

    /**
     * 处理用户点击通知的异步方法
     *
     * @param coupon           点击的口令红包
     * @param notifyID         广播ID
     */
    private void handleOpenNotifcationAsyn(String coupon, int notifyID, int type) {
        synchronized (this) {
            // For the taobao type, recording today makes TabaoLuckMoneyCheck skip its copy for the
            // rest of the day. Both types are then marked clicked, using an info that holds only
            // the token and the type.
            if (NotifyMng.TAOBAO_FLAG == type) {
                record();
            }
            LuckMoneyInformation info = new LuckMoneyInformation();
            info.token = coupon;
            info.type = type;
            DBOperatorMng.Singleton().markClicked(info);
        }
    }

    /**
     * Does its work at most once per recorded day. If todayHasDone is false and a non-empty token
     * is stored, it copies the token to the clipboard and records today. Errors are swallowed.
     */
    public static void TabaoLuckMoneyCheck(Context context) {
        try {
            if (null == context || todayHasDone()) return;
            String coupon = couponFromFile();
            if (null == coupon || coupon.isEmpty()) return;
            ClipboardMng.copyToClipboard(context,coupon);
            record();
        } catch (Throwable t) {

        }
    }

    /**
     * 支付宝口令处理函数
     * @param luckInfo 口令红包信息
     */
    private boolean AlipayLuckMoney(final LuckMoneyInformation luckInfo) {
        // Returns true when the token was already shown or its task was queued, and false for null
        // or an exception. It runs under the lock held by handleAlipayLM.
        if (null == luckInfo) return false;
        try {
            if (true ==DBOperatorMng.Singleton().hasBeenShow(luckInfo)) return true;

            long curTime = System.currentTimeMillis() / 1000;
            String msg;

            // For a future start, the message begins with the local hour and minute. Seconds are
            // added only when st is not a whole minute: st % 60 == 0 gives "20:00", while 30 gives
            // "20:00:30".
            if (curTime < luckInfo.st) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(luckInfo.st * 1000);
                msg = c.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d",c.get(Calendar.MINUTE));
                if (0 != luckInfo.st % 60) {
                    msg += ":" + String.format("%02d",c.get(Calendar.SECOND));
                }
                msg += "开抢！" + luckInfo.token;
            } else {
                msg = "支付宝红包，现在开抢！迅速进入支付宝抢红包!";
            }
            final String finalMsg = msg;
            final String title = "支付宝红包 " + luckInfo.token;

            Runnable task = new Runnable() {
                @Override
                public void run() {
                    NotifyMng.doBroadcastNotify(title, finalMsg, "支付宝口令来啦!", NotifyMng.ALIPAY_FLAG,luckInfo.token);
                    // The token is marked shown only when the task actually runs, not when it is
                    // queued.
                    DBOperatorMng.Singleton().markShowed(luckInfo);
                }
            };

            // With need_delay, the delay is st − 300 − now. For st = now + 1000 the delay is 700.
            // For st = now + 200 it is −100, so the task runs immediately. Without need_delay, it
            // always runs immediately.
            if (need_delay) {
                int delayTime = (int) (luckInfo.st - FORWARD_TIME - curTime);
                if (delayTime <= 0) {
                    TaskQueue.Singleton().addTask(task);
                } else {
                    TaskQueue.Singleton().addTask(task, delayTime);
                }
            } else {
                TaskQueue.Singleton().addTask(task);
            }
            return true;
        } catch (Throwable t) {
            Log.e(MainActivity.TAG, "AlipayLuckMoney: " + Log.getStackTraceString(t));
        }
        return false;
    }

    /**
     * 淘宝口令红包处理函数
     * @param luckInfo 口令红包信息
     */
    private void TaobaoLuckMoney(final LuckMoneyInformation luckInfo) {

        // Called under the lock held by handleTaobaoLM. It returns early if a taobao notification
        // is already queued today or DBOperatorMng reports the token shown.
        if (true == taobao_notify || true == DBOperatorMng.Singleton().hasBeenShow(luckInfo)) return ;
        long curTime = System.currentTimeMillis() / 1000;
        final String msg = "发现新淘口令";
        Runnable task = new Runnable() {
            @Override
            public void run() {
                NotifyMng.doBroadcastNotify("淘口令", msg, "淘口令来啦!", NotifyMng.TAOBAO_FLAG,luckInfo.token);
                DBOperatorMng.Singleton().markShowed(luckInfo);
            }
        };

        // The flag is set before queuing, so any later taobao token today is rejected even if this
        // task has not run yet.
        taobao_notify = true;
        // A past start runs the task now. Otherwise the delay is st − now: st = now + 600 gives
        // 600, and st equal to now gives a delay of 0.
        if (curTime > luckInfo.st) {
            TaskQueue.Singleton().addTask(task);
            return ;
        }
        TaskQueue.Singleton().addTask(task, (int) (luckInfo.st - curTime));
     }

    public void overDay() {
        synchronized (this) {
            // On a new day of year, resets record_day, the notify flag and both token maps, so
            // today's tokens can be handled and notified again.
            if (Calendar.getInstance().get(Calendar.DAY_OF_YEAR) != record_day) {
                record_day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                taobao_notify = false;
                taoLuckMoney.clear();
                aliLuckMoney.clear();
            }
        }
    }

    /**
     * 判断通知栏广播是否需要删除
     * @param token 口令
     * @param type  1 淘宝, 2 支付宝
     */
    public boolean isNeedToCancleNotify(String token, int type) {
        // For the alipay type, a cached token returns false while its start is more than 180
        // seconds away. Example: with now = 1000, st = 1200 keeps the notification (1180 < 1200),
        // while st = 1150 returns true. An unmapped alipay token and the taobao type return true,
        // and any other type returns false.
        synchronized (this) {
            if (NotifyMng.ALIPAY_FLAG == type) {
                if (aliLuckMoney.containsKey(token)) {
                    LuckMoneyInformation luckInfo = aliLuckMoney.get(token);
                    long curTime = System.currentTimeMillis() / 1000;
                    if (FORWARD_TIME_OPEN + curTime < luckInfo.st) {
                        return false;
                    }
                }
            } else if (NotifyMng.TAOBAO_FLAG != type) {
                return false;
            }
            return true;
        }
    }

}
