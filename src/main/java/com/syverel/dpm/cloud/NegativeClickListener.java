package com.syverel.dpm.cloud;

import android.content.DialogInterface;

/**
 * Writes false into the shared slot on Cancel, which a reader of that slot, such as
 * CloudUploadFileTask.upload, treats as declined.
 */
class NegativeClickListener implements DialogInterface.OnClickListener {
    final ConflictDialogRunnable              runnable;
    NegativeClickListener(ConflictDialogRunnable conflictDialogRunnable) {
        runnable = conflictDialogRunnable;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        runnable.confirmed[0] = false;
    }
}
