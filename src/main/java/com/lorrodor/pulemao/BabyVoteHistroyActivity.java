/*
 * Shows a paged grid of one baby show's vote history for the current user id (babyShowId comes
 * from the intent) and lets the user vote again from the grid. onCreate calls init, which reads
 * the intent, wires the scroll view, registers wsCallback and requests page 1. wsCallback parses
 * each reply and either adds the page through fillBabyList or updates the tapped cell after a
 * vote. Scrolling to the bottom requests the next page, gated by isFinishLoding. pageIndex,
 * babyArrayList and votePosition are shared by the scroll listener, the adapter's click handlers
 * and the callback.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nbheyi.bean.BabyShow;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.MultiScrollGridView;
import com.nbheyi.view.ObservableScrollView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BabyVoteHistroyActivity extends BaseActivity {

	/**
	 * One helper sends both the history and the vote requests; the callback tells their replies
	 * apart by the method name it receives.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");

	BabyShow babyShow;
	babyShowAdapter babyAdapter;

	/**
	 * Both maps are reused: each request overwrites the same keys in place.
	 */
	Map<String, String> voteHistoryMap = new HashMap<String, String>();
	Map<String, String> voteMap = new HashMap<String, String>();

	String voteHistoryMethod = "babyVote_myHistroy";
	String voteMethod = "babyVote";
	String babyShowId = "";

	/**
	 * One-based; raised before a next-page request and lowered again in the callback when that
	 * page is not shown.
	 */
	int pageIndex = 1; // 当前在第几页
	/**
	 * Index of the grid child whose vote button was tapped last; the vote reply reads it to find
	 * the cell to update.
	 */
	int votePosition = -1; // 投票gridColume的位置

	List<Map<String, Object>> babyArrayList; // babyshow的list

	MultiScrollGridView gridView;
	ObservableScrollView scrollView;

	/**
	 * Keys and view ids pair by index, so "imgUrl" fills item_baby_img, "name" fills
	 * item_baby_name and "voes" fills item_baby_tv_voteCount.
	 */
	String[] mapTitle = new String[] { "imgUrl", "name", "voes" };
	int[] viewId = new int[] { R.id.item_baby_img, R.id.item_baby_name,
			R.id.item_baby_tv_voteCount, };

	/**
	 * True only until the first page is filled; after that fillBabyList appends to the existing
	 * list.
	 */
	boolean isRefreshing = true; // 是否是刷新
	/**
	 * Starts false, so bottom scrolls send no request before the first page is shown.
	 */
	boolean isFinishLoding = false; // 是否是加载完毕

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_vote_histroy);
		init();
	}

	private void init() {
		initPublicHead("投票记录");
		getIntentData();
		initControls();
		// Registered before the first request so that its reply has a handler.
		wsh.setOnWebServiceCallback(wsCallback);

		getWSData();
	}

	private void getIntentData() {
		intent = getIntent();
		babyShowId = intent.getStringExtra("babyShowId");
	}

	private void initControls() {
		gridView = (MultiScrollGridView) findViewById(R.id.babyVoteHistory_gridView);
		scrollView = (ObservableScrollView) findViewById(R.id.babyVoteHistory_scrollView);
		scrollView.setOnScrollListener(onScrollListener);
	}

	private void getWSData() {

		voteHistoryMap.put("userId", UserInfoHelp.userId);
		voteHistoryMap.put("babyShowId", babyShowId);
		voteHistoryMap.put("pageIndex", String.valueOf(pageIndex));
		// Each page asks for 12 entries.
		voteHistoryMap.put("pageSize", "12");
		voteHistoryMap.put("yzm", "YOUR_YZM_KEY");

		wsh.RequestWebService(voteHistoryMethod, voteHistoryMap, true, "正在加载...");
	}

	/**
	 * 投票
	 * 
	 * @param babyId
	 */
	private void vote(String babyId) {
		voteMap.put("userId", UserInfoHelp.userId);
		voteMap.put("babyId", babyId);
		voteMap.put("yzm", "YOUR_YZM_KEY");

		// The click handler sets votePosition right after this call; the vote reply uses it to
		// locate the cell.
		wsh.RequestWebService(voteMethod, voteMap, true, "正在加载...");
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The position indexes babyArrayList directly because the adapter is built over that
			// same list.
			String babyId = babyArrayList.get(position).get("babyId")
					.toString();
			intent = new Intent(getApplicationContext(),
					BabyDetailInfoActivity.class);
			intent.putExtra("babyId", babyId);
			startActivity(intent);

			System.out.println("点击的是" + position);
		}
	};

	private ObservableScrollView.OnScrollListener onScrollListener = new ObservableScrollView.OnScrollListener() {

		@Override
		public void onScroll(int scrollY, boolean isBottom,
				ObservableScrollView v) {

			// The flag is cleared before requesting, so further bottom scroll events during the
			// request do not fetch the same page twice. fillBabyList sets it again, so no
			// further page is requested after a "-4" reply or an empty later page; a page that
			// did not come sets it again to ask for that page once more.
			if (isFinishLoding) {
				if (isBottom) {
					System.out.println("正在加载下一页");
					isFinishLoding = false;
					pageIndex++;
					getWSData();
				}
			}

		}
	};

	private WebServiceHelp.WebServiceCallback wsCallback = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String Method, String Json,
				boolean isSuccess) {

			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (voteHistoryMethod.equals(Method)) {

					String code = Utils.getJsonString(
							jsonObj.getJSONObject("status"), "code");
					// Code "0" parses the whole reply into BabyShow and returns, skipping the page
					// rollback at the end.
					if (code.equals("0")) {
						Gson gson = new Gson();
						babyShow = gson.fromJson(Json, BabyShow.class);
						fillBabyList();
						return;
					} else if (code.equals("-4")) {
						Toast.makeText(getApplicationContext(), "没有更多宝宝了!",
								Toast.LENGTH_SHORT).show();
						return;
					}

				} else if (voteMethod.equals(Method)) {
					String code = Utils.getJsonString(
							jsonObj.getJSONObject("status"), "code");
					if (code.equals("0")) {

						// The count text has the form "12票": splitting on "票" gives "12", adding
						// one gives 13 and the text becomes "13票".
						tv = (TextView) gridView
								.getChildAt(votePosition)
								.findViewById(R.id.item_baby_tv_voteCount);
						tv.setText((Integer.valueOf(
								tv.getText().toString().trim()
										.split("票")[0]) + 1) + "票");

						tv = (TextView) gridView.getChildAt(votePosition)
								.findViewById(R.id.item_baby_tv_vote);
						// Marking the button as voted and disabling it stops further taps on it.
						tv.setBackgroundResource(R.drawable.ll_bg_green_gray);
						tv.setText("已投");
						tv.setClickable(false);
						tv.setEnabled(false);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A history reply that ends up here (any other code, or JSON that fails to parse)
			// rolls back a page of 2 or more. For example, a failed page 3 sets pageIndex to 2 and
			// reopens loading, so the next bottom scroll asks for page 3 again. A failed page 1 is
			// not rolled back, and isFinishLoding stays false.
			if (voteHistoryMethod.equals(Method) && pageIndex > 1) {
				pageIndex--;
				isFinishLoding = true;
			}
		}
	};

	/**
	 * 将babyShow中的宝宝信息填入列表并刷新gridView
	 */
	private void fillBabyList() {

		// The first page replaces the list; later pages are appended to it.
		if (isRefreshing) {
			isRefreshing = false;
			babyArrayList = new ArrayList<Map<String, Object>>();
		}

		for (int i = 0; i < babyShow.getList_babyInfo().size(); i++) {
			Map<String, Object> tempHashMap = new HashMap<String, Object>();
			tempHashMap.put("babyId", babyShow.getList_babyInfo().get(i)
					.getBabyId());
			tempHashMap.put("canVote", babyShow.getList_babyInfo().get(i)
					.getCanVote());
			// The image URL is the server base joined with the relative path from the reply.
			tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP
					+ babyShow.getList_babyInfo().get(i).getImgUrl());
			// The label is the code, then "号", then the name; for example, code 5 and name X give
			// "5号X".
			tempHashMap.put(mapTitle[1],
					babyShow.getList_babyInfo().get(i).getCode() + "号"
							+ babyShow.getList_babyInfo().get(i).getName());
			// Stored as the count followed by "票", the form the vote reply parses back.
			tempHashMap.put(mapTitle[2], babyShow.getList_babyInfo().get(i)
					.getVotes() + "票");

			babyArrayList.add(tempHashMap);
		}

		// The adapter is created once over babyArrayList; later pages change that same list and
		// then notify it.
		if (babyAdapter == null) {
			babyAdapter = new babyShowAdapter(R.layout.item_baby, viewId,
					mapTitle, babyArrayList, this);

			gridView.setFocusable(false);//更改focus模式,这样就不会自动被聚焦在最开始第一个item
			gridView.setAdapter(babyAdapter);
			gridView.setFocusable(true);
			gridView.setOnItemClickListener(onItemClickListener);
		} else {
			// An empty later page shows a toast and returns without setting isFinishLoding, so
			// bottom scrolls stop requesting pages. An empty first page still creates the adapter
			// in the branch above.
			if (babyShow.getList_babyInfo().size() == 0) {
				Toast.makeText(getApplicationContext(), "没有更多宝宝了!",
						Toast.LENGTH_SHORT).show();
				return;
			}

			babyAdapter.notifyDataSetChanged();
		}
		isFinishLoding = true;
	}

	// -----------------------------------------gridView的适配器

	public class babyShowAdapter extends CustomExpandableBaseAdapter {
		public babyShowAdapter(int layout, int[] viewId, String mapTitle[],
				List<Map<String, Object>> list, Activity context) {
			super(layout, viewId, mapTitle, list, context);
		}

		/**
		 * Binds a row only when rowViews has no entry for the position; otherwise it just logs.
		 */
		@Override
		public void convert(final View v, final int position) {
			if (null != rowViews.get(position)) {
				System.out.println("测试一下:" + position);
			} else {

				final Map<String, Object> tempMap = babyArrayList
						.get(position);
				final String babyId = tempMap.get("babyId").toString();
				// A baby counts as votable only when its canVote text equals "可投票".
				final boolean canVote = "可投票".equals(tempMap.get("canVote")
						.toString());

				tv = (TextView) v.findViewById(R.id.item_baby_tv_vote);
				// A logged-in user sees an already-voted button pre-marked; a logged-out user sees
				// the default button.
				if (UserInfoHelp.isLogin && !canVote) {

					tv.setBackgroundResource(R.drawable.ll_bg_green_gray);
					tv.setText("已投");
				}
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Logged-out taps go to login instead of voting.
						if (!UserInfoHelp.isLogin)
							goLogin();
						else {
							if (!canVote) {
								Toast.makeText(getApplicationContext(),
										"您今天已对该宝宝投过票,请明天再来!",
										Toast.LENGTH_SHORT).show();
							} else {
								vote(babyId);
								votePosition = position;
								Toast.makeText(getApplicationContext(), "投了一票",
										Toast.LENGTH_SHORT).show();
							}

						}
					}
				});

				iv = (ImageView) v.findViewById(R.id.item_baby_img);
				// Once layout gives the image a width, its height is set to width / 1.15,
				// truncated; for example, 230 becomes 200. The "已重绘"+position tag marks the row as
				// done, because setting layout params triggers another layout pass.
				iv.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								// iv is a shared field that other rows overwrite, so it is looked
								// up again from this row's view.
								iv = (ImageView) v
										.findViewById(R.id.item_baby_img);
								if (iv.getTag() != null) {
									System.out.println("tag:" + iv.getTag()
											+ position);
									if (("已重绘" + position).equals(iv.getTag()
											.toString()))// 避免重复进行调整尺寸
										return;
								}
								System.out.println(iv.getMeasuredWidth());
								LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
										iv.getWidth(), (int) (iv.getWidth() / 1.15));// 等比缩放
								iv.setLayoutParams(linearParams);
								iv.setTag("已重绘" + position);
							}
						});

			}
		}

	}
}
