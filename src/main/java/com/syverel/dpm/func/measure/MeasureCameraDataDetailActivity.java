/*
 * Data detail screen opened from the camera screen; instead of saving, it writes the photo list
 * into the entry and returns it as EXTRA_RESULT.
 */
package com.syverel.dpm.func.measure;

import android.app.Activity;
import android.content.Intent;

import com.syverel.dpm.AppUtil;

import java.util.List;

public class MeasureCameraDataDetailActivity extends MeasureSaveDataDetailActivity {

    @Override
    protected synchronized boolean saveData(String fileName, List<String> photoList) {
        if (photoList != null) {
            Intent intent = getIntent();
            this.dataEntry.optionMap.put("photo_name", photoList);
            try {
                this.dataEntry.optionText = AppUtil.map2json2text(this.dataEntry.optionMap);
            } catch (Exception e) {
            }
            intent.putExtra("EXTRA_RESULT", this.dataEntry);
            setResult(Activity.RESULT_OK, intent);
        }

        return true;
    }


    @Override
    protected boolean initSaveDataList() {
        // 常にTRUE
        return true;
    }
}
