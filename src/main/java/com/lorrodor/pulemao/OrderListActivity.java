/*
 * Lists the user's orders filtered by one status, taken from the intent extra or from a tap on one
 * of five tabs. Each change of status recolours the tabs and requests userOrderList again, and a
 * return to the screen reloads too. parseOrderList turns each order into a row showing its first
 * good, its item count and its total. The row adapter adds a shipment or comment button according
 * to status. The comment button copies that order's goods into AppData.orderCommodity before it
 * opens CommentActivity.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.UrlHelp;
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

/**
 * The user's orders under five status tabs. A 待收货 row offers the shipment, a 待评价 row the
 * comment screen.
 */
public class OrderListActivity extends BaseActivity {
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> orderListMap = new HashMap<String, String>();
	String orderListMethod = "userOrderList";
	/**
	 * Sent as the orderStatus filter. A tab is highlighted only when this matches its tabStatus
	 * entry, so an intent value outside that list leaves every tab dark but is still sent.
	 */
	String orderStatus = "全部";

	int[] tabId = { R.id.orderList_tv_tab01, R.id.orderList_tv_tab02, R.id.orderList_tv_tab03,
			R.id.orderList_tv_tab04, R.id.orderList_tv_tab05 };
	/**
	 * Kept parallel to tabId: tab i sets orderStatus to tabStatus[i].
	 */
	String[] tabStatus = { "全部", "待评价", "待发货", "待收货", "售后" };

