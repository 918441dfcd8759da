/*
 * Drives an account tab inside MainActivity, working on a view it is handed rather than on an
 * Activity of its own. init fills in the user name and avatar from the static UserInfoHelp login
 * state on every call, but wires click handling only on the first call. One shared listener sorts
 * taps by view id. For order, coupon and collection entries it sends logged-out users to
 * MainActivity.goLogin; otherwise it starts the matching screen, a QQ chat or the phone dialer.
 */
package com.lorrodor.pulemao;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nbheyi.util.UserInfoHelp;
import com.nbheyi.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class TabMineActivity {
	/**
	 * Hosting activity, used both to start screens and for goLogin, qqNum and tel.
	 */
	MainActivity context;
	/**
	 * Scratch Intent shared by all click cases and overwritten on each tap.
	 */
	Intent intent;
	View view;
	ImageView iv;
	LinearLayout ll;
	Button btn;
	TextView tv;
	CircleImageView civ;
	
	/**
	 * Lets init run again to refresh the login display without attaching the listeners a second
	 * time.
	 */
	boolean isStart = false;
	
	public TabMineActivity(View v,MainActivity context){
		this.context = context;
		view = v;
	}
	
	/**
	 * May be called repeatedly; after the first call only the name and avatar are redone.
	 */
	public void init(){
		initData();
		if(!isStart){
			isStart = true;
			initControls();
		}
	}
	
	private void initControls() {
		// ll and btn are scratch references, so only the last view found stays in each field.
		// listener is set by its field initializer at construction, so it is already non-null
		// here.
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_login);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_settings);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_myOrder01);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_myOrder02);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_myOrder03);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_myOrder04);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_myOrder05);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_qq);
		ll.setOnClickListener(listener);
		ll = (LinearLayout) view.findViewById(R.id.tabMine_ll_tel);
		ll.setOnClickListener(listener);

		btn = (Button) view.findViewById(R.id.tabMine_btn_myCollect);
		btn.setOnClickListener(listener);
		btn = (Button) view.findViewById(R.id.tabMine_btn_myCoupon);
		btn.setOnClickListener(listener);
		btn = (Button) view.findViewById(R.id.tabMine_btn_feedback);
		btn.setOnClickListener(listener);
		
		iv = (ImageView) view.findViewById(R.id.tabMine_iv_information);
		iv.setOnClickListener(listener);
	}

	/**
	 * Logged in: the name shows the mobile masked by hintPhoneNum. The avatar uses the cached
	 * bitmap userImg if present, otherwise ImageLoader loads userImgUrl. Logged out: prompt text
	 * and the default drawable.
	 */
	private void initData() {
		tv = (TextView) view.findViewById(R.id.tabMine_tv_userName);
		if(UserInfoHelp.isLogin){
			tv.setText(hintPhoneNum(UserInfoHelp.mobile,3,4));
			
			// civ is looked up once and then cached; the logged-out branch below looks up the same
			// id directly without caching it.
			if(civ==null){
				civ = (CircleImageView) view
						.findViewById(R.id.tab_mine_iv_icon);
			}
			if(UserInfoHelp.userImg != null){
				civ.setImageBitmap(UserInfoHelp.userImg);
			}else{
				ImageLoader.getInstance().displayImage(UserInfoHelp.userImgUrl,civ);
			}
		}else{
			tv.setText("点击登录");
			((ImageView) view.findViewById(R.id.tab_mine_iv_icon)).setImageResource(R.drawable.ico_tx);
		}
	}
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tabMine_iv_information:
				intent = new Intent(context,InformationActivity.class);
				context.startActivity(intent);
				break;
			// Acts only when logged out; tapping this row while logged in does nothing.
			case R.id.tabMine_ll_login:
				if(!UserInfoHelp.isLogin){
					context.goLogin();
				}
				break;
			case R.id.tabMine_btn_myCoupon:
				if(UserInfoHelp.isLogin){
					intent = new Intent(context,MyCouponListActivity.class);
					context.startActivity(intent);
				}else{
					context.goLogin();
				}
				break;
			case R.id.tabMine_btn_myCollect:
				if(UserInfoHelp.isLogin){
					intent = new Intent(context,MyCollectActivity.class);
					context.startActivity(intent);
				}else{
					context.goLogin();
				}
				break;
			case R.id.tabMine_btn_feedback:
				intent = new Intent(context,SetFeedbackActivity.class);
				context.startActivity(intent);
				break;
			// The five order rows all open OrderListActivity and differ only in the "orderStatus"
			// label they pass, the first being "全部".
			case R.id.tabMine_ll_myOrder01:
				if(UserInfoHelp.isLogin){
					intent = new Intent(context,OrderListActivity.class);
					intent.putExtra("orderStatus","全部");
					context.startActivity(intent);
				}else{
					context.goLogin();
				}
				break;
			case R.id.tabMine_ll_myOrder02:
				if(UserInfoHelp.isLogin){
					intent = new Intent(context,OrderListActivity.class);
					intent.putExtra("orderStatus","待评价");
					context.startActivity(intent);
				}else{
					context.goLogin();
				}
				break;
			case R.id.tabMine_ll_myOrder03:
				if(UserInfoHelp.isLogin){
					intent = new Intent(context,OrderListActivity.class);
					intent.putExtra("orderStatus","待发货");
					context.startActivity(intent);
				}else{
					context.goLogin();
				}
				break;
			case R.id.tabMine_ll_myOrder04:
				if(UserInfoHelp.isLogin){
					intent = new Intent(context,OrderListActivity.class);
					intent.putExtra("orderStatus","待收货");
					context.startActivity(intent);
				}else{
					context.goLogin();
				}
				break;
			case R.id.tabMine_ll_myOrder05:
				if(UserInfoHelp.isLogin){
					intent = new Intent(context,OrderListActivity.class);
					intent.putExtra("orderStatus","售后");
					context.startActivity(intent);
				}else{
					context.goLogin();
				}
				break;
			case R.id.tabMine_ll_settings:
				intent = new Intent(context,MySettingsActivity.class);
				context.startActivity(intent);
				break;
			case R.id.tabMine_ll_qq:
				// If no installed app handles the mqqwpa URI, startActivity throws
				// ActivityNotFoundException, which is caught here to show a toast instead.
				String url="";  
				try {
					url = "mqqwpa://im/chat?chat_type=wpa&uin="+context.qqNum;
					context.startActivity(new Intent(
						Intent.ACTION_VIEW,Uri.parse(url)));
				} catch (Exception e) {
					Toast.makeText(context, "启动QQ出现错误,请检查是否正确安装", Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.tabMine_ll_tel:
				// ACTION_DIAL only opens the dialer with the number filled in; the user still
				// places the call.
				intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+context.tel));
				context.startActivity(intent);
				break;
					
			}
		}
	};
	
	/**
	 * Masks a phone number, keeping the first {@code front} and the last
	 * {@code behind} characters and replacing the rest with '*'.
	 * Returns an empty string if the text cannot be masked.
	 */
	private String hintPhoneNum(String strText,int front,int behind) {
		// Example: "13812345678" with front 3 and behind 4 gives 11-3-4 = 4 stars, so
		// "138****5678". A null text, or one shorter than front, throws in substring and falls
		// through to the empty result.
		String strReturn = "";
		try {
			String tempStrText = strText.substring(0, front);
			for (int i = 0; i < strText.length()-front-behind; i++) {
				tempStrText += "*";
			}
			strReturn = tempStrText + strText.substring(strText.length() - behind);
		} catch (Exception e) {
		}
		return strReturn;
	}
}
