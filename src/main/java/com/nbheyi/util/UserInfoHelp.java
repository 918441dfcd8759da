/*
 * Static holder for the logged-in user's id, contact details, image URL and bitmap; the fields
 * start empty or false until a login is restored.
 */
package com.nbheyi.util;

import android.graphics.Bitmap;

import com.lorrodor.model.UserInfoModel;

/**
 * 当前登录用户的信息(由MyApplication.setLoginStatus填充)
 */
public class UserInfoHelp {
	public static boolean isLogin = false;
	public static String mobile = "";
	public static String userId = "";
	public static String email = "";
	public static String userImgUrl = "";
	/**
	 * Null until a bitmap is assigned; setLoginStatus clears it.
	 */
	public static Bitmap userImg;
	public static UserInfoModel userInfoModel = new UserInfoModel();
}
