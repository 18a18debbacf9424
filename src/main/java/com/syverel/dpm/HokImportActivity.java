/*
 * An activity that imports the content at the URI of its launching intent. It copies that content
 * into memory and runs ImportHokTask on the bytes behind a progress dialog that cannot be
 * cancelled. The task reports back through taskCompleted. An empty result shows an error dialog
 * and closes the activity. Reported errors are listed in a caution dialog first, and a clean
 * result goes straight to importCompleted. The completion dialog can open StartActivity, and both
 * of its buttons finish this activity.
 */
package com.syverel.dpm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.dao.ImportHokTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

public class HokImportActivity extends Activity implements TaskCompleteListener {

    private int debug = 3;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Shows the splash layout and gives the status bar the app background colour while the
        // import runs.
        setContentView(R.layout.splash);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.app_bg_color));

        Intent intent = getIntent();

        // Without an intent there is nothing to import, so the activity closes at once.
        if (intent == null) {
            finish();
        } else {
            Uri uri = intent.getData();

            InputStream input = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                input = getContentResolver().openInputStream(uri);
                // Copies the opened stream into baos, whose bytes become the task's only input.
                FenvaDorUtil.read(input, baos, 10240);
                baos.flush();

                // Declared final so the anonymous task subclass below can dismiss it when the
                // import finishes.
                final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, this.getResources().getString(R.string.common_in_importing));

                progressDialog.setCancelable(false);
                progressDialog.show();

                ImportHokTask importHokTask = new ImportHokTask(this, this, null) {
                    @Override
                    protected void onPostExecute(List<String> result) {
                        // The dialog is dismissed after the base onPostExecute runs, and only if
                        // it is still showing.
                        super.onPostExecute(result);

                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                };
                importHokTask.setMessage("import");

                // The import runs asynchronously, so onCreate returns while the import is still in
                // progress.
                importHokTask.execute(baos.toByteArray());

            } catch (Exception e) {
                e.printStackTrace();
                // On any failure a toast is shown, no task is started and the activity closes.
                FenvaDorAndroidUtil.showToast(this, this.getString(R.string.commmon_error_message));
                finish();

            } finally {
                // The catch absorbs any close failure, including the case where openInputStream
                // never assigned input.
                try {
                    //Streamを閉じる
                    input.close();
                } catch (Exception e) {
                    //Do  nothing
                }
            }
        }
    }

    /**
     * Shows a toast and then a dialog that cannot be cancelled. Yes opens StartActivity and
     * finishes; Cancel only finishes.
     */
    protected void importCompleted(String message) {

        FenvaDorAndroidUtil.showToast(this, this.getResources().getString(R.string.common_import_completed));

        AlertDialog.Builder finishBuilder = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.common_import_completed_and_launch)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    //OK button pressed
                    public void onClick(DialogInterface dialog, int which) {
                        //画面遷移
                        Intent startIntent = new Intent(getApplicationContext(), StartActivity.class);
                        HokImportActivity.this.startActivity(startIntent);

                        HokImportActivity.this.finish();
                    }
                }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                    //キャンセルが押された時の処理
                    public void onClick(DialogInterface dialog, int which) {
                        HokImportActivity.this.finish();
                    }
                })
                .setCancelable(false);
        finishBuilder.show();
    }

    @Override
    public void taskCompleted(Map<String, ?> param) {
        String taskMode = (String) param.get("TASK_MODE");

        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        }

        // Only ImportHokTask completions are handled; any other task mode is ignored.
        if ("ImportHokTask".equals(taskMode)) {

            List<String> hmeIdList = (List<String>) param.get("RESULT");

            // A null or empty ID list counts as a failed import, and the only way out is the OK
            // button that finishes the activity.
            if (hmeIdList == null || hmeIdList.size() == 0) {

                AlertDialog.Builder finishBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.common_confirm)
                        .setMessage(R.string.common_import_error)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            //OK button pressed
                            public void onClick(DialogInterface dialog, int which) {
                                HokImportActivity.this.finish();
                            }
                        })
                        .setCancelable(false);
                finishBuilder.show();
            } else {
                final String message = (String) param.get("MESSAGE");

                List<String> errorList = (List<String>) param.get("ERROR");

                // When errors exist they are joined with "\r\n" into a caution dialog, and the
                // import still completes once OK is pressed.
                if (errorList == null || errorList.size() == 0) {
                    importCompleted(message);

                } else {
                    AlertDialog.Builder finishBuilder = new AlertDialog.Builder(this)
                            .setTitle(R.string.common_caution)
                            .setMessage(FenvaDorUtil.getDebugText(errorList, "\r\n"))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                //OK button pressed
                                public void onClick(DialogInterface dialog, int which) {

                                    importCompleted(message);
                                }
                            })
                            .setCancelable(false);
                    finishBuilder.show();

                }
            }
        }
    }
}
