/*
 * A BLE driver for firmware-update mode. It accepts only the firmware-update command, and only for
 * the target address. It turns that command text into a single 0x00 byte written through the
 * byte-array sendData overload. Every other command or device gets null or false.
 */
package com.syverel.dpm.firmware;

import android.util.Log;

import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

public class DeviceFirmwareUpdateConnectionDriver extends DeviceUpdateConnectionDriver {

    public DeviceFirmwareUpdateConnectionDriver(GennectCrossConnectionManager bleManager) {
        super(bleManager);
    }

    @Override
    public String getCommand(BluetoothLeManager ble, String command) {
        if ("COMMAND_DEVICE_FIRMWARE_UPDATE".equals(command)) {
            // ターゲット以外は無視
            if (!ble.address.equals(targetAddress)) {
                return null;
            }

            return command;
        }
        return null;
    }

    @Override
    public boolean sendData(String address, String commandText, boolean isOmittable) {
        if (debug > 2) Log.v("HOGE", "sendData(" + address + ", " + commandText + ", " + isOmittable + ")");

        try {
            if (commandText != null && !commandText.isEmpty()) {
                if ("COMMAND_DEVICE_FIRMWARE_UPDATE".equals(commandText)) {
                    // This passes the command to the byte-array overload as the 0x00 control byte,
                    // keeping the same omittable flag.
                    return this.sendData(address, new byte[]{(byte) 0x00}, "COMMAND_DEVICE_FIRMWARE_UPDATE", isOmittable);
                }
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }

        // Reached for a null or empty command text, any other command, or an exception while
        // sending.
        return false;
    }
}
