/*
 * Shows a single-choice cloud folder picker in a dialog built on SelectorDialogFragment, with the
 * current folder name displayed above a custom list view. newInstance stores the title, the
 * current folder under the type key, a cancel flag and the entries as Parcelables in the
 * arguments. initAlertDialogBuilder reads these back and renders its own list instead of the
 * builder's single-choice items. Taps only move the isSelected flag among the argument entries,
 * and pressing OK reports the first selected entry through onItemClicked to the inherited task
 * listener.
 */
package com.syverel.dpm.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudFolderSelectorDialogFragment extends SelectorDialogFragment {
    private int debug = 1;
    private TextView folderTextView = null;
    /**
     * This overload always sets mode to SELECTOR_MODE_SINGLE and cancel to true, so the resulting
     * dialog offers a Cancel button.
     */
    public static SelectorDialogFragment newInstance(String title,String current,List<KeyValueEntry> list) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("mode", "SELECTOR_MODE_SINGLE");
        args.putString("type", current);
        args.putBoolean("cancel", true);
        //Bundleに渡すためParcelableのリストに詰め替える
        ArrayList<Parcelable> list2 = new ArrayList<Parcelable>();
        // Each KeyValueEntry is cast to Parcelable, so an entry that does not implement it makes
        // the cast throw ClassCastException.
        for(int i=0;i<list.size();i++){
            KeyValueEntry entry = list.get( i );
            list2.add((Parcelable) entry );
        }
        args.putParcelableArrayList("list",list2);
        return newInstance( args );
    }
    
    public static SelectorDialogFragment newInstance(Bundle args) {
        // 渡したいパラメータがあれば argsに put してください
        SelectorDialogFragment fragment = new CloudFolderSelectorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    protected void initSingleChoiceItems(AlertDialog.Builder builder, String[] names, int selectedIndex, List<KeyValueEntry> list) {
        // 選択肢は独自のビューで表示するため何もしない
    }
    
    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        AlertDialog.Builder builder = super.initAlertDialogBuilder();
        // A null builder from the superclass is passed on unchanged and no view is built.
        if(builder==null)return null;
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.cloud_folder_selector_view, null);
        String folder = getArguments().getString("type");
        folderTextView = (TextView)view.findViewById( R.id.FolderTextView );
        folderTextView.setText( folder );
        
        // These argument entries are the objects whose isSelected flags the click and OK handlers
        // later read and change.
        ArrayList<KeyValueEntry> list = getArguments().getParcelableArrayList("list");
        String[] values = new String[list.size()];
        boolean[] selected = new boolean[list.size()];
        int selectCount = 0;
        for(int i=0;i<values.length;i++){
            KeyValueEntry entry = list.get( i );
            values[i] = entry.value;
            selected[i] = entry.isSelected;
            if(entry.isSelected)selectCount++;
        }
        //未選択の場合は先頭を選択
        if(selectCount==0){
            // Needs at least one entry; the first one is marked both on the entry and in the
            // checked-state array so both stay in step.
            KeyValueEntry entry = list.get( 0 );
            entry.isSelected = true;
            selected[0] = true;
        }
        
        
        // The title-based newInstance never puts a message, so this text is set only when a caller
        // passes it through newInstance(Bundle).
        String message = getArguments().getString("message");
        if ( message != null ) {
            TextView textView = (TextView)view.findViewById( R.id.MessageTextView );
            textView.setText( message );
        }
        
        
        ListView listView = (ListView)view.findViewById(R.id.SelectorListView);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                R.layout.simple_list_item_single_choice,
                values);

        listView.setAdapter(adapter);
        // The initial check marks mirror isSelected, e.g. flags [false,true,false] check row 1.
        for(int i=0;i<values.length;i++){
            listView.setItemChecked(i, selected[i]);
        }
         
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> adapter,
                    View view, int position, long id) {
                if(debug>2)Log.v("HOGE","onItemClick#onClick("+position+")");
                // After a tap, exactly one entry is selected: the one at the tapped position.
                for (int i = 0; i < list.size(); i++) {
                    if (i == position) {
                        KeyValueEntry _entry = list.get( i );
                        _entry.isSelected = true;
                    }else{
                        KeyValueEntry _entry = list.get( i );
                        _entry.isSelected = false;
                    }
                }
            }
        });
        //OKボタンで選択された項目を通知する
        builder.setPositiveButton( android.R.string.ok , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the first selected entry is reported; if none is selected, no callback is
                // made.
                for (int i = 0; i < list.size(); i++) {
                    KeyValueEntry _entry = list.get( i );
                    if (_entry.isSelected) {
                        onItemClicked(dialog,_entry);
                        break;
                    }
                }
            }
        } );
        if ( getArguments().getBoolean( "cancel" , false ) ) {
            builder.setNegativeButton( android.R.string.cancel , null );
        }
        builder.setView(view);
        return builder;
    }
    
    @Override
    protected void onItemClicked( DialogInterface dialog , KeyValueEntry selectedItem ) {
        // The listener receives the chosen entry as RESULT and the current folder from the type
        // argument as URI.
        String folder = getArguments().getString("type");
        if ( task != null ) {
            Map<String,Object> data = new HashMap<String,Object>();
            data.put("TASK_MODE", "TASK_MODE_SELECTOR_ITEMS_SELECTED");
            data.put("RESULT", selectedItem);
            data.put( "URI", folder );
            task.taskCompleted( data );
        }
        dialog.dismiss();
    }
    /**
     * Reports the current folder with no RESULT entry, so the listener can tell a folder
     * confirmation from an item choice by that missing key.
     */
    protected void onDirectorySelected( DialogInterface dialog ) {
        if(debug>2)Log.v("HOGE","onDirectorySelected("+ dialog +")");
        String folder = getArguments().getString("type");
        if ( task != null ) {
            Map<String,Object> data = new HashMap<String,Object>();
            data.put("TASK_MODE", "TASK_MODE_SELECTOR_ITEMS_SELECTED");
            data.put( "URI", folder );
            task.taskCompleted( data );
        }
        dialog.dismiss();
    }
}
