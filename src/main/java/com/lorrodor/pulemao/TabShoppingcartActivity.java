/*
 * Drives the shopping-cart tab: it loads the signed-in user's cart from the web service, lists the
 * items, and lets the user select rows, change quantities, delete, add to favorites or go to
 * checkout. init wires the controls and the WebServiceHelp callback once, and each load then
 * returns through wsCallBack, which resets flags in initDatas and rebuilds arrayList, isCheck and
 * the adapter in parseShoppingcart. arrayList and isCheck are shared by row index across the click
 * handlers, the adapter and the total, so a position must name the same item in both. getSelectIds
 * turns the checked rows into comma-joined id strings before delete, collect or checkout act on
 * them.
 */
package com.lorrodor.pulemao;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not an Activity itself: it works inside the tab View it is given and relies on the hosting
 * BaseActivity for goLogin, startActivity, the layout inflater and the window manager.
 */
public class TabShoppingcartActivity{
	BaseActivity context;
	View view;
	WebServiceHelp wsh;
	/**
	 * One parameter map per web-service method, kept across calls; each request overwrites the
	 * same keys instead of building a new map.
	 */
	Map<String , String> shoppingcartMap = new HashMap<String , String>();
	Map<String , String> shoppingcartModifyMap = new HashMap<String , String>();
	Map<String , String> shoppingcartDeleteMap = new HashMap<String , String>();
	Map<String , String> collectAddMap = new HashMap<String , String>();
	String shoppingcartMethod = "shoppingcart";			//加载购物车接口方法名
	String shoppingcartModifyMethod = "shoppingcartAddOrModity";		//修改购物车接口方法名
	String shoppingcartDeleteMethod = "shoppingcartDelete";	//删除购物车接口方法名
	String collectAddMethod = "collectAdd";				//加入收藏接口方法名
	/**
	 * isStart makes init do its one-time setup only once, isRefreshing tells parseShoppingcart to
	 * start a new list instead of appending, isAllSelect mirrors the header checkbox, and
	 * isSetLessAndPlus records that quantity listeners were attached since the last load.
	 */
	boolean isStart = false , isRefreshing = true
			, isEditable = false , isAllSelect = false
			, isSetLessAndPlus = false;
	Dialog dialog;
	TextView tv;
	ListView listview;
	tabShoppingcartAdapter cbAdapter;
	List<Map<String, Object>> arrayList;
	ImageView iv;
	LinearLayout ll;
	Button btn;
	EditText et;
	View alertView;
	/**
	 * Filled by getSelectIds in row order; an empty string means no row is checked, which the
	 * button handlers test before sending anything.
	 */
	String commodityIds = "" , shoppingcartIds = "";
	/**
	 * Passed to the adapter together with viewId, so entry i of one goes with entry i of the
	 * other; parseShoppingcart stores row values under these same keys.
	 */
	String [] mapTitle = {"imgUrl" , "name" , "price" , "quantity"};			//ListView绑定数据时的匹配字段
	int [] viewId = {R.id.item_shoppingcart_img	, R.id.item_shoppingcart_tv_name
			, R.id.item_shoppingcart_tv_price , R.id.item_shoppingcart_tv_quantity};
	/**
	 * One flag per row of arrayList, recreated on each parse, so a reload clears every selection.
	 */
	boolean [] isCheck;
	double totalPrice = 0;
	/**
	 * Two fixed decimals for the total label, for example 17.5 is shown as 17.50.
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	Intent intent;
	
	public TabShoppingcartActivity(View v,BaseActivity context){
		this.context = context;
		this.view = v;
	}
	/**
	 * The first call must run initConnect before reFresh, because getWSData uses wsh; later calls
	 * only reload the cart.
	 */
	public void init(){
		if(isStart){
			reFresh();
		}else{
			isStart = true;
			initControls();
			initConnect();
			reFresh();
		}
	}
	

