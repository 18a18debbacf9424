/*
 * Shows keyword entries as a multi-choice ListView in a custom view and keeps the inherited
 * selectedList in step with each entry's isSelected flag. A separate keyword button reports the
 * target entry with mode TASK_MODE_KEY_WORD_EDIT and closes the dialog.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyWordSelectorDialogFragment extends SelectorDialogFragment {
	private final int debug = 3;

	public static SelectorDialogFragment newInstance(final String title, final String mode, final String uri, final List<KeyValueEntry> list, final KeyValueEntry target) {
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("mode", mode);
		args.putString("type", uri);

		// putParcelableArrayList needs an ArrayList of Parcelable, so the entries are copied into
		// one, keeping their order, which becomes the row order.
		ArrayList<Parcelable> arrayList = new ArrayList<Parcelable>();
		for (int i = 0; i < list.size(); i++) {
			arrayList.add(list.get(i)); // KeyValueEntry
		}
		args.putParcelableArrayList("list", arrayList);
		args.putParcelable("target", target);

		return newInstance(args);
	}

	public static SelectorDialogFragment newInstance(final Bundle args) {
		SelectorDialogFragment fragment = new KeyWordSelectorDialogFragment();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	protected AlertDialog.Builder initAlertDialogBuilder() {
		AlertDialog.Builder builder = super.initAlertDialogBuilder();
		// A null builder from the parent is passed on unchanged, and no keyword view is built.
		if (builder == null) {
			return null;
		}

		String uri = getArguments().getString("type");

		View view = getActivity().getLayoutInflater().inflate(R.layout.key_word_edit_view, null);

		// selectedList is rebuilt from the isSelected flags each time the builder is made, so an
		// entry selected earlier is not added twice.
		selectedList.clear();

		ArrayList<KeyValueEntry> list = getArguments().getParcelableArrayList("list");

		String[] items = new String[list.size()];
		boolean[] checkedItems = new boolean[list.size()];

		for (int i = 0; i < items.length; i++) {
			KeyValueEntry entry = list.get(i); // KeyValueEntry
			items[i] = entry.value;
			checkedItems[i] = entry.isSelected;

			if (entry.isSelected == true) {
				selectedList.add(entry);
			}
		}

		ListView listView = view.findViewById(R.id.SelectorListView);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, items));

		// Row i shows list entry i, so the checked states line up with the entries; the click
		// listener relies on the same mapping.
		for (int i = 0; i < checkedItems.length; i++) {
			listView.setItemChecked(i, checkedItems[i]);
		}

		// OnItemClickListener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (debug > 2) Log.v("HOGE", "onItemClick#onClick(" + position + ")");
				KeyValueEntry entry = list.get(position); // KeyValueEntry
				if (debug > 2) Log.v("HOGE", "entry=" + entry + ", " + entry.isSelected);

				// Flipping the flag and updating selectedList together keeps them in agreement: a
				// first click on an unselected entry adds it, and a second click removes it.
				entry.isSelected = !entry.isSelected;
				if (entry.isSelected == true) {
					selectedList.add(entry);
				} else {
					selectedList.remove(entry);
				}
			}
		});

		View keyWordListButton = view.findViewById(R.id.KeyWordListButton);
		keyWordListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (debug > 2) Log.v("HOGE", "onClick");
				// Reports the target passed to newInstance, not the current selection, together
				// with the URI.
				Parcelable target = getArguments().getParcelable("target");

				Map<String, Object> result = new HashMap<>();
				result.put("TASK_MODE", "TASK_MODE_KEY_WORD_EDIT");
				result.put("RESULT", target);
				result.put("URI", uri);

				task.taskCompleted(result);
				KeyWordSelectorDialogFragment.this.dismiss();
			}
		});

		builder.setView(view);

		return builder;
	}

	/**
	 * Left empty, so any call through this hook adds nothing; the ListView built above shows the
	 * items instead.
	 */
	@Override
	protected void initMultiChoiceItems(AlertDialog.Builder builder, String[] items, boolean[] checkedItems, List<KeyValueEntry> list) {
	}
}
