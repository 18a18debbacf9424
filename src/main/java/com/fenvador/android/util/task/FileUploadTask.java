/*
 * Sends a multipart/form-data POST over HttpURLConnection, writing one part per postMap entry in
 * insertion order. It reads the whole response body into a byte array and reports it with the
 * error text through the listener's result map. A byte[] value becomes a file part named by
 * setFileType, a File becomes a file part typed from its extension, and any other value becomes a
 * text field. Configure everything before execute, since upload reads the fields on the background
 * thread.
 */
package com.fenvador.android.util.task;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.fenvador.android.util.FenvaDorUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class FileUploadTask extends AsyncTask<String, Integer, byte[]> {

	private int debug = 0;

	public static final String MY_TASK_MODE = "FileUploadTask";

	private TaskCompleteListener taskCompleteListener;

	private String uri = "";

	private Map<String, Object> extraMap = new HashMap<String, Object>();

	/**
	 * Replaced in the constructor by ten dashes plus 22 random characters, 32 in total, so this
	 * literal is only a default.
	 */
	private String boundary = "----------abcdefghijklmnopqrstuv";

	/**
	 * Insertion order fixes the part order; putting an existing key again replaces its value but
	 * keeps its first position.
	 */
	private Map<String, Object> postMap = new LinkedHashMap<String, Object>();

	private String message = "";

	private String error = "";

	/**
	 * File-Type
	 */
	private String fileType = null;

	/**
	 * File-Name
	 */
	private String fileName = null;

	private String userAgent = null;

	private String cookie = null;

	/**
	 * -1 means "not set", so the connection keeps its own default timeout.
	 */
	private int readTimeout = -1;

	private int connectTimeout = -1;

	private String taskMode = MY_TASK_MODE;

	public FileUploadTask(TaskCompleteListener taskCompleteListener) {
		super();
		this.taskCompleteListener = taskCompleteListener;
		// The random alphabet has 62 letters and digits, so the boundary never needs quoting in
		// the header.
		this.boundary = "----------"
				+ FenvaDorUtil
						.getRandomPassword(
								"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ",
								22);
	}

	public void putExtraMap(String key, Object value) {
		extraMap.put(key, value);
	}

	public void putPostMap(String key, Object value) {
		postMap.put(key, value);
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Applies to every byte[] part; File parts ignore it.
	 */
	public void setFileType(String fileType, String fileName) {
		this.fileType = fileType;
		this.fileName = fileName;
	}

	public void setTaskMode(String taskMode) {
		this.taskMode = taskMode;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public void setCookie(String cookie) {
		this.cookie = cookie;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Never returns null: on any exception it returns whatever bytes were read so far, often an
	 * empty array, and stores the exception text in error.
	 */
	private byte[] upload(String uri) {
		if (debug > 2)
			Log.v("HOGE", "upload(" + uri + ")");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		HttpURLConnection connection = null;
		OutputStream out = null;
		InputStream in = null;

		try {
			URL url = new URL(uri);
			connection = (HttpURLConnection) url.openConnection();
			// The boundary here must match every delimiter written to the body below.
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			if (!FenvaDorUtil.isNullOrNone(userAgent)) {
				connection.setRequestProperty("User-Agent", userAgent);
			}
			if (!FenvaDorUtil.isNullOrNone(cookie)) {
				connection.setRequestProperty("Cookie", cookie);
			}
			if (readTimeout != -1) {
				connection.setReadTimeout(readTimeout);
			}
			if (connectTimeout != -1) {
				connection.setConnectTimeout(connectTimeout);
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.connect();
			out = new BufferedOutputStream(connection.getOutputStream());

			StringBuilder sb = new StringBuilder();
			// The first delimiter is written once before the loop, and later ones only between
			// parts. With entries a="x" and b, the body is "--B", a's header, "x", "\r\n--B\r\n",
			// b's part, then "\r\n--B--\r\n"; an empty map still writes the opening and closing
			// delimiters.
			sb.append("--").append(boundary).append("\r\n");
			out.write(sb.toString().getBytes("UTF-8"));
			for (Iterator<Map.Entry<String, Object>> it = postMap.entrySet().iterator(); it
					.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				sb.setLength(0);
				// Raw bytes use the shared fileName and fileType; if those were never set, the
				// header contains the text "null".
				if (value instanceof byte[]) {
					sb.append("Content-Disposition: form-data; name=\"").append(key);
					sb.append("\"").append("; filename=\"").append(fileName);
					sb.append("\"\r\n");
					sb.append("Content-Type: ").append(fileType);
					sb.append("\r\n\r\n");
					out.write(sb.toString().getBytes("UTF-8"));
					out.write((byte[]) value);
				} else {
					if (value instanceof File) {
						File file = (File) value;
						// For example "photo.jpg" gives "jpg" and image/jpeg; an unmapped
						// "data.xyz" falls back to "application/xyz".
						String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
						// This local shadows the field, so the setFileType value never reaches
						// File parts.
						String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
								extension);
						if (FenvaDorUtil.isNullOrNone(fileType)) {
							fileType = "application/" + extension;
						}
						sb.append("Content-Disposition: form-data; name=\"").append(key);
						sb.append("\"").append("; filename=\"").append(file.getName());
						sb.append("\"\r\n");
						sb.append("Content-Type: ").append(fileType);
						sb.append("\r\n\r\n");
						out.write(sb.toString().getBytes("UTF-8"));
						// The whole file is read into memory before it is written.
						out.write(FenvaDorUtil.getFileByteArray(file));
					} else {
						sb.append("Content-Disposition: form-data; name=\"").append(key);
						sb.append("\"\r\n");
						sb.append("\r\n");
						// A null value throws here and aborts the upload through the catch below.
						sb.append(value.toString());
						out.write(sb.toString().getBytes("UTF-8"));
					}
				}
				if (it.hasNext()) {
					sb.setLength(0);
					sb.append("\r\n--").append(boundary).append("\r\n");
					out.write(sb.toString().getBytes("UTF-8"));
				}
			}
			sb.setLength(0);
			sb.append("\r\n--").append(boundary).append("--\r\n");
			out.write(sb.toString().getBytes("UTF-8"));
			out.flush();
			if (debug > 2)
				Log.v("HOGE", "getResponseCode=" + connection.getResponseCode());
			// 結果の読み取
			in = new BufferedInputStream(connection.getInputStream());
			byte[] buffer = new byte[10240];
			int length;
			while (true) {
				length = in.read(buffer);
				if (length == -1) {
					break;
				}
				// Copies the response in chunks of up to 10240 bytes until the stream reports end.
				baos.write(buffer, 0, length);
			}
			baos.flush();
			baos.close();
			in.close();
			out.close();
			connection.disconnect();
		} catch (Exception e) {
			error = e.toString();
			if (debug > 0)
				Log.v("HOGE", "upload error[" + e + "]");
			e.printStackTrace();
		} finally {
			// These repeat the closes above after a successful run; closeQuietly swallows any
			// IOException from a second close.
			closeQuietly(in);
			closeQuietly(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes are still available here.
		return baos.toByteArray();
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	@Override
	protected byte[] doInBackground(String... params) {
		// Only the first argument is used as the target URL.
		uri = params[0];

		if (debug > 2)
			Log.v("HOGE", "doInBackground(" + uri + ")");

		return upload(uri);
	}

	protected void onPostExecute(byte[] result) {

		if (debug > 2)
			Log.v("HOGE", "onPostExecute(" + result + ")");

		// Without a listener the response is discarded and no map is built.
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
