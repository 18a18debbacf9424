/*
 * Builds the report-creation settings dialog, which edits header fields: title, subtitle,
 * destination, creator, logo and data title setting. Text fields are filled from the arguments,
 * while the logo and data title values live in view tags so the label shown can differ from the
 * stored value. The logo, page order and data title buttons, like OK, each send the whole current
 * header to the inherited task under a different TASK_MODE and then close the dialog. The caller
 * performs the chosen follow-up. Clear only resets the logo tag, and Cancel closes without any
 * report.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 「帳票作成」ダイアログの BaseDialogFragment クラス
 */
public class ReportCreateSettingsFragment extends BaseDialogFragment {
	/**
	 * At 1 this fails the above-2 test, so the header map is not logged.
	 */
	private int debug = 1;
	
	/**
	 * These view fields are set in initAlertDialogBuilder and read by taskCompleted, so they are
	 * valid only after the dialog has been built.
	 */
	protected EditText reportTitleEditText = null;
	protected EditText reportSubTitleEditText = null;
	protected EditText reportDestinationEditText = null;
	protected EditText reportCreatorEditText = null;
	protected TextView reportLogoTextView = null;

	protected TextView reportDataTitleSettingTextView = null;

	/**
	 * ReportCreateSettingsFragment のインスタンス生成メソッド
	 * @param _title
	 * @param _reportTitle
	 * @param _reportSubTitle
	 * @param _reportDestination
	 * @param _reportCreator
	 * @param _reportLogo
	 * @param _dataTitleSetting
	 * @return ReportCreateSettingsFragment
     */
	public static ReportCreateSettingsFragment newInstance(String _title, String _reportTitle, String _reportSubTitle, String _reportDestination, String _reportCreator, String _reportLogo, String _dataTitleSetting) {
		Bundle bundle = new Bundle();
		bundle.putString("title", _title);
		bundle.putString("reportTitle", _reportTitle);
		bundle.putString("reportSubTitle", _reportSubTitle);
		bundle.putString("reportDestination", _reportDestination);
		bundle.putString("reportCreator", _reportCreator);
		bundle.putString("reportLogo", _reportLogo);
		bundle.putString("dataTitleSetting", _dataTitleSetting);
		return newInstance(bundle);
	}

	/**
	 * ReportCreateSettingsFragment のインスタンス生成メソッド
	 * @param _args
	 * @return ReportCreateSettingsFragment
     */
	public static ReportCreateSettingsFragment newInstance(Bundle _args) {
		ReportCreateSettingsFragment frg = new ReportCreateSettingsFragment();
		frg.setArguments(_args);
		return frg;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		String title = getArguments().getString("title");
		// An empty or null title falls back to the default report caption.
		if(FenvaDorUtil.isNullOrNone(title)){
			title = getActivity().getResources().getString(R.string.report_create_settings_report);
		}
		
		// Missing keys become empty strings, so the setText calls below never receive null.
		String reportTitle = getArguments().getString("reportTitle", "");
		String reportSubTitle = getArguments().getString("reportSubTitle", "");
		String reportDestination = getArguments().getString("reportDestination", "");
		String reportCreator = getArguments().getString("reportCreator", "");
		String reportLogo = getArguments().getString("reportLogo", "");
		String dataTitleSetting = getArguments().getString("dataTitleSetting", "");

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.report_create_settings, null);

		builder.setTitle(title);
		
		reportTitleEditText = (EditText)v.findViewById(R.id.ReportTitleEditText);
		reportTitleEditText.setText(reportTitle);

		reportSubTitleEditText = (EditText)v.findViewById(R.id.ReportSubTitleEditText);
		reportSubTitleEditText.setText(reportSubTitle);

		reportDestinationEditText = (EditText)v.findViewById(R.id.ReportDestinationEditText);
		reportDestinationEditText.setText(reportDestination);

		reportCreatorEditText = (EditText)v.findViewById(R.id.ReportCreatorEditText);
		reportCreatorEditText.setText(reportCreator);

		reportLogoTextView = (TextView)v.findViewById(R.id.ReportLogoTextView);
		// The tag holds the real logo value and the text is only for display. An empty tag means
		// no logo, and then the default label is shown.
		if(FenvaDorUtil.isNullOrNone(reportLogo)){
			reportLogoTextView.setTag("");
			reportLogoTextView.setText(R.string.report_create_settings_report_logo_default);
		}else{
			reportLogoTextView.setTag(reportLogo);
			reportLogoTextView.setText(reportLogo);
		}

