/*
 * Two base URL strings, held as public static fields that are not final.
 */
package com.zalsato.utils;

public class URLUtils {

	public static String BASEURL = "http://backend.example";
	
	public static String IMAGEHEADURL = "http://i2.imanhua.com";
}
