/*
 * Exercises the "Other" menu reached from the home footer. otherMenu walks from the home screen to
 * HomeMenuActivity, and tap presses a tile by its label and hands back the intent it started.
 * enterText fills and confirms the text dialog that several screens open. One test checks the
 * targets of the Devices, Photo record, Help, Inquiry, Privacy and Version entries. The others
 * follow a text memo into the database and the data list, and add, drag to reorder and delete
 * keywords, which are read back through AppUtil.getTagList.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.view.DynamicListView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StartApp;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuActivityTest {

    /** Home, then the footer's "Other" tab, as a user reaches the other menu. */
    private static HomeMenuActivity otherMenu() {
        // phone and startToHome are called on every entry, so each test starts from a fresh first
        // start.
        StartApp.phone();
        Activity home = StartApp.startToHome();
        shadowOf(home).getNextStartedActivity(); // the first start's device list
        home.findViewById(R.id.OtherFrameLayout).performClick();
        // Duration.ZERO is passed to StartApp.follow, which is expected to return the
        // HomeMenuActivity that the Other tab just started.
        return StartApp.follow(home, HomeMenuActivity.class, Duration.ZERO);
    }

    /**
     * Returns null when the tile opens a dialog rather than an activity, which is why the Version
     * check ignores the result.
     */
    private static Intent tap(HomeMenuActivity menu, String label) {
        StartApp.tile(menu, R.id.MenuGridView, label).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    /** Types text into the latest EditTextDialogFragment and presses OK. */
    private static void enterText(String text) {
        // The looper is idled before the read so the fragment's dialog exists, and idled again
        // after OK so the work the click posts has run.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.InputEditText)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void otherMenuOpensDevicesCameraHelpInquiryPrivacyAndVersion() {
        HomeMenuActivity menu = otherMenu();

        assertEquals(DeviceListActivity.class.getName(), tap(menu, "Devices").getComponent().getClassName());
        assertEquals(CameraEditActivity.class.getName(), tap(menu, "Photo record").getComponent().getClassName());

        String help = tap(menu, "Help").getStringExtra("BROWSER_EXTRA");
        assertTrue(help, help.startsWith("file://") && new File(help.substring(7)).isFile());
        String inquiry = tap(menu, "Inquiry").getStringExtra("BROWSER_EXTRA");
        // The app id must be non-empty, since an empty id would produce "&id=&" and let the
        // contains check pass on its own.
        assertTrue(inquiry, inquiry.startsWith(menu.getString(R.string.inquiry_url) + "?ver=")
                && inquiry.contains("&id=" + FenvaDorAndroidUtil.getPreferenceValue(menu, "PREF_APP_UUID", "") + "&")
                && !FenvaDorAndroidUtil.getPreferenceValue(menu, "PREF_APP_UUID", "").isEmpty());
        Intent privacy = tap(menu, "Privacy policy");
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertTrue(privacy.getStringExtra("BROWSER_EXTRA").startsWith(menu.getString(R.string.privacy_policy_url)));

        // Version shows a dialog rather than starting an activity, so its message is read from the
        // latest dialog.
        tap(menu, "Version");
        String version = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(version, version.contains(menu.getString(R.string.app_version_name)));
    }

    @Test
    public void aTextMemoIsSavedAsAMemoRecordAndShownInTheDataList() {
        HomeMenuActivity menu = otherMenu();
        // The Memo tile's intent is used to build ImageViewerActivity, and the looper is idled so
        // its screen has finished loading before the menu is used.
        ImageViewerActivity memo = Robolectric.buildActivity(ImageViewerActivity.class, tap(menu, "Memo")).setup().get();
        ShadowLooper.idleMainLooper();

        shadowOf(memo).clickMenuItem(R.id.EditMemoAddTextMenuItem);
        enterText("breaker 3 checked");
        memo.findViewById(R.id.SaveButton).performClick();

        AppDBConnection db = AppDBConnection.createAppDBConnection(memo);
        List<MeasurementData> records = db.getMeasurementDataList("date desc", null);
        db.close();
        // One new record of type memo_img is expected, with exactly one file in its folder and the
        // typed text stored in its additional field.
        assertEquals(1, records.size());
        assertEquals("memo_img", records.get(0).get("type"));
        assertEquals(1, new File(AppUtil.getDataSavePath(memo, (String) records.get(0).get("folder"))).list().length);
        assertTrue(((String) records.get(0).get("additional")).contains("breaker 3 checked"));
        // After the save, the data list opens on the new record, identified by its id in
        // EXTRA_MEASUREMENT_ID.
        Intent list = shadowOf(memo).getNextStartedActivity();
        assertEquals(DataListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(records.get(0).getMeasurementId(), list.getStringExtra("EXTRA_MEASUREMENT_ID"));
    }

    @Test
    public void keywordsAreAddedReorderedByDragAndDeleted() {
        HomeMenuActivity menu = otherMenu();
        KeyWordListActivity keywords = Robolectric.buildActivity(KeyWordListActivity.class, tap(menu, "Keywords")).setup().get();
        // Words are added in this order, so the list starts as pump and then panel.
        for (String word : new String[]{"pump", "panel"}) {
            keywords.findViewById(R.id.AddButton).performClick();
            enterText(word);
        }
        assertEquals("[pump, panel]", values(AppUtil.getTagList(keywords)));

        // A long press lifts "pump"; dragged below the middle of "panel", the two change places.
        DynamicListView list = keywords.findViewById(R.id.SortListView);
        // Rows must be laid out before their sizes are read. With row height h, the press lands at
        // h/2 in "pump" and the move ends at 2h. That is past the 1.5h middle of "panel", which
        // spans h to 2h.
        ShadowLooper.idleMainLooper();
        View first = list.getChildAt(0);
        float x = first.getWidth() / 2f;
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, first.getHeight() / 2f, 0));
        // The long press is sent directly to the listener between DOWN and MOVE, which is what
        // lifts the row into drag mode.
        list.getOnItemLongClickListener().onItemLongClick(list, first, 0, list.getItemIdAtPosition(0));
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, first.getHeight() * 2f, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, first.getHeight() * 2f, 0));
        assertEquals("[panel, pump]", values(AppUtil.getTagList(keywords)));

        // Its delete button asks for confirmation on KeyWordDeleteActivity.
        ShadowLooper.idleMainLooper();
        // After the swap, row 1 holds "pump", so that is the word being deleted.
        list.getChildAt(1).findViewById(R.id.KeyWordDeleteImageButton).performClick();
        Intent confirm = shadowOf(keywords).getNextStartedActivity();
        KeyWordDeleteActivity delete = Robolectric.buildActivity(KeyWordDeleteActivity.class, confirm).setup().get();
        delete.findViewById(R.id.OkayButton).performClick();
        // The confirmation activity's result is passed back by hand with receiveResult, because
        // here the keyword list only acts when it gets that result.
        shadowOf(keywords).receiveResult(confirm, Activity.RESULT_OK, shadowOf(delete).getResultIntent());
        assertEquals("[panel]", values(AppUtil.getTagList(keywords)));
    }

    /**
     * Reduces the entries to their value fields in list order, for example "[pump, panel]", so a
     * single string comparison checks both content and order.
     */
    private static String values(List<KeyValueEntry> entries) {
        List<String> values = new ArrayList<>();
        for (KeyValueEntry entry : entries) values.add(entry.value);
        return values.toString();
    }
}
