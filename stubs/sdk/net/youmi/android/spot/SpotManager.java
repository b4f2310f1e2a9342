/* Stand-in for the youmi ad SDK, which can not be had here: no ad is ever shown. */
package net.youmi.android.spot;

import android.content.Context;

public class SpotManager {
	private static final SpotManager instance = new SpotManager();

	public static SpotManager getInstance(Context context) {
		return instance;
	}

	public void loadSpotAds() {
	}

	public void setSpotTimeout(long timeout) {
	}

	/** There is no ad to show, so the listener always hears that showing failed. */
	public void showSpotAds(Context context, SpotDialogListener listener) {
		listener.onShowFailed();
	}

	public void disMiss(boolean anim) {
	}

	public void unregisterSceenReceiver() {
	}
}
