/*
 * Shows a product catalogue split into numbered issues: a horizontal tab strip with one label per
 * issue sits above a ViewPager with one page per issue, and each page holds a banner image and a
 * product list. The first commodityList request goes out with an empty phase, and its reply gives
 * the issue count, which fillData uses once to build all pages and tabs and to open the newest
 * issue. Later page changes, by swipe or by tapping a tab, shift phase by the page distance and
 * request that issue, and each reply fills the page held in curView. Tapping a product opens
 * CommodityDetailActivity with its id.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nbheyi.bean.CommodityList;
import com.nbheyi.util.AppData;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.GridViewAdapter115;
import com.nbheyi.util.MyPagerAdapter;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WSRequest;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommodityArticleActivity extends BaseActivity {

	WSRequest wsRequest = new WSRequest(this);
	HorizontalListView horizontalListView;
	ViewPager mViewPager;
	List<Map<String, Object>> tabArrayList;
	CommodityList commodityList;
	List<Map<String, Object>> commodityArrayList;
	commodityArticleAdapter commodityArticleAdapter;
	GridViewAdapter115 cbAdapter;
	ListView listView;
	ArrayList<View> views = new ArrayList<View>();
	View curView;
	/**
	 * Index of the page last selected; onPageSelected subtracts it from the new index to step
	 * phase.
	 */
	protected int currIndex = 0;
	String[] mapTitle = new String[] {"text"};
	int[] viewId = new int[] {R.id.item_tv_textCenter};
	/**
	 * Each key here fills the view at the same index in commodityViewId, so imgUrl goes to the
	 * product image and description5 to the last text view.
	 */
	String[] commodityMapTitle = new String[] {"imgUrl", "title", "name", "description5"};
	int[] commodityViewId = new int[] {R.id.item_commodityList_iv_img, R.id.item_commodityList_tv_title, R.id.item_commodityList_tv_name, R.id.item_commodityList_tv_description5};
	/**
	 * Never changes in this class, so every request asks for the first page of an issue.
	 */
	int pageIndex = 1;
	String type = "";
	String plant = "";
	/**
	 * Empty until the first reply, then the number of the issue being shown, kept as a string;
	 * fillData treats the empty value as pages not yet built.
	 */
	String phase = "";
	/**
	 * Set from fillData's result in the callback; while it is false, page changes only record the
	 * index and send no request.
	 */
	boolean isDataFilled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_article);

		init();
	}

	private void init() {
		Utils.initScreenWidthAndHeight(this);
		getIntentData();
		// The type extra serves as the header title and, through initData, selects plant.
		initPublicHead(type);
		initControls();
		initData();

		// phase is still empty here, so the reply to this first request carries the issue count
		// that fillData needs to build the pages.
		wsRequest.getCommodityList(plant, pageIndex, phase, wsCallback);
	}

	private void getIntentData() {
		intent = getIntent();
		type = intent.getStringExtra("type");
	}

	private void initControls() {
		horizontalListView = (HorizontalListView) findViewById(R.id.commodityArticle_horizontalListview);
		horizontalListView.setOnItemClickListener(onItemClickListener);

		mViewPager = (ViewPager) findViewById(R.id.commodityArticle_tabpager);
		mViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	private void setImageView(View itemCommodityView) {
		// A screen width of 0 means the size has not been measured yet; measuring first keeps the
		// height below from coming out as 0.
		if (AppData.screenWidth == 0) {
			Utils.initScreenWidthAndHeight(this);
		}
		iv = (ImageView) itemCommodityView.findViewById(R.id.item_commodityArticle_iv_img);
		ViewGroup.LayoutParams linearParams = iv.getLayoutParams();
		// Banner height is 10/25 of the screen height, e.g. a 2000 px screen gives 800 px.
		linearParams.height = AppData.screenHeight * 10 / 25;
		iv.setLayoutParams(linearParams);
	}

	private void initData() {
		// Any other type leaves plant empty, and the request is sent with that empty value.
		if ("普乐精选".equals(type)) {
			plant = "1";
		} else if ("新品速递".equals(type)) {
			plant = "2";
		}
	}

	/**
	 * Returns false only when the server sends no phase count. In that case isDataFilled stays
	 * false and page changes trigger no requests.
	 */
	private boolean fillData() {
		// Only the first reply builds pages and tabs; later replies skip straight to filling
		// curView.
		if ("".equals(phase)) {
			phase = commodityList.getPhaseCount();

			LayoutInflater mLi = LayoutInflater.from(this);
			if ("".equals(phase)) {
				return false;
			}
			// One page per issue: a phase count of 5 gives pages 0 to 4, where page i shows issue
			// i+1.
			for (int i = 0; i < Integer.valueOf(phase); i++) {
				View itemCommodityView = mLi.inflate(R.layout.item_commodity_article, null);
				setImageView(itemCommodityView);
				views.add(itemCommodityView);
			}

			MyPagerAdapter mPagerAdapter = new MyPagerAdapter(views);
			mViewPager.setAdapter(mPagerAdapter);
			// This index is one past the last page, and ViewPager clamps it to the last page.
			// isDataFilled is assigned only after fillData returns, so a page selection fired here
			// just records the index.
			mViewPager.setCurrentItem(views.size());
			curView = views.get(views.size() - 1);

			setTab();
		}

		// The banner and list go into curView, which is the newest page right after setup or else
		// the page onPageSelected last chose.
		String imageUrl = UrlHelp.WEB_SERVICE_IP + commodityList.getImgUrl();
		iv = (ImageView) curView.findViewById(R.id.item_commodityArticle_iv_img);
		ImageLoader.getInstance().displayImage(imageUrl, iv);

		commodityArrayList = new ArrayList<Map<String,Object>>();
		// If the reply has no products, the loop does not run and the page's list keeps whatever
		// adapter it had before.
		for (int i = 0; i < commodityList.getList_commodity().size(); i++) {
			Map<String, Object> tempHashMap = new HashMap<String, Object>();
			tempHashMap.put("commodityId", commodityList.getList_commodity().get(i).getCommodityId());
			tempHashMap.put(commodityMapTitle[0], UrlHelp.WEB_SERVICE_IP + commodityList.getList_commodity().get(i).getImgUrl());
			tempHashMap.put(commodityMapTitle[1], commodityList.getList_commodity().get(i).getTitle());
			tempHashMap.put(commodityMapTitle[2], commodityList.getList_commodity().get(i).getName());
			tempHashMap.put(commodityMapTitle[3], commodityList.getList_commodity().get(i).getDescription5());
			commodityArrayList.add(tempHashMap);

			// The list gets a new adapter on each pass, over the items built so far, so after the
			// last pass it shows every product of the reply.
			listView = (ListView) curView.findViewById(R.id.item_commodity_listview);
			cbAdapter = new GridViewAdapter115(
					R.layout.item_commodity_list,
					commodityViewId,
					commodityMapTitle,
					R.id.item_commodityList_iv_img,
					commodityArrayList,
					this);
			listView.setFocusable(false);
			listView.setAdapter(cbAdapter);
			listView.setOnItemClickListener(onItemClickListener);
			listView.setFocusable(true);
		}
		return true;
	}

	private void setTab() {
		tabArrayList = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < Integer.valueOf(phase); i++) {
			Map<String, Object> tempHashMap = new HashMap<String, Object>();
			// Labels run 第1期 to 第N期, so tab i matches page i and issue i+1.
			tempHashMap.put(mapTitle[0], "第" + (i+1) + "期");
			tabArrayList.add(tempHashMap);
		}

		commodityArticleAdapter = new commodityArticleAdapter(R.layout.item_text_center,viewId,mapTitle,tabArrayList,this);
		horizontalListView.setAdapter(commodityArticleAdapter);
		// Scrolling to the right end brings the newest issue's tab into view, matching the page
		// fillData opened.
		horizontalListView.scrollTo(horizontalListView.getRight());
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent.getId() == R.id.item_commodity_listview) {
				String commodityId = commodityArrayList.get(position).get("commodityId").toString();
				intent = new Intent(getApplicationContext(), CommodityDetailActivity.class);
				intent.putExtra("commodityId", commodityId);
				startActivity(intent);
			} else if (parent.getId() == R.id.commodityArticle_horizontalListview) {
				// Moving the pager fires onPageSelected, which then requests that issue.
				mViewPager.setCurrentItem(position);
			}
		}
	};

	/**
	 * Tab adapter: each tab is a fifth of the screen wide, e.g. 216 px on a 1080 px screen, so
	 * five tabs fit at once, and the tab at the last page index gets the highlight colour when
	 * drawn.
	 */
	private class commodityArticleAdapter extends CustomExpandableBaseAdapter {

		public commodityArticleAdapter(int layout, int[] viewId, String[] mapTitle, List<Map<String, Object>> arrayList,
				Activity context) {
			super(layout, viewId, mapTitle, arrayList, context);
		}
		@Override
		public void convert(View v, int position) {
			tv = (TextView) v.findViewById(R.id.item_tv_textCenter);
			ViewGroup.LayoutParams linearParams = tv.getLayoutParams();
			linearParams.width = AppData.screenWidth / 5;
			tv.setLayoutParams(linearParams);
			if (views.size() -1  == position) {
				tv.setBackgroundColor(Color.parseColor("#ff6e00"));
			}
		}
	}

	private class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int tempIndex) {
			if (isDataFilled) {
				System.out.println(phase + "+" + "(" + tempIndex + "-" + currIndex + ")");
				// Page index and issue number differ by one, so phase moves by the page distance:
				// with phase 5 on page 4, choosing page 1 gives 5 + (1 - 4) = 2.
				phase = String.valueOf(Integer.valueOf(phase) + (tempIndex - currIndex));
				System.out.println(phase + "aaaa" + horizontalListView.getChildCount());
				// Every view in the adapter's rowViews gets the darker colour, then the view at tempIndex
				// gets the highlight colour.
				for (int i = 0; i < commodityArticleAdapter.rowViews.size(); i++) {
					tv = (TextView) commodityArticleAdapter.rowViews.get(i).findViewById(R.id.item_tv_textCenter);
					tv.setBackgroundColor(Color.parseColor("#cc5800"));
				}
				tv = (TextView) commodityArticleAdapter.rowViews.get(tempIndex).findViewById(R.id.item_tv_textCenter);
				tv.setBackgroundColor(Color.parseColor("#ff6e00"));
				// The reply is written into curView, which the lines below point at the selected
				// page.
				wsRequest.getCommodityList(plant, pageIndex, phase, wsCallback);
			}
			// Runs even while isDataFilled is false, so the index recorded during setup is the
			// starting point for later shifts.
			currIndex = tempIndex;
			curView = views.get(currIndex);
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}
		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback() {
		@Override
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);

				if ("commodityList".equals(Method)) {
					// Any other status code, or JSON that fails to parse, leaves the pages and
					// isDataFilled as they were.
					if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
						Gson gson = new Gson();
						// The whole reply maps onto CommodityList; fillData reads the phase count,
						// banner URL and product list from it.
						commodityList = gson.fromJson(Json, CommodityList.class);
						isDataFilled = fillData();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
