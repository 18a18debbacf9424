/*
 * Shows measurement records passed in by intent as a list of draggable rows, lets the user reorder
 * them by dragging, and returns the new order. onCreate wraps each record in a KeyValueEntry that
 * holds the record and its inflated row, built through initDataView and setDataView. A swap
 * listener mirrors each drag swap into dataList, so the list order always matches the screen.
 * onClickActionButton reads the records back in dataList order, returns them with RESULT_OK, logs
 * an analytics event naming their types and finishes. A missing or empty input list ends the
 * activity at once with RESULT_CANCELED.
 */
package com.syverel.dpm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;
import com.jmedeisis.draglinearlayout.DragLinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 *
 * Activity for editing the order of measurement data.
 *
 */
public class DataOrderEditActivity extends AppCompatActivity {

    /**
     * With the value 3, the debug log of the input list in onCreate always runs, because it only
     * needs a value above 2.
     */
    private int                 debug = 3;

	private LayoutInflater      mInflater;
	private DragLinearLayout    dragLinearLayout;

	/**
	 * Index i here matches the i-th draggable row, because rows and entries are added in the same
	 * loop and every swap touches both.
	 */
	protected List<KeyValueEntry> dataList = new ArrayList<>();

	private String				noTitleText = "";
	protected int				nameColor = 0;
	protected int				noNameColor = 0;

    /**
     * Filled only when the user confirms; as a set, a type shared by several records is sent once.
     */
    private HashSet<String> dataTypeSet = new HashSet<>();
    private FirebaseAnalytics mFirebaseAnalytics;

    public String app_uuid ="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.data_order_edit);
		mInflater = LayoutInflater.from(this);

		AppUtil.initActionBar(this, "");

