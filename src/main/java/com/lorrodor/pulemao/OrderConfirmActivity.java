/*
 * Shows the goods held in AppData.orderCommodity with their item count and total, and sends them
 * as an order. The user picks an address and a coupon on other screens. initData adds price times
 * quantity plus shipping for each good into totalPrice. onActivityResult stores the chosen
 * addressId, or the userCouponId and discount, and redraws the total as totalPrice minus discount.
 * Submit only toasts while addressId is empty, and a success answer closes the screen.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;
import com.nbheyi.util.CustomBaseAdapter;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Confirms the order held in AppData.orderCommodity: address and coupon are picked on other
 * screens for a result, the submit sends userOrderAdd. No payment.
 */
public class OrderConfirmActivity extends BaseActivity {
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> orderAddMap = new HashMap<String, String>();
	String orderAddMethod = "userOrderAdd";

	ListView listView;
	List<Map<String, Object>> arrayList;
	String[] mapTitle = { "imgUrl", "name", "price", "quantity" };
	int[] viewId = { R.id.item_orderList_img, R.id.item_orderList_tv_name, R.id.item_orderList_tv_price,
			R.id.item_orderList_tv_quantity };

	String addressId = "";
	String userCouponId = "";
	/**
	 * Amount taken off by the chosen coupon. It stays 0 until a coupon comes back, so the first
	 * total shown is the full totalPrice.
	 */
	double discount = 0;
	/** Goods plus shipping, before the coupon. */
	double totalPrice = 0;
	DecimalFormat df = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);
		init();
	}

	private void init() {
		initPublicHead("确认订单");
		initControls();
		wsh.setOnWebServiceCallback(wsCallBack);
		initData();
	}

	private void initControls() {
		rl = (RelativeLayout) findViewById(R.id.confirmOrder_rl_address);
		rl.setOnClickListener(listener);
		ll = (LinearLayout) findViewById(R.id.confirmOrder_ll_coupon);
		ll.setOnClickListener(listener);
		btn = (Button) findViewById(R.id.confirmOrder_btn_submit);
		btn.setOnClickListener(listener);
		listView = (ListView) findViewById(R.id.confirmOrder_listview);
	}

	/**
	 * imgUrl is used as stored: the detail and cart screens already put the full URL in it.
	 */
	private void initData() {
		arrayList = new ArrayList<Map<String, Object>>();
		int count = 0;
		totalPrice = 0;
		for (int i = 0; i < AppData.orderCommodity.size(); i++) {
			CommodityBean commodity = AppData.orderCommodity.get(i);
			// The quantity is parsed as a whole number, and each unit counts toward the 共N件商品
			// line.
			int quantity = Integer.valueOf(commodity.getQuantity());
			count += quantity;
			// Shipping is added once per good, not once per unit: a good at 10.50 x 3 with 6
			// shipping adds 31.50 + 6 = 37.50.
			totalPrice += toDouble(commodity.getPrice()) * quantity + toDouble(commodity.getShippingCosts());

			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			tempHashMap.put(mapTitle[0], commodity.getImgUrl());
			tempHashMap.put(mapTitle[1], commodity.getName());
			tempHashMap.put(mapTitle[2], "￥" + commodity.getPrice());
			tempHashMap.put(mapTitle[3], "x" + quantity);
			arrayList.add(tempHashMap);
		}
		listView.setAdapter(new CustomBaseAdapter(R.layout.item_order_list, viewId, mapTitle, arrayList, this));

		tv = (TextView) findViewById(R.id.confirmOrder_tv_quantity);
		tv.setText("共" + count + "件商品");
		showTotalPrice();
	}

	private void showTotalPrice() {
		tv = (TextView) findViewById(R.id.confirmOrder_tv_totalPrice);
		// The total is formatted to two decimals through df: 37.5 with a 5 coupon shows ￥32.50.
		tv.setText("￥" + df.format(totalPrice - discount));
	}

	/** An empty price or shipping cost counts as 0. */
	private double toDouble(String value) {
		// Null or blank gives 0, so a good without shipping adds nothing; any other text is parsed
		// after trimming.
		if (value == null || "".equals(value.trim())) {
			return 0;
		}
		return Double.valueOf(value.trim());
	}

	private void submitOrder() {
		orderAddMap.put("userId", UserInfoHelp.userId);
		orderAddMap.put("addressId", addressId);
		orderAddMap.put("userCouponId", userCouponId);
		// The whole goods list is sent as one Gson JSON array of the CommodityBean objects.
		orderAddMap.put("commodityJson", new Gson().toJson(AppData.orderCommodity));
		orderAddMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(orderAddMethod, orderAddMap, true, "正在提交...");
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.confirmOrder_rl_address:
				intent = new Intent(getApplicationContext(), MyAddressActivity.class);
				intent.putExtra("flag", "select");
				startActivityForResult(intent, 1);
				break;
			case R.id.confirmOrder_ll_coupon:
				intent = new Intent(getApplicationContext(), MyCouponListActivity.class);
				intent.putExtra("flag", "select");
				// The picker receives the pre-coupon total and the coupon that is already chosen.
				intent.putExtra("totalPrice", totalPrice);
				intent.putExtra("userCouponId", userCouponId);
				startActivityForResult(intent, 2);
				break;
			case R.id.confirmOrder_btn_submit:
				// addressId stays empty until an address comes back with RESULT_OK, so until then
				// submit only shows a toast.
				if ("".equals(addressId)) {
					Toast.makeText(getApplicationContext(), "请选择收货地址", Toast.LENGTH_SHORT).show();
				} else {
					submitOrder();
				}
				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick leaves the address and coupon as they were.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 1) {
			// Request 1 is the address picker. Its extras carry the id sent with the order, plus
			// the name, phone and address that are shown.
			addressId = data.getStringExtra("addressId");
			tv = (TextView) findViewById(R.id.confirmOrder_address_tv_name);
			tv.setText(data.getStringExtra("name"));
			tv = (TextView) findViewById(R.id.confirmOrder_address_tv_phoneNum);
			tv.setText(data.getStringExtra("phoneNum"));
			tv = (TextView) findViewById(R.id.confirmOrder_address_tv_address);
			tv.setText(data.getStringExtra("address"));
		} else if (requestCode == 2 && !"".equals(data.getStringExtra("discount"))) {
			// An empty discount: the picker was confirmed without a tap, so the coupon stays as it was.
			userCouponId = data.getStringExtra("userCouponId");
			// Request 2 is the coupon picker, and the new discount replaces the old one rather
			// than adding to it.
			discount = toDouble(data.getStringExtra("discount"));
			tv = (TextView) findViewById(R.id.confirmOrder_tv_coupon);
			tv.setText("-￥" + df.format(discount));
			showTotalPrice();
		}
	}

	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		@Override
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (orderAddMethod.equals(Method)) {
					JSONObject status = jsonObj.getJSONObject("status");
					if ("0".equals(Utils.getJsonString(status, "code"))) {
						Toast.makeText(getApplicationContext(), "订单提交成功", Toast.LENGTH_SHORT).show();
						// On success the screen closes, and AppData.orderCommodity is left as it
						// was.
						finish();
					} else {
						// Any nonzero code shows the server's content text and keeps the screen
						// open for another try.
						Toast.makeText(getApplicationContext(), Utils.getJsonString(status, "content"),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
