/*
 * Sends one HTTP POST, with an optional JSON body, on a background thread and reports the outcome
 * to a listener on the main thread. The caller sets the uri, headers, content type, body map and
 * flags through the setters, then calls execute(). run() calls doInBackground, which delegates to
 * connect(), keeps the text in result, and posts onPostExecute to the main looper. connect also
 * fills error and extraMap as side effects: the raw bytes go under "BYTE[]", and the response code
 * is added on failure. onPostExecute packs these together with result, uri, message and taskMode
 * into one map for taskCompleted.
 */
package com.syverel.dpm.dao;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 
 * json rest post requrest api class
 * 
 */
public class JsonRestTask implements Runnable{

	/**
	 * Default taskMode, echoed back as TASK_MODE so that one listener can tell several tasks
	 * apart.
	 */
	public final static String MY_TASK_MODE="JsonRestTask";

	/**
	 * A level above 0 logs connection errors; a level above 2 adds call and response-code tracing.
	 */
	private int debug=0;

	/**
	 * Bound to the main looper, so onPostExecute runs on the UI thread even though run() executes
	 * on an executor thread.
	 */
	private Handler handler=new Handler(Looper.getMainLooper());
	
	private String uri="";
	/**
	 * When true and the scheme is https, connect installs its own socket factory and hostname
	 * verifier, both of which delegate to the platform defaults.
	 */
	private boolean acceptNotTrustedServer=false;
	/**
	 * When true, the raw response body is stored in extraMap under "BYTE[]" as well as being
	 * returned as text.
	 */
	private boolean setByteArrayToExtraMap=false;
	/**
	 * When true, connect returns "" instead of decoding the body, and the bytes reach the listener
	 * only through extraMap.
	 */
	private boolean bytesOnly=false;
	private String message="";
	private String error="";
	/**
	 * Applied after Content-Type, so an entry keyed "Content-Type" replaces contentType.
	 */
	private Map<String,String> extraHeaderMap=new HashMap<String,String>();
	private String contentType="application/json; charset=UTF-8";
	/**
	 * Handed to the listener as EXTRA; connect adds "BYTE[]" and, on failure, "ResponseCode".
	 */
	private Map<String,Object> extraMap=new HashMap<String,Object>();
	/**
	 * Serialized to JSON as the request body; when empty, no body is written and the connection is
	 * opened directly.
	 */
	private Map<String,Object> postMap=new HashMap<String,Object>();

	private TaskCompleteListener taskCompleteListener;
	private String taskMode=MY_TASK_MODE;

	/**
	 * In milliseconds; any negative value, such as the default -1, leaves the connection's own
	 * read timeout in place.
	 */
	private int readTimeout=-1;

	/**
	 * 
	 * constructor
	 * 
	 */
	public JsonRestTask(TaskCompleteListener listener){
		taskCompleteListener=listener;
	}

