/*
 * Shows an address form filled from the launching Intent, lets the user flip a default flag, and
 * sends the form to the address web service once no field is blank. onCreate runs init, which
 * reads the extras and fills the fields through getIntentData and setData before the click
 * listener and the service callback are wired. A tap on the save button first copies the three
 * text fields into name, phoneNum and address in checkIsEmpty, so addOrModifyAddress sends what is
 * on screen. A reply with status code 0 shows the server's message and closes the screen.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAddressDetailActivity extends BaseActivity {

	// Tools
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	
	// Map存储前台WS数据
	Map<String, String> addressAddMap = new HashMap<String, String>();
	
	// WebService方法名
	String addressAddOrModifyMethod = "userAddressAddOrModify";
	
	
	// 布尔数据
	boolean isDefault = false;
	
	// String data
	String phoneNum = "", name = "", addressId = "", address = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_address_detail);
		
		init();
	}

	// 前台初始化
	private void init() {
		initPublicHead("地址管理");
		
		getIntentData();
		
		initControls();
		
		wsh.setOnWebServiceCallback(wsCallBack);
	}

	// 获取控件
	private void initControls() {
		rl = (RelativeLayout)findViewById(R.id.addressAdd_rl_switch);
		rl.setOnClickListener(listener);
		btn = (Button)findViewById(R.id.addressAdd_btn_adressAdd);
		btn.setOnClickListener(listener);
	}
	
	// 获取Intent数据
	private void getIntentData() {
		intent = getIntent();
		// Only the exact extra "1" turns the switch on; a missing extra or any other value leaves
		// it off.
		isDefault = "1".equals((intent.getStringExtra("isDefault")));
		addressId = intent.getStringExtra("addressId");
		// addressId is turned into an empty string so the request map never receives null for it.
		if(addressId == null)addressId = "";
		// These three extras are kept as given, possibly null, until checkIsEmpty overwrites them
		// from the fields.
		name = intent.getStringExtra("name");
		phoneNum = intent.getStringExtra("phoneNum");
		address = intent.getStringExtra("address");
		setData();
	}
	
	// 设置数据
	private void setData() {
		et = (EditText)findViewById(R.id.addressAdd_et_name);
		et.setText(name);
		et = (EditText)findViewById(R.id.addressAdd_et_phoneNum);
		et.setText(phoneNum);
		et = (EditText)findViewById(R.id.addressAdd_et_address);
		et.setText(address);
		// The switch image follows isDefault so it matches the flag the request will send.
		if(isDefault) {
			iv = (ImageView)findViewById(R.id.addressAdd_iv_switch);
			iv.setImageResource(R.drawable.switch_on);
		} else {
			iv = (ImageView)findViewById(R.id.addressAdd_iv_switch);
			iv.setImageResource(R.drawable.switch_off);
		}
	}
	
	// 点击事件监听器
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Tapping the switch row flips isDefault and its image together, keeping the two in
			// step.
			case R.id.addressAdd_rl_switch:
				iv = (ImageView)findViewById(R.id.addressAdd_iv_switch);
				if(isDefault) {
					iv.setImageResource(R.drawable.switch_off);
					isDefault = false;
				} else {
					iv.setImageResource(R.drawable.switch_on);
					isDefault = true;
				}
				break;
			case R.id.addressAdd_btn_adressAdd:
				// checkIsEmpty returns true when a field is missing, so the request goes out only
				// when all three fields are filled.
				if(!checkIsEmpty()) {
					addOrModifyAddress();
				}
				break;
			default:
				break;
			}
		}
	};
	
	// 检测参数是否为空
		private boolean checkIsEmpty() {
			et = (EditText)findViewById(R.id.addressAdd_et_name);
			name = et.getText().toString();
			et = (EditText)findViewById(R.id.addressAdd_et_phoneNum);
			phoneNum = et.getText().toString();
			et = (EditText)findViewById(R.id.addressAdd_et_address);
			address = et.getText().toString();
			// The checks run in the order name, phone, address, and only the first blank one gets
			// a toast. Text made only of spaces counts as filled, since it is compared to ""
			// without trimming.
			if("".equals(name)) {
				Toast.makeText(getApplicationContext(), "请输入收货人姓名", Toast.LENGTH_SHORT).show();
				return true;
			}
			if("".equals(phoneNum)) {
				Toast.makeText(getApplicationContext(), "请输入联系电话", Toast.LENGTH_SHORT).show();
				return true;
			}
			if("".equals(address)) {
				Toast.makeText(getApplicationContext(), "请输入收货地址", Toast.LENGTH_SHORT).show();
				return true;
			}
			return false;
		}
	
	private void addOrModifyAddress() {
		// 准备请求参数
		addressAddMap.put("yzm", "YOUR_YZM_KEY");
		addressAddMap.put("userId", UserInfoHelp.userId);
		// The flag is sent as the label 默认 when on and as an empty string when off.
		addressAddMap.put("isDefault", isDefault?"默认":"");
		addressAddMap.put("name", name);
		addressAddMap.put("phoneNum", phoneNum);
		addressAddMap.put("address", address);
		addressAddMap.put("addressId", addressId);
		
		// 请求WebService
		wsh.RequestWebService(addressAddOrModifyMethod, addressAddMap, true, "正在加载...");
	}
	
	// WebSercvice回调事件
		private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
			public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
				JSONObject jsonObj = null;
				try {
					jsonObj = new JSONObject(Json);
					// 添加或修改地址
					if(addressAddOrModifyMethod.equals(Method)) {
						JSONObject jo = jsonObj.getJSONObject("status");
						// Only code "0" gives feedback and closes the screen. Any other code
						// leaves the form open with no message, and a JSON parse failure is only
						// printed.
						if(Utils.getJsonString(jo, "code").equals("0")) {
							Toast.makeText(getApplicationContext(), Utils.getJsonString(jo, "content"), Toast.LENGTH_SHORT).show();
							finish();
						}
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
}
