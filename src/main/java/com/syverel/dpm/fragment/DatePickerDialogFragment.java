/*
 * Opens the platform date picker on a date given as a yyyyMMdd string, or on today when the string
 * cannot be parsed. It reports the chosen date back in the same form, with the "type" argument as
 * URI. It builds its own DatePickerDialog, so the base builder path, the touch-outside flag and
 * the back key listener are not used.
 */
package com.syverel.dpm.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class DatePickerDialogFragment extends BaseDialogFragment implements DatePickerDialog.OnDateSetListener {
    private int debug = 3;

    public static DatePickerDialogFragment newInstance( String title, String type, String param ) {
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "type", type );
        bundle.putString( "date", param );
        return newInstance( bundle );
    }
    public static DatePickerDialogFragment newInstance( Bundle bundle ) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        fragment.setArguments( bundle );
        return fragment;
    }

    private DatePickerDialog.OnDateSetListener mListener;

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // The dialog's callback is this fragment; onAttach runs before onCreateDialog, so it is
        // set in time.
        mListener = this;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        int year = 0;
        int month = 0;
        int day = 0;
        String str = getArguments().getString( "date" );
        try {
            // date is given as yyyyMMdd
            int date = Integer.parseInt( str );
            year = (date / 10000);
            // The picker's months are zero-based: a value ending in 0315 gives month 2 and day 15.
            month = ((date % 10000 / 100) - 1);
            day = (date % 100);
        }
        catch ( Exception e ) {
            final Calendar c = Calendar.getInstance();
            year = c.get( Calendar.YEAR );
            month = c.get( Calendar.MONTH );
            day = c.get( Calendar.DAY_OF_MONTH );
        }

        if ( debug > 2 ) {
            Log.v( "HOGE", year + "/" + (month + 1) + "/" + day );
        }

        return new DatePickerDialog( getActivity(), getConstructorListener(), year, month, day );
    }

    private DatePickerDialog.OnDateSetListener getConstructorListener() {
        return mListener;
    }

    @Override
    public void onDateSet( DatePicker view, int year, int month, int day ) {
        String uri = getArguments().getString( "type" );
        Map<String, String> params = new HashMap<>();
        params.put( "TASK_MODE", "TASK_MODE_DATE_PICK" );
        params.put( "URI", uri );
        // Reverses the parsing above: month index 2 and day 15 give a value ending in 0315.
        params.put( "date", String.valueOf( year * 10000 + (month + 1) * 100 + day ) );
        task.taskCompleted( params );
    }

}
