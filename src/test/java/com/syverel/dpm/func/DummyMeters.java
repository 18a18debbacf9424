package com.syverel.dpm.func;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.GennectCrossBleService;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.ble.GennectCrossNoScanDriver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Test helper playing the phone's part: the app's own dummy meters registered and identified the
 * way the device list and the home screen leave them, the connection manager's reaction ticks
 * driven by hand, functions started the way the program starts them, dialogs answered.
 */
public final class DummyMeters {

    private DummyMeters() {}

    /**
     * Unpacks the app data as the start does, stores dummy meters FF:FF:FF:FF:FF:F1..Fn as the
     * device list does, and lets the manager identify them (one *IDN? tick, as on the home screen).
     */
    public static void register(int count) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppUtil.extractZip(AppUtil.getAppFilePath(context, ""), FenvaDorAndroidUtil.getByteArrayInAssetsFile(context, "app/app.zip"));
        List<Map> devices = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            devices.add(new HashMap(AppUtil.getDummyDevice("FF:FF:FF:FF:FF:F" + i)));
        }
        AppUtil.setDeviceList(context, devices);
        // The phone's side: the BLE service binds. Its own 100 ms ticker is stopped so that the
        // test drives the ticks.
        GennectCrossBleService service = Robolectric.setupService(GennectCrossBleService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, GennectCrossBleService.class), service.onBind(null));
        GennectCrossConnectionManager.clear();
        GennectCrossConnectionManager manager = GennectCrossConnectionManager.getInstance(context, null, AppUtil.getDevices(context, false));
        shadowOf(Looper.getMainLooper()).idle();
        manager.stop();
        manager.setGennectCrossConnectionDriver(new GennectCrossNoScanDriver(manager));
        tick(1);
    }

    /** Runs n reaction ticks of the connection manager (the dummies answer on every ninth). */
    public static void tick(int n) {
        for (int i = 0; i < n; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("TASK_MODE", "TASK_MODE_REACTION");
            map.put("RESULT", System.currentTimeMillis());
            GennectCrossConnectionManager.getInstance().taskCompleted(map);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Presses the positive button of the dialog shown last (its click is delivered through the main looper). */
    public static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts a function the way the program does (AppUtil.startFunctionActivity) and returns the intent it started. */
    public static Intent startFunction(String function) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.startFunctionActivity(host, function);
        return shadowOf(host).getNextStartedActivity();
    }
}
