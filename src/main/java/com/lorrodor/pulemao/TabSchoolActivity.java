/*
 * Loads and shows an article tab from a single web-service call. init runs once: it creates a
 * WebServiceHelp bound to wsCallBack and requests articleSchoolList with page 1 and 12 items. When
 * the response arrives, the callback first builds a rotating image banner from list_imgUrl, then a
 * grid of articles from list_article. Both use image URLs prefixed with UrlHelp.WEB_SERVICE_IP.
 * Tapping a grid cell opens InformationDetailActivity with that row's articleId.
 */
package com.lorrodor.pulemao;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nbheyi.bean.ADInfo;
import com.nbheyi.cycleviewpager.lib.CycleViewPager;
import com.nbheyi.util.CustomBaseAdapter;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.CycleAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabSchoolActivity {
	CycleViewPager cycleViewPager;
	CycleAdView cav;
	Activity context;
	WebServiceHelp wsh;
	String articleSchoolListMethod = "articleSchoolList";
	// 传递到API的请求参数
	Map<String, String> hallMap = new HashMap<String, String>();
	/**
	 * Not changed anywhere shown, so every request asks for the first page.
	 */
	int pageIndex = 1;
	CustomBaseAdapter cbAdapter;
	GridView gv;
	View view;
	Intent intent;
	ImageView iv;
	LinearLayout ll;
	RelativeLayout rl;
	TextView tv;
	boolean isStart = false;
	SwipeRefreshLayout swipeRefreshLayout;
	List<Map<String, Object>> arrayList;
	
	/**
	 * Parallel to schoolViewId: the row-map key at index i is shown in the view id at index i of
	 * item_school, so both arrays must keep the same order.
	 */
	String[] schoolMapTitle = { "imgUrl", "text" };
	int[] schoolViewId = { R.id.item_school_iv, R.id.item_school_tv };
	
	public TabSchoolActivity(View v, Activity context) {
		this.context = context;
		view = v;
	}

	/**
	 * All work happens on the first call only; later calls neither rebuild the views nor reload
	 * data.
	 */
	public void init() {
		if(!isStart){
			isStart = true;
			initControls();
			initConnect();
			getWSData();
		}
	}


	/**
	 * The callback must be attached before getWSData runs, since responses arrive only through it.
	 */
	private void initConnect() {
		wsh = new WebServiceHelp(context,
				"heroapp_plm");
		wsh.setOnWebServiceCallback(wsCallBack);
	}

	
	private void getWSData() {
		hallMap.put("yzm", "YOUR_YZM_KEY");
		hallMap.put("pageIndex", String.valueOf(pageIndex));
		hallMap.put("pageSize", "12");//每页条数
		
		wsh.RequestWebService(articleSchoolListMethod, hallMap, true, "正在加载...");
	}

	private void initControls() {
	}
	
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		
		@Override
		public void onRefresh() {
			getWSData();
		}
	};
	
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// arrayList and the adapter are replaced together on each response, so position
			// indexes the same rows the grid shows.
			String articleId = arrayList.get(position).get("articleId").toString();
			intent = new Intent(context,InformationDetailActivity.class);
			intent.putExtra("articleId", articleId);
			context.startActivity(intent);
		}
	};
	
	private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

		@Override
		public void onImageClick(ADInfo info, int position, View imageView) {
			if (cycleViewPager.isCycle()) {
				position = position - 1;
			}
		}

	};

	private String[] imageUrls;
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String method, String json,
				boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// Responses for other methods are ignored. A missing array key throws
				// JSONException, which is only logged. Because banner parsing runs first, a bad
				// list_imgUrl also leaves the grid unbuilt.
				if (articleSchoolListMethod.equals(method)) {
					parseCycleView(jsonObj);
					parseArticle(jsonObj);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	};

	@SuppressLint("NewApi")
	private void parseCycleView(JSONObject jsonObj) throws JSONException {
		JSONArray cycleViewPicUrl = jsonObj.getJSONArray("list_imgUrl");
		imageUrls = new String[cycleViewPicUrl.length()];
		// Example: an entry {"imgUrl":"/pic/1.jpg"} becomes WEB_SERVICE_IP + "/pic/1.jpg".
		for (int i = 0; i < cycleViewPicUrl.length(); i++) {
			JSONObject cycleViewPicUrlObj = cycleViewPicUrl.optJSONObject(i);

			imageUrls[i] = UrlHelp.WEB_SERVICE_IP
					+ Utils.getJsonString(cycleViewPicUrlObj, "imgUrl");
		}

		// The banner pager is a fragment already in the layout, found through the framework
		// FragmentManager, which needs API 11 and hence the lint suppression.
		cycleViewPager = (CycleViewPager) context.getFragmentManager()
				.findFragmentById(R.id.tabSchool_fragment_cycle_viewpager_content);
		
		cav = new CycleAdView(context, view, imageUrls);
		cav.initialize(cycleViewPager, mAdCycleViewListener);
	}
	
	@SuppressLint("NewApi")
	private void parseArticle(JSONObject jsonObj) throws JSONException {
		JSONArray articleArr = jsonObj.getJSONArray("list_article");

		// Each response builds a fresh list and adapter, replacing earlier rows rather than
		// appending to them.
		arrayList = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < articleArr.length(); i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>(); 
			JSONObject subJson = articleArr.optJSONObject(i);
			// articleId is not among schoolMapTitle's keys, so it is never displayed and is read
			// only by the item click handler.
			tempHashMap.put("articleId",Utils.getJsonString(subJson, "articleId"));
			tempHashMap.put(schoolMapTitle[0], UrlHelp.WEB_SERVICE_IP
					+ Utils.getJsonString(subJson, "imgUrl"));
			tempHashMap.put(schoolMapTitle[1],Utils.getJsonString(subJson, "title"));
			
			arrayList.add(tempHashMap);
		}

		cbAdapter = new CustomBaseAdapter(R.layout.item_school,schoolViewId, schoolMapTitle, arrayList, context);

		gv = (GridView) view.findViewById(R.id.tabSchool_gv);
		gv.setFocusable(false);
		gv.setAdapter(cbAdapter);
		gv.setOnItemClickListener(onItemClickListener);
		gv.setFocusable(true);
	}
}
