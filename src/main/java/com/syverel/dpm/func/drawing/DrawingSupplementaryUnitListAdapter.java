package com.syverel.dpm.func.drawing;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.List;

/**
 * 補助単位リストアダプター
 */
public class DrawingSupplementaryUnitListAdapter extends DynamicListAdapter
{
	/**
	 * constructor with arguments of Context and ResourceId
	 *
	 * @param context {@link Context}
	 * @param viewResourceId リストアイテムのレイアウト定義
	 */
	public DrawingSupplementaryUnitListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener task)
	{
		super(context, viewResourceId, items, task);
	}

	/**
	 * adapter {@link android.widget.Adapter#getView(int, View, ViewGroup)} implements.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;

		KeyValueEntry entry;
		ViewHolder holder;

		// Rows are inflated once and their views cached in the tag; a recycled row reuses the
		// holder.
		if (convertView == null) {
			view = inflater.inflate(viewResourceId, null);
			holder = new ViewHolder();
			holder.supplementaryUnitTextView = view.findViewById(R.id.SupplementaryUnitTextView);
			holder.supplementaryUnitExponentLinearLayout = view.findViewById(R.id.SupplementaryUnitExponentLinearLayout);
			holder.exponentTextView = view.findViewById(R.id.ExponentTextView);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder)view.getTag();
		}

		// The row being dragged is hidden (INVALID_ID means no drag); every other row is set visible
		// again because recycled views may still be hidden.
		if (dragItemId == INVALID_ID)
			view.setVisibility(View.VISIBLE);
		else if (getItemId(position) == dragItemId)
			view.setVisibility(View.INVISIBLE);
		else
			view.setVisibility(View.VISIBLE);

		// 引数バインダ
		entry = items.get(position);

		// 補助単位
		holder.supplementaryUnitTextView.setText(entry.value);

		// 指数部
		if (entry.key.isEmpty())
			holder.supplementaryUnitExponentLinearLayout.setVisibility(View.INVISIBLE);
		else {
			// The empty key is the "no selection" row; its exponent is hidden with INVISIBLE,
			// which keeps its space so rows stay aligned.
			holder.supplementaryUnitExponentLinearLayout.setVisibility(View.VISIBLE);
			holder.exponentTextView.setText(entry.optionText);
		}

		return view;
	}

	// ViewHolder(find views by id)
	private static class ViewHolder
	{
		public TextView supplementaryUnitTextView;
		public View supplementaryUnitExponentLinearLayout;
		public TextView exponentTextView;
	}
}
