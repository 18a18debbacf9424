/*
 * Report tab of the data list. It reuses DataListActivity but marks its own header button as
 * active, disables ActionButton, wires the share and cloud buttons, and supplies the "pdf" data
 * flag. After an import, importCompleted records each imported item's type in the operation
 * summary. It then reloads this screen, opens a new report list on the first item, or moves to
 * DataListActivity.
 */
package com.syverel.dpm;

import android.content.Intent;
import android.view.View;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.db.AppDBConnection;

import java.util.List;

public class ReportListActivity extends DataListActivity implements TaskCompleteListener {

    @Override
    protected void initHeaderView() {

        //ボタン表示
        View dataButton = findViewById(R.id.DataListButton);
        // Switches to the plain data list; this screen's own tab button is made unclickable and
        // given the highlighted background.
        dataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
                startActivity(intent);
            }
        });

        View reportButton = findViewById(R.id.ReportListButton);
        reportButton.setClickable(false);
        reportButton.setBackgroundResource(R.drawable.custom_btn_blue_transparent);
    }

    @Override
    protected void initActionView() {

        findViewById(R.id.ActionButton).setEnabled(false);

        View shareButton = findViewById(R.id.ShareButton);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendButton();
            }
        });

        //cloudボタンの初期化
        View cloudButton = findViewById(R.id.SendCloudButton);
        cloudButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickSendCloudButton();
            }
        });

        //フッター初期化
        AppUtil.initFooter(this, true, false, true, true, false, "report", activityResultLauncherMap);
    }

    @Override
    protected void importCompleted(List<String> ids, String message) {
        // The connection is needed only to read each item's type and is closed before any
        // navigation.
        AppDBConnection connection = AppDBConnection.createAppDBConnection(getApplicationContext());

        //operation-summary更新
        String[] permanentParams = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            // One key per imported id, so type "abc" gives "PREF_import_abc"; two ids of the same
            // type add that key twice.
            permanentParams[i] = "PREF_import_" + connection.getMeasurementData(ids.get(i), true).getType();
        }

        AppUtil.incrementOperationSummary(this, permanentParams);

        connection.close();

        // ids must hold at least one entry, because get(0) throws on an empty list.
        String id = ids.get(0);

        // A "report" message means a report was created, so a fresh ReportListActivity opens on
        // that id and this one closes.
        if ("report".equals(message)) {
            //メッセージ表示
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_create_report_completed));

            Intent intent = new Intent(getApplicationContext(), ReportListActivity.class);
            intent.putExtra("EXTRA_MEASUREMENT_ID", id);
            startActivity(intent);
            overridePendingTransition(R.anim.in_from_right , R.anim.out_to_left);
            finish();
        } else {
            //メッセージ表示
            FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_import_completed));

            // Imports of a report type stay on this screen and reload it; other types go to the
            // data list.
            if (AppUtil.isReport(AppUtil.getMeasurementData(this, id).getType())) {
                reload();
            } else {
                Intent intent = new Intent(getApplicationContext(), DataListActivity.class);
                // The id is passed only for a single import, so a batch opens the data list
                // without one.
                if (ids.size() == 1) {
                    intent.putExtra("EXTRA_MEASUREMENT_ID", id);
                }

                startActivity(intent);
                // Uses the same animation pair as the report branch.
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();
            }
        }
    }

    @Override
    protected String getDataFlag() {
        // Overrides the parent's data flag with "pdf" for this list.
        return "pdf";
    }
}
