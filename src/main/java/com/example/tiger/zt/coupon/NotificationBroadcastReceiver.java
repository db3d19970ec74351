/*
 * Handles a tap on a coupon notification: for a Taobao or Alipay type with a non-empty coupon, it
 * lets the coupon manager decide whether to cancel the notification and passes the open to
 * handleOpenNotification. It then copies the coupon to the clipboard and launches the matching
 * app.
 */
package com.example.tiger.zt.coupon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.example.tiger.zt.MainActivity;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

	public NotificationBroadcastReceiver()
	{
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try
		{
			// A missing type reads as 0, which matches neither flag, so such broadcasts are
			// ignored.
			int type = intent.getIntExtra("type", 0);
			int id = intent.getIntExtra("id", 0);
			String coupon = intent.getStringExtra("coupon");
			
			if (NotifyMng.TAOBAO_FLAG == type || NotifyMng.ALIPAY_FLAG == type)
			{
				Log.e(MainActivity.TAG, "type: " + type + " id: " + id + " coupon: " + coupon);
				
				if (null != coupon && !coupon.isEmpty())
				{
					if(CouponConfigureMng.Singleton().isNeedToCancleNotify(coupon, type))
					{
						NotifyMng.CancelNotify(id);
					}
					
					CouponConfigureMng.Singleton().handleOpenNotification(coupon, id, type);
					
					if (type == NotifyMng.TAOBAO_FLAG)
					{
						ClipboardMng.copyToClipboard(coupon);
						StartAppMng.startTaobao();
					}
					
					if (type == NotifyMng.ALIPAY_FLAG)
					{
						ClipboardMng.copyToClipboard(coupon);
						StartAppMng.startAlipay();
					}					
				}
			}
		} catch (Throwable e)
		{
			// Any failure along the way is logged with its stack trace and not rethrown.
			Log.e(MainActivity.TAG,"onReceive: " + Log.getStackTraceString(e));
		}
	}

}
