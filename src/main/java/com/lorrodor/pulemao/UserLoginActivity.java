/*
 * Signs a user in with phone number and password: the login button validates the fields, sends the
 * request through WSRequest, and the callback turns the JSON reply into a toast and, on success, a
 * saved user record. checkIsEmpty writes phoneNum and pwd, which the request and the callback both
 * read, so it must run before login. On status code "0" the user info goes to userInfo.txt, the
 * application is marked as logged in and the screen closes. The other two links only open
 * UserRegisterActivity and UserFindPwdActivity.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lorrodor.model.UserInfoModel;
import com.nbheyi.util.FilesHelp;
import com.nbheyi.util.MyApplication;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WSRequest;
import com.nbheyi.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginActivity extends BaseActivity {
	WebServiceHelp wsh = new WebServiceHelp(this,"heroapp_plm");
	Map<String,String> loginMap = new HashMap<String,String>();
	/**
	 * Replies are matched against this name, and the callback ignores those for any other method.
	 */
	String loginMethod="userLogin";
	String phoneNum="",pwd="";
	WSRequest wsRequest = new WSRequest(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_login); 
		init();
	}
	private void init() {
		initPublicHead("登录");
		wsh.setOnWebServiceCallback(wsCallback); 
		initControls();
	}
	private void initControls() {
		tv = (TextView)findViewById(R.id.UserLogin_tv_register);
		tv.setOnClickListener(listener);
		tv = (TextView)findViewById(R.id.UserLogin_tv_findPwd);
		tv.setOnClickListener(listener);
		btn = (Button)findViewById(R.id.UserLogin_btn_login);
		btn.setOnClickListener(listener);
	}
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.UserLogin_btn_login:
				// checkIsEmpty refreshes phoneNum and pwd from the inputs, so the request sends
				// what is on screen at the moment of the click.
				if(!checkIsEmpty()){
					wsRequest.login(phoneNum, pwd, true, wsCallback);
				}
				break;
			case R.id.UserLogin_tv_register:
				intent = new Intent(getApplicationContext(),UserRegisterActivity.class);
				startActivity(intent);
				break;
			case R.id.UserLogin_tv_findPwd:
				intent = new Intent(getApplicationContext(),UserFindPwdActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String method, String json,boolean isSuccess) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(json);
				if(loginMethod.equals(method)){
					// A top-level "code" key marks a reply without a "status" object; only its
					// "content" is shown and nothing is saved.
					if(jsonObj.has("code")){
						Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj, "content"), Toast.LENGTH_SHORT).show();
					}else {
					// getJSONObject throws JSONException when "status" is missing, so such replies
					// end in the catch with no message to the user.
					JSONObject statusObj = jsonObj.getJSONObject("status");
					String code = Utils.getJsonString(statusObj, "code");
					String content = Utils.getJsonString(statusObj, "content");
					Toast.makeText(getApplicationContext(), content, Toast.LENGTH_SHORT).show();
					//保存用户数据
					Gson gson = new Gson();
					// The reply is mapped onto UserInfoModel before the code is checked, but only
					// code "0" leads to it being saved.
					UserInfoModel userInfoModel = gson.fromJson(json, UserInfoModel.class);
					userInfoModel.getUserInfo().setPassword(pwd);
					String tempJson = gson.toJson(userInfoModel);
					if("0".equals(code)){
						MyApplication app = (MyApplication)getApplication();
						FilesHelp fh = new FilesHelp();
						fh.saveTextStr("userInfo.txt", tempJson, getApplicationContext());
						app.setLoginStatus();
						finish();
					}	
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}  
		}
	};
	private boolean checkIsEmpty() {
		boolean isEmpty = false;
		et = (EditText)findViewById(R.id.UserLogin_userName);
		phoneNum = et.getText().toString().trim();
		et = (EditText)findViewById(R.id.UserLogin_userPwd);
		pwd = et.getText().toString().trim();
		// The phone is checked first, so at most one prompt shows; "  " trims to "" and gives the
		// phone prompt even if the password is empty too.
		if("".equals(phoneNum)){
			Toast.makeText(getApplicationContext(), "请输入您的手机号!", Toast.LENGTH_SHORT).show();
			isEmpty = true;
		}else if ("".equals(pwd)){
			Toast.makeText(getApplicationContext(), "请输入密码!", Toast.LENGTH_SHORT).show();
			isEmpty = true;
		}
		return isEmpty;
	}
}
