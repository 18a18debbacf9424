/*
 * Shows one HID set for viewing, creating, editing, saving or deleting, built on
 * DeviceEditActivity's form. initView picks one of three modes from the intent: new when no entry
 * is passed, preset when the entry key is not a number, and update otherwise. The viewerMode flag
 * switches between read-only and edit states, and after each change setReadOnly or setEditMode is
 * run together with setMenuMode so the title field, buttons and action-bar items agree. Saving
 * goes from showSaveMenu through the selector dialog back into taskCompleted, which calls
 * saveHidSet, while HidSetUtil performs the add, overwrite and delete. hidSetMap holds the last
 * saved values, and leaving or cancelling compares it with createHidsetMap() to decide whether to
 * ask first.
 */
package com.syverel.dpm.func.hidset;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DeviceEditActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HidSetEditActivity extends DeviceEditActivity implements TaskCompleteListener {
	
	/**
	 * Verbose logs are gated on debug>2, so at 2 the traces in onPrepareOptionsMenu, taskCompleted
	 * and onMyActivityResult stay silent, while the ones in saveHidSet always print.
	 */
	protected int debug=2;
	
	/**
	 * Entry being shown; its key is parsed as a list index, and a negative or non-numeric key
	 * marks a preset. It stays null in new mode until the first save.
	 */
	private KeyValueEntry hidSetEntry ;
	
	/**
	 * Captured in initView so setEditMode can put it back after setReadOnly replaces it with a
	 * flat colour.
	 */
	private Drawable originalBackground;
	
	/**
	 * True while the form is read-only; both the save button and the back action branch on it.
	 */
	boolean viewerMode = true;

	@Override
	protected boolean initView(String subCmd) {
		// Other sub-commands are declined so the base class can handle them.
		if(!"hidset".equals(subCmd)) return false;
		
		// get Intent Extra & Bundle parameters
		Intent intent = getIntent();
		
		dataTitleName = getString(R.string.function_hidset_name);
		
		// get device list
		ArrayList<KeyValueEntry> entryList = intent.getParcelableArrayListExtra("EXTRA_DEVICE");
		if(entryList != null){
			for(int i=0;i<entryList.size();i++){
				KeyValueEntry entry = entryList.get(i);
				try{
					// An entry whose option text fails to parse is dropped by the empty catch, so
					// deviceList can be shorter than the extra.
					entry.optionMap.putAll(AppUtil.text2map(entry.optionText));
					deviceList.add(entry);
				}catch (Exception e) {}
			}
		}
		
		originalBackground = dataTitleEditText.getBackground();
		findViewById(R.id.DataLabelTextView).setVisibility(View.GONE);
		findViewById(R.id.HidSetHeaderSyncView).setVisibility(View.GONE);
		findViewById(R.id.DateTimeTextView).setVisibility(View.GONE);

		try {
			// Loaded for every mode and trimmed below: cleared for new sets so showSaveMenu saves
			// at once, and its first entry removed for presets.
			menuList = KeyValueEntryArrayAdapter.getList(this,"function_hidset_save_menu");
		} catch (Exception e) {}
		
		hidSetEntry = intent.getParcelableExtra("EXTRA_DATA");
		// No EXTRA_DATA means a new set, which opens straight in edit mode.
		if(hidSetEntry==null){
			mode = HidSetUtil.EDIT_MODE_HIDSET_NEW;
			viewerMode = false;
			setDeafaultHidSetMap();
			setEditMode();
			menuList.clear();
		} else {
			try{
				hidSetEntry.optionMap.putAll(AppUtil.json2map(hidSetEntry.optionText));
			}catch (Exception e) {}
			
			dataTitleEditText.setText(hidSetEntry.value);
			// For example, key "3" gives index 3 and update mode, while a key that is not a number
			// gives -1 and preset mode.
			int idx = FenvaDorUtil.s2i(hidSetEntry.key, -1);
			if(idx<0){
				mode = HidSetUtil.EDIT_MODE_HIDSET_PRESET;
				menuList.remove(0);
			}else{
				mode = HidSetUtil.EDIT_MODE_HIDSET_UPDATE;
			}
			// This becomes the baseline that back navigation compares the form with and that
			// cancelling restores.
			hidSetMap.putAll(hidSetEntry.optionMap);
			setReadOnly();
		}

		return true;
	}

	@Override
	protected void onClickDataTitle() {
		EditTextDialogFragment.newInstance(dataTitleName, "hidset_name", 
				dataTitleEditText.getText().toString(), null, -1, null).show(getSupportFragmentManager(), "EditTextDialogFragment");
	}

	@Override
	protected void setHidSetName(String hidSetName) {
		dataTitleEditText.setText(hidSetName);
	}

	@Override
	protected void setReadOnly() {
		super.setReadOnly();
        dataTitleEditText.setBackgroundColor(ContextCompat.getColor(this,R.color.bg_color_3));
		dataTitleEditText.setEnabled(false);
		saveButton.setText(R.string.common_modify);
		// The set button is shown in preset and update modes but disabled when deviceList is
		// empty; in new mode its visibility is left to the base class.
		if(!HidSetUtil.EDIT_MODE_HIDSET_NEW.equals(mode)){
			setButton.setVisibility(View.VISIBLE);
			if(deviceList.isEmpty()){
				setButton.setEnabled(false);
				setButton.setTextColor(ContextCompat.getColor(this,R.color.menu_label_text_color));
			}else{
				setButton.setEnabled(true);
			}
		}
	}

	@Override
	protected void setEditMode() {
		super.setEditMode();
		dataTitleEditText.setBackground(originalBackground);
		dataTitleEditText.setEnabled(true);
		saveButton.setText(R.string.common_save);
		if(!HidSetUtil.EDIT_MODE_HIDSET_NEW.equals(mode))
			setButton.setVisibility(View.GONE);
	}

	// mMenu セラクタ を取得するための変数
	private Menu mMenu=null;

	@Override
	protected void initMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.function_hidset_edit, menu);
		// Kept so setMenuMode can reach the delete item later.
		mMenu = menu;
	}

	/**
	 * Does nothing until a menu exists. Delete is offered only for a stored set in viewer mode,
	 * and in edit mode the back label reads Cancel.
	 */
	private void setMenuMode(){
		if(mMenu==null) return ;
		MenuItem deleteItem = mMenu.findItem(R.id.FunctionHidSetDeleteMenuItem);
		if(HidSetUtil.EDIT_MODE_HIDSET_NEW.equals(mode)){
			deleteItem.setVisible(false);
			actionBarBackImageView.setVisibility(View.VISIBLE);
		}else if(HidSetUtil.EDIT_MODE_HIDSET_UPDATE.equals(mode)){
			if(viewerMode){ // VIEWER MODE
				actionBarBackImageView.setVisibility(View.VISIBLE);
				actionBarBackTextView.setText(R.string.common_back);
				deleteItem.setVisible(true);
			}else{ // EDIT MODE
				actionBarBackImageView.setVisibility(View.INVISIBLE);
				actionBarBackTextView.setText(R.string.common_cancel);
				deleteItem.setVisible(false);
			}
		}else if(HidSetUtil.EDIT_MODE_HIDSET_PRESET.equals(mode)){
			if(viewerMode){
				actionBarBackImageView.setVisibility(View.VISIBLE);
				actionBarBackTextView.setText(R.string.common_back);
			}else{
				actionBarBackImageView.setVisibility(View.GONE);
				actionBarBackTextView.setText(R.string.common_cancel);
			}
			deleteItem.setVisible(false);
		}else{
			deleteItem.setVisible(false);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		if(debug>2) Log.v("HOGE","onPrepareOptionsMenu("+menu+")");
		super.onPrepareOptionsMenu(menu);
		// Re-captured on each prepare so setMenuMode acts on the current menu instance.
		this.mMenu = menu;
		
		setMenuMode();
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if(id == android.R.id.home){
			FenvaDorAndroidUtil.showToast(this, "HOMEボタン");
			finish();
			return true;
		}
		if(id == R.id.FunctionHidSetDeleteMenuItem){
			showDeleteConfirmDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClickSetButton(){
		// Only new sets get the confirmation dialog, and only until its checkbox has been ticked
		// once. The dialog answers through taskCompleted, which then runs the base set action.
		if(HidSetUtil.EDIT_MODE_HIDSET_NEW.equals(mode)){
			boolean confirmed = FenvaDorAndroidUtil.getPreferenceValue(this,
					"PREF_FUNCTION_HIDSET_SET_CONFIRMED",false);
			if(confirmed){
				super.onClickSetButton();
			}else{
				HidSetEditDialogFragment.newInstance(getString(R.string.function_hidset_edit_set_confirm_dialog_message))
						.show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
			}
		}else{
			super.onClickSetButton();
		}
	}

	public void showSaveMenu(){
		// An empty menu (new mode, or a failed load) skips the choice and saves as a new entry.
		if(menuList.isEmpty()){
			saveHidSet("save_as");
		}else{
			SelectorDialogFragment.newInstance(
					getResources().getString(R.string.home_function_hidset), 
					"SELECTOR_MODE_ITEMS", "save_menu", menuList, true)
				.show(getSupportFragmentManager(), "SelectorDialogFragment");	
		}
	}

	/**
	 * saveType is the key of the chosen save-menu entry. In update mode only "override_save"
	 * overwrites the stored entry, and any other value appends a copy.
	 */
	public void saveHidSet(String saveType){
		String hidSetName = dataTitleEditText.getText().toString();
		Map<String, String> newValue = createHidsetMap();
		newValue.put("name", hidSetName);
		
		Log.v("HOGE", "*********** hidset = "+newValue + " : "+mode);

		// New and preset sets are always appended, never overwritten. On success the screen
		// switches to update mode so later saves can target the new entry.
		if(HidSetUtil.EDIT_MODE_HIDSET_NEW.equals(mode) ||
				HidSetUtil.EDIT_MODE_HIDSET_PRESET.equals(mode)){
			if(HidSetUtil.addHidSetMap(this, newValue)){
				hidSetMap.putAll(newValue);
				setValue(hidSetMap);
				mode = HidSetUtil.EDIT_MODE_HIDSET_UPDATE;
				List<KeyValueEntry> hidSetList = HidSetUtil.getHidSetList(this);
				// The appended entry is taken to be the last one in the list HidSetUtil returns.
				hidSetEntry = hidSetList.get(hidSetList.size()-1);
				try {
					// Reloaded in full because new mode had cleared it.
					menuList = KeyValueEntryArrayAdapter.getList(this,"function_hidset_save_menu");
				} catch (Exception e) {}
			}
		}else if(HidSetUtil.EDIT_MODE_HIDSET_UPDATE.equals(mode)){
			int idx = FenvaDorUtil.s2i(hidSetEntry.key, -1);
			Log.v("HOGE", "*********** index = "+idx);
			Log.v("HOGE", "*********** hidSetEntry = "+hidSetEntry);
			if(idx>=0){
				if("override_save".equals(saveType)){
					boolean result = HidSetUtil.setHidSetMap(this, idx, newValue);
					Log.v("HOGE", "*********** result = "+result);
					if(result){
						// The local entry is updated too, so later saves and the title see the new
						// values without a reload.
						hidSetEntry.value = hidSetName;
						hidSetEntry.optionMap.putAll(newValue);
						hidSetMap.putAll(newValue);
						setValue(hidSetMap);
					}
				}else{
					if(HidSetUtil.addHidSetMap(this, newValue)){
						hidSetMap.putAll(newValue);
						setValue(hidSetMap);
						mode = HidSetUtil.EDIT_MODE_HIDSET_UPDATE;
						List<KeyValueEntry> hidSetList = HidSetUtil.getHidSetList(this);
						hidSetEntry = hidSetList.get(hidSetList.size()-1);
					}
				}
			}
		}
		// Whatever the outcome, including a failed add, the screen returns to read-only viewer
		// state.
		viewerMode = true;
		setReadOnly();
		setMenuMode();
	}
	
	@Override
	public void onClickSaveButton(){
		// The save button doubles as Modify: the first press unlocks editing and the second opens
		// the save choice.
		if(viewerMode){
			viewerMode = false;
			setEditMode();
		}else{
			showSaveMenu();
		}
		
		setMenuMode();
	}

	protected void showDeleteConfirmDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.common_confirm)
			.setMessage(getResources().getString(R.string.function_hidset_confirm_dialog_delete_message)) 
			.setPositiveButton(R.string.common_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					deleteHidSet();
				}
			}).setNegativeButton(R.string.common_cancel, null)
			.show();
	}

	private void deleteHidSet(){
		// Delete is offered only in update mode, so the key parses to a real index. The screen
		// closes only if the delete succeeded.
		if(HidSetUtil.deleteHidSetMap(this, FenvaDorUtil.s2i(hidSetEntry.key, -1))){
			finish();
		}
	}

	@Override
	protected void confirmedActionHandler(String uri) {
		// "finish" closes with a slide-out animation. Any other value restores the form from
		// hidSetMap, which discards the edits, and returns to viewer state.
		if("finish".equals(uri)){
			finish();
			overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		}else{
			viewerMode = true;
			setValue(hidSetMap);
			setReadOnly();
			setMenuMode();
		}
	}
	
	@Override
	public void taskCompleted(Map<String, ?> result){
		String taskMode = (String)result.get("TASK_MODE");
		if(debug>2) Log.v("HOGE","taskMode="+taskMode+" @ "+this.getClass().getSimpleName());

		if("TASK_MODE_CONFIRM_COMPLETED".equals(taskMode)){
			String uri = (String)result.get("URI");
			Boolean checked = (Boolean)result.get("RESULT");
			// Reply from HidSetEditDialogFragment. The checkbox only decides whether the dialog is
			// skipped next time; the set action runs either way.
			if("hide_at_nexttime".equals(uri)){
				if(checked!=null && checked){
					FenvaDorAndroidUtil.setPreferenceValue(this, 
							"PREF_FUNCTION_HIDSET_SET_CONFIRMED", true);
				}

				super.onClickSetButton();
			}
		} else if("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)){
			// For a new set, a form that still matches hidSetMap closes at once; otherwise the
			// user is asked before finishing.
			if(HidSetUtil.EDIT_MODE_HIDSET_NEW.equals(mode)){
				if(HidSetUtil.isSameHidSet(createHidsetMap(), hidSetMap)){
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}else{
					confirmNoSetDialog("finish");
				}
			} else if(HidSetUtil.EDIT_MODE_HIDSET_UPDATE.equals(mode)){
				if(viewerMode){
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}else{
					// Unchanged edits drop back to viewer state, while changed ones ask before
					// reverting.
					if(HidSetUtil.isSameHidSet(createHidsetMap(), hidSetMap)){
						viewerMode = true;
						setReadOnly();
						setMenuMode();
					}else{
						confirmNoSetDialog("cancel");
					}
				}
			} else if(HidSetUtil.EDIT_MODE_HIDSET_PRESET.equals(mode)){
				if(viewerMode){
					finish();
					overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				}else{
					if(HidSetUtil.isSameHidSet(createHidsetMap(), hidSetMap)){
						viewerMode = true;
						setReadOnly();
						setMenuMode();
					}else{
						confirmNoSetDialog("cancel");
					}
				}
			}
		} else if("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)){
			KeyValueEntry entry = (KeyValueEntry)result.get("RESULT");
			String uri = (String)result.get("URI");
			// Only the save menu is handled here, and the chosen entry's key becomes the save
			// type.
			if("save_menu".equals(uri))
				saveHidSet(entry.key);
			else
				super.taskCompleted(result);
		} else {
			super.taskCompleted(result);
		}
	}
	
	@Override
	protected void onMyActivityResult(int requestCode, int resultCode,
			Intent data) {
		if(debug>2) Log.v("HOGE","onActivityResult("+requestCode+" : "+resultCode+")");
		super.onMyActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Empty, so this screen does nothing when this hook is called.
	 */
	@Override
	protected void startGetSyncHidSet() {
	}
}
