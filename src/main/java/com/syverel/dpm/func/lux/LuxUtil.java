/*
 * Saves a measurement record and draws its numbered point labels onto a picture. saveData writes
 * the scaled bitmap as a figure image in the record's folder, then writes the record and its
 * entries as JSON. getPictureBitmap copies the base picture and calls drawValuePoint for each
 * placed entry, using getValueText for the label. It also stores each label's rectangle back into
 * that entry's optionMap. getFontSize uses getRectWidth to pick a label size so that all points
 * fit across the picture, and isValidMeasureValue checks typed values against the MIN/MAX
 * constants.
 */
package com.syverel.dpm.func.lux;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;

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
import java.util.TimeZone;
import java.util.UUID;

public class LuxUtil {
    
    /**
     * Verbose logging in saveData runs only while this is above 2, so at 3 all of it is on.
     */
    private static int debug = 3;
    
    public static final String LUX_VERSION = "1.00";
    
    // 測定モード：【手動】で計測
    public static final String LUX_MEASUREMENT_MODE_MANUAL = "LUX_MEASUREMENT_MODE_MANUAL";
    
    // 測定モード：【エディター】で測定結果を表示
    public static final String LUX_MEASUREMENT_MODE_EDITOR = "LUX_MEASUREMENT_MODE_EDITOR";
    
    // 測定モード：【ビューアー】で測定結果を表示
    public static final String LUX_MEASUREMENT_MODE_VIEWER = "LUX_MEASUREMENT_MODE_VIEWER";

    // パラメーター：データ出力形式
    public static final String LUX_DATA_FORMAT = "LUX_DATA_FORMAT";
    
    public static final String LUX_TAB_TAG_PICTURE = "f0";
    public static final String LUX_TAB_TAG_DATA = "f1";
    
    public static final float LUX_TEXT_FONT_MIN_SIZE = (float) 10;
    public static final float LUX_TEXT_FONT_MEDIUM_SIZE = (float) 15;
    
    public static final float LUX_PICTURE_COORDINATE_MARGIN = (float) 20;
    
    public static final int LUX_DEPLOYABLE_COUNT_MIN = 5;
    public static final int LUX_DEPLOYABLE_COUNT_MAX = 35;
    public static final int LUX_DEPLOYABLE_COUNT_THRESHOLD_LARGE = 9;
    public static final int LUX_DEPLOYABLE_COUNT_THRESHOLD_MIDDLE = 12;
    public static final int LUX_DEPLOYABLE_COUNT_THRESHOLD_SMALL = 15;
    
    // 写真の最大幅
    public static final int MAX_PICTURE_WIDTH = 3072;

    public static final int LUX_DATA_MAX_COUNT = 1000;
    
