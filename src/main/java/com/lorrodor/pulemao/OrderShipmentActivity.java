/*
 * Shows shipment tracking for the order whose code arrives in the launching Intent under
 * "orderCode". init sets the header, finds the list, reads the code, registers wsCallback and only
 * then sends the "userOrderShipment" request. The reply is parsed by Gson into orderShipment, and
 * fillData fills the image, three status lines and a list of (content, time) rows. ShipmentAdapter
 * restyles the first row and enlarges its icon once it has been laid out. If the shipment has no
 * data list, a message is shown and the screen closes.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nbheyi.bean.OrderShipment;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.ListViewForScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderShipmentActivity extends BaseActivity {
	/**
	 * Set by wsCallback just before fillData runs; fillData reads only this field, so the two must
	 * stay in that order.
	 */
	OrderShipment orderShipment;
	List<Map<String, Object>> orderShipmentArrayList;
	ShipmentAdapter shipmentAdapter;
	WebServiceHelp wsh = new WebServiceHelp(OrderShipmentActivity.this,
			"heroapp_plm");
	Map<String, String> orderShipmentMap = new HashMap<String, String>();
	ListViewForScrollView listView;
	String orderShipmentMethod = "userOrderShipment";
	/**
	 * mapTitle and viewId are parallel arrays: the value under the key at index i goes to the view
	 * id at index i, so "content" fills the content text and "time" fills the time text;
	 * reordering only one of them swaps the fields.
	 */
	String[] mapTitle = new String[] { "content", "time" };
	int[] viewId = { R.id.item_orderShipment_content,
			R.id.item_orderShipment_time };
	String orderCode = "";

	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback() {// webservice线程请求回调方法
		@Override
		public void doWebServiceCallback(String Method, String Json,
				boolean isSuccess) {
			// WebService返回数据到这里 根据返回数据更新UI
			if (orderShipmentMethod.equals(Method)) {
				Gson gson = new Gson();
				orderShipment = gson.fromJson(Json, OrderShipment.class);
				fillData();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {// 继承Activity类，必须重写oncreat方法
		super.onCreate(savedInstanceState);// 回调父类的Oncreat 方法
		setContentView(R.layout.activity_order_shipment);// 加载指定的布局XML文件
		init();
	}

	private void init() {
		initPublicHead("\u7269\u6d41\u8be6\u60c5");// 设置标题
		initControls();// 初始化控件
		// Must run before getWSData, because the request sends orderCode.
		getIntentData();// 获取传递的值
		// Registered before the request is sent so the reply is delivered to wsCallback.
		wsh.setOnWebServiceCallback(wsCallback);
		getWSData();
	}

	private void getIntentData() {
		// Null when the Intent lacks the extra, and that null is then put into the request map
		// unchanged.
		orderCode = getIntent().getStringExtra("orderCode");
	}

	private void initControls() {
		listView = (ListViewForScrollView) findViewById(R.id.orderShipment_listView);
	}

	private void getWSData() {
		orderShipmentMap.put("orderCode", orderCode);
		orderShipmentMap.put("yzm", "YOUR_YZM_KEY");
		// The reply comes back through wsCallback with Method equal to orderShipmentMethod.
		wsh.RequestWebService(orderShipmentMethod, orderShipmentMap, true,
				"\u6b63\u5728\u52a0\u8f7d...");
	}

	private void fillData() {
		// A new list on each call, so a repeated reply replaces the rows instead of adding to
		// them.
		orderShipmentArrayList = new ArrayList<Map<String, Object>>();
		if (orderShipment != null) {
			iv = (ImageView) findViewById(R.id.orderShipment_img);
			// The image address is WEB_SERVICE_IP followed by the path returned in the reply.
			ImageLoader
					.getInstance()
					.displayImage(
							UrlHelp.WEB_SERVICE_IP
									+ orderShipment.getImgUrl(), iv);// 一般物流图片

			tv = (TextView) findViewById(R.id.orderShipment_status);
			tv.setText("\u7269\u6d41\u72b6\u6001:"
					+ orderShipment.getShipment().getState());
			tv = (TextView) findViewById(R.id.orderShipment_com);
			tv.setText("\u627f\u8fd0\u516c\u53f8:"
					+ orderShipment.getShipment().getCom());
			tv = (TextView) findViewById(R.id.orderShipment_nu);
			tv.setText("\u8fd0\u5355\u7f16\u53f7:"
					+ orderShipment.getShipment().getNu());

			// Each data entry becomes one row map in server order; for example, three entries give
			// rows 0 to 2, and row 0 is the one the adapter highlights. An empty but non-null list
			// gives an empty list with no message.
			if (orderShipment.getShipment().getData() != null) {
				for (int i = 0; i < orderShipment.getShipment().getData()
						.size(); i++) {
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
					tempHashMap.put(mapTitle[0], orderShipment.getShipment()
							.getData().get(i).getContext());
					tempHashMap.put(mapTitle[1], orderShipment.getShipment()
							.getData().get(i).getTime());
					orderShipmentArrayList.add(tempHashMap);
				}
				shipmentAdapter = new ShipmentAdapter(
						R.layout.item_order_shipment, viewId, mapTitle,
						orderShipmentArrayList, OrderShipmentActivity.this);
				listView.setFocusable(false);
				listView.setAdapter(shipmentAdapter);
				listView.setFocusable(true);
			} else {
				Toast.makeText(getApplicationContext(),
						"\u8be5\u8ba2\u5355\u6ca1\u6709\u7269\u6d41\u4fe1\u606f!", Toast.LENGTH_SHORT)
						.show();
				this.finish();
			}
		}
	}

	private class ShipmentAdapter extends CustomExpandableBaseAdapter {

		public ShipmentAdapter(int layout, int[] viewId, String[] mapTitle,
				List<Map<String, Object>> list, Activity context) {
			super(layout, viewId, mapTitle, list, context);
		}

		@Override
		public void convert(final View v, int position) {
			// Styling applies only when no cached view exists for this position, and only to
			// position 0.
			if (rowViews.get(position) == null) {
				if (position == 0) {

					tv = (TextView) v.findViewById(R.id.item_orderShipment_content);
					tv.setTextColor(Color.parseColor("#1bb38f"));
					
					tv = (TextView) v.findViewById(R.id.item_orderShipment_time);
					tv.setTextColor(Color.parseColor("#1bb38f"));
					
					iv = (ImageView) v.findViewById(R.id.item_orderShipment_iv);
					iv.setImageResource(R.drawable.ico_wuliu1);// 第一个条目使用单独的图标
					
					v.findViewById(R.id.item_orderShipment_view).setVisibility(View.INVISIBLE);//第一个条目 隐藏支持线显示
					
					// The icon's width is known only after layout, so the resize waits for a
					// global layout pass; for example, a 40 px wide icon becomes 60 by 60.
					iv.getViewTreeObserver().addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {// 设置图片大小
								@Override
								public void onGlobalLayout() {
									// setLayoutParams triggers another layout pass, so the tag
									// marks the icon as resized and stops it from growing by 1.5
									// on every pass.
									if (v.findViewById(R.id.item_orderShipment_iv).getTag() == null) {// 如果标记为空才进行
										// Looked up again from v because iv is a shared field that
										// may point at another view by the time the listener
										// fires.
										iv = (ImageView) v
												.findViewById(R.id.item_orderShipment_iv);
										LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
												(int) (iv.getWidth() * 1.5),
												(int) (iv.getWidth() * 1.5));
										iv.setLayoutParams(linearParams);// 使设置好的布局参数应用到控件
										iv.setTag("\u5df2\u91cd\u7ed8");// 设置标记
									}
								}
							});
				}
			}
		}
	}

}
