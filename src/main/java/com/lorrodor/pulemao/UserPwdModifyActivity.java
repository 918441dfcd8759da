/*
 * Changes the signed-in user's password: the submit button checks both password fields, modifyPwd
 * sends them with the mobile number held in UserInfoHelp, and the callback shows the server's
 * message. The screen closes only when the reply's status code is "0"; any other code leaves it
 * open for another try.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPwdModifyActivity extends BaseActivity {
	WebServiceHelp wsh = new WebServiceHelp(this,"heroapp_plm");
	Map<String,String> modifyPwdMap = new HashMap<String,String>();
	/**
	 * modifyPwdMethod is both the request name and the key the callback uses to pick out its own
	 * reply.
	 */
	String modifyPwdMethod="modifyPwd",oldPwd="",newPwd="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_pwd_modify); 
		init();
	}

	private void init() {
		initPublicHead("修改密码");
		initControls();
		wsh.setOnWebServiceCallback(wsCallBack);
	}

	private void initControls() {
		btn = (Button)findViewById(R.id.UserModifyPwd_btn_submit);
		btn.setOnClickListener(listener);
	}
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.UserModifyPwd_btn_submit:
				// checkIsEmpty stores the trimmed inputs in oldPwd and newPwd, which modifyPwd
				// then reads, so validation must come first.
				if(!checkIsEmpty()){
					modifyPwd();
				}
				break;
			}
		}
	};
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String method, String json,
				boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if(modifyPwdMethod.equals(method)){
					// A reply without a "status" object throws JSONException and is only logged,
					// so the user sees no message.
					JSONObject statusObj = jsonObj.getJSONObject("status");
					if(Utils.getJsonString(statusObj, "code").equals("0")){
						Toast.makeText(getApplicationContext(), Utils.getJsonString(statusObj, "content"), Toast.LENGTH_SHORT).show();
						finish();
					}else{
						Toast.makeText(getApplicationContext(), Utils.getJsonString(statusObj, "content"), Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 修改密码请求
	 */
	private void modifyPwd(){
		// put replaces earlier values, so a repeated submission reuses the same four keys with
		// fresh passwords rather than adding entries.
		modifyPwdMap.put("yzm", "YOUR_YZM_KEY");
		modifyPwdMap.put("phoneNum", UserInfoHelp.mobile);
		modifyPwdMap.put("oldPwd", oldPwd);
		modifyPwdMap.put("newPwd", newPwd);
		wsh.RequestWebService(modifyPwdMethod, modifyPwdMap, true,"正在加载...");
	}
	private boolean checkIsEmpty() {
		boolean isEmpty = false;
		et = (EditText)findViewById(R.id.UserModifyPwd_oldPwd);
		oldPwd = et.getText().toString().trim();
		et = (EditText)findViewById(R.id.UserModifyPwd_newPwd);
		newPwd = et.getText().toString().trim();
		// The old password is checked before the new one, so only the first empty field is
		// reported.
		if("".equals(oldPwd)){
			Toast.makeText(getApplicationContext(), "请输入原密码", Toast.LENGTH_SHORT).show();
			isEmpty = true;
		}else if ("".equals(newPwd)){
			Toast.makeText(getApplicationContext(), "请输入新密码", Toast.LENGTH_SHORT).show();
			isEmpty = true;
		}
		return isEmpty;
	}
}
