/*
 * Profile version of BatteryDataFragment: it inflates the profile layout, puts the hosting
 * activity's profile list adapter on the list view, and loads the profile parameter choices. The
 * selected parameter is kept in the activity, so a new view restores it; the first choice is used
 * when none is stored. It then binds the pass, warning and fail views and refreshes them through
 * updateResult.
 */
package com.syverel.dpm.func.battery;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.syverel.dpm.R;

/**
 * 
 * @ClassName: BatteryProfileFragment
 * @Description: プロファイルをリスト表示
 */
public class BatteryProfileFragment extends BatteryDataFragment
{
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
{
	Log.v("HOGE", "onCreateView(" + container + ")");
	View view = inflater.inflate(R.layout.function_battery_profile, container, false);
	
	// アダプタの構築
	this.initAdapter(view);
	
	// リストの構築
	ListView listView = (ListView)view.findViewById(R.id.BatteryProfileListView);
	// The adapter comes from the hosting activity rather than being built here.
	listView.setAdapter(this.activity.getProfileListAdapter());
	
	return view;
}

/**
 * The type string is "profile#" plus the fragment type, for example "profile#" + fragmentType.
 */
@Override
protected String getFragmentType(final String fragmentType)
{
	// フラグメント判定の文字列を構築する
	return "profile" + "#" + fragmentType;
}

/**
 * 
 * @Title: initAdapter
 * @Description: データの初期化
 * @param view 対象
 */
@Override
protected void initAdapter(final View view)
{
	// The base setup runs first; searchParameterValueTextView, used below, is not assigned in this
	// class.
	super.initAdapter(view);
	
	// パラメータ選択，リストの定義
	try
	{
		// A load failure is swallowed, leaving whatever list the field already held.
		this.searchParameterList = KeyValueEntryArrayAdapter.getList(this.activity, "function_battery_profile_parameter");
	}
	catch(Exception ex)
	{
		
	}
	
	// パラメータ選択，選択値の初期化
	this.parameterEntry = this.activity.getProfileParameterEntry();
	if(this.parameterEntry == null)
	{
		// The first choice becomes the default and is stored back in the activity for later views.
		this.parameterEntry = this.searchParameterList.get(0);
		
		this.activity.setProfileParameterEntry(this.parameterEntry);
	}
	for(int i = 0,l = this.searchParameterList.size();i < l;i++)
	{
		KeyValueEntry e = this.searchParameterList.get(i);
		// Exactly the entries equal to the stored choice are marked selected.
		e.isSelected = e.equals(this.parameterEntry);
	}
	this.searchParameterValueTextView.setText(this.parameterEntry.value);
	
	// 判定結果表示
	this.batteryResultPassTextView = (TextView)view.findViewById(R.id.BatteryResultPassTextView);
	this.batteryResultWarningTextView = (TextView)view.findViewById(R.id.BatteryResultWarningTextView);
	this.batteryResultFailTextView = (TextView)view.findViewById(R.id.BatteryResultFailTextView);
	// Called only after all three result views are assigned.
	this.updateResult();
}


}
