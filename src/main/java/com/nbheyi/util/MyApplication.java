/*
 * Runs at app startup. It first sets up ImageLoader with memory caching as the default, so images
 * can load on any screen. It then restores a saved login from a private JSON file into
 * UserInfoHelp's static fields. Last, it registers the WeChat and Weibo share APIs and keeps their
 * handles in static fields for other screens.
 */
package com.nbheyi.util;

import android.app.Application;

import com.google.gson.Gson;
import com.lorrodor.model.UserInfoModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 应用入口:初始化图片加载、恢复保存的登录、注册微信和微博分享
 */
public class MyApplication extends Application {
	public static IWXAPI msgApi;
	public static IWeiboShareAPI mWeiboShareAPI;

	@Override
	public void onCreate() {
		super.onCreate();
		initImageLoader();
		setLoginStatus();
		msgApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		msgApi.registerApp("YOUR_WX_APP_ID");
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
		mWeiboShareAPI.registerApp();
	}

	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).build())
				.build();
		ImageLoader.getInstance().init(config);
	}

	// 从userInfo.txt恢复登录信息
	public void setLoginStatus() {
		FilesHelp fh = new FilesHelp();
		if (!fh.fileIsExists("userInfo.txt", this)) {
			return;
		}
		// The file must hold JSON containing a user info object, because that object's fields are
		// read directly.
		UserInfoModel userInfoModel = new Gson().fromJson(fh.getTxtFileStr("userInfo.txt", this), UserInfoModel.class);
		UserInfoModel.UserInfo userInfo = userInfoModel.getUserInfo();
		// Login is marked only when the file exists; otherwise the defaults in UserInfoHelp stay.
		UserInfoHelp.isLogin = true;
		UserInfoHelp.userInfoModel = userInfoModel;
		UserInfoHelp.userId = userInfo.getUserId();
		UserInfoHelp.mobile = userInfo.getMobile();
		UserInfoHelp.email = userInfo.getEmail();
		// The stored image path is joined to the server base address to form the URL.
		UserInfoHelp.userImgUrl = UrlHelp.WEB_SERVICE_IP + userInfo.getUserImg();
		// Cleared so no bitmap from an earlier state remains.
		UserInfoHelp.userImg = null;
	}
}
