/*
 * Handles the drawing feature's records and rendering. saveData writes a record's figure bitmap
 * and a JSON file holding metadata and measurement points into a per-record folder.
 * getPictureBitmap and drawValuePoint draw numbered value markers onto a copy of a picture. The
 * text helpers build value and unit strings from the "values" list in each entry's optionMap.
 * getFontSize picks a marker font size from the bitmap size, and lux2drawing rebuilds a lux record
 * as a drawing record. getPictureBitmap caches each marker's RectF in the entry's optionMap, and a
 * later call with PICTURE_BITMAP_OPTION_DRAGING reads it back, so a full render must come before a
 * dragging render.
 */
package com.syverel.dpm.func.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

public class DrawingUtil {
	/**
	 * Logging level: verbose logs and saveData's debug output need a value above 2, and
	 * lux2drawing prints stack traces above 0, so at 3 everything is logged.
	 */
	private static int debug = 3;

	/**
	 * Compared by isHigherVersion with BigDecimal.compareTo, which ignores scale, so "1.010"
	 * counts as equal to this value.
	 */
	public static final BigDecimal VERSION = new BigDecimal("1.01");

	/**
	 * lux2drawing copies each of these keys from its drawing map into both records as "drawing_" +
	 * key, so "place" is stored under "drawing_place".
	 */
	public static final String[] KEYS = new String[] {
		"temp_id",
		"picture",
		"figure",
		"deployable_cnt",
		"display",
		"dark",
		"continuity",
		"place",
		"measurer",
		"witness",
		"lux_mode",
	};

	public static final String DRAWING_DATA_FORMAT = "DRAWING_DATA_FORMAT";

	/**
	 * HISTORY_TYPE_ADJUST serves in getCoordinateEntry both as the entry key and as the optionMap
	 * key that holds the coordinate snapshot.
	 */
	public static final String HISTORY_TYPE_VIEW_CREATED = "HISTORY_TYPE_VIEW_CREATED";
	public static final String HISTORY_TYPE_VIEW_DRAGED = "HISTORY_TYPE_VIEW_DRAGED";
	public static final String HISTORY_TYPE_HAND_WRITING = "HISTORY_TYPE_HAND_WRITING";
	public static final String HISTORY_TYPE_ADJUST = "HISTORY_TYPE_ADJUST";

	public static final String ADJUST_TYPE_TO_LEFT = "ADJUST_TYPE_TO_LEFT";
	public static final String ADJUST_TYPE_TO_HORIZON = "ADJUST_TYPE_TO_HORIZON";
	public static final String ADJUST_TYPE_TO_UP = "ADJUST_TYPE_TO_UP";
	public static final String ADJUST_TYPE_TO_VERTICAL = "ADJUST_TYPE_TO_VERTICAL";
	public static final String ADJUST_TYPE_TO_DOWN = "ADJUST_TYPE_TO_DOWN";

	/**
	 * getPictureBitmap matches DRAW_VALUE_TYPE_CHECKED against an entry's "draw_value_type". It
	 * looks for PICTURE_BITMAP_OPTION_DRAGING with contains, so the option string may carry other
	 * tokens too.
	 */
	public static final String DRAW_VALUE_TYPE_CHECKED = "DRAW_VALUE_TYPE_CHECKED";
	public static final String PICTURE_BITMAP_OPTION_DRAGING = "PICTURE_BITMAP_OPTION_DRAGING";
	public static final String PICTURE_MODE_EDIT_MEMO = "PICTURE_MODE_EDIT_MEMO";
	public static final String PICTURE_MODE_ADJUST = "PICTURE_MODE_ADJUST";

	public static final String DRAWING_TAB_TAG_PICTURE = "f0";
	public static final String DRAWING_TAB_TAG_DATA = "f1";

	public static final int VIEW_STATUS_LIST_VALUE1 = 1;
	public static final int VIEW_STATUS_LIST_VALUE2 = 2;

	public static final float DRAWING_PICTURE_COORDINATE_MARGIN = 20f;

	public static final int MAX_PICTURE_WIDTH = 3072;

	/**
	 * getFontSize starts from the medium size, returns it for a null bitmap, and never shrinks
	 * below the minimum.
	 */
	public static final float DRAWING_TEXT_FONT_MIN_SIZE = 10f;
	public static final float DRAWING_TEXT_FONT_MEDIUM_SIZE = 15f;

	public static final int DRAWING_DEPLOYABLE_COUNT_MIN = 5;
	public static final int DRAWING_DEPLOYABLE_COUNT_MAX = 35;

	public static final int DRAWING_DATA_MAX_COUNT = 1000;
	public static final int DRAWING_TEMPLATE_MAX_COUNT = 10;

	public static final String DRAWING_TEMPLATE_TYPE = "drawing_temp";
	public static final String DRAWING_TEMPLATE_VERSION = "1.00";

	/**
	 * getMeasureTextResourceId tests only the manual-input mode; every other mode gets the measure
	 * label.
	 */
	public static final String DRAWING_MODE_EDITOR_BY_DEVICE = "DRAWING_MODE_EDITOR_BY_DEVICE"; // 通常
	public static final String DRAWING_MODE_EDITOR_BY_MANUAL = "DRAWING_MODE_EDITOR_BY_MANUAL"; // 値入力
	public static final String DRAWING_MODE_VIEWER = "DRAWING_MODE_VIEWER"; // ビューア
	public static final String DRAWING_MODE_TEMPLATE = "DRAWING_MODE_TEMPLATE"; // テンプレート

