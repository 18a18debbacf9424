/*
 * Sends an HTTP POST through HttpURLConnection on a background thread and returns the response
 * body, decoded as UTF-8, to a TaskCompleteListener. Setters fill in the target URI, extra
 * headers, a content type and post data before execute(); doInBackground calls connect, and
 * onPostExecute delivers its result or null. When post data is present the body is written as
 * multipart/form-data and the configured content type is replaced; with no post data the request
 * carries no body. For https with acceptNotTrustedServer set, the connection gets a trust manager
 * and host name verifier that both delegate to the platform defaults.
 */
package com.fenvador.android.util.task;

import android.os.AsyncTask;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * POST タスク
 *
 */
public class RestTask extends AsyncTask<Void, Integer, String>
{
	/** TASK_MODE値 */
	public static final String MY_TASK_MODE = "RestTask";

	private int debug = 0;
	/**
	 * Every entry is set as a request header after Content-Type, so a Content-Type entry here
	 * replaces the computed one.
	 */
	private Map<String, String> extraHeaderMap;// Cookie/Accept-Language/User-Agent..等
	/**
	 * Defaults to application/json and is used only when postMap is empty.
	 */
	private String contentType;				// null or MIME-TYPE
	private String uri = "";				// 接続先URI
	private boolean acceptNotTrustedServer = false;		// 信頼できないサーバーの指定 (証明書とホスト名は既定どおり検証する)
	private Map<String, Object> extraMap = new HashMap<String, Object>();
	/**
	 * Each entry becomes one multipart part: File values are sent as binary file parts, anything
	 * else as its String.valueOf text in UTF-8.
	 */
	private Map<String, Object> postMap = new HashMap<String, Object>();// 送信データ (File or String)
	private String message = "";
	private String error = "";
	private String taskMode = MY_TASK_MODE;
	private TaskCompleteListener taskCompleteListener;

	/** byte[]をextraMapに入れるか？ */
	private boolean setByteArrayToExtraMap = false;


	public RestTask(TaskCompleteListener taskCompleteListener)
	{
		this.extraHeaderMap = new HashMap<String, String>();
		this.contentType = "application/json";// 初期値
		this.taskCompleteListener = taskCompleteListener;
	}
	/**
	 * debugレベルを設定する
	 * @param debug 0:ログなし, 1以上:エラー表示, 3以上:詳細表示
	 */
	public void setDebug(int debug)
	{
		this.debug = debug;
	}

	public void acceptNotTrustedServer(){
		acceptNotTrustedServer = true;
	}

	/**
	 * byte[]をextraMapに入れるか？
	 * @param setByteArrayToExtraMap
	 */
	public void setByteArrayToExtraMap(boolean setByteArrayToExtraMap)
	{
		this.setByteArrayToExtraMap = setByteArrayToExtraMap;
	}

	public void putExtraMap(String key, Object value)
	{
		extraMap.put(key, value);
	}

	/**
	 * Post用DATAを設定する
	 * @param key
	 * @param value
	 */
	public void putPostMap(String key, String value)
	{
		postMap.put(key, value);
	}

	/**
	 * Post用DATAを設定する
	 * @param key
	 * @param file
	 */
	public void putPostMap(String key, File file)
	{
		postMap.put(key, file);
	}

	/**
	 * User-Agentを指定する.
	 * @param userAgent 利用したいシステム名等
	 */
	public void setUserAgent(String userAgent)
	{
		// Stored as an ordinary header, so a later setExtraHeader with the same key overwrites it.
		this.extraHeaderMap.put("User-Agent", userAgent);
	}

	/**
	 * Cookieを送信する.
	 * @param cookie
	 */
	public void setCookie(String cookie)
	{
		this.extraHeaderMap.put("Cookie", cookie);
	}

	/**
	 * その他HTTP Header情報を送信する.
	 * @param key Key
	 * @param value Value
	 */
	public void setExtraHeader(String key, String value)
	{
		this.extraHeaderMap.put(key, value);
	}

