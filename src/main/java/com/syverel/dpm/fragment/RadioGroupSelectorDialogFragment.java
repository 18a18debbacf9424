/*
 * Shows a single-choice list of labelled options as radio buttons and returns the chosen entry.
 * The list-based factory flattens KeyValueEntry objects into parallel key and value string lists,
 * plus the selected key, inside a Bundle. initAlertDialogBuilder rebuilds the entries from those
 * lists, adds one RadioButton per entry with the entry as its tag, and checks the one whose key
 * matches. On OK, onRadioGroupSelectorCompleted sends the tagged entry of the checked button, or
 * null, to the inherited task.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ラジオグループからの選択肢を提供する BaseDialogFragment クラス
 */
public class RadioGroupSelectorDialogFragment extends BaseDialogFragment {
	/**
	 * A value of 3 passes the above-2 test, so every OK logs the chosen entry.
	 */
	private int debug = 3;
	
	/**
	 * Holds the group built in initAlertDialogBuilder; the OK handler reads the checked button
	 * from it.
	 */
	protected RadioGroup selectRadioGroup = null;
	/**
	 * Cleared each time the dialog is built, so rebuilding does not duplicate entries.
	 */
	protected List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
	
	/**
	 * RadioGroupSelectorDialogFragment のインスタンス生成メソッド
	 * @param _title
	 * @param _type
	 * @param _message
	 * @param _keyValueEntryList
	 * @param _hint
     * @return RadioGroupSelectorDialogFragment
     */
	public static RadioGroupSelectorDialogFragment newInstance(String _title, String _type, String _message, List<KeyValueEntry> _keyValueEntryList, String _hint) {
		// If several entries are marked selected, the last one wins. If none is, the empty string
		// is passed as the selected key.
		List<String> keyList = new ArrayList<String>();
		List<String> valueList = new ArrayList<String>();
		String selected = "";
		for(int i=0; i<_keyValueEntryList.size(); i++){
			KeyValueEntry entry = _keyValueEntryList.get(i);
			keyList.add(entry.key);
			valueList.add(entry.value);
			if(entry.isSelected)selected = entry.key;
		}
		return newInstance(_title, _type, _message, keyList, valueList, selected, _hint);
	}
	
	/**
	 * RadioGroupSelectorDialogFragment のインスタンス生成メソッド
	 * @param _title
	 * @param _type
	 * @param _message
	 * @param _keyList
	 * @param _valueList
	 * @param _selected
	 * @param _hint
     * @return RadioGroupSelectorDialogFragment
     */
	public static RadioGroupSelectorDialogFragment newInstance(String _title, String _type, String _message, List<String> _keyList, List<String> _valueList, String _selected, String _hint) {
		Bundle bundle = new Bundle();
		bundle.putString("title", _title);
		bundle.putString("type", _type);
		bundle.putString("message", _message);
		// putStringArrayList needs an ArrayList, so the lists are copied. Both lists must be the
		// same length, because valueList is read at each index of keyList.
		bundle.putStringArrayList("key_list", new ArrayList<String>(_keyList));
		bundle.putStringArrayList("value_list", new ArrayList<String>(_valueList));
		bundle.putString("value", _selected);
		bundle.putString("hint", _hint);
		return newInstance(bundle);
	}
	
	/**
	 * RadioGroupSelectorDialogFragment のインスタンス生成メソッド
	 * @param _args
     * @return RadioGroupSelectorDialogFragment
     */
	public static RadioGroupSelectorDialogFragment newInstance(Bundle _args) {
		RadioGroupSelectorDialogFragment frg = new RadioGroupSelectorDialogFragment();
		frg.setArguments(_args);
		return frg;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title = getArguments().getString("title");
		ArrayList<String> keyList = getArguments().getStringArrayList("key_list");
		ArrayList<String> valueList = getArguments().getStringArrayList("value_list");
		String message = getArguments().getString("message");
		// Stored under "value", but this holds the selected key, not a label.
		String selected = getArguments().getString("value");
		String hint = getArguments().getString("hint");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.radio_group_selector_view, null);

		// An empty message leaves the layout's default text in place.
		if(!FenvaDorUtil.isNullOrNone(message)){
			TextView tv = (TextView)v.findViewById(R.id.RadioGroupMessageTextView);
			tv.setText(message);
		}

		selectRadioGroup = (RadioGroup)v.findViewById(R.id.SelectRadioGroup);

		list.clear();
		for(int i=0; i<keyList.size(); i++){
			KeyValueEntry entry = new KeyValueEntry(keyList.get(i), valueList.get(i));
			list.add(entry);

			RadioButton rb = new RadioButton(getActivity());
			// The tag carries the entry itself, so the OK handler can recover key and value from
			// the checked button alone.
			rb.setTag(entry);
			rb.setText(entry.value);

			// The button must be added before check(). RadioGroup assigns an id to a child without
			// one when it is added, and check() needs that id.
			selectRadioGroup.addView(rb);
			
			// A null selected key matches nothing, so no button starts checked.
			if(entry.key.equals(selected))
			{
				selectRadioGroup.check(rb.getId());
			}
		}
		
		if (!FenvaDorUtil.isNullOrNone(hint)) {

			TextView tv = (TextView) v.findViewById(R.id.RadioGroupSelectorHintTextView);
			tv.setText(hint);
		}

		builder.setTitle(title);
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onRadioGroupSelectorCompleted(dialog);
				}
			});
		// Cancel has no listener, so it only closes the dialog without notifying the task.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	/**
	 * 選択された項目を task に通知してダイアログを閉じる
	 * @param _dialog
	 */
	protected void onRadioGroupSelectorCompleted(DialogInterface _dialog) {
		String type = getArguments().getString("type");
		
		if(task!=null){
			// With nothing checked this is -1, findViewById returns null, and RESULT is sent as
			// null.
			int id = selectRadioGroup.getCheckedRadioButtonId();
			RadioButton rb = (RadioButton)selectRadioGroup.findViewById(id);
			KeyValueEntry entry = null;
			if(rb!=null){
				entry = (KeyValueEntry)rb.getTag();
			}

			if(debug>2){
				Log.v("HOGE", "entry="+entry);
			}

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", "TASK_MODE_RADIO_GROUP_SELECTOR_COMPLETED");
			map.put("RESULT", entry);
			map.put("URI", type);
			task.taskCompleted(map);
		}
		
		// The dialog closes whether or not a task is attached.
		_dialog.dismiss();
	}
}
