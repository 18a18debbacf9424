/*
 * Shows a single-choice dialog of KeyValueEntry items in a custom layout and reports the chosen
 * entry through onItemClicked when OK is pressed. newInstance packs the title, message, cancel
 * flag and entries into the fragment arguments, and initAlertDialogBuilder later reads them back
 * and mirrors each entry's isSelected flag into a ListView. The isSelected flags on the argument
 * entries are the shared state: the row listener writes them and the OK handler reads them.
 */
package com.syverel.dpm.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud データの操作を単一選択で選ぶ Dialog を管理する<br>
 * 
 * 選択結果は onItemClicked(DialogInterface dialog, KeyValueEntry entry) に渡されます。
 *
 *
 */
public class CloudDataActonSelectorDialogFragment extends SelectorDialogFragment {
	/**
	 * Verbosity for the row-tap log; with the value 3 the debug > 2 check always passes, so every
	 * tap is logged.
	 */
	private int debug = 3;
	/**
	 * create a new instance.<br>
	 * アイテムは単一選択形式です<br>
	 * 
	 * @param title
	 * @param type
	 * @param items
	 * @param message
	 * @param isAddCancelButton
	 * @return
	 */
	public static SelectorDialogFragment newInstance(String title, String type, List<KeyValueEntry> items, String message, boolean isAddCancelButton) {
        Bundle arguments = new Bundle();
        arguments.putString("title", title);
        // The mode is fixed to single selection whatever the caller passes.
        arguments.putString("mode", "SELECTOR_MODE_SINGLE");
        arguments.putString("type", type);
        arguments.putString("message", message);
        arguments.putBoolean("cancel", isAddCancelButton);

        // Each item is cast to Parcelable so the list can go into the Bundle; an item that is not
        // Parcelable throws ClassCastException here.
        ArrayList<Parcelable> keyValueEntryArrayList = new ArrayList<Parcelable>();
        for (int i = 0; i < items.size(); i++) {
        	keyValueEntryArrayList.add((Parcelable) items.get(i));
        }
        arguments.putParcelableArrayList("list", keyValueEntryArrayList);
        return newInstance(arguments);
    }
	/**
	 * create a new instance.<br>
	 * アイテムは単一選択形式です<br>
	 * 
	 * @param arguments
	 * @return
	 */
    public static SelectorDialogFragment newInstance(Bundle arguments) {
        SelectorDialogFragment fragment = new CloudDataActonSelectorDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * ダイアログの外見をカスタマイズする為にオーバーライド。<br>
     * SelectorDialogFragment では、ListView が用意されているものの、フレーム部分はユーザが自由にデザイン設計をできるようにしている。<br>
     */
    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
		
    	AlertDialog.Builder builder = super.initAlertDialogBuilder();
        // A null builder from the base class is returned at once, before any view is built.
        if (builder == null) return null;
        
        
        View view = getActivity().getLayoutInflater().inflate(R.layout.cloud_selector_view, null);
        
        final ArrayList list = getArguments().getParcelableArrayList("list");

        final int count = list.size();
        String[] items = new String[count];
        boolean[] checked = new boolean[list.size()];
        int allCheckCount = 0;
        for (int i = 0; i < count; i++) {
        	KeyValueEntry entry = (KeyValueEntry) list.get(i);
        	items[i] = entry.value;
        	checked[i] = entry.isSelected;
        	if (entry.isSelected) allCheckCount ++;
        }
        // 何も選択されていなければ先頭を選択状態にする
        if (allCheckCount == 0) {
        	// The entry itself is marked, not only the checkbox array, so OK reports it even if
        	// nothing is tapped; an empty list makes get(0) throw, so at least one entry is
        	// expected.
        	KeyValueEntry entry = (KeyValueEntry) list.get(0);
        	entry.isSelected = true;
        	checked[0] = true;
        }

        String message = getArguments().getString("message");
        if (message != null) {
        	TextView MessageTextView = (TextView)view.findViewById(R.id.MessageTextView);
        	MessageTextView.setText(message);
        }
        ListView SelectorListView = (ListView)view.findViewById(R.id.SelectorListView);
        SelectorListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		//setAdapter是真正將資料填充到View中。
        SelectorListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item_single_choice, items));
        // In single-choice mode each setItemChecked(true) moves the check, so with entries 1 and 3
        // preselected row 3 ends up checked, matching the OK handler's highest-index rule.
        for (int i = 0; i < count; i ++) {
        	SelectorListView.setItemChecked(i, checked[i]);
        }

        SelectorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    if (debug > 2) {
			    	Log.v("HOGE", "onItemClick" + "#" + "onClick(" + position + ")");
			    }
	        	// Only the entry flags change here, since the ListView draws its own check;
	        	// clearing every other flag leaves exactly one entry selected after any tap.
	        	for (int i = 0; i < list.size(); i ++) {
	        		((KeyValueEntry) list.get(i)).isSelected = (i == position);
	        	}
			}
		});
        
        
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	// Reports only the last selected entry, as the list shows it checked. If several were
            	// preselected and none was tapped, the highest index wins.
            	for (int i = list.size() - 1; i >= 0; i --) {
            		KeyValueEntry entry = (KeyValueEntry) list.get(i);
            		if (entry.isSelected) {
            			onItemClicked(dialog, entry);
            			break;
            		}
            	}
            }
        });
        
        if (getArguments().getBoolean("cancel", false)) {
        	// A null listener makes Cancel close the dialog without calling onItemClicked.
        	builder.setNegativeButton(android.R.string.cancel, null);
        }

        builder.setView(view);
        return builder;
    }
    
    /**
     * Left empty, so nothing is added to the builder here; the choice list lives in the custom
     * view built in initAlertDialogBuilder.
     */
    @Override
    protected void initSingleChoiceItems(AlertDialog.Builder builder, String[] items, int checkItem, List<KeyValueEntry> list) {
    }
}
