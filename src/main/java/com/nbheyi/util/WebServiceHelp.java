/*
 * Posts a form to WEB_SERVICE_IP/serviceName/method on a new background thread and delivers the
 * reply body to the registered callback on the main thread. RequestWebService copies the
 * parameters, may show a progress dialog, and starts the thread. post does the HTTP work and
 * throws on any failure, which the thread turns into a null result. Back on the main thread the
 * dialog is dismissed and a failure shows a toast. The callback then gets either the body with
 * true, or "" with false.
 */
package com.nbheyi.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 调用WebService:后台线程POST表单到 WEB_SERVICE_IP/服务名/方法名,在主线程回调结果(失败时提示并回调"")
 */
public class WebServiceHelp {
	private Context context;
	private String serviceName;
	private WebServiceCallback callback;
	/**
	 * Bound to the main looper, so the result runnable runs on the UI thread whatever thread built
	 * this object.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public WebServiceHelp(Context context, String serviceName) {
		this.context = context;
		this.serviceName = serviceName;
	}

	public void setOnWebServiceCallback(WebServiceCallback callback) {
		this.callback = callback;
	}

	public void RequestWebService(final String method, Map<String, String> params, boolean showDialog,
			String dialogText) {
		// 调用方会重用params,这里先复制一份
		final Map<String, String> copy = new HashMap<String, String>();
		if (params != null) {
			copy.putAll(params);
		}
		// Read on each call, so a change to WEB_SERVICE_IP affects all later requests.
		final String url = UrlHelp.WEB_SERVICE_IP + "/" + serviceName + "/" + method;
		ProgressDialog pd = null;
		// Only a live Activity can host a dialog window, so other contexts and finishing
		// activities get no dialog.
		if (showDialog && context instanceof Activity && !((Activity) context).isFinishing()) {
			pd = new ProgressDialog(context);
			pd.setMessage(dialogText);
			pd.show();
		}
		final ProgressDialog dialog = pd;
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body;
				try {
					body = post(url, copy);
				} catch (Exception e) {
					e.printStackTrace();
					// Every failure ends here as null, including a non-200 status thrown by post.
					body = null;
				}
				final String result = body;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing()) {
							try {
								dialog.dismiss();
							} catch (IllegalArgumentException e) {
								// 页面已关闭
							}
						}
						if (result == null) {
							Toast.makeText(context, "网络连接失败,请稍后重试", Toast.LENGTH_SHORT).show();
						}
						// Runs on failure too, so callers must handle isSuccess false with an
						// empty string.
						if (callback != null) {
							callback.doWebServiceCallback(method, result == null ? "" : result, result != null);
						}
					}
				});
			}
		}).start();
	}

	// 表单POST,返回响应内容
	private static String post(String url, Map<String, String> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
		}
		byte[] data = sb.toString().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Declares the exact byte count up front, matching data.length. The whole body is
			// written before getResponseCode reads the reply.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			os.write(data);
			os.close();
			int code = conn.getResponseCode();
			// Any status other than 200 becomes an IOException, so error pages never reach the
			// callback as a reply.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			is.close();
			return new String(bos.toByteArray(), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	public interface WebServiceCallback {
		void doWebServiceCallback(String method, String json, boolean isSuccess);
	}
}
