// Plain stand-in for the WeChat (Tencent mm) SDK (a sign-in/share service, not rebuilt here).
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
	public static class Req {
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
