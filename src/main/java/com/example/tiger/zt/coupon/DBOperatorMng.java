/*
 * Keeps a SQLite record of tokens, one row per (token, type) pair, holding the DAY_OF_YEAR the row
 * was stored on plus two 0/1 flags for shown and clicked. Singleton() gives the one shared
 * instance, and init(Context) must run before any other method, because every query goes through
 * the helper it builds. Inserts ignore repeats, so callers can tell a new token from one already
 * seen; a day's rows of one type are read back by getLuckMoney, and rows from any other day are
 * dropped by clearHistoryRecord.
 */
package com.example.tiger.zt.coupon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 口令红包记录：每个口令按类型只存一次，记下存入的日期(DAY_OF_YEAR)、是否已通知、是否已点击
 */
public class DBOperatorMng {

    private static final String DB_NAME = "luckmoney.db";
    private static final String TABLE   = "token";
    /**
     * Row selector shared by hasBeenShow and mark; tokenArgs fills its two placeholders in the
     * order token, then type.
     */
    private static final String BY_TOKEN = "token = ? AND type = ?";

    /**
     * Null until init runs, so any other method called before init throws NullPointerException
     * here.
     */
    private SQLiteOpenHelper helper = null;

    private DBOperatorMng() {
    }

    /**
     * volatile makes the double-checked lock in Singleton safe: a thread that sees a non-null
     * instance also sees it fully constructed.
     */
    private static volatile DBOperatorMng instance = null;

    public static DBOperatorMng Singleton() {
        if (instance != null) {
            return instance;
        }
        synchronized (DBOperatorMng.class) {
            if (instance != null) {
                return instance;
            }
            instance = new DBOperatorMng();
            return instance;
        }
    }

    /**
     * Only the first call builds the helper; later calls return at once, even with a different
     * Context. The file is opened, and onCreate run, only on the first getWritableDatabase or
     * getReadableDatabase.
     */
    public void init(Context context) {
        synchronized (this) {
            if (null != helper) return;
            helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // UNIQUE (token, type) allows the same token once per type, so "A1" stored
                    // under both flags gives two rows. It is also what makes CONFLICT_IGNORE in
                    // addToken drop repeats.
                    db.execSQL("CREATE TABLE " + TABLE + " (token TEXT, type INTEGER, st INTEGER, day INTEGER,"
                            + " showed INTEGER DEFAULT 0, clicked INTEGER DEFAULT 0, UNIQUE (token, type))");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /**
     * @return 有新口令存入时返回 true
     */
    public boolean addToken(List<LuckMoneyInformation> info) {
        // Every element is inserted, with no early stop; the result is true if at least one was
        // new, and false for an empty list.
        boolean added = false;
        for (LuckMoneyInformation lm : info) {
            if (addToken(lm)) added = true;
        }
        return added;
    }

    /**
     * @return 口令是新的返回 true，已存过的忽略并返回 false
     */
    public boolean addToken(LuckMoneyInformation info) {
        ContentValues values = new ContentValues();
        values.put("token", info.token);
        values.put("type", info.type);
        values.put("st", info.st);
        // The day comes from the device clock (1 to 366), not from info; getLuckMoney and
        // clearHistoryRecord compare against this value.
        values.put("day", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
        // insertWithOnConflict returns the new row id, or -1 when the UNIQUE pair already exists
        // or an error occurs, so a repeat yields false and keeps its first day and flags.
        return -1 != helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public boolean hasBeenShow(LuckMoneyInformation info) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, null, BY_TOKEN + " AND showed = 1",
                tokenArgs(info), null, null, null);
        // moveToFirst is true when a row matched; the UNIQUE pair allows at most one.
        boolean showed = cursor.moveToFirst();
        cursor.close();
        return showed;
    }

    public void markShowed(LuckMoneyInformation info) {
        mark(info, "showed");
    }

    public void markClicked(LuckMoneyInformation info) {
        mark(info, "clicked");
    }

    /**
     * 删除其他日期存入的口令
     */
    public void clearHistoryRecord(int day) {
        // Keeps only rows stored on the given day; for day 120, rows from day 119 or 121 are
        // removed.
        helper.getWritableDatabase().delete(TABLE, "day != ?", new String[]{String.valueOf(day)});
    }

    public List<LuckMoneyInformation> getTaobaoLuckMoney(int day) {
        return getLuckMoney(day, NotifyMng.TAOBAO_FLAG);
    }

    public List<LuckMoneyInformation> getAlipayLuckMoney(int day) {
        return getLuckMoney(day, NotifyMng.ALIPAY_FLAG);
    }

    /**
     * type is set on each result from the argument, since the query already filters on it. Only
     * token and st are read, so the shown and clicked flags are not carried into the results.
     */
    private List<LuckMoneyInformation> getLuckMoney(int day, int type) {
        List<LuckMoneyInformation> lucks = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"token", "st"}, "day = ? AND type = ?",
                new String[]{String.valueOf(day), String.valueOf(type)}, null, null, null);
        while (cursor.moveToNext()) {
            LuckMoneyInformation info = new LuckMoneyInformation();
            info.token = cursor.getString(0);
            info.type = type;
            info.st = cursor.getLong(1);
            lucks.add(info);
        }
        cursor.close();
        return lucks;
    }

    private void mark(LuckMoneyInformation info, String column) {
        ContentValues values = new ContentValues();
        values.put(column, 1);
        // Updates at most one row; for a token never added, nothing changes and no row is created.
        helper.getWritableDatabase().update(TABLE, values, BY_TOKEN, tokenArgs(info));
    }

    private static String[] tokenArgs(LuckMoneyInformation info) {
        // type is passed as text for the placeholder and matched against the INTEGER column.
        return new String[]{info.token, String.valueOf(info.type)};
    }
}
