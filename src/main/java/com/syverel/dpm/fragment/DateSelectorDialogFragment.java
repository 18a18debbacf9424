/*
 * Shows a start date button and an end date button plus OK and Cancel, all reporting to the task
 * listener with TASK_MODE_DATE_EDIT or TASK_MODE_DATE_EDIT_CANCELED. Each button keeps its
 * yyyyMMdd string in its tag and shows it formatted. Tapping a button closes the dialog and asks
 * for that one date to be edited. OK returns both tags with the "type" argument as URI, and any
 * cancel reports the cancellation.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DateSelectorDialogFragment extends BaseDialogFragment {
    private int debug = 3;

    public static DateSelectorDialogFragment newInstance( String title, String type, String start, String end ) {
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "type", type );
        bundle.putString( "start", start );
        bundle.putString( "end", end );
        return newInstance( bundle );
    }
    public static DateSelectorDialogFragment newInstance( Bundle bundle ) {
        DateSelectorDialogFragment fragment = new DateSelectorDialogFragment();
        fragment.setArguments( bundle );
        return fragment;
    }


    protected void initButton( Button button, String date, final String type, String format ) {
        if ( debug > 2 ) {
            Log.v( "HOGE", "initButton(" + button + ", " + date + ", " + type + ", " + format + ")" );
        }
        // The tag is the value later sent to the listener; it becomes "" when the date cannot be
        // read, so an unreadable date goes out as empty.
        button.setTag( date );
        try {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis( FenvaDorUtil.getDateTime( date, "yyyyMMdd" ) );
            button.setText( FenvaDorUtil.format( format, c.getTime() ) );
        }
        catch ( Exception e ) {
            button.setTag( "" );
            button.setText( R.string.no_date_text );
        }
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Here URI is the button's own "start" or "end" string, not the "type" argument,
                // and unlike OK the map has a single "date" key and no start or end keys.
                dismiss();
                Map<String, String> params = new HashMap<>();
                params.put( "TASK_MODE", "TASK_MODE_DATE_EDIT" );
                params.put( "URI", type );
                params.put( "date", (String)view.getTag() );
                task.taskCompleted( params );
            }
        } );
    }

    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        final String title = getArguments().getString( "title" );
        final String type = getArguments().getString( "type" );
        final String start = getArguments().getString( "start" );
        final String end = getArguments().getString( "end" );

        // Pattern string from resources, used by FenvaDorUtil.format for both button labels.
        final String format = getActivity().getResources().getString( R.string.date_format_m );

        builder.setTitle( title );

        View view = getActivity().getLayoutInflater().inflate( R.layout.search_date_edit_dialog, null );
        builder.setView( view );

        final Button searchDateStartButton = (Button)view.findViewById( R.id.SearchDateStartButton );
        initButton( searchDateStartButton, start, "start", format );

        final Button searchDateEndButton = (Button)view.findViewById( R.id.SearchDateEndButton );
        initButton( searchDateEndButton, end, "end", format );

        builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // The tags are read after dismissing; they still hold the values set by
                // initButton, as nothing here changes them.
                dialog.dismiss();
                if ( task != null ) {
                    Map<String, String> params = new HashMap<>();
                    params.put( "TASK_MODE", "TASK_MODE_DATE_EDIT" );
                    params.put( "URI", type );
                    String start = (String)searchDateStartButton.getTag();
                    String end = (String)searchDateEndButton.getTag();
                    params.put( "start", start );
                    params.put( "end", end );
                    task.taskCompleted( params );
                }
            }
        } );

        builder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // Cancelling routes to onCancel, which sends the canceled map.
                dialog.cancel();
            }
        } );

        return builder;
    }

    @Override
    public void onCancel( DialogInterface dialog ) {
        super.onCancel( dialog );
        dialog.dismiss();

        String type = getArguments().getString( "type" );

        if ( debug > 2 ) {
            Log.v( "HOGE", "onCancel(" + type + " : " + dialog + ")" );
        }

        if ( task != null ) {
            Map<String, String> params = new HashMap<>();
            params.put( "TASK_MODE", "TASK_MODE_DATE_EDIT_CANCELED" );
            params.put( "URI", type );
            task.taskCompleted( params );
        }
    }

}