    /**
     * Returns true only when the figure image (if there is a bitmap) compressed and the JSON write
     * succeeded; any exception gives false. Being static synchronized, two saves never run at
     * once.
     */
    public static synchronized boolean saveData(Context context, MeasurementData memoData, List<KeyValueEntry> dataList, Bitmap scaled, Map extra){
        try{
            File json = null;

            String folder = (String) memoData.get("folder");
            // A missing folder gets a random UUID that is stored back into memoData, so later
            // saves of the same record reuse it.
            if(FenvaDorUtil.isNullOrNone(folder)){
                folder = UUID.randomUUID().toString();
                memoData.put("folder", folder);
            }
            
            // With no bitmap, both file names are cleared, so the JSON then records neither a
            // picture nor a figure.
            if(scaled == null){
                memoData.put("lux_picture", "");
                memoData.put("lux_figure", "");
            } else {
                String pic = (String) memoData.get("lux_picture");
                String fig = (String) memoData.get("lux_figure");
                // The figure name follows the picture's extension: "photo.PNG" gives "figure.png",
                // and anything else gives "figure.jpg".
                if(FenvaDorUtil.isNullOrNone(fig)){
                    fig = pic.toLowerCase().endsWith(".png") ? "figure.png" : "figure.jpg";
                    memoData.put("lux_figure", fig);
                }
                // The format is taken from the figure name, so the file contents match its suffix.
                Bitmap.CompressFormat format = fig.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;

                File dir = new File(AppUtil.getDataSavePath(context, folder));
                // The result of mkdirs is ignored; if the folder cannot be made, FileOutputStream
                // throws and the method returns false.
                dir.mkdirs();

                File figureFile = new File(dir, fig);
                try {
                    if(debug>2) Log.v("HOGE", "figureFile : " + figureFile);
                    FileOutputStream out = new FileOutputStream(figureFile);
                    boolean resultFlag = scaled.compress(format, 100, out);
                    if(debug>2) Log.v("HOGE", "scaled.saved=" + resultFlag);
                    out.flush();
                    out.close();
                    // A failed compress returns before the JSON is written, so the JSON on disk is
                    // left as it was.
                    if(!resultFlag) return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            
            
            Map data = new HashMap();
            // The "lux_" keys in memoData are written under unprefixed keys in the JSON.
            data.put("maker", FenvaDorUtil.replaceIfTxt((String) memoData.get("lux_maker"), null, ""));
            data.put("measurer", FenvaDorUtil.replaceIfTxt((String) memoData.get("lux_measurer"), null, ""));
            data.put("witness", FenvaDorUtil.replaceIfTxt((String) memoData.get("lux_witness"), null, ""));
            data.put("picture", FenvaDorUtil.replaceIfTxt((String) memoData.get("lux_picture"), null, ""));
            data.put("figure", FenvaDorUtil.replaceIfTxt((String) memoData.get("lux_figure"), null, ""));
            
            // Extra entries go in after the five fields, so an extra key with the same name
            // replaces that field.
            if(extra != null) data.putAll(extra);

            if(debug>2) Log.v("HOGE", "data : " + data);

            List list = new ArrayList();
            
            int itemCount = dataList.size();
            // Each entry becomes one map, in list order; the coordinate map is copied as is, and
            // getPictureBitmap reads its "x" and "y" strings.
            for(int idx=0; idx<itemCount; idx++){
                KeyValueEntry dataItem = dataList.get(idx);

                Map item = new HashMap();
                item.put("measuretime", FenvaDorUtil.replaceIfTxt((String) dataItem.optionMap.get("measuretime"), null, ""));
                item.put("value", FenvaDorUtil.replaceIfTxt((String) dataItem.optionMap.get("value"), null, ""));
                item.put("unit", FenvaDorUtil.replaceIfTxt((String) dataItem.optionMap.get("unit"), null, ""));
                item.put("coordinate", dataItem.optionMap.get("coordinate"));
                item.put("range", FenvaDorUtil.replaceIfTxt((String) dataItem.optionMap.get("range"), null, ""));
                item.put("comment", FenvaDorUtil.replaceIfTxt((String) dataItem.optionMap.get("comment"), null, ""));
                list.add(item);
            }

            data.put("data", list);
            if(debug>2) Log.v("HOGE", "list : " + list);
            
            json = AppUtil.getTargetContentFile(context, memoData);

            // When AppUtil has no target file for this record, the JSON goes to lux.json in the
            // record's folder.
            if(json == null){
                File dir = new File(AppUtil.getDataSavePath(context, folder));
                json = new File(dir, "lux.json");
            }

            return FenvaDorUtil.writeFile(json, AppUtil.map2json2text(data).getBytes("UTF-8"));
        } catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }
    
    public static boolean hasValue(KeyValueEntry itemEntry){
        String value = (String)itemEntry.optionMap.get("value");
        
        return !FenvaDorUtil.isNullOrNone(value);
    }
    
    /**
     * Joins value and unit with a space, adding the unit only when there is a value: "350" and
     * "lx" give "350 lx". A null value gives "".
     */
    public static String getValueText(KeyValueEntry itemEntry){
        String value = (String)itemEntry.optionMap.get("value");
        if(value == null) value = "";
        
        if(!FenvaDorUtil.isNullOrNone(value)){
            String unit = (String)itemEntry.optionMap.get("unit");

            value += !FenvaDorUtil.isNullOrNone(unit) ? (" " + unit) : "";
        }
        
        return value.trim();
    }

    
    /**
     * Returns null when baseBitmap is null. Otherwise it copies the base into a new RGB_565
     * bitmap, which keeps no alpha, and labels each entry that has a coordinate with its 1-based
     * list position. The selected entry is drawn with the value paints only while
     * currentSelectEntry is true. If the selected entry is not in dataList, it is drawn after the
     * loop instead.
     */
    public static Bitmap getPictureBitmap(Bitmap baseBitmap, KeyValueEntry selectedItemEntry, boolean currentSelectEntry, List<KeyValueEntry> dataList, 
                         Paint[] textPaints, Paint[] valuePaints, Paint[] textPaints2, Paint[] valuePaints2, boolean hasUnitCol, 
                         float pointNumberMargin, float pointValueMargin){
        Bitmap drawnBitmap = null;
        
        if(baseBitmap != null){
            Bitmap.Config bitmapConfig = Bitmap.Config.RGB_565;

            drawnBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), bitmapConfig);

            Canvas canvas = new Canvas(drawnBitmap);
            canvas.drawBitmap(baseBitmap, (float) 0, (float) 0, new Paint());
            
            for(int idx=0; idx<dataList.size(); idx++){
                KeyValueEntry itemEntry = dataList.get(idx);

                Map coord = (Map) itemEntry.optionMap.get("coordinate");
                if(coord != null){
                    int x = FenvaDorUtil.s2i((String) coord.get("x"), -1);
                    int y = FenvaDorUtil.s2i((String) coord.get("y"), -1);
                    // A point is skipped only when both x and y fall back to -1; a single parsable
                    // axis still draws.
                    if(x != -1 || y != -1){
                        String countStr = String.valueOf(idx+1);

                        String valueText = LuxUtil.getValueText(itemEntry);
                        if(valueText != null) valueText = " " + LuxUtil.getValueText(itemEntry);

                        RectF rectF = null;

                        // When currentSelectEntry is false, the selected entry in the list gets no
                        // label, and its stored rectangle becomes null.
                        if(selectedItemEntry != null && selectedItemEntry.equals(itemEntry)){

                            if(currentSelectEntry == true){

                                if(FenvaDorUtil.isNullOrNone(valueText)){
                                    rectF = drawValuePoint(canvas, countStr, valueText, x, y, valuePaints2, hasUnitCol, pointNumberMargin, pointValueMargin);
                                } else {
                                    rectF = drawValuePoint(canvas, countStr, valueText, x, y, valuePaints, hasUnitCol, pointNumberMargin, pointValueMargin);
                                }

                                // Clearing the flag marks the selected entry as drawn, so the
                                // block after the loop does not draw it a second time.
                                currentSelectEntry = false;
                            }

                        } else {
                            if(FenvaDorUtil.isNullOrNone(valueText)){
                                rectF = drawValuePoint(canvas, countStr, valueText, x, y, textPaints2, hasUnitCol, pointNumberMargin, pointValueMargin);
                            } else {
                                rectF = drawValuePoint(canvas, countStr, valueText, x, y, textPaints, hasUnitCol, pointNumberMargin, pointValueMargin);
                            }
                        }

                        // This is rewritten on every render, with null when nothing was drawn, so
                        // it always matches the latest layout.
                        itemEntry.optionMap.put("$ValuePointRect<RectF>", rectF);
                    }
                }
                
            }

            // A selected entry not found in the list is numbered one past the list size (for
            // example 6 for five entries) and shows its raw value field.
            if( selectedItemEntry != null && currentSelectEntry == true ){
                Map coord = (Map) selectedItemEntry.optionMap.get("coordinate");
                if(coord != null){
                    int x = FenvaDorUtil.s2i((String) coord.get("x"), -1);
                    int y = FenvaDorUtil.s2i((String) coord.get("y"), -1);
                    drawValuePoint(canvas, String.valueOf(dataList.size()+1), selectedItemEntry.value, x, y, textPaints2, hasUnitCol, pointNumberMargin, pointValueMargin);
                }
            }
        }
        
        return drawnBitmap;
    }
    
