/*
 * Renders each page of a PDF, supplied as a file descriptor, to an image file on a background
 * thread and reports the written paths to a listener on the main thread. execute stores the
 * descriptor and runs this object on a new single-thread executor. run calls doInBackground, which
 * chooses the output directory, renders the pages in order and closes the descriptor. It then
 * posts onPostExecute, which packs the paths, the directory, the error texts, message, task mode
 * and extras into one map for taskCompleted.
 */
package com.syverel.dpm.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PdfToImageTask implements Runnable{

	public static final String MY_TASK_MODE="PdfToImageTask";

	private int debug=0;
	/**
	 * The output directory. When empty, doInBackground replaces it with a fresh random-UUID folder
	 * under the app file directory, and that value is reported as URI.
	 */
	private String cacheDir;

	private Context context;

	private Handler handler=new Handler(Looper.getMainLooper());
	private ParcelFileDescriptor descriptor;
	private Map<String,Object> extraMap=new HashMap<String,Object>();
	private String message="";
	/**
	 * Collects exception texts. Rendering stops at the first exception, but paths for pages
	 * already written stay in the result.
	 */
	private List<String> errorList=new ArrayList<String>();

	private TaskCompleteListener taskCompleteListener;
	private String taskMode=MY_TASK_MODE;

	/**
	 *
	 * constructor
	 *
	 */
	public PdfToImageTask(Context context,TaskCompleteListener taskCompleteListener,String outDirPath){
		this.context=context;
		this.taskCompleteListener=taskCompleteListener;
		this.cacheDir =outDirPath;
		errorList.clear();
	}

	public void run() {
		result=doInBackground(descriptor);
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(result);
			}
		});
	}

	protected List<String> result;

	/**
	 * The task takes ownership of the descriptor: doInBackground closes it whether rendering
	 * succeeds or fails.
	 */
	public void execute(ParcelFileDescriptor descriptor){
		this.descriptor=descriptor;
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(this);
		executor.shutdown();
	}



	public void putExtraMap(String key,Object value){
		extraMap.put(key, value);
	}

	public void setMessage(String message) {
		this.message = message;
		return;
	}

	public void setTaskMode(String mode){
		taskMode=mode;
		return;
	}


	/**
	 * Renders every page of the PDF into an image file under cacheDir.
	 * @return the paths of the written images
	 */
	protected List<String> doInBackground(ParcelFileDescriptor descriptor) {
		if( FenvaDorUtil.isNullOrNone(cacheDir)){
			cacheDir = AppUtil.getAppFileDirPath(context,"SYVEREL_DPM/.share/") + UUID.randomUUID().toString()+"/";
		}
		List<String> outList=new ArrayList<>();
		PdfRenderer pdfRenderer = null;
		PdfRenderer.Page page = null;
		try {
			pdfRenderer = new PdfRenderer(descriptor);
			for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
				page = pdfRenderer.openPage(i);
				// One file per page index; for example, page 0 goes to cacheDir + "/img0.png".
				String cachePath =  cacheDir + "/img" + i + ".png";

				int scale = context.getResources().getDisplayMetrics().densityDpi;
				// Page sizes are in points, 72 per inch, so they are scaled to the screen density.
				// A 612x792 page at 480 dpi gives 4080x5280 pixels.
				int w = page.getWidth() * scale / 72;
				int h = page.getHeight() * scale / 72;
				int maxSize = 3072;
				// オーバーサイズを縮小
				if( w > maxSize || h > maxSize){
					double baisu = (double)Math.max(w,h)/(double)maxSize;
					w /= baisu;
					h /= baisu;
				}
				Bitmap bitmap = Bitmap.createBitmap (w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// Filling with white first means areas the render leaves unpainted come out white
				// rather than transparent.
				canvas.drawColor(Color.WHITE);
				canvas.drawBitmap(bitmap, 0, 0, null);
				page.render(bitmap,null , null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
				FenvaDorImageUtil.screenShot(bitmap, cachePath, Bitmap.CompressFormat.JPEG, 100);
				// The page is closed before the next openPage, because PdfRenderer allows only one
				// open page at a time. Nulling it keeps the finally block from closing it twice.
				page.close();
				page = null;
				outList.add(cachePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			errorList.add(e.toString());
		} finally {
			if (page != null) page.close();
			if (pdfRenderer != null) pdfRenderer.close();
			try {
				descriptor.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return outList;
	}


	/**
	 * Runs on the main thread. RESULT always holds a list, possibly empty or partial, so callers
	 * should check ERROR for failures.
	 */
	protected void onPostExecute(List<String> result) {
		if ( debug > 2 ) Log.v("HOGE", "onPostExecute("+result+")");
		if ( taskCompleteListener != null ) {
			Map resultData=new HashMap();

			resultData.put("TASK_MODE", taskMode);
			resultData.put("RESULT", result);
			resultData.put("URI", cacheDir);
			resultData.put("MESSAGE", message);
			resultData.put("ERROR", errorList);
			resultData.put("EXTRA", extraMap);
			taskCompleteListener.taskCompleted(resultData);
		}
	}
}
