/*
 * Lets the user define or edit a calculated channel that combines a channel A and a channel B
 * through an operator, along with numeric values A, B and C, a unit and a label. The launching
 * intent must carry a non-empty channel list in "EXTRA_CHANNEL", and may carry an existing
 * definition in "EXTRA_REFERRER"; without the list the activity finishes at once. The A and B rows
 * open a popup of the plain channels, and a pick goes through setChannelView, which stores the
 * channel key in channelCalculusData and re-checks the save button. Saving copies the edit fields
 * into channelCalculusData and returns it in the same intent. A new definition returns RESULT_OK,
 * an edited one returns AppUtil.RESULT_UPDATED, and deleting returns AppUtil.RESULT_DELETED with
 * no data.
 */
package com.syverel.dpm.func.measure;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.ChannelDataListAdapter;
import com.syverel.dpm.dao.ChannelCalculusData;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MeasureChannelCalculusActivity extends AppCompatActivity implements TaskCompleteListener {
	/**
	 * Holds this activity so the anonymous listeners can pass it as the Context for adapters and
	 * popups.
	 */
	private Activity instance = null;

	/**
	 * Verbosity threshold; taskCompleted logs only while this is above 2, so the value 3 turns
	 * that log on.
	 */
	private int debug = 3;

	/**
	 * Four operator labels filled in onCreate from string resources in the order addition,
	 * subtraction, multiplication, division; the chosen label string itself is stored as the
	 * operator.
	 */
	protected String[] channelCalculusOperators = new String[4];

	/**
	 * Built once in onCreate over the non-calculus channels and shared by every channel popup,
	 * whether opened from A or B.
	 */
	protected ChannelDataListAdapter channelDataListAdapter = null;

	/**
	 * A new popup is created on each open, but it is kept here so a second tap or onDestroy can
	 * dismiss the one that is showing.
	 */
	protected ListPopupWindow channelDataListPopupWindow = null;
	protected ListPopupWindow operatorListPopupWindow = null;

	/**
	 * The definition being edited, taken from EXTRA_REFERRER or created fresh; every setter in
	 * this activity writes into it, and the same object is returned on save.
	 */
	protected ChannelCalculusData channelCalculusData = null;

	/**
	 * Result code sent on save: RESULT_OK for a new definition, switched to RESULT_UPDATED when
	 * one is passed in; it also decides whether the delete button is shown.
	 */
	private int result = RESULT_OK;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.function_measure_channel_calculus);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		instance = this;

		Intent intent = getIntent();
		Log.v("HOGE", "data=" + intent + " @ " + getClass().getSimpleName());

		// With no intent there is nothing to edit, so the activity ends before any view is wired.
		if (intent==null) {
			finish();

			return;
		}

		List<ChannelData> channelDataList = intent.getParcelableArrayListExtra("EXTRA_CHANNEL");
		Log.v("HOGE", "channelDataList=" + channelDataList);

		// A null or empty channel list leaves nothing to choose for A or B, so the screen is
		// closed.
		if (channelDataList==null || channelDataList.size()==0) {
			finish();

			return;
		}

		channelCalculusData = intent.getParcelableExtra("EXTRA_REFERRER");
		// A new definition gets one random UUID used as its key, value and "address" option, so it
		// does not share an identity with any real channel; both factors start at 1.0.
		if (channelCalculusData == null) {
			String uuid = UUID.randomUUID().toString();
			KeyValueEntry kve = new KeyValueEntry(uuid, uuid);
			kve.optionMap.put("address", uuid);
			channelCalculusData = new ChannelCalculusData(kve);

			channelCalculusData.setAValue(1.0f);
			channelCalculusData.setBValue(1.0f);

		} else {
			result = AppUtil.RESULT_UPDATED;
		}

		// 戻るボタンを有効
		AppUtil.initActionBar(this, null).getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.ChannelCalculusFormuraTextView)).setText(AppUtil.fromHtml(getResources().getString(R.string.function_measure_channel_calculus_formula)));
		((TextView) findViewById(R.id.AChannelTextView)).setText(AppUtil.fromHtml(getResources().getString(R.string.function_measure_channel_calculus_formula_cha)));
		((TextView) findViewById(R.id.BChannelTextView)).setText(AppUtil.fromHtml(getResources().getString(R.string.function_measure_channel_calculus_formula_chb)));


		// Each entry uses the channel's index in the original list as its key, so skipped calculus
		// entries leave gaps (for example keys 0 and 2). The ChannelData is kept under
		// "$ChannelData" so a pick can recover it.
		List<KeyValueEntry> items = new ArrayList<>();
		KeyValueEntry kve = null;
		for (int i = 0; i < channelDataList.size(); i++) {
			ChannelData channelData = channelDataList.get(i);

			// Calculated channels are left out, so another calculation cannot be chosen as input A
			// or B.
			if (channelData instanceof ChannelCalculusData)
				continue;

			kve = new KeyValueEntry(String.valueOf(i), channelData.getKey());
			kve.optionMap.put("$ChannelData", channelData);

			items.add(kve);
		}

		channelDataListAdapter = new ChannelDataListAdapter(this, R.layout.function_channel_data_simple_view, items, this);

		findViewById(R.id.AChannelLinearLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openChannelDataListPopup(view, "A");
			}
		});
		findViewById(R.id.BChannelLinearLayout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openChannelDataListPopup(view, "B");
			}
		});

		// Tapping the operator text toggles a popup: it closes the open one, or else builds a new
		// one over channelCalculusOperators.
		TextView channelCalculusTextView = (TextView) findViewById(R.id.ChannelCalculusTextView);
		channelCalculusTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ListPopupWindowの表示をトグルさせる
				if (operatorListPopupWindow != null && operatorListPopupWindow.isShowing()) {
					operatorListPopupWindow.dismiss();
				} else {
					ArrayAdapter<String> adapter = new ArrayAdapter<>(instance, R.layout.simple_list_item_align_right_1, channelCalculusOperators);

					// ListPopupWindowにアダプタをセット
					operatorListPopupWindow = new ListPopupWindow(instance);
					operatorListPopupWindow.setAdapter(adapter);
					operatorListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
							// Stores the label string that was shown, then mirrors it in the text
							// view.
							channelCalculusData.setOperator(adapter.getItem(position));

							channelCalculusTextView.setText(channelCalculusData.getOperator());

							operatorListPopupWindow.dismiss();
						}
					});

					operatorListPopupWindow.setModal(true);

					// ポップアップを表示するDropDown用にボタンの下部を指定
					operatorListPopupWindow.setAnchorView(channelCalculusTextView);

					// ドロップダウンを表示
					operatorListPopupWindow.setAnimationStyle(R.style.ListPopupWindowAnimation);
					operatorListPopupWindow.show();
				}
			}
		});


		// These are filled after the listener is registered, but the adapter is only built on a
		// click, so it always sees the filled array.
		Resources res = getResources();
		channelCalculusOperators[0] = res.getString(R.string.common_addition);
		channelCalculusOperators[1] = res.getString(R.string.common_subtraction);
		channelCalculusOperators[2] = res.getString(R.string.common_multiplication);
		channelCalculusOperators[3] = res.getString(R.string.common_division);


		// Pre-fills factor A (a new definition shows "1.0") and puts the cursor at the end of the
		// text.
		EditText editText = (EditText) findViewById(R.id.AChannelEditText);
		editText.setText(String.valueOf(channelCalculusData.getAValue()));
		editText.setSelection(editText.getText().length());

		// Also runs checkSaveButton, so the save button starts in the right state for the stored
		// channels.
		setChannelView("A", channelCalculusData.getAChannelData());

		channelCalculusTextView.setText(channelCalculusData.getOperator());


		editText = (EditText) findViewById(R.id.BChannelEditText);
		editText.setText(String.valueOf(channelCalculusData.getBValue()));
		editText.setSelection(editText.getText().length());

		setChannelView("B", channelCalculusData.getBChannelData());

		// C is shown as stored, with no cursor move.
		editText = (EditText) findViewById(R.id.CChannelEditText);
		editText.setText(String.valueOf(channelCalculusData.getCValue()));

		editText = (EditText) findViewById(R.id.ChannelUnitEditText);
		editText.setText(channelCalculusData.getUnit());

		editText = (EditText) findViewById(R.id.ChannelCalculusNameEditText);
		editText.setText(channelCalculusData.getLabel());


		Button button = (Button) findViewById(R.id.SaveButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setChannelCalculus();
			}
		});


		// In edit mode the save button is relabelled and delete is wired to a confirmation; a new
		// definition has nothing to delete, so the button is hidden.
		if (result == AppUtil.RESULT_UPDATED) {
			button.setText(R.string.function_measure_channel_calculus_button_edit);

			findViewById(R.id.DeleteButton).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					showDeleteConfirmDialog();
				}
			});
		} else {
			findViewById(R.id.DeleteButton).setVisibility(View.GONE);
		}
	}

	/** 保存ボタンの有効/無効を切り替え */
	public void checkSaveButton() {
		// Save stays disabled only while both A and B have no channel; choosing either one enables
		// it.
		if (FenvaDorUtil.isNullOrNone(channelCalculusData.getAChannelDataText()) && FenvaDorUtil.isNullOrNone(channelCalculusData.getBChannelDataText())) {
			findViewById(R.id.SaveButton).setEnabled(false);
		} else {
			findViewById(R.id.SaveButton).setEnabled(true);
		}
	}

	/** チャネル設定 */
	public void setChannelView(String which, ChannelData channelData) {
		TextView channelTextView = null, valueTextView = null, unitTextView = null;
		ImageView functionImageView = null;

		// which selects the A or B views. The channel key, built by getKey(false, true), is stored
		// only for a non-null channel, so a null never clears an earlier choice.
		if ("A".equals(which)) {
			channelTextView = (TextView) findViewById(R.id.ADataChannelTextView);
			valueTextView = (TextView) findViewById(R.id.ADataValueTextView);
			unitTextView = (TextView) findViewById(R.id.ADataUnitTextView);
			functionImageView = (ImageView) findViewById(R.id.ADataFunctionImageView);

			// 選択されたチャネルを保持
			if (channelData != null) {
				channelCalculusData.setAChannelDataText(channelData.getKey(false, true));
			}
		} else if ("B".equals(which)) {
			channelTextView = (TextView) findViewById(R.id.BDataChannelTextView);
			valueTextView = (TextView) findViewById(R.id.BDataValueTextView);
			unitTextView = (TextView) findViewById(R.id.BDataUnitTextView);
			functionImageView = (ImageView) findViewById(R.id.BDataFunctionImageView);

			// 選択されたチャネルを保持
			if (channelData != null) {
				channelCalculusData.setBChannelDataText(channelData.getKey(false, true));
			}
		}

		// With no channel, the hint, a blank unit and a hidden icon are shown, and the channel
		// name text is left as it was.
		if (channelData == null) {
			valueTextView.setText(R.string.no_value_hint);
			unitTextView.setText("");
			functionImageView.setVisibility(View.INVISIBLE);
		} else {
			ChannelValue channelValue = channelData.getLastChannelValue();

			// チャネル名を設定
			channelTextView.setText(channelData.getChannelName());

			// A channel that has no last value is shown the same way as having no channel, but its
			// name is set.
			if (channelValue == null) {
				valueTextView.setText(R.string.no_value_hint);
				unitTextView.setText("");
				functionImageView.setVisibility(View.INVISIBLE);
			} else {
				valueTextView.setText(channelValue.getValueText(false));
				unitTextView.setText(channelValue.getValueUnit());

				functionImageView.setVisibility(View.VISIBLE);
				// The icon is chosen from the function of the last value.
				functionImageView.setImageResource(AppUtil.getFunctionResourceId(channelValue.function));
			}
		}

		checkSaveButton();
	}

	/**
	 * Reads every field back. s2f is given 0.0 as its fallback for text it cannot parse into a
	 * number. The launching intent is reused, so its extras go back to the caller with
	 * EXTRA_REFERRER replaced.
	 */
	protected void setChannelCalculus() {
		Intent intent = getIntent();

		float value = 0.0f;
		EditText editText = (EditText) findViewById(R.id.AChannelEditText);
		value = FenvaDorUtil.s2f(String.valueOf(editText.getText()), 0.0f);
		channelCalculusData.setAValue(value);


		editText = (EditText) findViewById(R.id.BChannelEditText);
		value = FenvaDorUtil.s2f(String.valueOf(editText.getText()), 0.0f);
		channelCalculusData.setBValue(value);


		editText = (EditText) findViewById(R.id.CChannelEditText);
		value = FenvaDorUtil.s2f(String.valueOf(editText.getText()), 0.0f);
		channelCalculusData.setCValue(value);


		editText = (EditText) findViewById(R.id.ChannelUnitEditText);
		channelCalculusData.setUnit(String.valueOf(editText.getText()));


		editText = (EditText) findViewById(R.id.ChannelCalculusNameEditText);
		channelCalculusData.setLabel(String.valueOf(editText.getText()));


		intent.putExtra("EXTRA_REFERRER", channelCalculusData);

		setResult(result, intent);

		finish();
	}

	/**
	 * Only the "yes" button deletes; "no" just closes the dialog.
	 */
	protected void showDeleteConfirmDialog() {
		new AlertDialog.Builder(this).setTitle(R.string.common_confirm).setMessage(R.string.function_measure_channel_calculus_delete_confirm_dialog_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteChannelCalculus();
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}

	protected void deleteChannelCalculus() {
		// Only a result code is returned, with no intent or data.
		setResult(AppUtil.RESULT_DELETED);

		finish();
	}

	/**
	 * A tap while a channel popup is open just closes it. Otherwise a new popup is anchored under
	 * the tapped row, and which is captured so the pick goes to the right side.
	 */
	protected void openChannelDataListPopup(View anchor, String which) {
		// ListPopupWindowの表示をトグルさせる
		if (channelDataListPopupWindow != null && channelDataListPopupWindow.isShowing()) {
			channelDataListPopupWindow.dismiss();
		} else {
			// ListPopupWindowにアダプタをセット
			channelDataListPopupWindow = new ListPopupWindow(instance);
			channelDataListPopupWindow.setAdapter(channelDataListAdapter);
			channelDataListPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
					// Gets the ChannelData back from the entry's option map, where onCreate put
					// it.
					KeyValueEntry iconListItem = channelDataListAdapter.getItem(position);
					ChannelData channelData = (ChannelData) iconListItem.optionMap.get("$ChannelData");

					setChannelView(which, channelData);

					channelDataListPopupWindow.dismiss();
				}
			});

			channelDataListPopupWindow.setModal(true);

			// ポップアップを表示するDropDown用にボタンの下部を指定
			channelDataListPopupWindow.setAnchorView(anchor);

			// ドロップダウンを表示
			channelDataListPopupWindow.setAnimationStyle(R.style.ListPopupWindowAnimation);
			channelDataListPopupWindow.show();
		}
	}

	/**
	 * Dismisses any popup still showing, so no popup window outlives the activity.
	 */
	@Override
	protected void onDestroy() {
		// ポップアップ表示中なら非表示に
		if (channelDataListPopupWindow != null && channelDataListPopupWindow.isShowing()) {
			channelDataListPopupWindow.dismiss();
		}
		if (operatorListPopupWindow != null && operatorListPopupWindow.isShowing()) {
			operatorListPopupWindow.dismiss();
		}

		super.onDestroy();
	}

	/**
	 * Only logs the task mode; the parameter named result hides the result field inside this
	 * method.
	 */
	@Override
	public void taskCompleted(Map<String, ?> result) {
		String mode = (String) result.get("TASK_MODE");

		if (debug > 2) Log.v("HOGE", "mode=" + mode);

	}
}
