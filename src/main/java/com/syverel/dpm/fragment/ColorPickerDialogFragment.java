/*
 * Shows a color wheel with saturation/value and opacity bars, starting from the color in the
 * arguments, and reports the choice to the task listener. OK sends the picked color as lowercase
 * hex and the optional no-color button sends an empty string. Both echo the "type" argument back
 * as URI and then dismiss.
 */
package com.syverel.dpm.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.syverel.dpm.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;

import java.util.HashMap;
import java.util.Map;

public class ColorPickerDialogFragment extends BaseDialogFragment {

    /**
     * Values above 2 turn on the logging in onPickColorCompleted.
     */
    private int debug = 3;

    public static ColorPickerDialogFragment newInstance( String title, String type, int color, boolean showHideColor ) {
        Bundle bundle = new Bundle();
        bundle.putString( "title", title );
        bundle.putString( "type", type );
        bundle.putInt( "color", color );
        bundle.putBoolean( "showHideColor", showHideColor );
        return newInstance( bundle );
    }
    public static ColorPickerDialogFragment newInstance( Bundle bundle ) {
        ColorPickerDialogFragment fragment = new ColorPickerDialogFragment();
        fragment.setArguments( bundle );
        return fragment;
    }

    protected ColorPicker picker = null;

    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        final String title = getArguments().getString( "title" );
        // A bundle without "color" falls back to this fixed color value.
        final int color = getArguments().getInt( "color", -13369345 );

        View view = getActivity().getLayoutInflater().inflate( R.layout.color_picker_view, null );

        picker = (ColorPicker)view.findViewById( R.id.picker );
        SVBar svBar = (SVBar)view.findViewById( R.id.svbar );
        OpacityBar opacityBar = (OpacityBar)view.findViewById( R.id.opacitybar );
        picker.addSVBar( svBar );
        picker.addOpacityBar( opacityBar );
        picker.setOldCenterColor( color );
        picker.setColor( color );

        builder.setTitle( title );
        builder.setView( view );
        builder.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                // toHexString drops leading zeros: 0xFF00FF00 gives "ff00ff00", but 0x0000FF00
                // gives just "ff00".
                onPickColorCompleted( dialog, Integer.toHexString( picker.getColor() ) );
            }
        } );
        // The neutral button appears only when the caller asked for it, and its empty result
        // stands for no color.
        if ( getArguments().getBoolean( "showHideColor", false ) ) {
            builder.setNeutralButton( R.string.color_picker_no_color, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialog, int which ) {
                    onPickColorCompleted( dialog, "" );
                }
            } );
        }
        // Cancel sends no result of its own; the listener gets only the dismissed map from the
        // base class.
        builder.setNegativeButton( android.R.string.cancel, null );

        return builder;
    }

    protected void onPickColorCompleted( DialogInterface dialog, String result ) {
        String uri = getArguments().getString( "type" );
        // With no listener nothing is reported, but the dialog still closes.
        if ( task != null ) {
            if ( debug > 2 ) {
                Log.v( "HOGE", "color=" + result );
            }
            Map<String, String> params = new HashMap<>();
            params.put( "TASK_MODE", "TASK_MODE_PICK_COLOR_COMPLETED" );
            params.put( "RESULT", result );
            params.put( "URI", uri );
            task.taskCompleted( params );
        }
        // Dismissing leads to the base onDismiss, so the listener receives TASK_MODE_DISMISSED
        // after the result.
        dialog.dismiss();
    }

}