	/**
	 * isValidMeasureValue uses these as inclusive bounds, so 0 and 999999.00 are accepted and
	 * 999999.01 is rejected.
	 */
	public static final BigDecimal MAX_MEASURE_VALUE = new BigDecimal("999999.00");
	public static final String MAX_MEASURE_VALUE_TEXT = "999999.00";
	public static final BigDecimal MIN_MEASURE_VALUE = new BigDecimal("0");
	public static final String MIN_MEASURE_VALUE_TEXT = "0";

	public static final int SAVE_SKIP_INTERVAL_SECOND = 60;
	/**
	 * These are the display modes drawValuePoint tells apart. "number,value,unit" draws a number
	 * box plus a value box, "value,unit" draws only the value box, and any mode containing
	 * "number" draws the number box.
	 */
	public static final String[] DISPLAY_MODE = new String[] {
		"number,value,unit",
		"value,unit",
		"number",
	};

	/**
	 * Synchronized on the class, so concurrent saves run one after another. It fixes the folder,
	 * writes the figure image, builds the JSON map, then writes the JSON file. The result is
	 * writeFile's return value, or false when an exception reaches the outer catch.
	 */
	public static synchronized boolean saveData(
			Context ctx,
			MeasurementData data,
			List<KeyValueEntry> dataList,
			Bitmap scaled, Map extraMap, boolean isTemplate) {
		boolean ret = false;
		try {

			// フォルダ名
			String folder = (String)data.get("folder");
			// The new random folder name is written back into data, so later saves of the same
			// record reuse the same folder.
			if(FenvaDorUtil.isNullOrNone(folder)) {
				folder = UUID.randomUUID().toString();
				data.put("folder", folder);
			}

			// 画像を保存
			if(scaled == null) {
				// 画像なし
				data.put("drawing_picture", "");
				// With no bitmap, both names are blanked in data and therefore in the JSON. This
				// method deletes no image files.
				data.put("drawing_figure", "");

			} else {
				// 画像あり
				String picture = (String) data.get("drawing_picture");
				// When no figure name is set, it comes from the picture's extension: "site.PNG"
				// gives "figure.png" and "a.jpeg" gives "figure.jpg". A null picture name here
				// throws, which ends in the outer catch, so the method returns false and writes no
				// JSON.
				String figure = (String) data.get("drawing_figure");
				if(FenvaDorUtil.isNullOrNone(figure)) {
					// デフォルトは.jpgとする
					figure = picture.toLowerCase().endsWith(".png") ? "figure.png" : "figure.jpg";
					data.put("drawing_figure", figure);
				}
				// 拡張子に応じて保存フォーマット制御
				Bitmap.CompressFormat fmt = figure.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
				File addedFolder = new File(AppUtil.getDataSavePath(ctx, folder));
				// mkdirs' result is not checked. If the folder can't be made, the stream open
				// below fails inside the inner try.
				addedFolder.mkdirs();

				File figureFile = new File(addedFolder, figure);
				// The inner catch only prints the failure, so the JSON is still written and may
				// name a figure file that was not saved.
				try {
					if(debug > 2) Log.v("HOGE", "figureFile : " + figureFile);
					FileOutputStream stream = new FileOutputStream(figureFile);
					boolean result = scaled.compress(fmt, 100, stream);
					if(debug > 2) Log.v("HOGE", "scaled.saved=" + result);
					stream.flush();
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// This is the top-level JSON object. Templates leave out place, measurer and witness.
			Map valueMap = new HashMap();
			if(!isTemplate) {
				valueMap.put("place", FenvaDorUtil.replaceIfTxt((String)data.get("drawing_place"), null, ""));
				valueMap.put("measurer", FenvaDorUtil.replaceIfTxt((String)data.get("drawing_measurer"), null, ""));
				valueMap.put("witness", FenvaDorUtil.replaceIfTxt((String)data.get("drawing_witness"), null, ""));
			}
			valueMap.put("picture", FenvaDorUtil.replaceIfTxt((String)data.get("drawing_picture"), null, ""));
			valueMap.put("figure", FenvaDorUtil.replaceIfTxt((String)data.get("drawing_figure"), null, ""));

			// extraMap goes in after the fixed keys, so it can override picture, figure or place.
			// "data" is put in later, so extraMap can't replace the point list.
			if(extraMap != null) {
				valueMap.putAll(extraMap);
			}

			if(debug > 2) Log.v("HOGE", "data : " + valueMap);

			// 測定データ保存
			int len = dataList.size();
			List list = new ArrayList();
			for(int i=0; i<len; i++) {
				KeyValueEntry entry = dataList.get(i);
				Map changeMap = new HashMap();
				// A template point keeps only its id, position, direction and comment. A blank
				// data_id gets a new random UUID, so each saved template point has an id.
				if(isTemplate) {
					String data_id = FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("data_id"), null, "");
					if(FenvaDorUtil.isNullOrNone(data_id)) data_id = UUID.randomUUID().toString();
					changeMap.put("data_id", data_id);

					changeMap.put("coordinate", entry.optionMap.get("coordinate"));
					changeMap.put("direction", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("direction"), null, "r"));
					changeMap.put("comment", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("comment"), null, ""));
				} else {
					// Measured points keep their data_id as it stands; no id is generated for
					// them.
					changeMap.put("data_id", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("data_id"), null, ""));
					changeMap.put("measuretime", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("measuretime"), null, ""));
					changeMap.put("model", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("model"), null, ""));
					changeMap.put("serial", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("serial"), null, ""));
					changeMap.put("instrument", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("instrument"), null, ""));
					changeMap.put("rf_strength", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("rf_strength"), null, ""));
					changeMap.put("battery_level", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("battery_level"), null, ""));
					changeMap.put("bg_color", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("bg_color"), null, ""));
					changeMap.put("segment", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("segment"), null, ""));

					changeMap.put("coordinate", entry.optionMap.get("coordinate"));
					// The "r" default for direction matches getPictureBitmap, which treats
					// anything except "l" as right.
					changeMap.put("direction", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("direction"), null, "r"));
					changeMap.put("comment", FenvaDorUtil.replaceIfTxt((String) entry.optionMap.get("comment"), null, ""));
					List<Map> values = (List<Map>)entry.optionMap.get("values");
					if(values == null) values = new ArrayList();
					List valueList = new ArrayList();
					// Value ids are rewritten from the list index on every save, so they run
					// 0..n-1 in list order whatever ids were stored before.
					for(int j=0; j<values.size(); j++) {
						Map vMap = values.get(j);
						Map valueMap2 = new HashMap();
						valueMap2.put("id", j);
						valueMap2.put("value", FenvaDorUtil.replaceIfTxt((String) vMap.get("value"), null, ""));
						valueMap2.put("si", FenvaDorUtil.replaceIfTxt((String) vMap.get("si"), null, ""));
						valueMap2.put("unit", FenvaDorUtil.replaceIfTxt((String) vMap.get("unit"), null, ""));
						valueMap2.put("function", FenvaDorUtil.replaceIfTxt((String) vMap.get("function"), null, ""));
						valueMap2.put("mode", FenvaDorUtil.replaceIfTxt((String) vMap.get("mode"), null, ""));
						valueMap2.put("status1", FenvaDorUtil.replaceIfTxt((String) vMap.get("status1"), null, ""));
						valueMap2.put("status2", FenvaDorUtil.replaceIfTxt((String) vMap.get("status2"), null, ""));
						// extra_values is stored without conversion, and a missing one becomes an
						// empty map, so the JSON always has the key.
						Map extra_values = (Map)vMap.get("extra_values");
						if(extra_values == null) extra_values = new HashMap();
						valueMap2.put("extra_values", extra_values);
						valueList.add(valueMap2);
					}
					changeMap.put("values", valueList);
				}
				list.add(changeMap);
			}
			valueMap.put("data", list);

			if(debug > 2) Log.v("HOGE", "list : " + list);

			// An existing content file from AppUtil is reused. Otherwise the file goes in the
			// record folder as "drawing_temp.json" for templates or "drawing.json" for other
			// records.
			File dataFile = AppUtil.getTargetContentFile(ctx, data);
            if(isTemplate) {
            	if(dataFile == null) {
            		dataFile = new File(AppUtil.getDataSavePath(ctx, folder), DRAWING_TEMPLATE_TYPE +".json");
            	}
            } else {
            	if(dataFile == null) {
            		dataFile = new File(AppUtil.getDataSavePath(ctx, folder), "drawing.json");
            	}
            }
            return FenvaDorUtil.writeFile(dataFile, AppUtil.map2json2text(valueMap).getBytes("UTF-8"));

		} catch(Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static String getValueText(KeyValueEntry entry) {
		return getValueText(entry, true);
	}

	/**
	 * Only the first value counts: value "12.5", si "k" and unit "lx" give "12.5 klx", or "12.5"
	 * without the unit.
	 */
	public static String getValueText(KeyValueEntry entry, boolean include_unit) {
		List<Map> values = (List<Map>)entry.optionMap.get("values");
		return getValueTextFromMap(values, include_unit);
	}

	/**
	 * Gives si + unit of the first value, such as "klx", or "" when that value is blank.
	 */
	public static String getUnitText(KeyValueEntry entry) {
		List<Map> values = (List<Map>)entry.optionMap.get("values");
		return getUnitTextFromMap(values);
	}

	public static Bitmap getPictureBitmap(
			Bitmap picture,
			KeyValueEntry dragedEntry,
			boolean dragedViewCreated,
			List<KeyValueEntry> dataList,
			Paint[] greenPaints,
			Paint[] grayPaints,
			Paint[] redPaints,
			Paint[] disablePaints,
			String valueViewStatus,
			float paddingX,
			float paddingY) {

		// Passes a null option, which becomes "", so the dragging branch that reuses saved rects
		// is never taken.
		return getPictureBitmap(
				picture,
				dragedEntry,
				dragedViewCreated,
				dataList,
				greenPaints,
				grayPaints,
				redPaints,
				disablePaints,
				valueViewStatus,
				paddingX,
				paddingY,
				null);

	}

	/**
	 * Returns null for a null picture. Otherwise it returns a new bitmap with the picture and
	 * every positioned marker drawn on it, leaving the picture itself untouched. dataList must not
	 * be null.
	 */
	public static Bitmap getPictureBitmap(
			Bitmap picture,
			KeyValueEntry dragedEntry,
			boolean dragedViewCreated,
			List<KeyValueEntry> dataList,
			Paint[] greenPaints,
			Paint[] grayPaints,
			Paint[] redPaints,
			Paint[] disablePaints,
			String valueViewStatus,
			float paddingX,
			float paddingY,
			String pictureBitmapOption) {
		String pba = pictureBitmapOption == null ? "" : pictureBitmapOption;
		Bitmap bitmap = null;
		if(picture == null) return null;

		// RGB_565 has no alpha channel, so the result is always opaque.
		bitmap = Bitmap.createBitmap(picture.getWidth(), picture.getHeight(), Bitmap.Config.RGB_565);

		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		canvas.drawBitmap(picture, 0, 0, paint);

		int coordMarginX = 0;
		int coordMarginY = 0;
		// Each pass stores the rect it drew, or null when nothing was drawn, under
		// "$ValuePointRect<RectF>" in that entry.
		for(int i=0; i<dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
            Map coordMap = (Map)entry.optionMap.get("coordinate");
            if(coordMap == null) continue;
            // Coordinates are stored as strings and parsed with -1 as the fallback. An entry is
            // skipped only when both fail, so one with just x parsed is drawn at y = -1.
            coordMarginX = FenvaDorUtil.s2i((String)coordMap.get("x"), -1);
            coordMarginY = FenvaDorUtil.s2i((String)coordMap.get("y"), -1);
            if(coordMarginX == -1 && coordMarginY == -1) continue;
			String dir = (String) entry.optionMap.get("direction");
			if(!"l".equals(dir)) dir = "r";
			// Labels are 1-based list positions: the third entry shows "3", so reordering dataList
			// relabels the markers.
			String number = String.valueOf(i + 1);
            String value = getValueText(entry);
            // The value gets a leading space, such as " 12.5 lx", to separate it inside its box.
            if(value != null) value = " " + getValueText(entry);
            boolean hasValue = hasValue(entry);
            // Only entries with a value and model "manual" use paints[3] for the border; entries
            // without a value always pass false.
            boolean isManul = "manual".equals(entry.optionMap.get("model"));

            RectF rect = null;
    		// Checked entries are drawn with gray paints when they have a value and disabled
    		// paints when they don't. Unchecked entries use green and red instead.
    		if(DRAW_VALUE_TYPE_CHECKED.equals((String) entry.optionMap.get("draw_value_type"))) {
    			// While dragging, a checked entry is not redrawn, and its rect from the previous
    			// render is stored back unchanged.
    			if(pba.contains(PICTURE_BITMAP_OPTION_DRAGING)) {
    				// 保存済みの Rect を使用
    				rect = (RectF) entry.optionMap.get("$ValuePointRect<RectF>");
    			} else if(dragedEntry != null && dragedEntry.equals(entry)) {
    				// The dragged entry is drawn only once, when its view was just created. The
    				// flag is then cleared so the trailing block below skips it. If the flag is
    				// false, its stored rect becomes null.
    				if(dragedViewCreated) {
    					if(hasValue) {
    						rect = drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, grayPaints, valueViewStatus, paddingX, paddingY, isManul);
    					} else {
    						rect = drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, disablePaints, valueViewStatus, paddingX, paddingY, false);
    					}
    					dragedViewCreated = false;
    				}
    			} else {
    				rect = hasValue ?
    						drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, grayPaints, valueViewStatus, paddingX, paddingY, isManul) :
    						drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, disablePaints, valueViewStatus, paddingX, paddingY, false);
    			}
    		} else {

    			if(dragedEntry != null && dragedEntry.equals(entry)) {
    				if(dragedViewCreated) {
    					if(hasValue) {
    						rect = drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, grayPaints, valueViewStatus, paddingX, paddingY, isManul);
    					} else {
    						rect = drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, disablePaints, valueViewStatus, paddingX, paddingY, false);
    					}
    					dragedViewCreated = false;
    				}
    			} else {
    				rect = hasValue ?
    						drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, greenPaints, valueViewStatus, paddingX, paddingY, isManul) :
    						drawValuePoint(canvas, number, value, coordMarginX, coordMarginY, dir, redPaints, valueViewStatus, paddingX, paddingY, false);
    			}

    		}

    		// 描画した Rect を保存
    		entry.optionMap.put("$ValuePointRect<RectF>", rect);
		}

		// 末尾あるいはドラッグされている箇所
		if(dragedEntry != null && dragedViewCreated) {
			// Reached only when the dragged entry was not found in dataList, since a match clears
			// the flag. It is drawn red and numbered one past the list size: with 4 entries it
			// shows "5". Here the value has no leading space and the -1 coordinate check is not
			// applied.
			Map coordMap = (Map)dragedEntry.optionMap.get("coordinate");
			if(coordMap != null) {
				String value = getValueText(dragedEntry);
				coordMarginX = FenvaDorUtil.s2i((String)coordMap.get("x"), -1);
				coordMarginY = FenvaDorUtil.s2i((String)coordMap.get("y"), -1);
				String dir = (String) dragedEntry.optionMap.get("direction");
                if(!"l".equals(dir)) dir = "r";
				int s = dataList.size() + 1;

				drawValuePoint(canvas, String.valueOf(s), value, coordMarginX, coordMarginY, dir, redPaints, valueViewStatus, paddingX, paddingY, false);
			}
		}

		return bitmap;
	}

	// 表示モードによる表示切り替え。描画した領域を戻す
	// ペイントは paints[0] 文字, paints[1] 線, paints[2] 塗り, paints[3] 手入力時の線 とする
	public static RectF drawValuePoint(
			Canvas canvas,
			String number,
			String value,
			int coordMarginX,
			int coordMarginY,
			String direction,
			Paint[] paints,
			String displayMode,
			float paddingX,
			float paddingY,
			boolean isManul) {

        // A null canvas only measures. The returned rect covers the number box, the value box, or
        // both, and getPictureBitmap caches it as the marker's area.
        Paint.FontMetrics fm = paints[0].getFontMetrics();

        String number2 = number;
        // An empty number is replaced by two spaces, so the box still has width.
        if(FenvaDorUtil.isNullOrNone(number2)) number2 = "  ";
        float numberWidth = paints[0].measureText(number2);
        float left = coordMarginX;
        float right = left + numberWidth + (paddingX * 2);
        float top = coordMarginY;
        // fm.top is negative, so the height is the font's full top-to-bottom span plus twice
        // paddingY plus 2. With top -20, bottom 5 and padding 4, bottom = top + 35.
        float bottom = top - (fm.top - fm.bottom) + (paddingY * 2) + 2;

        // 左向きで原点にある場合は値の幅だけ右へずらす
        if(coordMarginX == 0 && coordMarginY == 0 && "l".equals(direction) && "number,value,unit".equals(displayMode)) {
        	// With value width 60 and padding 4, the number box starts at 68, and the value box
        	// below gets lx = 68 - 60 - 8 = 0, keeping it on the canvas.
        	coordMarginX = (int) (paints[0].measureText(value) + (paddingX * 2));
        	left = coordMarginX;
        	right = numberWidth + left + (paddingX * 2);
        	bottom = top - (fm.top - fm.bottom) + (paddingY * 2) + 2;
        }

        RectF numberRect = new RectF(
        		left, // left
		        top, // top
		        right, // right
		        bottom); // bottom

        // paints[2] is an optional fill; when it is null only the border and text are drawn.
        if(canvas != null && displayMode.contains("number")) {
        	if(paints[2] != null) {
        		canvas.drawRect(numberRect, paints[2]);
        	}
        	canvas.drawRect(numberRect, paints[isManul ? 3 : 1]);
        	// The baseline is set at top - fm.top + paddingY, so the glyphs' top sits paddingY
        	// below the box top.
        	canvas.drawText(number2, coordMarginX + paddingX, top - fm.top + paddingY, paints[0]);
        }

        // Only an exact match gets the two-box layout, so the order of the mode string matters.
        if("number,value,unit".equals(displayMode)) {
        	if("l".equals(direction)) {
        		// The value box ends exactly at coordMarginX (lx + lw + 2·padding), so it touches
        		// the number box's left edge, and the returned rect spans both boxes.
        		float lw = paints[0].measureText(value);
        		float lx = coordMarginX - lw - (paddingX * 2);
        		float lb = top - (fm.top - fm.bottom) + (paddingY * 2) + 2;
        		RectF labelRect = new RectF(
        				lx,
        				top,
        				lw + lx + (paddingX * 2),
        				lb);
        		if(canvas != null) {
        			if(paints[2] != null) {
        				canvas.drawRect(labelRect, paints[2]);
        			}
        			canvas.drawRect(labelRect, paints[isManul ? 3 : 1]);
        			canvas.drawText(value, lx + paddingX, top - fm.top + paddingY, paints[0]);
        		}
        		RectF validRect = new RectF(lx, top, right, bottom);
        		Log.v("HOGE", "rect : " + validRect + " : " + validRect.width());
        		return validRect;
        	}
        	// Facing right, the value box starts at the number box's right edge and runs for the
        	// value width plus both paddings.
        	float tr = paints[0].measureText(value) + right + (paddingX * 2);
        	float tb = top - (fm.top - fm.bottom) + (paddingY * 2) + 2;
        	RectF valueRect = new RectF(
        			right,
        			top,
        			tr,
        			tb);
        	if(canvas != null) {
        		if(paints[2] != null) {
        			canvas.drawRect(valueRect, paints[2]);
        		}
        		canvas.drawRect(valueRect, paints[isManul ? 3 : 1]);
        		canvas.drawText(value, right + paddingX, top - fm.top + paddingY, paints[0]);
        	}
        	RectF validRect = new RectF(left, top, tr, tb);
        	Log.v("HOGE", "rect : " + validRect + " : " + validRect.width());
        	return validRect;
        }

        // Only the value box is drawn. For a blank value the width falls back to the font height
        // plus 2, so an empty marker is still visible.
        if("value,unit".equals(displayMode)) {
        	float tw = paints[0].measureText(value);
        	if(FenvaDorUtil.isNullOrNone(value)) {
        		tw = fm.bottom - fm.top + 2;
        	}
        	float tx = coordMarginX;
        	float tr = tw + tx + (paddingX * 2);
        	float tb = top - (fm.top - fm.bottom) + (paddingY * 2) + 2;
        	RectF valueRect = new RectF(
        			tx,
        			top,
        			tr,
        			tb);
        	if(canvas != null) {
        		if(paints[2] != null) {
        			canvas.drawRect(valueRect, paints[2]);
        		}
        		canvas.drawRect(valueRect, paints[isManul ? 3 : 1]);
        		canvas.drawText(value, tx + paddingX, top - fm.top + paddingY, paints[0]);
        	}
        	return new RectF(left, top, tr, tb);
        }

		// Reached for "number" and any other mode, so only the number box's area is returned.
		return numberRect;
	}
	//----------------------------------------------------------------------

	public static File getPictureFile(Context ctx, MeasurementData data) {
		return getFile(ctx, data, "drawing_picture");
	}

	public static File getFigureFile(Context ctx, MeasurementData data) {
		return getFile(ctx, data, "drawing_figure");
	}

	/**
	 * Returns null when the name under key is blank, or when the resolved path is missing or is
	 * not a regular file.
	 */
	public static File getFile(Context ctx, MeasurementData data, String key) {
		String picture = (String)data.get(key);
		if(FenvaDorUtil.isNullOrNone(picture)) {
			return null;
		} else {
			File pictureFile = AppUtil.getDataContentFile(ctx, data, picture);
			return pictureFile != null && pictureFile.isFile() ? pictureFile : null;
		}
	}

	public static int getMeasureTextResourceId(String valueMode) {
		if(DRAWING_MODE_EDITOR_BY_MANUAL.equals(valueMode)) {
			return R.string.common_input;
		}
		return R.string.function_drawing_button_measure;
	}

	/**
	 * データリストを取得
	 */
	public static List<KeyValueEntry> getValuesEntryList(KeyValueEntry entry, boolean includeEmpty) {
		List<Map> coll = (List<Map>)entry.optionMap.get("values");
		if(coll == null) coll = new ArrayList();
		List<KeyValueEntry> result = new ArrayList<KeyValueEntry>();
		for(int i=0; i<coll.size(); i++) {
			Map map = coll.get(i);
			String _value = (String)map.get("value"); if(_value == null) _value = "";
			String _si = (String)map.get("si"); if(_si == null) _si = "";
			String _unit = (String)map.get("unit"); if(_unit == null) _unit = "";
			KeyValueEntry entry2 = _value.isEmpty() ?
					new KeyValueEntry(entry.key, "") :
					new KeyValueEntry(entry.key, _value + _si + _unit);
			entry2.optionMap.putAll(map);
			result.add(entry2);
		}
		if(result.size() == 0 && includeEmpty) {
			result.add(new KeyValueEntry(entry.key, ""));
		}
		return result;
	}

	/**
	 * Checks every value, not just the first, so an entry whose first value is blank but second is
	 * set counts as having a value while getValueText returns "".
	 */
	public static boolean hasValue(KeyValueEntry entry) {
		List<Map> coll = (List<Map>)entry.optionMap.get("values");
		if(coll == null) return false;
		for(int i=0; i< coll.size(); i++) {
			Map value = coll.get(i);
			String _value = (String)value.get("value");
			if(!FenvaDorUtil.isNullOrNone(_value)) return true;
		}
		return false;
	}

	/**
	 * Same rules as getValueTextFromMap, but it reads the fields from entries' optionMaps, such as
	 * those built by getValuesEntryList.
	 */
	public static String getValueTextFromEntry(List<KeyValueEntry> coll, boolean include_unit) {
		if(coll == null || coll.size() <= 0) return "";
		KeyValueEntry entry = coll.get(0);
		String _value = (String)entry.optionMap.get("value"); if(_value == null) _value = "";
		String _si = (String)entry.optionMap.get("si"); if(_si == null) _si = "";
		String _unit = (String)entry.optionMap.get("unit"); if(_unit == null) _unit = "";
		if(_value.isEmpty()) return "";
		if(include_unit) {
			String unit = _si + _unit;
			if(unit.isEmpty()) return _value;
			unit = _value + " " + unit;
			return unit;
		} else {
			return _value;
		}
	}

	public static String getValueTextFromMap(List<Map> coll, boolean include_unit) {
		if(coll == null || coll.size() <= 0) return "";
		Map entry = coll.get(0);
		String _value = (String)entry.get("value"); if(_value == null) _value = "";
		String _si = (String)entry.get("si"); if(_si == null) _si = "";
		String _unit = (String)entry.get("unit"); if(_unit == null) _unit = "";
		if(_value.isEmpty()) return "";
		if(include_unit) {
			String unit = _si + _unit;
			// With no si or unit, the bare value is returned, with no trailing space.
			if(unit.isEmpty()) return _value;
			unit = _value + " " + unit;
			return unit;
		} else {
			return _value;
		}
	}

	public static String getUnitTextFromMap(List<Map> coll) {
		if(coll == null || coll.size() <= 0) return "";
		Map entry = coll.get(0);
		String _value = (String)entry.get("value"); if(_value == null) _value = "";
		String _si = (String)entry.get("si"); if(_si == null) _si = "";
		String _unit = (String)entry.get("unit"); if(_unit == null) _unit = "";
		if(_value.isEmpty()) return "";
		return _si + _unit;
	}

	/**
	 * Text that getBigDecimal turns into null is accepted. Numbers outside 0..999999.00 are
	 * rejected, so "-1" fails, and so does a number ending in ".", such as "12.".
	 */
	public static boolean isValidMeasureValue(String text) {
		BigDecimal value = AppUtil.getBigDecimal(text, (BigDecimal) null);
		if(value == null) return true;
		// 範囲外の場合は入力不可
		if(value.compareTo(MIN_MEASURE_VALUE) < 0) return false;
		if(value.compareTo(MAX_MEASURE_VALUE) > 0) return false;
		// . で終端の文字列は許可しない
		if(text.endsWith(".")) return false;
		return true;
	}

	/**
	 * Estimates a marker's width with a bold paint at the given size, padding used on both sides
	 * of each box.
	 */
	public static float getRectWidth(float size, float padding) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size);
        return getRectWidth(paint, padding);
	}

	private static float getRectWidth(Paint paint, float padding) {
        // Samples a two-digit number box and a value box with text "99999 MMM", and returns the
        // two widths added.
        float w1 = paint.measureText("99") + (padding * 2);
        float w2 = paint.measureText("99999 MMM") + (padding * 2);
        return w1 + w2;
	}

	public static Bitmap getBitmap(View v) {
        // The view must already have a non-zero width and height, or createBitmap throws. It is
        // laid out to its LayoutParams size and drawn over white.
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
           v.layout(0, 0, v.getLayoutParams().width, v.getLayoutParams().height);
           v.draw(canvas);
           return bmp;
	}

	// 長辺をピクセル数 / 倍率 で十分となるフォントサイズを割り出す。
	public static float getFontSize(Bitmap bitmap, int scale, float mm) {
		if(bitmap == null) return DRAWING_TEXT_FONT_MEDIUM_SIZE;

		float textSize = DRAWING_TEXT_FONT_MEDIUM_SIZE;
		int approximateTextWidth = (int) getRectWidth(DRAWING_TEXT_FONT_MEDIUM_SIZE, mm);

		int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
		int textSize2 = size / scale; // 文字幅が画像幅の100 / scale%を占める
		Log.v("HOGE", "getFontSize : " + approximateTextWidth + ", " + size + ", " + textSize2);
		// Shrinks until the estimate fits the target, stopping at DRAWING_TEXT_FONT_MIN_SIZE.
		if(textSize2 < approximateTextWidth) {
			while(textSize2 < approximateTextWidth) {
				textSize = textSize - 1f;
				if(textSize < DRAWING_TEXT_FONT_MIN_SIZE) {
					textSize = DRAWING_TEXT_FONT_MIN_SIZE;
					break;
				}
				approximateTextWidth = (int) getRectWidth(textSize, mm);
				Log.v("HOGE", "rectWidth : "+ approximateTextWidth + " : " + textSize);
			}
		} else if(textSize2 >= approximateTextWidth) {
			// Grows until the estimate first exceeds the target, then steps back 1 to the last
			// size that fitted. Hitting the 100 cap also steps back, so it returns 99.
			while(textSize2 >= approximateTextWidth) {
				textSize = textSize + 1f;
				if(textSize > 100f) {
					textSize = 100f;
					break;
				}
				approximateTextWidth = (int) getRectWidth(textSize, mm);
				Log.v("HOGE", "rectWidth : "+ approximateTextWidth + " : " + textSize);
			}
			textSize = textSize - 1f;
		}
		return textSize;
	}

	/**
	 * True only for a non-empty list where every map has model "FT3425" and all share one serial;
	 * a null serial counts as a serial too.
	 */
	public static boolean isLuxMode(List<Map> dataList) {
		int length = dataList.size();
		if(length == 0) return false;
		List<String> list = new ArrayList<String>();
		for(int i=0; i<length; i++) {
			Map data = dataList.get(i);
			if(!"FT3425".equals((String)data.get("model"))) return false;
			String serial = (String)data.get("serial");
			if(!list.contains(serial)) list.add(serial);
			// 複数のシリアルが存在した場合は対象外
			if(list.size() > 1) return false;
		}
		return true;
	}

	// version が VERSION 以上の時のみ true を戻す
	public static boolean isHigherVersion(String version) {
		// "1.01" and "1.010" both pass, and "1.0" fails.
		return AppUtil.getBigDecimal(version).compareTo(VERSION) >= 0;
	}

	/**
	 * Reloads the record by id as a fresh copy, clears its id and sets type "drawing" with a new
	 * folder. It maps the old JSON to the drawing layout, copies the images and writes
	 * drawing.json. It returns the new record, or null on any failure or a false write.
	 */
	public static MeasurementData lux2drawing(Context ctx, MeasurementData data0) {
		MeasurementData data = null;
		try {
			data = AppUtil.getMeasurementData(ctx, data0.getMeasurementId());
			data.clearMeasurementId();
			data.set("type", "drawing");
			data.initData();
			data.set("folder", UUID.randomUUID().toString());

			File dataFile = AppUtil.getTargetContentFile(ctx, data0);

			String json = new String(FenvaDorUtil.getFileByteArray(dataFile), "UTF-8");
			Map map = (AppUtil.json2map(new JSONObject(json)));

			Map data2 = new HashMap();
			data2.put("measurer", map.get("measurer"));
			data2.put("witness", map.get("witness"));
			data2.put("picture", map.get("picture"));
			data2.put("figure", map.get("figure"));
			// The lux "value,unit" mode becomes the two-box drawing mode, and every other mode
			// becomes number-only.
			if("value,unit".equals(map.get("mode"))) {
				data2.put("display", "number,value,unit");
			} else {
				data2.put("display", "number");
			}
			data2.put("deployable_cnt", map.get("deployable_cnt"));
			data2.put("continuity", map.get("continuity"));
			// Dark is always off. Lux-only fields are kept under "extra_temp" with a "lux_"
			// prefix.
			data2.put("dark", "off");

			Map extraTempMap = new HashMap();
			extraTempMap.put("lux_ver", map.get("ver"));
			extraTempMap.put("lux_maker", map.get("maker"));
			extraTempMap.put("lux_size", map.get("size"));
			extraTempMap.put("lux_manualunit", map.get("manualunit"));
			data2.put("extra_temp", extraTempMap);

			data2.put("place", data0.getTitle());
			data2.put("temp_id", "");

			// These fields are tab-separated, and only the first element of each goes to every
			// point.
			String[] instrument_array = FenvaDorUtil.getStrings(FenvaDorUtil.replaceIfTxt((String)data0.get("instrument"), null, "").trim(), "\t");
			String[] model_array = FenvaDorUtil.getStrings(FenvaDorUtil.replaceIfTxt((String)data0.get("model"), null, "").trim(), "\t");
			String[] serial_array = FenvaDorUtil.getStrings(FenvaDorUtil.replaceIfTxt((String)data0.get("serial"), null, "").trim(), "\t");

			List dataList = new ArrayList();
			List mapList = (List)map.get("data");
			if(mapList == null) mapList = new ArrayList();
			for(int i=0; i<mapList.size(); i++) {
				Map dataMap = (Map)mapList.get(i);
				Map data3 = new HashMap();
				data3.put("measuretime", dataMap.get("measuretime"));
				data3.put("coordinate", dataMap.get("coordinate"));
				// Points get a blank data_id and face right.
				data3.put("data_id", "");
				data3.put("model", model_array[0]);
				data3.put("serial", serial_array[0]);
				data3.put("instrument", instrument_array[0]);
				data3.put("rf_strength", "");
				data3.put("battery_level", "");
				data3.put("bg_color", "");
				data3.put("segment", "");
				data3.put("direction", "r");
				data3.put("comment", dataMap.get("comment"));
				List dataMapList = new ArrayList();
				Map valueMap = new HashMap();
				// Each lux point becomes a single value with id 0. Its "range" is carried in
				// status2, and si is left empty.
				valueMap.put("id", 0);
				valueMap.put("value", dataMap.get("value"));
				valueMap.put("si", "");
				valueMap.put("unit", dataMap.get("unit"));
				valueMap.put("function", "");
				valueMap.put("mode", "");
				valueMap.put("status1", "");
				valueMap.put("status2", dataMap.get("range"));
				valueMap.put("extra_values", new HashMap());
				dataMapList.add(valueMap);
				data3.put("values", dataMapList);
				dataList.add(data3);
			}
			data2.put("data", dataList);

			for(int i=0; i<KEYS.length; i++) {
				String key = KEYS[i];
				// Values must be String or null; anything else throws and the method returns null.
				// The source record also gets the keys, because getPictureFile and getFigureFile
				// below read drawing_picture and drawing_figure from it.
				data0.put("drawing_" + key, (String)data2.get(key));
				data.put("drawing_" + key, (String)data2.get(key));
			}

			File destPictureFile = DrawingUtil.getPictureFile(ctx, data0);
			File destFigureFile = DrawingUtil.getFigureFile(ctx, data0);

			String folder = (String)data.get("folder");
			File addedFolder = new File(AppUtil.getDataSavePath(ctx, folder));
			addedFolder.mkdirs();
			String picture = FenvaDorUtil.replaceIfTxt((String)map.get("picture"), null, "");
			String figure = FenvaDorUtil.replaceIfTxt((String)map.get("figure"), null, "");
			// Both copies keep the file names from the lux JSON. A copy is made only when getFile
			// found the source file.
			File pictureFile = new File(addedFolder, picture);
			File figureFile = new File(addedFolder, figure);

			Log.v("HOGE", "destPictureFile=" + destPictureFile);
			Log.v("HOGE", "pictureFile=" + pictureFile);

			if(destPictureFile != null) FileUtils.copyFile(destPictureFile, pictureFile);
			if(destFigureFile != null) FileUtils.copyFile(destFigureFile, figureFile);

			Log.v("HOGE", "figureFile : " + figureFile.exists() + " : " + figureFile);
			Log.v("HOGE", "pictureFile : " + pictureFile.exists() + " : " + pictureFile);

			// The new JSON always goes to drawing.json in the new folder, not to the source's
			// content file.
			File dataFile2 = new File(AppUtil.getDataSavePath(ctx, folder), "drawing.json");
			if(debug > 2) Log.v("HOGE", "drawingDataMap = " + AppUtil.map2json2text(data2));
            return FenvaDorUtil.writeFile(dataFile2, AppUtil.map2json2text(data2).getBytes("UTF-8")) ? data : null;

		} catch(Exception e) {
			if(debug > 0) e.printStackTrace();
		}
		return null;
	}

	/**
	 * Takes an undo snapshot: an HISTORY_TYPE_ADJUST entry stamped with the current time, holding
	 * one copy per entry with its key, value and coordinate fields such as "x" and "y". Every
	 * entry needs a coordinate map.
	 */
	public static KeyValueEntry getCoordinateEntry(List<KeyValueEntry> list) {
		KeyValueEntry entry = new KeyValueEntry(HISTORY_TYPE_ADJUST, String.valueOf(System.currentTimeMillis()));
		List<KeyValueEntry> oldList = new ArrayList<KeyValueEntry>();
		for(int i=0; i<list.size(); i++) {
			KeyValueEntry entry2 = list.get(i);
			Map coordinate = (Map)entry2.optionMap.get("coordinate");
			KeyValueEntry entry3 = new KeyValueEntry(entry2.key, entry2.value);
			entry3.optionMap.putAll(coordinate);
			oldList.add(entry3);
		}
		entry.optionMap.put(HISTORY_TYPE_ADJUST, oldList);
		return entry;
	}

	public static boolean isAutoSaveAction(String action) {
		// The commas make the match exact: "init" gives false, while "initial", "" and null give
		// true.
		return !(",init,").contains("," + action + ",");
	}
}
