/*
 * Builds rounded rectangle backgrounds from colour resource IDs: a solid fill, a left-to-right
 * two-colour gradient, or a solid fill with a border. Radius and stroke arguments ending in Dp are
 * converted to pixels with DensityUtil.
 */
package com.weldeza.wechat.app.util;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;

public class RoundedGradientDrawable extends GradientDrawable{
    public RoundedGradientDrawable(Context ctx, int radiusDp,int colorRes){
        setCornerRadius(DensityUtil.dp2px(radiusDp));
        setColor(ContextCompat.getColor(ctx, colorRes));
    }

    public RoundedGradientDrawable(Context ctx, int radiusDp,int startColorRes,int endColorRes){
        super(Orientation.LEFT_RIGHT,new int[]{ContextCompat.getColor(ctx, startColorRes),ContextCompat.getColor(ctx, endColorRes)});
        setCornerRadius(DensityUtil.dp2px(radiusDp));
    }

    public RoundedGradientDrawable(Context ctx, int radiusDp,int colorRes,int strokeWidthDp,int strokeColorRes){
        setCornerRadius(DensityUtil.dp2px(radiusDp));
        setColor(ContextCompat.getColor(ctx, colorRes));
        setStroke(DensityUtil.dp2px(strokeWidthDp), ContextCompat.getColor(ctx, strokeColorRes));
    }

    /**
     * The radii array goes straight to setCornerRadii, so it holds pixel values, eight of them as
     * x/y pairs for top-left, top-right, bottom-right and bottom-left.
     */
    public RoundedGradientDrawable(Context ctx,float radius[],int colorRes){
        setCornerRadii(radius);
        setColor(ContextCompat.getColor(ctx, colorRes));
    }

    public RoundedGradientDrawable(Context ctx,float radius[],int startColorRes,int endColorRes){
        super(Orientation.LEFT_RIGHT,new int[]{ContextCompat.getColor(ctx, startColorRes),ContextCompat.getColor(ctx, endColorRes)});
        setCornerRadii(radius);
    }
}
