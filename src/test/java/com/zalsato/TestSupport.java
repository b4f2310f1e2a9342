package com.zalsato;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zalsato.stubs.Backend;
import com.zalsato.utils.URLUtils;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Points the app at the stand-in backend, gives the host a named network as a device has, and
 * waits for the backend's answers on the main looper.
 */
public class TestSupport {

	public static String backend() {
		network(ConnectivityManager.TYPE_WIFI);
		String url = Backend.start();
		URLUtils.BASEURL = url;
		URLUtils.IMAGEHEADURL = url;
		return url;
	}

	/** Names the host's networks as a device does and makes the one of this type the connected one. */
	public static void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			ReflectionHelpers.setField(info, "mTypeName",
					info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
			shadowOf(info).setConnectionStatus(info.getType() == type);
			if (info.getType() == type) {
				shadowOf(cm).setActiveNetworkInfo(info);
			}
		}
	}

	/** Runs the main looper until the condition holds, for at most thirty seconds. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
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
