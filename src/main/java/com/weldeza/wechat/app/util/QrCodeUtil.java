/*
 * Renders a string as a QR code Bitmap with ZXing: the encoder produces a bit matrix, which is
 * copied pixel by pixel into an ARGB_8888 bitmap using two caller-chosen colours. The short
 * overload fills in defaults for the longer one.
 */
package com.weldeza.wechat.app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * 生成二维码
 */
public class QrCodeUtil 
{

    /**
     * Defaults: UTF-8 text, black on white, margin hint "2"; the empty error-correction string
     * means no error-correction hint is set, so ZXing applies its own default.
     */
    public static Bitmap createQrCode(String str, int width, int height) 
    {
       return createQrCode(str, width, height, "UTF-8", "", "2",
                Color.BLACK, Color.WHITE);
    }

    /**
     * Returns null for an empty or null string, a negative width or height, or when ZXing throws
     * WriterException; each empty hint string is left out of the hints table.
     */
    public static Bitmap createQrCode(String str, int width, int height,
                                      String character_set, String error_correction, String margin,
                                      int color_black, int color_white) 
    {
        if (TextUtils.isEmpty(str))
        {
            return null;
        }
        if (width >= 0 && height >= 0)
        {
            try
            {
                Hashtable<EncodeHintType, String> hints = new Hashtable<>();
                if (!TextUtils.isEmpty(character_set))
                {
                    hints.put(EncodeHintType.CHARACTER_SET, character_set);
                }
                if (!TextUtils.isEmpty(error_correction))
                {
                    hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
                }
                if (!TextUtils.isEmpty(margin))
                {
                    hints.put(EncodeHintType.MARGIN, margin);
                }
                BitMatrix bitMatrix = new QRCodeWriter().encode(str, BarcodeFormat.QR_CODE, width, height, hints);
                // 按行把点阵填成像素颜色
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++)
                {
                    for (int x = 0; x < width; x++)
                    {
                        if (bitMatrix.get(x, y))
                        {
                            // Row-major indexing: with width 200, module (3, 2) lands at index 2 *
                            // 200 + 3 = 403.
                            pixels[y * width + x] = color_black;
                        }
                        else
                        {
                            pixels[y * width + x] = color_white;
                        }
                    }
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // Stride equals width because pixels holds one row after another with no padding.
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                return bitmap;
            }
            catch (WriterException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}
