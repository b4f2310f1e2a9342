/* Stand-in for the umeng SDK, which can not be had here: it does nothing visible. */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, TENCENT, QZONE, QQ, WEIXIN, WEIXIN_CIRCLE
}
