/*
 * Records an uncaught exception's stack trace to a text file on external storage, then passes the
 * crash on to the handler that was the default when this object was built. On a later run an
 * activity calls showErrorReportDialogIfExist; if the file exists the user chooses to send it,
 * which posts its text as a form on a background thread and then deletes it, or to decline, which
 * deletes it at once. The constructor must run first, because it sets the static context, package
 * info and file path that every static method reads. An optional listener is told which choice was
 * made.
 */
package com.fenvador.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FenvaDorUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Whatever handler is the default at construction time, so this object must be built before it
     * is installed as the default, or it would capture itself.
     */
    private Thread.UncaughtExceptionHandler mDefaultUEH;
    /**
     * Static state is overwritten by each construction, so the most recently built instance
     * decides the context, package info and file used by all static methods.
     */
    private static Context sContext;
	private static PackageInfo sPackInfo;
	/**
	 * Set to "<external storage root>/<package name>_err.txt" by the constructor; null until then,
	 * which makes saving and existence checks return early.
	 */
	private static File ERROR_REPORT_FILE = null;

	/**
	 * Values placed under the "TASK_MODE" key of the map given to the listener, telling which
	 * dialog button was pressed.
	 */
	public static String TASK_MODE_CANCELED = "FenvaDorUncaughtExceptionHandler.TASK_MODE_CANCELED";
	public static String TASK_MODE_REPORTED = "FenvaDorUncaughtExceptionHandler.TASK_MODE_REPORTED";

    /**
     * Values above 1 turn on verbose logging in the dialog method.
     */
    private static int debug = 0;

    public FenvaDorUncaughtExceptionHandler(Context ctx) {
        sContext = ctx;
        // The file path is assigned before getPackageInfo, so a NameNotFoundException still leaves
        // the path set while sPackInfo stays null.
        try {
        	String path = Environment.getExternalStorageDirectory().getPath();
			String fileName = path + File.separator + ctx.getPackageName() + "_err.txt";
			ERROR_REPORT_FILE = new File(fileName);
			sPackInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Any failure while writing the report is only printed, so the crash always reaches the
        // previous handler afterwards.
        try {
        	saveState(e);	// デバッグ情報の保存
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        mDefaultUEH.uncaughtException(t, e);
    }
    
    /**
     * Writes e.toString() on the first line, then one line per frame as Class#method:line, for
     * example "com.a.Foo#bar:42"; the builder is cleared with setLength(0) and reused for each
     * frame.
     */
    public static void saveState(final PrintWriter writer, Throwable e) {
        StackTraceElement[] stack = e.getStackTrace();
        StringBuilder trace = new StringBuilder();

        int stackSize = stack.length;
        trace.append(e.toString());
        writer.println(trace.toString());
        for (int i = 0; i < stackSize; i++) {
            StackTraceElement traceElement = stack[i];
            trace.setLength(0);
            trace.append(traceElement.getClassName());
            trace.append("#");
            trace.append(traceElement.getMethodName());
            trace.append(":");
            trace.append(traceElement.getLineNumber());
            writer.println(trace.toString());
        }
    }
    
    /**
     * Returns without writing when external storage is not mounted or the path is unset.
     * FileOutputStream truncates the file, so only the latest crash is kept, and only one level of
     * cause is written below a "Caused by: " line.
     */
    public static void saveState(Throwable e) throws Exception {
    	final String state = Environment.getExternalStorageState();
    	if (!state.equals(Environment.MEDIA_MOUNTED))  {
    		return;
    	}
    	File reportFile = ERROR_REPORT_FILE;
        if( reportFile == null ) return;
        final PrintWriter writer = new PrintWriter(new FileOutputStream(reportFile));
        saveState(writer, e);
        Throwable e1 = e.getCause();
        if( e1 != null ){
        	writer.println("Caused by: ");
        	saveState(writer, e1);
        }

        writer.close();
    }
    
    /**
     * True only when the path is set and the file exists on disk.
     */
    public static boolean hasError() {
    	boolean hasErr = false;	// デバッグ情報が存在しているフラグ
    	File reportFile = ERROR_REPORT_FILE;
        if (reportFile != null) {
            hasErr = reportFile.exists();
        }
        return hasErr;
    }
    
    public static final boolean showErrorReportDialogIfExist(Activity activity, String title, String message, String okString, String noString) {
    	return showErrorReportDialogIfExist(activity, title, message, okString, noString, null);
    }
    /**
     * Returns true only when a report file exists and the dialog was shown. Because the dialog
     * cannot be cancelled, the user must press one of the two buttons, and each button notifies
     * the listener when one is given.
     */
    public static final boolean showErrorReportDialogIfExist(Activity activity, String title, String message, String okString, String noString, TaskCompleteListener task) {
        File reportFile = ERROR_REPORT_FILE;
        if( debug > 1 ) Log.v("HOGE", "file.exists() = " + reportFile.exists() + "[" + reportFile + "]");
        boolean hasErr = false;	// デバッグ情報が存在しているフラグ
        if (reportFile != null) {
            hasErr = reportFile.exists();
        }
        if (hasErr) {

        	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(title);
        	builder.setMessage(message);
            builder.setPositiveButton(okString,
                    new DialogInterface.OnClickListener() {
                        // The upload runs on its own thread, so the dialog is dismissed and
                        // TASK_MODE_REPORTED is sent at once; it means the user chose to send, not
                        // that sending worked.
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // デバッグ情報をインターネットに送信
                        	postErrorReportInBackground(sContext);

                            dialog.dismiss();
    	                	if (task != null){
    	                		Map<String, Object> resultMap = new HashMap<String, Object>();
    	                		resultMap.put("TASK_MODE", TASK_MODE_REPORTED);
    	                		task.taskCompleted(resultMap);
    	                	}
                        }
                    });
            builder.setNegativeButton(noString,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int which) {
                            // Declining deletes the report file on the UI thread before the
                            // listener hears TASK_MODE_CANCELED.
                            finish(dialog);
        	                if (task != null){
    	                		Map<String, Object> resultMap = new HashMap<String, Object>();
    	                		resultMap.put("TASK_MODE", TASK_MODE_CANCELED);
        	                	task.taskCompleted(resultMap);
        	                }
                        }
                    });
            builder.setCancelable(false);
            AlertDialog ad2 = builder.create();
            ad2.show();
            return true;
        }
        return false;
    }
    
    /**
     * Network I/O runs off the UI thread. The file is deleted after the post returns whether or
     * not it succeeded, since postErrorReport swallows IOException.
     */
    private static void postErrorReportInBackground(final Context context) {
        Thread thread = new Thread(new Runnable() {
             @Override
             public void run() {
                 // デバッグ情報をインターネットに送信
            	 postErrorReport(context);

                 // デバッグ情報ファイルを削除
                 File reportFile = ERROR_REPORT_FILE;
                 if (reportFile != null && reportFile.exists()){
                	 reportFile.delete();
                 }
             }
         });
         thread.start();
    }
    
    private static void postErrorReport(Context mContext) {
    	// If reading fails, getFileBody returns whatever text it had read, possibly an empty
    	// string, and that is still posted.
    	String errTxt = getFileBody(ERROR_REPORT_FILE);

        postErrorReport(mContext, "http://errlog.example/webin/setErrLog.jsp", errTxt);
    }
    
    /**
     * Sends six form fields: device id, package name, app version name, OS release, the error text
     * and a device/model string. It reads sPackInfo, so the constructor must have looked up the
     * package info successfully.
     */
    public static void postErrorReport(Context mContext, String phpAddress, String errTxt) {

    	String androidId = FenvaDorAndroidUtil.getMyAndroidId(mContext);
    	String packName = mContext.getPackageName();
    	String packVer = sPackInfo.versionName;
    	String versionRelease = Build.VERSION.RELEASE;
    	String userAgent = Build.DEVICE + "/" + Build.MODEL;

        // (1)HttpPostのインスタンス生成
        HttpPost httpPost = new HttpPost(phpAddress);
        // (2) パラメータの設定及びPOSTデータの用意
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // (2-2) キーと値のセットを複数行う場合
        params.add(new BasicNameValuePair("AndroidId", androidId));
        params.add(new BasicNameValuePair("PackageName", packName));
        params.add(new BasicNameValuePair("PackageVersion", packVer));
        params.add(new BasicNameValuePair("VersionRelease", versionRelease));
        params.add(new BasicNameValuePair("ErrorText", errTxt));
        params.add(new BasicNameValuePair("UserAgent", userAgent));
        // The body is URL-encoded as UTF-8; the response is ignored and an IOException is only
        // printed.
        try {
            // (3) POSTメソッドにパラメータをセット
            httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // (4) DefaultHttpClientを生成
            HttpClient httpClient = new DefaultHttpClient();
            // (5) 指定したパラメータでクエリ実行
            try {
                httpClient.execute(httpPost);
            } finally {
                // Shutting down the connection manager in finally releases the connection even
                // when execute throws.
                httpClient.getConnectionManager().shutdown();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Joins the lines with CRLF, adding one after the last line too, so lines "A" and "B" give
     * "A\r\nB\r\n"; any read error is printed and the text read so far is returned.
     */
    private static String getFileBody(File file) {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                for (; ;) {
                    String line = br.readLine();
                    if (line == null) {
                        // 行が無いのでおしまい
                        break;
                    }
                    sb.append(line);
                    sb.append("\r\n");
                }
            } finally {
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
    
    /**
     * Deletes the report file before dismissing the dialog; a null dialog is allowed.
     */
    private static void finish(DialogInterface dialog) {
    	// デバッグファイル削除
    	File reportFile = ERROR_REPORT_FILE;
    	if (reportFile.exists()) {
    		reportFile.delete();
    	}
		if (dialog != null){
    		dialog.dismiss();
    	}
    }
}
