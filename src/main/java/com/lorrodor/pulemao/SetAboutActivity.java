/*
 * Shows the about screen: onCreate loads activity_settings_about and init sets the common header
 * title through initPublicHead, with no further setup in this class.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;

import com.nbheyi.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

public class SetAboutActivity extends BaseActivity {

	WebServiceHelp wsh = new WebServiceHelp(SetAboutActivity.this,"heroapp_plm");
	Map<String,String> orderListMap = new HashMap<String,String>();
	String orderListMethod = "userOrderList";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {//继承Activity类，必须重写oncreat方法
		super.onCreate(savedInstanceState);//回调父类的Oncreat 方法
		setContentView(R.layout.activity_settings_about);//加载指定的布局XML文件
		init();
	}
	
	private void init(){			
		initPublicHead("\u5173\u4e8e\u6211\u4eec");//设置标题
	}

}