	/**
	 * Content-Typeを指定する
	 * @param contentType Content-Type
	 */
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * 最終的に 呼び出し元に引き渡すMESSAGE
	 * @param message
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * @param taskMode TaskComplete保持値
	 */
	public void setTaskMode(String taskMode)
	{
		this.taskMode = taskMode;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	// 主処理

	/**
	 * 主接続処理
	 */
	private String connect()
	{
		if(debug > 2) Log.v("HOGE", "connect("+uri+")");
		StringBuilder result = new StringBuilder();
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		DataOutputStream out2 = null;

		try {
			URL url = new URL(uri);

			// Only https URLs with the flag set take this branch; all other URLs use the
			// connection exactly as openConnection returns it.
			if(acceptNotTrustedServer && "https".equals(url.getProtocol())) {
				// 証明書は既定どおり検証する
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore initializes the factory with the system default trust store, and
				// the first manager returned is used as the X509 one.
				tmf.init((KeyStore)null);
				final X509TrustManager defaultTrust = (X509TrustManager)tmf.getTrustManagers()[0];
				// Each check delegates to the default manager, so certificate validation matches
				// the platform default.
				final TrustManager[] trustCerts = new TrustManager[] {
						new X509TrustManager() {
							@Override
							public X509Certificate[] getAcceptedIssuers() {
								return defaultTrust.getAcceptedIssuers();
							}
							@Override
							public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
								defaultTrust.checkClientTrusted(certs, authType);
							}
							@Override
							public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
								defaultTrust.checkServerTrusted(certs, authType);
							}
						}
				};
				
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustCerts, null);
				// Delegates to the default verifier, so host names are checked as usual.
				HostnameVerifier hv = new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				};
				connection = (HttpsURLConnection)url.openConnection();
				// ホスト名も既定どおり検証する
				((HttpsURLConnection)connection).setHostnameVerifier(hv);
				((HttpsURLConnection)connection).setSSLSocketFactory(sc.getSocketFactory());

			} else {
				connection = (HttpURLConnection)url.openConnection();
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");

			// A random UUID serves as the multipart boundary, making it unlikely to occur inside
			// part data.
			String boundary = UUID.randomUUID().toString();
			// 送信データの有無で Content-Type が異なる
			if(postMap.size() > 0)
			{// multipart
				connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
			}
			else
			{// 送信データなし
				// Skipped when FenvaDorUtil.isNullOrNone accepts contentType, leaving Content-Type
				// unset.
				if(!FenvaDorUtil.isNullOrNone(contentType))
					connection.setRequestProperty("Content-Type", contentType);
			}

			Iterator<Entry<String, String>> it = extraHeaderMap.entrySet().iterator();
			while(it.hasNext())
			{
				Entry<String, String> entry = it.next();
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}

			connection.setDoInput(true);

			// Post
			if(postMap.size() > 0)
			{
				connection.setDoOutput(true);
				// Opening the output stream sends the request headers, so every header must be set
				// before this point.
				out2 = new DataOutputStream(connection.getOutputStream());
				Iterator<Entry<String, Object>> post = postMap.entrySet().iterator();
				while(post.hasNext())
				{
					Entry<String, Object> dat = post.next();
					String key = dat.getKey();
					Object val = dat.getValue();
					if(val instanceof File)
					{
						File file = (File)val;
						// Each part is the boundary line, its headers, a blank line, the data and
						// a CRLF; for a String entry with key a and value b that is --boundary,
						// Content-Disposition: form-data; name="a", an empty line, then b.
						out2.writeBytes("--"+boundary+"\r\n");
						out2.writeBytes("Content-Disposition: form-data; name=\""+key+"\"; filename=\""+file.getName()+"\"\r\n");
						out2.writeBytes("Content-Type: application/octet-stream\r\n");
						out2.writeBytes("Content-Transfer-Encoding: binary\r\n");
						out2.writeBytes("\r\n");
						byte[] buff = FenvaDorUtil.getFileByteArray(file);
						out2.write(buff);
						out2.writeBytes("\r\n");
					}
					else
					{
						out2.writeBytes("--"+boundary+"\r\n");
						out2.writeBytes("Content-Disposition: form-data; name=\""+key+"\"\r\n");
						out2.writeBytes("\r\n");
						out2.write(String.valueOf(val).getBytes("UTF-8"));
						out2.writeBytes("\r\n");
					}
				}
				// The boundary followed by two hyphens closes the multipart body.
				out2.writeBytes("--"+boundary+"--\r\n");
				out2.flush();
				out2.close();
			}
			else
			{
				connection.setUseCaches(false);
				// With no post data, connect sends the POST without a body.
				connection.connect();
			}
			
			// getInputStream throws for error statuses, which sends control to the catch block.
			if(debug > 2) Log.v("HOGE", "getResponseCode="+connection.getResponseCode());
			in = new BufferedInputStream(connection.getInputStream());

			// Reads the response in 10240-byte chunks into memory until end of stream.
			final int BUF_SIZE = 1024 * 10;
			byte[] buf = new byte[BUF_SIZE];
			int len = 0;

			while ((len = in.read(buf, 0, BUF_SIZE)) != -1) {
				out.write(buf, 0, len);
			}

			out.flush();
			out.close();
			in.close();
			if(out2 != null) out2.close();
			connection.disconnect();

			byte[] sbuf = out.toByteArray();
			// The raw bytes go into extraMap under BYTE[] when enabled, before the UTF-8 decode.
			if(setByteArrayToExtraMap) {
				extraMap.put("BYTE[]", sbuf);
			}
			result.append(new String(sbuf, "UTF-8"));
			return result.toString();
		}
		catch(Exception e)
		{
			// On any failure the exception text is kept for the listener under ERROR and connect
			// returns null.
			error = e.toString();
			if(debug > 0) Log.v("HOGE", "connect error["+e+"]");
			e.printStackTrace();
		}
		finally
		{
			// Covers exits through an exception after the streams or connection were opened.
			if(in != null) try { in.close(); } catch(Exception e2) { }
			if(out2 != null) try { out2.close(); } catch(Exception e2) { }
			if(connection != null) connection.disconnect();
		}
		
		return null;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		if(debug > 2) Log.v("HOGE", "doInBackground("+uri+")");

		return connect();
	}

	@Override
	protected void onPostExecute(String result)
	{
		if(debug > 2) Log.v("HOGE", "onPostExecute("+result+")");

		// リスナー
		if(taskCompleteListener != null)
		{
			// The map is built only when a listener is set; RESULT is the decoded body, or null on
			// failure.
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("TASK_MODE", taskMode);
			resultMap.put("RESULT", result);// JSON,HTML..
			resultMap.put("URI", uri);
			resultMap.put("MESSAGE", message);
			resultMap.put("ERROR", error);
			resultMap.put("EXTRA", extraMap);
			taskCompleteListener.taskCompleted(resultMap);
		}
	}
}
