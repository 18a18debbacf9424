/*
 * Extends the selector dialog with a directory line and an optional file name field, and reports
 * choices to the task listener with the directory as URI. The superclass builds the base dialog,
 * and this class adds its view and either an OK or a Cancel button, depending on whether a name
 * was given. onItemClicked sends the chosen entry together with the typed file name, OK sends the
 * file name alone, and Cancel sends TASK_MODE_CANCELED.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectorySelectorDialogFragment extends SelectorDialogFragment {

    /**
     * At 1, the log in onDirectorySelected stays off; it needs a value above 2.
     */
    private int debug = 1;

    /**
     * "type" carries the directory. A null name hides the file name field and swaps OK for Cancel.
     */
    public static SelectorDialogFragment newInstance( String title, String dir, String name, List<KeyValueEntry> list ) {
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "mode", "SELECTOR_MODE_ITEMS" );
        bundle.putString( "type", dir );
        bundle.putString( "name", name );

        ArrayList<Parcelable> array = new ArrayList<>();
        // Each entry is stored as a Parcelable, so KeyValueEntry must implement it for this to
        // compile.
        for ( int i = 0; i < list.size(); i++ ) {
            array.add( list.get( i ) );
        }
        bundle.putParcelableArrayList( "list", array );

        return newInstance( bundle );
    }

    public static SelectorDialogFragment newInstance( Bundle bundle ) {
        SelectorDialogFragment fragment = new DirectorySelectorDialogFragment();
        fragment.setArguments( bundle );
        return fragment;
    }

    private EditText fileNameEditText = null;

    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        AlertDialog.Builder builder = super.initAlertDialogBuilder();
        // A null builder from the superclass means no dialog, so nothing is added.
        if ( builder == null ) {
            return null;
        }
        View view = getActivity().getLayoutInflater().inflate( R.layout.directory_selector_view, null );

        final String name = getArguments().getString( "name" );

        fileNameEditText = (EditText)view.findViewById( R.id.FileNameEditText );
        if ( name == null ) {
            fileNameEditText.setVisibility( View.GONE );
        }
        else {
            fileNameEditText.setText( name );
        }

        final String dir = getArguments().getString( "type" );
        ((TextView)view.findViewById( R.id.DirectoryTextView )).setText( dir );

        if ( name == null ) {
            // With no name to confirm, only Cancel is offered here, and it reports the
            // cancellation.
            builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    if ( task != null ) {
                        Map<String, String> params = new HashMap<>();
                        params.put( "TASK_MODE", "TASK_MODE_CANCELED" );
                        params.put( "URI", getArguments().getString( "type" ) );
                        task.taskCompleted( params );
                    }
                }
            } );
        }
        else {
            builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    onDirectorySelected( dialog );
                }
            } );
        }

        builder.setView( view );
        return builder;
    }

    @Override
    protected void onItemClicked( DialogInterface dialog, KeyValueEntry entry ) {
        String uri = getArguments().getString( "type" );
        if ( task != null ) {
            // Object values are needed because RESULT carries the KeyValueEntry itself rather than
            // a string.
            Map<String, Object> params = new HashMap<>();
            params.put( "TASK_MODE", "TASK_MODE_SELECTOR_ITEM_SELECTED" );
            params.put( "RESULT", entry );
            params.put( "URI", uri );
            // The file name is read as currently typed; when no name was given, the field is
            // hidden but is still read.
            params.put( "MESSAGE", fileNameEditText.getText().toString() );
            task.taskCompleted( params );
        }
        dialog.dismiss();
    }

    protected void onDirectorySelected( DialogInterface dialog ) {
        if ( debug > 2 ) {
            Log.v( "HOGE", "onDirectorySelected(" + dialog + ")" );
        }
        String uri = getArguments().getString( "type" );
        if ( task != null ) {
            Map<String, String> params = new HashMap<>();
            // The plural ITEMS_SELECTED marks the OK path, unlike the single-item mode sent by
            // onItemClicked.
            params.put( "TASK_MODE", "TASK_MODE_SELECTOR_ITEMS_SELECTED" );
            params.put( "URI", uri );
            params.put( "MESSAGE", fileNameEditText.getText().toString() );
            task.taskCompleted( params );
        }
        // Dismissing leads to the base onDismiss, which sends the dismissed map after this one.
        dialog.dismiss();
    }

}
