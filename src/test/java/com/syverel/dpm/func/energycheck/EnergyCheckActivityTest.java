package com.syverel.dpm.func.energycheck;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.func.StandInMeters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnergyCheckActivityTest {

    /**
     * Job 21, as far as Robolectric has no Play services and no camera: the meter's constants are
     * read, the meter is put on current, and Measure opens step 1 on this meter.
     */
    @Test
    public void readsTheMeterConstantsAndOpensStepOne() {
        EnergyCheckActivity check = startEnergyCheck();

        assertEquals(13, check.meterList.size());
        String constant = "300" + check.getString(R.string.function_energycheck_const_value_cyc) + "./1" + check.getString(R.string.function_energycheck_const_value_kwh);
        assertEquals(constant, ((TextView) check.findViewById(R.id.DataFixedValueTextView)).getText().toString());
        assertEquals("A", ((TextView) check.findViewById(R.id.DataUnitTextView1)).getText().toString());

        check.findViewById(R.id.MeasureButton).performClick();
        Intent step = shadowOf(check).getNextStartedActivityForResult().intent;
        assertEquals(EnergyCheckStepMeasureActivity.class.getName(), step.getComponent().getClassName());
        assertEquals("1", step.getStringExtra("EXTRA_REFERRER"));
        assertEquals("SV3001", ((KeyValueEntry) step.getParcelableExtra("EXTRA_ENTRY")).optionMap.get("model"));
    }

    /** The settings overwrite the preset of the meter constant in use on the meter, and step 4 then shows it. */
    @Test
    public void savesAMeterPresetFromTheSettings() {
        EnergyCheckActivity check = startEnergyCheck();
        check.onOptionsItemSelected(new RoboMenuItem(R.id.FunctionMeasureSettingsMenuItem));
        Intent intent = shadowOf(check).getNextStartedActivityForResult().intent;
        EnergyCheckSettingsActivity settings = (EnergyCheckSettingsActivity) StandInMeters.start(intent);

        settings.findViewById(R.id.EditButton).performClick();
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) editor.findViewById(R.id.MeterPresetCycEditText)).setText("600");
        ((EditText) editor.findViewById(R.id.MeterPresetKwhEditText)).setText("2");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInMeters.run(500);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // it is the one in use
        StandInMeters.run(3000);
        String constant = "600" + check.getString(R.string.function_energycheck_const_value_cyc) + "./2" + check.getString(R.string.function_energycheck_const_value_kwh);
        assertEquals(constant, ((TextView) settings.findViewById(R.id.MeterValueTextView)).getText().toString());

        settings.onBackPressed();
        shadowOf(check).receiveResult(intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertEquals(constant, ((TextView) check.findViewById(R.id.DataFixedValueTextView)).getText().toString());
    }

    private static EnergyCheckActivity startEnergyCheck() {
        StandInMeters.register("SV3001");
        EnergyCheckActivity check = (EnergyCheckActivity) StandInMeters.select(StandInMeters.startFunction("function_energycheck"));
        StandInMeters.run(20000);
        return check;
    }
}
