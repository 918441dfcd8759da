/*
 * Runs the home tab inside MainActivity's view. The constructor finds the controls in the given
 * view, builds a web service helper on MainActivity and requests homePage at once. The single
 * callback fills the button grid, the hot goods grid and the baby show data, and pull-to-refresh
 * sends the same request again. Search, the more button, grid buttons and hot goods all start
 * screens through the stored context, so the view passed in must hold these ids.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.nbheyi.bean.BabyShow;
import com.nbheyi.util.AppData;
import com.nbheyi.util.CustomBaseAdapter;
import com.nbheyi.util.GridViewAdapter115;
import com.nbheyi.util.UrlHelp;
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
 * Controller for the home tab. Not an Activity: everything starts in the constructor, which
 * loads the home data (button grid, hot goods, baby show) through the MainActivity passed in.
 */
public class TabHomeActivity {
	MainActivity context;
	View view;
	WebServiceHelp wsh;
	/**
	 * homeMap is reused, with userId and yzm put again each time, so a refresh sends the current
	 * UserInfoHelp.userId.
	 */
	Map<String, String> homeMap = new HashMap<String, String>();
	String homePageMethod = "homePage";
	Intent intent;
	LinearLayout ll;
	Button btn;
	GridView gvHomeBtn, gvHotCommodity;
	SwipeRefreshLayout swipeRefreshLayout;

	List<Map<String, Object>> homeBtnList;
	List<Map<String, Object>> hotCommodityList;
	/**
	 * These come from the last successful homePage answer. Until one arrives, babyShowId is empty
	 * and babyShow is null.
	 */
	BabyShow babyShow;
	String babyShowId = "";

	String[] homeBtnMapTitle = { "imgUrl", "name" };
	int[] homeBtnViewId = { R.id.item_home_iv, R.id.item_home_tv };
	String[] hotMapTitle = { "imgUrl", "name", "price" };
	int[] hotViewId = { R.id.item_home_commodityImg, R.id.item_home_commodityName,
			R.id.item_home_commodityPrice };

	public TabHomeActivity(View v, MainActivity context) {
		this.context = context;
		this.view = v;
		// initConnect must run before getWSData, which uses wsh.
		initControls();
		initConnect();
		getWSData();
	}

	private void initConnect() {
		wsh = new WebServiceHelp(context, "heroapp_plm");
		wsh.setOnWebServiceCallback(wsCallBack);
	}

	private void initControls() {
		ll = (LinearLayout) view.findViewById(R.id.tabHome_ll_search);
		ll.setOnClickListener(listener);
		btn = (Button) view.findViewById(R.id.tabHome_btn_moreHotCommodity);
		btn.setOnClickListener(listener);

		gvHomeBtn = (GridView) view.findViewById(R.id.tabHome_gv_homeBtn);
		gvHomeBtn.setOnItemClickListener(homeBtnClickListener);
		gvHotCommodity = (GridView) view.findViewById(R.id.tabHome_gv_hotCommodity);
		gvHotCommodity.setOnItemClickListener(hotCommodityClickListener);

		swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.tabHome_swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(refreshListener);
	}

