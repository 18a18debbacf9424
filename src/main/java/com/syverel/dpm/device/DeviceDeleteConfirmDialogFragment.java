/*
 * Confirmation dialog with a message and a pre-set check box that reports an OK press back as a
 * task result. The four-value newInstance packs its arguments into a Bundle under title, type,
 * text and add. initAlertDialogBuilder reads them back, inflates the content view, fills it
 * through initView and wires OK to onConfirmCompleted; cancel only closes. On OK, the inherited
 * task listener, when set, receives TASK_MODE_CONFIRM_COMPLETED with the type value as URI and the
 * check box state as RESULT.
 */
package com.syverel.dpm.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.syverel.dpm.R;
import com.syverel.dpm.fragment.BaseDialogFragment;

import java.util.HashMap;
import java.util.Map;

public class DeviceDeleteConfirmDialogFragment extends BaseDialogFragment {
    /**
     * Set in initView and read in onConfirmCompleted, so the OK handler depends on initView having
     * run while the dialog was built.
     */
    private CheckBox addCheckBox = null;

    public static DeviceDeleteConfirmDialogFragment newInstance(
            String title,
            String uri,
            String message,
            boolean add) {
        Bundle args = new Bundle();
        args.putString("title", title);
        // The uri parameter is stored under the key type, and onConfirmCompleted sends it back
        // under URI.
        args.putString("type", uri);
        args.putString("text", message);
        args.putBoolean("add", add);

        return newInstance(args);
    }

    public static DeviceDeleteConfirmDialogFragment newInstance(Bundle args) {
        DeviceDeleteConfirmDialogFragment fragment = new DeviceDeleteConfirmDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because the dialog itself holds the view through setView.
        View contentView = inflater.inflate(R.layout.device_delete_confirm_view, null);

        initView(contentView);

        ab.setTitle(title);
        ab.setView(contentView);
        ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                onConfirmCompleted(di);
            }
        });
        ab.setNegativeButton(android.R.string.cancel, null);

        return ab;
    }

    protected void initView(View view) {
        String text = getArguments().getString("text");
        // When no text argument was given, the layout's own message is left as it is.
        if (text != null) {
            TextView textView = (TextView)view.findViewById(R.id.ConfirmMessageTextView);
            textView.setText(text);
        }

        addCheckBox = (CheckBox)view.findViewById(R.id.AddCheckBox);
        boolean add = getArguments().getBoolean("add");
        addCheckBox.setChecked(add);
    }

    protected void onConfirmCompleted(DialogInterface di) {
        String type = getArguments().getString("type");
        if (task != null) {
            Map arguments = new HashMap();

            arguments.put("TASK_MODE", "TASK_MODE_CONFIRM_COMPLETED");
            arguments.put("URI", type);
            // The box's state is read when OK is pressed, so a user change overrides the add
            // argument.
            arguments.put("RESULT", addCheckBox.isChecked());

            task.taskCompleted(arguments);
        }

        // The dialog is dismissed whether or not a listener was set.
        di.dismiss();
    }
}
