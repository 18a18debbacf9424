/*
 * A list dialog that shows decoded labels from a list of KeyValueEntry objects and reports the
 * choice to the inherited task in one of several modes. The factory copies the entries into the
 * arguments as parcelables. initAlertDialogBuilder rebuilds the labels and the checked flags, then
 * wires the mode's click listeners. selectedList is shared state: the builder clears it and seeds
 * it with the pre-selected entries, the listeners change it, and the OK handlers read it. Each
 * report is a map tagged with the "type" URI.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectorDialogFragment extends BaseDialogFragment {

	private int debug = 3;
	/**
	 * Holds the entries chosen so far. It is reset each time the builder runs.
	 */
	protected List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();

	/**
	 * The default leaves out the Cancel button in the single-pick modes.
	 */
	public static SelectorDialogFragment newInstance(String title, String mode, String uri, List<KeyValueEntry> list) {
		return newInstance(title, mode, uri, list, false);
	}

	public static SelectorDialogFragment newInstance(String title, String mode, String uri, List<KeyValueEntry> list, boolean canCancel) {
		Bundle args = new Bundle();
		args.putString ( "title"	, title );
		args.putString ( "mode"		, mode );
		args.putString ( "type"		, uri );
		args.putBoolean( "cancel"	, canCancel );
		// The entries are copied one by one into a parcelable list because the Bundle stores only
		// parcelable array lists.
		ArrayList<Parcelable> alist = new ArrayList<Parcelable>();
		for (int i = 0; i < list.size(); i++) {
			alist.add(list.get(i));
		}
		args.putParcelableArrayList( "list", alist );
		return newInstance(args);
	}

	public static SelectorDialogFragment newInstance(Bundle args) {
		SelectorDialogFragment fragment = new SelectorDialogFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {

		ArrayList<KeyValueEntry> alist = getArguments().getParcelableArrayList("list");
		// With no list in the arguments there is no builder, which the base class is expected to
		// handle.
		if (alist == null) {
			return null;
		}
		selectedList.clear();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String title		= getArguments().getString("title");
		String mode			= getArguments().getString("mode");
		boolean canCancel	= getArguments().getBoolean("cancel", false);

		String[]  items;
		boolean[] checkedItems;
		int       checkedItem = -1;

		final int size = alist.size();
		items = new String[size];
		checkedItems = new boolean[alist.size()];

		// Labels are URL-decoded as UTF-8; if that encoding is reported as unsupported, the raw
		// value is shown. checkedItem ends on the last pre-selected index, or -1 when none is
		// selected.
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = alist.get(i);
			try {
				items[i]		= URLDecoder.decode(entry.value,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				items[i]		= entry.value;
			}
			checkedItems[i] = entry.isSelected;
			Log.v("HOGE", "items["+i+"] = "+items[i]+" : "+checkedItems[i]);
			if (entry.isSelected) {
				selectedList.add(entry);
				checkedItem = i;
			}
		}

		final List<KeyValueEntry> list = alist;

		if (title != null) {
			builder.setTitle(title);
		}

		// MULTI keeps the dialog open until OK. ITEMS and the default mode report on the first
		// tap. FILENAME reports with its own mode tag. SINGLE_CHECK marks a choice and reports it
		// on OK.
		if("SELECTOR_MODE_MULTI".equals(mode)) {
			initMultiChoiceItems(builder, items, checkedItems, list);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					onItemSelectCompleted(dialog);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, null);
		} else if("SELECTOR_MODE_ITEMS".equals(mode)) {
			initSelectorItems(builder, items, list);
			if (canCancel) {
				builder.setNegativeButton(android.R.string.cancel, null);
			}
		} else if("SELECTOR_MODE_FILENAME".equals(mode)) {
			initSelectorItems(builder, items, list);
			// This second setItems call replaces the items listener set just above, so taps report
			// a file-name selection instead of a plain item selection.
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					KeyValueEntry entry = list.get(which);
					onFileNameSelectCompleted(dialog, entry);
				}
			});
			if (canCancel) {
				builder.setNegativeButton(android.R.string.cancel, null);
			}
		} else if ("SELECTOR_MODE_SINGLE_CHECK".equals(mode)) {
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					KeyValueEntry entry = list.get(which);
					// Keeps exactly one entry, so the OK handler always takes the latest tap.
					selectedList.clear();
					selectedList.add(entry);
				}
			});
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// nothing has been chosen yet
					if (selectedList.isEmpty()) {
						dialog.dismiss();
						return;
					}
					// With no tap, the list can still hold several pre-selected entries. The last
					// one matches checkedItem, the row shown as checked.
					KeyValueEntry entry = selectedList.get(selectedList.size() - 1);
					onItemClicked(dialog, entry);
				}
			});
			if (canCancel) {
				builder.setNegativeButton(android.R.string.cancel, null);
			}
		} else {
			initSingleChoiceItems(builder, items, checkedItem, list);
			if (canCancel) {
				builder.setNegativeButton(android.R.string.cancel, null);
			}
		}

		return builder;
	}

	/**
	 * Each checkbox change adds the entry or removes it from selectedList, so the list mirrors the
	 * checked rows when OK is pressed.
	 */
	protected void initMultiChoiceItems(AlertDialog.Builder builder, String[] items, boolean checkedItems[], final List<KeyValueEntry> list) {
		builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				if(debug > 2) { Log.v("HOGE", "setMultiChoiceItems#onClick(" + which + ", " + isChecked + ")"); }
				KeyValueEntry entry = list.get(which);
				if(isChecked) {
					selectedList.add(entry);
				} else {
					selectedList.remove(entry);
				}
			}
		});
	}

	protected void initSelectorItems(AlertDialog.Builder builder, String[] items, final List<KeyValueEntry> list) {
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				KeyValueEntry entry = list.get(which);
				onItemClicked(dialog, entry);
			}
		});
	}

	protected void initSingleChoiceItems(AlertDialog.Builder builder, String[] items, int checkedItem, final List<KeyValueEntry> list) {

		builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				KeyValueEntry entry = list.get(which);
				onItemClicked(dialog, entry);
			}
		});

	}

	protected void onItemSelectCompleted(DialogInterface dialog) {
		String uri = getArguments().getString("type");
		if (task != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_SELECTOR_ITEMS_SELECTED");
			// The map carries the fragment's own list object, not a snapshot.
			result.put("RESULT"   , selectedList);
			result.put("URI"      , uri);
			task.taskCompleted(result);
		}
		dialog.dismiss();
	}

	protected void onItemClicked(DialogInterface dialog, KeyValueEntry entry) {
		String uri = getArguments().getString("type");
		if (task != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_SELECTOR_ITEM_SELECTED");
			result.put("RESULT"   , entry);
			result.put("URI"      , uri);
			task.taskCompleted(result);
		}
		dialog.dismiss();
	}

	protected void onFileNameSelectCompleted(DialogInterface dialog, KeyValueEntry entry) {
		String uri = getArguments().getString("type");
		if (task != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_SELECTOR_NAME_SELECTED");
			result.put("RESULT"   , entry);
			result.put("URI"      , uri);
			task.taskCompleted(result);
		}
		dialog.dismiss();
	}

	/**
	 * Calls the base class first, then reports TASK_MODE_CANCELED with only the URI.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if(debug > 2) {
			Log.v("HOGE", "onCancel(" + dialog + ") : " + task);
		}
		super.onCancel(dialog);
		String uri = getArguments().getString("type");
		if (task != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_CANCELED");
			result.put("URI"      , uri);
			task.taskCompleted(result);
		}
	}

}
