/*
 * Edits one cloud application's name and, for each measurement group, whether that application is
 * a contact for the group's alarms. Startup loads the groups, adds one switch row per group, then
 * loads the alarm contacts and sets each switch. Saving first sends the name, and its response
 * starts checkAlarmContacts. That method sends one contact update for the first pending row and is
 * called again by each update's response. When no row is pending it returns RESULT_OK and
 * finishes. A pending row is one whose switch carries its entry as tag.
 */
package com.syverel.dpm.cloud;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.EditTextDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudAlarmSettingActivity extends AppCompatActivity implements
        TaskCompleteListener {
    private int debug = 3;
    private TextView cloudApplicationTextView = null;
    private Button saveButton = null;
    /**
     * Id of the application being edited; a missing id closes the screen in onCreate, and every
     * contact match compares against it.
     */
    protected String appId = "";
    protected String appName = "";
    /**
     * Gets one entry per group row in server order; the handlers below read entries back from the
     * row tags instead.
     */
    protected List<KeyValueEntry> groupList = new ArrayList<KeyValueEntry>();

    protected LayoutInflater mInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloud_alarm_setting);

        Intent intent = getIntent();
        if (intent != null) {
            appId = intent.getStringExtra("EXTRA_DATA");
            appName = intent.getStringExtra("EXTRA_TEXT");
        }
        // Without an id there is nothing to edit, so the activity closes before building any
        // views.
        if (FenvaDorUtil.isNullOrNone(appId)) {
            finish();
            return;
        }
        String token = CloudUtil.getToken(this);
        // Without a stored cloud token the screen closes at once.
        if (FenvaDorUtil.isNullOrNone(token)) {
            finish();
            return;
        }
        mInflater = LayoutInflater.from(this);

        cloudApplicationTextView = (TextView) findViewById(R.id.CloudApplicationTextView);
        cloudApplicationTextView.setText(appName);
        cloudApplicationTextView.setTag(appName);
        findViewById(R.id.CloudApplicationView).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickCloudApplication();
                    }
                });

        saveButton = (Button) findViewById(R.id.SaveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickSaveButton();
            }
        });
        // Stays disabled until the name or a switch changes; its enabled state doubles as the
        // unsaved-changes flag for the back key and the action bar back.
        saveButton.setEnabled(false);

        View actionBarView = AppUtil.initActionBar(this, null, this).getCustomView();
        actionBarView.findViewById(R.id.ActionBarBackImageView).setVisibility(
                View.VISIBLE);

        // First request; the group rows are built when its response reaches taskCompleted, and
        // only then are contacts requested.
        CloudUtil.startApi(this, this,
                "/my_measurement_groups/permission", null, null);
    }

    protected void onClickCloudApplication() {
        EditTextDialogFragment fragment = EditTextDialogFragment.newInstance(
                getResources().getString(R.string.data_title_text),
                "data_title", cloudApplicationTextView.getText().toString(),
                null, -1, null);
        fragment.show(getSupportFragmentManager(), "EditTextDialogFragment");
    }

    @SuppressWarnings("unchecked")
    protected void onClickSaveButton() {
        String token = CloudUtil.getToken(this);
        if (FenvaDorUtil.isNullOrNone(token)) {
            CloudUtil.showApplicationErrorAndFinishDialog(this,
                    getString(R.string.cloud_error_dialog_message));
        } else {
            findViewById(R.id.ProgressLayout).setVisibility(View.VISIBLE);
            Map<String, Object> postMap = new HashMap<String, Object>();
            // The name goes first; its response, recognized by the "/applications/" message in
            // taskCompleted, starts the contact updates, so alarm changes are sent only after the
            // name request completes.
            postMap.put("name", appName);
            CloudUtil.startApi(this, this, "/applications/" + appId,
                    "/applications/", null, postMap, postMap);
        }
    }

    protected void onClickAlarmSetting(View v) {
        KeyValueEntry entry = (KeyValueEntry) v.getTag();
        // Rows can't toggle until a contacts list has been stored in optionMap, which the shown
        // code does only in the /alarms/contact handling; the update needs that list to keep other
        // contacts.
        if( entry.optionMap.size() == 0 ) {
        	return;
        }
        entry.isSelected = !entry.isSelected;
        SwitchCompat notificationSwitch = (SwitchCompat) v.findViewById(R.id.CloudNotificationSwitch);
        notificationSwitch.setChecked(entry.isSelected);
        // Tagging the switch marks this row pending for checkAlarmContacts; a row switched twice
        // stays pending and is sent with its current state.
        notificationSwitch.setTag(entry);

        saveButton.setEnabled(true);
    }

    /**
     * Sends at most one contact update per call, for the first pending row, so requests run one
     * after another, each started by the previous response.
     */
    private void checkAlarmContacts() {
        LinearLayout customView = (LinearLayout) findViewById(R.id.CloudAlarmView);
        int count = 0;
        for (int i = 0; i < customView.getChildCount(); i++) {
            View view = customView.getChildAt(i);
            SwitchCompat notificationSwitch = (SwitchCompat) view
                    .findViewById(R.id.CloudNotificationSwitch);
            KeyValueEntry entry = (KeyValueEntry) notificationSwitch.getTag();
            if (entry == null) {
                continue;
            }
            // Clearing the tag before sending keeps the next call from picking the same row again.
            notificationSwitch.setTag(null);
            List<Map<String, Object>> contactList = (List<Map<String, Object>>) entry.optionMap
                    .get("contacts");
            if (contactList == null) {
                contactList = new ArrayList<Map<String, Object>>();
            }
            List<Map<String, Object>> newContactList = new ArrayList<Map<String, Object>>();
            // Copies every contact except this application's own app/cross entry, so other
            // contacts survive and no duplicate is added; e.g. [email A, app cross appId] with the
            // switch off becomes [email A], and with it on the app entry is re-added at the end.
            for (int i2 = 0; i2 < contactList.size(); i2++) {
                Map<String, Object> contactMap = contactList.get(i2);
                if ("app".equals(contactMap.get("type"))
                        && "cross".equals(contactMap.get("method"))
                        && appId.equals(contactMap.get("id"))) {
                } else {
                    newContactList.add(contactMap);
                }
            }
            if (notificationSwitch.isChecked()) {
                Map<String, Object> contactMap = new HashMap<String, Object>();
                contactMap.put("type", "app");
                contactMap.put("method", "cross");
                contactMap.put("id", appId);
                newContactList.add(contactMap);
            }
            Map<String, Object> postMap = new HashMap<String, Object>();
            postMap.put("contacts", newContactList);
            CloudUtil.startApi(this, this,
                    "/alarms/contact/" + entry.key,
                    "/alarms/contact/", null, postMap, postMap);
            count++;
            // Only one request at a time; its response calls this method again.
            break;
        }
        // No pending row is left, so all updates are done (or none were needed) and the activity
        // ends with RESULT_OK.
        if (count == 0) {
            // 終了
            setResult(Activity.RESULT_OK);

            FenvaDorAndroidUtil.showToast(this,
                    getString(R.string.cloud_alarm_setting_updated_message));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // With unsaved changes a dialog is shown instead of finishing directly.
            if (saveButton.isEnabled()) {
                CloudUtil
                        .showApplicationErrorAndFinishDialog(
                                this,
                                getString(R.string.no_save_back_confirm_dialog_message));
            } else {
                finish();
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void taskCompleted(Map<String, ?> map) {
        String taskMode = ((String) map.get("TASK_MODE"));
        if (debug > 2)
            Log.v("HOGE", "taskMode=" + taskMode + "@"
                    + getClass().getSimpleName());
        // Only cloud responses carry a JSON result; the message given when the request started
        // tells which request this answers.
        if (CloudApiTask.MY_TASK_MODE.equals(taskMode)) {
            String message = (String) map.get("MESSAGE");
            String result = (String) map.get("RESULT");
            // A null or empty result, as CloudApiTask returns after a connection failure, is
            // skipped with nothing shown to the user.
            if (!FenvaDorUtil.isNullOrNone(result)) {
                if (debug > 2)
                    Log.v("HOGE", "result=" + result);
                try {
                    Map<String, Object> resultMap = AppUtil.json2map(result);
                    if ("/my_measurement_groups/permission".equals(message)) {
                        List<Map<String, Object>> list = (List<Map<String, Object>>) resultMap
                                .get("measurementGroups");
                        if (list != null) {
                            LinearLayout customView = (LinearLayout) findViewById(R.id.CloudAlarmView);
                            for (int i = 0; i < list.size(); i++) {
                                Map<String, Object> jsonMap = list.get(i);
                                // Key is the group id and value its name, both turned to text, so
                                // a missing field becomes the text "null".
                                KeyValueEntry entry = new KeyValueEntry(
                                        String.valueOf(jsonMap.get("id")),
                                        String.valueOf(jsonMap.get("name")));
                                entry.optionText = String.valueOf(jsonMap
                                        .get("permission"));
                                View itemView = mInflater.inflate(
                                        R.layout.cloud_notification_setting_view, null);
                                // The row's tag is its entry; the contacts handler and the click
                                // handler read it back from here.
                                itemView.setTag(entry);
                                ((TextView)itemView.findViewById(R.id.CloudNotificationTextView)).setText(entry.value);
                                itemView.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                onClickAlarmSetting(view);
                                            }
                                        });
                                customView.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                groupList.add(entry);
                            }
                            // Contacts are fetched only after the rows exist, since their handler
                            // walks the rows to set the switches.
                            CloudUtil.startApi(this, this,
                                    "/alarms/contact", null, null);
                        }
                    } else if ("/alarms/contact/".equals(message)) {
                        // Response to one contact update: send the next pending row, or finish.
                        checkAlarmContacts();
                    } else if ("/alarms/contact".equals(message)) {
                        List<Map<String, Object>> jsonList = (List<Map<String, Object>>) resultMap
                                .get("contacts");
                        if (jsonList != null) {
                            // Indexes contact lists by measurementGroupId; the cast requires those
                            // ids to be strings, which must equal entry.key to match.
                            Map<String, Object> contactMap = new HashMap<String, Object>();
                            for (int i = 0; i < jsonList.size(); i++) {
                                Map<String, Object> jsonMap = jsonList.get(i);
                                contactMap
                                        .put((String) jsonMap
                                                        .get("measurementGroupId"),
                                                jsonMap.get("contacts"));
                            }
                            LinearLayout customView = (LinearLayout) findViewById(R.id.CloudAlarmView);
                            for (int i = 0; i < customView.getChildCount(); i++) {
                                View view = customView.getChildAt(i);
                                KeyValueEntry entry = (KeyValueEntry) view.getTag();
                                List<Map<String, Object>> list = (List<Map<String, Object>>) contactMap
                                        .get(entry.key);
                                // A group with no contacts gets an empty list, so it still becomes
                                // toggleable once that list is stored below.
                                if (list == null) {
                                    list = new ArrayList<Map<String, Object>>();
                                }
                                boolean hasAppContact = false;
                                for (int i2 = 0; i2 < list.size(); i2++) {
                                    Map<String, Object> map2 = list.get(i2);
                                    // The switch is on only when this application is listed with
                                    // type app and method cross.
                                    if ("app".equals(map2.get("type"))
                                            && "cross".equals(map2.get("method"))
                                            && appId.equals(map2.get("id"))) {
                                        hasAppContact = true;
                                    }
                                }
                                // Stored for checkAlarmContacts, which rebuilds the list from it.
                                entry.optionMap.put("contacts", list);
                                entry.isSelected = hasAppContact;
                                ((SwitchCompat) view
                                        .findViewById(R.id.CloudNotificationSwitch)).setChecked(entry.isSelected);
                            }
                        }
                    } else if ("/applications/".equals(message)) {
                        checkAlarmContacts();
                    }
                } catch (Exception e) {
                    // Any parse or cast failure in the branches above ends in this alert.
                    e.printStackTrace();
                    FenvaDorAndroidUtil.showAlertDialog(this,
                            getString(R.string.common_confirm),
                            getString(R.string.cloud_error_dialog_message));
                }
            }
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(taskMode)) {
            // New name from the edit dialog; null becomes empty, and the change enables saving.
            appName = (String) map.get("RESULT");
            if (appName == null) {
                appName = "";
            }
            cloudApplicationTextView.setText(appName);
            saveButton.setEnabled(true);
        } else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
            // Same unsaved-changes check as the back key.
            if (saveButton.isEnabled()) {
                CloudUtil
                        .showApplicationErrorAndFinishDialog(
                                this,
                                getString(R.string.no_save_back_confirm_dialog_message));
            } else {
                finish();
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
            }
        }
    }
}
