/*
 * Renders memory entries as rows with a checkbox and a title, and keeps each row's selection in
 * the entry's isSelected flag rather than in the view. Rows whose size option is "0" are greyed
 * out and cannot be toggled. Tapping the checkbox or the title of any other row flips the entry
 * and reports TASK_MODE_LIST_ITEM_SELECTED to the listener passed to the constructor. Rows are
 * recycled through a ViewHolder stored as the view's tag.
 */
package com.syverel.dpm.func.memorydownload;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryDownloadListAdapter extends KeyValueEntryArrayAdapter {

	protected int viewResourceId;

	protected TaskCompleteListener task;
    protected LayoutInflater inflater;

	/**
	 * Resolved once in the constructor. initView picks one of the two colours per row, depending
	 * on whether its size is "0".
	 */
	protected int list_no_text_color = 0;
    protected int data_text_color = 0;


	public MemoryDownloadListAdapter( Context context, int viewResourceId, List<KeyValueEntry> valueList, TaskCompleteListener task ) {
		super( context, viewResourceId, valueList );
		this.viewResourceId	= viewResourceId;
		this.task = task;
        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        list_no_text_color = ContextCompat.getColor( context, R.color.list_no_text_color );
        data_text_color = ContextCompat.getColor( context, R.color.data_text_color );

	}

    protected ViewHolder initViewHolder( View convertView ) {
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.dataListLinearLayout = (LinearLayout) convertView.findViewById( R.id.DataListLinearLayout );
        viewHolder.dataCheckBox = (CheckBox) convertView.findViewById( R.id.DataCheckBox );
        viewHolder.dataTitleTextView = (TextView) convertView.findViewById( R.id.DataTitleTextView );
        return viewHolder;
    }

	@Override
	public View getView( int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A new row is inflated and its holder stored as the tag. A recycled row reuses its
		// holder, so initView must reset every property that can differ between rows.
		if( convertView == null ) {
			convertView	= inflater.inflate( viewResourceId, null );

			viewHolder = initViewHolder( convertView );

            convertView.setTag( viewHolder );
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		KeyValueEntry entry = items.get( position );

        initView( viewHolder, entry );

		return convertView;
	}

    protected void initView( final ViewHolder viewHolder, final KeyValueEntry entry ) {

		String sizeStr = (String) entry.optionMap.get( "size" );

        // Compares against the text "0". A missing size option gives null, which leaves the row
        // enabled.
        if( "0".equals(sizeStr) ) {
        	viewHolder.dataListLinearLayout.setEnabled( false );
        	viewHolder.dataCheckBox.setEnabled( false );
        	// Unchecks only the view; entry.isSelected keeps its value.
        	viewHolder.dataCheckBox.setChecked( false );

			viewHolder.dataTitleTextView.setTextColor( list_no_text_color );
			viewHolder.dataTitleTextView.setText( entry.value );
			// Cleared because a recycled row may still hold the tag and listener of an enabled
			// entry.
			viewHolder.dataTitleTextView.setTag( null );
			viewHolder.dataTitleTextView.setOnClickListener( null );
        } else {
        	viewHolder.dataListLinearLayout.setEnabled( true );
        	viewHolder.dataCheckBox.setEnabled( true );

        	// The entry travels on the tag, so the listener acts on the entry currently bound to
        	// this row.
        	viewHolder.dataCheckBox.setTag( entry );
        	viewHolder.dataCheckBox.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					CheckBox checkBox = (CheckBox) v;
					KeyValueEntry keyValueEntry = (KeyValueEntry) v.getTag();

					// Flips the entry's flag and forces the box to match it, so the entry, not the
					// click, decides the checked state.
					keyValueEntry.isSelected = !keyValueEntry.isSelected;
					checkBox.setChecked( keyValueEntry.isSelected );

					taskCompleted( "TASK_MODE_LIST_ITEM_SELECTED", keyValueEntry, "memory" );
				}
			} );
        	viewHolder.dataCheckBox.setChecked( entry.isSelected );

			viewHolder.dataTitleTextView.setTextColor( data_text_color );
			viewHolder.dataTitleTextView.setText( entry.value );
			viewHolder.dataTitleTextView.setTag( entry );
        	viewHolder.dataTitleTextView.setOnClickListener( new View.OnClickListener() {

				@Override
				public void onClick( View v ) {
					KeyValueEntry keyValueEntry = (KeyValueEntry) v.getTag();

					keyValueEntry.isSelected = !keyValueEntry.isSelected;
					// Updates the checkbox in the same holder, which the listener captures as
					// final.
					viewHolder.dataCheckBox.setChecked( keyValueEntry.isSelected );

					taskCompleted( "TASK_MODE_LIST_ITEM_SELECTED", keyValueEntry, "memory" );
				}
			} );
        }
    }

	/**
	 * Packs mode, entry and uri as TASK_MODE, RESULT and URI. Does nothing when no listener was
	 * given.
	 */
	public void taskCompleted( String mode, KeyValueEntry result, String uri ) {
		if( task != null ) {
			Map<String, Object> params = new HashMap<>();
			params.put( "TASK_MODE", mode );
			params.put( "RESULT", result );
			params.put( "URI", uri );
			task.taskCompleted( params );
		}
	}

    /**
     * Holds the three child views found once in initViewHolder.
     */
    protected static class ViewHolder {
		public LinearLayout  dataListLinearLayout;
		public CheckBox dataCheckBox;
		public TextView dataTitleTextView;
    };
}
