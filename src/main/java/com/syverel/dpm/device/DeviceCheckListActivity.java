/*
 * Base activity for the device check-list screens: one layout with a list and five buttons, where
 * subclasses supply the rows and the actions. onCreate wires each button to an overridable click
 * hook and calls initDeviceList. It then attaches whatever deviceCheckListAdapter holds to the
 * list view and calls initActionButton last. So subclasses build the adapter in initDeviceList and
 * adjust buttons afterward. The shared devices list holds the rows, and each entry's isSelected
 * flag is the selection state. Cloud work goes through startCloudAction, which shows a progress
 * dialog and then runs executeCloudAction from a Runnable posted to mHandler.
 */
package com.syverel.dpm.device;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.adapter.DeviceCheckListAdapter;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*****************************************************************************
 * 機器チェックリスト画面の基底クラス
 */
public class DeviceCheckListActivity extends AppCompatActivity implements TaskCompleteListener {

    /**
     * These mode values are passed to DeviceCheckListAdapter. The subclasses here pass BLACK_LIST,
     * DOWNLOAD_INSTRUMENT_LIST or DOWNLOAD_DEVICE_LIST.
     */
    public static final String CHECK_MODE_BLACK_LIST = "CHECK_MODE_BLACK_LIST";
    public static final String CHECK_MODE_UPLOAD_LIST = "CHECK_MODE_UPLOAD_LIST";
    public static final String CHECK_MODE_DOWNLOAD_INSTRUMENT_LIST = "CHECK_MODE_DOWNLOAD_INSTRUMENT_LIST";
    public static final String CHECK_MODE_DOWNLOAD_DEVICE_LIST = "CHECK_MODE_DOWNLOAD_DEVICE_LIST";

    protected int debug = 3;
    /**
     * Subclasses fill and change this list and then call notifyDataSetChanged so the adapter
     * redraws.
     */
    protected List<KeyValueEntry> devices = new ArrayList<KeyValueEntry>();
    protected DeviceCheckListAdapter deviceCheckListAdapter = null;
    protected ListView deviceCheckListView = null;

    /**
     * Created together with the activity; startCloudAction posts its delayed Runnable here.
     */
    protected Handler mHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.device_check_list);

        ActionBar actionBar = AppUtil.initActionBar(this, null);
        View customView = actionBar.getCustomView();
        View backView = customView.findViewById(R.id.ActionBarBackImageView);
        backView.setVisibility(View.VISIBLE);

        Button allCheckButton = (Button)findViewById(R.id.AllCheckButton);
        // The tag holds the value the next click applies to every row, so TRUE means the first
        // click selects all.
        allCheckButton.setTag(Boolean.TRUE);
        allCheckButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAllCheckButton();
            }
        });

        findViewById(R.id.UploadButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUploadButton();
            }
        });

        findViewById(R.id.AddButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAddButton();
            }
        });

        findViewById(R.id.OverwriteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOverwriteButton();
            }
        });

        findViewById(R.id.DeleteButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickDeleteButton();
            }
        });

        // Subclasses assign deviceCheckListAdapter here, and the list view receives whatever it
        // holds on the next lines.
        initDeviceList();

        deviceCheckListView = (ListView)findViewById(R.id.DeviceCheckListView);
        deviceCheckListView.setAdapter(deviceCheckListAdapter);

        // Runs after the adapter is attached, so a subclass can hide or disable buttons once the
        // list is set up.
        initActionButton();
    }

    /*************************************************************************
     * 全選択／全解除を切り替える
     */
    protected void onClickAllCheckButton() {
        Button allCheckButton = (Button)findViewById(R.id.AllCheckButton);

        // Trace: with tag TRUE, every entry becomes selected, the label becomes clear-all and the
        // tag becomes FALSE. The next click clears every entry and restores the check-all label.
        Boolean tag = (Boolean)allCheckButton.getTag();
        boolean isChecked = tag.booleanValue();

        for (int i = 0; i < devices.size(); i ++) {
            KeyValueEntry entry = devices.get(i);
            entry.isSelected = isChecked;
        }

        if (isChecked == true) {
            allCheckButton.setText(R.string.common_clear_all);
        }
        else {
            allCheckButton.setText(R.string.common_check_all);
        }

        // The primitive is autoboxed to a Boolean, so the cast on the next click still works.
        allCheckButton.setTag(!isChecked);

        deviceCheckListAdapter.notifyDataSetChanged();
        // invalidateViews redraws the rows already on screen, in addition to the data-change
        // notice.
        deviceCheckListView.invalidateViews();
    }

    /*************************************************************************
     * 進行ダイアログを表示して、少し遅らせてクラウド処理を実行する
     */
    protected void startCloudAction(final String actionType, final Map map) {
        // The dialog is shown first, and the action runs 250 ms later on the handler. Any
        // exception sets message to the common error message. In every case the dialog is dismissed,
        // and a toast appears only for a non-null message.
        final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
        dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");

        mHandler.postDelayed(new Runnable() {
            public void run() {
                String message = null;
                try {
                    // Subclasses return null to finish with no toast, for example when nothing is
                    // selected.
                    message = executeCloudAction(actionType, map);
                }
                catch(Exception e){
                    message = getString(R.string.commmon_error_message);
                }

                dialogFragment.dismiss();
                if (message != null) {
                    FenvaDorAndroidUtil.showToast(getApplicationContext(), message);
                }
            }
        }, 250);
    }

    /**
     * The default does nothing and returns null, so a screen without cloud actions never shows a
     * toast.
     */
    protected String executeCloudAction(String actionType, Map map) throws Exception {
        return null;
    }

    /**
     * These hooks are empty by default. onCreate calls initDeviceList and then initActionButton,
     * and the button listeners call the onClick methods.
     */
    protected void initActionButton() {
    }

    protected void initDeviceList() {
    }

    protected void onClickUploadButton() {
    }

    protected void onClickAddButton() {
    }

    protected void onClickOverwriteButton() {
    }

    protected void onClickDeleteButton() {
    }

    /**
     * The default ignores every task callback; each subclass handles the modes it needs.
     */
    @Override
    public void taskCompleted(Map<String,?> arguments) {
    }
}