	private void getWSData() {
		homeMap.put("userId", UserInfoHelp.userId);
		homeMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(homePageMethod, homeMap, true, "正在加载...");
	}

	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			// Pull-to-refresh resends the same homePage request, and the spinner stops in the
			// callback.
			getWSData();
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabHome_ll_search:
				intent = new Intent(context, CommoditySearchActivity.class);
				context.startActivity(intent);
				break;
			case R.id.tabHome_btn_moreHotCommodity:
				intent = new Intent(context, CommodityHotActivity.class);
				context.startActivity(intent);
				break;
			}
		}
	};

	/**
	 * The buttons are told apart by the name the server gives them.
	 */
	private AdapterView.OnItemClickListener homeBtnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The name is the text shown under the button, and a name not listed here starts
			// nothing.
			String name = homeBtnList.get(position).get("name").toString();
			// intent is a shared field, so it is reset here; an unmatched name then starts nothing
			// instead of reopening the last screen.
			intent = null;
			// 普乐精选 and 新品速递 open the same article screen, told apart by the type extra.
			if ("普乐精选".equals(name) || "新品速递".equals(name)) {
				intent = new Intent(context, CommodityArticleActivity.class);
				intent.putExtra("type", name);
			} else if ("每日抢购".equals(name)) {
				intent = new Intent(context, CommodityListActivity.class);
				intent.putExtra("type", name);
			} else if ("人气推荐".equals(name)) {
				intent = new Intent(context, CommodityHotActivity.class);
			} else if ("全部分类".equals(name)) {
				intent = new Intent(context, CommodityCategoryActivity.class);
			} else if ("优惠券".equals(name)) {
				intent = new Intent(context, CouponActivity.class);
			} else if ("婴标秀".equals(name)) {
				// The baby show object goes over through the static AppData.babyShow, and only its
				// id travels as an extra.
				AppData.babyShow = babyShow;
				intent = new Intent(context, InformationDetailActivity.class);
				intent.putExtra("babyShowId", babyShowId);
			} else if ("投票记录".equals(name)) {
				// The vote history screen gets only the id, not the babyShow object.
				intent = new Intent(context, BabyVoteHistroyActivity.class);
				intent.putExtra("babyShowId", babyShowId);
			}
			if (intent != null) {
				context.startActivity(intent);
			}
		}
	};

	private AdapterView.OnItemClickListener hotCommodityClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// commodityId sits in the row map outside hotMapTitle and is read at the same index
			// the grid reports.
			String commodityId = hotCommodityList.get(position).get("commodityId").toString();
			intent = new Intent(context, CommodityDetailActivity.class);
			intent.putExtra("commodityId", commodityId);
			context.startActivity(intent);
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		@Override
		public void doWebServiceCallback(String method, String json, boolean isSuccess) {
			if (homePageMethod.equals(method)) {
				// The spinner is stopped for every homePage answer, successful or not, before
				// parsing starts.
				swipeRefreshLayout.setRefreshing(false);
				try {
					JSONObject jsonObj = new JSONObject(json);
					// A nonzero code leaves the buttons, hot goods and baby show as they were.
					if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
						// The three parts are parsed in order. A missing list_homeBtn throws
						// before the others run, and the exception is only printed.
						parseHomeBtn(jsonObj);
						parseHotCommodity(jsonObj);
						parseBabyShow(jsonObj);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	private void parseHomeBtn(JSONObject jsonObj) throws JSONException {
		JSONArray homeBtnArr = jsonObj.getJSONArray("list_homeBtn");
		// A new list replaces the old one, so a refresh replaces the buttons rather than adding to
		// them, and clicks index into the list that matches the grid.
		homeBtnList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < homeBtnArr.length(); i++) {
			JSONObject homeBtn = homeBtnArr.optJSONObject(i);
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			// Image paths from the server are appended to UrlHelp.WEB_SERVICE_IP.
			tempHashMap.put(homeBtnMapTitle[0], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(homeBtn, "imgUrl"));
			tempHashMap.put(homeBtnMapTitle[1], Utils.getJsonString(homeBtn, "name"));
			homeBtnList.add(tempHashMap);
		}
		gvHomeBtn.setAdapter(new CustomBaseAdapter(R.layout.item_home_btn, homeBtnViewId, homeBtnMapTitle,
				homeBtnList, context));
	}

	private void parseHotCommodity(JSONObject jsonObj) throws JSONException {
		JSONArray commodityArr = jsonObj.getJSONArray("list_commodity");
		// Rebuilt from scratch on each answer, like the button list.
		hotCommodityList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < commodityArr.length(); i++) {
			JSONObject commodity = commodityArr.optJSONObject(i);
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			tempHashMap.put("commodityId", Utils.getJsonString(commodity, "commodityId"));
			tempHashMap.put(hotMapTitle[0], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(commodity, "imgUrl"));
			tempHashMap.put(hotMapTitle[1], Utils.getJsonString(commodity, "name"));
			tempHashMap.put(hotMapTitle[2], Utils.getJsonString(commodity, "price"));
			hotCommodityList.add(tempHashMap);
		}
		gvHotCommodity.setAdapter(new GridViewAdapter115(R.layout.item_home_hot_commodity, hotViewId,
				hotMapTitle, R.id.item_home_commodityImg, hotCommodityList, context));
	}

	/**
	 * Kept for the 婴标秀 button, which hands it to InformationDetailActivity through AppData.
	 */
	private void parseBabyShow(JSONObject jsonObj) throws JSONException {
		JSONObject babyShowObj = jsonObj.getJSONObject("babyShow");
		babyShowId = Utils.getJsonString(babyShowObj, "babyShowId");
		// Gson maps the babyShow JSON onto BabyShow by field name. The id is also read on its own
		// for the intent extras.
		babyShow = new Gson().fromJson(babyShowObj.toString(), BabyShow.class);
	}
}
