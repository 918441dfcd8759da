/*
 * Loads one baby's details by the babyId extra and lets a logged-in user vote for it. onCreate
 * builds the head, reads the id, wires the vote image and sends babyDetailInfo. The single
 * callback tells the two answers apart by method name. canVote and votes, set from the detail
 * answer, decide whether a tap votes or shows a toast. A successful babyVote raises the shown
 * count locally instead of reloading the details.
 */
package com.lorrodor.pulemao;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.util.Utils;
import com.nbheyi.util.WebServiceHelp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One baby of the baby show: picture, number, votes, ranking, visits and message, with a vote
 * control that sends babyVote as the vote history screen does.
 */
public class BabyDetailInfoActivity extends BaseActivity {
	/**
	 * One helper serves both requests, so every answer arrives in wsCallBack together with its
	 * method name.
	 */
	WebServiceHelp wsh = new WebServiceHelp(this, "heroapp_plm");
	Map<String, String> babyDetailMap = new HashMap<String, String>();
	Map<String, String> voteMap = new HashMap<String, String>();
	String babyDetailMethod = "babyDetailInfo";
	String voteMethod = "babyVote";

	String babyId = "";
	/**
	 * Holds the server's canVote text, and only the value 可投票 lets a tap send a vote. It stays
	 * empty until the detail answer arrives, so a logged-in tap before then only toasts.
	 */
	String canVote = "";
	int votes = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baby_detail_info);
		init();
	}

	private void init() {
		initPublicHead("宝宝详情");
		getIntentData();
		initControls();
		wsh.setOnWebServiceCallback(wsCallBack);
		getWSData();
	}

	private void getIntentData() {
		intent = getIntent();
		babyId = intent.getStringExtra("babyId");
	}

	private void initControls() {
		iv = (ImageView) findViewById(R.id.babyDetailInfo_iv_vote);
		iv.setOnClickListener(listener);
	}

	private void getWSData() {
		babyDetailMap.put("userId", UserInfoHelp.userId);
		babyDetailMap.put("babyId", babyId);
		babyDetailMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(babyDetailMethod, babyDetailMap, true, "正在加载...");
	}

	private void vote() {
		// voteMap is reused, so each vote puts the same three keys again, overwriting the earlier
		// values.
		voteMap.put("userId", UserInfoHelp.userId);
		voteMap.put("babyId", babyId);
		voteMap.put("yzm", "YOUR_YZM_KEY");
		wsh.RequestWebService(voteMethod, voteMap, true, "正在加载...");
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The login check comes first: a logged-out user goes to login even when canVote would
			// allow a vote.
			if (!UserInfoHelp.isLogin) {
				goLogin();
			} else if (!"可投票".equals(canVote)) {
				Toast.makeText(getApplicationContext(), "您今天已对该宝宝投过票,请明天再来!", Toast.LENGTH_SHORT).show();
			} else {
				vote();
			}
		}
	};

	private WebServiceHelp.WebServiceCallback wsCallBack = new WebServiceHelp.WebServiceCallback() {
		@Override
		public void doWebServiceCallback(String Method, String Json, boolean isSuccess) {
			try {
				JSONObject jsonObj = new JSONObject(Json);
				JSONObject status = jsonObj.getJSONObject("status");
				String code = Utils.getJsonString(status, "code");
				if (babyDetailMethod.equals(Method)) {
					if ("0".equals(code)) {
						fillBabyInfo(jsonObj.getJSONObject("babyInfo"));
					}
				} else if (voteMethod.equals(Method)) {
					if ("0".equals(code)) {
						// The count is raised locally rather than reloaded, so 12 shown becomes
						// 13票. canVote no longer equals 可投票, so a second tap toasts.
						votes++;
						canVote = "已投票";
						tv = (TextView) findViewById(R.id.babyDetailInfo_votes);
						tv.setText(votes + "票");
						iv = (ImageView) findViewById(R.id.babyDetailInfo_iv_vote);
						iv.setImageResource(R.drawable.bg_baby_vote2);
					} else {
						// The server's status content text is shown as the reason the vote failed.
						Toast.makeText(getApplicationContext(), Utils.getJsonString(status, "content"),
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	private void fillBabyInfo(JSONObject babyInfo) {
		canVote = Utils.getJsonString(babyInfo, "canVote");
		String strVotes = Utils.getJsonString(babyInfo, "votes");
		// An empty votes field counts as 0; otherwise the text is parsed, so "27" gives 27 and
		// shows as 27票.
		votes = "".equals(strVotes) ? 0 : Integer.valueOf(strVotes);

		tv = (TextView) findViewById(R.id.babyDetailInfo_code);
		tv.setText(Utils.getJsonString(babyInfo, "code") + "号");
		tv = (TextView) findViewById(R.id.babyDetailInfo_name);
		tv.setText(Utils.getJsonString(babyInfo, "name"));
		tv = (TextView) findViewById(R.id.babyDetailInfo_votes);
		tv.setText(votes + "票");
		tv = (TextView) findViewById(R.id.babyDetailInfo_ranking);
		tv.setText(Utils.getJsonString(babyInfo, "ranking"));
		tv = (TextView) findViewById(R.id.babyDetailInfo_visit);
		tv.setText(Utils.getJsonString(babyInfo, "visit"));
		tv = (TextView) findViewById(R.id.babyDetailInfo_tv_massage);
		tv.setText(Utils.getJsonString(babyInfo, "message"));

		iv = (ImageView) findViewById(R.id.babyDetailInfo_babyImg);
		// The server's imgUrl is appended to UrlHelp.WEB_SERVICE_IP to form the address that is
		// loaded.
		ImageLoader.getInstance().displayImage(UrlHelp.WEB_SERVICE_IP + Utils.getJsonString(babyInfo, "imgUrl"), iv);

		// As on the history screen, a used vote shows greyed only to a logged-in user.
		iv = (ImageView) findViewById(R.id.babyDetailInfo_iv_vote);
		if (UserInfoHelp.isLogin && !"可投票".equals(canVote)) {
			iv.setImageResource(R.drawable.bg_baby_vote2);
		} else {
			iv.setImageResource(R.drawable.bg_baby_vote1);
		}
	}
}
