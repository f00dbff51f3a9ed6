/*
 * Sends one multipart POST off the main thread, carrying the evaluation fields and an audio file,
 * and passes the reply lines to the caller's callback on the main thread. The params are
 * positional: URL, evaluate type, text, file extension, file path, token, user and user id. Null
 * fields go out as empty strings. Success and failure both arrive as a list of strings; a failure
 * is a single JSON line.
 */
package com.talsatec.library;

import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 上传录音和评测文本，返回评测服务的应答
 * execute(url, evaluateType, text, fileExt, filePath, token, user, userId)
 */
public class UploadWordWaveTask extends AsyncTask<String, Void, List<String>> {
	private static final String TAG = "UploadWordWaveTask";
	/**
	 * A single static client serves every task, so its connection pool is shared across uploads.
	 */
	private static final OkHttpClient client = new OkHttpClient();

	public interface AsyncResponse {
		void iComeFromServer(List<String> list);
	}

	private AsyncResponse asyncResponse;

	public UploadWordWaveTask(AsyncResponse asyncResponse) {
		this.asyncResponse = asyncResponse;
	}

	@Override
	protected List<String> doInBackground(String... params) {
		try {
			File file = new File(params[4]);
			// The extension also builds the file part's media type, e.g. "m4a" gives audio/m4a.
			RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
					.addFormDataPart("evaluateType", text(params[1]))
					.addFormDataPart("text", text(params[2]))
					.addFormDataPart("fileExt", text(params[3]))
					.addFormDataPart("token", text(params[5]))
					.addFormDataPart("user", text(params[6]))
					.addFormDataPart("userId", text(params[7]))
					.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("audio/" + params[3]), file))
					.build();
			Request request = new Request.Builder().url(params[0]).post(body).build();
			Response response = client.newCall(request).execute();
			// The reply is trimmed first, so a body of only whitespace counts as empty and becomes
			// an error.
			String reply = response.body().string().trim();
			if (response.code() == 200 && reply.length() > 0) {
				// Splits on \n or \r\n, one list entry per reply line.
				return new ArrayList<String>(Arrays.asList(reply.split("\r?\n")));
			}
			// A non-200 status yields the error line with err_info such as "http 500".
			return errorResult("http " + response.code());
		} catch (Exception e) {
			Log.e(TAG, "upload failed: " + e);
			return errorResult(e.toString());
		}
	}

	@Override
	protected void onPostExecute(List<String> list) {
		asyncResponse.iComeFromServer(list);
	}

	/**
	 * A null param is sent as an empty form field.
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}

	// 失败时也返回一行 JSON，调用方按 err_code 判断
	private static List<String> errorResult(String info) {
		// err_code is always -1; the fixed fallback string is used only if building the JSON
		// throws.
		List<String> list = new ArrayList<String>();
		try {
			list.add(new JSONObject().put("err_code", -1).put("err_info", info).toString());
		} catch (JSONException e) {
			list.add("{\"err_code\":-1}");
		}
		return list;
	}
}