		Button editButton = (Button)v.findViewById(R.id.ReportLogoEditButton);
		editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickEditLogoButton();
			}
		});
		

		Button clearButton = (Button)v.findViewById(R.id.ReportLogoClearButton);
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Resetting the tag to empty makes taskCompleted report no logo.
				reportLogoTextView.setTag("");
				reportLogoTextView.setText(R.string.report_create_settings_report_logo_default);
			}
		});
		
		Button pageOrderButton = (Button)v.findViewById(R.id.ReportPageOrderEditButton);
		pageOrderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPageOrderEditButton();
			}
		});
		
		reportDataTitleSettingTextView = (TextView)v.findViewById(R.id.ReportDataTitleSettingTextView);
		try{
			// Shows the label of the entry whose key equals dataTitleSetting. The tag keeps the
			// raw setting even when the label falls back to the first entry.
			List<KeyValueEntry> list = KeyValueEntryArrayAdapter.getList(getActivity(), "report_data_title_setting");
			String str = "";
			for(int i = 0; i < list.size(); i++) {
				KeyValueEntry entry = list.get(i);
				if(entry.key.equals(dataTitleSetting)){
					str=entry.value;
					break;
				}
			}
			// Covers both no matching key and a match with an empty label. For example, an unknown
			// setting shows the first entry's label while its tag stays the unknown value.
			if(FenvaDorUtil.isNullOrNone(str)){
				str=list.get(0).value;
			}
			reportDataTitleSettingTextView.setText(str);
			reportDataTitleSettingTextView.setTag(dataTitleSetting);
		}catch(Exception e){
			
		}
		
		Button dataTitleSettingButton = (Button)v.findViewById(R.id.ReportDataTitleSettingButton);
		dataTitleSettingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickDataTitleSettingButton();
			}
		});

		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok,
			new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onSettingCompleted(dialog);
				}
			});
		// Cancel closes without calling taskCompleted, so nothing is reported.
		builder.setNegativeButton(android.R.string.cancel, null);

		return builder;
	}

	/**
	 * taskCompleted
	 * @param _mode
     */
	private void taskCompleted(String _mode){
		// Without a task nothing is sent, but the calling handlers still dismiss the dialog.
		if(task != null) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("TASK_MODE", _mode);
			
			Map<String, String> reportHeaderMap = new HashMap<String, String>();
			String tmpReportTitle = reportTitleEditText.getText().toString();
			// An empty title is replaced by the default caption, so the header always has a title;
			// the other text fields may stay empty.
			if(FenvaDorUtil.isNullOrNone(tmpReportTitle)){
				tmpReportTitle = getActivity().getResources().getString(R.string.report_create_settings_report);
			}
			reportHeaderMap.put("title", tmpReportTitle);
			reportHeaderMap.put("sub_title", reportSubTitleEditText.getText().toString());
			reportHeaderMap.put("destination", reportDestinationEditText.getText().toString());
			reportHeaderMap.put("creator", reportCreatorEditText.getText().toString());

			// Both values come from the tags set during building, not from the displayed text.
			reportHeaderMap.put("logo", (String)reportLogoTextView.getTag());
			reportHeaderMap.put("data_title_setting", (String)reportDataTitleSettingTextView.getTag());
			
			if(debug>2){
				Log.v("HOGE", "reportHeaderMap="+reportHeaderMap);
			}
			
			// RESULT is a String-to-String map keyed title, sub_title, destination, creator, logo
			// and data_title_setting.
			map.put("RESULT", reportHeaderMap);
			task.taskCompleted(map);
		}
	}

	/**
	 * 「帳票ロゴの選択」ボタンクリックの実行処理
	 */
	protected void onClickEditLogoButton() {
		// Reports before dismissing, so the receiver gets the header as currently edited, together
		// with the request to choose a logo.
		taskCompleted("TASK_MODE_REPORT_EDIT_LOGO");
		dismiss();
	}

	/**
	 * 「帳票のページ構成の選択」ボタンクリックの実行処理
	 */
	protected void onClickPageOrderEditButton() {
		taskCompleted("TASK_MODE_REPORT_EDIT_PAGE_ORDER");
		dismiss();
	}

	/**
	 * 「帳票データのタイトルの設定」ボタンクリックの実行処理
	 */
	protected void onClickDataTitleSettingButton() {
		taskCompleted("TASK_MODE_REPORT_DATA_TITLE_SETTING");
		dismiss();
	}

	/**
	 * 「OK」ボタンクリックの実行処理
	 * @param _dialog
	 */
	protected void onSettingCompleted(DialogInterface _dialog) {
		// Closes through the DialogInterface passed to the button handler, after the header has
		// been reported.
		taskCompleted("TASK_MODE_REPORT_CREATE_SETTINGS_COMPLETED");
		_dialog.dismiss();
	}
}