    /**
     * paints[0] draws the text, paints[1] each box, and paints[2], when not null, is drawn first
     * beneath paints[1]. The number box starts at (x, y); its height is the font's bottom minus
     * top, plus 2*pointValueMargin, plus 2. With top -14, bottom 4 and a margin of 3, that is
     * 18+6+2=26. A null canvas only measures. The returned rectangle covers the number box, plus
     * the value box when hasUnitCol is true.
     */
    public static RectF drawValuePoint(Canvas canvas, String pointNumber, String pointValue, int x, int y, Paint[] paints, boolean hasUnitCol, float pointNumberMargin, float pointValueMargin){
        Paint.FontMetrics fontMetrics = paints[0].getFontMetrics();

        // An empty number is drawn as two spaces, so the box keeps a width.
        String numberText = FenvaDorUtil.isNullOrNone(pointNumber) ? "  " : pointNumber;
        float numberWidth = paints[0].measureText(numberText);
        float leftWidth = x + numberWidth + pointNumberMargin*2;
        
        RectF rectNumber = new RectF(x, y, leftWidth, y - (fontMetrics.top-fontMetrics.bottom) + pointValueMargin*2 + 2);

        if(canvas != null){
            if(paints[2] != null) {
                canvas.drawRect(rectNumber, paints[2]);
            }
            canvas.drawRect(rectNumber, paints[1]);
            // A baseline of y - top + pointValueMargin puts the glyph tops pointValueMargin below
            // the box's top edge.
            canvas.drawText(numberText, rectNumber.left + pointNumberMargin, y - fontMetrics.top + pointValueMargin, paints[0]);
        }
        
        if(hasUnitCol == false) return rectNumber;
        
        float valueWidth = paints[0].measureText(pointValue);
        leftWidth = rectNumber.right + valueWidth + pointNumberMargin*2;
        // The value box butts against the number box on the right and has the same top and bottom.
        RectF rectValue = new RectF(rectNumber.right, rectNumber.top, leftWidth, rectNumber.bottom);

        if(canvas != null){
            if(paints[2] != null) {
                canvas.drawRect(rectValue, paints[2]);
            }
            canvas.drawRect(rectValue, paints[1]);
            canvas.drawText(pointValue, rectValue.left + pointNumberMargin, y - fontMetrics.top + pointValueMargin, paints[0]);
        }
        
        return new RectF(rectNumber.left, rectNumber.top, rectValue.right, rectValue.bottom);
    }
    
