/*
 * Records the screen's shorter and longer pixel sides from an Activity's display, plus a scale
 * factor relative to a 750-pixel short side. init must run first, with an Activity as ctx since it
 * is cast, or getShortSide returns 0.
 */
package com.weldeza.wechat.app.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

public class ScreenUtil
{
	static int shortSide;
    static int longSide;
    static float shortSideF;
    static float scale;

    
    
	public static int getShortSide()
	{
		return shortSide;
	}
	private static void setShortSide(int sh)
	{
		shortSide = sh;
		shortSideF = sh;
		
		// For example a 1080-pixel short side gives 1080 / 750 = 1.44.
		scale = shortSideF / 750.f;
		
		Log.d("ttt", "m_fValue = " + scale);
	}
	
	public static void init(Context ctx)
	{
		Log.d("ttt", "P.init()");
		DisplayMetrics dm = new DisplayMetrics();
		((Activity)ctx).getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		LogUtil.logTagged("", "DisplayMetrics = " + dm.widthPixels + " * " + dm.heightPixels);
		
		setShortSide(dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels);
		longSide = dm.widthPixels > dm.heightPixels ? dm.widthPixels : dm.heightPixels;
    }
   
}
