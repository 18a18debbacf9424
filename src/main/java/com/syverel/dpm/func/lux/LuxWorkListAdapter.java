/*
 * Draws each history entry as a row with its text and a delete button, and reports changes to the
 * TaskCompleteListener it was built with. A delete tap forwards the row's entry with mode
 * TASK_MODE_LIST_ITEM_SELECTED and delete, which LuxWorkListActivity reads as the URI. Every
 * notifyDataSetChanged also sends TASK_MODE_DATA_LIST_UPDATED with the current items, which
 * LuxWorkListActivity uses to save the list.
 */
package com.syverel.dpm.func.lux;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LuxWorkListAdapter extends DynamicListAdapter {

	public LuxWorkListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task) {
		super(context, viewResourceId, items, task);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View v = convertView;
		if (v == null) {
			// A new row is inflated once and its views are cached in a ViewHolder tag, so recycled
			// rows skip the lookups.
			v = inflater.inflate(viewResourceId, null);
			holder = new ViewHolder();
			holder.workListTextView = (TextView) v.findViewById(R.id.WorkListTextView);
			holder.workListDeleteImageButton = (ImageButton) v.findViewById(R.id.WorkListDeleteImageButton);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		// INVALID_ID means no drag is in progress. During a drag, the dragged item's row is hidden.
		if (dragItemId == INVALID_ID) {
			v.setVisibility(View.VISIBLE);
		} else {
			// Rows are matched to the dragged item by id, not by position.
			long id = getItemId(position);
			if (id == dragItemId) {
				v.setVisibility(View.INVISIBLE);
			} else {
				v.setVisibility(View.VISIBLE);
			}
		}

		KeyValueEntry entry = items.get(position);
		holder.workListTextView.setText(entry.value);
		// The entry rides on the button's tag, so a recycled row's click handler reads the entry
		// it shows at click time rather than one captured earlier.
		holder.workListDeleteImageButton.setTag(entry);
		holder.workListDeleteImageButton.setOnTouchListener(this);
		holder.workListDeleteImageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickedView) {
				KeyValueEntry entry = (KeyValueEntry) clickedView.getTag();
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "delete");
			}
		});
		return v;
	}

	@Override
	public void notifyDataSetChanged() {
		// The base refresh runs first, so the rows are updated before the listener is told.
		super.notifyDataSetChanged();
		// リスナーが未設定のときもある
		if (task != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("TASK_MODE", "TASK_MODE_DATA_LIST_UPDATED");
			params.put("RESULT", getItems());
			// RESULT carries getItems() in their current order, e.g. after a delete it holds the
			// remaining entries.
			task.taskCompleted(params);
		}

	}

	private static class ViewHolder {
		public TextView workListTextView;
		public ImageButton workListDeleteImageButton;
	}

}
