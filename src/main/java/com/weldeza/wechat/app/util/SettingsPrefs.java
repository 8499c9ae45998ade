/*
 * Thin wrappers over the private SharedPreferences file "Setting"; every getter and setter reads
 * or writes that same file by key.
 */
package com.weldeza.wechat.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs
{
    /**
     * Returns null when the key has never been stored.
     */
    public static String getString2(Context ctx,String key){
        SharedPreferences sp = ctx.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        return sp.getString(key,null);
    }
    public static void putString(Context ctx,String key,String value){
        SharedPreferences sp = ctx.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key, value);
		// apply updates the in-memory values at once and writes to disk in the background, so a
		// following get already sees the new value.
		edit.apply();
    }
    
    public static void putBoolean(Context ctx,String key,boolean value){
        SharedPreferences sp = ctx.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key, value);
		edit.apply();
    }
    
    public static boolean getBoolean(Context ctx,String key,boolean defValue){
        SharedPreferences sp = ctx.getSharedPreferences("Setting", Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }
    
    
}
