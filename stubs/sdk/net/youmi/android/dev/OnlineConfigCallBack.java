/* Stand-in for the youmi ad SDK, which can not be had here: no ad is ever shown. */
package net.youmi.android.dev;

public interface OnlineConfigCallBack {
	void onGetOnlineConfigSuccessful(String key, String value);

	void onGetOnlineConfigFailed(String key);
}
