/*
 * Hands out coupons from a set in turn, one per getCoupon() call, wrapping around; replacing the
 * set restarts from the first.
 */
package com.example.tiger.zt.coupon;

import java.util.HashSet;
import java.util.Set;

public class ShopCacheInfo
{
	private int index = 0;
	private Set<String> coupons = new HashSet<String>();
	
	public ShopCacheInfo(Set<String> coupons)
	{
		this.index = 0;
		this.coupons = coupons;
	}
	
	public void setCoupons(Set<String> coupons)
	{
		this.index = 0;
		this.coupons = coupons;
	}
	
	public String getCoupon()
	{
		if (null == coupons || coupons.isEmpty())
			return null;
		
		// With three coupons, calls return iteration positions 0, 1, 2, 0.
		int tmpIndex = index % coupons.size();
		++index;
		
		int cnt = 0;
		for (String coupon : coupons)
		{
			if (cnt == tmpIndex)
			{
				return coupon;
			}
			
			++cnt;
		}
		
		return null;
	}
}
