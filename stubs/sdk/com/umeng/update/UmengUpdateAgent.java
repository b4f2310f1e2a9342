/* Stand-in for the umeng SDK, which can not be had here: it does nothing visible. */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
