/*
 * Sends a form-encoded HTTP POST on a background thread and hands the response body to a
 * TaskCompleteListener on the UI thread. Callers add name/value pairs with addData, then execute
 * the task with the target URI as its first argument. download posts the pairs as a UTF-8 form
 * body and returns the body bytes for status codes below 400, otherwise null. The listener map
 * carries the caller's message, the text of any caught exception and the extras map alongside the
 * result.
 */
package com.fenvador.android.util.task;

import android.os.AsyncTask;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * HttpPostタスク
 *
 */
public class PostTask extends AsyncTask<String, Integer, byte[]>
{
	/** TASK_MODE値 */
	public static final String MY_TASK_MODE = "PostTask";

	private int debug = 0;
	private String uri = "";				// 接続先URI
	private Map<String, Object> extraMap = new HashMap<String, Object>();
	private TaskCompleteListener taskCompleteListener;

    private HttpPost mPostMethod;				// POSTメソッド
	private HttpClient mClient;				// クライアント
	private boolean acceptNotTrustedServer = false;		// 信頼できないサーバーの指定 (証明書とホスト名は既定どおり検証する)
	/**
	 * Copied unchanged into the listener map as MESSAGE.
	 */
	private String message = "";
	/**
	 * Holds the text of the exception caught in download; stays empty when none was thrown.
	 */
	private String error = "";
	private String userAgent = null;
	/**
	 * Accumulates across addData calls until clearData; repeated names are kept as separate pairs.
	 */
	private List<NameValuePair> parameter = new ArrayList<NameValuePair>();
	private String taskMode = MY_TASK_MODE;



	public PostTask(TaskCompleteListener taskCompleteListener)
	{
		this.taskCompleteListener = taskCompleteListener;
		mPostMethod = new HttpPost();
	}

	public void putExtraMap(String key, Object value)
	{
		extraMap.put(key, value);
	}

	public void acceptNotTrustedServer()
	{
		acceptNotTrustedServer = true;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public void setTaskMode(String taskMode)
	{
		this.taskMode = taskMode;
	}

	/**
	 * User-Agentを指定する.
	 * @param userAgent 利用したいシステム名等
	 */
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void clearData()
	{
		parameter.clear();
	}

	/**
	 * 送信パラメータを追加する
	 * @param name
	 * @param value
	 */
	public void addData(String name, String value)
	{
		parameter.add(new BasicNameValuePair(name, value));
	}

	/**
	 * 送信パラメータをまとめて追加する
	 * @param list
	 */
	public void addData(List<NameValuePair> list)
	{
		parameter.addAll(list);
	}

	public byte[] download(String uri)
	{
		if(debug > 2) Log.v("HOGE", "download("+uri+")");

		try
		{
			mPostMethod.setURI(new URI(uri));
			mPostMethod.setEntity(new UrlEncodedFormEntity(parameter, "UTF-8"));

			// SSL通信で信頼できないサーバーを指定した場合は専用のクライアントを使う (証明書は既定どおり検証する)
			if(acceptNotTrustedServer && uri.toLowerCase().startsWith("https://"))
				mClient = FenvaDorSSLSocketFactory.createHttpClient(mPostMethod.getParams());
			else
				mClient = new DefaultHttpClient();

			if(userAgent != null)
				mClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

			HttpResponse response = mClient.execute(mPostMethod);
			int statusCode = response.getStatusLine().getStatusCode();

			if(debug > 2) Log.v("HOGE", "statusCode = "+statusCode);
			// A status of 400 or more skips the body and returns null without setting error.
			if(response.getStatusLine().getStatusCode() < 400)
			{
				// バイナリ取得
				byte[] result = EntityUtils.toByteArray(response.getEntity());

				if(debug > 2) Log.v("HOGE", "buf = "+result);
				return result;
			}
		}
		catch(Exception e)
		{
			error = e.toString();
            e.printStackTrace();
		}
		finally
		{
			// Shuts down the connection manager whether the request succeeded or failed.
			if(mClient != null)
				mClient.getConnectionManager().shutdown();
		}
		return null;
	}


	
	@Override
	protected byte[] doInBackground(String... args)
	{
		// Only the first argument is used, and it also becomes the URI reported to the listener.
		uri = args[0];
		if(debug > 2) Log.v("HOGE", "doInBackground("+uri+")");
		return download(uri);
	}

	@Override
	protected void onPostExecute(byte[] result)
	{
		// RESULT is null when the request threw or the status was 400 or higher.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("TASK_MODE", taskMode);
		resultMap.put("RESULT", result);// JSON,HTML..
		resultMap.put("URI", uri);
		resultMap.put("MESSAGE", message);
		resultMap.put("ERROR", error);
		resultMap.put("EXTRA", extraMap);
		if(debug > 2) Log.v("HOGE", "onPostExecute("+result+")");
		// リスナー
		if(taskCompleteListener != null)
		{
			taskCompleteListener.taskCompleted(resultMap);
		}
	}
}
