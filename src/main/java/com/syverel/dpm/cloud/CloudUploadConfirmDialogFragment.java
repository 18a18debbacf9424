/*
 * Shows a confirmation dialog that can also offer a cloud upload choice. When the "cloud" argument
 * is set and the network is up, initView fetches the user's measurement groups and keeps the
 * writable ones. It restores the last group, folder and upload flag from upload.json, and
 * setFolder loads that group's folders. The group and folder pickers open child selector dialogs
 * whose answers come back through taskCompleted, which updates the text views and their tags. On
 * OK, onConfirmCompleted reads those tags and the checkbox, saves them to upload.json for the next
 * opening, and reports them with the type argument to the task listener.
 */
package com.syverel.dpm.cloud;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.fragment.BaseDialogFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudUploadConfirmDialogFragment extends BaseDialogFragment implements TaskCompleteListener {

    /**
     * Logging level; taskCompleted writes its log lines only while this is above 2.
     */
    private int debug = 3;

    /**
     * Writable groups offered by the group selector, rebuilt on every initView; the isSelected
     * flags mark the current choice so the selector can highlight it.
     */
    private List<KeyValueEntry> measurementGroupList = new ArrayList<KeyValueEntry>();

    /**
     * Folders of the currently chosen group, rebuilt by setFolder and handed to the folder
     * selector; the root entry always has key "" and value "/".
     */
    private List<KeyValueEntry> folderList = new ArrayList<KeyValueEntry>();

    private View cloudUploadLinearLayout = null;
    private CheckBox cloudUploadCheckBox = null;
    private TextView cloudMeasureGroupTextView = null;
    private TextView cloudFolderTextView = null;

    /**
     * Stores the arguments under the keys title, type, text, cloud and cancelable, which the
     * builder, initView and onConfirmCompleted read back; no "ok" key is set here, so the positive
     * button falls back to the platform OK label.
     */
    public static CloudUploadConfirmDialogFragment newInstance(String title, String type, String mesage, boolean cloud,
            boolean isCancelable) {
        Bundle bundle = new Bundle();

        bundle.putString("title", title);

        bundle.putString("type", type);

        bundle.putString("text", mesage);

        bundle.putBoolean("cloud", cloud);
        bundle.putBoolean("cancelable", isCancelable);

        return newInstance(bundle);
    }

    public static CloudUploadConfirmDialogFragment newInstance(Bundle bundle) {
        CloudUploadConfirmDialogFragment fragment = new CloudUploadConfirmDialogFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected AlertDialog.Builder initAlertDialogBuilder() {
        // initView runs before the buttons are attached, so the group and folder lookups happen
        // while the dialog is being built.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String title = getArguments().getString("title");
        boolean isCancelable = getArguments().getBoolean("cancelable");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.cloud_upload_confirm_view, null);
        initView(view);

        builder.setTitle(title);
        builder.setView(view);

        // OK
        builder.setPositiveButton(getArguments().getInt("ok", android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onConfirmCompleted(dialog);
                    }
                });

        // The cancel button has no listener, so it only closes the dialog; nothing is saved or
        // reported. Without it, OK is the only button.
        if (isCancelable) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        return builder;
    }

    protected void initView(View view) {
        // Cleared first so a rebuilt view does not append the groups a second time.
        measurementGroupList.clear();

        String message = getArguments().getString("text");
        if (message != null) {
            TextView confirmMessageTextView = view.findViewById(R.id.ConfirmMessageTextView);
            confirmMessageTextView.setText(message);
        }

        cloudUploadLinearLayout = view.findViewById(R.id.CloudUploadLinearLayout);
        cloudUploadCheckBox = view.findViewById(R.id.CloudUploadCheckBox);
        cloudFolderTextView = view.findViewById(R.id.CloudFolderTextView);
        cloudMeasureGroupTextView = view.findViewById(R.id.CloudMeasureGroupTextView);

        boolean cloud = getArguments().getBoolean("cloud");
        // The visibility set here also serves as the flag onConfirmCompleted checks to decide
        // whether to save and report the upload choices.
        if (cloud && AppUtil.isNetWorkConnected(getActivity())) {
            cloudUploadLinearLayout.setVisibility(View.VISIBLE);
        } else {
            cloudUploadLinearLayout.setVisibility(View.GONE);
        }

        if (cloudUploadLinearLayout.getVisibility() == View.VISIBLE) {
            // Any failure in the lookups below (API call, JSON parsing, casts, an empty writable
            // list) lands in the catch, which hides the upload section so the dialog still works
            // as a plain confirmation.
            try {
                CloudApiTask apiTask = CloudUtil.startApi(getActivity(), null,
                        "/my_measurement_groups/permission", null, null);

                Map<String, ?> data = AppUtil.json2map(apiTask.getResult());

                Log.v("HOGE", "API_MY_MEASUREMENT_GROUPS_PERMISSION : data : " + data);

                Map<String, ?> cloudUserUploadData = CloudUtil.getCloudUserData(getActivity(), "upload.json");
                Log.v("HOGE", "cloudUserUploadData : initView(" + cloudUserUploadData + ")");

                // Defaults apply when upload.json is absent: box unchecked, no remembered group or
                // folder. String.valueOf turns a missing "upload" key into "null", which also
                // leaves the box unchecked.
                String upload = "no";
                String lastMeasurementGroupId = null;
                String lastFolder = null;
                if (cloudUserUploadData != null) {
                    upload = String.valueOf(cloudUserUploadData.get("upload"));
                    lastMeasurementGroupId = (String) cloudUserUploadData.get("measurementGroupId");
                    lastFolder = (String) cloudUserUploadData.get("folder");
                }
                cloudUploadCheckBox.setChecked(upload.equals("yes"));

                List<?> measurementGroups = (List<?>) data.get("measurementGroups");
                if ((measurementGroups == null) || (measurementGroups.size() == 0)) {
                    cloudUploadLinearLayout.setVisibility(View.GONE);
                } else {
                    int selectedIndex = -1;

                    String selectedMeasurementGroup = null;
                    for (int i = 0; i < measurementGroups.size(); i++) {
                        Map<?, ?> item = (Map<?, ?>) measurementGroups.get(i);
                        KeyValueEntry entry = new KeyValueEntry(String.valueOf(item.get("id")),
                                String.valueOf(item.get("name")));
                        // With no remembered group, the first group in the API list is taken,
                        // whether or not it is writable; if it is not writable, no entry matches
                        // and the fallback below picks the first writable one.
                        if (lastMeasurementGroupId == null) {
                            lastMeasurementGroupId = entry.key;
                        }

                        entry.optionText = String.valueOf(item.get("permission"));
                        // selectedIndex counts positions in the filtered list, not the API list.
                        // Example: groups A (read), B (writable), C (writable) with remembered id
                        // C give the list [B, C] and selectedIndex 1.
                        if ("writable".equals(entry.optionText)) {
                            measurementGroupList.add(entry);

                            if (entry.key.equals(lastMeasurementGroupId)) {
                                selectedMeasurementGroup = entry.value;

                                entry.isSelected = true;

                                selectedIndex = measurementGroupList.size() - 1;
                            }
                        }
                    }

                    // If no writable group exists, get(0) throws, and the catch below hides the
                    // upload section.
                    if (selectedMeasurementGroup == null) {
                        selectedIndex = 0;

                        KeyValueEntry entry = measurementGroupList.get(selectedIndex);
                        entry.isSelected = true;

                        selectedMeasurementGroup = entry.value;
                    }

                    cloudMeasureGroupTextView.setText(selectedMeasurementGroup);

                    KeyValueEntry entry = measurementGroupList.get(selectedIndex);

                    // The tag keeps the whole entry: onConfirmCompleted saves its key, and
                    // taskCompleted compares against it to tell whether the group changed.
                    cloudMeasureGroupTextView.setTag(entry);

                    // Folders depend on the group, so they load only after the group is fixed;
                    // lastFolder restores the saved folder if this group still has it.
                    setFolder(entry, lastFolder);
                }

            } catch (Exception ex) {
                ex.printStackTrace();

                cloudUploadLinearLayout.setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.CloudMeasureGroupLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (measurementGroupList.size() > 0) {
                    onClickCloudMeasureGroup();
                }
            }
        });

        view.findViewById(R.id.CloudFolderLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "" matches the key of the root entry that setFolder always adds.
                startFolderSelector("");
            }
        });
    }

    /**
     * The folder tag takes the given value only when no folder is set yet, and it changes when a
     * folder result arrives. onConfirmCompleted saves whatever the tag holds at that time.
     */
    public void startFolderSelector(String tag) {
        if (cloudFolderTextView.getTag() == null) {
            cloudFolderTextView.setTag(tag);
        }

        // The selector receives folderList with its isSelected flags. taskCompleted's
        // TASK_MODE_SELECTOR_ITEMS_SELECTED branch updates the folder text and tag.
        CloudFolderSelectorDialogFragment.newInstance(getActivity().getString(R.string.cloud_folder_selector_title), tag,
                folderList).show(getChildFragmentManager(), "CloudFolderSelectorDialogFragment");
    }

    protected void onClickCloudMeasureGroup() {
        // "group" is the URI that taskCompleted's TASK_MODE_SELECTOR_ITEM_SELECTED branch checks
        // to recognise this selector's answer.
        SelectorDialogFragment.newInstance(getResources().getString(R.string.function_cloudmonitor_group_selector_title), "SELECTOR_MODE_ITEMS", "group", measurementGroupList, true).show(getChildFragmentManager(), "SelectorDialogFragment");
    }

    /**
     * Builds folderList from the group's files: root plus one entry per path, with the key being
     * the path and the value shown as "/path/". Example: paths "a" and "b" with lastFolder "b"
     * give ("","/"), ("a","/a/"), ("b","/b/"), text "/b/" and tag "b". Failures of the API call or
     * JSON parse propagate to the caller; failures while building the list are caught, leaving the
     * list partly built.
     */
    protected void setFolder(KeyValueEntry entry, String lastFolder) throws Exception {
        String apiUri = "/user_files/*/folder".replace("*", entry.key);
        String folderResult = CloudUtil.startApi(getActivity(), null, apiUri, null, null).getResult();
        Log.v("HOGE", "folderResult=" + folderResult);

        Map<?, ?> folderData = AppUtil.json2map(folderResult);

        KeyValueEntry selectedEntry = null;
        try {
            folderList.clear();

            folderList.add(new KeyValueEntry("", "/"));

            List<Map<String, Object>> folders = (List<Map<String, Object>>) folderData.get("files");
            if (folders == null) {
                folders = new ArrayList<Map<String, Object>>();
            }
            for (int i = 0; i < folders.size(); i++) {
                Map<String, Object> item = folders.get(i);

                String path = (String) item.get("path");

                KeyValueEntry folderEntry = new KeyValueEntry(path, "/" + path + "/");
                folderList.add(folderEntry);

                folderEntry.isSelected = path.equals(lastFolder);
                if (folderEntry.isSelected) {
                    selectedEntry = folderEntry;
                }
            }

            // The selected entry is captured before sorting, so the match does not depend on
            // order, but the fallback below takes the first entry in sorted order.
            Collections.sort(folderList);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (selectedEntry == null) {
            selectedEntry = folderList.get(0);
            selectedEntry.isSelected = true;
        }

        cloudFolderTextView.setText(selectedEntry.value);
        cloudFolderTextView.setTag(selectedEntry.key);
    }

    protected void onConfirmCompleted(DialogInterface dialog) {
        String type = getArguments().getString("type");
        // task is the listener kept by the base class; when it is null, nothing is saved or
        // reported and the dialog just closes.
        if (task != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("TASK_MODE", "TASK_MODE_CONFIRM_COMPLETED");
            data.put("URI", type);

            // The keys written here are the ones initView reads back from upload.json, so the next
            // dialog reopens with the same checkbox, group and folder.
            if (cloudUploadLinearLayout.getVisibility() == View.VISIBLE) {
                Map<String, Object> cloudUserUploadData = new HashMap<>();

                if (cloudUploadCheckBox.isChecked()) {
                    cloudUserUploadData.put("upload", "yes");
                } else {
                    cloudUserUploadData.put("upload", "no");
                }

                KeyValueEntry measurementGroup = (KeyValueEntry) cloudMeasureGroupTextView.getTag();
                if (measurementGroup != null) {
                    cloudUserUploadData.put("measurementGroupId", measurementGroup.key);
                }

                String folder = (String) cloudFolderTextView.getTag();
                if (folder != null) {
                    cloudUserUploadData.put("folder", folder);
                }

                Log.v("HOGE", "cloudUserUploadData : saveCloudUserData(" + cloudUserUploadData + ")");
                Log.v("HOGE",
                        "cloudUserUploadData : " + CloudUtil.saveCloudUserData(getActivity(), "upload.json", cloudUserUploadData));
                data.put("EXTRA", cloudUserUploadData);
            }

            // The listener gets TASK_MODE_CONFIRM_COMPLETED, the type argument as URI, and EXTRA
            // only when the upload section was visible.
            task.taskCompleted(data);
        }

        dialog.dismiss();
    }

    @Override
    public void taskCompleted(Map<String, ?> data) {
        String taskMode = (String) data.get("TASK_MODE");

        if (debug > 2)
            Log.v("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());

        // Folder answer: the key goes into the tag for saving, and the flags are reset so
        // reopening the picker highlights the new folder.
        if ("TASK_MODE_SELECTOR_ITEMS_SELECTED".equals(taskMode)) {
            KeyValueEntry result = (KeyValueEntry) data.get("RESULT");
            if (result != null) {

                cloudFolderTextView.setText(result.value);
                cloudFolderTextView.setTag(result.key);

                for (int i = 0; i < folderList.size(); i++) {
                    KeyValueEntry keyValueEntry = folderList.get(i);
                    keyValueEntry.isSelected = keyValueEntry.equals(result);
                }
            }
        } else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
            KeyValueEntry result = (KeyValueEntry) data.get("RESULT");

            String uri = (String) data.get("URI");
            if (debug > 2) {
                Log.v("HOGE", "entry=" + result.key + ":" + result.value + "@" + uri);

            }
            // Group answer: folders reload only when the chosen entry differs from the current
            // tag, and null is passed so the folder falls back to the first sorted entry. Text and
            // tag change after setFolder, so if it throws, the old group stays shown.
            if ("group".equals(uri)) {

                try {
                    for (int i = 0; i < measurementGroupList.size(); i++) {
                        KeyValueEntry keyValueEntry = measurementGroupList.get(i);
                        keyValueEntry.isSelected = keyValueEntry.equals(result);
                        if (keyValueEntry.isSelected) {
                            if (!keyValueEntry.equals(cloudMeasureGroupTextView.getTag())) {
                                setFolder(keyValueEntry, null);
                            }

                            cloudMeasureGroupTextView.setText(keyValueEntry.value);
                            cloudMeasureGroupTextView.setTag(keyValueEntry);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }
}
