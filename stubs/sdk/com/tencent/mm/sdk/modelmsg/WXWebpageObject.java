// Plain stand-in for the WeChat (Tencent mm) SDK (a sign-in/share service, not rebuilt here).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
