package com.zalsato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalsato.stubs.Backend;
import com.zalsato.utils.URLUtils;

import java.util.concurrent.Callable;

/** Points the app at the stand-in backend and waits for its answers on the main looper. */
public class TestSupport {

	public static String backend() {
		String url = Backend.start();
		URLUtils.BASEURL = url;
		URLUtils.IMAGEHEADURL = url;
		return url;
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
