// Plain stand-in for the Sina Weibo share SDK (a sign-in/share service, not rebuilt here).
package com.sina.weibo.sdk.api.share;

public class BaseResponse {
	public int errCode;
	public String transaction;
}
