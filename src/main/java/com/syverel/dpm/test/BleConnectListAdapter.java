/*
 * Binds each KeyValueEntry to a list row that shows name, address, result and status text and
 * carries five action buttons. Clicks on the status text or on any button go to taskCompleted with
 * "TASK_MODE_LIST_ITEM_SELECTED", the bound entry and a type string that names the action. The row
 * of the item being dragged is hidden. Every data change is also passed on to
 * BleConnectListActivity.setDeviceList.
 */
package com.syverel.dpm.test;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.List;

public class BleConnectListAdapter extends DynamicListAdapter {
	private static class ViewHolder {
		public TextView nameTextView;
		public TextView addressTextView;
		public TextView resultTextView;
		public TextView statusTextView;
		public Button editNameButton;
		public Button editAddressButton;
		public Button sendButton;
		public Button connectButton;
		public Button disconnectButton;
	}

	public BleConnectListAdapter(Context context, int viewResourceId, List<KeyValueEntry> items, TaskCompleteListener taskCompleteListener) {
		super(context, viewResourceId, items, taskCompleteListener);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;

		// A row is inflated only when none is recycled; the holder kept in the view's tag lets
		// later binds skip the findViewById lookups.
		if (view == null) {
			view = inflater.inflate(viewResourceId, null);
			holder = new ViewHolder();
			holder.nameTextView = (TextView) view.findViewById(R.id.NameTextView);
			holder.addressTextView = (TextView) view.findViewById(R.id.AddressTextView);
			holder.resultTextView = (TextView) view.findViewById(R.id.ResultTextView);
			holder.statusTextView = (TextView) view.findViewById(R.id.StatusTextView);
			holder.editNameButton = (Button) view.findViewById(R.id.EditNameButton);
			holder.editAddressButton = (Button) view.findViewById(R.id.EditAddressButton);
			holder.sendButton = (Button) view.findViewById(R.id.SendButton);
			holder.connectButton = (Button) view.findViewById(R.id.ConnectButton);
			holder.disconnectButton = (Button) view.findViewById(R.id.DisconnectButton);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// Visibility is set on every bind because a recycled row may still be INVISIBLE from an
		// earlier drag; only the row whose id equals dragItemId is hidden.
		if (dragItemId == INVALID_ID) {
			view.setVisibility(View.VISIBLE);
		} else if (getItemId(position) == dragItemId) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
		}

		final KeyValueEntry entry = items.get(position);

		holder.nameTextView.setText(entry.value);
		holder.addressTextView.setText(entry.optionText);
		holder.resultTextView.setText(FenvaDorUtil.replaceIfTxt((String)entry.optionMap.get("result"), null, ""));

		// The status is read from optionMap under "status" and cast to String, so any other value
		// type there would throw.
		String statusText = (String)entry.optionMap.get("status");
		// When FenvaDorUtil.isNullOrNone accepts the status, a placeholder text is shown instead.
		if(FenvaDorUtil.isNullOrNone(statusText)){ statusText = "NO STATUS"; }
		holder.statusTextView.setText(statusText);

		// The listener is replaced on each bind so that it captures the entry now shown rather
		// than the one the recycled row showed before.
		holder.statusTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", entry, "status");
			}
		});

		initButton(holder.editNameButton, entry, "name");
		initButton(holder.editAddressButton, entry, "address");
		initButton(holder.sendButton, entry, "send");
		initButton(holder.connectButton, entry, "connect");
		initButton(holder.disconnectButton, entry, "disconnect");

		return view;
	}

	/**
	 * The entry is stored in the button's tag and read back on click, so the click always reports
	 * whichever entry was bound last; type is the fixed action name.
	 */
	private void initButton(Button button, KeyValueEntry entry, final String type){
		button.setTag(entry);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyValueEntry item = (KeyValueEntry)v.getTag();
				taskCompleted("TASK_MODE_LIST_ITEM_SELECTED", item, type);
			}
		});
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		BleConnectListActivity.setDeviceList(context, getItems());
	}
}