		Intent intent = getIntent();
		List<MeasurementData> list = null;
		if(intent != null && intent.getParcelableArrayListExtra("EXTRA_DATA") != null){
			list = new ArrayList<>(intent.getParcelableArrayListExtra("EXTRA_DATA"));
		}
        if( debug > 2 )Log.v( "HOGE", "list = " + list );
		// With nothing to order, return stops onCreate before any row or listener is set up.
		if(list == null || list.size() == 0){
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
        // Loaded before the loop because setDataView reads these for every row it builds.
        noTitleText = getResources().getString(R.string.no_data_title_text);
        nameColor = ContextCompat.getColor(this, R.color.list_text_color);
        noNameColor = ContextCompat.getColor(this, R.color.list_no_text_color);

		dragLinearLayout = findViewById(R.id.DataListDragLinearLayout);
		// keep the data order in sync with the dragged views
		dragLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
			@Override
			public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {
				// The positions are row indices in the drag layout. For example, dragging row 0
				// below row 1 swaps entries 0 and 1, so the result keeps the new order.
				Collections.swap(dataList, firstPosition, secondPosition);
			}
		});
		MeasurementDataManager dataManager = MeasurementDataManager.createMeasurementDataManager(this);
		for(int i = 0; i < list.size(); i++){
			MeasurementData data = list.get(i);
			data.setMeasurementDataManager(dataManager);
			KeyValueEntry entry = new KeyValueEntry(data.getMeasurementId(), data.getTitle());
			entry.optionText = data.getLabel();
			entry.isSelected = true;
			// Stored under this key so that setDataView and onClickActionButton can get the record
			// back from the entry.
			entry.optionMap.put("$MeasurementData", data);
			initDataView(entry);
			dataList.add(entry);
		}
		dragLinearLayout.setDragEnabled(true);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        app_uuid = preferences.getString("PREF_APP_UUID", "");

        Button actionBtn = findViewById(R.id.ActionButton);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickActionButton();
            }
        });
	}

	public void onClickActionButton(){
		// The launching intent is reused as the result, so its original extras go back alongside
		// EXTRA_RESULT.
		Intent resultIntent = getIntent();
		ArrayList<MeasurementData> list = new ArrayList<>();
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry kve = dataList.get(i);
			MeasurementData data = (MeasurementData)kve.optionMap.get("$MeasurementData");
			list.add(data);
            // Records with a null type still go into the result but add nothing to the analytics
            // set.
            if (data.getType() != null) {
                dataTypeSet.add(data.getType());
            }
		}
		resultIntent.putExtra("EXTRA_RESULT", list);
		setResult(RESULT_OK, resultIntent);
        // Sent only if at least one record had a type; the payload is the set's text form, such as
        // "[A, B]".
        if( dataTypeSet != null && !dataTypeSet.isEmpty() ) {
            AppUtil.logFirebaseEventNew(mFirebaseAnalytics, FirebaseAnalytics.Event.SELECT_CONTENT,
                    "", "",
                    app_uuid, "CreateReport", "OrderEditComplete",
                    dataTypeSet.toString());
        }
		finish();
	}

	public void initDataView(KeyValueEntry entry){
		// Inflated without a parent, so the row gets explicit full-width, wrap-height params when
		// it is added.
		final View view = mInflater.inflate(R.layout.cloud_data_list_view, null);
		entry.optionMap.put("$VIEW", view);
		view.setTag(entry);
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		dragLinearLayout.addView(view, params);
		// The whole row serves as its own drag handle.
		dragLinearLayout.setViewDraggable(view, view);
		setDataView(view, entry);
	}

	public void setDataView(View view, KeyValueEntry entry){
		MeasurementData dataObj = (MeasurementData)entry.optionMap.get("$MeasurementData");
		CheckBox viewCheckBox = view.findViewById(R.id.DataCheckBox);
		viewCheckBox.setVisibility(View.INVISIBLE);

		final CheckBox checkBox = view.findViewById(R.id.DataCheckBox);
		ImageView typeImageView = view.findViewById(R.id.DataTypeImageView);
		TextView dateTimeTextView = view.findViewById(R.id.DataDateTimeTextView);
		TextView typeNameTextView = view.findViewById(R.id.DataTypeTextView);
		TextView nameTextView = view.findViewById(R.id.DataTitleTextView);
		final TextView sizeTextView = view.findViewById(R.id.DataSizeTextView);

		checkBox.setVisibility(View.INVISIBLE);

		View dataStateImageView = view.findViewById(R.id.DataStateImageView);
		dataStateImageView.setVisibility(View.GONE);

		// A resource id of 0 means there is no icon; INVISIBLE keeps the icon's space so rows stay
		// aligned.
		int res = dataObj.getImageResourceId();
		if(res == 0){
			typeImageView.setVisibility(View.INVISIBLE);
		}else{
			typeImageView.setVisibility(View.VISIBLE);
			typeImageView.setImageResource(res);
		}
		typeImageView.setClickable(false);
		typeImageView.setEnabled(false);
		// ----- 日時
		String dateText = dataObj.getDate(true);
		dateTimeTextView.setText(dateText);
		// ----- 名前
		String functionText = dataObj.getFunctionName();
		typeNameTextView.setText(functionText);
		// ----- タイトル
		String titleText = dataObj.getTitle();
		// A null or "none" title is replaced by the placeholder text, drawn in the no-name color.
		if (FenvaDorUtil.isNullOrNone(titleText) == true) {
			titleText = noTitleText;
			nameTextView.setTextColor(noNameColor);
		} else {
			nameTextView.setTextColor(nameColor);
		}
		nameTextView.setText(titleText);

		// ----- データサイズ
		String folder = (String) dataObj.get("folder");
		if(FenvaDorUtil.isNullOrNone(folder)) {
			sizeTextView.setVisibility(View.GONE);
		} else{
			long size = AppUtil.getDataSize(this, dataObj);
			if(size == -1){
				sizeTextView.setVisibility(View.GONE);
			}else{
				sizeTextView.setVisibility(View.VISIBLE);
				sizeTextView.setText(AppUtil.getFileSizeText(size));
			}
		}
		// The menu button is only decorative here, since it is set unclickable and disabled.
		ImageButton btn = view.findViewById(R.id.DataActionImageButton);
		btn.setImageResource(R.drawable.ic_menu_hamburger);
		btn.setClickable(false);
		btn.setEnabled(false);
	}
	
}
