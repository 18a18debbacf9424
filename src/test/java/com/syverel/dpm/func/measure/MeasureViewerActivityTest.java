/*
 * Checks the screens that review a saved measurement: the viewer's row list and photo strip, the
 * row detail with comment editing and photo deletion, the delete screen, and the map screen. Setup
 * records two rows on a dummy meter through MeasureActivity, the second with a real JPEG returned
 * from camera mode, and keeps the resulting measurement. Each test opens the viewer the way
 * another activity would and builds each next screen from the intent the previous one started.
 * Results are handed back with receiveResult, and rows are read from storage in the order they
 * were saved.
 */
package com.syverel.dpm.func.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.fragment.EditTextDialogFragment;
import com.syverel.dpm.func.DummyMeters;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MeasureViewerActivityTest {

    /**
     * The measurement saved in setup; the viewer and every row read are built from it.
     */
    private MeasurementData measurement;
    /**
     * The photo file on disk, checked for removal after deletion.
     */
    private File photo;

    /** Two rows measured on the dummy meter; the second carries a photo from camera mode. */
    @Before
    public void measureTwoRows() throws Exception {
        DummyMeters.register(1);
        Intent intent = DummyMeters.startFunction("function_measure");
        MeasureActivity measure = Robolectric.buildActivity(MeasureActivity.class, intent).setup().get();
        DummyMeters.tick(10);
        // The first row, saved by the button without a photo.
        measure.findViewById(R.id.SaveButton).performClick();
        File folder = new File(AppUtil.getDataSavePath(measure, (String) measure.getMeasurementData().get("folder")));
        photo = new File(folder, "1.jpg");
        // Writes a blank JPEG into the measurement's data folder so the photo is a real file.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ArrayList<String> taken = new ArrayList<>();
        taken.add(photo.getAbsolutePath());
        Intent camera = new Intent(measure, MeasureCameraActivity.class);
        // Launching through the activity's own launcher lets Robolectric record the intent.
        // Answering it with the photo's absolute path saves the second row with that photo.
        measure.getActivityResultLauncherMap().get(AppUtil.REQUEST_MEASUREMENT_CAMERA).launch(camera);
        shadowOf(measure).receiveResult(camera, Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXTRA_RESULT", taken));
        measurement = measure.getMeasurementData();
    }

    private MeasureViewerActivity openViewer() {
        // A bare Activity serves as the caller, so the intent that startViewerActivity starts for
        // a result can be read from its shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtil.startViewerActivity(host, measurement, null, measurement.getMeasurementId(), new ArrayList<String>(), null, null);
        Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(MeasureViewerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MeasureViewerActivity.class, intent).setup().get();
    }

    private List<KeyValueEntry> rows() {
        // Opens a fresh viewer only to supply a context; the rows come from storage, not from the
        // screen.
        return AppUtil.getDataList(openViewer(), measurement);
    }

    @Test
    public void aRowOpensInItsDetailWhereTheCommentIsEdited() {
        MeasureViewerActivity viewer = openViewer();
        ListView list = viewer.findViewById(R.id.SaveDataListView);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the top row is the second one saved.
        shadowOf(list).performItemClick(0);
        // Position 0 of the list is the newest row, which getDataList returns at index 1.
        Intent detailIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals("viewer", detailIntent.getStringExtra("EXTRA_REFERRER"));

        MeasureSaveDataDetailActivity detail = Robolectric.buildActivity(MeasureSaveDataDetailActivity.class, detailIntent).setup().get();
        // Tapping the comment field opens the shared text dialog, and idling shows it.
        detail.findViewById(R.id.DataCommentEditText).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditTextDialogFragment dialog = (EditTextDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("EditTextDialogFragment");
        ((EditText) dialog.getDialog().findViewById(R.id.InputEditText)).setText("checked");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog already sets RESULT_OK on the detail screen.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());

        shadowOf(viewer).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        // Only the second-saved row takes the comment, and the first keeps an empty one.
        List<KeyValueEntry> rows = rows();
        assertEquals("", rows.get(0).optionMap.get("comment"));
        assertEquals("checked", rows.get(1).optionMap.get("comment"));
    }

    @Test
    public void aPhotoDeletedInTheRowDetailGoesWithItsFile() {
        MeasureViewerActivity viewer = openViewer();
        RecyclerView photos = viewer.findViewById(R.id.PhotoRecyclerView);
        // Without measure and layout the RecyclerView has created no view holders, so
        // findViewHolderForAdapterPosition would return null. A 400 by 400 layout gives position 0
        // a holder.
        photos.measure(0, 0);
        photos.layout(0, 0, 400, 400);
        // Tapping the viewer's first photo opens the detail of the row that holds it.
        photos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detailIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        MeasureSaveDataDetailActivity detail = Robolectric.buildActivity(MeasureSaveDataDetailActivity.class, detailIntent).setup().get();

        RecyclerView detailPhotos = detail.findViewById(R.id.PhotoRecyclerView);
        detailPhotos.measure(0, 0);
        detailPhotos.layout(0, 0, 400, 400);
        detailPhotos.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent photoIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        MeasurePhotoViewerActivity photoViewer = Robolectric.buildActivity(MeasurePhotoViewerActivity.class, photoIntent).setup().get();
        // Deletes through the photo viewer's menu, answers the confirmation, and forwards the
        // photo viewer's result to the detail screen.
        photoViewer.onOptionsItemSelected(shadowOf(photoViewer).getOptionsMenu().findItem(R.id.ImageDeleteMenuItem));
        DummyMeters.pressPositive();
        shadowOf(detail).receiveResult(photoIntent, shadowOf(photoViewer).getResultCode(), shadowOf(photoViewer).getResultIntent());

        // The file is gone and the second row's photo list is empty, and the detail reports the
        // change with RESULT_OK.
        assertFalse(photo.exists());
        assertTrue(((List) rows().get(1).optionMap.get("photo_name")).isEmpty());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    @Test
    public void deleteKeepsTheRowsNotSelected() {
        MeasureViewerActivity viewer = openViewer();
        viewer.onOptionsItemSelected(shadowOf(viewer).getOptionsMenu().findItem(R.id.FunctionMeasureDeleteMenuItem));
        Intent deleteIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        MeasureDataDeleteActivity delete = Robolectric.buildActivity(MeasureDataDeleteActivity.class, deleteIntent).setup().get();

        // Deleting with nothing selected only warns.
        delete.findViewById(R.id.DeleteButton).performClick();
        // With nothing selected, the Delete tap changes no data and both rows remain.
        DummyMeters.pressPositive();
        assertEquals(2, rows().size());

        // Position 1 is the older row. That the remaining row still has its one photo shows the
        // row without a photo was the one deleted.
        shadowOf((ListView) delete.findViewById(R.id.SaveDataListView)).performItemClick(1);
        delete.findViewById(R.id.DeleteButton).performClick();
        DummyMeters.pressPositive();
        assertEquals(Activity.RESULT_OK, shadowOf(delete).getResultCode());
        List<KeyValueEntry> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(1, ((List) rows.get(0).optionMap.get("photo_name")).size());
    }

    @Test
    public void deleteWhileOnlyTheSelectedRowIsShownKeepsTheOthers() {
        MeasureViewerActivity viewer = openViewer();
        viewer.onOptionsItemSelected(shadowOf(viewer).getOptionsMenu().findItem(R.id.FunctionMeasureDeleteMenuItem));
        Intent deleteIntent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        MeasureDataDeleteActivity delete = Robolectric.buildActivity(MeasureDataDeleteActivity.class, deleteIntent).setup().get();

        shadowOf((ListView) delete.findViewById(R.id.SaveDataListView)).performItemClick(1);
        // The toggle narrows the list to the selected row, leaving one item.
        delete.findViewById(R.id.DataListDeleteCheckToggleButton).performClick();
        assertEquals(1, ((ListView) delete.findViewById(R.id.SaveDataListView)).getAdapter().getCount());
        // Deleting from the narrowed list must remove only the selected row, not the rows the
        // filter hides.
        delete.findViewById(R.id.DeleteButton).performClick();
        DummyMeters.pressPositive();
        List<KeyValueEntry> rows = rows();
        assertEquals(1, rows.size());
        assertEquals(1, ((List) rows.get(0).optionMap.get("photo_name")).size());
    }

    @Test
    public void theMapIsOfferedButCannotBeDrawnSoTheMapScreenCannotSave() {
        MeasureViewerActivity viewer = openViewer();
        // The viewer offers the map button for this measurement.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.CreateMapButton).getVisibility());

        // The map screen is built directly, with the measurement and the viewer referrer.
        Intent intent = new Intent(viewer, MeasureMapActivity.class);
        intent.putExtra("EXTRA_MEASUREMENT", measurement);
        intent.putExtra("EXTRA_REFERRER", "viewer");
        MeasureMapActivity map = Robolectric.buildActivity(MeasureMapActivity.class, intent).setup().get();
        // With no map drawn, Save shows the image-save failure toast, and the screen stays open
        // without reporting RESULT_OK.
        map.findViewById(R.id.SaveButton).performClick();
        assertEquals(map.getString(R.string.common_image_save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
    }
}
