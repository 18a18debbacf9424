/*
 * Posts a byte array to a configured URI on a background thread and hands the response body back
 * to a listener in a result map. Callers set the URI, headers, message, mode and extras through
 * the setters, then execute the task with the payload. doInBackground runs upload, and
 * onPostExecute packs the response bytes with the error text and the other fields for
 * TaskCompleteListener.taskCompleted. All settings are plain fields read during the run, so they
 * must be set before execute.
 */
package com.fenvador.android.util.task;

import android.os.AsyncTask;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UploadTask extends AsyncTask<byte[], Integer, byte[]> {
	/**
	 * Default value reported under TASK_MODE unless setTaskMode replaces it.
	 */
	public static final String MY_TASK_MODE = "UploadTask";

	private int debug = 0;
	private String uri = "";
	private String message = "";
	/**
	 * Stays empty on success; upload stores the exception's toString here on failure, and the
	 * listener receives it under ERROR.
	 */
	private String error = "";
	private String userAgent = null;
	private String cookie = null;
	private String contentType = "application/octet-stream";

	/**
	 * Passed to the listener under EXTRA as this same map instance, so later putExtraMap calls
	 * show through it.
	 */
	private Map<String, Object> extraMap = new HashMap<String, Object>();

	private String taskMode = MY_TASK_MODE;

	private TaskCompleteListener taskCompleteListener = null;

	public UploadTask(TaskCompleteListener taskCompleteListener) {
		this.taskCompleteListener = taskCompleteListener;
	}

	public void putExtraMap(String key, Object value) {
		extraMap.put(key, value);
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTaskMode(String taskMode) {
		this.taskMode = taskMode;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns whatever response bytes were read. On any exception it records error and returns the
	 * bytes collected so far, which is an empty array if the failure came before reading.
	 */
	private byte[] upload(byte[] data) {
		if (debug > 2) {
			Log.v("HOGE", "upload(" + uri + ")");
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpURLConnection con = null;
		OutputStream out = null;
		BufferedInputStream bis = null;
		try {
			URL url = new URL(uri);
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("POST");
			// Each header is sent only when FenvaDorUtil.isNullOrNone reports false; contentType
			// defaults to application/octet-stream, while user agent and cookie default to null.
			if (FenvaDorUtil.isNullOrNone(contentType) == false) {
				con.setRequestProperty("Content-Type", contentType);
			}
			if (FenvaDorUtil.isNullOrNone(userAgent) == false) {
				con.setRequestProperty("User-Agent", userAgent);
			}
			// Cookieを使う場合.
			if (FenvaDorUtil.isNullOrNone(cookie) == false) {
				con.setRequestProperty("Cookie", cookie);
			}

			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.connect();
			// The whole payload is written in one call and flushed before the response is
			// requested.
			out = new BufferedOutputStream(con.getOutputStream());
			out.write(data);
			out.flush();

			if (debug > 2) {
				Log.v("HOGE", "getResponseCode=" + con.getResponseCode());
			}
			// HttpURLConnection.getInputStream throws for an HTTP error status, which lands in the
			// catch, so the caller sees an ERROR text.
			bis = new BufferedInputStream(
					con.getInputStream());
			// Copies the body in 10240-byte chunks until read returns -1.
			byte[] buf = new byte[10240]; // 10K
			int readSize = -1;
			while ((readSize = bis.read(buf, 0, buf.length)) != -1) {
				baos.write(buf, 0, readSize);
			}
			baos.flush();
			baos.close();
			bis.close();
			out.close();
			con.disconnect();
		} catch (Exception e) {
			error = e.toString();
			if (debug > 0) {
				Log.v("HOGE", "upload error[" + e + "]");
			}
			e.printStackTrace();
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
			if (con != null) {
				con.disconnect();
			}
		}
		return baos.toByteArray();
	}

	@Override
	protected byte[] doInBackground(byte[]... datas) {
		if (debug > 2) {
			Log.v("HOGE", "doInBackground(" + uri + ")");
		}
		// Only the first argument of execute is uploaded and any further arrays are ignored;
		// calling execute with no arguments throws here.
		return upload(datas[0]);
	}

	@Override
	protected void onPostExecute(byte[] dt) {
		if (debug > 2) {
			Log.v("HOGE", "onPostExecute(" + dt + ")");
		}
		// Runs on the UI thread; with no listener the result is dropped.
		if (taskCompleteListener != null) {
			Map<String, Object> retMap = new HashMap<String, Object>();
			retMap.put("TASK_MODE", taskMode);
			retMap.put("RESULT", dt);
			retMap.put("URI", uri);
			retMap.put("MESSAGE", message);
			retMap.put("ERROR", error);
			retMap.put("EXTRA", extraMap);
			taskCompleteListener.taskCompleted(retMap);
		}
	}
}