    public static File getPictureFile(Context context, MeasurementData memoData){
        return getFile(context, memoData, "lux_picture");
    }

    public static File getFigureFile(Context context, MeasurementData memoData){
        return getFile(context, memoData, "lux_figure");
    }
    
    /**
     * Resolves the file name stored under tag through AppUtil and returns it only if it exists as
     * a regular file; otherwise null.
     */
    public static File getFile(Context context, MeasurementData memoData, String tag){
        String fileName = (String) memoData.get(tag);
        
        if(FenvaDorUtil.isNullOrNone(fileName)) return null;
        
        File pic = AppUtil.getDataContentFile(context, memoData, fileName);
        if(pic != null && pic.isFile()){
            return pic;
        }
        
        return null;
    }
    
    // 米国のタイムゾーンかどうかで判定する
    public static boolean isFcAvailable(){
        // The ID is lower-cased before matching, and any "America/" zone counts, including ones
        // outside the US such as "America/Sao_Paulo".
        String timezone = String.valueOf(TimeZone.getDefault().getID()).trim().toLowerCase();
        
        return (    timezone.startsWith("america/") || timezone.startsWith("us/") 
                 || timezone.startsWith("pacific/honolulu") || timezone.startsWith("pacific/johnston")
               );
    }

    /**
     * Manual mode gets the common input label, and every other mode, null included, gets the
     * measure button label.
     */
    public static int getMeasureTextResourceId(String measureMode){
        if(LUX_MEASUREMENT_MODE_MANUAL.equals(measureMode)){
            return R.string.common_input;
        }
        
        return R.string.function_lux_button_measure;
    }
    
