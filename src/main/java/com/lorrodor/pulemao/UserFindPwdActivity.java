/*
 * Resets a password in two web-service steps on one screen. The get-code button checks the phone
 * number, starts a TimeCount bound to that button, makes the button unclickable and calls
 * getVerifycode. The submit button validates phone, code and new password, then calls
 * findPassword. Both requests share one WebServiceHelp, whose callback acts only on the
 * findPassword result and closes the screen on code "0".
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nbheyi.util.TimeCount;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFindPwdActivity extends BaseActivity {
	private TimeCount time;
	/**
	 * Built in a field initializer with this activity as context, before onCreate runs; the
	 * callback is attached later in init.
	 */
	WebServiceHelp wsh = new WebServiceHelp(UserFindPwdActivity.this,
			"heroapp_plm");
	Map<String, String> findPwdMap = new HashMap<String, String>();
	Map<String, String> getVerifyCodeMap = new HashMap<String, String>();
	String getVerifyCodeMethod = "getVerifycode";
	String findPwdMethod = "findPassword";
	/**
	 * Filled from the inputs by the click handler and by isEmpty, then read by getSecurityCode and
	 * findPwd, so they must be refreshed before each request.
	 */
	String phoneNum = "", securityCode = "", newPwd = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_find);
		init();
	}

	private void init() {
		wsh.setOnWebServiceCallback(wsCallback);

		initPublicHead("找回密码");
		initControls();
	}

	private void initControls() {
		btn = (Button) findViewById(R.id.UserFind_btn_getSecurityCode);
		// Built once here and only started later in getSecurityCode.
		time = new TimeCount(60000, 1000, btn);
		btn.setOnClickListener(listener);
		btn = (Button) findViewById(R.id.UserFind_btn_find);
		btn.setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.UserFind_btn_getSecurityCode:
				et = (EditText) findViewById(R.id.UserFind_et_phoneNum);
				phoneNum = et.getText().toString().trim();
				// Only the trimmed length is checked, so any 11-character input passes.
				if ("".equals(phoneNum) || phoneNum.length() != 11) {
					Toast.makeText(getApplicationContext(), "请输入正确的手机号!",Toast.LENGTH_SHORT).show();
				} else {
					getSecurityCode(v);
				}
				break;
			case R.id.UserFind_btn_find:
				if(!isEmpty()){
					findPwd();
				}
				break;
			}
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String method, String json,  boolean isSuccess) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(json);
				// The result is discarded, but this throws JSONException when "status" is absent
				// or not an object. That skips the code handling, and the exception is only
				// logged.
				jsonObj.getJSONObject("status");
				String code = Utils.getJsonString(jsonObj, "code");
				// The getVerifycode reply gets no handling. For findPassword, codes other than "0"
				// and "2" show nothing.
				if (getVerifyCodeMethod.equals(method)) {
					
				}else if (findPwdMethod.equals(method)) {
					if("0".equals(code)){
						Toast.makeText(getApplicationContext(), "密码修改成功",Toast.LENGTH_SHORT).show();
						finish();
					}else if("2".equals(code)){
						Toast.makeText(getApplicationContext(), "验证码不正确",Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Returns true when any check fails, showing only the first failing message (phone, then code,
	 * then password). It also reloads the three fields that findPwd sends, so it must run first.
	 */
	private boolean isEmpty() {
		boolean error = false;
		et = (EditText) findViewById(R.id.UserFind_et_phoneNum);
		phoneNum = et.getText().toString().trim();
		
		et = (EditText) findViewById(R.id.UserFind_securityCode);
		securityCode = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.UserFind_newloginPassword);
		newPwd = et.getText().toString().trim();
		
		if ("".equals(phoneNum) || phoneNum.length() != 11) {
			Toast.makeText(getApplicationContext(), "请输入正确的手机号!",
					Toast.LENGTH_SHORT).show();
			error = true;
		} else if( "".equals(securityCode)){
			Toast.makeText(getApplicationContext(), "请输入验证码!",
					Toast.LENGTH_SHORT).show();
			error = true;
		} else if("".equals(newPwd)){
			Toast.makeText(getApplicationContext(), "请输入新密码!",
					Toast.LENGTH_SHORT).show();
			error = true;
		}
		return error;
	}

	private void getSecurityCode(View v) {
		time.start();
		// Made unclickable right after the countdown starts, so another code cannot be requested
		// at once.
		v.setClickable(false);
		getVerifyCodeMap.put("type", "2");
		getVerifyCodeMap.put("phoneNum", phoneNum);
		getVerifyCodeMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(getVerifyCodeMethod, getVerifyCodeMap, true,
				"正在加载...");
	}
	
	private void findPwd(){
		// The same map is reused, so these puts overwrite the previous attempt's values.
		findPwdMap.put("phoneNum", phoneNum);
		findPwdMap.put("verificationCode", securityCode);
		findPwdMap.put("newPwd", newPwd);
		findPwdMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(findPwdMethod, findPwdMap, true, "正在加载...");
	}

}
