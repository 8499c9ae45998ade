/*
 * Global static holders for screen width, height and density; each stays zero until assigned.
 */
package com.weldeza.wechat.app.util;

public class DisplayState
{
	public static int width;
	public static int height;
	public static double density;
}
