/*
 * Runs one HTTP request on a background thread and hands the outcome to a listener on the main
 * thread. Callers set the URI, message, headers and body map before execute. connect picks the
 * method from the message and from whether postMap has entries, then writes the body and reads the
 * whole response. It reads the error stream for non-2xx codes and returns the body as UTF-8 text,
 * or null after any exception. onPostExecute packs the result, message, error text and extraMap
 * into one map for the listener; getResult lets a caller block for the text instead.
 */
package com.syverel.dpm.cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CloudApiTask implements Runnable {
    private int debug = 3;
    /**
     * Bound to the main looper, so onPostExecute always runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String uri = "";
    private boolean acceptNotTrustedServer = false;
    /**
     * When true, the raw response bytes are also put in extraMap under "BYTE[]".
     */
    private boolean setByteArrayToExtraMap = false;
    private boolean bytesOnly = false;
    private String message = "";
    private String error = "";
    private Map<String, String> extraHeaderMap = new HashMap<String, String>();
    /**
     * Sent as the Content-Type header unless set to null or empty.
     */
    private String contentType = "application/json; charset=UTF-8";
    private Map<String, Object> extraMap = new HashMap<String, Object>();
    private Map<String, Object> postMap = new HashMap<String, Object>();

    private TaskCompleteListener taskCompleteListener;
    private String taskMode = MY_TASK_MODE;
    public static final String MY_TASK_MODE = "CloudApiTask";

    private int readTimeout = -1; // [msec]
    /**
     * -1 before run, 0 while connecting, 1 once result is stored; volatile so getResult's loop
     * sees the change made on the worker thread.
     */
    private volatile int state = -1;

    public CloudApiTask(TaskCompleteListener taskCompleteListener) {
        this.taskCompleteListener = taskCompleteListener;
    }

    @Override
    public void run() {
        state = 0;
        // result is written before state becomes 1, so a getResult caller that sees 1 also sees
        // the result.
        result = doInBackground();
        state = 1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPostExecute(result);
            }
        });
    }

    public void execute() {
        // A new single-thread executor per call; shutdown still lets the submitted task finish,
        // and its thread ends afterwards.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(this);
        executor.shutdown();
    }

    public void setDebug(int dbg) {
        debug = dbg;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void setBytesOnly(boolean b) {
        bytesOnly = b;
        // Bytes-only output is delivered through extraMap, so this turns that option on too.
        if (bytesOnly) {
            setByteArrayToExtraMap = true;
        }
    }

    public void acceptNotTrustedServer() {
        acceptNotTrustedServer = true;
    }

    public void setByteArrayToExtraMap(boolean b) {
        setByteArrayToExtraMap = b;
    }

    public void putPostMap(Map<String, Object> m) {
        Log.v("HOGE", "putPostMap(" + m + ")");
        // Entries accumulate across calls; any entry makes connect send a body.
        postMap.putAll(m);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void putExtraMap(Map map) {
        extraMap.putAll(map);
    }

    /**
     * Returns the live map, which connect fills and the listener later receives.
     */
    public Map getExtraMap() {
        return extraMap;
    }

    public void putExtraMap(String key, Object value) {
        extraMap.put(key, value);
    }

    public void setUserAgent(String userAgent) {
        extraHeaderMap.put("User-Agent", userAgent);
    }

    public void setCookie(String cookie) {
        extraHeaderMap.put("Cookie", cookie);
    }

    public void setExtraHeader(String key, String value) {
        extraHeaderMap.put(key, value);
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

    public void setUri(String strUri) {
        uri = strUri;
    }

    public String getUri() {
        return uri;
    }

    private String connect() {
        if (debug > 2)
            Log.v("HOGE", "connect(" + uri + ")");
        HttpURLConnection con = null;
        OutputStream os = null;
        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            URL url = new URL(uri);
            // Only for https with the option set: installs an SSL context whose trust manager
            // passes every check to the platform default one.
            if (acceptNotTrustedServer && "https".equals(url.getProtocol())) {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the system's default trust store.
                tmf.init((KeyStore) null);
                final X509TrustManager defaultTrust = (X509TrustManager) tmf.getTrustManagers()[0];
                TrustManager[] managers = new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                        defaultTrust.checkClientTrusted(chain, authType);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain,
                                                   String authType) throws CertificateException {
                        defaultTrust.checkServerTrusted(chain, authType);
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultTrust.getAcceptedIssuers();
                    }
                }};
                SSLContext sc = SSLContext.getInstance("SSL");
                sc.init(null, managers, null);
                con = (HttpsURLConnection) url.openConnection();
                ((HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
                // The host name is checked as the platform does
                ((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
                    public boolean verify(String hostname, SSLSession session) {
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            } else {
                con = (HttpURLConnection) url.openConnection();
            }

            if (debug > 2) {
                Log.v("HOGE", "postMap(" + postMap + ")");
            }

            // Message checks come before the body check, so these messages stay DELETE even when
            // postMap has entries; e.g. "/applications/" with a name entry is PUT, another message
            // with entries is POST, "/instrument_lists/" with none is DELETE, and anything else is
            // GET.
            if ("/auth".equals(message)) {
                con.setRequestMethod("DELETE");
            } else if ("/drawing_templates/*/DELETE".equals(message)) {
                con.setRequestMethod("DELETE");
            } else if ("/battery_thresholds/*/DELETE".equals(message)
                    || "/battery_profiles/*/DELETE".equals(message)) {
                con.setRequestMethod("DELETE");
            } else if (postMap.size() > 0) {
                if ("/applications/".equals(message)
                        || "/alarms/contact/".equals(message)
                        || "/gateway".equals(message)) {
                    con.setRequestMethod("PUT");
                } else {
                    con.setRequestMethod("POST");
                }
            } else if ("/instrument_lists/".equals(message)) {
                con.setRequestMethod("DELETE");
            } else {
                con.setRequestMethod("GET");
            }
            con.setRequestProperty("Connection", "Keep-Alive");
            // The default -1 leaves the connection's own read timeout in place.
            if (readTimeout >= 0) {
                con.setReadTimeout(readTimeout);
            }
            if (!FenvaDorUtil.isNullOrNone(contentType)) {
                con.setRequestProperty("Content-Type", contentType);
            }
            // Applied after Content-Type, so an extra header with that name replaces it.
            for (Map.Entry<String, String> entry : extraHeaderMap.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (postMap.size() > 0) {
                con.setDoInput(true);
                con.setDoOutput(true);
                os = new DataOutputStream(con.getOutputStream());
                // Octet-stream bodies must be a byte[] under "$BYTE[]"; "/files/delete" sends the
                // "$LIST" list as text; all others send the whole postMap as JSON.
                if ("application/octet-stream".equals(contentType)) {
                    byte[] data = (byte[])postMap.get("$BYTE[]");
                    os.write(data);
                } else if ("/files/delete".equals(message)) {
                    os.write(AppUtil.list2text((List)postMap.get("$LIST")).getBytes("UTF-8"));
                } else {
                    os.write(AppUtil.map2json2text(postMap).getBytes("UTF-8"));
                }
                os.flush();
                os.close();
                os = null;
            } else {
                // No body, so the connection is opened explicitly with caching off.
                con.setDoInput(true);
                con.setUseCaches(false);
                con.connect();
            }
            // Sends the request if not yet sent and waits for the status line.
            int responseCode = con.getResponseCode();
            if (debug > 2)
                Log.v("HOGE", "getResponseCode=" + responseCode);
            // Non-2xx bodies are still read, so the server's error text comes back as the result
            // rather than null.
            if (responseCode >= 200 && responseCode < 300) {
                is = new BufferedInputStream(con.getInputStream());
            } else {
                is = new BufferedInputStream(con.getErrorStream());
            }

            // Reads in 10240-byte chunks until end of stream, keeping the whole body in memory.
            byte[] temp = new byte[10240];
            int ch;
            while ((ch = is.read(temp, 0, temp.length)) != -1) {
                baos.write(temp, 0, ch);
            }
            baos.flush();
            baos.close();
            is.close();
            is = null;
            if (os != null) {
                os.close();
            }
            con.disconnect();

            byte[] bytes = baos.toByteArray();
            if (setByteArrayToExtraMap) {
                extraMap.put("BYTE[]", bytes);
            }
            // Bytes-only callers get an empty string and find the body under "BYTE[]" in extraMap,
            // stored once whichever flag put it there.
            if (bytesOnly) {
                if (!setByteArrayToExtraMap) {
                    extraMap.put("BYTE[]", bytes);
                }
                return "";
            }
            return new String(bytes, "UTF-8");
        } catch (Exception e) {
            // On failure the response code, if one can be read, is saved as text under
            // "ResponseCode". Streams and connection are closed without raising, the exception
            // text goes to error, and null is returned.
            if (con != null) {
                try {
                    int responseCode = con.getResponseCode();
                    extraMap.put("ResponseCode", String.valueOf(responseCode));
                } catch (Exception ex) {
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                }
            }
            if (con != null) {
                con.disconnect();
            }
            error = e.toString();
            if (debug > 0)
                Log.v("HOGE", "connect error[" + e + "]");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Filled by run on the worker thread and read by getResult and onPostExecute.
     */
    protected String result;

    /**
     * Spins until run has finished, so it blocks the calling thread and never returns if execute
     * was not called.
     */
    public String getResult() {
        while (state < 1) {
        }
        return result;
    }

    protected String doInBackground() {
        if (debug > 2)
            Log.v("HOGE", "doInBackground(" + uri + ")");
        return connect();
    }

    protected void onPostExecute(String result) {
        if (debug > 2)
            Log.v("HOGE", "onPostExecute(" + result + ")");
        if (debug > 2)
            Log.v("HOGE", "onPostExecute postMap = " + postMap);
        // EXTRA is the task's own extraMap, so listeners see the byte array and response code
        // placed there.
        if (taskCompleteListener != null) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("TASK_MODE", taskMode);
            map.put("RESULT", result);
            map.put("URI", uri);
            map.put("MESSAGE", message);
            map.put("ERROR", error);
            map.put("EXTRA", extraMap);
            taskCompleteListener.taskCompleted(map);
        }
    }
}
