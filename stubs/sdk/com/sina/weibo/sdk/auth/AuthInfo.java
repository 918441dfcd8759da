// Plain stand-in for the Sina Weibo share SDK (a sign-in/share service, not rebuilt here).
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
