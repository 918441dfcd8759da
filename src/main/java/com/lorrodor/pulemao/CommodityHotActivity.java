/*
 * Shows a grid of commodities fetched page by page from the commodityList web service call, with
 * an empty search key, plant and category. init registers wsCallBack before getWSData sends page
 * 1. Each reply with status code 0 goes to parseCommodity, which fills commodityArrayList and the
 * grid's adapter. Scrolling the grid to its end runs autoLoadListener, which raises pageIndex and
 * requests again. A tap on a cell opens CommodityDetailActivity with that cell's commodityId.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.GridViewAdapter115;
import com.nbheyi.util.UrlHelp;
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
 * 人气推荐 商品列表
 */
public class CommodityHotActivity extends BaseActivity {
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm"); // 预创建webService帮助对象
	/**
	 * The same map is sent with every request; getWSData overwrites each of its keys, so only
	 * pageIndex differs between pages.
	 */
	Map<String, String> map = new HashMap<String, String>(); // 存储需访问的URL参数的map
	String commodityListMethod = "commodityList"; // 指定要访问的接口
	String searchKey = "";

	GridView gv;
	List<Map<String, Object>> commodityArrayList;
	GridViewAdapter115 cbAdapter; // 声明商品适配器
	/**
	 * mapTitle and viewId are passed to the adapter together and paired by index, e.g. the value
	 * under "price" belongs to item_home_commodityPrice.
	 */
	String[] mapTitle = { "imgUrl", "name", "price" };
	int[] viewId = { R.id.item_home_commodityImg, R.id.item_home_commodityName, R.id.item_home_commodityPrice };
	int pageIndex = 1; // 当第n页的商品
	/**
	 * Only the first page that is parsed creates a new list; every later page is appended to it.
	 */
	boolean isRefreshing = true; // 是否刷新（初始化时为true）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_hot);
		init();
	}

	/**
	 * 自定义初始化
	 */
	private void init() {
		initPublicHead("人气推荐");
		initControls();
		// Registered before getWSData so that the reply to page 1 reaches wsCallBack.
		wsh.setOnWebServiceCallback(wsCallBack);
		getWSData();
	}
	
	/**
	 * 实例化控件
	 */
	private void initControls() {
		gv = (GridView) findViewById(R.id.commodityHot_gv);
		gv.setOnScrollListener(autoLoadListener); // 设置自动加载事件
		gv.setOnItemClickListener(onItemClickListener); // 设置单项点击事件
	}

	/**
	 * 获取远程数据
	 */
	private void getWSData() {
		map.put("yzm", "YOUR_YZM_KEY"); // 验证参数
		map.put("searchKey", searchKey); // 搜索框内容
		map.put("plant", ""); // 商品模块
		map.put("category", ""); // 分类
		map.put("pageIndex", String.valueOf(pageIndex)); // 当第n页的商品
		map.put("pageSize", "12"); // 每页显示12条数据
		wsh.RequestWebService(commodityListMethod, map, true, "正在加载..."); // 请求webService数据并提示"正在加载"的动画信息
	}

	/**
	 * 解析商品数据
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseCommodity(JSONObject jsonObj) throws JSONException {
		// A reply without list_commodity throws JSONException, which wsCallBack catches and treats
		// like a failed page.
		JSONArray hotCommodityArr = jsonObj.getJSONArray("list_commodity"); // 获取商品json数据
		if (isRefreshing) {
			isRefreshing = false;
			commodityArrayList = new ArrayList<Map<String, Object>>();
		}

		for (int i = 0; i < hotCommodityArr.length(); i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			JSONObject commodityObj = hotCommodityArr.optJSONObject(i);
			tempHashMap.put("commodityId", Utils.getJsonString(commodityObj, "commodityId"));
			// The image path from the server is prefixed with UrlHelp.WEB_SERVICE_IP before it is
			// stored under imgUrl.
			tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(commodityObj, "imgUrl"));
			tempHashMap.put(mapTitle[1], Utils.getJsonString(commodityObj, "name"));
			tempHashMap.put(mapTitle[2], Utils.getJsonString(commodityObj, "price"));
			commodityArrayList.add(tempHashMap);
		}

		// The first page builds the adapter around commodityArrayList, even when that page is
		// empty. Later pages were appended to that same list object, so the grid only needs
		// notifyDataSetChanged. An empty later page shows just the toast.
		if (cbAdapter == null) {
			cbAdapter = new GridViewAdapter115(R.layout.item_home_hot_commodity, viewId, mapTitle,
					R.id.item_home_commodityImg, commodityArrayList, this);
			gv.setAdapter(cbAdapter);
		} else if (hotCommodityArr.length() == 0) {
			Toast.makeText(this, "没有更多商品了!", Toast.LENGTH_SHORT).show();
		} else {
			cbAdapter.notifyDataSetChanged(); // 数据更新
			autoLoadListener.setFinishLoding();
		}
	}

	/*
	 * 单项点击
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes commodityArrayList, the list the adapter was built with.
			String commodityId = commodityArrayList.get(position).get("commodityId").toString();
			intent = new Intent(getApplicationContext(), CommodityDetailActivity.class);
			intent.putExtra("commodityId", commodityId);
			startActivity(intent);
		}
	};

	/**
	 * 当滚动到底部的监听
	 */
	AutoLoadListener autoLoadListener = new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {
		@Override
		public void execute() {
			// With pages 1 and 2 shown, reaching the end sets pageIndex to 3 and requests that
			// page.
			pageIndex++; // 页面 +1，为下一页的数据
			getWSData();
		}
	});

	/**
	 * 获得webService数据后的回调监听
	 */
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (commodityListMethod.equals(Method)) {
					String status_code = Utils.getJsonString(jsonObj.getJSONObject("status"), "code");
					// Only status code "0" is parsed. Any other code, a missing "status" object
					// (JSONException) or a failed request leaves the list and adapter unchanged,
					// and a later page that did not come is asked for again at the next end.
					if (status_code.equals("0")) {
						parseCommodity(jsonObj);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If the request for page 3 fails, pageIndex goes back to 2, so the next end raises it
			// to 3 again; page 1 is never lowered.
			if (pageIndex > 1) {
				pageIndex--;
				autoLoadListener.setFinishLoding();
			}
		}
	};
}
