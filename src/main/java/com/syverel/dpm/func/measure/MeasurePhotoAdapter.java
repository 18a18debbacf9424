package com.syverel.dpm.func.measure;

import android.content.Context;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.adapter.PdfImageAdapter;

import java.util.List;

/**
 * Photo thumbnails of a measurement's rows: PdfImageAdapter's grid under the name the measure
 * screens use (entry.key is the caption, entry.value the photo's path, isSelected the check).
 */
public class MeasurePhotoAdapter extends PdfImageAdapter {

    public MeasurePhotoAdapter(Context context, List<KeyValueEntry> imageList, boolean checkable, boolean showText) {
        super(context, imageList, checkable, showText);
    }
}
