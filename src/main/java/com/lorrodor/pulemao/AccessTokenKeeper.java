/*
 * Saves and restores the Weibo access token string in a private SharedPreferences file under a
 * single key. Only the token string is stored, so a restored Oauth2AccessToken has just its token
 * set.
 */
package com.lorrodor.pulemao;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the last Weibo access token in the SharedPreferences "com_weibo_sdk_android".
 */
public class AccessTokenKeeper {
	private static final String PREFERENCES_NAME = "com_weibo_sdk_android";
	private static final String KEY_ACCESS_TOKEN = "access_token";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously, so the token is stored when the method returns.
		pref.edit().putString(KEY_ACCESS_TOKEN, token.getToken()).commit();
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken();
		// When nothing was saved yet, the token is set from the empty default.
		token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
		return token;
	}
}
