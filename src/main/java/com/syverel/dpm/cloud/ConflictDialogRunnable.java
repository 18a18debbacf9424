/*
 * Shows a non-cancelable confirm dialog on the task's context. OK and Cancel write true or false
 * into the shared one-slot array, so the dialog closes only with one of those answers.
 */
package com.syverel.dpm.cloud;

import android.app.AlertDialog;

import com.syverel.dpm.R;

class ConflictDialogRunnable implements Runnable {
    final   CloudUploadFileTask     fileTask;
    final   Boolean                 confirmed[];
    ConflictDialogRunnable(CloudUploadFileTask task, Boolean confirmed[]) {
        fileTask      = task;
        this.confirmed = confirmed;
    }
    @Override public void run() {
        new AlertDialog.Builder(fileTask.context)
        .setTitle              (R.string.common_confirm)
        .setMessage            (R.string.cloud_upload_conflict_dialog_message)
        .setPositiveButton     (android.R.string.ok    , new PositiveClickListener(this))
        .setNegativeButton     (android.R.string.cancel, new NegativeClickListener(this))
        .setCancelable         (false)
        .show                  ();
    }
}
