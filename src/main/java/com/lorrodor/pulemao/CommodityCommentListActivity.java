/*
 * Shows the comments for one commodity, whose id comes from the launching intent, as a paged list.
 * Each page is requested from the web service, and the reply comes back in the callback. The
 * callback parses the reply and appends its rows to one shared list behind one adapter. Scrolling
 * to the end of the list advances pageIndex and requests the next page. If that page fails,
 * pageIndex goes back so the same page is asked for again.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.CustomBaseAdapter;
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
 * 
 * @Description:商品评论列表界面
 *
 */

public class CommodityCommentListActivity extends BaseActivity {

	ListView listView;	//商品评论listview
	List<Map<String,Object>> arrayList;	//数据集合        
	CustomBaseAdapter cbAdapter;	//自定义适配器 
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");	//webservice帮助类
	Map<String,String> commodityCommentMap = new HashMap<String, String>(); 
	String commodityCommentMethod = "commodityCommentList";
	String commodityId = "";
	
	/**
	 * Parallel arrays: the row key at index i fills the view at index i, so both must keep the
	 * same order and length.
	 */
	String mapTitle[] = new String[]{"imgUrl","name","comtent","date"};
	int viewId[] = new int[]{R.id.item_CommodityComment_iv_ico,R.id.item_CommodityComment_tv_name,R.id.item_CommodityComment_tv_content,R.id.item_CommodityComment_tv_date};
	
	int pageIndex = 1;
	/**
	 * True only until the first successful parse, which creates the row list; every later page
	 * appends to it.
	 */
	boolean isRefreshing = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_commodity_comment_list);
		init();
	}
	
	/**
	 * 
	 * @Description:页面初始化	
	 */
	private void init(){
		getIntentData();
		initControls();
		initPublicHead("评价");
		// The callback is registered before the first request so the reply to page 1 is handled.
		wsh.setOnWebServiceCallback(wsCallBack);
		getWSData();
	}
	
	/**
	 * 
	 * @Description:接收上个界面传来的数据
	 */
	private void getIntentData(){
		intent = getIntent();
		commodityId = intent.getStringExtra("commodityId");
	}
	
	/**
	 * 
	 * @Description:初始化控件
	 */
	private void initControls(){
		listView = (ListView)findViewById(R.id.commodityComment_listview);
		listView.setOnScrollListener(autoLoadListener);
	}
	
	/**
	 * 
	 * @Description:获取商品评论数据
	 */
	private void getWSData(){
		commodityCommentMap.put("yzm", "YOUR_YZM_KEY");
		commodityCommentMap.put("commodityId", commodityId);
		// The same map is reused on every call, so each put replaces the previous request's value;
		// with a page size of 12, page 2 asks for comments 13 to 24.
		commodityCommentMap.put("pageIndex", String.valueOf(pageIndex));
		commodityCommentMap.put("pageSize", "12");
		wsh.RequestWebService(commodityCommentMethod, commodityCommentMap,true,"正在加载...");
	}
	
	AutoLoadListener autoLoadListener = new AutoLoadListener(new AutoLoadListener.AutoLoadCallBack() {
		
		@Override
		public void execute() {
			// For example, once page 1 has loaded, reaching the end of the list requests page 2.
			pageIndex++;
			getWSData();
		}
	});
	
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		@Override
		public void doWebServiceCallback(String method, String json,
				boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				if(commodityCommentMethod.equals(method)){
					// A top-level "code" marks an error reply, and its "content" is shown as a
					// toast; otherwise status.code "0" means success.
					if(jsonObj.has("code")){
						Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj, "content"), Toast.LENGTH_SHORT).show();
					}else{
						String code = Utils.getJsonString(jsonObj.getJSONObject("status"), "code");
						if(code.equals("0")){
							parseCommodityComment(jsonObj);
							// Returning here skips the page rollback below, so only failed or
							// unparsed replies reach it.
							return;
						}
					}
				}
			} catch (JSONException e) { 
				e.printStackTrace();
			}
			// A later page that did not come is asked for again at the next end of the list.
			if(pageIndex > 1){
				pageIndex--;
				autoLoadListener.setFinishLoding();
			}
		}
	};
	
	/**
	 * 
	 * @Description:解析商品评论数据
	 */
	private void parseCommodityComment(JSONObject jsonObj ) throws JSONException{
		JSONArray commentArr = jsonObj.getJSONArray("list_commodityComment");
		if(isRefreshing){
			isRefreshing = false;
			arrayList = new ArrayList<Map<String, Object>>();
		}
		for (int i = 0; i < commentArr.length(); i++) {
			HashMap<String, Object> tempHashMap = new HashMap<String, Object>(); 
			JSONObject commentObj = commentArr.optJSONObject(i);
			tempHashMap.put("commodityId",Utils.getJsonString(commentObj, "commodityId"));
			// The image path from the reply is relative, so the service base address is prefixed
			// to it.
			tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP+Utils.getJsonString(commentObj, "userImg"));
			tempHashMap.put(mapTitle[1], Utils.getJsonString(commentObj, "name"));
			tempHashMap.put(mapTitle[2], Utils.getJsonString(commentObj, "content"));
			tempHashMap.put(mapTitle[3], Utils.getJsonString(commentObj, "date"));
			arrayList.add(tempHashMap);
		}
		// The adapter is built once, on the first successful page; later pages only notify it.
		if(cbAdapter == null){
			cbAdapter = new CustomBaseAdapter(R.layout.item_commodity_comment, viewId, mapTitle, arrayList, this); 
			listView.setAdapter(cbAdapter);
		}else{
			// An empty later page shows the no-more message, and setFinishLoding is not called for
			// it.
			if(commentArr.length() == 0){
				Toast.makeText(this, "没有更多商品了!", Toast.LENGTH_SHORT).show();
			}else{
				cbAdapter.notifyDataSetChanged();
				autoLoadListener.setFinishLoding();
			}
		}
	}
}
