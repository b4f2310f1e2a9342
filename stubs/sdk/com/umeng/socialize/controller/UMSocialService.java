/* Stand-in for the umeng SDK, which can not be had here: it does nothing visible. */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMSsoHandler;

/** Keeps what it was given to share; opening the share panel only records that media as shared. */
public class UMSocialService {
	private UMImage media;
	public UMImage shared;
	private final Config config = new Config();

	public void setShareMedia(UMImage media) {
		this.media = media;
	}

	public void openShare(Activity activity, boolean fromSso) {
		shared = media;
	}

	public Config getConfig() {
		return config;
	}

	public static class Config {
		/** No platform signs in here, so no request is ever an SSO callback. */
		public UMSsoHandler getSsoHandler(int requestCode) {
			return null;
		}

		public void setSsoHandler(UMSsoHandler handler) {
		}

		public void supportQQPlatform(Activity activity, String appId, String appKey, String url) {
		}

		public void setPlatforms(SHARE_MEDIA... platforms) {
		}

		public void setPlatformOrder(SHARE_MEDIA... platforms) {
		}

		public WXHandler supportWXPlatform(Context context, String appId, String contentUrl) {
			return new WXHandler();
		}

		public WXHandler supportWXCirclePlatform(Context context, String appId, String contentUrl) {
			return new WXHandler();
		}

		public void setSinaCallbackUrl(String url) {
		}
	}

	public static class WXHandler {
		public void setWXTitle(String title) {
		}

		public void setCircleTitle(String title) {
		}
	}
}
