/*
 * Edits one value of a drawing entry: the number, its supplementary unit and its unit. The entry
 * comes in as the KeyValueEntry in EXTRA_ENTRY. Its JSON options are merged into optionMap, and
 * the first map from DrawingUtil.getValuesEntryList becomes the entry being edited. Number and
 * unit text come back from dialogs through taskCompleted, and the supplementary unit comes back
 * from DrawingSupplementaryUnitListActivity through activityResultLauncher. The add button writes
 * the fields back, stores the entry again as text, and returns it with a flag that tells whether
 * anything changed since opening.
 */
package com.syverel.dpm.func.drawing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.EditNumberDialogFragment;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DrawingValueEditActivity extends AppCompatActivity implements TaskCompleteListener {
	/**
	 * Any value above 2 turns on the verbose Log.v output, so 3 keeps it on.
	 */
	private int debug = 3;

	protected KeyValueEntry dataEntry = null;
	protected KeyValueEntry valueEntry = null;

	protected EditText dataValueEditText = null;
	/**
	 * This field and the other two string fields hold the values as they were on opening.
	 * onClickAddButton compares against them to decide whether an update happened.
	 */
	private String dataValue = "";
    protected EditText dataSupplementaryUnitEditText = null;
	private String dataSupplementaryUnit = "";
    protected EditText dataUnitEditText = null;
	private String dataUnit = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.function_drawing_value_edit);
		ActionBar mBar = AppUtil.initActionBar(this, null);
		View mActionBarView = mBar.getCustomView();
		mActionBarView.findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		if(intent != null) {
			dataEntry = (KeyValueEntry)intent.getParcelableExtra("EXTRA_ENTRY");
			// Any failure sets dataEntry to null, and the guard below then finishes the activity.
			// For example, an empty values list makes get(0) throw, which ends up here.
			try {
				dataEntry.optionMap.putAll(AppUtil.json2map(dataEntry.optionText));
				List<KeyValueEntry> valueEntryList = DrawingUtil.getValuesEntryList(dataEntry, true);
				valueEntry = valueEntryList.get(0);
			}
			catch(Exception ex) {
				ex.printStackTrace();
				dataEntry = null;
			}
		}
    	if(dataEntry == null || valueEntry == null) {
    		finish();
    		return;
    	}

		dataValueEditText = (EditText)findViewById(R.id.DataValueEditText);
		dataValue = (String)valueEntry.optionMap.get("value");
		if(dataValue == null) dataValue = "";
    	dataValueEditText.setText(dataValue);
    	dataValueEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	String initText = dataValueEditText.getText().toString();
				// Its result is set into this field by taskCompleted under the URI "value".
				DialogFragment dialog = EditNumberDialogFragment.newInstance(DrawingValueEditActivity.this.getResources().getString(R.string.common_value), "value", initText, null,  null, 2, "0", "999999.00");
				dialog.show(getSupportFragmentManager(), "EditNumberDialogFragment");
			}
		});

		//補助単位表記設定
		dataSupplementaryUnitEditText = (EditText)findViewById(R.id.DataSupplementaryUnitEditText);
		dataSupplementaryUnit = (String)valueEntry.optionMap.get("si");
		if(dataSupplementaryUnit == null) dataSupplementaryUnit = "";
    	dataSupplementaryUnitEditText.setText(dataSupplementaryUnit);
    	// The tag, not the visible text, is what gets saved. It starts as an entry whose key and
    	// value are both the stored string.
    	dataSupplementaryUnitEditText.setTag(new KeyValueEntry(dataSupplementaryUnit, dataSupplementaryUnit));
		dataSupplementaryUnitEditText.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent = new Intent(getApplicationContext(), DrawingSupplementaryUnitListActivity.class);
				// The chosen unit comes back in the activityResultLauncher callback.
				activityResultLauncher.launch(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		    }
		});
		
		//単位設定
		dataUnitEditText = (EditText)findViewById(R.id.DataUnitEditText);
		dataUnit = (String)valueEntry.optionMap.get("unit");
		if(dataUnit == null) dataUnit = "";
    	dataUnitEditText.setText(dataUnit);
		dataUnitEditText.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	String initText = dataUnitEditText.getText().toString();
				// Its result is set into the unit field by taskCompleted under the URI "unit".
				DialogFragment dialog = EditTextDialogFragment.newInstance(DrawingValueEditActivity.this.getResources().getString(R.string.common_unit), "unit", initText, "", -1, null, null, 6);
				dialog.show(getSupportFragmentManager(), "EditTextDialogFragment");
		    }
		});
		findViewById(R.id.CancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			}
		});
		findViewById(R.id.AddButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAddButton();
			}
		});
	}
	
	/**
	 * 追加ボタンボタン押下処理
	 */
	protected void onClickAddButton() {
		boolean canUpdate = false;
		valueEntry.optionMap.put("value", dataValueEditText.getText().toString());
		
		KeyValueEntry unitEntry = (KeyValueEntry)dataSupplementaryUnitEditText.getTag();
		if(unitEntry == null) {
			valueEntry.optionMap.put("si", "");
		}
		else {
			// The key of the tagged entry is saved as "si". The text field may show the entry's
			// value instead, so the two can differ.
			valueEntry.optionMap.put("si", unitEntry.key);
		}
		
		valueEntry.optionMap.put("unit", dataUnitEditText.getText().toString());

		// For example, a stored value "12" with the same si and unit at save time returns an
		// EXTRA_INDEX of "". Changing it to "12.5" returns "changed".
		if(dataValue.equals(valueEntry.optionMap.get("value"))
				&& dataSupplementaryUnit.equals(valueEntry.optionMap.get("si"))
				&& dataUnit.equals(valueEntry.optionMap.get("unit"))
		) {
			//何も処理していなければ 更新なしとみなす
			canUpdate = false;
		}
		else {
			canUpdate = true;
		}
		
		//データ群を作成
		List list = new ArrayList();
		// "values" is replaced with a one-element list that holds only the edited map.
		list.add(valueEntry.optionMap);
		dataEntry.optionMap.put("values", list);
		// If map2text throws, no result is set, so the caller gets Android's default cancelled
		// result while this screen still closes.
		try {
			dataEntry.optionText = AppUtil.map2text(dataEntry.optionMap);
			if(debug > 2) Log.v("HOGE", "dataEntry = " + dataEntry + " : " + dataEntry.optionText);

	        Intent intent = getIntent();
	        if(canUpdate) {
		        intent.putExtra("EXTRA_INDEX", "changed");
	        }
	        else {
		        intent.putExtra("EXTRA_INDEX", "");
	        }
	        intent.putExtra("EXTRA_ENTRY", dataEntry);
	        setResult(RESULT_OK, intent);
		}
		catch(Exception ex) {}
		
		finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
        	// Going back with the home button sets no result, which the caller sees as a cancel.
        	finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	//--------------------------------------------------------------------------------------------------------------------
	//+ コールバック処理
	//--------------------------------------------------------------------------------------------------------------------
	
    private ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override public void onActivityResult(ActivityResult result) {
        	if(debug > 2) Log.v("HOGE", "onActivityResult : "+ result.getResultCode() + " : " + result.getData());
        	if(result.getResultCode() == RESULT_OK && result.getData() != null) {
            	KeyValueEntry ret = (KeyValueEntry)result.getData().getParcelableExtra("EXTRA_ENTRY");
            	// An empty key clears the field, and otherwise the entry's value is shown. In both
            	// cases the whole entry becomes the tag, whose key onClickAddButton saves.
            	if(ret.key.isEmpty()) {
		            dataSupplementaryUnitEditText.setText("");
            	}
            	else {
    		    	dataSupplementaryUnitEditText.setText(ret.value);
            	}
    		    dataSupplementaryUnitEditText.setTag(ret);
        	}
        }
    });
	
	/**
	 * 処理完了通知
	 * @param result
	 */
	@Override
    public void taskCompleted(Map<String, ?> result) {
		String taskMode = (String)result.get("TASK_MODE");
		if(debug > 2 ) Log.v("HOGE", "mode="+taskMode);
		// Only completed text edits are handled. A null RESULT becomes an empty string, and URIs
		// other than "value" and "unit" are ignored.
		if("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
			String uri = (String)result.get("URI");
			String ret = (String)result.get("RESULT");
			if(ret == null) ret = "";
			if("value".equals(uri)) {
		    	dataValueEditText.setText(ret);
			}
			else if("unit".equals(uri)) {
		    	dataUnitEditText.setText(ret);
			}
		}
    }
}
