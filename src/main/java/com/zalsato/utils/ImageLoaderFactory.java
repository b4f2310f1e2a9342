/*
 * Keeps one shared AsynImageSetter, created at class load, for all callers.
 */
package com.zalsato.utils;

public class ImageLoaderFactory{

	private static AsynImageSetter imageSetter= new AsynImageSetter(); 
	
	// 得到AsynImageSetter实例  
	public static AsynImageSetter getImageSetter() {
		return imageSetter; 
	}

	
}
