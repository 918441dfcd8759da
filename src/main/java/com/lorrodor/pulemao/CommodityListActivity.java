/*
 * Lists the commodities of one section, chosen by the "type" extra of the starting intent, under a
 * header image, fetching them page by page from the commodityList web service call. init reads the
 * intent, sets the title and controls, registers wsCallBack and requests page 1. Replies with
 * status code 0 go to parseCommodity, which loads the header image and fills the list's adapter.
 * The list sits inside an ObservableScrollView; reaching that view's bottom hands control to
 * autoLoadListener, which requests the next page. A tap on a row opens CommodityDetailActivity
 * with its commodityId.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.nbheyi.util.AppData;
import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.GridViewAdapter115;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.ListViewForScrollView;
import com.nbheyi.view.ObservableScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品/商品列表
 */
public class CommodityListActivity extends BaseActivity {
	// 预创建webService帮助对象
	WebServiceHelp wsh = new WebServiceHelp(CommodityListActivity.this, "heroapp_plm");
	/**
	 * The same map is sent with every request; getWSData overwrites each of its keys, so only
	 * pageIndex differs between pages.
	 */
	Map<String, String> commodityListMap = new HashMap<String, String>(); // 存储需访问的URL参数的map
	String commodityListMethod = "commodityList"; // 指定要访问的接口

	List<Map<String, Object>> commodityArrayList;
	GridViewAdapter115 cbAdapter; // 声明商品适配器

	ListViewForScrollView listView;
	/**
	 * Passed to the adapter together with viewId and paired by index, e.g. the value under "title"
	 * belongs to item_commodityList_tv_title.
	 */
	String[] mapTitle = { "imgUrl", "title", "name", "description5" };
	int[] viewId = { R.id.item_commodityList_iv_img, R.id.item_commodityList_tv_title, R.id.item_commodityList_tv_name,
			R.id.item_commodityList_tv_description5 };

