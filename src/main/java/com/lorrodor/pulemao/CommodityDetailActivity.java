/*
 * Shows one commodity fetched from a web service by the id in the launching intent, and lets the
 * user change the quantity, favorite or unfavorite the item, add it to the cart or go straight to
 * order confirmation. init wires views and listeners, reads the id, registers wsCallBack on wsh
 * and then sends the detail request. Every response comes back through wsCallBack, which routes it
 * by method name. parseCommodity fills the shared fields price, collectId, isCollect and
 * commodityBean; the click listener and collect() then read or change them. A scroll listener pins
 * the tab strip to the top once scrolling passes the bottom of llTop.
 */
package com.lorrodor.pulemao;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nbheyi.view.ObservableScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommodityDetailActivity extends BaseActivity {

	/**
	 * One helper serves all four requests; its callback must be registered in init before
	 * getWSData sends the first request.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	
	/**
	 * One parameter map per web method; each call refills it with put, so the same keys are
	 * overwritten rather than added.
	 */
	Map<String,String> commodityDetailMap = new HashMap<String,String>();	
	Map<String, String> shoppingcartAddMap = new HashMap<String, String>();
	Map<String,String> collectAddMap = new HashMap<String,String>();
	Map<String,String> collectDeleteMap = new HashMap<String,String>();

	/**
	 * These names are sent as the request method and are also compared in wsCallBack to route each
	 * response.
	 */
	String commodityDetailMethod = "commodityDetail";
	String collectAddMethod = "collectAdd";
	String collectDeleteMethod = "collectDelete";
	String shoppingAddMethod = "shoppingcartAddOrModity_detail";

	/**
	 * Comes from the "commodityId" intent extra; getStringExtra returns null when the extra is
	 * absent.
	 */
	String commodityId = "";
	/**
	 * Set from the detail response and from a successful collectAdd; collectDelete sends it back
	 * to the server.
	 */
	String collectId = "";
	/**
	 * description1 stays plain text for a TextView; description2 to description4 become full HTML
	 * pages, one per tab.
	 */
	String description1 = "";
	String description2 = "";
	String description3 = "";
	String description4 = "";
	/**
	 * Starts at 1. The total is always quantity times price, so 3 × 12.5 gives a displayed ¥37.50.
	 */
	int quantity = 1;
	double totalPrice = 0;
	double price = 0;

	LinearLayout ll_containerTop,ll_container;
	LinearLayout llTab, llTop;
	ObservableScrollView scrollView;

	/**
	 * Stays 0 until the window first gains focus; onScroll and the name click both use it as the
	 * pin threshold.
	 */
	private int searchLayoutTop;

	/**
	 * Decides whether collect() sends a delete or an add request.
	 */
	boolean isCollect = false;	
	WebView webView;
	
	/**
	 * Two fixed decimals, so 37.5 shows as "37.50" and 8 as "8.00".
	 */
	DecimalFormat df = new DecimalFormat("0.00");
	/**
	 * Filled by parseCommodity and handed to the order flow by the buy button.
	 */
	CommodityBean commodityBean = new CommodityBean();
	
	// HTML wrapper for the description tabs; scales all images to the page width
    String descriptionHtml = "<html> \n" + "<head> \n" + "<style type=\"text/css\"> \n" + "body {font-size:15px;}\n"+
            "</style> \n" + "</head> \n"+
            "<body><script type='text/javascript'>window.onload = function(){\n"+
            "var $img = document.getElementsByTagName('img');\n"+
            "for(var p in  $img){\n" +
            " $img[p].style.width = '100%';\n"+
            "$img[p].style.height ='auto'\n"+
            "} \n"+
            "}</script> <div style=\"width:100%\">";
	
	/**
	 * The layout must be set before init, because initControls looks views up with findViewById.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_commodity_detail);

		init();
	}

	/**
	 * Order matters: the id must be read and the callback set before getWSData, which sends the id
	 * and expects wsCallBack to receive the reply.
	 */
	private void init(){
		initPublicHead("商品详情");

		initControls();

		getIntentData();
		
		wsh.setOnWebServiceCallback(wsCallBack);
		
		getWSData();
	}

	/**
	 * Stores into the inherited intent field, which the click handlers later reuse for their own
	 * intents.
	 */
	private void getIntentData(){
		intent = getIntent();
		commodityId = intent.getStringExtra("commodityId");
	}

	/**
	 * Reuses the inherited ll, tv, iv and btn variables only to attach one shared listener, which
	 * tells the views apart by id. After this method they point at the last view looked up.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initControls(){

		ll_containerTop = (LinearLayout) findViewById(R.id.commodityDetail_ll_topTab);
		ll_container = (LinearLayout) findViewById(R.id.commodityDetail_ll_tab);
		llTab = (LinearLayout) findViewById(R.id.commodityDetail_ll_tab_c); // tab
		llTop = (LinearLayout) findViewById(R.id.commodityDetail_ll_top);

		scrollView = (ObservableScrollView) findViewById(R.id.commodityDetail_scrollview);
		scrollView.setOnScrollListener(onScrollListener);

		ll = (LinearLayout) findViewById(R.id.commodityDetail_ll_comment);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) findViewById(R.id.commodityDetail_ll_commodityName);
		ll.setOnClickListener(listener);

		tv = (TextView) findViewById(R.id.commodityDetail_ll_less);
		tv.setOnClickListener(listener);
		tv = (TextView) findViewById(R.id.commodityDetail_ll_plus);
		tv.setOnClickListener(listener);

		tv = (TextView) findViewById(R.id.commodityDetail_tv_tab01);
		tv.setOnClickListener(listener);
		tv = (TextView) findViewById(R.id.commodityDetail_tv_tab02);
		tv.setOnClickListener(listener);
		tv = (TextView) findViewById(R.id.commodityDetail_tv_tab03);
		tv.setOnClickListener(listener);		
		
		iv = (ImageView) findViewById(R.id.head_iv_collect);	
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(listener);
		iv = (ImageView) findViewById(R.id.head_iv_shoppingcart);
		iv.setVisibility(View.VISIBLE);
		iv.setOnClickListener(listener);

		btn = (Button) findViewById(R.id.commodityDetail_btn_addToShoppingcart);
		btn.setOnClickListener(listener);
		btn = (Button) findViewById(R.id.commodityDetail_btn_buy);
		btn.setOnClickListener(listener);
		
		webView = (WebView) findViewById( R.id.commodityDetail_webview );
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Followed links load inside this WebView, and returning true keeps Android from handing
		// them to another app. After each page load, the WebView is re-measured with unspecified
		// specs so its size follows the loaded content inside the scroll view.
		webView.setWebViewClient(new WebViewClient()
		{
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url)
 
            {
                view.loadUrl(url);
                return true;
            }
 
            @Override
            public void onPageFinished(WebView view, String url)
            {
            	super.onPageFinished(view, url);
            	int w = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                int h = View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED);
                view.measure(w, h);
            }
        });
	}

	/**
	 * Sends the detail request with the current userId as well as the commodity id; the reply is
	 * handled in wsCallBack under commodityDetailMethod.
	 */
	private void getWSData(){
		commodityDetailMap.put("yzm", "YOUR_YZM_KEY");
		commodityDetailMap.put("commodityId", commodityId);
		commodityDetailMap.put("userId", UserInfoHelp.userId);
		wsh.RequestWebService(commodityDetailMethod, commodityDetailMap, true, "正在加载...");
	}

	/**
	 * Handles every clickable view set up in initControls, switching on the view id.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {	
			switch(v.getId()){
			case R.id.head_iv_collect:
				collect();
				break;
			case R.id.head_iv_shoppingcart:
				intent = new Intent(getApplicationContext() , ShoppingcartActivity.class);
				startActivity(intent);
				break;
			case R.id.commodityDetail_ll_commodityName:
				// Jumps to the point where onScroll moves the tab strip into the pinned top
				// container.
				scrollView.scrollTo(0, searchLayoutTop);
				break;
			case R.id.commodityDetail_ll_comment:
				intent = new Intent(getApplicationContext() , CommodityCommentListActivity.class);
				intent.putExtra("commodityId", commodityId);
				startActivity(intent);
				break;
			// Quantity cannot go below 1 here: at 1 the click does nothing, and at 2 it drops to 1
			// and the total becomes the unit price.
			case R.id.commodityDetail_ll_less:
				if(quantity != 1){
					quantity--;
					totalPrice = quantity*price;
					tv = (TextView) findViewById(R.id.commodityDetail_tv_quantity_e);
					tv.setText(String.valueOf(quantity));
					tv = (TextView) findViewById(R.id.commodityDetail_tv_TotalPrice);
					tv.setText("￥" + df.format(totalPrice));
				}
				break;
			// There is no upper bound; each click adds one unit and recomputes the total.
			case R.id.commodityDetail_ll_plus:
				quantity++;
				totalPrice = quantity*price;
				tv = (TextView) findViewById(R.id.commodityDetail_tv_quantity_e);
				tv.setText(String.valueOf(quantity));
				tv = (TextView) findViewById(R.id.commodityDetail_tv_TotalPrice);
				tv.setText("￥" + df.format(totalPrice));
				break;
			// Each tab shows its prebuilt HTML page, loaded with a null base URL.
			case R.id.commodityDetail_tv_tab01:
				setCurTab(v);
				webView.loadDataWithBaseURL(null, description2, "text/html; charset=utf-8", "utf-8", null);
				break;
			case R.id.commodityDetail_tv_tab02:
				setCurTab(v);
				webView.loadDataWithBaseURL(null, description3, "text/html; charset=utf-8", "utf-8", null);
				break;
			case R.id.commodityDetail_tv_tab03:
				setCurTab(v);
				webView.loadDataWithBaseURL(null, description4, "text/html; charset=utf-8", "utf-8", null);
				break;
			// Logged-out users are sent to login instead of making the request.
			case R.id.commodityDetail_btn_addToShoppingcart: // 加入购物车
				if(!UserInfoHelp.isLogin){
					goLogin();
				}else{
					addToShoppingCart();
				}
				break;
			// Refreshes the bean's quantity, since parseCommodity stored it before any +/- clicks.
			// The single-item list in AppData.orderCommodity is the only data prepared for
			// OrderConfirmActivity; the intent carries no extras.
			case R.id.commodityDetail_btn_buy: // 立即购买
				if(!UserInfoHelp.isLogin){
					goLogin();
				}else{
					commodityBean.setQuantity(String.valueOf(quantity));

					AppData.orderCommodity = new ArrayList<CommodityBean>();
					AppData.orderCommodity.add(commodityBean);

					intent = new Intent(getApplicationContext() , OrderConfirmActivity.class);
					startActivity(intent);
				}				
				break;
			}
		}
	};
	
	/**
	 * The four if blocks are independent, but the method names all differ, so at most one matches
	 * a response. A JSONException is only printed, so a malformed reply leaves the screen
	 * unchanged.
	 */
	private WebServiceHelp.WebServiceCallback wsCallBack=new WebServiceHelp.WebServiceCallback() {			
		@Override
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(Json);	
				// A top-level "code" key marks the error shape, whose "content" is shown as a
				// toast. Otherwise the commodity is parsed only when status.code equals "0".
				if (commodityDetailMethod.equals(Method)) {
					if(jsonObj.has("code")){
						Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj, "content"), Toast.LENGTH_SHORT).show();
					}else{
						if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {							
							parseCommodity(jsonObj);
						}
					}
				}
				// On success it keeps the returned collectId so a later tap can delete this
				// favorite, and it swaps to the filled icon.
				if (collectAddMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
						collectId =  Utils.getJsonString(jsonObj, "collectId");
						isCollect = true;
						
						iv = (ImageView) findViewById(R.id.head_iv_collect);
						iv.setImageResource(R.drawable.ico_collect2);
					} else {
						Toast.makeText(getApplicationContext(),  Utils.getJsonString(jsonObj, "content"), Toast.LENGTH_SHORT).show();
					}		
				}
				if (collectDeleteMethod.equals(Method)) {
					if (Utils.getJsonString(jsonObj.getJSONObject("status"), "code").equals("0")) {
						isCollect = false;
						
						iv = (ImageView) findViewById(R.id.head_iv_collect);
						iv.setImageResource(R.drawable.ico_collect);
					} else {
						Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj, "content"), Toast.LENGTH_SHORT).show();
					}		
				}
				// The server's status.content is shown whatever the status code is.
				if (shoppingAddMethod.equals(Method)) {
					Toast.makeText(getApplicationContext(), Utils.getJsonString(jsonObj.getJSONObject("status"), "content"), Toast.LENGTH_SHORT).show();
				}
							
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	};

	/**
	 * Logged out: a toast plus login. Already favorited: delete by collectId. Otherwise: add by
	 * commodity id. The add request's key is the plural "commodityIds".
	 */
	private void collect(){
		if(!UserInfoHelp.isLogin){
			Toast.makeText(getApplicationContext(), "请先登录!", Toast.LENGTH_SHORT).show();
			
			goLogin();
		}else if(isCollect){
			collectDeleteMap.put("yzm", "YOUR_YZM_KEY");
			collectDeleteMap.put("collectId", collectId);
			collectDeleteMap.put("userId", UserInfoHelp.userId);
			wsh.RequestWebService(collectDeleteMethod, collectDeleteMap, true, "正在加载...");
		}else{
			collectAddMap.put("yzm", "YOUR_YZM_KEY");
			collectAddMap.put("commodityIds", commodityId);
			collectAddMap.put("userId", UserInfoHelp.userId);
			wsh.RequestWebService(collectAddMethod, collectAddMap, true, "正在加载...");
		}
	}

	// 加入购物车
	private void addToShoppingCart() {   
		shoppingcartAddMap.put("yzm", "YOUR_YZM_KEY");
		shoppingcartAddMap.put("commodityId", commodityId);
		shoppingcartAddMap.put("userId", UserInfoHelp.userId);
		shoppingcartAddMap.put("quantity", String.valueOf(quantity));
		wsh.RequestWebService(shoppingAddMethod, shoppingcartAddMap, true, "正在加载...");
	}	

	/**
	 * Example with searchLayoutTop = 600: scrollY 650 moves llTab into ll_containerTop and shows
	 * it, and scrollY 580 moves it back and hides the top container. The parent checks mean
	 * repeated scroll events in the same range do nothing.
	 */
	private ObservableScrollView.OnScrollListener onScrollListener = new ObservableScrollView.OnScrollListener() {
		@Override
		public void onScroll(int scrollY, boolean isBottom , ObservableScrollView v) {

			if (scrollY >= searchLayoutTop) {
				if (llTab.getParent() != ll_containerTop) {
					ll_container.removeView(llTab);
					ll_containerTop.addView(llTab);
					ll_containerTop.setVisibility(View.VISIBLE);
				}
			} else {
				if (llTab.getParent() != ll_container) {
					ll_containerTop.removeView(llTab);
					ll_container.addView(llTab);
					ll_containerTop.setVisibility(View.GONE);
				}

			}
		}
	};

	@Override
	// 用来计算整个布局初始化完毕后其中一个控件距离屏幕左上角坐标的距离
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// getBottom is read once layout is done, and is read again each time the window
			// regains focus.
			searchLayoutTop = llTop.getBottom();
		}
	}
	
	/**
	 * Resets all three tabs to grey text with no background, then highlights v in orange with a
	 * bottom border. v must be a TextView. setBackground needs API 16, hence the NewApi
	 * suppression.
	 */
	@SuppressLint("NewApi")
	private void setCurTab(View v){
		tv = (TextView) findViewById(R.id.commodityDetail_tv_tab01);
		tv.setTextColor(Color.rgb(51, 51, 51));
		tv.setBackground(null);
		tv = (TextView) findViewById(R.id.commodityDetail_tv_tab02);
		tv.setTextColor(Color.rgb(51, 51, 51));
		tv.setBackground(null);
		tv = (TextView) findViewById(R.id.commodityDetail_tv_tab03);
		tv.setTextColor(Color.rgb(51, 51, 51));
		tv.setBackground(null);
		
		((TextView)v).setTextColor(Color.rgb(255, 110, 0));
		v.setBackgroundResource(R.drawable.border_bottom_orange); 
	}
	
	private void parseCommodity(JSONObject jsonObj) throws JSONException{
		String strIsCollect = "";
		String strPrice="",imgUrl = "",name = "" ,shippingCosts="";

		strIsCollect = Utils.getJsonString(jsonObj, "isCollect");
		collectId = Utils.getJsonString(jsonObj, "collectId");
	
		// Only ever sets isCollect to true; a response with any other value leaves the current
		// state unchanged.
		if ("已收藏".equals(strIsCollect)) {
			isCollect = true;
			iv = (ImageView) findViewById(R.id.head_iv_collect);
			iv.setImageResource(R.drawable.ico_collect2);
		}

		JSONObject commodityObj = jsonObj.getJSONObject("commodityDetail");
		strPrice= Utils.getJsonString(commodityObj, "price");
		price = Double.valueOf(strPrice);
		// The server returns a relative image path, which is prefixed with the service address.
		imgUrl = UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(commodityObj, "imgUrl");	
		name = Utils.getJsonString(commodityObj, "name");
		shippingCosts = Utils.getJsonString(commodityObj, "shippingCosts");

		iv = (ImageView) findViewById(R.id.commodityDetail_iv_img);
		tv = (TextView) findViewById(R.id.commodityDetail_name);
		tv.setText(name);
		tv = (TextView) findViewById(R.id.commodityDetail_price);
		tv.setText("￥" + df.format(price));
		// The total starts as the unit price, which matches the initial quantity of 1.
		tv = (TextView) findViewById(R.id.commodityDetail_tv_TotalPrice);
		tv.setText("￥" + df.format(price));
		tv = (TextView) findViewById(R.id.commodityDetail_ll_shippingCosts);
		// An empty value or "0" shows free shipping; "10" shows "运费:10元".
		if(!"".equals(shippingCosts) && !"0".equals(shippingCosts)){
			tv.setText("运费:" + shippingCosts + "元");
		}else{
			tv.setText("运费:包邮");
		}
		
		ImageLoader.getInstance().displayImage(imgUrl, iv);

		description1 = Utils.getJsonString(commodityObj, "description1");
		// Each description body is wrapped in the shared header and closed with the matching div,
		// body and html tags.
		description2 = descriptionHtml + Utils.getJsonString(commodityObj, "description2") + "</div></body></html>" ;
		description3 = descriptionHtml + Utils.getJsonString(commodityObj, "description3") + "</div></body></html>" ;
		description4 = descriptionHtml + Utils.getJsonString(commodityObj, "description4") + "</div></body></html>" ;
		 
		// The first tab's content is shown right away, before any tab is clicked.
		webView.loadDataWithBaseURL(null, description2, "text/html; charset=utf-8", "utf-8", null);

		tv = (TextView) findViewById(R.id.commodityDetail_ll_description1);
		tv.setText(description1);

		// The bean is a snapshot for ordering; the buy button overwrites its quantity with the
		// current one.
		commodityBean.setCommodityId(commodityId);
		commodityBean.setImgUrl(imgUrl);
		commodityBean.setName(name);
		commodityBean.setPrice(strPrice);
		commodityBean.setQuantity(String.valueOf(quantity));
		commodityBean.setShippingCosts(shippingCosts);
	}
}
