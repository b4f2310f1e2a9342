/* Stand-in for the youmi ad SDK, which can not be had here: no ad is ever shown. */
package net.youmi.android.diy;

import android.content.Context;

public class DiyManager {
	public static void showRecommendWall(Context context) {
	}
}
