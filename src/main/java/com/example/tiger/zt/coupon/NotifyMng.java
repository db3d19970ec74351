/*
 * Posts and cancels app notifications through a context and NotificationManager stored once by
 * init, which must run before posting. Coupon notifications send their type, coupon token and id
 * to NotificationBroadcastReceiver when tapped; plain ones open MainActivity. One counter shared
 * by both posting methods supplies notification ids, and a map from id to posted content lets all
 * recorded notifications be cancelled. Every static method locks the class, so the counter, the
 * map and the fields change under one lock.
 */
package com.example.tiger.zt.coupon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;

import com.example.tiger.zt.MainActivity;
import com.example.tiger.zt.R;

import java.util.HashMap;
import java.util.Map;

public class NotifyMng
{
	private static Context context = null;
	private static NotificationManager mNotificationManager = null;
	/**
	 * Keyed by notification id; entries are removed by CancelNotify or cleared by CancelAllNotify.
	 */
	private static Map<Integer, Notify> notifyIdRecord = new HashMap<Integer, Notify>();
	
	/**
	 * These are the values of the type extra, and the receiver compares against them; 0 marks a
	 * plain notification in the record.
	 */
	public static int TAOBAO_FLAG = 1;
	public static int ALIPAY_FLAG = 2;
	
	static class Notify
	{
		public Notify(String title, String content, String ticker, int type, String token)
		{
			this.title = title;
			this.content = content;
			this.ticker = ticker;
			this.type = type;
			this.token = token;
		}
		
		public String title;
		public String content;
		public String ticker;
		public int type;
		public String token;
	}
	
	/**
	 * Next id to post; it advances only after a post by either method succeeds.
	 */
	private static int notifyBaseId = 0;
	
	public static boolean init(Context context)
	{
		synchronized (NotifyMng.class)
		{
			if (null == context)
				return false;
			
			try
			{
				// Only the first non-null context is kept; later calls leave it in place and still
				// return true.
				if (null == NotifyMng.context)
				{
					NotifyMng.context = context;
					mNotificationManager = 
					   	   (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}
			} catch (Throwable e)
			{
				mNotificationManager = null;
				return false;
			}
		}
		
		return true;
	}
		
	public static int doBroadcastNotify(String title, String content, String ticker, int type, String token)
	{
		synchronized (NotifyMng.class)
		{
			if (ALIPAY_FLAG != type && TAOBAO_FLAG != type)
			{
				return -1;
			}
			
			if (null == token)
			{
				return -1;
			}
			
			if (null == content)
			{
				return -1;
			}
			
			Intent broadcastIntent = new Intent(context, NotificationBroadcastReceiver.class);
			broadcastIntent.putExtra("type", type);
			broadcastIntent.putExtra("coupon", token);
			broadcastIntent.putExtra("id", notifyBaseId);
			
			// The request code is the notification id, so each coupon notification gets its own
			// PendingIntent carrying its own extras.
			PendingIntent broadcastPendingIntent = 
					PendingIntent.getBroadcast(context, notifyBaseId, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setContentTitle(title)
			        .setTicker(ticker)
			        .setAutoCancel(false)
			        .setContentText(content)
			        .setContentIntent(broadcastPendingIntent)
			        .setDefaults(Notification.DEFAULT_ALL)
			        .setSmallIcon(android.R.drawable.ic_lock_idle_charging);
			
			mNotificationManager.notify(notifyBaseId, mBuilder.build());
			notifyIdRecord.put(notifyBaseId, new Notify(title, content, ticker, type, token));
			
			++notifyBaseId;
			// Returns the id after the one just posted, so with the counter at 0 it posts id 0 and
			// returns 1; -1 means the input was rejected.
			return notifyBaseId;
		}
	}
	
	public static boolean doNotify(String title, String content, String ticker)
	{
		synchronized (NotifyMng.class)
		{
			try
			{
				if (null == mNotificationManager)
					return false;
				
				if (null == context)
					return false; 
				
				NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context);

				mBuilder.setContentTitle(title)
				     .setContentText(content)
				     .setSmallIcon(R.drawable.icon)
				     .setTicker(ticker)
				     .setWhen(System.currentTimeMillis())
				     .setPriority(Notification.PRIORITY_DEFAULT)
				     .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				     .setAutoCancel(true);
				
				// Every plain notification uses request code 0 with FLAG_UPDATE_CURRENT, so they
				// share one PendingIntent whose noid extra is replaced by the newest id.
				Intent resultIntent = new Intent(context, MainActivity.class);
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				resultIntent.putExtra("noid", notifyBaseId);
				PendingIntent resultPendingIntent =
					    PendingIntent.getActivity(
					    context,
					    0,
					    resultIntent,
					    PendingIntent.FLAG_UPDATE_CURRENT
					);

				mBuilder.setContentIntent(resultPendingIntent);
				mNotificationManager.notify(notifyBaseId, mBuilder.build());
				notifyIdRecord.put(notifyBaseId, new Notify(title, content, ticker, 0, null));
                ++notifyBaseId;
			} catch (Throwable e)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public static void CancelNotify(int id)
	{
		synchronized (NotifyMng.class)
		{
			// Does nothing if init never obtained the manager.
			if (null != mNotificationManager)
			{
				notifyIdRecord.remove(Integer.valueOf(id));
				mNotificationManager.cancel(id);
			}
		}
	}
	
	public static void CancelAllNotify()
	{
		synchronized (NotifyMng.class)
		{
			if (null != mNotificationManager)
			{
				for (int id : notifyIdRecord.keySet())
				{
					mNotificationManager.cancel(id);
				}
				
				notifyIdRecord.clear();
			}
		}
	}
}
