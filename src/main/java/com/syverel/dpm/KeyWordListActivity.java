/*
 * Manages the stored keyword list: it shows the keywords in a sortable DynamicListView, adds those
 * typed into an edit-text dialog, and removes them after confirmation in KeyWordDeleteActivity.
 * The list view and the dialog report back through taskCompleted, keyed by TASK_MODE. A delete
 * request launches the confirmation screen through a launcher registered in onCreate, and the
 * result returns through onMyActivityResult, which removes the entry from the adapter. The adapter
 * and the list view share the same beanList loaded from AppUtil.getTagList.
 */
package com.syverel.dpm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.adapter.DynamicListAdapter;
import com.syverel.dpm.adapter.KeyWordListAdapter;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.view.DynamicListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyWordListActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * Logging in taskCompleted and onMyActivityResult runs only while this value is above 2.
     */
    private int debug = 3;

    protected DynamicListAdapter keyWordListAdapter = null;
    /**
     * Launchers keyed by request code, filled once in onCreate and looked up whenever a child
     * screen must be started.
     */
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.key_word_list);
        // Registered during onCreate, before the activity starts, as registerForActivityResult
        // requires; registering later throws.
        initActivityResultLauncher();

        //ActionBarのデフォルト表示（戻るボタン表示）
        ActionBar actionBar = AppUtil.initActionBar(this, null);
        //戻ボタン表示
        View customView = actionBar.getCustomView();
        View backImageView = customView.findViewById(R.id.ActionBarBackImageView);
        backImageView.setVisibility(View.VISIBLE);

        Log.v("HOGE", "start DeviceListActivity");

        List<KeyValueEntry> beanList = AppUtil.getTagList(getApplicationContext());

        keyWordListAdapter = new KeyWordListAdapter(this, R.layout.key_word_list_view, beanList, this);

        DynamicListView listView = (DynamicListView) findViewById(R.id.SortListView);
        listView.setTaskCompleteListener(this);
        Log.v("HOGE", "listView=" + listView);
        // The view receives the same list the adapter wraps, so both work on the same items.
        listView.setItemList(beanList);

        //adapterを登録
        listView.setAdapter(keyWordListAdapter);

        //選択許可
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        //追加ボタンクリック
        Button addButton = (Button) findViewById(R.id.AddButton);
        // The entered text comes back as TASK_MODE_EDIT_TEXT_COMPLETED in taskCompleted.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog opens empty, with no hint or annotation and -1 for the input type.
                String uri = "key_word";
                String defaultValue = "";
                String hint = null;
                int inputType = -1;
                String annotation = null;

                EditTextDialogFragment dialog = EditTextDialogFragment.newInstance(
                        getResources().getString(R.string.key_word_label), uri, defaultValue, hint, inputType, annotation);
                dialog.show(getSupportFragmentManager(), "EditTextDialogFragment");
            }
        });
    }

    protected void initActivityResultLauncher() {
        // Only the delete-confirmation request gets a launcher, and onMyActivityResult handles
        // that request code.
        activityResultLauncherMap.put(AppUtil.REQUEST_KEY_WORD_DELETE, getActivityResultLauncher(AppUtil.REQUEST_KEY_WORD_DELETE));
    }

    /**
     * オプションのアイテムが選択されたときの処理
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * タスクの実行結果の取得
     *
     * @param params : Map<String, Object>
     */
    @Override
    @SuppressWarnings("unchecked")
    public void taskCompleted(Map<String, ?> params) {

        String mode = (String) params.get("TASK_MODE");
        if (debug > 2) Log.v("HOGE", "taskMode=" + mode);

        // Item events carry their action in URI: "selected" is ignored, "delete" opens the
        // confirmation screen, and any other value shows a placeholder toast.
        if ("TASK_MODE_LIST_ITEM_SELECTED".equals(mode)) {

            KeyValueEntry entry = (KeyValueEntry) params.get("RESULT");
            String uri = (String) params.get("URI");
            Log.v("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
            if ("selected".equals(uri)) {
                //なにもしない
            } else if ("delete".equals(uri)) {
                // ActivityResultLauncher<Intent>を使って別のアクティビティを起動
                Intent intent = new Intent(getApplicationContext(), KeyWordDeleteActivity.class);
                intent.putExtra("EXTRA_ENTRY", entry);
                // The launcher's callback routes the result to onMyActivityResult with
                // REQUEST_KEY_WORD_DELETE.
                activityResultLauncherMap.get(AppUtil.REQUEST_KEY_WORD_DELETE).launch(intent);
            } else {
                //動作仕様未定義
                FenvaDorAndroidUtil.showToast(getApplicationContext(), "developing : " + uri);
            }
        } else if ("TASK_MODE_EDIT_TEXT_COMPLETED".equals(mode)) {

            String tag = (String) params.get("RESULT");
            // Null or empty input is dropped silently. A keyword is stored with identical key and
            // value, so "foo" becomes ("foo", "foo"), and a duplicate only produces a toast.
            if (!FenvaDorUtil.isNullOrNone(tag)) {
                KeyValueEntry entry = new KeyValueEntry(tag, tag);
                if (keyWordListAdapter.isDuplicated(entry)) {
                    FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.key_word_edit_duplicated));
                } else {
                    keyWordListAdapter.add(entry);
                    keyWordListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Wraps StartActivityForResult so every launcher forwards its captured request code, together
     * with the result code and data, into onMyActivityResult, the same handler the legacy
     * onActivityResult path uses.
     */
    protected ActivityResultLauncher<Intent> getActivityResultLauncher(final int requestCode) {
        return registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    KeyWordListActivity.this.onMyActivityResult(requestCode, result.getResultCode(), result.getData());
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results from the older startActivityForResult path reach the same handler as launcher
        // results.
        onMyActivityResult(requestCode, resultCode, data);
    }

    protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
        if (debug > 2) Log.v("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");

        if (requestCode == AppUtil.REQUEST_KEY_WORD_DELETE) {
            //キーワード削除リクエスト
            if (resultCode == RESULT_OK && data != null) {
                //削除完了
                KeyValueEntry entry = data.getParcelableExtra("EXTRA_ENTRY");
                // The entry removed is the one the adapter reports as matching the returned entry,
                // and the toast names its key.
                KeyValueEntry duplicatedEntry = keyWordListAdapter.getDuplicatedKeyValueEntry(entry);

                keyWordListAdapter.remove(duplicatedEntry);
                keyWordListAdapter.notifyDataSetChanged();
                FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.key_word_delete_completed, duplicatedEntry.key));
            }
        }
    }
}
