/*
 * XORs text with a key taken from the device: the phone's device ID when READ_PHONE_STATE is
 * granted, otherwise the Wi-Fi MAC address, otherwise nothing. The static init must run before any
 * instance method, because encrypt, decrypt and xorBytes all read the static key that init fills.
 * Applying the same XOR twice gives back the original text, which is why encrypt and decrypt share
 * one routine.
 */
package com.weldeza.wechat.app.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

public class XorCipher
{
    private static char[] key = {};
    private static int keyLength = 0;
    public static void init(Context context)
    {
        String deviceId = null;
        try
        {
        	if (ActivityCompat.checkSelfPermission(context,Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        	{
	            TelephonyManager tm = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);  

	        	deviceId = tm.getDeviceId();
	            
        	}
        } catch (Exception e)
        {
        	LogUtil.logError("setKey err = " + e.getMessage());
        }
        try // 读设备号出错时也要取MAC地址，否则密钥为空
        {
            // On the first call key is still empty, so only a null ID triggers the MAC lookup; on
            // later calls an ID shorter than the current key does too.
            if(deviceId == null || deviceId.length() < key.length)
            {
            	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            	deviceId = wifiManager.getConnectionInfo().getMacAddress();
            }
            
          
        } catch (Exception e)
        {
        	LogUtil.logError("setKey err = " + e.getMessage());
        }

        // Same test after both lookups: if neither produced a usable value the key becomes empty.
        if(deviceId == null || deviceId.length() < key.length)
        {
        	deviceId = "";
        }
        key = deviceId.toCharArray();
        keyLength = key.length;
    }

    private static String xorString(String message)
    {
        if (message == null)
            return null;
        
        {
        	char[] messageChars = message.toCharArray();
            char[] result = new char[messageChars.length];

        	if(keyLength >= messageChars.length)
	        {
	        	for(int i = 0; i < messageChars.length; i ++)
		        {
	        		result[i] = (char)(messageChars[i] ^ key[i]);
		        }
	        }
	        else
	        {
	        	for(int i = 0; i < messageChars.length; i ++)
		        {
	        		// The key repeats: with a 3-character key, message positions 0 to 4 use key
	        		// indices 0, 1, 2, 0, 1.
	        		result[i] = (char)(messageChars[i] ^ key[i % keyLength]);
		        }
	        }
	        if(result.length == 0)
	        {
	        	return "";
	        }
	        
	      return new String(result);
        }
    }

    public String encrypt(String message)
    {
    	return xorString(message);
    }

    /**
     * Each key character is combined with a byte and truncated to 8 bits, and the result is
     * decoded with the platform default charset.
     */
    public String xorBytes(byte[] message)
    {
    	byte[] result = new byte[message.length];

        if(keyLength >= message.length)
        {
        	int keyIndex = 0;
        	for(int i = 0 ; i < message.length; i ++)
	        {
	        	result[i] = (byte)(message[i] ^ key[keyIndex ++]);
	        }
        }
        else
        {
        	int keyIndex = 0;
        	for(int i = 0 ; i < message.length; i ++)
	        {
	        	result[i] = (byte)(message[i] ^ key[keyIndex ++ %keyLength]);
	        }
        }
    	
        return new String(result);
    }

    public String decrypt(String message)
    {
        return xorString(message);
    }
}
