package com.lorrodor.pulemao;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Base of the screens: shared scratch view fields, the common head, the login jump and the
 * status bar colour.
 */
public class BaseActivity extends Activity {
	protected TextView tv;
	protected Button btn;
	protected EditText et;
	protected ImageView iv;
	protected LinearLayout ll;
	protected RelativeLayout rl;
	protected Intent intent;

	/**
	 * Fills the included head layout: the title, and a back control that closes the screen.
	 */
	public void initPublicHead(String title) {
		TextView titleView = (TextView) findViewById(R.id.head_tv_title);
		titleView.setText(title);
		LinearLayout back = (LinearLayout) findViewById(R.id.head_ll_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void goLogin() {
		startActivity(new Intent(this, UserLoginActivity.class));
	}

	/**
	 * Colours the window's status bar where the API allows it (21 and up).
	 */
	public void initStatusBar(int colorRes) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(getResources().getColor(colorRes));
		}
	}
}