	ListView listView;
	List<Map<String, Object>> arrayList;
	String[] mapTitle = { "date", "orderStatus", "imgUrl", "name", "price", "quantity", "count", "totalPrice" };
	int[] viewId = { R.id.item_orderList_tv_date, R.id.item_orderList_tv_orderStatus, R.id.item_orderList_img,
			R.id.item_orderList_tv_name, R.id.item_orderList_tv_price, R.id.item_orderList_tv_quantity,
			R.id.item_orderList_tv_count, R.id.item_orderList_tv_totalPrice };
	DecimalFormat df = new DecimalFormat("0.00");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order_list);
		init();
	}

	private void init() {
		initPublicHead("我的订单");
		getIntentData();
		initControls();
		wsh.setOnWebServiceCallback(wsCallBack);
		setCurTab();
		// The tabs are coloured for the starting status before the first load.
		getWSData();
	}

	private void getIntentData() {
		intent = getIntent();
		if (intent.getStringExtra("orderStatus") != null) {
			orderStatus = intent.getStringExtra("orderStatus");
		}
	}

	private void initControls() {
		for (int i = 0; i < tabId.length; i++) {
			tv = (TextView) findViewById(tabId[i]);
			tv.setOnClickListener(tabListener);
		}
		listView = (ListView) findViewById(R.id.orderList_listview);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Orders change after commenting, so the list is reloaded on return.
		getWSData();
	}

	private void getWSData() {
		orderListMap.put("userId", UserInfoHelp.userId);
		orderListMap.put("orderStatus", orderStatus);
		// Only the first page, of up to 100 orders, is requested.
		orderListMap.put("pageIndex", "1");
		orderListMap.put("pageSize", "100");
		orderListMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(orderListMethod, orderListMap, true, "正在加载...");
	}

	/**
	 * The tab of the current status is orange, the others dark.
	 */
	private void setCurTab() {
		for (int i = 0; i < tabId.length; i++) {
			tv = (TextView) findViewById(tabId[i]);
			if (tabStatus[i].equals(orderStatus)) {
				tv.setTextColor(Color.parseColor("#ff6e00"));
			} else {
				tv.setTextColor(Color.parseColor("#333333"));
			}
		}
	}

	private View.OnClickListener tabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The loop matches the tapped view's id against tabId. A tap on the tab already
			// selected still reloads the list.
			for (int i = 0; i < tabId.length; i++) {
				if (tabId[i] == v.getId()) {
					orderStatus = tabStatus[i];
				}
			}
			setCurTab();
			getWSData();
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		@Override
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (orderListMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
						parseOrderList(jsonObj);
					} else {
						// A nonzero code clears the list instead of keeping the rows of the
						// previous tab.
						listView.setAdapter(null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * One row per order, showing its first good. The whole goods array is kept in the row for the
	 * comment button.
	 */
	private void parseOrderList(JSONObject jsonObj) throws JSONException {
		JSONArray orderArr = jsonObj.getJSONArray("list_order");
		arrayList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < orderArr.length(); i++) {
			JSONObject order = orderArr.optJSONObject(i);
			JSONArray commodityArr = order.getJSONArray("list_commodity");
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			tempHashMap.put("orderCode", Utils.getJsonString(order, "orderCode"));
			// orderCode and list_commodity are not in mapTitle. They travel in the row map for the
			// buttons in orderAdapter.
			tempHashMap.put("list_commodity", commodityArr);
			tempHashMap.put(mapTitle[0], Utils.getJsonString(order, "date"));
			tempHashMap.put(mapTitle[1], Utils.getJsonString(order, "orderStatus"));

			int count = 0;
			for (int j = 0; j < commodityArr.length(); j++) {
				// The quantities of all goods are summed, so 2 and 3 give 共5件商品, while the row
				// shows only the first good's own quantity.
				count += Integer.valueOf(Utils.getJsonString(commodityArr.optJSONObject(j), "quantity"));
			}
			if (commodityArr.length() > 0) {
				JSONObject first = commodityArr.optJSONObject(0);
				tempHashMap.put(mapTitle[2], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(first, "imgUrl"));
				tempHashMap.put(mapTitle[3], Utils.getJsonString(first, "name"));
				tempHashMap.put(mapTitle[4], "￥" + Utils.getJsonString(first, "price"));
				tempHashMap.put(mapTitle[5], "x" + Utils.getJsonString(first, "quantity"));
			} else {
				tempHashMap.put(mapTitle[2], "");
				tempHashMap.put(mapTitle[3], "");
				tempHashMap.put(mapTitle[4], "");
				tempHashMap.put(mapTitle[5], "");
			}
			tempHashMap.put(mapTitle[6], "共" + count + "件商品");
			String totalPrice = Utils.getJsonString(order, "totalPrice");
			// An empty total shows 0.00; otherwise it is reformatted to two decimals, so "59.9"
			// gives 合计:￥59.90.
			tempHashMap.put(mapTitle[7], "合计:￥" + ("".equals(totalPrice) ? "0.00" : df.format(Double.valueOf(totalPrice))));
			arrayList.add(tempHashMap);
		}
		listView.setAdapter(new orderAdapter(R.layout.item_order_list, viewId, mapTitle, arrayList, this));
	}

	/**
	 * Fills AppData.orderCommodity with the order's goods; imgUrl stays the relative path the
	 * server sends, CommentActivity prefixes it.
	 */
	private void fillOrderCommodity(JSONArray commodityArr) {
		// A new list replaces any goods held before, so CommentActivity sees only the tapped
		// order's goods.
		AppData.orderCommodity = new ArrayList<CommodityBean>();
		for (int i = 0; i < commodityArr.length(); i++) {
			JSONObject commodity = commodityArr.optJSONObject(i);
			CommodityBean commodityBean = new CommodityBean();
			commodityBean.setCommodityId(Utils.getJsonString(commodity, "commodityId"));
			commodityBean.setImgUrl(Utils.getJsonString(commodity, "imgUrl"));
			commodityBean.setName(Utils.getJsonString(commodity, "name"));
			commodityBean.setPrice(Utils.getJsonString(commodity, "price"));
			commodityBean.setQuantity(Utils.getJsonString(commodity, "quantity"));
			AppData.orderCommodity.add(commodityBean);
		}
	}

	private class orderAdapter extends CustomExpandableBaseAdapter {

		public orderAdapter(int layout, int[] viewId, String[] mapTitle, List<Map<String, Object>> list,
				Activity context) {
			super(layout, viewId, mapTitle, list, context);
		}

		@Override
		public void convert(View v, int position) {
			// Returns at once when rowViews already holds a view for this position, leaving that
			// row as it is.
			if (rowViews.get(position) != null) {
				return;
			}
			// Reads the activity's arrayList by position; it is the same list the adapter was
			// given.
			final Map<String, Object> order = arrayList.get(position);
			final String orderCode = order.get("orderCode").toString();
			String status = order.get(mapTitle[1]).toString();
			tv = (TextView) v.findViewById(R.id.item_orderList_tv_btn1);
			// Only 待收货 and 待评价 rows show the button bar, and every other status hides it. The
			// single button, item_orderList_tv_btn1, changes its text and action by status.
			if ("待收货".equals(status)) {
				v.findViewById(R.id.item_orderList_ll_btnArr).setVisibility(View.VISIBLE);
				tv.setText("查看物流");
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The order code is captured per row, so the shipment screen opens for the
						// order that was tapped.
						intent = new Intent(getApplicationContext(), OrderShipmentActivity.class);
						intent.putExtra("orderCode", orderCode);
						startActivity(intent);
					}
				});
			} else if ("待评价".equals(status)) {
				v.findViewById(R.id.item_orderList_ll_btnArr).setVisibility(View.VISIBLE);
				tv.setText("评价");
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The goods are copied at tap time from the JSONArray stored in the row.
						fillOrderCommodity((JSONArray) order.get("list_commodity"));
						intent = new Intent(getApplicationContext(), CommentActivity.class);
						intent.putExtra("orderCode", orderCode);
						startActivity(intent);
					}
				});
			} else {
				v.findViewById(R.id.item_orderList_ll_btnArr).setVisibility(View.GONE);
			}
		}
	}
}
