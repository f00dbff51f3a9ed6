/*
 * Posts a text body to a URL on a background thread and reports the outcome to a Handler as
 * Messages. doInBackground runs the request and, on a failure, sends msgWhat_failed itself with a
 * status in arg1. It returns the first line of a 200 reply, or an empty string after a failure.
 * onPostExecute then runs on the main thread and sends msgWhat_success only for non-empty text, so
 * a run sends a failed or a success message, not both.
 */
package com.ralsadex.chatrobot.CommUtil;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;

public class HttpPostTask2 extends AsyncTask<String, Integer, String> {

	String TAG = "HttpPostTask2";
	public Handler mHandler = null;
	public int msgWhat_success = -1;
	public int msgWhat_failed = -1;
	private Context mCtx;
	private String mResult;
	/**
	 * Both timeouts are in milliseconds; 0 leaves the HttpClient default in place, as the checks
	 * in doInBackground show.
	 */
	private int connetTimeout = 0;	//unit: mill second
	private int readTimeout = 0;

	public HttpPostTask2(Handler handler, int msgId_success, int msgId_failed,
			Context ctx) {
		this.mHandler = handler;
		this.msgWhat_success = msgId_success;
		this.msgWhat_failed = msgId_failed;
		this.mCtx = ctx;
	}

	public HttpPostTask2(Handler handler, int msgId_success, int msgId_failed,
			Context ctx, int connetTimeout, int readTimeout) {
		this.mHandler = handler;
		this.msgWhat_success = msgId_success;
		this.msgWhat_failed = msgId_failed;
		this.mCtx = ctx;
		this.connetTimeout = connetTimeout;
		this.readTimeout = readTimeout;
	}

	@Override
	protected String doInBackground(String... params) {
		
		// params[0] is the URL and params[1] the request body; params[0] is read before the try,
		// while a missing params[1] is caught below and reported with arg1 -1.
		Log.e(TAG, "HttpPost URL:" + params[0]);
		StringBuffer result = new StringBuffer();
		String post_url = params[0];

		// 新建HttpPost对象
		HttpPost httpPost = new HttpPost(post_url);
		// 新建HttpClient对象
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// For example, 5000 here sets a five-second connect limit; SO_TIMEOUT below bounds each
		// wait for response data.
		if (this.connetTimeout != 0) {
			httpClient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, this.connetTimeout);
		}
		if (this.readTimeout != 0) {
			httpClient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, this.readTimeout);
		}

		HttpResponse httpResponse = null;
		try {
			// 设置httpPost请求参数
			httpPost.setEntity(new StringEntity(params[1], HTTP.UTF_8));
			// 执行请求
			httpResponse = httpClient.execute(httpPost);
			Log.e(TAG, "Response Code = "
					+ httpResponse.getStatusLine().getStatusCode());

			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = httpResponse.getEntity();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						entity.getContent()));
				// Only the first line of the body is kept, so a reply spread over several lines is
				// cut at the first line break.
				String result_str = reader.readLine();
				if (Util.stringIsEmpty(result_str)) {
					// An empty body sends a failed message with the HTTP status in arg1, as a
					// non-200 reply does.
					Message msg = new Message();
					msg.what = msgWhat_failed;
					msg.arg1 = HttpStatus.SC_OK;
					mHandler.sendMessage(msg);
				} else {
					result.append(result_str);
				}

			} else {
				Log.e(TAG,
						"HttpPostTask2 Res status code = "
								+ httpResponse.getStatusLine().getStatusCode());
				// A non-200 reply sends a failed message with the HTTP status in arg1.
				Message msg = new Message();
				msg.what = msgWhat_failed;
				msg.arg1 = httpResponse.getStatusLine().getStatusCode();
				mHandler.sendMessage(msg);
			}

		} catch (Exception e2) {
			e2.printStackTrace();
			Log.e(TAG, "HttpPostTask2 exception 2");
			// Any exception, including a timeout or a bad URL, is reported with arg1 -1, which no
			// HTTP status uses.
			Message msg = new Message();
			msg.what = msgWhat_failed;
			msg.arg1 = -1;
			mHandler.sendMessage(msg);
		}
		// Every failure path leaves result empty, which is how onPostExecute knows the failure was
		// already sent.
		return result.toString();
	}

	@Override
	protected void onPostExecute(final String result) {

		this.mResult = result;
		super.onPostExecute(result);
		
		if (mHandler == null) {
			return;
		}

		// An empty result means doInBackground has already sent the failed message. Any other text
		// is the success payload under the Bundle key "HttpResponse".
		if (result != null && !result.isEmpty()) {
			Message msg = new Message();
			msg.what = msgWhat_success;
			Bundle bundle = new Bundle();
			bundle.putString("HttpResponse", result);
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}
}
