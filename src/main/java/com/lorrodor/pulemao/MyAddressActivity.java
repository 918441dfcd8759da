/*
 * Lists the addresses of the user in UserInfoHelp.userId from the web service and lets the user
 * pick, edit, add or delete them. The list is requested in onResume, so it reloads whenever the
 * screen returns, for example after the add or edit screen closes. The shared callback, registered
 * during onCreate, parses the reply into row maps and a new adapter. Tapping a row either returns
 * the address to the caller or opens the edit screen, depending on the flag extra. A long press
 * offers delete, and the delete reply triggers another list request.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的地址管理
 */
public class MyAddressActivity extends BaseActivity {
	ListView listView;
	MyaddressAdapter cbAdapter;
	List<Map<String, Object>> arrayList;
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> addressListMap = new HashMap<String, String>();
	Map<String, String> addressDeleteMap = new HashMap<String, String>();
	String addressListMethod = "userAddressList";
	String addressDeleteMethod = "userAddressDelete";
	/**
	 * Keys under which parseAddress stores name, phoneNum and address, in that order; viewId gives
	 * the text view each key fills, position by position.
	 */
	String[] mapTitle = { "imgUrl", "name", "price" };
	int[] viewId = { R.id.item_address_tv_name, R.id.item_address_tv_phoneNum,
			R.id.item_address_tv_address };
	String[] optionMenu = { "删除", "取消" };
	/**
	 * Set from the flag extra; it decides what a row tap does.
	 */
	String flag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_address);
		init();
	}

	protected void onResume() {
		super.onResume();
		// Runs after onCreate has registered the callback, and again on every return to this
		// screen, so additions and edits made on other screens show up.
		getWSData();
	}

	// 初始化页面
	private void init() {
		getIntentData();
		initPublicHead("地址管理");
		initControls();
		wsh.setOnWebServiceCallback(wsCallBack);
	}

	// 获取Intent传递的数据
	private void getIntentData() {
		intent = getIntent();
		flag = intent.getStringExtra("flag");
	}

	// 初始化控件
	private void initControls() {
		btn = (Button) findViewById(R.id.myAddress_btn_adressAdd);
		btn.setOnClickListener(listener);

		listView = (ListView) findViewById(R.id.myAddress_lv_listview);
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.myAddress_btn_adressAdd:
				intent = new Intent(getApplicationContext(),
						MyAddressDetailActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	// Item点击事件
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// arrayList is set only by parseAddress, which also sets the adapter, so there are
			// rows to click only after a successful load.
			Map<String, Object> map = arrayList.get(position);
			String addressId = map.get("id").toString();
			String name = map.get(mapTitle[0]).toString();
			String phoneNum = map.get(mapTitle[1]).toString();
			String address = map.get(mapTitle[2]).toString();
			// Any flag other than the empty string, including a missing extra (null), returns the
			// address. The result intent carries the id and the three text fields, and finish()
			// delivers it to the caller.
			if (!"".equals(flag)) {
				intent = new Intent(getApplicationContext(),
						OrderConfirmActivity.class);
				setResult(RESULT_OK, intent);
				intent.putExtra("addressId", addressId);
				intent.putExtra("name", name);
				intent.putExtra("phoneNum", phoneNum);
				intent.putExtra("address", address);
				finish();
			} else {
				// Otherwise opens the edit screen, also passing isDefault, which the return branch
				// does not send.
				intent = new Intent(getApplicationContext(),
						MyAddressDetailActivity.class);
				intent.putExtra("addressId", map.get("id").toString());
				intent.putExtra("isDefault", map.get("isDefault").toString());
				intent.putExtra("name", map.get(mapTitle[0]).toString());
				intent.putExtra("phoneNum", map.get(mapTitle[1]).toString());
				intent.putExtra("address", map.get(mapTitle[2]).toString());
				startActivity(intent);
			}
		}
	};

	// Item长按事件
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Captures the pressed row now, so the confirm dialog deletes that row's id even
			// though the dialog runs later.
			final Map<String, Object> tempMap = arrayList.get(position);
			// 弹出窗口
			new Utils.OptionMenu(MyAddressActivity.this, optionMenu,
					R.layout.alert_list_view, R.layout.item_left_text,
					R.id.alertListView_listView) {
				@Override
				public void onOptionMenuClick(AdapterView<?> partentView,
						View view, int position, long id) {
					// Position 0 is "删除"; choosing "取消" (position 1) does nothing here. Deleting
					// still needs a second confirmation in the dialog.
					if (position == 0) {
						AlertDialog.Builder build = new AlertDialog.Builder(
								MyAddressActivity.this);
						build.setTitle("提示")
								.setMessage("您确定要删除该信息吗?")
								.setPositiveButton("删除",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												deleteMyAddress(tempMap.get("id")
														.toString());
											}
										});
						// 当点"取消"时的操作
						build.setNegativeButton("取消", null);
						build.create().show();
					}
				}
			}.showOptionMenu();
			return true;
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String Method, String Json,
				boolean isSuccess) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(Json);
				// List replies are parsed only when the status code is "0". Any delete reply,
				// whatever its status, triggers a fresh list request, which replaces the whole
				// list.
				if (addressListMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code")
							.equals("0")) {
						parseAddress(jsonObj);
					}
				} else if (addressDeleteMethod.equals(Method)) {
					getWSData();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	// 获取物流地址
	private void getWSData() {
		// The list request sends only the fixed key and UserInfoHelp.userId; the map is reused and
		// overwritten on each call.
		addressListMap.put("yzm", "YOUR_YZM_KEY");
		addressListMap.put("userId", UserInfoHelp.userId);
		wsh.RequestWebService(addressListMethod, addressListMap, true,
				"正在加载...");
	}

	// 删除地址
	private void deleteMyAddress(String addressId) {
		addressDeleteMap.put("yzm", "YOUR_YZM_KEY");
		addressDeleteMap.put("userId", UserInfoHelp.userId);
		addressDeleteMap.put("addressId", addressId);
		wsh.RequestWebService(addressDeleteMethod, addressDeleteMap, true,
				"正在加载...");
	}

	// 解析物流地址
	private void parseAddress(JSONObject jsonObj) throws JSONException {
		// A fresh list and adapter are built on every reply, so rows removed on the server
		// disappear. getJSONArray throws when list_address is missing, and the callback only logs
		// it, so the old list stays on screen.
		arrayList = new ArrayList<Map<String, Object>>();
		JSONArray addressArr = jsonObj.getJSONArray("list_address");
		for (int i = 0; i < addressArr.length(); i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			JSONObject addressObj = addressArr.optJSONObject(i);
			tempHashMap.put("id", Utils.getJsonString(addressObj, "id"));
			tempHashMap.put("isDefault",
					Utils.getJsonString(addressObj, "isDefault"));
			tempHashMap.put(mapTitle[0],
					Utils.getJsonString(addressObj, "name"));
			tempHashMap.put(mapTitle[1],
					Utils.getJsonString(addressObj, "phoneNum"));
			tempHashMap.put(mapTitle[2],
					Utils.getJsonString(addressObj, "address"));

			arrayList.add(tempHashMap);
		}
		cbAdapter = new MyaddressAdapter(R.layout.item_my_address, viewId,
				mapTitle, arrayList,
				this);
		listView.setAdapter(cbAdapter);
	}

	private class MyaddressAdapter extends CustomExpandableBaseAdapter {
		private Map<String, Object> tempMap;

		public MyaddressAdapter(int layout, int[] viewId, String[] mapTitle,
				List<Map<String, Object>> list, Activity context) {
			super(layout, viewId, mapTitle, list, context);
		}

		@Override
		public void convert(View v, int position) {
			// Reads the row from the outer arrayList, the same list given to super. Shows the
			// default label only when isDefault is "1", hides it for "0", and leaves its
			// visibility unchanged for any other value.
			tempMap = arrayList.get(position);
			String isDefault = tempMap.get("isDefault").toString();
			if (isDefault.equals("1")) {
				tv = (TextView) v.findViewById(R.id.item_address_tv_default);
				tv.setVisibility(View.VISIBLE);
			} else if (isDefault.equals("0")) {
				tv = (TextView) v.findViewById(R.id.item_address_tv_default);
				tv.setVisibility(View.GONE);
			}
		}
	}
}