	/**
	 * strType is used both as the page title and to choose plant in getIntentData.
	 */
	String strType = ""; // 导航类型
	String plant = ""; // 模块
	int pageIndex = 1; // 当第n页的商品
	/**
	 * Only the first page that is parsed creates a new list; every later page is appended to it.
	 */
	boolean isRefreshing = true; // 是否刷新

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_list);
		init();
	}

	/**
	 * 自定义初始化
	 */
	private void init() {
		getIntentData();
		initPublicHead(strType);
		initControls();
		wsh.setOnWebServiceCallback(wsCallBack);
		getWSData();
	}
	
	private void getIntentData() {
		intent = getIntent();
		strType = intent.getStringExtra("type");
		// The three known type names map to plant "1", "2" and "3". A missing extra or any other
		// name leaves plant as "". Because the comparison is made on the literal, a null type does
		// not throw here.
		if ("普乐精选".equals(strType)) {
			plant = "1";
		} else if ("新品速递".equals(strType)) {
			plant = "2";
		} else if ("每日抢购".equals(strType)) {
			plant = "3";
		}
	}

	/**
	 * 实例化控件
	 */
	private void initControls() {
		listView = (ListViewForScrollView) findViewById(R.id.commodity_listview);
		// The list is as tall as its rows, so the outer scroll view reaching its bottom pages it.
		((ObservableScrollView) findViewById(R.id.scrollView1)).setOnScrollListener(onScrollListener);
		// 快速设置控件高
		if (AppData.screenWidth == 0) {
			// Screen size is measured here when AppData.screenWidth is still 0, so the height
			// below has a value to work from.
			Utils.initScreenWidthAndHeight(this);
		}
		iv = (ImageView) findViewById(R.id.commodity_iv_typeImg);
		ViewGroup.LayoutParams linearParams = iv.getLayoutParams();
		// Sets the header image to 10/25 (40%) of the screen height. Multiplying first keeps
		// integer precision, e.g. 1920 * 10 / 25 = 768 pixels.
		linearParams.height = AppData.screenHeight * 10 / 25;
		iv.setLayoutParams(linearParams);
	}

	/**
	 * 获取远程数据
	 */
	private void getWSData() {
		commodityListMap.put("yzm", "YOUR_YZM_KEY"); // 验证参数
		commodityListMap.put("searchKey", "");
		commodityListMap.put("plant", plant); // 商品模块：1普乐精选2新品速递3每日抢购
		commodityListMap.put("category", ""); // 分类
		commodityListMap.put("phase", ""); // 期数
		commodityListMap.put("pageIndex", String.valueOf(pageIndex)); // 当第n页的商品
		commodityListMap.put("pageSize", "12"); // 每页显示12条数据
		wsh.RequestWebService(commodityListMethod, commodityListMap, true, "正在加载..."); // 请求webService数据并提示"正在加载"的动画信息
	}

	/**
	 * 解析商品数据
	 * @param jsonObj
	 * @throws JSONException
	 */
	private void parseCommodity(JSONObject jsonObj) throws JSONException {
		// 加载头部图片
		String titleImgUrl = UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(jsonObj, "imgUrl");
		// The header image is loaded again from the reply's imgUrl on every page, not only the
		// first.
		iv = (ImageView) findViewById(R.id.commodity_iv_typeImg);
		ImageLoader.getInstance().displayImage(titleImgUrl, iv);
		// 解析商品
		JSONArray commodityArr = jsonObj.getJSONArray("list_commodity"); // 获取商品json数据
		if (isRefreshing) {
			isRefreshing = false;
			commodityArrayList = new ArrayList<Map<String, Object>>();
		}

		for (int i = 0; i < commodityArr.length(); i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			JSONObject commodityObj = commodityArr.optJSONObject(i);
			tempHashMap.put("commodityId", Utils.getJsonString(commodityObj, "commodityId")); // id
			tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(commodityObj, "imgUrl"));
			tempHashMap.put(mapTitle[1], Utils.getJsonString(commodityObj, "title"));
			tempHashMap.put(mapTitle[2], Utils.getJsonString(commodityObj, "name"));
			tempHashMap.put(mapTitle[3], Utils.getJsonString(commodityObj, "description5"));
			commodityArrayList.add(tempHashMap);
		}

		// The first page builds the adapter around commodityArrayList, even when that page is
		// empty. Later pages were appended to that same list object, so notifyDataSetChanged is
		// enough for them. An empty later page shows just the toast.
		if (cbAdapter == null) {
			cbAdapter = new GridViewAdapter115(R.layout.item_commodity_list, viewId, mapTitle,
					R.id.item_commodityList_iv_img, commodityArrayList, this);
			listView.setFocusable(false);
			listView.setAdapter(cbAdapter);
			// The click listener is attached only once, together with the first adapter.
			listView.setOnItemClickListener(onItemClickListener);
			listView.setFocusable(true);
		} else if (commodityArr.length() == 0) {
			Toast.makeText(this, "没有更多商品了!", Toast.LENGTH_SHORT).show();
		} else {
			cbAdapter.notifyDataSetChanged(); // 数据更新
			autoLoadListener.setFinishLoding();
		}
	}

	/**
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
			// With pages 1 and 2 shown, the next bottom sets pageIndex to 3 and requests that page
			// with the same plant.
			pageIndex++; // 页面 +1，为下一页的数据
			getWSData();
		}
	});

	private ObservableScrollView.OnScrollListener onScrollListener = new ObservableScrollView.OnScrollListener() {
		public void onScroll(int scrollY, boolean isBottom, ObservableScrollView v) {
			if (isBottom) {
				// Reaching the bottom of the outer scroll view is reported to autoLoadListener as
				// listView going idle. The listener is not set on listView itself, so this is the
				// only path that reaches it.
				autoLoadListener.onScrollStateChanged(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			}
		}
	};

	/**
	 * 获得webService数据后的回调监听
	 */
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (commodityListMethod.equals(Method)) {
					String status_code = Utils.getJsonString(jsonObj.getJSONObject("status"), "code");
					// Only status code "0" is parsed. Other codes, JSON errors and failed requests
					// leave the current list unchanged; a later page that did not come is asked
					// for again at the next bottom.
					if (status_code.equals("0")) {
						parseCommodity(jsonObj);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If the request for page 3 fails, pageIndex goes back to 2, so the next bottom raises
			// it to 3 again; page 1 is never lowered.
			if (pageIndex > 1) {
				pageIndex--;
				autoLoadListener.setFinishLoding();
			}
		}
	};
}
