/*
 * Single shared uploader. It sends one file plus text fields as a multipart/form-data POST on a
 * new thread and reports the HTTP status on the main thread, or -1 when the file is missing or an
 * IO error occurs. Each upload captures the callback that is current when it is started, so the
 * callback must be set before uploadFile. A later setUpLoadDoneCallback affects only later
 * uploads.
 */
package com.nbheyi.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 文件上传:后台线程multipart POST,在主线程回调HTTP状态码(失败为-1)
 */
public class UploadUtil {
	private static UploadUtil uploadUtil;
	private UploadCallback callback;
	private Handler handler = new Handler(Looper.getMainLooper());

	private UploadUtil() {
	}

	// type: 上传的种类,唯一的调用方传1
	public static UploadUtil getInstance(Context context, int type) {
		// Created on first use; context and type are not read.
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setUpLoadDoneCallback(UploadCallback callback) {
		this.callback = callback;
	}

	public void uploadFile(final String filePath, final String fileField, final String url,
			Map<String, String> params) {
		// Copies the params so later changes by the caller never reach the worker thread; null
		// means no extra fields.
		final Map<String, String> copy = new HashMap<String, String>();
		if (params != null) {
			copy.putAll(params);
		}
		final UploadCallback cb = callback;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Stays -1 when post throws.
				int status = -1;
				try {
					status = post(new File(filePath), fileField, url, copy);
				} catch (IOException e) {
					e.printStackTrace();
				}
				final int result = status;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (cb != null) {
							cb.doUploadCallback(result);
						}
					}
				});
			}
		}).start();
	}

	private static int post(File file, String fileField, String url, Map<String, String> params)
			throws IOException {
		if (!file.isFile()) {
			return -1;
		}
		// A random boundary makes it unlikely that the boundary appears inside the file bytes.
		String boundary = "----plm" + UUID.randomUUID().toString().replace("-", "");
		// Multipart lines end with CRLF.
		String end = "\r\n";
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 15-second limits for connecting and for each read.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			// Each text field becomes one part: boundary line, Content-Disposition header, blank
			// line, value, CRLF. A null value is sent empty.
			for (Map.Entry<String, String> e : params.entrySet()) {
				out.write(("--" + boundary + end).getBytes("UTF-8"));
				out.write(("Content-Disposition: form-data; name=\"" + e.getKey() + "\"" + end + end)
						.getBytes("UTF-8"));
				out.write((e.getValue() == null ? "" : e.getValue()).getBytes("UTF-8"));
				out.write(end.getBytes("UTF-8"));
			}
			// The file part follows all the text fields and is sent as raw octet-stream bytes.
			out.write(("--" + boundary + end).getBytes("UTF-8"));
			out.write(("Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName()
					+ "\"" + end).getBytes("UTF-8"));
			out.write(("Content-Type: application/octet-stream" + end + end).getBytes("UTF-8"));
			InputStream is = new FileInputStream(file);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = is.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				is.close();
			}
			// Closing delimiter: a CRLF ending the file bytes, then the boundary followed by --.
			out.write((end + "--" + boundary + "--" + end).getBytes("UTF-8"));
			out.flush();
			out.close();
			// Reading the response code completes the request and waits for the reply; any status,
			// including error codes, is returned as is.
			return conn.getResponseCode();
		} finally {
			// Disconnects on both a normal return and an exception.
			conn.disconnect();
		}
	}

	public interface UploadCallback {
		void doUploadCallback(int status);
	}
}
