/*
 * Sends URL-encoded form data by HTTP POST on a background thread and hands the outcome to an
 * optional completion on the UI thread. doInBackground encodes the pairs with encodeForm, writes
 * them with a fixed length, and reads the reply with readAll only when the status is 2xx. A
 * non-2xx status or any exception yields null. onPostExecute stores that text before running the
 * completion, so the completion reads it through getResponseText.
 */
package com.dranenor.speedtestengine;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.NameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Posts a form to a url in the background. The completion runs on the UI thread whatever the
 * outcome; getResponseText is null when the post failed.
 */
public class HttpPostTask extends AsyncTask<Void, Void, String> {
	private static final String LOGTAG = "HttpPostTask";
	private static final int TIMEOUT = 15000;

	private final String mUrl;
	private final List<NameValuePair> mPostData;
	private HttpPostTaskComplete mPostComplete = null;
	private String mResponseText = null;

	public HttpPostTask(String url, List<NameValuePair> postData) {
		mUrl = url;
		mPostData = postData;
	}

	public void setPostComplete(HttpPostTaskComplete postComplete) {
		mPostComplete = postComplete;
	}

	public HttpPostTaskComplete getPostComplete() {
		return mPostComplete;
	}

	public String getResponseText() {
		return mResponseText;
	}

	/**
	 * Joins the pairs as name=value with '&' between them, both sides UTF-8 URL-encoded; a null
	 * value becomes an empty value, so ("a b", null) gives "a+b=". An empty list gives an empty
	 * string.
	 */
	static String encodeForm(List<NameValuePair> pairs) throws java.io.UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : pairs) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			sb.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	/**
	 * Copies the stream to its end in 8 KB chunks, closes it and decodes all collected bytes as
	 * UTF-8; RetrieveServerListTask reuses it for the feed.
	 */
	static String readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1) {
			out.write(buffer, 0, count);
		}
		in.close();
		return out.toString("UTF-8");
	}

	@Override
	protected String doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			byte[] body = encodeForm(mPostData).getBytes("UTF-8");
			connection = (HttpURLConnection) new URL(mUrl).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Fixed-length mode sends exactly body.length as the Content-Length; it has to be set
			// before getOutputStream, and the bytes written must match it.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			// Integer division by 100 accepts any 2xx status: 201 / 100 = 2 passes, while 302 /
			// 100 = 3 is treated as a failure.
			if (connection.getResponseCode() / 100 != 2) {
				Log.e(LOGTAG, String.format("Post to %s answered %d", mUrl, connection.getResponseCode()));
				return null;
			}
			return readAll(connection.getInputStream());
		} catch (Exception e) {
			Log.e(LOGTAG, "Post failed: " + mUrl, e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String responseText) {
		// The text is stored before the completion runs, so getResponseText called inside the
		// completion sees this post's outcome.
		mResponseText = responseText;
		if (mPostComplete != null) {
			mPostComplete.run();
		}
	}
}
