/*
 * Shows a two-pane product browser: a list of categories beside a grid of products from the chosen
 * category, plus a header search icon that opens CommoditySearchActivity. Every load sends the
 * commodityList web-service call. A successful reply appends products to the grid and, on the
 * first success only, builds the category list from the same response. Scrolling to the grid's end
 * loads the next page of 12, choosing a category resets paging and starts a new list, and a failed
 * page load rolls pageIndex back so that the same page is asked for again.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.CustomBaseAdapter;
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

public class CommodityCategoryActivity extends BaseActivity {

	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");

	CustomBaseAdapter categoryCbAdapter;
	GridViewAdapter115 commodityAdapter;
	GridView gridView;
	ListView listView;

	List<Map<String, Object>> categoryArrayList;
	List<Map<String, Object>> commodityArrayList;
	/**
	 * Reused for every request; getWSData overwrites each key, so only category and pageIndex
	 * differ between calls.
	 */
	Map<String, String> commodityListMap = new HashMap<String, String>();
	String commodityListMethod = "commodityList";
	String[] mapTitle = new String[] {"imgUrl", "name", "price"};
	int[] viewId = new int[] {R.id.item_home_commodityImg,R.id.item_home_commodityName,R.id.item_home_commodityPrice };
	String category = "0";
	int pageIndex = 1;
	/**
	 * True before the first reply and after each refresh, telling parseCommodity to start a new
	 * list instead of appending.
	 */
	boolean isRefreshing = true;
	
	AutoLoadListener autoLoadListener=new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {
        public void execute() {
        	// The page number moves before the request goes out; the callback moves it back if the
        	// reply fails.
        	pageIndex++;
        	getWSData();
        }
    });

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_category);
		init();
	}

	private void init() {
		initControls();
		initPublicHead("全部分类");
		wsh.setOnWebServiceCallback(wsCallBack);
		getWSData();
	}

	private void initControls() {
		iv = (ImageView) findViewById(R.id.head_iv_collect);
		iv.setImageResource(R.drawable.ico_magnifier);
		// The word under this header icon says 收藏 (its use on the goods detail); here it searches.
		((TextView) ((ViewGroup) iv.getParent()).getChildAt(1)).setText("搜索");
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(listener);

		gridView = (GridView) findViewById(R.id.commodityCategory_gridView);
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setOnScrollListener(autoLoadListener);

		listView = (ListView) findViewById(R.id.commodityCategory_listView);
		listView.setOnItemClickListener(onItemClickListener);
	}

	private void getWSData() {
		commodityListMap.put("yzm", "YOUR_YZM_KEY");
		commodityListMap.put("searchKey", "");
		commodityListMap.put("plant", "");
		commodityListMap.put("category", category);

		commodityListMap.put("pageIndex", String.valueOf(pageIndex));
		// Fixed page size of 12, so page 3 holds items 25 to 36.
		commodityListMap.put("pageSize", "12");

		// init registers wsCallBack before the first call, so every reply to this request reaches
		// it.
		wsh.RequestWebService(commodityListMethod, commodityListMap, true, "正在加载...");
	}
	
	/**
	 * All resets are needed. The new list starts at page 1 and may page again even after the old
	 * list reached its end, isRefreshing makes parseCommodity start a new list, and the null
	 * adapter makes it bind a new adapter to that list.
	 */
	private void refresh() {
		pageIndex = 1;
		autoLoadListener.setFinishLoding();
		commodityAdapter = null;
		isRefreshing = true;
		getWSData();
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_iv_collect:
				intent = new Intent(getApplicationContext(), CommoditySearchActivity.class);
				startActivity(intent);
				break;
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent == listView) {
				// Only the rows currently shown are reset to white before the chosen row is shaded
				// grey.
				for (int i = 0; i < parent.getChildCount(); i++) {
					parent.getChildAt(i).setBackgroundColor(Color.WHITE);
				}
				view.setBackgroundColor(Color.rgb(240, 240, 240));
				
				Map<String, Object> tempMap = categoryArrayList.get(position);
				// Later loads, including pages fetched by scrolling, use this category until
				// another row is chosen.
				category = tempMap.get("categoryId").toString();
				refresh();
			} else {
				String commodityId = commodityArrayList.get(position).get("commodityId").toString();
				intent = new Intent(getApplicationContext(), CommodityDetailActivity.class);
				intent.putExtra("commodityId", commodityId);
				startActivity(intent);
			}
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		@Override
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (commodityListMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
						// Products come first; the category list is built only from the first
						// successful reply.
						parseCommodity(jsonObj);
						
						parseCategory(jsonObj);
						return;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A later page that did not come is asked for again at the next end of the grid.
			if (pageIndex > 1) {
				pageIndex--;
				autoLoadListener.setFinishLoding();
			}
		}
	};
	
	private void parseCategory(JSONObject jsonObj) throws JSONException {	
		// Built once, so later replies leave the category list as it is when paging or refreshing.
		if (categoryArrayList == null) {
			String[] mapTitle = new String[] {"name"};
			int[] viewId = new int[] {R.id.item_text,};

			JSONArray categoryArr = jsonObj.getJSONArray("list_category");
			categoryArrayList = new ArrayList<Map<String,Object>>();
			for (int i = 0; i < categoryArr.length(); i++) {
				Map<String, Object> tempHashMap = new HashMap<String, Object>();
				JSONObject categoryObj = categoryArr.optJSONObject(i);
				tempHashMap.put("categoryId", Utils.getJsonString(categoryObj, "categoryId"));
				tempHashMap.put(mapTitle[0], Utils.getJsonString(categoryObj, "name"));
				categoryArrayList.add(tempHashMap);
			}
			categoryCbAdapter = new CustomBaseAdapter(R.layout.item_text, viewId, mapTitle, categoryArrayList, this);
			listView.setAdapter(categoryCbAdapter);
		}
	}

	private void parseCommodity(JSONObject jsonObj) throws JSONException {
		JSONArray commodityArr = jsonObj.getJSONArray("list_commodity");
		if (isRefreshing) {
			isRefreshing = false;
			commodityArrayList = new ArrayList<Map<String,Object>>();
		}
		for (int i = 0; i < commodityArr.length(); i++) {
			Map<String, Object> tempHashMap = new HashMap<String, Object>();
			JSONObject commodityObj = commodityArr.optJSONObject(i);
			tempHashMap.put("commodityId", Utils.getJsonString(commodityObj, "commodityId"));
			tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(commodityObj, "imgUrl"));
			tempHashMap.put(mapTitle[1], Utils.getJsonString(commodityObj, "name"));
			tempHashMap.put(mapTitle[2], Utils.getJsonString(commodityObj, "price"));
			commodityArrayList.add(tempHashMap);
		}
		// A null adapter means the first load or a refresh, so the grid gets a new adapter over
		// the current list.
		if (commodityAdapter == null) {
			commodityAdapter = new GridViewAdapter115(R.layout.item_home_hot_commodity,viewId,mapTitle,R.id.item_home_commodityImg,commodityArrayList,this);
			gridView.setAdapter(commodityAdapter);
		} else {
			// An empty later page shows the no-more-goods message and, unlike a filled page, does
			// not call setFinishLoding; pageIndex keeps its advanced value.
			if (commodityArr.length() == 0) {
				Toast.makeText(CommodityCategoryActivity.this, "没有更多商品了!", Toast.LENGTH_SHORT).show();
			} else {
				commodityAdapter.notifyDataSetChanged();
				// Marking the load finished lets the next scroll to the grid's end ask for another
				// page.
				autoLoadListener.setFinishLoding();
			}
		}
	}

}
