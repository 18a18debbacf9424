/*
 * Limits the shared connection driver to one device. Discovery ignores every other address. Text
 * commands go out UTF-8 encoded, but empty text and the firmware-update marker are refused.
 * Collected results for the target addresses are bundled with a time stamp and passed to the
 * manager as TASK_MODE_BLE_DATA_RECEIVED unless the manager is holding. The activity sets the
 * marker as the command once the parameter reply arrives, so text sends through sendData stop
 * while the update task runs.
 */
package com.syverel.dpm.firmware;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceUpdateConnectionDriver extends GennectCrossConnectionDriver {

    /**
     * Stays null until set. While it is null, foundDevice discards every device, because no
     * address equals null.
     */
    protected String targetAddress = null;


    public DeviceUpdateConnectionDriver(GennectCrossConnectionManager manager) {
        super(manager);
    }

    public void setTargetAddress(String address) {
        targetAddress = address;
    }

    @Override
    protected String getDummyCommand(String sendText){
        // The update start command maps to the update marker; every other text is left to the base
        // class.
        if(":HOK:UPDATE:START\r\n".equals(sendText)){
            return "COMMAND_DEVICE_FIRMWARE_UPDATE";
        }

        return super.getDummyCommand(sendText);
    }

    /**
     * found device.
     * @param device BLE device found.
     * @param rssi rssi.
     */
    @Override
    public void foundDevice(BluetoothDevice device, int rssi) {

        // target device only
        String address = device.getAddress();
        // Devices other than the target are dropped before the base class sees them.
        if (!address.equals(targetAddress)) {
            return;
        }


        super.foundDevice(device, rssi);
    }

    /**
     * send data to BLE device.
     * @param address target address.
     * @param commandText send text.
     * @return result.
     */
    @Override
    public boolean sendData(String address, String commandText, boolean isOmittable) {
        if (debug > 2) {
            Log.v("HOGE", "sendData(" + address + ", " + commandText + ", " + isOmittable + ")");
        }
        if (commandText == null || commandText.isEmpty()) {
            return false;
        }

        // The marker is never sent as text; returning false reports that nothing was sent.
        if ("COMMAND_DEVICE_FIRMWARE_UPDATE".equals(commandText)) {
            return false;
        }

        try {
            // An encoding or send exception is printed, and the method then returns false.
            return sendData(address, commandText.getBytes("UTF-8"), null, isOmittable);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * set result data.
     * @param resultList connected list.
     * @return control command.
     */
    @Override
    protected String setResultMap(List<BluetoothLeManager> resultList, Long time) {
        if (debug > 2) {
            Log.v("HOGE", "setResultMap("+resultList+") @ "+getClass().getSimpleName());
        }

        // Only managers that exist and are marked as targets contribute their last result. Results
        // are keyed by address, which is how the activity finds its device.
        int commandTargetAddressSize = manager.getCommandTargetAddressSize();
        if (debug > 3) {
            Log.v("HOGE", "commandTargetAddress.size()=" + commandTargetAddressSize + " @" + "setResultMap");
        }
        Map<String, Object> resultFullMap = new HashMap<String, Object>();
        for (int i = 0; i < commandTargetAddressSize; i++) {
            String address = manager.getCommandTargetAddress(i);
            BluetoothLeManager blm = manager.getBluetoothLeManager(address);
            if (blm != null && blm.isTarget()) {
                resultFullMap.put(address, blm.getLastCommandResultEntry());
            }
        }

        // The activity removes this entry before looking up the device result.
        resultFullMap.put("TIME", time);

        // While the manager is holding, nothing is delivered. Either way null is returned, so no
        // follow-up control command is issued.
        if (!manager.isHolding) {
            // send result
            manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultFullMap);
        }

        // complete
        return null;
    }
}
