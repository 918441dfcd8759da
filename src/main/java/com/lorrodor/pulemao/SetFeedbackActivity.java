/*
 * Lets the user send feedback. Tapping the button reads and trims the contact and opinion fields,
 * prompts for whichever is empty, and otherwise passes both to WSRequest.feedback with wsCallback.
 * When the reply's status code is "0", a confirmation is shown and the screen closes; any other
 * reply leaves it open.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nbheyi.bean.Status;
import com.nbheyi.util.WSRequest;
import com.nbheyi.util.WebServiceHelp;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFeedbackActivity extends BaseActivity{
	WSRequest wsReques = new WSRequest(SetFeedbackActivity.this);
	String contact = "";
	String opinion = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {//继承Activity类，必须重写oncreat方法
		super.onCreate(savedInstanceState);//回调父类的Oncreat 方法
		setContentView(R.layout.activity_set_options);//加载指定的布局XML文件
		init();
	}
	
	private void init(){			
		initPublicHead("\u610f\u89c1\u53cd\u9988");//设置标题
		initControls();
	}
	
	private void initControls(){
		btn = (Button)findViewById(R.id.SetOpinion_btn_opinion);//意见反馈
		btn.setOnClickListener(listener);//增加监听器
	}	
	
	
	/**
	 * Contact is checked first, so when both are empty only the contact prompt appears;
	 * whitespace-only input counts as empty because of trim. The fields are assigned before
	 * returning so the listener can send them.
	 */
	private boolean checkIsEmpty(){//检测文本框是否为空(为空返回true),并且给contact和opinion赋值
		et = (EditText)findViewById(R.id.SetOpinion_et_contact);
		contact = et.getText().toString().trim();
		et = (EditText)findViewById(R.id.SetOpinion_et_opinion);
		opinion = et.getText().toString().trim();
		if("".equals(contact)){
			Toast.makeText(getApplicationContext(), "\u8bf7\u8f93\u5165\u8054\u7cfb\u65b9\u5f0f", Toast.LENGTH_SHORT).show(); 
			return true;
		}else if("".equals(opinion)){
			Toast.makeText(getApplicationContext(),"\u8bf7\u8f93\u5165\u60a8\u7684\u610f\u89c1", Toast.LENGTH_SHORT).show(); 
			return true;
		}else{
			return false;
		}
	}
	
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
				
				case R.id.SetOpinion_btn_opinion://意见反馈
					// Sends only when both fields are filled, using the values checkIsEmpty just
					// stored.
					if(!checkIsEmpty()){
						wsReques.feedback(contact, opinion, wsCallback);
					}				
				break;
				default:
				break;
			}
		}
	};
	
	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback() {// webservice线程请求回调方法

		@Override
		public void doWebServiceCallback(String Method, String Json,
				boolean isSuccess) {
			try {
				// getString returns the status value as text even when it is a nested object, and
				// Gson maps that text to Status. Only code "0" closes the screen; a JSONException,
				// such as a missing status key, is only printed.
				JSONObject jsonObj = new JSONObject(Json);
				Gson gs = new Gson();
				if("0".equals(gs.fromJson(jsonObj.getString("status"), Status.class).getCode())){
					Toast.makeText(getApplicationContext(), "\u60a8\u7684\u610f\u89c1\u5df2\u63d0\u4ea4\u6210\u529f!", Toast.LENGTH_SHORT).show();
					SetFeedbackActivity.this.finish();
				}				
			} catch (JSONException e) {
				e.printStackTrace();
			}									
		}
	};
}
