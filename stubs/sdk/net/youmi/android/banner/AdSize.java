/* Stand-in for the youmi ad SDK, which can not be had here: no ad is ever shown. */
package net.youmi.android.banner;

public enum AdSize {
	FIT_SCREEN
}
