/*
 * Shows a detail page for one of three kinds of content, chosen by intent extras: a baby show
 * entry already held in AppData, a nutrition article fetched by article id, or an information item
 * fetched by information id. Both fetched kinds come back through the one shared callback, which
 * picks a branch by method name and, on status code "0", fills the title and time text views and
 * loads HTML into the WebView. The callback must be registered in init before any request is sent.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nbheyi.bean.ArticleNutritionalDeatil;
import com.nbheyi.bean.BabyShow;
import com.nbheyi.util.AppData;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WSRequest;
import com.nbheyi.util.WebServiceHelp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息详情
 */
public class InformationDetailActivity extends BaseActivity {

	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> informationDetailMap = new HashMap<String, String>();
	
	String informationDetailMethod = "informationDetail";
	
	String informationId = "";
	
	WebView webView;
	
	BabyShow babyShow;
	
	ArticleNutritionalDeatil articleDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_detail);
		init();
	}

	/**
	 * Handles both fetched kinds. A reply with a top-level "code" key is treated as an error and
	 * its "content" is shown as a toast; otherwise the nested status code must be "0" before the
	 * detail is parsed. The article reply is also parsed as a JSONObject first, so malformed text
	 * throws JSONException here and is only logged before Gson is reached.
	 */
	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			JSONObject jsonObj;
			try {
				jsonObj = new JSONObject(Json);
				//消息详情
				if (informationDetailMethod.equals(Method)) {
					if (jsonObj.has("code")) {
						Toast.makeText(getApplicationContext(),
								Utils.getJsonString(jsonObj, "content"),
								Toast.LENGTH_SHORT).show();
						//返回代码0
					} else if (Utils.getJsonString(
							jsonObj.getJSONObject("status"), "code").equals("0")) {
						parseInformationDetail(jsonObj);
					}

				}else if("article_NutritionalDetail".equals(Method)) {
					Gson gson = new Gson();
					articleDetail = gson.fromJson(Json, ArticleNutritionalDeatil.class);
					if("0".equals(articleDetail.getStatus().getCode())) {
						fillArticleInfo();
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	private void init() {
		wsh.setOnWebServiceCallback(wsCallBack);

		// Default heading; the two special branches below overwrite it.
		initPublicHead("消息详情");
		
		// The baby show extra is checked first, so it wins when both babyShowId and articleId are
		// present; with neither, the information path runs.
		if(isBabyShowIntroduction()) {
			initPublicHead("活动详情");
			fillBabyShowData();
		}else if(isArticleNutritional()) {
			initPublicHead("营养知识");
			WSRequest wsRequest = new WSRequest(this);
			String articleId = intent.getStringExtra("articleId");
			// The article request is handed wsCallBack, whose article_NutritionalDetail branch
			// fills the page.
			wsRequest.getArticle_Nutritional(articleId,wsCallBack);
		}else {
			
			setInformationId();
			getWSData();
		}
	}
	
	//判断是否是婴标秀跳转过来的
	private boolean isBabyShowIntroduction() {
		// Only presence matters: any non-null babyShowId, even an empty one, selects this path,
		// and the id itself is never used because the data comes from AppData.
		intent = getIntent();
		String babyShowId = intent.getStringExtra("babyShowId");
		if(babyShowId != null) {
			return true;
		}
		return false;
	}
	
	private boolean isArticleNutritional() {
		intent = getIntent();
		String articleId = intent.getStringExtra("articleId");
		return articleId != null;
	}
	
	private void setInformationId() {
		intent = getIntent();
		informationId = intent.getStringExtra("informationId");
	}
	
	//填充婴标秀数据
	private void fillBabyShowData() {
		// The entry comes from shared AppData rather than the intent, so the caller must set
		// AppData.babyShow before starting this screen, or the getters below throw on null.
		babyShow = AppData.babyShow;
		
		//标题
		tv = (TextView) findViewById(R.id.infomationDetail_tv_title);
		tv.setText(babyShow.getTitle());
		//时间
		tv = (TextView) findViewById(R.id.infomationDetail_tv_time);
		tv.setText(babyShow.getAddTime());
		
		//具体信息
		webView = (WebView) findViewById(R.id.infomationDetail_webView);
		WebSettings webSettings = webView.getSettings();
		// Only this path sets these WebView options, which fit wide HTML to the screen width and
		// enable JavaScript; the other two paths load content with default settings.
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		webView.loadDataWithBaseURL(null, babyShow.getIntroductions(), "text/html; charset=utf-8", "utf-8", null);

	}
	
	private void getWSData() {
		informationDetailMap.put("yzm", "YOUR_YZM_KEY");
		// If the informationId extra was absent, setInformationId left this null, and null is sent
		// as the id.
		informationDetailMap.put("informationId", informationId);
		wsh.RequestWebService(informationDetailMethod, informationDetailMap, true, "正在加载...");
	}
	
	// 解析消息详情
	private void parseInformationDetail(JSONObject jsonObj)
			throws JSONException {
		// getJSONObject throws JSONException when "detail" is missing; the callback only logs it,
		// so the views stay empty.
		JSONObject detailObj = jsonObj.getJSONObject("detail");
		String title = Utils.getJsonString(detailObj, "title");
		String date = Utils.getJsonString(detailObj, "date");
		String content = Utils.getJsonString(detailObj, "content");
		
		//标题
		tv = (TextView) findViewById(R.id.infomationDetail_tv_title);
		tv.setText(title);
		//时间
		tv = (TextView) findViewById(R.id.infomationDetail_tv_time);
		tv.setText(date);
		
		//具体信息
		webView = (WebView) findViewById(R.id.infomationDetail_webView);
		webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
	}
	
	private void fillArticleInfo() {
		articleDetail.getArticleNutritional().getAddTime();
		//标题
		tv = (TextView) findViewById(R.id.infomationDetail_tv_title);
		tv.setText(articleDetail.getArticleNutritional().getTitle());
		//时间
		tv = (TextView) findViewById(R.id.infomationDetail_tv_time);
		tv.setText(articleDetail.getArticleNutritional().getAddTime());
		
		//具体信息
		webView = (WebView) findViewById(R.id.infomationDetail_webView);
		webView.loadDataWithBaseURL(null, articleDetail.getArticleNutritional().getContent(), "text/html; charset=utf-8", "utf-8", null);
	}
}
