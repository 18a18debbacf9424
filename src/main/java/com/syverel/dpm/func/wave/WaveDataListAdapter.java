/*
 * Drag-sortable list of channel rows for the waveform screen. ChannelValueHolder draws each row
 * using two background colours from resources, and selection events reach the listener as a map.
 */
package com.syverel.dpm.func.wave;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;
import com.syverel.dpm.dao.ChannelValueHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 計測値リストのAdapter
 *
 */
public class WaveDataListAdapter extends DynamicListAdapter {
	/**
	 * リソースID
	 */
	protected int viewResourceId;	
	/**
	 * Placeholders that the constructor replaces with resource colours.
	 */
	protected int bg_color_1 = Color.RED;
	protected int bg_color_2 = Color.BLUE;
	
	/**
	 * データ更新をActivityへ通知するためのTaskCompleteListener
	 */
	protected TaskCompleteListener task;
	
	/**
	 * LayoutInflater
	 */
	protected LayoutInflater inflater;
	
	/**
	 * コンストラクタ
	 * @param context
	 * @param resource
	 * @param objects
	 * @param task
	 */
	public WaveDataListAdapter(Context context, int resource,List<KeyValueEntry> objects,TaskCompleteListener task){	
		super(context,resource,objects,task);
		this.viewResourceId = resource;
		this.task = task;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		bg_color_1 = ContextCompat.getColor(context, R.color.bg_color_1);
		bg_color_2 = ContextCompat.getColor(context, R.color.bg_color_2);
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
		ChannelValueHolder holder = null;
		
		// New rows get a holder stored in their tag, and recycled rows reuse it.
		if(v == null){
			v = inflater.inflate(this.viewResourceId, null);
			holder = ChannelValueHolder.createHolder(v,bg_color_1,bg_color_2);
			v.setTag(holder);
		}else{
			holder = (ChannelValueHolder)v.getTag();
		}
	
		/**ドラッグ開始アイテムを不可視にする*/
		if(this.dragItemId == INVALID_ID){
			v.setVisibility(View.VISIBLE);
		}else if(getItemId(position)==this.dragItemId){
			v.setVisibility(View.INVISIBLE);
		}else{
			v.setVisibility(View.VISIBLE);
		}	
		
		KeyValueEntry entry = items.get(position);		

		// Rows on this screen never show the checkbox.
		boolean showCheckBox = false;
		
		holder.initView(entry, showCheckBox);
		
		return v;
	}
	
	@Override
	public void taskCompleted(String mode, KeyValueEntry entry,String uri){
		if(this.task!=null){
			Map<String,Object> resultMap = new HashMap<String,Object>();
			resultMap.put("TASK_MODE", mode);
			resultMap.put("RESULT", entry);
			resultMap.put("URI", uri);
			this.task.taskCompleted(resultMap);
		}		
	}	
}
