package com.syverel.dpm.func.battery;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.func.StandInMeters;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Support of the battery tests: the stand-in battery tester opened the way the program opens it,
 * waiting for the app, the screens it starts and the reports its dialogs send.
 */
final class BatteryTests {

    private BatteryTests() {}

    /** Runs until the condition holds, for at most the given time. */
    static void runUntil(BooleanSupplier done, long millis) {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 500) StandInMeters.run(500);
    }

    /** The app data (device catalogue) unpacked as StartActivity unpacks it. */
    static void appData() {
        Application app = RuntimeEnvironment.getApplication();
        AppUtil.extractZip(AppUtil.getAppFilePath(app, ""), FenvaDorAndroidUtil.getByteArrayInAssetsFile(app, "app/app.zip"));
    }

    /** The battery function started on the stand-in tester, showing its first reading. */
    static BatteryActivity openTester() {
        StandInMeters.register("BT3554");
        return startOnTester();
    }

    /** The battery function started on the registered stand-in tester, showing its first reading. */
    static BatteryActivity startOnTester() {
        Activity activity = StandInMeters.select(StandInMeters.startFunction("function_battery"));
        assertTrue(activity instanceof BatteryActivity);
        BatteryActivity battery = (BatteryActivity) activity;
        // the phone's speech engine comes up, as it reports on a phone
        shadowOf(battery.mTextToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        runUntil(() -> battery.dataValueTextView2.getText().length() > 0, 20000);
        return battery;
    }

    /** Taps Maintenance, then the given item of each menu that opens (Thresholds, Profiles, memory, clock; New, Edit, Import …). */
    static void maintenance(BatteryActivity battery, int... items) {
        battery.findViewById(R.id.FunctionBatteryMaintenanceFrameLayout).performClick();
        for (int item : items) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the edit button of a row of a viewer's table list. */
    static void editRow(Activity viewer, ArrayAdapter<?> rows, int row) {
        rows.getView(row, null, (ViewGroup) viewer.findViewById(R.id.SaveDataListView)).findViewById(R.id.DataEditImageButton).performClick();
    }

    /** A task report as the app's dialogs, lists and selectors send it to their screen. */
    static Map<String, Object> task(String mode, String uri, Object result) {
        Map<String, Object> map = new HashMap<>();
        map.put("TASK_MODE", mode);
        map.put("URI", uri);
        map.put("RESULT", result);
        return map;
    }

    /** Sets up the activity that the intent names (a screen the app started). */
    static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
