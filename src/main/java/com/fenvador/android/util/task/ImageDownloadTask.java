package com.fenvador.android.util.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

/**
 * 画像読み込み
 *
 */
public class ImageDownloadTask extends AsyncTask<Void, Integer, Bitmap>
{
	/** TASK_MODE値 */
	public static final String MY_TASK_MODE = "ImageDownloadTask";

	/** lock object */
	private static final Object mLock = new Object();

	private HttpGet mGetMethod;				// GETメソッド
	private HttpClient mClient;				// クライアント
	/**
	 * Key under which onPostExecute puts the result into cache; it is public and assigned
	 * directly, and every task left at the default writes to the same key.
	 */
	public String cacheKey = "Image";		// キャッシュキー
	private int debug = 0;
	/**
	 * Held weakly so a pending task does not keep the view alive; onPostExecute skips the view if
	 * it was collected.
	 */
	private WeakReference<ImageView> mImageViewReference = null;
	private String uri = "";				// 画像が存在するURI
	/**
	 * Caller data passed back unchanged under EXTRA, plus the raw downloaded bytes under BYTE[]
	 * when that is enabled.
	 */
	private Map<String, Object> extraMap = new HashMap<String, Object>();
	private TaskCompleteListener taskCompleteListener = null;
	private boolean acceptNotTrustedServer = false;		// 信頼できないサーバーの指定 (証明書とホスト名は既定どおり検証する)
	private boolean mustSynchronize = false;			// 同期化が必要か？
	/** byte[]をextraMapに入れるか？ */
	private boolean setByteArrayToExtraMap = false;
	/** 画像変換Option */
	private BitmapFactory.Options options = null;
	/** ダウンロードするイメージのサイズ. 0以外の場合はOptionを指定する */
	private int imageMaxSize = 0;
	private String taskMode = MY_TASK_MODE;
	/** リトライ数 */
	private int retryCount = 0;
	/**
	 * Counts every attempt, including retries, and lengthens each retry delay.
	 */
	private int downloadCount = 0;
	/** User-Agent */
	private String userAgent = null;
	// 格納先
	Map cache;

	/**
	 * @param imageView 表示対象のイメージView
	 */
	public ImageDownloadTask(ImageView imageView, String uri, Map cache)
	{
		mImageViewReference = new WeakReference<ImageView>(imageView);
		this.uri = uri;
		this.cache = cache;
		mGetMethod = new HttpGet();
	}

	/**
	 * An AsyncTask instance can be executed only once, so this carries the view, URI, cache,
	 * extras, size limit, options, listener, lock flag, remaining retries, trust flag and user
	 * agent into a new task; cacheKey and the byte-array flag start at their defaults.
	 */
	public ImageDownloadTask copy() {
		final ImageView imageView = mImageViewReference.get();
		ImageDownloadTask retTask = new ImageDownloadTask(imageView, uri, cache);

		retTask.extraMap.putAll(extraMap);

		retTask.setImageMaxSize(this.imageMaxSize);
		retTask.setBitmapOptions(this.options);

		retTask.setTaskCompletedListener(this.taskCompleteListener);
		retTask.setMustSynchronize(this.mustSynchronize);
		retTask.setRetryCount(this.retryCount);

		if(this.acceptNotTrustedServer)
		{
			retTask.acceptNotTrustedServer();
		}

		retTask.setUserAgent(this.userAgent);

		return retTask;
	}

	// 設定系
	public void putExtraMap(String key, Object value) {
		extraMap.put(key, value);
	}

	public void setRetryCount(int retryCount)
	{
		this.retryCount = retryCount;
	}

	/**
	 * byte[]をextraMapに入れるか？
	 * @param setByteArrayToExtraMap
	 */
	public void setByteArrayToExtraMap(boolean setByteArrayToExtraMap)
	{
		this.setByteArrayToExtraMap = setByteArrayToExtraMap;
	}

	public int getImageMaxSize()
	{
		return imageMaxSize;
	}

	public void setImageMaxSize(int imageMaxSize)
	{
		this.imageMaxSize = imageMaxSize;
	}

	public void setBitmapOptions(BitmapFactory.Options options)
	{
		this.options = options;
	}

