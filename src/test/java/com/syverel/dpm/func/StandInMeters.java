package com.syverel.dpm.func;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.StartApp;
import standin.meter.Meter;
import standin.meter.MeterStandIn;

/**
 * Test helper: the phone as the app expects it (StartApp.phone, the app data unpacked as StartActivity
 * does, GPS on), one stand-in meter registered in the device list, and the function started through
 * AppUtil.startFunctionActivity and its device selection.
 */
public final class StandInMeters {

    private StandInMeters() {}

    /** Brings up a stand-in meter of this model, alone, registered in the device list; returns it. */
    public static Meter register(String model) {
        Application app = StartApp.phone();
        AppUtil.extractZip(AppUtil.getAppFilePath(app, ""), FenvaDorAndroidUtil.getByteArrayInAssetsFile(app, "app/app.zip"));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Meter meter = new Meter(model, "240100009", "C0:FF:EE:00:00:09");
        new MeterStandIn(app, uuid(R.string.service_uuid), uuid(R.string.characteristic_uuid), uuid(R.string.characteristic_config_uuid),
                null, null, null).add(meter);
        List<Map> devices = new ArrayList<>();
        devices.add(AppUtil.getDevice(meter.address, "SYVEREL," + meter.model + "," + meter.serial + ",V1.02"));
        AppUtil.setDeviceList(app, devices);
        return meter;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(RuntimeEnvironment.getApplication().getString(id));
    }

    /**
     * Lets the given time pass on the main looper, where the app and the meters run. The connection
     * manager's 100 ms reaction ticks come from a real-time executor, so they are given here in
     * step with the looper's clock.
     */
    public static void run(long millis) {
        for (long t = 0; t < millis; t += 100) {
            GennectCrossConnectionManager manager = GennectCrossConnectionManager.getInstance();
            if (manager != null) {
                Map<String, Object> tick = new HashMap<>();
                tick.put("TASK_MODE", "TASK_MODE_REACTION");
                tick.put("RESULT", System.currentTimeMillis());
                manager.taskCompleted(tick);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Starts the function as the home screen does and returns its device selection screen, set up. */
    public static Activity startFunction(String function) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.startFunctionActivity(host, function);
        return start(shadowOf(host).getNextStartedActivity());
    }

    /** Sets up the activity that an intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until the meter is listed as answering, taps it, and returns the screen that the selection opened. */
    public static Activity select(Activity selectDevice) {
        ViewGroup list = selectDevice.findViewById(R.id.DeviceListView);
        for (int i = 0; i < 600 && !selectDevice.isFinishing(); i++) {
            run(100);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            if (i % 10 == 9 && list.getChildCount() > 0) {
                list.getChildAt(0).findViewById(R.id.DeviceLinearLayout).performClick();
            }
        }
        Intent next = shadowOf(selectDevice).getNextStartedActivity();
        if (next == null) throw new AssertionError("the meter was never selectable");
        return start(next);
    }
}
