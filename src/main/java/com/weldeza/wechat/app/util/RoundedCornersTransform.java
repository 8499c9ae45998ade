/*
 * A Glide bitmap transformation that returns a copy of each loaded image with all four corners
 * rounded by a fixed radius. The radius is converted from dp once in the constructor, transform
 * hands the source to roundBitmap, and getId gives Glide a key that tells instances apart by that
 * radius.
 */
package com.weldeza.wechat.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * 图片圆角处理(glide圆角图片时调用)
 */
public class RoundedCornersTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation 
{
    private float radius = 0f;  
	  
    /**
     * Uses the system display density rather than the given context's: with density 3.0 and dp 4
     * the radius is 12 px.
     */
    public RoundedCornersTransform(Context context, int dp) 
    {  
        super(context);  
        // 根据手机系统获取Dp  
        radius = Resources.getSystem().getDisplayMetrics().density * dp;  
    }
    
    /**
     * 圆角处理Bitmap  
     * @param pool
     * @param source
     * @return resultBitmap
     */
    private Bitmap roundBitmap(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap source) 
    {													
        if (source == null) 
        {  
            return null;  
        }  
        // BitmapPool是个好东西，可以减少内存分配，重复利用bitmap  
        Bitmap result = pool.get(source.getWidth(), source.getHeight(),  
                Bitmap.Config.ARGB_8888);  
        // 没有就自己创建  
        if (result == null) 
        {  
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(),  
                    Bitmap.Config.ARGB_8888);  
        }  
  
        Canvas canvas = new Canvas(result);  
        // 构建一个BitmapShader  
        Paint paint = new Paint();  
        BitmapShader mShader = new BitmapShader(source, Shader.TileMode.CLAMP,  
                Shader.TileMode.CLAMP);  
        paint.setShader(mShader);  
        // 设置抗锯齿  
        paint.setAntiAlias(true);  
  
        RectF rect = new RectF(0f, 0f, source.getWidth(), source.getHeight());  
        // 第2第3个参数分别是圆角的x轴半径和y轴半径  
        canvas.drawRoundRect(rect, radius , radius, paint);
        
        return result;
    }
    @Override  
    protected Bitmap transform(com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool pool, Bitmap toTransform,  
            int outWidth, int outHeight) 
    {  
        // outWidth and outHeight are ignored; the output always has the source bitmap's
        // dimensions.
        return roundBitmap(pool, toTransform);  
    }  

	@Override
	public String getId()
	{
		// The cache key ends with the rounded radius, for example the class name followed by 12
		// for a 12 px radius, so transforms with different radii are cached apart.
		return getClass().getName() + Math.round(radius);
	}
}
