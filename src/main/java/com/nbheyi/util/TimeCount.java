/*
 * Countdown that disables the button and shows the seconds left on each tick, then restores the
 * original label; start() must be called to begin.
 */
package com.nbheyi.util;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 验证码按钮倒计时:计时中显示剩余秒数且不可点,结束后恢复
 */
public class TimeCount extends CountDownTimer {
	private Button btn;
	private String text;

	public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
		super(millisInFuture, countDownInterval);
		this.btn = btn;
		// The label is captured here, at construction, and restored in onFinish.
		this.text = btn.getText().toString();
	}

	@Override
	public void onTick(long millisUntilFinished) {
		btn.setClickable(false);
		// Rounds rather than truncates: 59,400 ms left shows 59, and 59,600 ms shows 60.
		btn.setText(Math.round(millisUntilFinished / 1000.0) + "秒后重发");
	}

	@Override
	public void onFinish() {
		btn.setText(text);
		btn.setClickable(true);
	}
}