	public void setTaskCompletedListener(TaskCompleteListener taskCompleteListener)
	{
		this.taskCompleteListener = taskCompleteListener;
	}

	/**
	 * 同期的に読み込むか
	 * @param mustSynchronize 同期化が必要か(false = 同期化しない、　true = 同期化する）
	 */
	public void setMustSynchronize(boolean mustSynchronize)
	{
		this.mustSynchronize = mustSynchronize;
	}

	public void acceptNotTrustedServer()
	{
		acceptNotTrustedServer = true;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	// 主処理
	/**
	 * 画像イメージをダウンロードする
	 * @param uri
	 * @return
	 */
	private Bitmap download(String uri)
	{
		if(debug > 2) Log.v("HOGE", "download("+uri+")");
		
		try
		{
			downloadCount ++;
			Thread.sleep(0);
			if(uri.startsWith("http"))
			{
				mGetMethod.setURI(new URI(uri));
				// SSL通信で信頼できないサーバーを指定した場合は専用のクライアントを使う (証明書は既定どおり検証する)
				if(acceptNotTrustedServer && uri.toLowerCase().startsWith("https://"))
					mClient = FenvaDorSSLSocketFactory.createHttpClient(mGetMethod.getParams());
				else
					mClient = new DefaultHttpClient();

				if(userAgent != null)
					mClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

				Thread.sleep(0);
				// Cancellation is checked between stages so a cancelled task returns null early
				// instead of downloading or decoding further.
				if(isCancelled()) return null;
				HttpResponse response = mClient.execute(mGetMethod);
				int statusCode = response.getStatusLine().getStatusCode();
				Thread.sleep(0);
				if(isCancelled()) return null;

				if(debug > 2) Log.v("HOGE", "statusCode = "+statusCode);
				// A status of 400 or above skips the body and falls out of the try block into the
				// retry step at the end.
				if(response.getStatusLine().getStatusCode() < 400)
				{
					// バイナリ取得
					byte[] result = EntityUtils.toByteArray(response.getEntity());
					Thread.sleep(0);
					if(isCancelled()) return null;

					if(debug > 2) Log.v("HOGE", "result = "+result);

					// サイズ調整
					if(imageMaxSize > 0)
					{ // サイズ指定されている場合
						// 現時点では簡単なサイズ調整のみ
						BitmapFactory.Options localOptions = new BitmapFactory.Options();
						// サイズのみ取得し, イメージはロードしない
						localOptions.inJustDecodeBounds = true;

						// With inJustDecodeBounds set, this call only fills outWidth and outHeight
						// without allocating pixels.
						BitmapFactory.decodeByteArray(result, 0, result.length, localOptions);
						int width = localOptions.outWidth, height = localOptions.outHeight;
						if(imageMaxSize < Math.max(width, height))
						{
							// Integer division rounds down and the +1 lifts the factor above it;
							// for example imageMaxSize 500 and a 1200x800 image give 1200/500+1 =
							// 3.
							int scale = Math.max(width, height) / imageMaxSize + 1;
							// The factor is written into the options given through
							// setBitmapOptions, or into localOptions when none were given, so the
							// full decode below uses it.
							if(this.options == null) this.options = localOptions;
							// イメージロード
							this.options.inJustDecodeBounds = false;
							// サイズ指定
							this.options.inSampleSize = scale;
						}
					}

					Bitmap bitmap = null;
					Thread.sleep(0);
					if(isCancelled()) return null;
					// Decoding inside the shared static lock lets only one synchronized task
					// decode at a time.
					if(mustSynchronize)
					{
						synchronized(mLock)
						{
							bitmap = BitmapFactory.decodeByteArray(result, 0, result.length, this.options);
						}
					}
					else
					{
						bitmap = BitmapFactory.decodeByteArray(result, 0, result.length, this.options);
					}
					Thread.sleep(0);
					// リトライ
					if(bitmap == null)
					{
						// A null bitmap means the bytes could not be decoded; with retries left
						// the whole download repeats after 500 ms plus 100 ms per attempt so far,
						// for example 600 ms after the first attempt.
						if(0 < retryCount)
						{
							Thread.sleep(500 + downloadCount * 100);
							System.gc();
							retryCount --;
							return download(uri);
						}
					}
					if(setByteArrayToExtraMap) {
						// Stored after any status below 400, including when the bitmap stays null
						// once retries are used up.
						extraMap.put("BYTE[]", result);
					}
					return bitmap;
				}
			}
			else
			{
				if(uri.startsWith("file://"))
				{
					// サイズ調整
					if(imageMaxSize > 0)
					{ // サイズ指定されている場合
						// 現時点では簡単なサイズ調整のみ
						BitmapFactory.Options localOptions = new BitmapFactory.Options();
						// サイズのみ取得し, イメージはロードしない
						localOptions.inJustDecodeBounds = true;

						Thread.sleep(0);
						if(isCancelled()) return null;
						BitmapFactory.decodeFile(uri.substring(7), localOptions);
						int width = localOptions.outWidth, height = localOptions.outHeight;
						if(imageMaxSize < Math.max(width, height))
						{
							int scale = Math.max(width, height) / imageMaxSize + 1;
							if(this.options == null) this.options = localOptions;
							// イメージロード
							this.options.inJustDecodeBounds = false;
							// サイズ指定
							this.options.inSampleSize = scale;
						}
					}
					
					Bitmap bitmap = null;
					Thread.sleep(0);
					if(isCancelled()) return null;
					if(mustSynchronize)
					{
						synchronized(mLock)
						{
							bitmap = BitmapFactory.decodeFile(uri.substring(7), this.options);
							if(debug > 0) Log.v("HOGE", "bitmap="+bitmap);
						}
					}
					else
					{
						bitmap = BitmapFactory.decodeFile(uri.substring(7), this.options);
					}
					Thread.sleep(0);
					// リトライ
					if(bitmap == null)
					{
						 if(0 < retryCount)
						 {
							 Thread.sleep(500 + downloadCount * 100);
							 System.gc();
							 retryCount --;
							 return download(uri);
						 }
					}
					return bitmap;
				}
				return null;
			}
		}
		catch(OutOfMemoryError e)
		{
			// OutOfMemoryError, other errors and exceptions are each logged and followed by a GC
			// request, then fall through to the retry step.
			e.printStackTrace();
			System.gc();
			if(debug > 0) Log.v("HOGE", uri+"("+e+")");
		}
		catch(Error e)
		{
			e.printStackTrace();
			System.gc();
			if(debug > 0) Log.v("HOGE", uri+"("+e+")");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			System.gc();
			if(debug > 0) Log.v("HOGE", uri+"("+e+")");
		}
		finally
		{
			// Runs on every exit, including each recursive retry, so each attempt builds and shuts
			// down its own client.
			if(mClient != null)
			{
				mClient.getConnectionManager().shutdown();
				mClient = null;
			}
		}

		// WAIT後、リトライ
		try {
			 // Reached after a caught throwable or a status of 400 or more, with the same delay
			 // and retry decrement as the decode retries.
			 if(0 < retryCount)
			 {
				 Thread.sleep(500 + downloadCount * 100);
				 System.gc();
				 retryCount --;
				 return download(uri);
			 }
		 } catch (Exception e) {
		 }

		return null;
	}

	@Override
	protected Bitmap doInBackground(Void... params)
	{
		if(debug > 2) Log.v("HOGE", "doInBackground("+uri+")");

		return download(uri);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		if(debug > 2) Log.v("HOGE", "onPostExecute("+bitmap+")");
		// キャッシュ
		if(cache!=null) {
			// The bitmap is cached even when it is null.
			cache.put(cacheKey, bitmap);
		}
		final ImageView imageView = mImageViewReference.get();
		if(imageView != null)
		{
			imageView.setImageBitmap(bitmap);
		}
		// リスナー
		if(taskCompleteListener != null)
		{
			// Keys are TASK_MODE, RESULT (the bitmap or null), URI and EXTRA (the extras map).
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("TASK_MODE", taskMode);
			resultMap.put("RESULT", bitmap);
			resultMap.put("URI", uri);
			resultMap.put("EXTRA", extraMap);
			taskCompleteListener.taskCompleted(resultMap);
		}
	}
}
