/*
 * Keeps one background thread looping forever: each round runs the coupon manager's day rollover
 * plus its Taobao and Alipay requests, then sleeps until a random second in minutes 50 to 58 of
 * this or the next hour. A lazily built singleton owns the thread, and a flag guarded by the
 * instance lock lets it start only once.
 */
package com.example.tiger.zt.coupon;

import android.util.Log;

import com.example.tiger.zt.MainActivity;

import java.util.Calendar;
import java.util.Random;

public class LuckMoneyWaker
{
	private static volatile LuckMoneyWaker instance = null;
	private Thread workThread = null;
	private Random random = new Random(System.nanoTime());
	private boolean threadStart = false;
	
	private LuckMoneyWaker()
	{

	}
	
	public static LuckMoneyWaker Singleton()
	{
		// The unlocked read of the volatile field skips locking once the instance exists; the
		// second check inside the lock stops two racing callers from both creating one.
		if (null != instance)
			return instance;
		
		synchronized (LuckMoneyWaker.class)
		{
			if (null != instance)
				return instance;
			
			instance = new LuckMoneyWaker();
			return instance;
		}
	}
	
	public void start()
	{
		synchronized (this)
		{
			// Only the first call creates and starts the thread; later calls do nothing.
			if (!threadStart)
			{
				setupWorkThread();
				workThread.start();
				threadStart = true;
			}
		}
	}
	
	public void stop()
	{
		synchronized (this)
		{
			
		}
	}
	
	private void setupWorkThread()
	{
		workThread = new Thread()
		{
			public void run()		
			{
                for (;;)
                {
                    try
                    {
                        // Failures are swallowed so the loop keeps running and still sleeps before
                        // the next round.
                        triggerRequest();
                    } catch (Throwable e)
                    {
                        
                    }
                    
                    int nextSeconds = getNextSleepTime();
                    try
                    {
                        Thread.sleep(nextSeconds * 1000);
                    } catch (Throwable e)
                    {
                        
                    }
                }
            }
		};
	}
	
	// Seconds until a random moment between minute 50 and 58 of the current or next hour.
	private int getNextSleepTime()
	{
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// From minute 50 on, the target moves to the next hour; at 23:5x the hour becomes 24, so
		// the target sum still exceeds the current second of day while the log wraps it to 00.
		if (calendar.get(Calendar.MINUTE) >= 50)
			++hour;
		
		// Java's % keeps the sign, so negatives are shifted into 0..8: a remainder of -4 gives (-4
		// + 9) % 9 = 5, minute 55.
		int minute = 50 + (((random.nextInt() % 9) + 9) % 9);
		int second = ((random.nextInt() % 60) + 60) % 60;
		
		Log.e(MainActivity.TAG, "Next wakeup is " + String.format("%02d:%02d:%02d", hour % 24, minute, second));
		
		int nextTime = hour * 60 * 60 + minute * 60 + second ; 

		// Example: at 10:20:00 with target 10:53:07, 39187 - 37200 = 1987 seconds.
		return nextTime - secondOfDay();
	}
	
	private int secondOfDay()
	{
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 * 60
				+ Calendar.getInstance().get(Calendar.MINUTE) * 60
				+ Calendar.getInstance().get(Calendar.SECOND);
	}
	
	private void triggerRequest()
	{
		CouponConfigureMng.Singleton().overDay();
		CouponConfigureMng.Singleton().triggerRequestTaobaoCoupon();
		CouponConfigureMng.Singleton().triggerRequestAlipayCoupon();
	}
	
}