	public void run() {
		// Stored in a field so that the posted Runnable can read it on the main thread.
		result=doInBackground();
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(result);
			}
		});
	}

	protected String result;

	public void execute(){
		// Each call creates a new single-thread executor. Calling shutdown right after submitting
		// lets that thread end once the task finishes, without blocking the caller.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(this);		
		executor.shutdown();
	}

	public void setDebug(int mode) {
		debug=mode;
	}

	public void setReadTimeout(int timeout){
		readTimeout=timeout;
	}
	
	public void setBytesOnly(boolean mode){
		this.bytesOnly=mode;
		// Turning bytesOnly on also forces setByteArrayToExtraMap on; turning it off leaves that
		// flag unchanged.
		if ( bytesOnly )  setByteArrayToExtraMap=true;
	}
	
	public void acceptNotTrustedServer(){
		this.acceptNotTrustedServer=true;
	}
	
	public void setByteArrayToExtraMap(boolean mode) {
		setByteArrayToExtraMap=mode;
	}
	
	public void putPostMap(Map<String,Object> map){
		// Merges into the existing body map, so later calls overwrite earlier values under the
		// same keys.
		postMap.putAll(map);
	}
	
	public void putExtraMap(String key,Object value){
		extraMap.put(key, value);
	}

	public void setUserAgent(String value){
		extraHeaderMap.put("User-Agent", value);
	}

	public void setCookie(String value){
		extraHeaderMap.put("Cookie", value);
	}
	public void setExtraHeader(String key,String value){
		extraHeaderMap.put(key, value);
	}
	public void setContentType(String value){
		contentType=value;
	}

	public void setMessage(String message) {
		this.message = message;
		return;
	}

	public void setTaskMode(String mode){
		taskMode=mode;
		return;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Posts postMap as JSON to uri and reads the response body.
	 * @return the response text, "" in bytes-only mode, or null on error
	 */
	private String connect() {
		if ( debug > 2 ) Log.v("HOGE", "connect("+uri+")");

		BufferedInputStream in = null;

		ByteArrayOutputStream bos = null;
		HttpURLConnection conn=null;
		DataOutputStream os=null;
		try {
			bos = new ByteArrayOutputStream();

			URL url=new URL(uri);
			// The custom TLS setup applies only to https URLs with the flag set; every other case
			// uses a plain openConnection.
			if ( acceptNotTrustedServer && "https".equals(url.getProtocol()) ){
				HttpsURLConnection httpsConn=null;

				// Initialising with a null KeyStore gives the platform's default trust store; the
				// first manager it returns is used as the X509 delegate.
				TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore)null);
				final X509TrustManager defaultTrust=(X509TrustManager)tmf.getTrustManagers()[0];
				TrustManager[] trustCerts=new TrustManager[]{
						new X509TrustManager(){
							@Override
							public void checkClientTrusted(X509Certificate[] chain,String authType
									) throws CertificateException {
								defaultTrust.checkClientTrusted(chain, authType);
							}
							@Override
							public void checkServerTrusted(X509Certificate[] chain,String authType
									) throws CertificateException {
								defaultTrust.checkServerTrusted(chain, authType);
							}
							@Override
							public X509Certificate[] getAcceptedIssuers() {
								return defaultTrust.getAcceptedIssuers();
							}
						}
				};
				// Install a trust manager that checks as the platform does
				SSLContext sc = SSLContext.getInstance("SSL");
				sc.init(null, trustCerts, null);
				conn=httpsConn=(HttpsURLConnection)url.openConnection();
				httpsConn.setSSLSocketFactory(sc.getSocketFactory());
				httpsConn.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
					}
				});
			}
			else{
				conn=(HttpURLConnection)url.openConnection();
			}

			// The method is always POST, even when there is no body.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			
			// 0 is passed through, which HttpURLConnection treats as an unlimited wait.
			if ( readTimeout >= 0 ){conn.setReadTimeout(readTimeout);}

			if(!FenvaDorUtil.isNullOrNone(contentType)){
				conn.setRequestProperty("Content-Type",contentType);
			}

			for(Map.Entry<String,String> entry:extraHeaderMap.entrySet()){
				conn.setRequestProperty(entry.getKey(),entry.getValue());
			}


			conn.setDoInput(true);
			// The body is written only when postMap has entries, encoded as UTF-8 bytes; otherwise
			// connect() opens the request explicitly.
			if ( postMap.size() > 0 ){
				conn.setDoOutput(true);
				os = new DataOutputStream( conn.getOutputStream());
				os.write( AppUtil.map2json2text(postMap).getBytes("UTF-8") );
				os.flush();
				os.close();
				os=null;
			}
			else{
				conn.setUseCaches (false);
				conn.connect();
			}

			if ( debug > 2 ) Log.v("HOGE", "getResponseCode="+conn.getResponseCode());

			in = new BufferedInputStream(conn.getInputStream());

			byte[] buffer = new byte[10240];
			int len=0;
			// Reads in 10240-byte chunks until -1. For example, a 25000-byte body arrives as
			// 10240, 10240 and 4520 bytes, or in smaller reads, depending on the stream.
			while((len=in.read(buffer,0,(buffer.length)))!=-1){
				bos.write(buffer,0,len);
			}
			bos.flush();
			bos.close();
			in.close();
			if ( os != null ) {
				os.close();
			}
			conn.disconnect();

			byte[] b = bos.toByteArray();

			if ( setByteArrayToExtraMap ){
				extraMap.put("BYTE[]", b);
			}
			if ( bytesOnly ){
				if ( ! setByteArrayToExtraMap ) extraMap.put("BYTE[]", b);
				return "";
			}
			else{
				// Always decoded as UTF-8, whatever charset the response declares.
				return new String(b,"UTF-8");
			}
		} 
		catch (Exception e) {
			// The response code is kept as a string if it can still be read. The null return makes
			// RESULT null while ERROR carries the exception text.
			if ( conn != null ){
				try{
					int rc=conn.getResponseCode();
					extraMap.put("ResponseCode",String.valueOf(rc));
				}catch(Exception e2){}
			}
			error=e.toString();
			if ( debug > 0 ) Log.v("HOGE", "connect error["+e+"]");
			e.printStackTrace();
			return null;
		}
		finally {
			// On success, in and os may already be closed; any exception from closing them again
			// is swallowed.
			if ( in != null ) {
				try{ in.close(); }catch(Exception e3){}
			}
			if ( os != null ) {
				try{ os.close(); }catch(Exception e4){}
			}
			if ( conn != null ) {
				conn.disconnect();
			}
		}
	}

	protected String doInBackground(Void... params) {
		if ( debug > 2 ) Log.v("HOGE", "doInBackground("+uri+")");
		return connect();
	}

	/**
	 * Runs on the main thread. With no listener the result is dropped; otherwise the listener
	 * receives a fresh map under fixed keys.
	 */
	protected void onPostExecute(String result) {
		if ( debug > 2 ) Log.v("HOGE", "onPostExecute("+result+")");
		if ( taskCompleteListener != null ) {
			Map<String,Object> resultData=new HashMap<String,Object>();

			resultData.put("TASK_MODE", taskMode);
			resultData.put("RESULT", result);
			resultData.put("URI", uri);
			resultData.put("MESSAGE", message);
			resultData.put("ERROR", error);
			resultData.put("EXTRA", extraMap);
			taskCompleteListener.taskCompleted(resultData);
		}
	}
}
