/*
 * Configures the shared image loader once per process, before any activity uses it. Images are
 * cached on disc in a fixed external directory under MD5 file names and in a 2 MB LRU memory
 * cache, and load tasks run first in, first out.
 */
package com.zalsato.ui;

import android.app.Application;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MyApplication extends Application {

	/**
	 * 设置全局图片加载框架,只在应用启动时执行一次
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// -------------图片加载信息框架，添加一次即可-----------------//
		// 创建存储路径
		File dirPath = new File("/mnt/sdcard/kmh/filecache");
		if (!dirPath.exists()) {
			// mkdirs creates any missing parent folders as well.
			dirPath.mkdirs();
		}
		// 2 * 1024 * 1024 is 2,097,152 bytes for the memory cache, and 50 * 1024 * 1024 is
		// 52,428,800 bytes for the disc size.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.denyCacheImageMultipleSizesInMemory().memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).discCacheSize(50 * 1024 * 1024)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.FIFO).discCacheFileCount(100)
				.discCache(new UnlimitedDiscCache(dirPath))
				// 日志信息
				.writeDebugLogs().build();
		// 初始化ImageLoader配置
		ImageLoader.getInstance().init(config);
	}
}
