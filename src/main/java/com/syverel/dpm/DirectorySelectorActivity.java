/*
 * Saves a file shared to the app through ACTION_SEND into a directory the user browses to.
 * onCreate resolves the shared stream into targetFile and closes at once unless it is an existing
 * regular file. It then asks for storage permission if needed before opening the selector dialog.
 * The dialog reports back through taskCompleted: picking an entry reopens the selector in that
 * directory, and confirming copies targetFile under the chosen name, asking first when that name
 * already exists. targetFile is set once and read by the later steps, including for the default
 * file name.
 */
package com.syverel.dpm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.fragment.DirectorySelectorDialogFragment;
import com.syverel.dpm.fragment.PermissionConfirmDialogFragment;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class DirectorySelectorActivity extends FragmentActivity implements TaskCompleteListener {

    private int debug = 3;

    protected File targetFile = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() == null) {
            if (debug > 2) Log.v("HOGE", "intent is null.");
            finish();
            return;
        }

        if (!initTargetFile()) {// ターゲットとなるファイルの初期化
            if (debug > 2) Log.v("HOGE", "initTargetFile is invalid.");
            finish();
            return;
        }

        // An empty list means no storage permission needs requesting, so browsing starts at once;
        // otherwise a confirmation dialog is shown first.
        List<String> permissionList = AppUtil.getRequestPermissions(this, "PERMISSION_TYPE_STORAGE");

        if (permissionList.isEmpty()) {
            startDirectorySelector(getStartDirectory(), null);
        } else {
            requestStoragePermission(permissionList.toArray(new String[0]));
        }
    }

    protected void requestStoragePermission(String[] permissions) {
        PermissionConfirmDialogFragment.newInstance("PERMISSION_TYPE_STORAGE", getString(R.string.permission_storage_for_import_request_message), "requestPermissions", null, AppUtil.REQUEST_PERMISSION_STORAGE).show(getSupportFragmentManager(), "DrawingSetLuxModeDialog");
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if (debug > 2) Log.v("HOGE", "onRequestPermissionsResult(" + requestCode + ", " + FenvaDorUtil.getDebugText(permissions, ";") + ", " + FenvaDorUtil.getDebugText(grantResults, ";") + ")");

        // The selector opens once the storage request returns, whatever grantResults hold, since
        // they are only logged; other request codes go to the superclass.
        if (requestCode == AppUtil.REQUEST_PERMISSION_STORAGE) {
            startDirectorySelector(getStartDirectory(), null);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    protected String getStartDirectory() {
        String path = "";

        // Prefers the public Downloads directory when AppUtil.canSaveExternalStorage allows it,
        // and otherwise falls back to the app's file directory.
        if (AppUtil.canSaveExternalStorage()) {
            path = (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath())).getAbsolutePath();
        }

        if (FenvaDorUtil.isNullOrNone(path)) {
            path = AppUtil.getAppFileDirPath(this, "");
        }

        return path;
    }

    protected boolean initTargetFile() {
        Intent intent = getIntent();

        String action = intent.getAction();

        if (debug > 2) Log.v("HOGE", "initTargetFile action = " + action);

        // Only ACTION_SEND with an EXTRA_STREAM Uri sets targetFile; any other action leaves it
        // null, the check below fails, and onCreate finishes.
        if (Intent.ACTION_SEND.equals(action)) {
            Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);

            if (debug > 2) Log.v("HOGE", "initTargetFile stream = " + stream);

            if (stream != null) {
                targetFile = AppUtil.uri2file(this, stream);
            }
        }

        return (targetFile != null) && (targetFile.isFile());
    }

    /**
     * Options start with a ../ entry for the parent when one exists, followed by each subdirectory
     * by name; plain files are left out. When listFiles returns null, as for an unreadable path,
     * only the parent entry remains.
     */
    public void startDirectorySelector(String current, String _fileName) {
        List<KeyValueEntry> optionList = new ArrayList<>();

        File currentDir = new File(current);
        File[] childDirArray = currentDir.listFiles();

        if (currentDir.getParent() != null) {
            optionList.add(new KeyValueEntry(currentDir.getParentFile().getAbsolutePath(), "../"));
        }

        if (childDirArray != null) {
            for (int index = 0; index < childDirArray.length; index++) {
                if (childDirArray[index].isDirectory()) {
                    optionList.add(new KeyValueEntry(childDirArray[index].getAbsolutePath(), childDirArray[index].getName()));
                }
            }
        }

        // A null or empty name falls back to the shared file's own name, so targetFile must
        // already be set. The name is then URL-decoded: my%20file.txt becomes my file.txt, and a
        // plus sign also becomes a space.
        String fileName = FenvaDorUtil.isNullOrNone(_fileName) ? targetFile.getName() : _fileName;

        try {
            fileName = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // NOP.
        } catch (IllegalArgumentException e) {
            // NOP. The name is kept as given.
        }

        if (debug > 2) Log.v("HOGE", "fileName=" + fileName);

        DirectorySelectorDialogFragment.newInstance((String) getTitle(), current, fileName, optionList).show(getSupportFragmentManager(), "SelectorDialogFragment");
    }

    public void taskCompleted(Map<String, ?> result) {
        String taskMode = (String) result.get("TASK_MODE");

        if (debug > 2) Log.v("HOGE", "mode=" + taskMode);

        if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry keyValueEntry = (KeyValueEntry) result.get("RESULT");
            // Moving to another directory carries along the name typed so far, so it is not lost
            // while browsing.
            String fileName = (String) result.get("MESSAGE");
            startDirectorySelector(keyValueEntry.key, fileName);
        } else if ("TASK_MODE_SELECTOR_ITEMS_SELECTED".equals(taskMode)) {
            String fileName = (String) result.get("MESSAGE");
            String path = (String) result.get("URI");

            if (debug > 2) Log.v("HOGE", "path=" + path + " : " + fileName);

            // An empty name reopens the same directory with a toast; an existing file goes through
            // an overwrite prompt; otherwise the copy runs directly.
            if (FenvaDorUtil.isNullOrNone(fileName)) {
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.directory_selector_no_file_name_message));
                startDirectorySelector(path, null);
            } else if ((new File(path, fileName)).isFile()) {// ファイルが既に存在している。
                confirmDialog(path, fileName);
            } else {
                copyFile(targetFile, new File(path, fileName));
            }
        } else if ("TASK_MODE_CANCELED".equals(taskMode)) {
            // Cancelling the dialog ends the activity without copying.
            finish();
        }
    }

    private void copyFile(File targetFile, File destinationFile) {
        // Commons IO copies the file and overwrites an existing destination. Success closes the
        // activity; on failure the selector reopens at the destination directory with the same
        // name so the user can try again.
        try {
            FileUtils.copyFile(targetFile, destinationFile);
            FenvaDorAndroidUtil.showToast(DirectorySelectorActivity.this, getResources().getString(R.string.directory_selector_file_copy_completed));
            finish();
        } catch (Exception err) {
            FenvaDorAndroidUtil.showToast(DirectorySelectorActivity.this, getResources().getString(R.string.directory_selector_file_copy_error));
            startDirectorySelector(destinationFile.getParent(), destinationFile.getName());
        }
    }

    private void confirmDialog(String path, String fileName) {
        final String _path = path;
        final String _fileName = fileName;

        // Yes overwrites through copyFile; No reopens the same directory with the name reset to
        // the shared file's name.
        new AlertDialog.Builder(this).setTitle(R.string.directory_selector_file_exists_confirm_dialog_title).setMessage(R.string.directory_selector_file_exists_confirm_dialog_message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                copyFile(targetFile, new File(_path, _fileName));
            }
        }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startDirectorySelector(_path, null);
                dialog.cancel();
            }
        }).show();
    }


}