    // 測定値が確定可能か否かを判定する
    public static boolean isValidMeasureValue(String measureValueStr){

        // Text that AppUtil cannot turn into a number (it returns null here) is accepted.
        BigDecimal measureValue = AppUtil.getBigDecimal(measureValueStr, (BigDecimal) null);
        if( measureValue == null ) return true;

        if(measureValue.compareTo(MIN_MEASURE_VALUE) < 0){
            return false;
        }

        if(measureValue.compareTo(MAX_MEASURE_VALUE) > 0){
            return false;
        }
        
        // A string ending in "." is rejected even when its number lies in 0 to 999999.00
        // inclusive, so "12." fails while "12" passes.
        if(measureValueStr.endsWith(".")){
            return false;
        }

        return true;
    }
    
    public static final String MAX_MEASURE_VALUE_TEXT = "999999.00";
    public static final BigDecimal MAX_MEASURE_VALUE = new BigDecimal(MAX_MEASURE_VALUE_TEXT);
    
    public static final String MIN_MEASURE_VALUE_TEXT = "0";
    public static final BigDecimal MIN_MEASURE_VALUE = new BigDecimal(MIN_MEASURE_VALUE_TEXT);
    
    // 指定のフォントで数値と単位のカラムの幅を計算
    public static float getRectWidth(float fontSize, float margin){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(fontSize);
        
        // The paint is bold and anti-aliased to match how labels are measured.
        return getRectWidth(paint, margin);
    }
    
    private static float getRectWidth(Paint paint, float margin){
        float maxWidth = 0;
        
        // "99" stands for the widest point number and "99999 MMM" for the widest value with its
        // unit, each padded by a margin on both sides; their sum is one label's width.
        float pointNumberWidth = paint.measureText("99");
        pointNumberWidth += margin*2;

        float pointValueWidth = paint.measureText("99999 MMM");
        pointValueWidth += margin*2;
        
        maxWidth = pointNumberWidth + pointValueWidth;
        
        return maxWidth;
    }
    
    // 1点あたりの幅に収まるフォントサイズを求める
    public static float getFontSize(Bitmap picture, int pointCount, float margin){
        float fontSize = LUX_TEXT_FONT_MEDIUM_SIZE;
        if(picture == null) return fontSize;

        int rectWidth = (int) getRectWidth(fontSize, margin);
        int pictureWidth = Math.max(picture.getWidth(), picture.getHeight());
        int averageWidth = pictureWidth / pointCount;
        Log.v("HOGE", "getFontSize : " + rectWidth + ", " + pictureWidth + ", " + averageWidth);
        
        if( averageWidth < rectWidth ){
            while(averageWidth < rectWidth){
                fontSize--;
                if(fontSize < LuxUtil.LUX_TEXT_FONT_MIN_SIZE){
                    fontSize = LuxUtil.LUX_TEXT_FONT_MIN_SIZE;
                    break;
                }
                
                rectWidth = (int) getRectWidth(fontSize, margin);
                
                Log.v("HOGE", "rectWidth : " + rectWidth + " : " + fontSize);
            }
        } else if( averageWidth >= rectWidth ){
            // Otherwise the size grows by 1 until the label no longer fits or reaches 100. With a
            // 3000 px side and 10 points, it grows until a label exceeds 300 px, then steps back
            // one size to the last that fit.
            while( averageWidth >= rectWidth ){
                fontSize++;
                if(fontSize > 100){
                    fontSize = 100;
                    break;
                }

                rectWidth = (int) getRectWidth(fontSize, margin);
                
                Log.v("HOGE", "rectWidth : " + rectWidth + " : " + fontSize);
            }
            
            fontSize--;
        }
        
        return fontSize;
    }
}
