/*
 * Wraps a handful of service methods shared by several screens. Each public method builds a fresh
 * parameter map, and request adds the yzm field and hands the map to a new WebServiceHelp bound to
 * the heroapp_plm service. The reply comes back later through the caller's callback on the main
 * thread, tagged with the method name, so one callback can serve several calls.
 */
package com.nbheyi.util;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 几个页面共用的WebService请求
 */
public class WSRequest {
	private Activity activity;

	public WSRequest(Activity activity) {
		this.activity = activity;
	}

	private void request(String method, Map<String, String> map, boolean showDialog, String dialogText,
			WebServiceHelp.WebServiceCallback cb) {
		// Added here rather than by each caller, so every request carries yzm. The map is always
		// the caller's own new HashMap, so writing into it touches nothing shared.
		map.put("yzm", "YOUR_YZM_KEY");
		// A new helper is made per call, so concurrent requests never replace each other's
		// callback.
		WebServiceHelp wsh = new WebServiceHelp(activity, "heroapp_plm");
		wsh.setOnWebServiceCallback(cb);
		wsh.RequestWebService(method, map, showDialog, dialogText);
	}

	// 登录
	public void login(String phoneNum, String pwd, boolean showDialog, WebServiceHelp.WebServiceCallback cb) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("phoneNum", phoneNum);
		map.put("loginPwd", pwd);
		// Only login lets the caller turn the progress dialog off; the other methods always show
		// one.
		request("userLogin", map, showDialog, "正在登录...", cb);
	}

	// 意见反馈
	public void feedback(String contact, String opinion, WebServiceHelp.WebServiceCallback cb) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("contact", contact);
		map.put("opinion", opinion);
		request("feedback", map, true, "正在提交...", cb);
	}

	// 营养知识详情
	public void getArticle_Nutritional(String articleId, WebServiceHelp.WebServiceCallback cb) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("articleId", articleId);
		request("article_NutritionalDetail", map, true, "正在加载...", cb);
	}

	// 商品列表(每页12个)
	public void getCommodityList(String plant, int pageIndex, String phase, WebServiceHelp.WebServiceCallback cb) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("searchKey", "");
		map.put("plant", plant);
		map.put("category", "");
		map.put("phase", phase);
		map.put("pageIndex", String.valueOf(pageIndex));
		map.put("pageSize", "12");
		request("commodityList", map, true, "正在加载...", cb);
	}

	// 领取优惠券
	public void receiveCoupon(String couponId, WebServiceHelp.WebServiceCallback cb) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("userId", UserInfoHelp.userId);
		map.put("couponId", couponId);
		request("couponReceive", map, true, "正在领取...", cb);
	}
}
