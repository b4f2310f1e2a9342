/* Stand-in for the youmi ad SDK, which can not be had here: no ad is ever shown. */
package net.youmi.android;

import android.content.Context;

import net.youmi.android.dev.OnlineConfigCallBack;

public class AdManager {
	private static final AdManager instance = new AdManager();

	public static AdManager getInstance(Context context) {
		return instance;
	}

	public void init(String appId, String appSecret, boolean isTestModel) {
	}

	public void setEnableDebugLog(boolean enable) {
	}

	/** No online config server is reachable: the key is always reported as failed. */
	public void asyncGetOnlineConfig(String key, OnlineConfigCallBack callBack) {
		callBack.onGetOnlineConfigFailed(key);
	}
}
