/*
 * Lists the user's collected goods page by page. In an edit mode, the user can tick rows and add
 * them to the shopping cart or delete them in one request. onResume calls refresh, which resets
 * paging and asks for page 1; the scroll listener asks for each next page, and one shared callback
 * routes every reply by method name. parseCommodity fills arrayList and creates the adapter once
 * per refresh, with later pages appended. While editing, isCheck holds one flag per row, and
 * setCommodityIds and setCollectIds turn the ticked rows into comma-joined id strings for the
 * batch requests.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCollectActivity extends BaseActivity {
	
	// Tools
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	
	// Map存储前台WS数据
	Map<String, String> collectListMap = new HashMap<String, String>();
	/**
	 * Each kind of request has its own map, and its entries are overwritten on every send, so a
	 * map holds the last values sent.
	 */
	Map<String, String> shoppingcartAddMap = new HashMap<String, String>();
	Map<String, String> collectDeleteMap = new HashMap<String, String>();
		
	// WebService方法名
	String collectListMethod = "collectList";
	String shoppingAddMethod = "shoppingcartAddOrModity";
	String collectDeleteMethod = "collectDelete";
	
	// int数据
	int pageIndex = 1;
	
	// String与int数据组
	String[] mapTitle = {"imgUrl", "name", "price", };
	int[] viewId = {R.id.item_myCollect_iv_img, R.id.item_myCollect_tv_name, R.id.item_myCollect_tv_price, };
	
	// boolean变量
	boolean isRefreshing = true;
	/**
	 * Only setEdit changes this flag. While it is true, a row tap ticks the row instead of opening
	 * it, and the bottom action bar is shown.
	 */
	boolean isEditable = false;// 编辑状态
	
	// 自定义控件
	MyCollectAdapter cbAdapter;
	
	// 对象数据
	List<Map<String, Object>> arrayList;
	
	// 控件
	ListView listview;
	
	// CheckBox自定义Adapter数据
	boolean[] isCheck;
	
	// 批量删除、加入购物车专用
	String commodityIds = "";
	String collectIds = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_collect);
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Because onResume reloads, coming back from the detail screen shows a list fetched again
		// from page 1.
		refresh();
	}

	// 前台初始化
	private void init() {
		initPublicHead("我的收藏");
		
		initControls();
		
		wsh.setOnWebServiceCallback(wsCallBack);
	}

	// 获取控件
	private void initControls() {
		tv = (TextView)findViewById(R.id.head_tv_text);
		tv.setVisibility(TextView.VISIBLE);
		tv.setText("编辑");
		tv.setOnClickListener(listener);
		btn = (Button)findViewById(R.id.myCollect_btn_addToShoppingcart);
		btn.setOnClickListener(listener);
		btn = (Button)findViewById(R.id.myCollect_btn_delete);
		btn.setOnClickListener(listener);
		listview = (ListView)findViewById(R.id.myCollect_listview);
		listview.setOnScrollListener(autoLoadListener);
	}
	
	// 获取WebService数据
	private void getWSData() {
		collectListMap.put("yzm", "YOUR_YZM_KEY");
		collectListMap.put("userId", UserInfoHelp.userId);
		collectListMap.put("pageIndex", String.valueOf(pageIndex));
		// Each page holds 12 items, and pageIndex is sent as its decimal string.
		collectListMap.put("pageSize", "12");
		
		// 请求WebService
		wsh.RequestWebService(collectListMethod, collectListMap, true, "正在加载...");
	}

	// 加入购物车
	private void addToShoppingCart() {
		shoppingcartAddMap.put("yzm", "YOUR_YZM_KEY");
		// Every add sends an empty shoppingcartId and quantity 1. commodityIds may hold several
		// comma-joined ids, and it is sent as an empty string when no row is ticked.
		shoppingcartAddMap.put("shoppingcartId", "");
		shoppingcartAddMap.put("commodityIds", commodityIds);
		shoppingcartAddMap.put("userId", UserInfoHelp.userId);
		shoppingcartAddMap.put("quantity", "1");

		// 请求WebService
		wsh.RequestWebService(shoppingAddMethod, shoppingcartAddMap, true, "正在加载...");
	}
	
	// 批量删除收藏商品
	private void deleteCollect() {
		collectDeleteMap.put("yzm", "YOUR_YZM_KEY");
		// The collectId key carries the whole comma-joined list built by setCollectIds.
		collectDeleteMap.put("collectId", collectIds);
		collectDeleteMap.put("userId", UserInfoHelp.userId);

		// 请求WebService
		wsh.RequestWebService(collectDeleteMethod, collectDeleteMap, true, "正在加载...");
	}
	
	// CheckBox列表单项点击事件
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// In edit mode a tap flips that row's tick and its image. Otherwise the tap opens the
			// commodity detail screen with the row's commodityId.
			if(isEditable) {
				iv = (ImageView)view.findViewById(R.id.item_myCollect_iv_cb);
				// isCheck is indexed by list position. It is sized to arrayList when edit mode is
				// entered and grows with each later page.
				if(isCheck[position]) {
					iv.setImageResource(R.drawable.ico_ok0);
					isCheck[position] = false;
				} else {
					iv.setImageResource(R.drawable.ico_ok1);
					isCheck[position] = true;
				}
				
			} else {
				// position indexes arrayList directly, because the adapter was built on that same
				// list.
				String commodityId = arrayList.get(position).get("commodityId").toString();
				intent = new Intent(getApplicationContext(), CommodityDetailActivity.class);
				intent.putExtra("commodityId", commodityId);
				startActivity(intent);
			}
		}
		
	};
	
	// 获取commodityIds
	private void setCommodityIds() {
		// Joins the commodityId of each checked row in list order, separated by commas. For
		// example, checked rows 0 and 2 with ids 5 and 9 give "5,9".
		commodityIds = "";
		for(int i=0;i<isCheck.length;i++) {
			if(isCheck[i]) {
				Map<String, Object> tempMap = arrayList.get(i);
				if(commodityIds.equals("")) {
					commodityIds += tempMap.get("commodityId");
				} else {
					commodityIds += "," + tempMap.get("commodityId");
				}
			}
		}
	}
	
	// 获取collectIds
	private void setCollectIds() {
		// The ids are joined the same way as in setCommodityIds, but from each row's collectId,
		// which is the key the delete request uses.
		collectIds = "";
		for(int i=0;i<isCheck.length;i++) {
			if(isCheck[i]) {
				Map<String, Object> tempMap = arrayList.get(i);
				if(collectIds.equals("")) {
					collectIds += tempMap.get("collectId");
				} else {
					collectIds += "," + tempMap.get("collectId");
				}
			}
		}
	}
	
	// 编辑
	private void setEdit() {
		tv = (TextView)findViewById(R.id.head_tv_text);
		// Leaving edit mode hides the bar and hides and unticks every row view kept in rowViews.
		// isCheck is left as it is and is rebuilt on the next entry.
		if(isEditable) {
			isEditable = false;
			ll = (LinearLayout)findViewById(R.id.myCollect_bottom);
			ll.setVisibility(LinearLayout.GONE);
			tv.setText("编辑");
			for(View row : cbAdapter.rowViews.values()) {
				row.findViewById(R.id.item_myCollect_ll_cb).setVisibility(LinearLayout.GONE);
				((ImageView)row.findViewById(R.id.item_myCollect_iv_cb)).setImageResource(R.drawable.ico_ok0);
			}
			
		} else {
			// Entering edit mode needs an adapter, so it is refused with a toast until the first
			// page after a refresh has been parsed.
			if(cbAdapter!=null) {
				isEditable = true;
				ll = (LinearLayout)findViewById(R.id.myCollect_bottom);
				ll.setVisibility(LinearLayout.VISIBLE);
				tv.setText("取消");
				for(View row : cbAdapter.rowViews.values()) {
					row.findViewById(R.id.item_myCollect_ll_cb).setVisibility(LinearLayout.VISIBLE);
				}
				// This gives a fresh all-false array sized to the rows loaded so far; for example,
				// two pages of 12 give 24 flags.
				isCheck = new boolean[arrayList.size()];
				commodityIds = "";
				collectIds = "";
			} else {
				Toast.makeText(getApplicationContext(), "请耐心等待数据加载!", Toast.LENGTH_SHORT).show();
			}
		}
	}
		
	// 点击事件监听器
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.head_tv_text:
				setEdit();
				break;
			case R.id.myCollect_btn_addToShoppingcart:
				// The id strings are rebuilt from the current ticks right before each request.
				setCommodityIds();
				addToShoppingCart();
				break;
			case R.id.myCollect_btn_delete:
				setCollectIds();
				deleteCollect();
				break;
			default:
				break;
			}
		}
	};
	
	// 刷新数据(清除缓存、重置数据、再次请求数据)
	private void refresh() {
		// isRefreshing makes the next parse replace arrayList instead of appending. A null adapter
		// makes parseCommodity build and attach a new one. The reload starts again at page 1, and
		// a list that had reached its end may load further pages again.
		isRefreshing = true;// 页面数数据重置
		cbAdapter = null;
		pageIndex = 1;
		autoLoadListener.setFinishLoding();
		getWSData();
	}
	
	// ListView滑动加载监听器
	AutoLoadListener autoLoadListener   = new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {
		@Override
		public void execute() {// 滚到最后要做什么
			// The page number goes up before the request, and the callback takes it back if that
			// page's reply is not a success.
			pageIndex++;
			getWSData();
		}
	});
		
	// 商品列表自定义Adapter
	private class MyCollectAdapter extends CustomExpandableBaseAdapter {

		public MyCollectAdapter(int layout, int[] viewId, String[] mapTitle,
				List<Map<String, Object>> list, Activity context) {
			super(layout, viewId, mapTitle, list, context);
		}

		@Override
		public void convert(View v, int position) {
			// While editing, this shows the checkbox only on a row not yet kept in rowViews. Rows
			// already kept are shown or hidden directly by setEdit.
			if (rowViews.get(position) == null && isEditable) {
				v.findViewById(R.id.item_myCollect_ll_cb).setVisibility(LinearLayout.VISIBLE);
			}
		}
	}
	
	// WebSercvice回调事件
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			JSONObject jsonObj = null;
			try {
				jsonObj = new JSONObject(Json);
				// 收藏列表数据
				if(collectListMethod.equals(Method)) {
					JSONObject jo = jsonObj.getJSONObject("status");
					// A successful list reply returns here, so the paging rollback below runs only
					// when a list reply is not code 0 or cannot be parsed.
					if(Utils.getJsonString(jo, "code").equals("0")) {
						parseCommodity(jsonObj);
						return;
					}
				}
				// 删除收藏
				if(collectDeleteMethod.equals(Method)) {
					// A successful delete happens in edit mode, so setEdit here leaves edit mode
					// before the list reloads. A refused one shows the server's message.
					JSONObject jo = jsonObj.getJSONObject("status");
					if(Utils.getJsonString(jo, "code").equals("0")) {
						setEdit();
						refresh();
					} else {
						Toast.makeText(getApplicationContext(), Utils.getJsonString(jo, "content"), Toast.LENGTH_SHORT).show();
					}
				}
				// 加入购物车
				if(shoppingAddMethod.equals(Method)) {
					// The server's message is shown whatever the code, and the list and the edit
					// mode stay as they are.
					Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj.getJSONObject("status"), "content"), Toast.LENGTH_SHORT).show();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A later page that did not come is asked for again at the next end of the list.
			if(collectListMethod.equals(Method) && pageIndex > 1) {
				pageIndex--;
				autoLoadListener.setFinishLoding();
			}
		}
	};

	// 解析普通商品
	private void parseCommodity(JSONObject jsonObj) throws JSONException {
		JSONArray commodityArr = jsonObj.getJSONArray("list_commodity");
		// The first parse after a refresh starts a new list, and later pages append to it.
		if(isRefreshing) {
			isRefreshing = false;
			arrayList = new ArrayList<Map<String,Object>>();
		}
		// 将JSONArray转换为List<Map<String, Object>>数据形式
		for (int i = 0; i < commodityArr.length(); i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
			JSONObject commodityObj = commodityArr.optJSONObject(i);
			tempHashMap.put("collectId", Utils.getJsonString(commodityObj, "collectId"));
			tempHashMap.put("commodityId", Utils.getJsonString(commodityObj, "commodityId"));
			tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(commodityObj, "imgUrl"));
			tempHashMap.put(mapTitle[1], Utils.getJsonString(commodityObj, "name"));
			tempHashMap.put(mapTitle[2], Utils.getJsonString(commodityObj, "price"));
			arrayList.add(tempHashMap);
		}
		// A new adapter is made only for the first page after a refresh, and that page is shown
		// even when it is empty. Every later page is added to arrayList and the adapter is
		// notified.
		if(cbAdapter==null) {
			// 创建Adapter
			cbAdapter = new MyCollectAdapter(R.layout.item_my_collect, viewId, mapTitle, arrayList, MyCollectActivity.this);
			listview.setAdapter(cbAdapter);
			listview.setOnItemClickListener(onItemClickListener);
		} else {
			// An empty later page is the end of the list: the toast shows, and setFinishLoding is
			// not called for it, unlike a page that has items.
			if(commodityArr.length()==0){
				Toast.makeText(this, "没有更多收藏的商品了!", Toast.LENGTH_SHORT).show();
			} else {
				if(isEditable) {
					// The array grows to the new row count and the new rows start unticked; for
					// example, a second page takes it from 12 to 24 flags.
					isCheck = Arrays.copyOf(isCheck, arrayList.size());
				}
				cbAdapter.notifyDataSetChanged();
				autoLoadListener.setFinishLoding();
			}
		}
	}

}
