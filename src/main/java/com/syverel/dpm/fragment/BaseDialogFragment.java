/*
 * Base for dialog fragments that report outcomes to a TaskCompleteListener as string maps keyed by
 * TASK_MODE. Subclasses supply a builder through initAlertDialogBuilder, and onCreateDialog builds
 * the dialog from it and applies the touch-outside flag and the key listener. onAttach chooses the
 * listener, and every dismissal sends it TASK_MODE_DISMISSED.
 */
package com.syverel.dpm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenvador.android.util.task.TaskCompleteListener;

import java.util.HashMap;
import java.util.Map;

public class BaseDialogFragment extends DialogFragment {

    protected TaskCompleteListener task = null;

    public void setTaskCompleteListener( TaskCompleteListener task ) {
        this.task = task;
    }

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is built to take effect.
     */
    private boolean canceledOnTouchOutside = true;

    public void setCanceledOnTouchOutside( boolean on ) {
        this.canceledOnTouchOutside = on;
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState ) {
        AlertDialog.Builder builder = initAlertDialogBuilder();
        // The default builder is null, so a subclass that does not override initAlertDialogBuilder
        // gets no dialog and the fragment runs as a plain fragment.
        if ( builder == null ) {
            super.setShowsDialog( false );
            return null;
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside( canceledOnTouchOutside );
        initDialog( dialog );
        return dialog;
    }

    protected void initDialog( Dialog dialog ) {
        dialog.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) {
                Log.v( "HOGE", "onKey(" + keyCode + ", " + event + ")" );
                // Consuming the back key's release stops the dialog's own back handling, so back
                // does not cancel it; other keys pass through.
                if ( event.getAction() == KeyEvent.ACTION_UP ) {
                    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                        return true;
                    }
                }
                return false;
            }
        } );
    }

    @Override
    public void onAttach( Context context ) {
        super.onAttach( context );
        // A parent fragment wins and is cast as is; only the activity fallback is checked, and it
        // throws IllegalStateException when it is not a TaskCompleteListener.
        Object callback = getParentFragment();
        Log.v( "HOGEHOGE", "callback1 == " + callback + " : " + (callback instanceof Activity) + " : " + (callback instanceof TaskCompleteListener) + " : " + (callback instanceof Fragment) );
        if ( callback == null ) {
            callback = getActivity();
            Log.v( "HOGEHOGE", "callback2 == " + callback + " : " + (callback instanceof Activity) + " : " + (callback instanceof TaskCompleteListener) + " : " + (callback instanceof Fragment) );
            if ( !(callback instanceof TaskCompleteListener) ) {
                throw new IllegalStateException();
            }
        }
        // This replaces any listener set through setTaskCompleteListener before attach.
        this.task = (TaskCompleteListener)callback;
    }

    protected void onDismissTaskCompleted() {
        if ( task != null ) {
            Map<String, String> params = new HashMap<>();
            params.put( "TASK_MODE", "TASK_MODE_DISMISSED" );
            task.taskCompleted( params );
        }
    }

    @Override
    public void onDismiss( DialogInterface dialog ) {
        super.onDismiss( dialog );
        // This also runs after a subclass has sent a result, so the listener then gets a second,
        // dismissed map.
        onDismissTaskCompleted();
    }

    protected AlertDialog.Builder initAlertDialogBuilder() {
        return null;
    }

}
