/*
 * Shows one saved lux measurement: it loads the measurement's data points and picture, builds four
 * three-paint palettes and a font size from the stored settings, and hosts a two-page ViewPager2
 * with the picture fragment on page 0 (tag "f0") and the data list fragment on page 1 (tag "f1").
 * The fragments call back into it through getPictureBitmap, drawValuePoint, getDataList and
 * getValueListAdapter, so initView must run before they draw. Dialog and list results come back
 * through taskCompleted, which edits the measurement comment or a point comment, or jumps to the
 * picture page with a chosen entry. Saving captures the pager as a JPEG in a new UUID-named
 * folder, inserts a new measurement row and opens the data list.
 */
package com.syverel.dpm.func.lux;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorImageUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.DataViewerActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.func.drawing.DrawingActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LuxViewerActivity extends DataViewerActivity
{
	/**
	 * Log gate: messages are written when debug is above 0, 1 or 2, so the value 3 enables every
	 * level.
	 */
	private int debug = 3;
	
	/**
	 * Data points in display order; refreshDataList renumbers their keys and getValueIndex scans
	 * their isSelected flags. The list adapter is built on this same list object.
	 */
	protected List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
	protected LuxDataListAdapter valueListAdapter = null;
	/**
	 * Set on every TASK_MODE_LIST_ITEM_SELECTED result and read later when the point-comment
	 * dialog returns with URI "lux_data_comment".
	 */
	protected KeyValueEntry lastSelectedEntry = null;
	
    protected ImageView deviceSignalStrengthImageView = null;
    protected TextView deviceTitleTextView = null;
    protected ImageView deviceBatteryStrengthImageView = null;

    protected Menu mMenu = null;
    protected TextView measureTextView = null;
    protected EditText dataCommentEditText = null;

    /**
     * Set from lux_mode in initView, flipped by the menu item, and passed to LuxUtil as both the
     * draw flag and the hasUnitCol flag.
     */
    protected boolean isValueDraw = true;
    protected String manualunit = "lx";

	/**
	 * Decoded as a mutable bitmap in initView; stays null when the measurement has no picture
	 * file.
	 */
	protected Bitmap pictureBitmap = null;
    protected float pictureWidth = 0;
    protected float pictureHeight = 0;
	/**
	 * Placeholder only; initView always replaces it from the stored count or the lux_size mapping.
	 */
	protected int deployableCount = 35;
	
	protected float fontSize = 15;
	protected float textMarginWidth = 4.0f;
	protected float textMarginHeight = 4.0f;
	
	/**
	 * Each palette holds three paints: [0] bold text with the font size, [1] a 5 px outline, [2] a
	 * fill. The slots stay null until initView calls initPaint on each array.
	 */
	protected Paint[] valuePaint = new Paint[3];
	protected Paint[] valueEditPaint = new Paint[3];
	protected Paint[] noValuePaint = new Paint[3];
	protected Paint[] noValueEditPaint = new Paint[3];

	
	/**
	 * Index of the selected KeyValueEntry, or -1
	 */
	public int getValueIndex()
	{
		// Linear scan, so if several entries are flagged the lowest index wins.
		for(int i=0; i<dataList.size(); i++) {
			if (dataList.get(i).isSelected) {
				return i;
			}
		}
		
		return -1;
	}
	
	public Bitmap getPictureBitmap(KeyValueEntry keyValueEntry, boolean isEditMode)
	{
		if (debug>2) Log.v("HOGE", "getPictureBitmap("+keyValueEntry+", "+isEditMode+") : dataList="+dataList);
		
		// Hands the source picture, the selected entry, all four palettes and the shared margins
		// to LuxUtil, which builds the rendered bitmap.
		return LuxUtil.getPictureBitmap(
			pictureBitmap,
			keyValueEntry,
			isEditMode,
			dataList,
			valuePaint,
			valueEditPaint,
			noValuePaint,
			noValueEditPaint,
			isValueDraw,
			textMarginWidth,
			textMarginHeight
		);
	}
	
	public RectF drawValuePoint(Canvas canvas, String pointNumber, String pointValue, int x, int y)
	{
		// A point with no point value (null or none) is drawn with the no-value palette. Both
		// branches use the edit palettes.
		if (FenvaDorUtil.isNullOrNone(pointValue)) {
			return drawValuePoint(canvas, pointNumber, pointValue, x, y, noValueEditPaint);
		}
		else {
			return drawValuePoint(canvas, pointNumber, pointValue, x, y, valueEditPaint);
		}
	}
	
	/**
	 * Chooses the palette the same way as the overload above, but the caller passes hasUnitCol
	 * directly instead of using isValueDraw.
	 */
	public RectF drawValuePoint(Canvas canvas, String pointNumber, String pointValue, int x, int y, boolean hasUnitCol)
	{
		if (FenvaDorUtil.isNullOrNone(pointValue)) {
			return LuxUtil.drawValuePoint(canvas, pointNumber, pointValue, x, y, noValueEditPaint, hasUnitCol, textMarginWidth, textMarginHeight);
		}
		else {
			return LuxUtil.drawValuePoint(canvas, pointNumber, pointValue, x, y, valueEditPaint, hasUnitCol, textMarginWidth, textMarginHeight);
		}
	}
	
	/**
	 * The hasUnitCol flag passed on here is isValueDraw.
	 */
	public RectF drawValuePoint(Canvas canvas, String pointNumber, String pointValue, int x, int y, Paint[] paints)
	{
		return LuxUtil.drawValuePoint(canvas, pointNumber, pointValue, x, y, paints, isValueDraw, textMarginWidth, textMarginHeight);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// initMenu is an empty hook here, called before super so subclasses can add items first.
		initMenu(menu);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	protected void initMenu(Menu menu)
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			return onHomeClicked();
		}
		else if (itemId == R.id.FunctionLuxChangePictureValueMenuItem) {
			// The new state is the opposite of the item's current checked state, and the field and
			// the check mark are set together so they stay in step; the picture is then redrawn.
			item.setChecked(isValueDraw = !item.isChecked());

			updateImageView(true);
			
			return true;
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	protected void refreshDataList()
	{
		for(int i=0; i<dataList.size(); i++) {
			// Keys become 1-based positions, e.g. after removing the second of three entries the
			// keys read "1" and "2".
			dataList.get(i).key = String.valueOf(i+1);
		}
	}
    
	protected void updateImageView(boolean isSelected)
	{
		// Page fragments are looked up by the "f"+position tag that FragmentStateAdapter assigns;
		// if the picture page has never been created nothing is redrawn.
		LuxPictureFragment fragmentC = (LuxPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
		if (debug>2) Log.v("HOGE", "updateImageView("+isSelected+") : "+fragmentC);
		
		if (fragmentC != null) {
			fragmentC.updateImageView(isSelected);
		}
	}

	protected boolean onHomeClicked()
	{
		finish();
		
		return true;
	}
    
	@Override
	protected void onClickSaveButton()
	{
		// A fresh UUID names both the folder on disk and the "folder" column, which links the new
		// row to its image.
		String folder = UUID.randomUUID().toString();
		
		Map<String, String> data = new HashMap<String, String>();
		String[] keys = {
			"date",
			"title",
			"gps",
			"comment",
			"tag",
			"model",
			"serial",
			"instrument",
			"co_folders",
			"group_path",
			"remarks",
			"additional",
		};
		// Copies twelve fields from the viewed measurement into the new row, turning missing
		// values into empty strings.
		for(int i=0; i<keys.length; i++) {
			String value = (String) measurementData.get(keys[i]);
			if (value==null) value = "";
			
			data.put(keys[i], value);
		}

		data.put("type", "lux_img");
		data.put("data_flag", "data");
		data.put("folder", folder);
		
		if (debug>2) Log.v("HOGE", "data="+data);

		File path = new File(AppUtil.getDataSavePath(getApplicationContext(), folder));
		path.mkdirs();
		
		// The capture's file name is the current time in milliseconds.
		String fileName = System.currentTimeMillis()+".jpg";
		File file = new File(path, fileName);
		
		// Captures whatever the pager shows; onTabChanged hides the save button on page 1, so the
		// capture is of the picture page.
		boolean isSuccess = FenvaDorImageUtil.screenShot(findViewById(R.id.pager), file.toString(), Bitmap.CompressFormat.JPEG, 90);
		if (debug>1) Log.v("HOGE", "screenShot="+isSuccess);
		
		if (isSuccess) {
			try {
				AppDBConnection dbConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
				
				try {
					// データの登録
					long success = dbConnection.insertMeasurementData(data);
					// An insert result of -1 is turned into an exception so the catch block below
					// reports it; any other value is the new row id, used to reload
					// measurementData.
					if (success == -1) throw new Exception("insertMeasurementData : "+success);
					measurementData = dbConnection.getMeasurementData(String.valueOf(success), true);
					
					if (debug>1) Log.v("HOGE", "insertMeasurementData : "+success);
				}
				finally {
					// Runs in finally so the connection is closed even when the insert throws.
					dbConnection.close();
				}
				
				AppUtil.registMediaDB(getApplicationContext(), file.toString(), "image/jpeg");
				
				FenvaDorAndroidUtil.showToast(LuxViewerActivity.this, getResources().getString(R.string.common_measurement_saved, getResources().getString(R.string.data_type_lux_img)));
				
				// Only reached when the insert and reload succeeded.
				setResult(RESULT_OK, getIntent());
			}
			catch(Exception e) {
				FenvaDorAndroidUtil.showToast(LuxViewerActivity.this, getResources().getString(R.string.common_image_save_failed));
				
				e.printStackTrace();
			}
			
			// The jump to the data list happens whenever the capture succeeded, even if the insert
			// failed; in that case measurementData still holds the record this viewer opened, so
			// that id is passed.
			Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
			intent.putExtra("EXTRA_REFERRER", "function_lux");
			if (measurementData!=null) {
				intent.putExtra("EXTRA_MEASUREMENT_ID", measurementData.getMeasurementId());
			}
			startActivity(intent);
			
			finish();
		}
		else {
			// No row is written when the capture fails, and the user stays on this screen.
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
		}
	}
	
	@Override
	protected void onClickActionButton()
	{
		// Reopens the same measurement in DrawingActivity for re-editing and closes this viewer.
		Intent intent = new Intent(this, DrawingActivity.class);
		intent.putExtra("EXTRA_MEASUREMENT", measurementData);
		intent.putExtra("EXTRA_REFERRER", "reedit");
		startActivity(intent);
		
		finish();
	}
	
	@Override
	public void taskCompleted(Map<String,?> extras)
	{
		String mode = (String)extras.get("TASK_MODE");
		if (debug>2) Log.v("HOGE", "taskMode="+mode+"@"+getClass().getSimpleName());
		
		// Results are routed by TASK_MODE and then by the URI that was given when the dialog or
		// list was opened.
		if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(mode)) {
			String uri = (String)extras.get("URI");
			
			String text = (String)extras.get("RESULT");
			if (text==null) text = "";
			
			if ("data_title".equals(uri)) {
				setDataTitle(text);
			}
			else if ("data_comment".equals(uri)) {
				dataCommentEditText.setText(text);
				
				// The in-memory comment is always updated; the database is written only when the
				// measurement already has an id.
				String measurementId = (String) measurementData.get("measurement_id");
				measurementData.put("comment", text);
				
				if (!FenvaDorUtil.isNullOrNone(measurementId)) {
					Map<String, String> data = new HashMap<String, String>();
					
					data.put("comment", text);
					
					AppDBConnection dbConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
					
					try {
						int result = dbConnection.updateMeasurementData(measurementId, data, false);
						if (debug>1) Log.v("HOGE", "updateMeasurementData : "+result);
					}
					catch(Exception e) {
						FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
						
						e.printStackTrace();
					}
					
					dbConnection.close();
				}
			}
			else if ("lux_data_comment".equals(uri)) {
				if (lastSelectedEntry != null) {
					// Point comments are stored only in the entry's optionMap here, then the list
					// is refreshed to show them.
					lastSelectedEntry.optionMap.put("comment", text);
				}
				
				notifyDataSetChanged();
			}
		}
		else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(mode)) {
			String uri = (String)extras.get("URI");
			// Overwritten for both "note" and "selected", so the next point-comment dialog result
			// targets this entry.
			lastSelectedEntry =  (KeyValueEntry)extras.get("RESULT");
			
			if ("note".equals(uri)) {
				String comment = (String)lastSelectedEntry.optionMap.get("comment");
				
				// Opened with URI "lux_data_comment" so its result returns to the branch above.
				EditTextDialogFragment.newInstance(getResources().getString(R.string.data_comment_title_text), "lux_data_comment", comment, getResources().getString(R.string.no_comment_hint), -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
			}
			else if ("selected".equals(uri)) {
				ViewPager2 viewPager2 = findViewById(R.id.pager);
				// The pager switches to the picture page first; if that fragment has not been
				// created yet, only the page changes.
				viewPager2.setCurrentItem(0);

				LuxPictureFragment fragment = (LuxPictureFragment)getSupportFragmentManager().findFragmentByTag("f0");
				if (debug>0) Log.v("HOGE", "fragment="+fragment);

				if (fragment != null) {
					fragment.setKeyValueEntry(lastSelectedEntry);
					fragment.setEntryAnimation();
				}
			}
		}
	}

	@Override
	protected boolean initDataTitle()
	{
		super.initDataTitle();

		String additional = (String) measurementData.get("additional");

		String dataComment = (String) measurementData.get("comment");
		if (dataComment==null) dataComment = "";

		// Clicking the comment field opens a text dialog whose result returns through
		// taskCompleted with URI "data_comment".
		dataCommentEditText = (EditText)findViewById(R.id.DataCommentEditText);
		if (dataCommentEditText != null) {
			dataCommentEditText.setText(dataComment);
			dataCommentEditText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					EditTextDialogFragment.newInstance(
						getResources().getString(R.string.data_comment_title_text),
						"data_comment",
						dataCommentEditText.getText().toString(),
						null,
						-1,
						null
					)
						.show(getSupportFragmentManager(), "EditTextDialogFragment");
				}
			});
		}

		return true;
	}
	
	private Paint[] initPaint(Paint[] paints)
	{
		// Replaces every slot with a new Paint, so calling it again discards any earlier styling.
		for(int i=0; i<paints.length; i++) {
			paints[i] = new Paint();
		}
		
		return paints;
	}
	
	/**
	 * Only the text paints at index 0 get the size, and all four arrays must already be filled or
	 * this throws.
	 */
	protected void initPaint(float fontSize)
	{
		this.fontSize = fontSize;
		
		valuePaint[0].setTextSize(fontSize);
		valueEditPaint[0].setTextSize(fontSize);
		noValuePaint[0].setTextSize(fontSize);
		noValueEditPaint[0].setTextSize(fontSize);
	}

	@Override
	protected boolean initView()
	{
		Context context = getApplicationContext();
		
		// Cleared first so a second initView does not append duplicate points.
		dataList.clear();
		
		// Data List
		List<KeyValueEntry> list = AppUtil.getDataList(context, measurementData);
		if (list != null) {
			dataList.addAll(list);
		}
		
		// Picture
		File file = LuxUtil.getPictureFile(context, measurementData);
		// Without a picture file, pictureBitmap and its dimensions keep their previous values.
		if (file != null && file.isFile()) {
			BitmapFactory.Options options = AppUtil.getBitmapOptions(false);
			options.inMutable = true;
			
			pictureBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			
			pictureWidth = pictureBitmap.getWidth();
			pictureHeight = pictureBitmap.getHeight();
		}
		
		textMarginWidth = 3.75f;
		// Height follows width and has a floor of 2; with 3.75 the floor never applies.
		textMarginHeight = textMarginWidth;
		if (textMarginHeight < 2) textMarginHeight = 2;
		
		// 1.6 × 1.5 = 2.4 sp, converted to pixels, is the stroke of the text paints; the outline
		// and fill paints use a fixed 5 px.
		float strokeWidth = AppUtil.sp2pixel(this, 1.6f * 1.5f);
		
		// Reads the stored deployable count, with 5 as the fallback passed to s2i.
		deployableCount = FenvaDorUtil.s2i((String) measurementData.get("lux_deployable_cnt"), 5);
		if (debug>2) Log.v("HOGE", "LuxViewerActivity initView : deployableCount="+deployableCount);

		float fontSize = LuxUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
		if (debug>2) Log.v("HOGE", "LuxViewerActivity initView : fontSize="+fontSize);

		String lux_version = (String) measurementData.get("lux_ver");
		// Records without lux_ver derive the count from lux_size instead: "L" gives 9, "S" gives
		// 15, anything else 12, and the font size is recomputed, e.g. "S" uses 15.
		if (FenvaDorUtil.isNullOrNone(lux_version)) {
			String lux_size = (String) measurementData.get("lux_size");

			deployableCount = 12;
			if ("L".equals(lux_size)) {
				deployableCount = 9;
			}
			else if ("S".equals(lux_size)) {
				deployableCount = 15;
			}

			fontSize = LuxUtil.getFontSize(pictureBitmap, deployableCount, textMarginWidth);
			if (debug>2) Log.v("HOGE", "LuxActivity initView(ver) : fontSize="+fontSize);
		}
		
		String lux_mode = (String) measurementData.get("lux_mode");
		// True only for the exact value "value,unit".
		isValueDraw = ("value,unit".equals(lux_mode));
		
		String unit = (String) measurementData.get("lux_manualunit");
		// Any stored unit other than exactly "FC" falls back to "lx".
		manualunit = ("FC".equals(unit)) ? "FC" : "lx";
		
		// The palettes must be created before initPaint(fontSize), which styles their index-0
		// slots.
		initPaint(valuePaint);
		initPaint(valueEditPaint);
		initPaint(noValuePaint);
		initPaint(noValueEditPaint);
		
		initPaint(fontSize);
		
		// 青固定
		valuePaint[0].setColor(ContextCompat.getColor(LuxViewerActivity.this, R.color.blue_stroke_color));
		valuePaint[0].setAntiAlias(true);
		valuePaint[0].setStrokeWidth(strokeWidth);
		valuePaint[0].setTypeface(Typeface.DEFAULT_BOLD);
		
		valuePaint[1].setColor(ContextCompat.getColor(LuxViewerActivity.this, R.color.blue_stroke_color));
		valuePaint[1].setStyle(Paint.Style.STROKE);
		valuePaint[1].setStrokeWidth(5);
		valuePaint[1].setAntiAlias(true);
		
		// White fill behind blue text and outline; the edit palette below swaps these to white
		// text on a blue fill.
		valuePaint[2].setColor(Color.WHITE);
		valuePaint[2].setStyle(Paint.Style.FILL);
		valuePaint[2].setStrokeWidth(5);
		valuePaint[2].setAntiAlias(true);

		// 白固定
		valueEditPaint[0].setColor(Color.WHITE);
		valueEditPaint[0].setAntiAlias(true);
		valueEditPaint[0].setStrokeWidth(strokeWidth);
		valueEditPaint[0].setTypeface(Typeface.DEFAULT_BOLD);
		
		valueEditPaint[1].setColor(Color.WHITE);
		valueEditPaint[1].setStyle(Paint.Style.STROKE);
		valueEditPaint[1].setStrokeWidth(5);
		valueEditPaint[1].setAntiAlias(true);
		
		valueEditPaint[2].setColor(ContextCompat.getColor(LuxViewerActivity.this, R.color.blue_stroke_color));
		valueEditPaint[2].setStyle(Paint.Style.FILL);
		valueEditPaint[2].setStrokeWidth(5);
		valueEditPaint[2].setAntiAlias(true);

		// 赤固定
		noValuePaint[0].setColor(ContextCompat.getColor(LuxViewerActivity.this, R.color.red_fill_color));
		noValuePaint[0].setAntiAlias(true);
		noValuePaint[0].setStrokeWidth(strokeWidth);
		noValuePaint[0].setTypeface(Typeface.DEFAULT_BOLD);
		
		noValuePaint[1].setColor(ContextCompat.getColor(LuxViewerActivity.this, R.color.red_fill_color));
		noValuePaint[1].setStyle(Paint.Style.STROKE);
		noValuePaint[1].setStrokeWidth(5);
		noValuePaint[1].setAntiAlias(true);
		
		noValuePaint[2].setColor(Color.WHITE);
		noValuePaint[2].setStyle(Paint.Style.FILL);
		noValuePaint[2].setStrokeWidth(5);
		noValuePaint[2].setAntiAlias(true);

		// 白固定
		noValueEditPaint[0].setColor(Color.WHITE);
		noValueEditPaint[0].setAntiAlias(true);
		noValueEditPaint[0].setStrokeWidth(strokeWidth);
		noValueEditPaint[0].setTypeface(Typeface.DEFAULT_BOLD);
		
		noValueEditPaint[1].setColor(Color.WHITE);
		noValueEditPaint[1].setStyle(Paint.Style.STROKE);
		noValueEditPaint[1].setStrokeWidth(5);
		noValueEditPaint[1].setAntiAlias(true);
		
		noValueEditPaint[2].setColor(ContextCompat.getColor(LuxViewerActivity.this, R.color.red_fill_color));
		noValueEditPaint[2].setStyle(Paint.Style.FILL);
		noValueEditPaint[2].setStrokeWidth(5);
		noValueEditPaint[2].setAntiAlias(true);
		
		// Hide views that are not used in the tab layout
		findViewById(R.id.GroupImageView).setVisibility(View.INVISIBLE);
		findViewById(R.id.DeviceDataListLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.SegmentLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.SegmentDividerView).setVisibility(View.GONE);

        deviceSignalStrengthImageView = (ImageView)findViewById(R.id.DeviceSignalStrengthImageView);
        deviceTitleTextView = (TextView)findViewById(R.id.DeviceTitleTextView);
        deviceBatteryStrengthImageView = (ImageView)findViewById(R.id.DeviceBatteryStrengthImageView);
		
		String lux_model = (String) measurementData.get("lux_model");
		String lux_serial = (String) measurementData.get("lux_serial");
		
		String title = (String) measurementData.get("lux_instrument");
		// Without an instrument name, the title falls back to "model#serial"; when both parts are
		// empty or both null the result ("#" or "null#null") is cleared to an empty title.
		if (FenvaDorUtil.isNullOrNone(title)) {
			title = lux_model+"#"+lux_serial;
			if ("#".equals(title) || "null#null".equals(title)) {
				title = "";
			}
		}
		Log.v("HOGE", "title : "+lux_model+", "+lux_serial+", "+title);
		
		// Spacer images stand in for the signal and battery icons, which a stored record has no
		// use for.
		deviceSignalStrengthImageView.setImageResource(R.drawable.spacer_32_32);
		deviceTitleTextView.setText(title);
		deviceBatteryStrengthImageView.setImageResource(R.drawable.spacer_32_32);
		
		measureTextView = (TextView)findViewById(R.id.MeasureTextView);

		findViewById(R.id.EditLinearLayout).setVisibility(View.GONE);
		
		valueListAdapter = new LuxDataListAdapter(this, R.layout.function_lux_value_view, dataList, this);
        // Because getMode returns the viewer constant, the list is read-only here; a subclass
        // returning another mode makes it editable.
        valueListAdapter.isEditMode = !"LUX_MEASUREMENT_MODE_VIEWER".equals(getMode());

		// Called last because page changes call notifyDataSetChanged, which needs valueListAdapter
		// to exist.
		initTabView();
		
		return true;
	}
	
	protected void setEditButtonEnabled(boolean enable_delete, boolean enable_measure, int text_resource_id, boolean enable_finish)
	{
	}
	
	public void initTabView()
	{
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.MainLinearLayout);

		// Inflates the tab layout and pager into MainLinearLayout below the shared viewer views.
		mInflater.inflate(R.layout.function_lux_tab, linearLayout);
        
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tab_layout);
        
        ViewPager2 viewPager = findViewById(R.id.pager);
        // Swiping is off, so pages change only through tab taps or setCurrentItem.
        viewPager.setUserInputEnabled(false);

        LuxFragmentAdapter adapter = new LuxFragmentAdapter(this);
        viewPager.setAdapter(adapter);
        
        int[] titles = {
        	R.string.function_lux_picture_tab,
        	R.string.function_lux_data_tab
        };
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, new TabLayoutMediator.TabConfigurationStrategy() {
			@Override
			public void onConfigureTab(TabLayout.Tab tab, int position)
			{
				// The titles array is indexed by page position, so its order must match
				// createFragment.
				tab.setText(titles[position]);
			}
		});
        tabLayoutMediator.attach();
        
        // Set before the callback is registered, so onTabChanged is not called for the starting
        // page and the save button keeps its layout visibility.
        viewPager.setCurrentItem(0);
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
        {
        	@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);

				if (position == 0) {
					onTabChanged("f0");
				}
				else if (position == 1) {
					onTabChanged("f1");
				}
        	}
		});
	}
	
	/**
	 * Notify DataSet Changed
	 */
	public void notifyDataSetChanged()
	{
		valueListAdapter.notifyDataSetChanged();
	}
	
	public KeyValueEntry getKeyValueEntry(int position)
	{
		// Out-of-range positions, negative or past the end, return null instead of throwing.
		if (position < 0) return null;
		if (position >= dataList.size()) return null;
		
		return dataList.get(position);
	}

	public void onTabChanged(String tabId)
	{
		if ("f0".equals(tabId)) {
			findViewById(R.id.SaveButton).setVisibility(View.VISIBLE);
		}
		else if ("f1".equals(tabId)) {
			// The save button is hidden on the data page so a capture is taken only from the
			// picture page.
			findViewById(R.id.SaveButton).setVisibility(View.GONE);
		}
		
		notifyDataSetChanged();
	}
	
	public String getMode()
	{
		// Subclasses override this; the value decides the adapter's edit mode in initView.
		return "LUX_MEASUREMENT_MODE_VIEWER";
	}

	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.function_drawing_viewer;
	}
	
	public List<KeyValueEntry> getDataList()
	{
		return dataList;
	}
	
	public LuxDataListAdapter getValueListAdapter()
	{
		// Logs the item count, so valueListAdapter must already be built by initView when this is
		// called.
		Log.v("HOGE", "valueListAdapter="+valueListAdapter+" : "+valueListAdapter.getCount());
		return valueListAdapter;
	}
	
    /**
     * Page 0 is the picture fragment and page 1 the data fragment; any other position returns
     * null, and getItemCount keeps positions to 0 and 1.
     */
    static class LuxFragmentAdapter extends FragmentStateAdapter {
        public LuxFragmentAdapter(FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
        	Fragment fragment = null;

        	switch(position) {
	        	case 0 :
	        		fragment = new LuxPictureFragment(); break;
	        	case 1 :
	        		fragment = new LuxDataFragment(); break;
			}

        	return fragment;
        }

        @Override
        public int getItemCount() { return 2; }
    }
}
