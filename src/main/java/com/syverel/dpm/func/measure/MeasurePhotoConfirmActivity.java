package com.syverel.dpm.func.measure;

import android.app.Activity;

import com.syverel.dpm.AppUtil;

import java.io.File;

/**
 * Shows a photo just taken by the camera screen. Saving (with or without a memo drawn on it)
 * hands the photo back to the camera; deleting discards the photo file and returns cancelled, so
 * the camera does not attach it.
 */
public class MeasurePhotoConfirmActivity extends MeasurePhotoViewerActivity {

    @Override
    protected void setMode(boolean isEditMode) {
        // The save button is always offered: saving is how the photo is kept.
        super.setMode(true);
    }

    @Override
    public void finish() {
        if ("delete".equals(getIntent().getStringExtra("EXTRA_REFERRER"))) {
            File dir = new File(AppUtil.getDataSavePath(getApplicationContext(), (String) measurementData.get("folder")));
            new File(dir, getIntent().getStringExtra("EXTRA_RESULT")).delete();
            setResult(Activity.RESULT_CANCELED);
        }
        super.finish();
    }
}
