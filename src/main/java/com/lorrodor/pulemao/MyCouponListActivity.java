/*
 * Shows the signed-in user's coupons in a list and, when started with a flag extra, lets the user
 * pick one and hand it back to the caller. onCreate reads the intent extras, wires the header
 * button and the list, registers the web-service callback and then sends the coupon_myList
 * request. The callback turns the response into row maps and builds the adapter. Row taps update
 * the shared selection fields userCouponId, discount and limitTotalPrice. The header button checks
 * totalPrice against limitTotalPrice before returning the selection as the activity result.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCouponListActivity extends BaseActivity {
	ListView listView;
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> couponListMap = new HashMap<String, String>();
	String myCouponListMethod = "coupon_myList";
	List<Map<String, Object>> arrayList;
	/**
	 * parseCouponList stores price, date and the two text fields under these keys, and the array
	 * goes to the adapter together with viewId, entry for entry.
	 */
	String[] mapTitle = { "price", "date", "comtent", "comtent2" };
	int[] viewId = { R.id.item_coupon_tv_price, R.id.item_coupon_tv_date,
			R.id.item_coupon_tv_content1, R.id.item_coupon_tv_content2 };
	couponAdapter cbAdapter;
	int pageIndex = 1;
	/**
	 * getStringExtra gives null when the caller passed no flag. Only a non-null flag turns on
	 * selection mode: the confirm button, the check areas and row taps.
	 */
	String flag = "";
	/**
	 * Starts as the caller's current choice, which may be null, and is replaced by each row tap;
	 * it is returned on confirm.
	 */
	String userCouponId = "";
	String discount = "";
	double totalPrice = 0;
	/**
	 * Minimum order total of the tapped coupon. It stays 0 until a row is tapped, so confirming
	 * without a tap always passes the check.
	 */
	double limitTotalPrice = 0;
	/**
	 * Used in the toast, for example 100 prints as 100.00.
	 */
	DecimalFormat df = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_coupon_list);
		init();
	}

	private void init() {
		getIntentData();
		initPublicHead("我的优惠券");
		initControls();
		// The callback is registered before getWSData sends the request, so the response reaches
		// wsCallBack.
		wsh.setOnWebServiceCallback(wsCallBack);
		getWSData();
	}

	private void getIntentData() {
		intent = getIntent();
		flag = intent.getStringExtra("flag");
		// A missing totalPrice extra counts as 0.
		totalPrice = intent.getDoubleExtra("totalPrice", 0);
		userCouponId = intent.getStringExtra("userCouponId");
	}

	private void initControls() {
		tv = (TextView) findViewById(R.id.head_tv_text);
		tv.setText("确定");
		// Only selection mode makes the confirm button visible, but its listener is attached
		// either way.
		if (flag != null) {
			tv.setVisibility(View.VISIBLE);
		}
		tv.setOnClickListener(listener);
		listView = (ListView) findViewById(R.id.myCouponList_listView);
		listView.setOnItemClickListener(onItemClickListener);
	}

	private void getWSData() {
		couponListMap.put("yzm", "YOUR_YZM_KEY");
		couponListMap.put("userId", UserInfoHelp.userId);
		couponListMap.put("pageIndex", String.valueOf(pageIndex));
		// The screen never asks for a second page, so one page holds all of the user's coupons.
		couponListMap.put("pageSize", "1000");
		wsh.RequestWebService(myCouponListMethod, couponListMap, true, "正在加载...");
	}

	private void parseCouponList(JSONObject jsonObj) throws JSONException {
		// Each response replaces the whole list and adapter rather than adding to them.
		arrayList = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> tempHashMap;
		JSONArray couponArr = jsonObj.getJSONArray("list_coupon");
		for (int i = 0; i < couponArr.length(); i++) {
			tempHashMap = new HashMap<String, Object>();
			JSONObject coupon = couponArr.optJSONObject(i);
			String isOutOfDate = Utils.getJsonString(coupon, "isOutOfDate");
			"已过期".equals(isOutOfDate);
			tempHashMap.put("userCouponId",
					Utils.getJsonString(coupon, "userCouponId"));
			tempHashMap.put("limitPrice",
					Utils.getJsonString(coupon, "limitPrice"));
			tempHashMap.put(mapTitle[0], Utils.getJsonString(coupon, "price"));
			tempHashMap.put(mapTitle[1],
					Utils.getJsonString(coupon, "expireDate"));
			tempHashMap.put(mapTitle[2],
					Utils.getJsonString(coupon, "description"));
			tempHashMap.put(mapTitle[3], Utils.getJsonString(coupon, "title"));
			arrayList.add(tempHashMap);
		}
		cbAdapter = new couponAdapter(R.layout.item_coupon, viewId, mapTitle,
				arrayList, this);
		listView.setAdapter(cbAdapter);
	}

	private class couponAdapter extends CustomExpandableBaseAdapter {

		public couponAdapter(int itemlayout, int[] viewIds, String[] mapTitles,
				List<Map<String, Object>> list, Activity act) {
			super(itemlayout, viewIds, mapTitles, list, act);
		}

		@Override
		public void convert(View v, int position) {
			// A position is skipped once hasLoaded has an entry for it. Otherwise, in selection
			// mode, the check area is shown and the row whose userCouponId matches the caller's
			// choice gets the ico_ok1 mark.
			if (hasLoaded.get(position) == null) {
				if (flag != null) {
					ll = (LinearLayout) v
							.findViewById(R.id.item_coupon_ll_cb);
					ll.setVisibility(View.VISIBLE);
					String tempUserCouponId = arrayList.get(position)
							.get("userCouponId").toString();
					if (userCouponId != null
							&& tempUserCouponId.equals(userCouponId)) {
						iv = (ImageView) v
								.findViewById(R.id.item_coupon_iv_cb);
						iv.setImageResource(R.drawable.ico_ok1);
					}
				}
			}
		}
	}

	// 监听对象的初始化方法
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_tv_text:
				// With totalPrice 80 and limitTotalPrice 100, the toast names 100.00 and the
				// screen stays open.
				if (totalPrice < limitTotalPrice) {
					Toast.makeText(getApplicationContext(),
							"您所选的优惠券需订单满" + df.format(limitTotalPrice) + "元才能使用!",
							Toast.LENGTH_LONG).show();
					return;
				}
				intent = getIntent();
				setResult(RESULT_OK, intent);
				intent.putExtra("userCouponId", userCouponId);
				intent.putExtra("discount", discount);
				finish();
				break;
			default:
				break;
			}
		}
	};
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (flag != null) {
				// Only on-screen rows are children of the list, so this resets the mark on every
				// visible row before the tapped row is marked.
				for (int i = 0; i < parent.getChildCount(); i++) {
					iv = (ImageView) parent.getChildAt(i).findViewById(
							R.id.item_coupon_iv_cb);
					iv.setImageResource(R.drawable.ico_ok0);
				}
				Map<String, Object> tempMap = arrayList.get(position);
				userCouponId = tempMap.get("userCouponId").toString();
				discount = tempMap.get("price").toString();
				// An empty or non-numeric limitPrice counts as no minimum.
				try {
					// For example, the string "100" gives 100.0.
					limitTotalPrice = Double.valueOf(tempMap.get("limitPrice")
							.toString());
				} catch (NumberFormatException e) {
					limitTotalPrice = 0;
				}
				iv = (ImageView) view.findViewById(R.id.item_coupon_iv_cb);
				iv.setImageResource(R.drawable.ico_ok1);
			}
		}
	};

	// webservice回调对象的初始化方法
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String Method, String Json,
				boolean issuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (myCouponListMethod.equals(Method)) {
					// A top-level code key marks an error payload, whose content is toasted.
					// Otherwise only status.code "0" fills the list, and any other status is
					// ignored without a message.
					if (jsonObj.has("code")) {
						Toast.makeText(getApplicationContext(),
								Utils.getJsonString(jsonObj, "content"),
								Toast.LENGTH_SHORT).show();
					} else {
						if (Utils.getJsonString(jsonObj.getJSONObject("status"),
								"code").equals("0")) {
							parseCouponList(jsonObj);
						}
					}
				}
			} catch (JSONException e) {
				// Malformed JSON is only logged, and the list stays as it was.
				e.printStackTrace();
			}
		}
	};
}
