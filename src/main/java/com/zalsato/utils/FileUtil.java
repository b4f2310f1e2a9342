package com.zalsato.utils;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FileUtil {

	/** Deletes the folder at path with everything in it. */
	public static void deleteDirectory(String path) {
		File dir = new File(path);
		clearDirectory(dir, Collections.<String>emptyList());
		dir.delete();
	}

	/**
	 * Clears dir: deletes every file under it and every sub folder, except the folders whose path
	 * is in keep (as built by DatabaseHelper.queryNotCache, e.g. "/mnt/sdcard/kmh/12345cache"),
	 * which stay with their content. dir itself stays.
	 */
	public static void clearDirectory(File dir, List<String> keep) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				if (!keep.contains(file.getPath())) {
					clearDirectory(file, keep);
					file.delete();
				}
			} else {
				file.delete();
			}
		}
	}

	/**
	 * The saved cover of the book whose image url is url, named by the url's hashCode, e.g.
	 * "/mnt/sdcard/kmh/fengmian/-42.png". The file may not exist.
	 */
	public static File getFengmianFile(String url) {
		return new File("/mnt/sdcard/kmh/fengmian/"
				+ (url == null ? "" : url.hashCode()) + ".png");
	}
}
