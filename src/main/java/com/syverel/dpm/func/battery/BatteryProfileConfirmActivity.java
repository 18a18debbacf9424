/*
 * Asks the user to confirm a profile deletion, choosing its message from the EXTRA_REFERRER extra
 * of the launching intent and closing at once when that extra is missing. The save button returns
 * RESULT_OK and the delete button returns AppUtil.RESULT_DELETED, each with the launching intent,
 * so the caller gets back the extras it sent. The cancel button returns RESULT_CANCELED with no
 * data.
 */
package com.syverel.dpm.func.battery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;

/**
 * 
 * @ClassName: BatteryProfileConfirmActivity
 * @Description: プロファイルの確認画面
 */
public class BatteryProfileConfirmActivity extends FragmentActivity
{
/**
 * A value above 2 turns on verbose logging of the referrer.
 */
private int debug = 3;

protected String referrer = null;

/**
 * 
 * @Title: onCreate
 * @Description: 作成時（初回）に呼び出されます．
 * @param savedInstanceState 退避データ
 */
@Override
public void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);
	
	// コンテントビュー
    this.setContentView(R.layout.function_battery_profile_confirm);

	// インテントからデータ取得
	Intent intent = this.getIntent();
	if(intent != null)
	{
		this.referrer = intent.getStringExtra("EXTRA_REFERRER");
	}
	// The early return stops setup of the buttons and message when there is no referrer.
	if(intent == null || FenvaDorUtil.isNullOrNone(this.referrer))
	{
		this.finish();
		return;
	}
	if(debug > 2)
	{
		Log.v("HOGE", "referrer=" + this.referrer);
	}

	// 表示の更新
	TextView messageTextView = (TextView) this.findViewById(R.id.MessageTextView);
	// Both delete-all referrers show the same message; the selected-transfer case puts EXTRA_TEXT
	// into its message; any other referrer leaves the layout's text as it is.
	if("EXTRA_REFERRER_PROFILE_DELETE_ALL".equals(this.referrer))
	{
		messageTextView.setText(R.string.function_battery_profile_confirm_delete_all_message);
	}
	else if("EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL".equals(this.referrer))
	{
		messageTextView.setText(R.string.function_battery_profile_confirm_delete_all_message);
	}
	else if("EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED".equals(this.referrer))
	{
		String text = intent.getStringExtra("EXTRA_TEXT");
		messageTextView.setText(this.getString(R.string.function_battery_profile_confirm_delete_unit_message, text));
	}

	(this.findViewById(R.id.SaveButton)).setOnClickListener(new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			BatteryProfileConfirmActivity.this.onClickSaveButton();
		}
    });
	(this.findViewById(R.id.DeleteButton)).setOnClickListener(new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			BatteryProfileConfirmActivity.this.onClickDeleteButton();
		}
    });
	(this.findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			// キャンセルを返す
			BatteryProfileConfirmActivity.this.setResult(Activity.RESULT_CANCELED);
			
			// アクティビティの終了
			BatteryProfileConfirmActivity.this.finish();
		}
    });
}

/**
 * 
 * @Title: onClickSaveButton
 * @Description: 保存するボタンのイベント
 */
public void onClickSaveButton()
{
	// インテントの取得
	Intent intent = this.getIntent();
	
	// 成功を返す
	this.setResult(Activity.RESULT_OK, intent);
	
	// アクティビティの終了
	BatteryProfileConfirmActivity.this.finish();
}

/**
 * 
 * @Title: onClickDeleteButton
 * @Description: 削除するボタンのイベント
 */
public void onClickDeleteButton()
{
	// インテントの取得
	Intent intent = this.getIntent();
	
	// 削除を返す
	this.setResult(AppUtil.RESULT_DELETED, intent);
	
	// アクティビティの終了
	BatteryProfileConfirmActivity.this.finish();
}
}
