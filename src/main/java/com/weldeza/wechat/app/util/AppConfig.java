/*
 * Holds one mutable global switch, enabled, which starts as true.
 */
package com.weldeza.wechat.app.util;

public class AppConfig 
{
	public static boolean enabled = true;
}
