/*
 * Builds one comment row per commodity in AppData.orderCommodity, showing its image, and submits
 * all the comments for an order in one request. initData inflates an item_comment row into llBody
 * for each commodity and adds a matching CommentBean to listComment, so row i and bean i describe
 * the same commodity. On a button tap, fillingData copies each row's text into its bean and
 * serializes the list into commentJson, and submitComment sends it only when every row is filled.
 * The callback shows the server's "content" when the reply has a top-level "code", and closes the
 * activity on status code "0".
 */
package com.lorrodor.pulemao;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nbheyi.bean.CommentBean;
import com.nbheyi.util.AppData;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends BaseActivity {

	LinearLayout llBody;

	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> commodityCommentAddMap = new HashMap<String, String>();

	String commodityCommentAddMethod = "commodityCommentAdd";
	String orderCode = "";
	/**
	 * Set by fillingData just before submitComment reads it.
	 */
	String commentJson = "";

	/**
	 * Parallel to the children of llBody: entry i belongs to child i.
	 */
	List<CommentBean> listComment = new ArrayList<CommentBean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		init();
	}

	private void init() {
		initPublicHead("评价");

		// initControls must run before initData because initData adds rows to llBody.
		initControls();
		getIntentData();
		initData();
		// No request is sent until the button is tapped.
		wsh.setOnWebServiceCallback(wsCallBack);
	}

	private void getIntentData() {
		intent = getIntent();
		orderCode = intent.getStringExtra("orderCode");

	}

	private void initControls() {
		llBody = (LinearLayout) findViewById(R.id.comment_ll_body);
		btn = (Button) findViewById(R.id.comment_btn_comment);
		btn.setOnClickListener(listener);
	}

	/**
	 * 前提全局变量AppData.orderCommodity已正确填充
	 */
	@SuppressLint("InflateParams")
	private void initData() {
		LayoutInflater infalInflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (int i = 0; i < AppData.orderCommodity.size(); i++) {
			String commodityId = AppData.orderCommodity.get(i).getCommodityId();
			CommentBean commentBean = new CommentBean();
			commentBean.setCommodityId(commodityId);
			View childView = infalInflater.inflate(R.layout.item_comment, null);
			iv = (ImageView) childView.findViewById(R.id.item_commoent_iv_img);

			String tempImgUrl = UrlHelp.WEB_SERVICE_IP
					+ AppData.orderCommodity.get(i).getImgUrl();
			System.out.println(tempImgUrl);
			ImageLoader.getInstance().displayImage(tempImgUrl, iv);

			llBody.addView(childView);
			// The bean is added at the same index as its row.
			listComment.add(commentBean); // 加入评论对象列表
		}

	}

	private void submitComment() {
		commodityCommentAddMap.put("userId", UserInfoHelp.userId);
		commodityCommentAddMap.put("orderCode", orderCode);
		// commentJson is the JSON array of CommentBean objects built by fillingData.
		commodityCommentAddMap.put("commentJson", commentJson);
		commodityCommentAddMap.put("yzm", "YOUR_YZM_KEY");

		wsh.RequestWebService(commodityCommentAddMethod, commodityCommentAddMap, true,
				"正在加载...");
		System.out.println(commodityCommentAddMap);
	}

	/**
	 * 填充分析数据
	 * 
	 * @return 是否可以提交
	 */
	private boolean fillingData() {
		Gson gson = new Gson();
		for (int i = 0; i < listComment.size(); i++) {
			// Relies on llBody holding only the rows from initData, in the same order.
			et = (EditText) llBody.getChildAt(i).findViewById(
					R.id.item_commoent_et_comment);
			String comment = et.getText().toString().trim();
			// A row that is empty after trimming stops the check with a toast. Beans before it
			// already hold their text, but commentJson is left unchanged and nothing is sent.
			if ("".equals(comment)) {
				Toast.makeText(getApplicationContext(), "还有评价没有填写!",
						Toast.LENGTH_SHORT).show();
				return false;
			}
			CommentBean commentBean = listComment.get(i);
			commentBean.setComment(comment);
		}
		commentJson = gson.toJson(listComment);
		return true;
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (fillingData()) {
				submitComment();
			}
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {

		@Override
		public void doWebServiceCallback(String Method, String Json,
				boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				if (commodityCommentAddMethod.equals(Method)) {
					// A reply with a top-level "code" is shown through its "content" text, and the
					// activity stays open.
					if (jsonObj.has("code")) {
						Toast.makeText(getApplicationContext(),
								Utils.getJsonString(jsonObj, "content"),
								Toast.LENGTH_SHORT).show();
					} else {
						String code = Utils.getJsonString(
								jsonObj.getJSONObject("status"), "code");
						// Only status code "0" finishes the activity; other codes show nothing.
						if (code.equals("0")) {
							Toast.makeText(getApplicationContext(), "评论成功",
									Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
