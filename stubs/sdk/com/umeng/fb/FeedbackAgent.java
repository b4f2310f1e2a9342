/* Stand-in for the umeng SDK, which can not be had here: it does nothing visible. */
package com.umeng.fb;

import android.content.Context;

public class FeedbackAgent {
	/** How many times the feedback screen was asked for; there is no screen to open. */
	public static int started;

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void startFeedbackActivity() {
		started++;
	}
}
