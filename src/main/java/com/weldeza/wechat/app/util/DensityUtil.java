/*
 * Converts dp to pixels using the application context's display metrics, truncating fractions: 10
 * dp at density 2.75 gives 27.5, so 27.
 */
package com.weldeza.wechat.app.util;

import android.util.TypedValue;

import com.weldeza.wechat.app.RecoverApplication;

public class DensityUtil
{
	public static int dp2px(float dpvalue)
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpvalue,
				RecoverApplication.getContext().getResources().getDisplayMetrics());
	}
}
