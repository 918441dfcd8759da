/*
 * Searches commodities by the text in a search box and shows the results in a grid, page by page,
 * through the commodityList web service call. On start it requests page 1 with an empty search
 * key; the search button resets the paging state and asks again with the entered text. Replies
 * with status code 0 go to parseCommodity, which fills the grid's adapter and opens paging through
 * isFinishLoding. onScrollListener then asks for the next page when the scroll view reaches its
 * bottom, and wsCallBack rolls the page back on failure.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.GridViewAdapter115;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.ObservableScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品 搜索结果界面
 */
public class CommoditySearchActivity extends BaseActivity {
	// 预创建webService帮助对象
	WebServiceHelp wsh = new WebServiceHelp(CommoditySearchActivity.this, "heroapp_plm");
	/**
	 * The same map is sent with every request; getWSData overwrites each of its keys, so only
	 * searchKey and pageIndex change.
	 */
	Map<String, String> map = new HashMap<String, String>(); // 存储需访问的URL参数的map
	String commoditySearchMethod = "commodityList"; // 指定要访问的接口
	String searchKey = "";

	ObservableScrollView scrollView;
	GridView gv;
	List<Map<String, Object>> commodityArrayList;
	GridViewAdapter115 cbAdapter; // 声明商品适配器
	/**
	 * Passed to the adapter together with viewId and paired by index, e.g. the value under "price"
	 * belongs to item_home_commodityPrice.
	 */
	String[] mapTitle = { "imgUrl", "name", "price" };
	int[] viewId = { R.id.item_home_commodityImg, R.id.item_home_commodityName, R.id.item_home_commodityPrice };
	int pageIndex = 1; // 当第n页的商品
	/**
	 * Paging gate. It starts false and is set true when a page is shown or a later page fails.
	 * onScroll clears it before each request and search clears it too, so reaching the bottom
	 * again while waiting requests nothing.
	 */
	boolean isFinishLoding = false;
	/**
	 * The first page parsed after start or after a search creates a new list; later pages are
	 * appended to it.
	 */
	boolean isRefreshing = true; // 是否刷新（初始化时为true）

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_search);
		init();
	}

	/**
	 * 自定义初始化
	 */
	private void init() {
		initControls();
		wsh.setOnWebServiceCallback(wsCallBack);
		// The first request goes out with searchKey still "", before anything has been typed.
		getWSData();
	}

	/**
	 * 实例化控件
	 */
	private void initControls() {
		iv = (ImageView) findViewById(R.id.commodity_head_back);
		iv.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.commoditySearch_btn_search);
		btn.setOnClickListener(listener);
		
		// 设置滚动事件，当滚动到底部时，加载下页数据
		scrollView = (ObservableScrollView) findViewById(R.id.commoditySearch_scrollView);
		scrollView.setOnScrollListener(onScrollListener);

		gv = (GridView) findViewById(R.id.commoditySearch_gv);
		gv.setOnItemClickListener(onItemClickListener); // 设置单项点击事件
	}

	/**
	 * One listener serves both the back image and the search button, told apart by view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.commodity_head_back:
				finish();
				break;
			case R.id.commoditySearch_btn_search:
				search();
				break;
			default:
				break;
			}
		}
	};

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
		wsh.RequestWebService(commoditySearchMethod, map, true, "正在加载..."); //请求webService数据并提示"正在加载"的动画信息
	}

	/**
	 * 解析商品数据
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseCommodity(JSONObject jsonObj) throws JSONException {
		// A reply without list_commodity throws JSONException, which wsCallBack catches and treats
		// like a failed page.
		JSONArray commodityArr = jsonObj.getJSONArray("list_commodity"); // 获取商品json数据
		if (isRefreshing) {
			isRefreshing = false;
			commodityArrayList = new ArrayList<Map<String, Object>>();
		}

		for (int i = 0; i < commodityArr.length(); i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			JSONObject commodityObj = commodityArr.optJSONObject(i);
			tempHashMap.put("commodityId", Utils.getJsonString(commodityObj, "commodityId"));
			tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(commodityObj, "imgUrl"));
			tempHashMap.put(mapTitle[1], Utils.getJsonString(commodityObj, "name"));
			tempHashMap.put(mapTitle[2], Utils.getJsonString(commodityObj, "price"));
			commodityArrayList.add(tempHashMap);
		}

		// Runs for the first page of each search, because search sets cbAdapter to null. It builds
		// the adapter around the new commodityArrayList, even when that page is empty.
		if (cbAdapter == null) {
			cbAdapter = new GridViewAdapter115(R.layout.item_home_hot_commodity, viewId, mapTitle,
					R.id.item_home_commodityImg, commodityArrayList, this);
			gv.setAdapter(cbAdapter);
		} else if (commodityArr.length() == 0) {
			// Returns before isFinishLoding is set, so this search pages no further; only a new
			// search reopens paging.
			Toast.makeText(this, "没有更多商品了!", Toast.LENGTH_SHORT).show();
			return;
		} else {
			cbAdapter.notifyDataSetChanged(); // 数据更新
			autoLoadListener.setFinishLoding();
		}
		// Opens paging for the next bottom of the scroll view.
		isFinishLoding = true;
	}
	
	/**
	 * 单项点击
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes commodityArrayList, which is replaced together with the adapter on
			// each search.
			String commodityId = commodityArrayList.get(position).get("commodityId").toString();
			intent = new Intent(getApplicationContext(), CommodityDetailActivity.class);
			intent.putExtra("commodityId", commodityId);
			startActivity(intent);
		}
	};
	
	/**
	 * 搜索按钮
	 */
	private void search() {
		// A new search starts again at page 1 with a new list and adapter, at the top and with
		// paging shut until its first page arrives, using the text currently in the search box.
		pageIndex = 1;
		isRefreshing = true;
		cbAdapter = null;
		isFinishLoding = false;
		scrollView.scrollTo(0, 0);
		et = (EditText) this.findViewById(R.id.commoditySearch_et_search);
		searchKey = et.getText().toString();
		getWSData();
	}
	
	/**
	 * 当滚动到底部的监听
	 */
	private ObservableScrollView.OnScrollListener onScrollListener = new ObservableScrollView.OnScrollListener() {
		public void onScroll(int scrollY, boolean isBottom, ObservableScrollView v) {
			// With page 2 shown, a bottom sets pageIndex to 3 and requests it with the searchKey
			// saved by the last search, not whatever text is now in the box.
			if (isFinishLoding && isBottom) {
				isFinishLoding = false;
				pageIndex++; // 页面 +1，为下一页的数据
				getWSData();
			}
		}
	};
	
	AutoLoadListener autoLoadListener = new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {
		@Override
		public void execute() {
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
				if (commoditySearchMethod.equals(Method)) {
					String status_code = Utils.getJsonString(jsonObj.getJSONObject("status"), "code");
					if (status_code.equals("0")) {
						parseCommodity(jsonObj);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A later page that did not come is asked for again at the next bottom.
			if (pageIndex > 1) {
				pageIndex--;
				isFinishLoding = true;
			}
		}
	};
}
