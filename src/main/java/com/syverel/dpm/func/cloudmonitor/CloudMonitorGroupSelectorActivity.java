/*
 * Lists the cloud measurement groups the signed-in user can use. Once one is picked, it prepares a
 * cloud monitoring session and opens CloudMonitorMeasureActivity. onCreate closes the screen when
 * no token is stored; otherwise it asks for "/my_measurement_groups/permission", and the reply
 * comes back through taskCompleted in mode "CloudApiTask" to refill groupList, which the adapter
 * displays. Picking a writable group runs checkApplication, which ensures an application id, sends
 * the group to it, gets an application token, registers a gateway and fetches certifications
 * before passing them on. Read-only groups, and some failures, open the measure screen with no
 * data.
 */
package com.syverel.dpm.func.cloudmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.cloud.CloudApiTask;
import com.syverel.dpm.cloud.CloudUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class CloudMonitorGroupSelectorActivity extends AppCompatActivity implements TaskCompleteListener {
    /**
     * Values above 2 turn on the verbose log lines in taskCompleted; at 3 they are on.
     */
    private int debug = 3;

    KeyValueEntryArrayAdapter listAdapter = null;

    protected List<KeyValueEntry> groupList = new ArrayList<KeyValueEntry>();
    /**
     * Set on each selection, then read by checkApplication and startCloudMonitorMeasureActivity.
     */
    protected KeyValueEntry groupEntry = null;

    /**
     * Created with the activity on the main thread, so work posted to it runs there too.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.function_cloudmonitor_group_selector);

        AppUtil.initActionBar(this, getString(R.string.home_title))
                .getCustomView().findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);

        ListView listView = findViewById(R.id.GropuListView);
        // The adapter shares groupList, so refilling the list and calling notifyDataSetChanged
        // updates the rows.
        listView.setAdapter(listAdapter = new CloudMonitorGroupListAdapter(this, R.layout.function_cloudmonitor_group_selector_view, groupList, this));
        String token = CloudUtil.getToken(this);
        if (FenvaDorUtil.isNullOrNone(token)) {
            finish();
            return;
        }
        CloudUtil.startApi(this, this, "/my_measurement_groups/permission", null, null);
    }

    /**
     * Reads limits from the "max" map and current counts from "usage". A missing value becomes the
     * text "null" and is parsed by s2i with -1 as the fallback, and a limit of 0 or less skips
     * that check. Example: applicationCount max 3 with usage 3 shows the application-count dialog
     * and returns null. When both checks pass, "/applications" is called with app=cross; a
     * non-empty "id" in the reply is stored for the account and returned. A missing "max" or
     * "usage" map throws, and checkApplication catches it.
     */
    protected String checkApplicationUsage(Map usageMap, String accountId) {
        Map maxMap = (Map) usageMap.get("max");
        int maxAppCount = FenvaDorUtil.s2i(String.valueOf(maxMap.get("applicationCount")), -1);
        int maxConfiguredGatewayCount = FenvaDorUtil.s2i(String.valueOf(maxMap.get("gatewayInDefaultGroupCount")), -1);

        Map usage = (Map) usageMap.get("usage");
        int appCount = FenvaDorUtil.s2i(String.valueOf(usage.get("applicationCount")), -1);
        int configuredGatewayCount = FenvaDorUtil.s2i(String.valueOf(usage.get("gatewayInDefaultGroupCount")), -1);

        if (maxAppCount > 0 && appCount >= maxAppCount) {
            String msg = getString(R.string.cloud_application_count_error_dialog_message);
            showCloudMonitorAlertDialog(msg);
        } else if (maxConfiguredGatewayCount > 0 && configuredGatewayCount >= maxConfiguredGatewayCount) {
            String msg = getString(R.string.cloud_gateway_in_default_group_count_error_dialog_message);
            showCloudMonitorAlertDialog(msg);
        } else {
            Map<String, String> p = new HashMap<String, String>();
            p.put("app", "cross");
            CloudApiTask task = CloudUtil.startApi(this, null, "/applications", "/applications", null, p, p);
            Map resp = CloudUtil.checkApiTask(this, task, true);
            // A null reply returns null here, which makes checkApplication stop.
            if (resp == null) {
                return null;
            }
            String appid = (String) resp.get("id");
            if (!FenvaDorUtil.isNullOrNone(appid)) {
                CloudUtil.setApplicationIdByAccount(this, accountId, appid);
                return appid;
            }
        }
        return null;
    }

    /**
     * Runs the set-up chain in order, because each request needs the result before it: account id,
     * application id, group, token, gateway, certifications. A null reply stops the chain with a
     * plain return, any exception shows a toast, and the finally block hides the progress overlay
     * on every exit.
     */
    protected void checkApplication() {
        String appid = null;
        try {
            String accountId = CloudUtil.getAccountId(this);
            // Without an account id, the session-invalid dialog is shown with an empty launcher
            // map and nothing else runs.
            if (FenvaDorUtil.isNullOrNone(accountId)) {
                Map<Integer, ActivityResultLauncher<Intent>> map = new HashMap<Integer, ActivityResultLauncher<Intent>>();
                CloudUtil.showSessionInvalidDialog(this, map);
                return;
            }
            appid = CloudUtil.getApplicationId(this, accountId);
            boolean requestAppid = true;

            // a stored application id is reused only if it is still registered
            if (!FenvaDorUtil.isNullOrNone(appid)) {
                CloudApiTask task = CloudUtil.startApi(this, null, "/applications", null, null);
                Map resp = CloudUtil.checkApiTask(this, task, true);
                if (resp == null) {
                    return;
                }
                // A missing "applications" list counts as empty, which leaves requestAppid true so
                // a new id is requested.
                List<Map<String, String>> apps = (List<Map<String, String>>) resp.get("applications");
                if (apps == null) {
                    apps = new ArrayList<Map<String, String>>();
                }
                for (int i = 0; i < apps.size(); i++) {
                    Map<String, String> m = apps.get(i);
                    if (appid.equals(m.get("appId"))) {
                        requestAppid = false;
                        break;
                    }
                }
            }
            // Reached when no id was stored or the stored one is not in the list; the account's
            // usage then decides whether a new application id is requested.
            if (requestAppid) {
                CloudApiTask task = CloudUtil.startApi(this, null, "/account/usage", null, null);
                Map usage = CloudUtil.checkApiTask(this, task, true);
                if (usage == null) {
                    return;
                }
                appid = checkApplicationUsage(usage, accountId);
                if (FenvaDorUtil.isNullOrNone(appid)) {
                    return;
                }
            }
            Map<String, String> body = new HashMap<String, String>();
            // Sends the chosen group's key as measurementGroupId to this application's path.
            body.put("measurementGroupId", groupEntry.key);
            CloudApiTask task = CloudUtil.startApi(this, null, "/applications/" + appid, "/applications/", null, body, body);
            Map resp = CloudUtil.checkApiTask(this, task, true);
            if (resp == null) {
                return;
            }
            task = CloudUtil.startApi(this, null, "/applications/*/token".replace("*", appid), null, null);
            Map<String, String> errorMap = new HashMap<String, String>();
            // The errorMap form lets the failure code be read: "DISABLED" shows the disabled
            // message, while any other failure opens the measure screen without data.
            resp = CloudUtil.checkApiTask(this, task, errorMap, false);
            if (resp == null) {
                String code = errorMap.get("code");
                if ("DISABLED".equals(code)) {
                    showCloudMonitorAlertDialog(getString(R.string.cloud_application_disabled_error_dialog_message));
                } else {
                    startCloudMonitorMeasureActivity(null, null);
                }
                return;
            }
            String token = (String) resp.get("token");

            Map<String, String> params = new HashMap<String, String>();
            // Shortens "Version" to "V" and drops all spaces before "_Android" is appended.
            String version = getResources().getString(R.string.app_version_name).replace("Version", "V").replace(" ", "");
            System.out.println("version: " + version + "_Android");
            params.put("version", version + "_Android");

            // From here on, the application token is passed as the second argument of startApi.
            resp = CloudUtil.checkApiTask(this, CloudUtil.startApi(this, token, null, "/gateway", null, params, params), false);
            if (resp == null) {
                return;
            }

            resp = CloudUtil.checkApiTask(this, CloudUtil.startApi(this, token, null, "/gateway/certifications", null, null, null), true);
            if (resp == null) {
                return;
            }

            // The certification reply is merged last, so any key it shares with appId, accountId
            // or token replaces that value.
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("appId", appid);
            data.put("accountId", accountId);
            data.put("token", token);
            data.putAll(resp);

            startCloudMonitorMeasureActivity(data, null);

        } catch (Exception ex) {
            FenvaDorAndroidUtil.showToast(getApplicationContext(), getString(R.string.cloud_error_dialog_message));
        } finally {
            findViewById(R.id.ProgressLayout).setVisibility(View.GONE);
        }
    }

    /**
     * The message is rendered as HTML and the dialog cannot be cancelled; OK opens the measure
     * screen with the same text as EXTRA_TEXT.
     */
    public void showCloudMonitorAlertDialog(String text) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.common_confirm)
                .setMessage(Html.fromHtml(text))
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startCloudMonitorMeasureActivity(null, text);
                            }
                        }).setCancelable(false).show();
    }

    /**
     * EXTRA_DATA is added only when data is non-null, while EXTRA_TEXT is put even when msg is
     * null. groupEntry must already have been set by a selection.
     */
    protected void startCloudMonitorMeasureActivity(HashMap data, String msg) {
        Intent intent = new Intent(getApplicationContext(), CloudMonitorMeasureActivity.class);
        intent.putExtra("EXTRA_ENTRY", groupEntry);
        if (data != null) {
            Log.v("HOGE", "certification : " + data.get("cert"));
            intent.putExtra("EXTRA_DATA", data);
        }
        intent.putExtra("EXTRA_TEXT", msg);
        startActivity(intent);
        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        // The progress overlay shown on selection is hidden here and when checkApplication ends.
        findViewById(R.id.ProgressLayout).setVisibility(View.GONE);
    }

    @Override
    public void taskCompleted(Map<String, ?> result) {
        String taskMode = (String) result.get("TASK_MODE");
        if (debug > 2) {
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
        }
        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry entry = (KeyValueEntry) result.get("RESULT");
            // Stored before either branch, so checkApplication and the measure screen both see
            // this group.
            groupEntry = entry;
            Log.v("HOGE", "entry=" + entry);
            findViewById(R.id.ProgressLayout).setVisibility(View.VISIBLE);
            // optionText comes from String.valueOf below, so a missing permission is the text
            // "null" and falls to the read-only branch.
            if (entry.optionText.equals("writable")) {
                // Posting lets this callback return, so the progress overlay made visible above
                // can be drawn before checkApplication runs.
                handler.post(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        checkApplication();
                    }
                });
            } else {
                startCloudMonitorMeasureActivity(null, null);
            }

        } else if ("CloudApiTask".equals(taskMode)) {
            String json = (String) result.get("RESULT");
            if (!FenvaDorUtil.isNullOrNone(json)) {
                if (debug > 2) {
                    Log.v("HOGE", "result=" + json);
                }
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    Map map = AppUtil.json2map(jsonObj);
                    // A missing "measurementGroups" leaves the list cleared and empty. Missing id,
                    // name or permission fields become the text "null".
                    List<Map> groups = (List<Map>) map.get("measurementGroups");
                    groupList.clear();
                    if (groups != null) {
                        for (int i = 0; i < groups.size(); i++) {
                            Map groupMap = groups.get(i);
                            KeyValueEntry entry = new KeyValueEntry(String.valueOf(groupMap.get("id")), String.valueOf(groupMap.get("name")));
                            entry.optionText = String.valueOf(groupMap.get("permission"));
                            groupList.add(entry);
                        }
                    }
                    listAdapter.notifyDataSetChanged();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
