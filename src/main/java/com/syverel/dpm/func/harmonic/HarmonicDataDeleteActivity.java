/*
 * Lets the user pick saved harmonic results of one measurement and delete them. Deletion rewrites
 * the stored file so it holds only the results that were not picked. The adapter runs in delete
 * mode. The toggle either narrows the list to the selected entries or restores the full stored
 * list with the selections kept. The all-check button selects or clears every entry. deleteData
 * unchecks the toggle first, so the adapter holds the full list again before selections are
 * counted.
 */
package com.syverel.dpm.func.harmonic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 高調波保存データ削除画面
 */
public class HarmonicDataDeleteActivity extends HarmonicViewerActivity {
	/**
	 * Log verbosity; at 3 the selection traces in the toggle listener are written.
	 */
	private int debug = 3;

	/// 画面処理

	@Override
	protected void initDataListAdapter() {
		super.initDataListAdapter();
		saveDataListAdapter.setDataListMode("MODE_DELETE");
	}

	@Override
	protected void initActionLayout() {
		// この画面ではリストのチェック位置は表示しない
		findViewById(R.id.DataCheckBox).setVisibility(View.INVISIBLE);
		// この画面ではリストのインデックス・カラムタイトル行は表示しない
		findViewById(R.id.DataIndexLabelTextView).setVisibility(View.GONE);
		findViewById(R.id.DataTitleLinearLayout).setVisibility(View.GONE);

		// 全選択/全選択解除ボタンの表示設定
		ImageView deleteCheckImage = (ImageView) findViewById(R.id.DataListDeleteCheckImageView);
		ToggleButton deleteCheckToggle = (ToggleButton) findViewById(R.id.DataListDeleteCheckToggleButton);
		deleteCheckToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// When checked, saveDataList is replaced by only the currently selected entries,
				// and the all-check button is put into its clear-all state.
				List<KeyValueEntry> list = saveDataListAdapter.getSelectedList();// 選択しているリスト
				if (isChecked) {
					if (debug > 2) {
						for (int i=0; i<list.size(); i++) {
							KeyValueEntry kve = list.get(i);
							Log.v("HOGE", "kve(" + i + ")=" + kve + " : " + kve.isSelected);
						}
					}
					saveDataList.clear();
					saveDataList.addAll(list);
					Button btn = (Button) findViewById(R.id.AllCheckButton);
					btn.setTag("check");
					btn.setText(R.string.common_clear_all);
					saveDataListAdapter.notifyDataSetChanged();
					deleteCheckImage.setImageResource(R.drawable.checked_toggle_icon);
				} else {
					if (debug > 2) {
						for (int i=0; i<list.size(); i++) {
							KeyValueEntry kve = list.get(i);
							Log.v("HOGE", "kve(" + i + ")=" + kve + " : " + kve.isSelected);
						}
					}
					saveDataList.clear();
					// When unchecked, the full list is reloaded from storage and added from last
					// to first. Each entry is marked selected when the earlier selected list
					// contains it, so choices made while the list was filtered are kept.
					List<KeyValueEntry> list2 = HarmonicUtil.getDataList(HarmonicDataDeleteActivity.this, measurementData);
					if (list2 != null) {
						for (int i=list2.size()-1; i>=0; i--) {
							KeyValueEntry kve = list2.get(i);
							kve.isSelected = list.contains(kve);// 合わせる
							saveDataList.add(kve);
						}
					}
					saveDataListAdapter.notifyDataSetChanged();
					deleteCheckImage.setImageResource(R.drawable.no_checked_toggle_icon);
				}
			}
		});

		Button btn = (Button) findViewById(R.id.AllCheckButton);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Button btn = (Button) v;
				// The tag holds the button's state: check means everything was checked, so this
				// click clears all; a null or clear tag means this click checks all.
				boolean isChecked = true;
				String tag = (String) v.getTag();
				if ("check".equals(tag)) {
					v.setTag("clear");
					btn.setText(R.string.common_check_all);
					isChecked = false;
				} else {
					v.setTag("check");
					btn.setText(R.string.common_clear_all);
				}
				saveDataListAdapter.setChecked(isChecked);
				saveDataListAdapter.notifyDataSetChanged();
			}
		});

		// 本画面では非表示とする
		findViewById(R.id.ViewLinearLayout).setVisibility(View.GONE);
		findViewById(R.id.FinishLinearLayout).setVisibility(View.GONE);
	}

	@Override
	protected void onClickDeleteButton() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.common_confirm)// タイトル
			.setMessage(R.string.data_delete_confirm_dialog_message)
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {// OK
					deleteData();
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		// The delete menu entry is hidden on this screen.
		menu.findItem(R.id.FunctionHarmonicDeleteMenuItem).setVisible(false);
		return ret;
	}

	protected void deleteData() {
		ToggleButton deleteCheckToggle = (ToggleButton) findViewById(R.id.DataListDeleteCheckToggleButton);
		deleteCheckToggle.setChecked(false);// 全件表示に戻してから選択状態を判定する
		List<KeyValueEntry> list = saveDataListAdapter.getNotSelectedList();// 選択していないデータのリスト
		// If every row is unselected, nothing was chosen, e.g. 5 rows with 5 unselected shows the
		// no-data-selected alert and nothing is written.
		if (list.size() == saveDataListAdapter.getCount()) {
			// 選択したデータがない場合は処理しない
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else {
			try {
				List<Map<String, Object>> results = new ArrayList<Map<String,Object>>();
				// The kept entries are walked from last to first, and each one's optionText is
				// parsed back into a result map. The list built this way replaces results in the
				// stored file, while the file's other fields stay as they were.
				for (int i=list.size()-1; i>=0; i--) {
					KeyValueEntry kve = list.get(i);
		            results.add(AppUtil.text2json2map(kve.optionText));
				}

				String text = new String(FenvaDorUtil.getFileByteArray(AppUtil.getDataContentFile(getApplicationContext(), measurementData)), "UTF-8");
		        JSONObject json = new JSONObject(text);
		        Map<String, Object> map = AppUtil.json2map(json);
	            map.put("results", results);

	            if (AppUtil.setDataList(getApplicationContext(), measurementData, map)) {
		            // ユーザーには削除完了メッセージを表示する
		        	FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm),
		                    getResources().getString(R.string.data_delete_completed));

					setResult(RESULT_OK);
	            } else {
					FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.data_delete_error_delete_exception));
	            }

				// The list is reloaded after both success and failure, so the screen shows what is
				// actually stored.
				reload();
				saveDataListAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
				FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.data_delete_error_delete_exception));
			}
		}
	}

	/**
	 * データタイトルの取得
	 * 
	 * @return 常にtrue
	 */
	@Override
	protected boolean initDataTitle() {
		super.initDataTitle();
		dataTitleEditText.setOnClickListener(null);//タイトルの変更は出来ない
		return true;
	}

	@Override
	protected void reload() {
		// チェックを戻す
		ToggleButton deleteCheckToggle = (ToggleButton) findViewById(R.id.DataListDeleteCheckToggleButton);
		// Unchecking a checked toggle also fires its listener, which refills the list from storage
		// before the base reload runs.
		deleteCheckToggle.setChecked(false);
		Button btn = (Button) findViewById(R.id.AllCheckButton);
		// A null tag makes the next all-check click select every entry.
		btn.setTag(null);
		btn.setText(R.string.common_check_all);

		super.reload();
	}

	@Override
	protected void onDataClick(KeyValueEntry kve) {
		// On this screen a tap only flips the row's selection and redraws the list.
		boolean isSelected = !kve.isSelected;
		kve.isSelected = isSelected;
		saveDataListAdapter.notifyDataSetChanged();
	}
}