	private void initConnect() {
		wsh = new WebServiceHelp(context, "heroapp_plm");
		wsh.setOnWebServiceCallback(wsCallBack);
	}
	
	/**
	 * Setting isRefreshing makes the next successful parse replace arrayList rather than add to
	 * it.
	 */
	private void reFresh() {
		isRefreshing = true;
		getWSData();
	}
	
	private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			getWSData();
		}
	};
	
	/**
	 * The response comes back through wsCallBack under shoppingcartMethod and is parsed there.
	 */
	private void getWSData() {
		shoppingcartMap.put("yzm", "YOUR_YZM_KEY");
		shoppingcartMap.put("userId", UserInfoHelp.userId);
		wsh.RequestWebService(shoppingcartMethod, shoppingcartMap, true, "正在加载...");
	}
	
	
	/**
	 * Sends the new absolute quantity for one cart row. wsCallBack has no branch for this method
	 * name, so callers update the row text and arrayList themselves.
	 */
	private void shoppingcartModity(String shoppingcartId , String commodityId , int quantity){
		shoppingcartModifyMap.put("userId",UserInfoHelp.userId);
		shoppingcartModifyMap.put("shoppingcartId",shoppingcartId);
		shoppingcartModifyMap.put("commodityIds",commodityId);
		shoppingcartModifyMap.put("quantity",quantity+"");
		shoppingcartModifyMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(shoppingcartModifyMethod, shoppingcartModifyMap, false, "正在加载...");
	}
	/**
	 * shoppingcartIds is the comma-joined list built by getSelectIds, for example "7,9"; when the
	 * reply has status code "0" the callback reloads the cart.
	 */
	private void deleteCommodity() {
		shoppingcartDeleteMap.put("userId", UserInfoHelp.userId );
		shoppingcartDeleteMap.put("shoppingcartIds",shoppingcartIds);

		shoppingcartDeleteMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(shoppingcartDeleteMethod, shoppingcartDeleteMap, true, "正在加载...");
		System.out.println(shoppingcartIds);
	}
	/**
	 * Favorites are keyed by commodity ids, not by cart row ids as delete is.
	 */
	private void addToCollect() {
		collectAddMap.put("yzm", "YOUR_YZM_KEY");
		collectAddMap.put("commodityIds", commodityIds);
		collectAddMap.put("userId", UserInfoHelp.userId);
		wsh.RequestWebService(collectAddMethod, collectAddMap, true, "正在加载...");
	}
	
	
	/**
	 * ll and btn are reused only to register the shared listener; onClick tells the controls apart
	 * by view id.
	 */
	private void initControls(){
		
		ll = (LinearLayout) view.findViewById(R.id.tabShoppingcart_ll_edit_h);
		ll.setOnClickListener(listener);
		
		ll = (LinearLayout) view.findViewById(R.id.tabShoppingcart_ll_cb);
		ll.setOnClickListener(listener);
		
		btn = (Button) view.findViewById(R.id.tabShoppingcart_btn_addToCollect);
		btn.setOnClickListener(listener);
		
		btn = (Button) view.findViewById(R.id.tabShoppingcart_btn_delete);
		btn.setOnClickListener(listener);
		
		btn = (Button) view.findViewById(R.id.tabShoppingcart_btn_submit);
		btn.setOnClickListener(listener);
		
		//初始化onItem事件监听
		listview =  (ListView) view.findViewById(R.id.tabShoppingcart_listview);
		listview.setOnItemClickListener(onItemClickListener);
	}
	
	private View.OnClickListener listener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			// Edit, select-all and checkout send a logged-out user to goLogin; collect and delete
			// go straight to getSelectIds.
			switch(v.getId()){
			case R.id.tabShoppingcart_ll_edit_h:
				if(!UserInfoHelp.isLogin){
					context.goLogin();
				}else{
					setEdit();
				}
				break;
			case R.id.tabShoppingcart_ll_cb:
				if(!UserInfoHelp.isLogin){
					context.goLogin();
				}else{
					allSelect();
					calculateTotalPrice();
				} 
				break;
			case R.id.tabShoppingcart_btn_submit:
				if(!UserInfoHelp.isLogin){
					context.goLogin();
				}else{
					// Both id strings are rebuilt together, so an empty shoppingcartIds means
					// nothing is checked.
					getSelectIds();
					if(shoppingcartIds.equals("")){
						Toast.makeText(context, "请选择您要结算的商品!", Toast.LENGTH_SHORT).show();
					}else{
						submitToNext();
					}
				}
								
				break;
			case R.id.tabShoppingcart_btn_addToCollect:
				getSelectIds();
				if(commodityIds.equals("")){
					Toast.makeText(context, "请选择您要加入收藏的商品!", Toast.LENGTH_SHORT).show();
				}else{
					addToCollect();
				}
				
				break;
			case R.id.tabShoppingcart_btn_delete:
				getSelectIds();
				if(shoppingcartIds.equals("")){
					Toast.makeText(context, "请选择您要删除的商品!", Toast.LENGTH_SHORT).show();
				}else{
					// The delete request is sent only from the positive button; the negative
					// button has no listener and just closes the dialog.
					new AlertDialog.Builder(context)
				    .setTitle("删除")
				    .setMessage("确定要删除选中的商品吗?")
				    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
				         @Override
						public void onClick(DialogInterface dialog, int which) {
				        	 deleteCommodity();
				         }
				    })
				    .setNegativeButton("取消",null)
				    .show();
				}
				
				break;
			}
		}
	};
	 /**
	  * In edit mode a tap toggles the row's selection; otherwise it opens the item's detail page.
	  */
	 private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View item_view, int position,
				long id) {
			
			if(isEditable){
				iv = (ImageView) item_view.findViewById(R.id.item_shoppingcart_iv_cb);
				int imgId = R.drawable.ico_ok0;
				
				// Flips the flag and shows the matching icon, for example an unchecked row becomes
				// checked and gets ico_ok1.
				if(isCheck[position]){
					isCheck[position] = false;
					imgId = R.drawable.ico_ok0;
				}else{
					isCheck[position] = true;
					imgId = R.drawable.ico_ok1;
				}
				iv.setImageResource(imgId);
				
				// isAllSelect() also updates the isAllSelect field, so the header icon and the
				// flag allSelect reads stay in step.
				iv = (ImageView) view.findViewById(R.id.tabShoppingcart_iv_cb);
				if(isAllSelect()){
					iv.setImageResource(R.drawable.ico_ok1);
				}else{
					iv.setImageResource(R.drawable.ico_ok0);
				}
				
				calculateTotalPrice();
			}else{
				// position indexes arrayList directly, so the list order must match the adapter's
				// rows.
				Map<String, Object> mp = arrayList.get(position); 
				String commodityId = mp.get("commodityId").toString();

				intent = new Intent(context, CommodityDetailActivity.class);
				intent.putExtra("commodityId", commodityId);
				context.startActivity(intent);
			}
			
		}
	};
	
	/**
	 * Toggles edit mode. Quantity listeners are attached on the first entry after a load
	 * (isSetLessAndPlus); later entries only switch visibility of the rows that have them, and
	 * attach them to rows first bound in normal mode since. initDatas clears the flag on each
	 * load because the adapter and row views are new.
	 */
	private void setEdit() {
		// The same header label toggles between the two modes, and its text shows the action the
		// next tap will take.
		tv = (TextView) view.findViewById(R.id.tabShoppingcart_tv_edit);
		
		if(isEditable){
			
			isEditable = false;
			ll = (LinearLayout) view.findViewById(R.id.tabShoppingcart_ll_notEdit);
			ll.setVisibility(View.VISIBLE);
			ll = (LinearLayout) view.findViewById(R.id.tabShoppingcart_ll_edit_b);
			ll.setVisibility(View.GONE);
			
			tv.setText("编辑");
			// Only rows the adapter has recorded in rowViews are switched back here; rows it binds
			// later check isEditable in convert.
			for (View v_item : cbAdapter.rowViews.values()) {
				v_item.findViewById(R.id.item_shoppingcart_ll_quantity).setVisibility(View.GONE);
				v_item.findViewById(R.id.item_shoppingcart_tv_name).setVisibility(View.VISIBLE);
			}
			// The total is recomputed on leaving edit mode because quantities may have changed
			// while editing.
			calculateTotalPrice();
		}else{
			isEditable = true;
			
			tv.setText("完成");
			
			ll = (LinearLayout) view.findViewById(R.id.tabShoppingcart_ll_notEdit);
			ll.setVisibility(View.GONE);
			ll = (LinearLayout) view.findViewById(R.id.tabShoppingcart_ll_edit_b);
			ll.setVisibility(View.VISIBLE);
			
			// The key of each rowViews entry is the list position, which setLessAndPlus uses to
			// index arrayList.
			for (Map.Entry<Integer, View> row : cbAdapter.rowViews.entrySet()) {
				final int index = row.getKey();
				View v_item = row.getValue();
				// A row that already has a plus listener from this load only needs its controls
				// shown again; any other row gets its listeners attached now.
				if(isSetLessAndPlus && v_item.findViewById(R.id.item_shoppingcart_ll_plus).hasOnClickListeners()){
					v_item.findViewById(R.id.item_shoppingcart_ll_quantity).setVisibility(View.VISIBLE);
					v_item.findViewById(R.id.item_shoppingcart_tv_name).setVisibility(View.GONE);
				}else{
					setLessAndPlus(v_item,index);
				}
			}
			
			// Set after the loop so that on the first entry every recorded row goes through
			// setLessAndPlus.
			isSetLessAndPlus = true;
		}
	}
	/**
	 * The cart and commodity ids are read once and captured by the listeners, so the row's buttons
	 * stay tied to that arrayList entry.
	 */
	private void setLessAndPlus(View v_item , final int index) {

		Map<String, Object> tempMap = arrayList.get(index);
		final String shoppingcartId = tempMap.get("shoppingcartId").toString();
		final String commodityId = tempMap.get("commodityId").toString();
		final TextView q_tv_e = (TextView) v_item.findViewById(R.id.item_shoppingcart_tv_quantity_e);
		final TextView q_tv = (TextView) v_item.findViewById(R.id.item_shoppingcart_tv_quantity);
		
		
		v_item.findViewById(R.id.item_shoppingcart_ll_quantity).setVisibility(View.VISIBLE);
		v_item.findViewById(R.id.item_shoppingcart_tv_name).setVisibility(View.GONE);
		
		
		// The edit-mode field holds the bare number, while q_tv keeps the "数量:" prefix that
		// convert added.
		q_tv_e.setText(arrayList.get(index).get("quantity").toString());//数量
		
		tv = (TextView) v_item.findViewById(R.id.item_shoppingcart_ll_less);
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The number shown in the edit field is the working value; each step writes it
				// back to both labels and arrayList and sends it at once. Decreasing stops at 1: 3
				// becomes 2, while 1 stays 1 and no request is sent.
				int quantity = Integer.valueOf(q_tv_e.getText().toString());
				if(quantity!=1){
					quantity -= 1;
					q_tv_e.setText(String.valueOf(quantity));
					q_tv.setText("数量:" + String.valueOf(quantity));
					shoppingcartModity(shoppingcartId,commodityId,quantity);
					arrayList.get(index).put("quantity", String.valueOf(quantity));
				}
			}
		});
		
		tv = (TextView) v_item.findViewById(R.id.item_shoppingcart_ll_plus);
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// There is no upper limit; each tap sends one request with the new total, for
				// example 4 becomes 5.
				int quantity = Integer.valueOf(q_tv_e.getText().toString());
				quantity += 1;
				q_tv_e.setText(String.valueOf(quantity));
				q_tv.setText("数量:" + String.valueOf(quantity));
				shoppingcartModity(shoppingcartId,commodityId,quantity);
				arrayList.get(index).put("quantity", String.valueOf(quantity));
			}
		});
		
		//设置数量点击事件
		q_tv_e.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// A new dialog is built on each tap, starting from the row's current number.
				final int quantity = Integer.valueOf(q_tv_e.getText().toString());
				
				alertView = context.getLayoutInflater().inflate(R.layout.view_shoppingcart_quantity, null);
        		dialog = new Dialog(context,R.style.dialog);
        		dialog.setContentView(alertView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                
                
            	WindowManager windowManager = context.getWindowManager();
            	Display display = windowManager.getDefaultDisplay();
            	WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            	// The dialog takes 80% of the display width, for example 864 px on a 1080 px
            	// screen.
            	lp.width = (int)(display.getWidth() * 0.8); //设置宽度
            	dialog.getWindow().setAttributes(lp);

        		
        		// Only edits the dialog field and sends nothing until OK. An empty field counts as
        		// 1; 0 and 1 are written back unchanged, while 5 becomes 4.
        		tv = (TextView) alertView.findViewById(R.id.view_shoppingcartQuantity_tv_less);
        		tv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						et = (EditText) alertView.findViewById(R.id.view_shoppingcartQuantity_et_quantity);
						String strTempQuantity =  et.getText().toString().trim(); 
						int tempQuantity = 1;
						if(!"".equals(strTempQuantity)){
							tempQuantity = Integer.valueOf(strTempQuantity);
						}
						if(tempQuantity == 1 || tempQuantity == 0){
							et.setText(String.valueOf(tempQuantity));
						}else{
							tempQuantity -= 1;
							et.setText(String.valueOf(tempQuantity));
						}
					}
        		});
        		
        		// An empty field counts as 1, so plus turns it into 2.
        		tv = (TextView) alertView.findViewById(R.id.view_shoppingcartQuantity_tv_plus);
        		tv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						et = (EditText) alertView.findViewById(R.id.view_shoppingcartQuantity_et_quantity);
						String strTempQuantity =  et.getText().toString().trim(); 
						int tempQuantity = 1;
						if(!"".equals(strTempQuantity)){
							tempQuantity = Integer.valueOf(strTempQuantity);
						}
						tempQuantity += 1;
						et.setText(String.valueOf(tempQuantity));
					}
        		});
        		
        		btn = (Button) alertView.findViewById(R.id.view_shoppingcartQuantity_btn_cancel);
        		btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
        		});
        		// An empty field counts as 1; a value below 1, such as 0, is refused with a toast
        		// and the dialog stays open. Otherwise the request is sent, both row labels and
        		// arrayList take the new value, and the dialog closes.
        		btn = (Button) alertView.findViewById(R.id.view_shoppingcartQuantity_btn_ok);
        		btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						et = (EditText) alertView.findViewById(R.id.view_shoppingcartQuantity_et_quantity);
						String strTempQuantity =  et.getText().toString().trim(); 
						int tempQuantity = 1;
						if(!"".equals(strTempQuantity)){
							tempQuantity = Integer.valueOf(strTempQuantity);
						}
						if (tempQuantity < 1) {
							Toast.makeText(context, "数量不可以小于1喔!", Toast.LENGTH_SHORT).show();
						} else {
							shoppingcartModity(shoppingcartId,commodityId,tempQuantity);
							q_tv_e.setText(String.valueOf(tempQuantity));
							q_tv.setText("数量:" + String.valueOf(tempQuantity));
							arrayList.get(index).put("quantity", String.valueOf(tempQuantity));
							dialog.dismiss();
						}
					}
        		});
        		dialog.show();
        		

        		// The field is filled and focused after show, starting from the quantity captured
        		// when the dialog was opened.
        		et = (EditText) dialog.findViewById(R.id.view_shoppingcartQuantity_et_quantity);
        		et.setText(String.valueOf(quantity));
        		et.setFocusable(true);
        		et.setFocusableInTouchMode(true);
        		et.requestFocus();
        		
        		// The keyboard is requested 300 ms later, on the main thread, so the dialog has
        		// time to appear first.
        		et.postDelayed(new Runnable(){
        			@Override
        			public void run() {
        				et = (EditText) dialog.findViewById(R.id.view_shoppingcartQuantity_et_quantity);
        				InputMethodManager inputManager = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        				inputManager.showSoftInput(et, 0);
        			}
        		}, 300);
			}
		});
	}

	/**
	 * Rebuilds both strings from scratch in row order, so they always line up. For example, with
	 * rows 0 and 2 checked and cart ids 7 and 9, shoppingcartIds becomes "7,9".
	 */
	private void getSelectIds() {
		shoppingcartIds = "";
		commodityIds = "";
		for (int i = 0; i < isCheck.length; i++) {
			Map<String, Object> tempMap = arrayList.get(i);
			if(isCheck[i]){
				if(shoppingcartIds.equals("")){
					shoppingcartIds = tempMap.get("shoppingcartId").toString();
					commodityIds = tempMap.get("commodityId").toString();
				}else{
					shoppingcartIds += "," + tempMap.get("shoppingcartId").toString();
					commodityIds += "," + tempMap.get("commodityId").toString();
				}
			}
		}
		System.out.println("shoppingcartIds:"+shoppingcartIds + ";commodityIds:"+commodityIds);
	}
	
	/**
	 * Checked rows are copied into the static AppData.orderCommodity, which replaces the previous
	 * list, instead of being passed as intent extras. The quantities are the local values, so
	 * edits made in edit mode are carried over.
	 */
	private void submitToNext() {
		AppData.orderCommodity = new ArrayList<CommodityBean>();
		for (int i = 0; i < arrayList.size(); i++) {
			if (isCheck[i]) {
				CommodityBean commodityBean = new CommodityBean();
				commodityBean.setCommodityId(arrayList.get(i).get("commodityId").toString()); // 商品ID
				commodityBean.setImgUrl(arrayList.get(i).get("imgUrl").toString()); // 商品图片
				commodityBean.setName(arrayList.get(i).get("name").toString()); // 商品名称
				commodityBean.setPrice(arrayList.get(i).get("price").toString()); // 商品现价
				commodityBean.setQuantity(arrayList.get(i).get("quantity").toString()); // 商品数量
				commodityBean.setShippingCosts(arrayList.get(i).get("shippingCosts").toString()); // 商品运费

				AppData.orderCommodity.add(commodityBean);
			}
		}
		
		intent = new Intent(context, OrderConfirmActivity.class);
		context.startActivity(intent);
		 
	}

	/**
	 * Caches the result in the isAllSelect field as well as returning it; an empty cart, where
	 * isCheck has length 0, counts as all selected.
	 */
	private boolean isAllSelect() {
		for (int i = 0; i < isCheck.length; i++) {
			if(isCheck[i] == false){
				isAllSelect = false;
				return false;
			}
		}
		isAllSelect = true;
		return true;
	}
	
	/**
	 * Flips the select-all state and copies it into every isCheck entry. Only rows present in
	 * rowViews get their icon changed here; other rows take theirs from isCheck when convert binds
	 * them.
	 */
	private void allSelect() {
		int imgId = R.drawable.ico_ok0;
		if(isAllSelect){
			isAllSelect = false;
			iv = (ImageView) view.findViewById(R.id.tabShoppingcart_iv_cb);
			iv.setImageResource(R.drawable.ico_ok0);
		}else{
			isAllSelect = true;
			imgId = R.drawable.ico_ok1;
			iv = (ImageView) view.findViewById(R.id.tabShoppingcart_iv_cb);
			iv.setImageResource(R.drawable.ico_ok0);
		}
		iv = (ImageView) view.findViewById(R.id.tabShoppingcart_iv_cb);
		iv.setImageResource(imgId);
		for (int i = 0; i < arrayList.size(); i++) {
			isCheck[i] = isAllSelect;
			View v_item = cbAdapter.rowViews.get(i);
			if(v_item!=null){
				iv = (ImageView)v_item.findViewById(R.id.item_shoppingcart_iv_cb);
				iv.setImageResource(imgId);
			}
			
		}
	}

	/**
	 * Runs before each successful parse; the new adapter has no rows with quantity listeners, and
	 * isCheck starts with every row unchecked.
	 */
	private void initDatas() {
		isAllSelect = false;
		isSetLessAndPlus = false;
	}
	/**
	 * isCheck is recreated at the new list length, all false, so the total label is reset to
	 * ￥0.00 and the count to 0. imgUrl is prefixed with UrlHelp.WEB_SERVICE_IP.
	 */
	private void parseShoppingcart(JSONObject jsonObj) throws JSONException {
		JSONArray commodityArr = jsonObj.getJSONArray("list_commodity");
    	
    	// Outside a refresh, the parsed rows are added to the existing list.
    	if(isRefreshing){
    		isRefreshing = false;
    		arrayList = new ArrayList<Map<String , Object>>();
    	}
    	// Sized by the response, so it has one flag per row only when arrayList was replaced.
    	isCheck = new boolean[commodityArr.length()];
    	for(int i=0;i<commodityArr.length();i++){
    		HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
    		
    		JSONObject commodityObj = commodityArr.optJSONObject(i);
    		tempHashMap.put("commodityId", Utils.getJsonString(commodityObj,"commodityId"));
    		tempHashMap.put("shoppingcartId", Utils.getJsonString(commodityObj,"shoppingcartId"));
    		tempHashMap.put("shippingCosts", Utils.getJsonString(commodityObj,"shippingCosts"));
    		
    		tempHashMap.put(mapTitle[0], UrlHelp.WEB_SERVICE_IP+Utils.getJsonString(commodityObj,"imgUrl"));
    		tempHashMap.put(mapTitle[1], Utils.getJsonString(commodityObj,"name"));
    		tempHashMap.put(mapTitle[2], Utils.getJsonString(commodityObj,"price"));
    		tempHashMap.put(mapTitle[3], Utils.getJsonString(commodityObj,"quantity"));

    		
    		arrayList.add(tempHashMap);
    	}
    	// The adapter is given arrayList itself, so quantity edits stored in the list are what it
    	// binds.
    	cbAdapter = new tabShoppingcartAdapter(R.layout.item_shoppingcart, viewId, mapTitle,arrayList,context);
    	listview.setAdapter(cbAdapter);
    	
    	calculateTotalPrice();
    	
    	// setEdit toggles, so this call leaves edit mode after a reload made while editing,
    	// bringing back the normal bar and labels.
    	if(isEditable){
    		setEdit();
    	}
    	
    	iv = (ImageView) view.findViewById(R.id.tabShoppingcart_iv_cb);
		iv.setImageResource(R.drawable.ico_ok0);
	}
	/**
	 * Sums price times quantity over checked rows. For example, 2.50 with quantity 3 plus 10 with
	 * quantity 1 gives ￥17.50 and "共2件商品"; count is checked rows, not units.
	 */
	private void calculateTotalPrice() {
		int count = 0;
		totalPrice = 0;
		for (int i = 0; i < isCheck.length; i++) {
			if(isCheck[i]){
				count++;
				double singlePrice = Double.valueOf(arrayList.get(i).get("price").toString());
				int quantity = Integer.valueOf(arrayList.get(i).get("quantity").toString());
				totalPrice += quantity*singlePrice;
			}
		}

		tv = (TextView) view.findViewById(R.id.tabShoppingcart_tv_totalPrice);
    	tv.setText("￥"+df.format(totalPrice));
    	
    	tv = (TextView) view.findViewById(R.id.tabShoppingcart_tv_count);
    	tv.setText("共"+count+"件商品");
	}
	
	
	
	/**
	 * Each reply is parsed as JSON and status.code "0" means success; isSuccess is not read. A
	 * JSONException is only printed, so the screen keeps its previous state.
	 */
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback(){
        @Override
        public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
        	try {
        		JSONObject jsonObj = new JSONObject(Json);
        		
        		if(shoppingcartMethod.equals(Method)){ //购物车接口数据返回后执行
	        		if(Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")){
	        			initDatas();
	        			parseShoppingcart(jsonObj);
	        		}else{
	        			// A failed load clears the list display, while arrayList and isCheck keep
	        			// their old contents.
	        			listview.setAdapter(null);
	        		}
	        	}
        		
        		if(shoppingcartDeleteMethod.equals(Method)){
            		//更新购物车         		
        			if(Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")){
        				reFresh();
            		}
        		}
        		
        		
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    };
	
	/**
	 * convert decorates a row only while its position is missing from rowViews: it adds the text
	 * prefixes, the edit controls when isEditable is set, the check icon from isCheck and the
	 * checkbox listener.
	 */
	private class tabShoppingcartAdapter extends CustomExpandableBaseAdapter{
		public tabShoppingcartAdapter(int layout, int[] viewId, String[] mapTitle, List<Map<String, Object>> list,Activity context) {
			super(layout, viewId, mapTitle, list,context);
		}
		@Override
		public void convert(final View v,final int position) {
			if (rowViews.get(position) == null) {
				
				tv = (TextView) v.findViewById(R.id.item_shoppingcart_tv_price);
				// Adds the currency sign in front of the price text already bound to this view.
				tv.setText("￥"+tv.getText());
				
				tv = (TextView) v.findViewById(R.id.item_shoppingcart_tv_quantity);
				tv.setText("数量:"+tv.getText());
				
				if(isEditable){
					v.findViewById(R.id.item_shoppingcart_ll_quantity).setVisibility(View.VISIBLE);
					v.findViewById(R.id.item_shoppingcart_tv_name).setVisibility(View.GONE);
					
					setLessAndPlus(v,position);
				}
				
				int imgId = R.drawable.ico_ok0;
				if(isCheck[position]){
					imgId = R.drawable.ico_ok1;
				}else{
					imgId = R.drawable.ico_ok0;
				}
				((ImageView)v.findViewById(R.id.item_shoppingcart_iv_cb)).setImageResource(imgId);
				
				ll = (LinearLayout) v.findViewById(R.id.item_shoppingcart_ll_cb);
				// The row checkbox works in both modes, while a tap on the row itself toggles
				// selection only in edit mode; both update the total and the header icon.
				ll.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int imgId = R.drawable.ico_ok0;
						if(isCheck[position]){
							imgId = R.drawable.ico_ok0;
							isCheck[position] = !isCheck[position];
						}else{
							imgId = R.drawable.ico_ok1;
							isCheck[position] = !isCheck[position];
						}

						calculateTotalPrice();
						
						((ImageView)v.findViewById(R.id.item_shoppingcart_iv_cb)).setImageResource(imgId);
						
						iv = (ImageView) TabShoppingcartActivity.this.view.findViewById(R.id.tabShoppingcart_iv_cb);
						if(isAllSelect()){
							iv.setImageResource(R.drawable.ico_ok1);
						}else{
							iv.setImageResource(R.drawable.ico_ok0);
						}
					}
				});
			}
		}
	}
}
