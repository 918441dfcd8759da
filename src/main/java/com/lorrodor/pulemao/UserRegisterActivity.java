/*
 * Registers a new account with a phone number, an SMS verification code and a password. Tapping
 * the agreement tick toggles isAgree and enables or greys out the register button. The get-code
 * button validates the phone number, starts a 60-second countdown and requests a code, while the
 * register button validates all three inputs and sends userRegistered. The callback reacts only to
 * the registration reply, mapping its status codes to messages and closing the screen on "0". Both
 * request paths re-read the phone field into phoneNum just before building their maps.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.util.TimeCount;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRegisterActivity extends BaseActivity {
	/** 倒计时用 */
	private TimeCount time;
	WebServiceHelp wsh = new WebServiceHelp(this,"heroapp_plm");
	Map<String,String> userRegisterMap = new HashMap<String,String>();
	Map<String,String> getVerifyCodeMap = new HashMap<String,String>();
	/**
	 * The callback compares the method name it receives with these strings to tell the two kinds
	 * of reply apart.
	 */
	String getVerifyCodeMethod="getVerifycode",userRegisterMethod="userRegistered";
	boolean isAgree = false;
	String phoneNum="",securityCode="",newPwd="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_register); 
		init();
	}
	private void init() {
		wsh.setOnWebServiceCallback(wsCallback);
		initPublicHead("注册");
		initControls();
	}
	private void initControls() {
		tv = (TextView) findViewById(R.id.UserRegister_tv_agreement);
		tv.setOnClickListener(listener);
		btn = (Button) findViewById(R.id.UserRegistered_btn_getSecurityCode); 
		btn.setOnClickListener(listener);
		//创建验证码倒计时
		time = new TimeCount(60000L, 1000L, btn);
		btn = (Button) findViewById(R.id.UserRegister_btn_register); 
		btn.setOnClickListener(listener);
		iv = (ImageView) findViewById(R.id.UserRegister_iv_register_no);
		iv.setOnClickListener(listener);
	}
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.UserRegister_iv_register_no:
				iv = (ImageView)findViewById(R.id.UserRegister_iv_register_no);
				// Each tap flips the state, so the register button is enabled only while the tick
				// shows the agreed image.
				if(isAgree){					
					iv.setImageResource(R.drawable.ico_cb_register_no);
					isAgree = false;
					btn = (Button) findViewById(R.id.UserRegister_btn_register); 
					btn.setEnabled(false);
					btn.setBackgroundResource(R.drawable.button_bacground_gray);
				}else{
					iv.setImageResource(R.drawable.ico_cb_register_yes);
					isAgree = true;
					btn = (Button) findViewById(R.id.UserRegister_btn_register); 
					btn.setEnabled(true);
					btn.setBackgroundResource(R.drawable.button_selector_orange);
				}
				break;
			case R.id.UserRegistered_btn_getSecurityCode:
				et = (EditText) findViewById(R.id.UserRegistered_phoneNum);
				phoneNum = et.getText().toString().trim();
				// Exactly 11 characters are required after trimming, e.g. "13800000000" passes
				// while a 10-digit entry shows the phone prompt.
				if(!"".equals(phoneNum) && phoneNum.length()==11){
					getSecurityCode(v);
				}else{
					Toast.makeText(getApplicationContext(), "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.UserRegister_btn_register:
				if(!isEmpty()){					
					userRegister();
				}
				break;
			}
		}
	};
	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback(){
		@Override
		public void doWebServiceCallback(String method, String json,
				boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// status is read before the method is checked, so a reply of either method without
				// a "status" object ends in the catch.
				JSONObject statusObj = jsonObj.getJSONObject("status");
				String code = Utils.getJsonString(statusObj, "code");
				// Since the two method names differ, this holds exactly for registration replies;
				// verify-code replies get no handling here.
				if(!getVerifyCodeMethod.equals(method) && userRegisterMethod.equals(method)){
					// Codes other than 0, -2, -4, -5 and -6 show nothing and keep the screen open.
					if("0".equals(code)){
						Toast.makeText(getApplicationContext(), "注册成功!", Toast.LENGTH_SHORT).show();
						finish();
					}else if("-2".equals(code)){
						Toast.makeText(getApplicationContext(), "该手机号已经被注册", Toast.LENGTH_SHORT).show();
					}else if("-4".equals(code)){
						Toast.makeText(getApplicationContext(), "注册失败,请重试", Toast.LENGTH_SHORT).show();
					}else if("-5".equals(code)){
						Toast.makeText(getApplicationContext(), "验证码不正确", Toast.LENGTH_SHORT).show();
					}else if("-6".equals(code)){
						Toast.makeText(getApplicationContext(), "验证码已过期", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 检查手机号格式，验证码和密码是否为空
	 * @return 有误或为空返回true
	 */
	private boolean isEmpty(){		
		boolean isEmpty=false;
		et = (EditText) findViewById(R.id.UserRegistered_phoneNum);
		phoneNum = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.UserRegistered_securityCode);
		securityCode = et.getText().toString().trim();
		et = (EditText) findViewById(R.id.UserRegistered_loginPassword);
		newPwd = et.getText().toString().trim();
		// The phone rule matches the get-code button's check, and a bad number is reported before
		// the code and password are looked at.
		if(!"".equals(phoneNum) && phoneNum.length()==11){
			if("".equals(securityCode)){
				Toast.makeText(getApplicationContext(), "请输入验证码!", Toast.LENGTH_SHORT).show();
				isEmpty = true;
			}else if("".equals(newPwd)){
				Toast.makeText(getApplicationContext(), "请输入新密码!", Toast.LENGTH_SHORT).show();
				isEmpty = true;
			}
		}else{
			Toast.makeText(getApplicationContext(), "请输入正确的手机号!", Toast.LENGTH_SHORT).show();
			isEmpty = true;
		}
		return isEmpty;
	}
	/**
	 * 获取验证码时，进行的倒计时下，禁用按钮和获取验证码请求
	 * @param v 获取验证码按钮
	 */
	private void getSecurityCode(View v){
		//开始倒计时
		time.start();
		// The button stops taking clicks as the countdown starts, so repeated taps send no extra
		// code requests.
		v.setClickable(false);
		//获取验证码请求
		getVerifyCodeMap.put("phoneNum", phoneNum);
		getVerifyCodeMap.put("type", "1");
		getVerifyCodeMap.put("yzm","YOUR_YZM_KEY");
		wsh.RequestWebService(getVerifyCodeMethod, getVerifyCodeMap, true,"正在加载...");
	}
	/**
	 * 注册请求
	 */
	private void userRegister(){
		// phoneNum, securityCode and newPwd hold the values isEmpty just read, so this must follow
		// a passing isEmpty call.
		userRegisterMap.put("phoneNum", phoneNum);
		userRegisterMap.put("verificationCode", securityCode);
		userRegisterMap.put("loginPwd", newPwd);
		userRegisterMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(userRegisterMethod, userRegisterMap, true,"正在加载...");

	}

}
