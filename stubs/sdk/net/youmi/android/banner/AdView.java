/* Stand-in for the youmi ad SDK, which can not be had here: no ad is ever shown. */
package net.youmi.android.banner;

import android.content.Context;
import android.view.View;

/** An empty banner: it takes no room and shows nothing. */
public class AdView extends View {
	public AdView(Context context, AdSize size) {
		super(context);
	}
}
