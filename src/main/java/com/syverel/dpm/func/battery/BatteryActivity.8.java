package com.syverel.dpm.func.battery;
import android.content.Intent;
import android.util.Log;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.MeasurementDataManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor
{
    protected GennectCrossConnectionManager bleManager;
    protected KeyValueEntry deviceEntry = null;
    private String deviceManagementKey = null;
    protected boolean isFormerModel = true;

    protected List<String> unitImportList = new ArrayList<>();
    protected List<String> profileClearList = new ArrayList<>();
    protected List<String> memClearRangeList = new ArrayList<>();

    @Override
    protected boolean isFormerModel()
    {
        if (deviceEntry != null)
        {
            return BatteryUtil.isFormerModel(deviceManager, (String) deviceEntry.optionMap.get("model"));
        }
        // Without a device entry, the device is treated as a former model.
        return true;
    }

    @Override
    protected boolean initMeasurementData()
    {
        try
        {
            // A failure here is ignored, leaving deviceManager null.
            if (deviceManager == null)
            {
                deviceManager = new DeviceManager(getApplicationContext());
            }
        }
        catch (Exception ex)
        {
        }

        if (measurementData == null)
        {
            measurementData = new MeasurementData();
            measurementData.setMeasurementDataManager(MeasurementDataManager.createMeasurementDataManager(this));
            dataType = "battery";
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            deviceEntry = (KeyValueEntry) intent.getParcelableExtra("EXTRA_ENTRY");
            int key = intent.getIntExtra("EXTRA_REFERRER", -1);
            // A value of -1 means no referrer was passed, so viewStatus keeps its current value.
            if (key != -1)
            {
                viewStatus = key;
            }

            if (deviceEntry != null)
            {
                try
                {
                    // The parsed option text is merged into optionMap before the management key is
                    // built from that map. A parse failure aborts with false.
                    deviceEntry.optionMap.putAll(AppUtil.text2map(deviceEntry.optionText));
                    deviceManagementKey = BluetoothLeManager.createManagementKey(deviceEntry.optionMap);
                }
                catch (Exception ex)
                {
                    return false;
                }
            }
        }

        // This must run after deviceEntry is read from the intent, because isFormerModel() depends
        // on it.
        isFormerModel = isFormerModel();

        return true;
    }

    protected void startBatteryProfileSelectedTransfer()
    {
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : unitImportList " + unitImportList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : memClearRangeList " + memClearRangeList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : profileClearList " + profileClearList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : exportProfileList " + exportProfileList.size());
        Log.v("HOGE", "startBatteryProfileSelectedTransfer : clearProfileList " + clearProfileList.size());

        // The lists are checked in a fixed priority: unit import, then memory range clear, then
        // profile clear, then profile export, and only when all are empty is a plain QMEAS? sent.
        // Each branch sends just the first entry of its list.
        if (unitImportList.size() == 0)
        {
            if (memClearRangeList.size() == 0)
            {
                if (profileClearList.size() == 0)
                {
                    if (exportProfileList.size() == 0)
                    {
                        // QMEAS?
                        bleManager.getDriver().setCommand(":BLE:QMEAS?\r\n");
                    }
                    else
                    {
                        {
                            // profile number is encoded as binary digits in characters 1..8
                            String profileCount = String.valueOf(Integer.parseInt(exportProfileList.get(0).substring(1, 9), 2));
                            // For example, an entry "x00000101..." gives "00000101", which is sent
                            // as profile 5. An entry shorter than 9 characters, or one with
                            // non-binary digits there, throws.
                            bleManager.getDriver().setCommand(":PROFILE:DATA:TRANS " + profileCount + "\r\n");
                            showProfileExportProgressDialog();
                        }
                    }
                }
                else
                {
                    // This copies the list so that profileClearList is left as it is, and
                    // clearProfileCount keeps the starting total.
                    clearProfileList.clear();
                    clearProfileList.addAll(profileClearList);
                    clearProfileCount = clearProfileList.size();
                    String profileName = clearProfileList.get(0);
                    showProfileClearProgressDialog("profile_clear_then_profile_data_trans");
                    bleManager.getDriver().setCommand(":PROFILE:CLEAR " + profileName + "\r\n");
                }
            }
            else
            {
                // The cancel flag is reset before a new range clear starts, and memClearRangeCount
                // keeps the starting total.
                isCanceled = false;
                memClearRangeCount = memClearRangeList.size();
                String memClearRange = memClearRangeList.get(0);
                bleManager.getDriver().setCommand(":MEM:CLEAR:RANGE " + memClearRange + "\r\n");
            }
        }
        else
        {
            // Sorting gives the confirmation screen its unit names in a stable order.
            Collections.sort(unitImportList);
            unitNames = FenvaDorUtil.getDebugText(unitImportList, ",");
            Intent intent = new Intent(getApplicationContext(), BatteryProfileConfirmActivity.class);
            intent.putExtra("EXTRA_REFERRER", "EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED");
            intent.putExtra("EXTRA_TEXT", unitNames);
            activityResultLauncherMap.get(AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM).launch(intent);
        }
    }

    protected int memClearRangeCount = 0;
    protected String unitNames = "";
    private List<String> clearProfileList = new ArrayList<>();
    private int clearProfileCount = -1;
    private List<String> exportProfileList = new ArrayList<>();

    protected boolean isCanceled = false;

    protected int viewStatus = 0;
}
