/*
 * Lets the user browse folders and pick one .hok file, then returns that file's absolute path to
 * the caller. startDirectorySelector lists a folder in a selector dialog, and the dialog reports
 * the choice back through taskCompleted. A chosen folder reopens the selector one level deeper; a
 * chosen file finishes the activity with the path in EXTRA_DATA. The permission step is replaced
 * by opening the selector directly at getStartDirectory.
 */
package com.syverel.dpm;

import android.content.Intent;
import android.util.Log;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.fragment.DirectorySelectorDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportFileSelectorActivity extends DirectorySelectorActivity {

    /**
     * Verbose logging in taskCompleted runs only while this value is above 2.
     */
    private int debug = 3;

    @Override
    public void startDirectorySelector(String targetDir, String _fileName) {

        List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
        File targetFile = new File(targetDir);
        File[] files = targetFile.listFiles();

        // A parent entry labelled "../" comes first so the user can move up; at the root getParent
        // is null and the entry is left out.
        if (targetFile.getParent() != null) {
            list.add(new KeyValueEntry(targetFile.getParentFile().getAbsolutePath(), "../"));
        }
        // listFiles returns null for an unreadable or non-directory path, which leaves only the
        // parent entry.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    list.add(new KeyValueEntry(files[i].getAbsolutePath(), files[i].getName()));
                } else if (files[i].isFile()) {

                    String fileName = files[i].getName();
                    // The extension runs from the last dot and is compared case-insensitively:
                    // "a.HOK" is listed, while "a.hok.txt" (".txt") and a name with no dot are
                    // not.
                    int lastIndex = fileName.lastIndexOf(".");
                    if (lastIndex != -1) {
                        String ext = fileName.substring(lastIndex);
                        if (ext.toLowerCase().equals(".hok")) {
                            list.add(new KeyValueEntry(files[i].getAbsolutePath(), files[i].getName()));
                        }
                    }
                }
            }
        }

        DirectorySelectorDialogFragment dialog = (DirectorySelectorDialogFragment) DirectorySelectorDialogFragment.newInstance(
                (String) getTitle(),
                targetDir, null, list);
        dialog.show(getSupportFragmentManager(), "SelectorDialogFragment");
    }

    @Override
    protected boolean initTargetFile() {
        return true;
    }

    @Override
    protected void requestStoragePermission(String[] permissions) {
        startDirectorySelector(getStartDirectory(), null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void taskCompleted(Map<String, ?> params) {

        String mode = (String) params.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "mode=" + mode + "@" + getClass().getSimpleName());

        if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(mode)) {

            KeyValueEntry entry = (KeyValueEntry) params.get("RESULT");
            File targetDir = new File(entry.key);
            // Picking a directory, including "../", rebuilds the list there; anything else is the
            // chosen file.
            if (targetDir.isDirectory()) {
                startDirectorySelector(entry.key, null);
            } else {
                Intent intent = getIntent();
                intent.putExtra("EXTRA_DATA", entry.key);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            super.taskCompleted(params);
        }
    }
}
