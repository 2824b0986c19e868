/*
 * Runs as an AsyncTask: build one, set the listener, then execute it with a single map, because
 * only params[0] is read. onPreExecute and onPostExecute run on the main thread around
 * doInBackground, which returns the body or null. A null result stands for any IOException, and
 * the post step turns it into the toast.
 */
package com.yw.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.yw.views.ToastUtil;
import com.yw.weilishi.R;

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
 * Calls one server method: POSTs the params form-encoded (UTF-8) to AppConfig.serverPath + method
 * and hands the reply body to the listener on the main thread. A failed connection shows the
 * network toast and calls no listener.
 */
public class HttpRequest extends AsyncTask<HashMap<String, Object>, Void, String> {

	public interface ResponseListener {
		void onResponse(String method, int requestCode, String body);
	}

	private Context context;
	/**
	 * Passed back unchanged, so one listener can tell several requests apart.
	 */
	private int requestCode;
	private boolean showProgress;
	private String method;
	private ResponseListener listener;
	private ProgressDialog progressDialog;

	public HttpRequest(Context context, int requestCode, boolean showProgress, String method) {
		this.context = context;
		this.requestCode = requestCode;
		this.showProgress = showProgress;
		this.method = method;
	}

	public void setResponseListener(ResponseListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		// A dialog needs a screen's window
		if (showProgress && context instanceof Activity) {
			progressDialog = new ProgressDialog(context);
			progressDialog.show();
		}
	}

	@Override
	protected String doInBackground(HashMap<String, Object>... params) {
		try {
			StringBuilder form = new StringBuilder();
			// An empty map posts an empty body; a null value is sent as the text null, because
			// String.valueOf turns it into that.
			for (Map.Entry<String, Object> param : params[0].entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.serverPath + method).openConnection();
			// Connecting waits up to 15 seconds and each read up to 30 seconds; a timeout is an
			// IOException and ends in a null result.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			// Closing the output finishes the request body before the reply is read.
			out.close();
			// For an HTTP error status getInputStream throws IOException, so error replies also
			// yield null and the toast.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			connection.disconnect();
			// The whole reply is buffered and decoded as UTF-8, matching the charset of the
			// request.
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String body) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (body == null) {
			ToastUtil.makeText(R.string.network_not_available).show();
		} else if (listener != null) {
			listener.onResponse(method, requestCode, body);
		}
	}
}
