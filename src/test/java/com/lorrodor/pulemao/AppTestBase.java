package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorrodor.model.UserInfoModel;
import com.lorrodor.service.PlmService;
import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;
import com.nbheyi.util.FilesHelp;
import com.nbheyi.util.MyApplication;
import com.nbheyi.util.UrlHelp;
import com.nbheyi.util.UserInfoHelp;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs the app against its own stubs/service server on a free loopback port.
 * The app's static state survives from test to test in one sandbox, so it is reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final String PHONE = "13812345678", PASSWORD = "123456";
	protected PlmService server;

	@Before
	public void startServer() {
		server = PlmService.start(0);
		UrlHelp.WEB_SERVICE_IP = server.url();
		UserInfoHelp.isLogin = false;
		UserInfoHelp.userInfoModel = new UserInfoModel();
		UserInfoHelp.mobile = UserInfoHelp.userId = UserInfoHelp.email = UserInfoHelp.userImgUrl = "";
		UserInfoHelp.userImg = null;
		AppData.orderCommodity = new ArrayList<CommodityBean>();
		AppData.couponId = "";
		AppData.babyShow = null;
	}

	@After
	public void stopServer() {
		server.stop();
		ImageLoader.getInstance().destroy();
	}

	/** Idles the main looper until the condition holds (replies come from a background thread). */
	protected void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the next toast shows and returns its text. */
	protected String awaitToast() {
		int before = ShadowToast.shownToastCount();
		await(() -> ShadowToast.shownToastCount() > before);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Takes the step while the service can't be reached, waits for the failure, then takes it again. */
	protected void failsOnceThen(Runnable step) {
		String url = UrlHelp.WEB_SERVICE_IP;
		UrlHelp.WEB_SERVICE_IP = url + "/unreachable";
		int before = ShadowToast.shownToastCount();
		step.run();
		await(() -> ShadowToast.shownToastCount() > before);
		assertEquals("网络连接失败,请稍后重试", ShadowToast.getTextOfLatestToast());
		UrlHelp.WEB_SERVICE_IP = url;
		step.run();
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	/** Logs the seeded user in as UserLoginActivity does: the reply saved as userInfo.txt, then restored. */
	protected void login() {
		JsonObject reply = call("userLogin", "phoneNum", PHONE, "loginPwd", PASSWORD);
		new FilesHelp().saveTextStr("userInfo.txt", reply.toString(), RuntimeEnvironment.getApplication());
		((MyApplication) RuntimeEnvironment.getApplication()).setLoginStatus();
	}

	/** Calls the server directly, as the app does, to set up or check its state. */
	protected JsonObject call(String method, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder("yzm=YOUR_YZM_KEY");
			for (int i = 0; i < keyValues.length; i += 2) {
				body.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/heroapp_plm/" + method).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	protected static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
	}

	protected static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
