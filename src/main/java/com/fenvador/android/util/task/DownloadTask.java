/*
 * Fetches one URI with an HTTP GET through Apache HttpClient and returns the body bytes, or null.
 * Setters and acceptNotTrustedServer must be called before execute, because download reads those
 * fields on the background thread. For https URIs with the flag set, the client comes from
 * FenvaDorSSLSocketFactory; otherwise a plain DefaultHttpClient is used. onPostExecute packs the
 * bytes, URI, message, error text and extra map into the listener's result map.
 */
package com.fenvador.android.util.task;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class DownloadTask extends AsyncTask<String, Integer, byte[]> {

	/**
	 * A new client is created per download and its connection manager is shut down in the finally
	 * block.
	 */
	private HttpClient mClient;

	private int debug = 0;

	public static final String MY_TASK_MODE = "DownloadTask";

	private TaskCompleteListener taskCompleteListener;

	/**
	 * Created once in the constructor, so each download sets its URI on the same request object.
	 */
	private HttpGet mGetMethod;

	private String uri = "";

	private Map<String, Object> extraMap = new HashMap<String, Object>();

	private boolean acceptNotTrustedServer = false;

	public DownloadTask(TaskCompleteListener taskCompleteListener) {
		super();
		this.taskCompleteListener = taskCompleteListener;
		this.mGetMethod = new HttpGet();
	}

	public void putExtraMap(String key, Object value) {
		extraMap.put(key, value);
	}

	public void acceptNotTrustedServer() {
		acceptNotTrustedServer = true;
	}

	private String message = "";

	private String error = "";

	/**
	 * User-Agent
	 */
	private String userAgent = null;

	private String taskMode = MY_TASK_MODE;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setTaskMode(String taskMode) {
		this.taskMode = taskMode;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Returns null for any status of 400 or more and for any caught throwable; only the throwable
	 * cases set error.
	 */
	private byte[] download(String uri) {
		if (debug > 2)
			Log.v("HOGE", "download(" + uri + ")");

		try {

			mGetMethod.setURI(new URI(uri));
			if (acceptNotTrustedServer && uri.toLowerCase().startsWith("https://")) {
				// The GET's own params are passed in and become the params of the new client's
				// connection manager.
				mClient = FenvaDorSSLSocketFactory.createHttpClient(mGetMethod.getParams());
			} else {
				mClient = new DefaultHttpClient();
			}

			if (userAgent != null)
				mClient.getParams().setParameter(HttpProtocolParams.USER_AGENT, userAgent);

			HttpResponse response = mClient.execute(mGetMethod);
			int statusCode = response.getStatusLine().getStatusCode();
			if (debug > 2)
				Log.v("HOGE", "statusCode = " + statusCode);
			// For example, 200 or 304 returns the body, but 404 returns null while error stays "",
			// so the listener sees RESULT null and ERROR empty.
			if (response.getStatusLine().getStatusCode() < 400) { // 400 > x
			// OK

				byte buf[] = EntityUtils.toByteArray(response.getEntity());
				if (debug > 2)
					Log.v("HOGE", "buf = " + buf);
				return buf;
			}
		} catch (java.lang.Error e) {
			// Catches Errors such as OutOfMemoryError from reading a large body, then asks for
			// garbage collection and returns null.
			error = e.toString();
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			error = e.toString();
			e.printStackTrace();
		} finally {
			// This runs after return buf too, but the body is already fully copied into the array,
			// so shutting down leaves it intact.
			if (mClient != null)
				mClient.getConnectionManager().shutdown();
		}
		return null;
	}

	@Override
	protected byte[] doInBackground(String... params) {
		// Only the first argument is used; calling execute with no arguments throws here.
		uri = params[0];

		if (debug > 2)
			Log.v("HOGE", "doInBackground(" + uri + ")");

		return download(uri);
	}

	protected void onPostExecute(byte[] result) {

		if (debug > 2)
			Log.v("HOGE", "onPostExecute(" + result + ")");

		// The map is only built when a listener exists.
		if (taskCompleteListener != null) {

			Map<String, Object> taskResult = new HashMap<String, Object>();

			taskResult.put(FenvaDorTask.TASK_MODE, taskMode);
			taskResult.put(FenvaDorTask.RESULT, result);
			taskResult.put(FenvaDorTask.URI, uri);
			taskResult.put(FenvaDorTask.MESSAGE, message);
			taskResult.put(FenvaDorTask.ERROR, error);
			taskResult.put(FenvaDorTask.EXTRA, extraMap);

			taskCompleteListener.taskCompleted(taskResult);
		}
	}

}
