package com.syverel.dpm;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ListView;
import androidx.camera.core.ImageProxy;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.dao.MeasurementData;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppUtil {
	/**
	 * Logging is gated by level: above 2 basic, above 3 and 4 detailed. The value 1 logs nothing.
	 */
	private static int debug = 1;
	
	/**
	 * Must be set before either getChartValue overload uses it. A null decimalFormat falls back to
	 * it.
	 */
	public static DecimalFormat CHART_VALUE_FORMAT;
	
	public static String getChartValue(float value) {
		return CHART_VALUE_FORMAT.format(value);
	}
	public static String getChartValue(DecimalFormat decimalFormat, BigDecimal bigDecimal) {
		if (decimalFormat == null) {
			return CHART_VALUE_FORMAT.format(bigDecimal);
		}
		return decimalFormat.format(bigDecimal);
	}
	
	/**
	 * Milliseconds are truncated to whole seconds. For example, 3725000 gives 1 h 2 min 5 s.
	 */
	public static String getTimeText(Context context, long timeInMillis) {
		int interval = (int)(timeInMillis / 1000);
		return getTimeText(context, interval / 3600, interval % 3600 / 60, interval % 60);
	}
	/**
	 * Minutes are shown whenever hours are, even when 0. Seconds are always shown.
	 */
	public static String getTimeText(Context context, int hh, int mm, int ss) {
		Resources resources = context.getResources();
		StringBuilder timeBuf = new StringBuilder();
		if (hh > 0) {
			timeBuf.append(hh);
			timeBuf.append(resources.getString(R.string.common_hour_long));
		}
		if ((hh > 0) || (mm > 0)) {
			timeBuf.append(mm);
			timeBuf.append(resources.getString(R.string.common_minute));
		}
		timeBuf.append(ss);
		timeBuf.append(resources.getString(R.string.common_second));
		return timeBuf.toString();
	}
	
	/**
	 * The values are not zero-padded. For example, 3725 gives "1", "2" and "5".
	 */
	public static Map<String, String> getIntervalMap(int interval) {
		Map<String, String> intervalMap = new HashMap<String, String>();
		int hh = (int)(interval / 3600);
		int mm = (int)(interval % 3600 / 60);
		int ss = (int)(interval % 60);
		intervalMap.put("hh", String.valueOf(hh));
		intervalMap.put("mm", String.valueOf(mm));
		intervalMap.put("ss", String.valueOf(ss));
		return intervalMap;
	}
	
	/**
	 * Splits at fixed positions: chars 0-9 are the date, char 10 is skipped, and the rest is the
	 * time. Input shorter than 11 chars gives an empty map.
	 */
	public static Map<String, String> getDateMap(String dateTime) {
		Map<String, String> dateMap = new HashMap<String, String>();
		if (FenvaDorUtil.isNullOrNone(dateTime)) {
			return dateMap;
		}
		if (dateTime.length() < 11) {
			return dateMap;
		}
		dateMap.put("date", dateTime.substring(0, 10));
		dateMap.put("time", dateTime.substring(11));
		return dateMap;
	}

	/**
	 * Decides from the bytes buffered so far whether the reply to the command in
	 * keyValueEntry.value is complete. It also publishes progress values into optionMap. Any
	 * exception, including a null buffer, yields false.
	 */
	public static boolean isCommandResultIsFinished(KeyValueEntry keyValueEntry, Map commandResultMap) {
		String command = keyValueEntry.value;
		byte[] buf = (byte[])keyValueEntry.optionMap.get("BYTE[]");
		try {
			String result = new String(buf, "UTF-8");
			// Wave replies are decoded as US-ASCII so that each byte becomes exactly one char,
			// which keeps string indexes equal to byte offsets in buf for $WAVE_DATA_INDEX and the
			// length check.
			if (command.equals(":BLE:WQMEAS?\r\n") || command.startsWith(":BLE:DLINRUSH?")) {
				result = new String(buf, "US-ASCII");
			}
			// optionText always gets the UTF-8 text, whatever decoding the checks below use.
			keyValueEntry.optionText = new String(buf, "UTF-8");
			if (command.equals(":BLE:QMEAS?\r\n") || command.equals(":BLE:QMEAS? 4\r\n")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				// The reply needs at least two CRLF-terminated lines.
				return (result.indexOf("\r\n") != result.lastIndexOf("\r\n"));
			}
			else if (command.equals(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n") || command.equals(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				return ((result.indexOf("\r\n") != result.lastIndexOf("\r\n")) && result.endsWith("]\r\n"));
			}
			else if (command.startsWith(":BLE:LMEAS?")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				// A lone "0," line is a complete empty reply.
				if (result.equals("0,\r\n")) {
					return true;
				}
				return (result.indexOf("\r\n") != result.lastIndexOf("\r\n"));
			}
			else if (command.equals(":BLE:WQMEAS?\r\n") || command.startsWith(":BLE:DLINRUSH?")) {
				int index1;
				int index2;
				index1 = result.indexOf("\r\n");
				index2 = result.indexOf("\r\n", index1 + 1);
				if (debug > 2) {
					Log.v("HOGE", "wave : " + index1 + " : " + index2);
				}
				// Progress is cleared first so that a stale value never survives an incomplete
				// header.
				keyValueEntry.optionMap.put("$WAVE_DATA_PROGRESS", "");
				// index1 >= index2 also covers a missing second CRLF, where index2 is -1.
				if (((index1 == -1) || (index1 >= index2))) {
					return false;
				}
				index1 = index2 + 2;
				String value2 = result.substring(index1);
				// The wave body holds seven comma separated fields, the seventh being the byte length of the data after them
				String[] names = new String[8];
				int namesIndex = 0;
				int index1_bk = 0;
				for (index2 = 0; index2 < value2.length(); index2++) {
					if (value2.charAt(index2) == ',') {
						names[namesIndex] = value2.substring(index1_bk, index2);
						namesIndex++;
						index1_bk = index2 + 1;
						if (namesIndex == (names.length - 1)) {
							int buflen = FenvaDorUtil.s2i(names[namesIndex - 1], -1);
							names[namesIndex] = value2.substring(index1_bk);
							// This is the byte offset in buf of the first data byte after the
							// seventh comma. For example, a body starting at 20 with the comma at
							// 30 in value2 gives 51.
							keyValueEntry.optionMap.put("$WAVE_DATA_INDEX", String.valueOf(index1 + index2 + 1));
							int bufvallen = names[namesIndex].getBytes("US-ASCII").length;
							if (buflen > 0) {
								// The progress is a percentage of the announced length. For
								// example, 512 of 2048 bytes gives 25. The buflen > 0 guard avoids
								// division by zero.
								int waveProgress = bufvallen * 100 / buflen;
								keyValueEntry.optionMap.put("$WAVE_DATA_PROGRESS", String.valueOf(waveProgress));
							}
							if (debug > 3) {
								Log.v("HOGE", "len=" + buflen + " : " + names[namesIndex - 1] + " : " + names[namesIndex] + " : " + names[namesIndex].getBytes("UTF-8").length  + " : " + bufvallen + " : " + names[namesIndex].length());
							}
							if (debug > 4) {
								StringBuilder bufs = new StringBuilder();
								for (int i = 0; i < buf.length; i++) {
									bufs.append("[");
									bufs.append(buf[i]);
									bufs.append("]");
								}
								Log.v("HOGE", "buf : " + bufs);
							}
							// The reply is complete only when the data after the header fields has
							// exactly the announced byte count. With fewer than seven commas the
							// loop ends and false is returned.
							return (buflen == bufvallen);
						}
					}
				}
			}
			else if (command.startsWith(":MEM:UNIT:CHECK? ")) {
				return (buf.length == 63);
			}
			else if (command.startsWith(":MEM:UNIT:PROFILE:CHECK? ")) {
				return (buf.length == 63);
			}
			else if (command.equals(":COMP:TABLE:CHECK?\r\n")) {
				return (buf.length == 25);
			}
			else if (command.equals(":PROFILE:TABLE:CHECK?\r\n")) {
				return (buf.length == 100);
			}
			else if (command.startsWith(":COMP:DATA:BIN? ")) {
				return (buf.length == 6 || buf.length == 7);
			}
			else if (command.startsWith(":PROFILE:DATA:BIN? ")) {
				return (buf.length == 149);
			}
			else if (command.startsWith(":PROFILE:DATA:BINSHORT? ")) {
				return (buf.length == 5);
			}
			else if (command.startsWith(":MEM:DATA:BINFULL? ")) {
				return (buf.length == 163);
			}
			else if (command.startsWith(":MEM:DATA:BIN? ")) {
				return (buf.length == 16 || buf.length == 19);
			}
			else if (command.startsWith(":COMP:TABLE:TRANS:DATA ")) {
				// A transfer is acknowledged by a single 0xAA byte, any 3-byte reply, or a
				// CRLF-terminated line.
				if ((buf.length == 1) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (buf.length == 3) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:TABLE:TRANS:DATA ")) {
				if ((buf.length == 1) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (buf.length == 3) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":COMP:TABLE:TRANS:DATA:END ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":COMP:TABLE:TRANS:DATA:CANCEL ")) {
				if ((buf.length == 1) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (buf.length == 3) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:TABLE:TRANS:DATA:END ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:TABLE:TRANS:DATA:CANCEL ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:DATA:TRANS:DATA:END ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":PROFILE:DATA:TRANS:DATA:CANCEL ")) {
				if ((buf.length == 3) && (buf[0] == (byte)0xaa)) {
					return true;
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":HARM:BWAVE?\r\n") || command.startsWith(":BLE:HARM:BWAVE?\r\n")) {
				String rcmd = ":BLE:HARM:WAVE:INFO?\r\n";
				// The expected length comes from the earlier :BLE:HARM:WAVE:INFO? reply held in
				// commandResultMap. For example, 512 gives 1028 bytes.
				int rlen = FenvaDorUtil.s2i((String)commandResultMap.get(rcmd), -1);
				if (buf.length == (rlen * 2 + 4)) {
					return true;
				}
			}
			else if (command.equals(":BLE:EVT:EXTRACT?\r\n")) {
				keyValueEntry.optionMap.put("$EVENT_DATA_PROGRESS", "");
				if (buf.length >= 4) {
					// Bytes 2 and 3 hold the little-endian record count, 16 bytes per record
					int v1, v2;
					v1 = buf[2];
					v2 = buf[3];
					// Java bytes are signed, so adding 256 maps them to 0..255.
					if (v1 < 0) {
						v1 += 256;
					}
					if (v2 < 0) {
						v2 += 256;
					}
					// The expected size is 16 bytes per record plus 6. For example, count bytes
					// 0x10, 0x01 give 272 records and 4358 bytes.
					int len = (16 * (256 * v2 + v1)) + 4 + 2;
					int progress = (buf.length * 100 / len);
					keyValueEntry.optionMap.put("$EVENT_DATA_PROGRESS", String.valueOf(progress));
					return (buf.length == len);
				}
			}
			else if (command.equals(":BLE:MEM:DL?\r\n")) {
				int length = FenvaDorUtil.s2i((String)commandResultMap.get(":BLE:MEM:SIZE?\r\n"), -1);
				// When the size is unknown or not numeric, the reply is treated as complete at
				// once.
				if (length < 0) {
					return true;
				}
				if (length != 0) {
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", "");
					int lines = FenvaDorUtil.getStringCount(result, "\r\n");
					int done  = ((lines / 3) - 1);
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", String.valueOf(done));
					// Each record takes three lines. For example, size 4 needs 12 lines, and 9
					// lines report 2 as done.
					return (lines == length * 3);
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":BLE:MEM:QDL:LIST? ")) {
				int index = result.indexOf("\r\n");
				if (index == -1) {
					return false;
				}
				int length = FenvaDorUtil.s2i(result.substring(0, index), -1);
				if (length < 0) {
					return true;
				}
				if (length != 0) {
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", "");
					int lines = FenvaDorUtil.getStringCount(result, "\r\n");
					int done  = ((lines / 3) - 1);
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", String.valueOf(done));
					// The first line holds the record count, followed by three lines per record.
					// For example, 5 records need 16 lines.
					return (lines == (length * 3 + 1));
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.startsWith(":BLE:MEM:LDL:LIST? ")) {
				int index = result.indexOf("\r\n");
				if (index == -1) {
					return false;
				}
				int length = FenvaDorUtil.s2i(result.substring(0, index), -1);
				if (length < 0) {
					return true;
				}
				if (length != 0) {
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", "");
					int lines = FenvaDorUtil.getStringCount(result, "\r\n");
					int done  = ((lines - 4) / 2) - 1;
					keyValueEntry.optionMap.put("$MEM_DL_PROGRESS", String.valueOf(done));
					// Two lines per record plus four more. For example, 5 records need 14 lines.
					return (lines == (length * 2 + 4));
				}
				if (result.endsWith("\r\n")) {
					return true;
				}
			}
			else if (command.equals(":HOK:UPDATE:START\r\n")) {
				return (buf.length == 2);
			}
			else if (command.equals("COMMAND_DEVICE_FIRMWARE_UPDATE")) {
				return ((buf.length == 1) || (buf.length == 2) || (buf.length == 3));
			}
			else if (command.equals(":GUIDE?\r\n")) {
				if (result.endsWith("\r\n") == false) {
					return false;
				}
				// trim drops the final CRLF, so this finds the break before the last line. That
				// line must be a non-negative integer.
				int index = result.trim().lastIndexOf("\r\n");
				if (index == -1) {
					index = 0;
				}
				else {
					index = index + 2;
				}
				String text = result.trim().substring(index);
				int code = FenvaDorUtil.s2i(text, -1);
				if (code >= 0) {
					return true;
				}
			}
			else if (result.endsWith("\r\n")) {
				return true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static File getSelectedFile(Context context, Intent data, File folder, String fileName, int maxSize, boolean isShowErrDlg)
  {
		Bitmap bitmap = null;
		try {
			Uri selectedImage = data.getData();
			bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), selectedImage);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return getSelectedFile(context, bitmap, folder, fileName, maxSize, isShowErrDlg);
	}
	public static File getSelectedFile(Context context, KeyValueEntry keyValueEntry, File folder, String fileName, int maxSize, boolean isShowErrDlg)
  {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(keyValueEntry.key);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return getSelectedFile(context, bitmap, folder, fileName, maxSize, isShowErrDlg);
	}
	public static Bitmap getBitmapFromImageProxy(ImageProxy imageProxy) {
		if (imageProxy == null) {
			return null;
		}
		Bitmap bitmap = null;
		try {
			ImageProxy.PlaneProxy plane = imageProxy.getPlanes()[0];
			ByteBuffer buffer = plane.getBuffer();
			byte[] buf = new byte[buffer.remaining()];
			buffer.get(buf);
			int rotationDegrees = imageProxy.getImageInfo().getRotationDegrees();
			Matrix matrix = new Matrix();
			matrix.setRotate(rotationDegrees);
			// If plane 0 does not decode, b1 is null and the method returns null.
			Bitmap b1 = BitmapFactory.decodeByteArray(buf, 0, buf.length);
			bitmap = Bitmap.createBitmap(b1, 0, 0, b1.getWidth(), b1.getHeight(), matrix, true);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// The proxy is closed on both success and failure.
		imageProxy.close();
		return bitmap;
	}
	public static File getSelectedFile(Context context, ImageProxy imageProxy, File folder, String fileName, int maxSize, boolean isShowErrDlg) {
		return getSelectedFile(context, getBitmapFromImageProxy(imageProxy), folder, fileName, maxSize, isShowErrDlg);
	}
	
  public static File getSelectedFile(Context context, Bitmap bitmap, File folder, String fileName, int maxSize, boolean isShowErrDlg)
  {
	  return getSelectedFile(context, bitmap, folder, fileName, maxSize, isShowErrDlg, Bitmap.CompressFormat.PNG);
  }
  /**
   * Returns null when bitmap is null or the outer block fails. A failed write inside the inner try
   * is only logged, and the file is still returned. Only a bitmap larger than maxSize in either
   * dimension is resized.
   */
  public static File getSelectedFile(Context context, Bitmap bitmap, File folder, String fileName, int maxSize, boolean isShowErrDlg, Bitmap.CompressFormat format)
  {
  	if (bitmap == null) {
  		return null;
  	}
  	folder.mkdirs();
  	File file = new File(folder, fileName);
  	try {
  		if ((bitmap.getWidth() <= maxSize) && (bitmap.getHeight() <= maxSize)) {
  			try {
		  		FileOutputStream stream = new FileOutputStream(file);
		  		boolean r = bitmap.compress(format, 100, stream);
		  		if (debug > 2) {
		  			Log.v("HOGE", "copy file : " + r);
		  		}
		  		stream.flush();
		  		stream.close();

  			}
  			catch (Exception e) {
  				e.printStackTrace();
  			}
  		}
  		else {
	  		if (debug > 2) {
	  			Log.v("HOGE", "bitmap : " + bitmap.getWidth() + ", " + bitmap.getHeight());
	  		}
	  		Bitmap b2 = FenvaDorImageUtil.resizeBitmap(bitmap, -maxSize, -maxSize);
	  		{
		  		try {
		  			if (debug > 2) {
		  				Log.v("HOGE", "pictureFileName : " + fileName);
		  			}
		  			FileOutputStream stream = new FileOutputStream(file);
		  			boolean r = b2.compress(format, 100, stream);
		  			if (debug > 2) {
		  				Log.v("HOGE", "scaled.saved=" + r);
		  			}
		  			stream.flush();
		  			stream.close();
		  		}
	  			catch (Exception e) {
	  				e.printStackTrace();
	  			}
	  		    // Only the resized copy is recycled; the caller's bitmap stays usable.
	  		    b2.recycle();
	  		}
  		}
  	}
  	catch (Exception e) {
  		e.printStackTrace();
  		if (isShowErrDlg) {
  			FenvaDorAndroidUtil.showToast(context, context.getResources().getString(R.string.common_image_save_failed));
  		}
  		return null;
  	}
    return file;
  }
	public static String getDocumentId(Uri uri) {
	    final List<String> paths = uri.getPathSegments();
	    // Accepts document/<id> and tree/<tree>/document/<id> paths; anything else throws.
	    if (paths.size() >= 2 && "document".equals(paths.get(0))) {
	        // This is document uri.
	        return paths.get(1);
	    }
	    if (paths.size() >= 4 && "tree".equals(paths.get(0))
	            && "document".equals(paths.get(2))) {
	        // This is tree uri.
	        return paths.get(3);
	    }
	    throw new IllegalArgumentException("Invalid URI: " + uri);
	}
  /**
   * Doubles the factor until both scaled dimensions fall below the request. For example, 4000x3000
   * with 1000x1000 gives 8. Both requested sizes must be positive for the loop to end.
   */
  public static int getSampleSize(int originalW, int originalH, int reqW, int reqH) {
  	int inSampleSize = 1;
    while (((originalW / inSampleSize) >= reqW) || ((originalH / inSampleSize) >= reqH)) {
      inSampleSize *= 2;
    }
  	return inSampleSize;
  }
  public static BitmapFactory.Options getBitmapOptions(boolean isAlpha) {
  	BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
  	if (isAlpha) {
  		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
  	}
  	else {
  		// RGB_565 uses 2 bytes per pixel and has no alpha.
  		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
  	}
  	return bitmapOptions;
  }
  public static void scrollMyListViewToBottom(final ListView listView) {
        // Posted so the selection runs on the UI thread after pending layout. An empty adapter
        // gives setSelection(-1).
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(listView.getAdapter().getCount() - 1);
            }
        });
  }
  public static List<Map> getHeaderList(List<MeasurementData> historyList) {
      int historyListSize = historyList.size();
      List<Map> resultList = new ArrayList<Map>();
      for (int i = 0; i < historyListSize; i++) {
      	Map historyMap = historyList.get(i).getHeaderMap();
      	resultList.add(historyMap);
      }
      return resultList;
  }
  
  /**
   * Entry names are absolute paths with prefix and a leading slash removed, so prefix must begin
   * every path. Names already in fileNameList are skipped, and the list is updated.
   */
  public static void addZipEntry(ZipOutputStream zipOutputStream, String prefix, File target, List<String> fileNameList) throws Exception {
  	// listFiles is null for a non-directory or on I/O error.
  	File[] files = target.listFiles();
  	if (files == null) {
  		return;
  	}
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
  			addZipEntry(zipOutputStream, prefix, files[i], fileNameList);
			}
			else {
				String name = files[i].getAbsolutePath().substring(prefix.length());
				if (name.charAt(0) == '/') {
					name = name.substring(1);
				}
				if (fileNameList.contains(name) == false) {
					zipOutputStream.putNextEntry(new ZipEntry(name));
					zipOutputStream.write(FenvaDorUtil.getFileByteArray(files[i]));
					zipOutputStream.closeEntry();
					fileNameList.add(name);
				}
			}
		}
  }
}
