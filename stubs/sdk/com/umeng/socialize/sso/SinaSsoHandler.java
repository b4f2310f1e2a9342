/* Stand-in for the umeng SDK, which can not be had here: it does nothing visible. */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
