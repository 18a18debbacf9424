/*
 * Exercises the drawing function from the Home tile through its chain of screens, and checks the
 * rules those screens enforce. Most screens here are started for a result. The helper start builds
 * the next screen from the intent its caller left, after passing it through a Parcel, and
 * returnResult hands a finished screen's result back to its caller. The main test measures a point
 * on a chosen picture with the dummy meter, adds a comment, saves the record and reopens it in its
 * viewer. Other tests cover refused manual values, cancelling the picture choice, local templates,
 * an undo past a template's auto-save, a PDF that renders no page, the template limit, the cloud
 * list behind a paid plan, and the firmware version check. Waits mix real sleeps with looper time
 * because the connection manager ticks on its own thread.
 */
package com.syverel.dpm.func.drawing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudTests;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.view.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StartApp;

/** Drawing and the rules it rests on: manual values, the picture choice, local and cloud templates. */
@RunWith(RobolectricTestRunner.class)
public class DrawingActivityTest {

	@After
	public void tearDown() {
		// The connection manager is a singleton that outlives each test's activities, so it is
		// destroyed here to keep its state out of the next test.
		GennectCrossConnectionManager manager = GennectCrossConnectionManager.getInstance();
		if (manager != null) manager.destroy(); // as MainActivity ends the app
	}

	@Test
	public void measuresValuesOntoAPictureSavesAndReviewsThem() throws Exception {
		Application app = StartApp.phone();
		Activity home = home();
		// the dummy meter, registered as the device list stores meters
		AppUtil.setDeviceList(app, new ArrayList<>(Arrays.asList((Map) AppUtil.getDummyDevice("FF:FF:FF:FF:FF:F1"))));
		DrawingActivity drawing = openOnAPicture(app, home);

		// the dummy meter, once it has answered *IDN?
		DrawingSelectDeviceActivity device = start(DrawingSelectDeviceActivity.class, drawing);
		ListView devices = device.findViewById(R.id.DeviceListView);
		// The device row's IDN option becomes "yes" only once the meter has answered, and the row
		// is tapped only after that.
		waitUntil(() -> "yes".equals(((KeyValueEntry) devices.getAdapter().getItem(0)).optionMap.get("IDN")));
		devices.getChildAt(0).findViewById(R.id.DeviceLinearLayout).performClick();
		returnResult(device, drawing);

		// a point placed on the picture, then measured
		tapPicture(drawing);
		assertEquals(1, drawing.getDataList().size());
		// The test polls for MeasureButton to be enabled rather than expecting it to be enabled
		// right after the tap.
		waitUntil(() -> drawing.findViewById(R.id.MeasureButton).isEnabled());
		drawing.findViewById(R.id.MeasureButton).performClick();
		// Advances the looper 1.5 seconds so the reading can arrive; the point's value then ends
		// with the V unit.
		idle(1500);
		String value = drawing.getDataList().get(0).value;
		assertTrue(value, value.endsWith(" V"));

		// the point's detail: its channels, and a comment
		ListView values = drawing.findViewById(R.id.DataValueListView);
		values.getAdapter().getView(0, null, values).findViewById(R.id.DataCommentTextView).performClick();
		DrawingSaveDataDetailActivity detail = start(DrawingSaveDataDetailActivity.class, drawing);
		assertEquals(3, ((ViewGroup) detail.findViewById(R.id.DeviceDataListLinearLayout)).getChildCount()); // V, A, Hz
		idle(300); // the comment dialog opens by itself
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.InputEditText)).setText("by the door");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Back closes the detail screen with its result, and returnResult carries it to the
		// drawing, which puts the comment into the point's options.
		detail.onBackPressed();
		returnResult(detail, drawing);
		assertEquals("by the door", drawing.getDataList().get(0).optionMap.get("comment"));

		// finished and saved: the data list opens on the new record
		String id = finish(drawing);
		MeasurementData saved = AppUtil.getMeasurementData(app, id);
		assertEquals("drawing", saved.getType());
		assertEquals(1, AppUtil.getDataList(app, saved).size());
		assertNotNull(DrawingUtil.getFigureFile(app, saved)); // the picture with the values drawn in

		// reviewed from the data list
		assertTrue(AppUtil.startViewerActivity(home, null, null, id, new ArrayList<String>(), null, null));
		// The viewer intent is parcelled like every intent built through start, so its extras
		// reach the viewer as they would after a real launch.
		DrawingViewerActivity viewer = Robolectric.buildActivity(DrawingViewerActivity.class, parcelled(shadowOf(home).getNextStartedActivityForResult().intent)).setup().get();
		idle(0);
		assertEquals(1, viewer.getDataList().size());
		assertEquals(value, viewer.getDataList().get(0).value);
		assertEquals("by the door", viewer.getDataList().get(0).optionMap.get("comment"));
		// "Panel 3" was typed in the work screen when the drawing was opened, and is kept as
		// drawing_place.
		assertEquals("Panel 3", viewer.getMeasurementData("drawing_place"));
	}

	@Test
	public void manualValuesOutOfRangeAreRefused() throws Exception {
		Application app = StartApp.phone();
		DrawingActivity drawing = openOnAPicture(app, home());
		DrawingSelectDeviceActivity device = start(DrawingSelectDeviceActivity.class, drawing);
		device.findViewById(R.id.ActionButton).performClick(); // manual input
		returnResult(device, drawing);
		tapPicture(drawing);

		enterValue(drawing, "1000000"); // above 999999.00
		assertTrue(ShadowToast.showedToast(app.getString(R.string.function_drawing_measure_value_invalid)));
		// The refused value leaves the point without a value.
		assertFalse(DrawingUtil.hasValue(drawing.getDataList().get(0)));

		// The value 12.5, with the unit A that enterValue types, is stored as "12.5 A", and the
		// point's model is set to manual.
		enterValue(drawing, "12.5");
		KeyValueEntry point = drawing.getDataList().get(0);
		assertEquals("12.5 A", point.value);
		assertEquals("manual", point.optionMap.get("model"));
	}

	@Test
	public void cancellingThePictureChoiceClosesAnEmptyDrawing() {
		StartApp.phone();
		Activity home = home();
		assertTrue(AppUtil.startFunctionActivity(home, "function_drawing"));
		DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		DrawingSelectPictureActivity select = start(DrawingSelectPictureActivity.class, drawing);
		// Going back from the picture chooser with no picture chosen makes the drawing finish once
		// the result is returned.
		select.onBackPressed();
		returnResult(select, drawing);
		assertTrue(drawing.isFinishing());
	}

	@Test
	public void aLocalTemplateGivesItsPointsToADrawing() throws Exception {
		Application app = StartApp.phone();
		Activity home = home();
		assertTrue(AppUtil.startFunctionActivity(home, "function_drawing"));
		DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		DrawingSelectPictureActivity select = start(DrawingSelectPictureActivity.class, drawing);
		select.findViewById(R.id.SelectPictureByTemplateButton).performClick();
		DrawingTemplateListActivity templates = start(DrawingTemplateListActivity.class, select);

		// a new template: its picture, one point, saved
		templates.findViewById(R.id.AddButton).performClick();
		DrawingTemplateActivity editor = start(DrawingTemplateActivity.class, templates);
		// The template editor picks its picture through the library, the same way as a drawing.
		choosePicture(app, start(DrawingTemplateSelectPictureActivity.class, editor), editor);
		tapPicture(editor);
		editor.findViewById(R.id.FinishButton).performClick();
		// Accepts the finish dialog, after which the editor closes and its result goes back to the
		// list.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnResult(editor, templates);

		// chosen in the list, then "Measure" in its viewer
		ExpandableListView list = templates.findViewById(R.id.DataExpandableListView);
		// Group 0, child 0 is the template just saved. Its child view is built outside the list
		// and tapped to open the template viewer.
		list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.DataLinearLayout).performClick();
		DrawingTemplateViewerActivity viewer = start(DrawingTemplateViewerActivity.class, templates);
		// SaveButton is the viewer's Measure choice. Its result travels back through the list,
		// then the picture chooser, to the drawing, in that order.
		viewer.findViewById(R.id.SaveButton).performClick();
		returnResult(viewer, templates);
		returnResult(templates, select);
		returnResult(select, drawing);

		assertEquals(1, drawing.getDataList().size());
		assertTrue(drawing.isPictureByTemplate());
		assertNotNull(DrawingUtil.getPictureFile(app, drawing.getMeasurementData()));
	}

	@Test
	public void undoingPastANewTemplatesAutoSaveStillSavesOneTemplate() throws Exception {
		Application app = StartApp.phone();
		Activity home = home();
		assertTrue(AppUtil.startFunctionActivity(home, "function_drawing"));
		DrawingActivity drawing = Robolectric.buildActivity(DrawingActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		DrawingSelectPictureActivity select = start(DrawingSelectPictureActivity.class, drawing);
		select.findViewById(R.id.SelectPictureByTemplateButton).performClick();
		DrawingTemplateListActivity templates = start(DrawingTemplateListActivity.class, select);
		templates.findViewById(R.id.AddButton).performClick();
		DrawingTemplateActivity editor = start(DrawingTemplateActivity.class, templates);
		choosePicture(app, start(DrawingTemplateSelectPictureActivity.class, editor), editor);
		tapPicture(editor); // auto-saved as a new record

		// the point undone, back to a state from before that save, then saved
		editor.findViewById(R.id.UndoFrameLayout).performClick();
		// Accepts the undo, which takes the template back past its auto-saved first point.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		editor.findViewById(R.id.FinishButton).performClick();
		// Finish is confirmed only after the undo, so the save happens from the undone state.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		returnResult(editor, templates);

		ExpandableListView list = templates.findViewById(R.id.DataExpandableListView);
		// Even after the auto-save and the later save, the first group holds a single template.
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void aPdfThatCannotBeRenderedOffersNoPage() throws Exception {
		Application app = StartApp.phone();
		// Built with no intent. On creation it starts a document picker for a result, limited to
		// PDF.
		DrawingSelectPdfImageActivity pdf = Robolectric.buildActivity(DrawingSelectPdfImageActivity.class).setup().get();
		Intent document = shadowOf(pdf).getNextStartedActivityForResult().intent;
		assertEquals("application/pdf", document.getType());
		File file = new File(app.getCacheDir(), "plan.pdf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A short PDF body is written to the cache and handed back as the picker's answer.
			out.write("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF".getBytes());
		}
		shadowOf(pdf).receiveResult(document, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// PdfRenderer renders nothing here; the task reports no page and the button picks none
		waitUntil(() -> pdf.findViewById(R.id.DrawingSelectorPdfImageLoadingView).getVisibility() == View.GONE);
		pdf.findViewById(R.id.ActionButton).performClick();
		// With no page chosen, the action button leaves the screen open.
		assertFalse(pdf.isFinishing());
	}

	@Test
	public void tenLocalTemplatesAreTheMostAndTheCloudListNeedsAPaidPlan() throws Exception {
		Application app = StartApp.phone();
		home();
		String user = CloudTests.signIn(app);
		AppDBConnection db = AppDBConnection.createAppDBConnection(app);
		// Ten drawing_temp rows with distinct titles and folders go straight into the database,
		// with no files behind them.
		for (int i = 0; i < 10; i++) {
			Map<String, String> row = new HashMap<>();
			row.put("type", "drawing_temp");
			row.put("data_flag", "drawing");
			row.put("title", "T" + i);
			row.put("date", AppUtil.getDateTime());
			row.put("folder", "t" + i);
			db.insertMeasurementData(row);
		}
		db.close();
		DrawingTemplateListActivity templates = Robolectric.buildActivity(DrawingTemplateListActivity.class).setup().get();
		templates.findViewById(R.id.AddButton).performClick();
		assertEquals(app.getString(R.string.function_drawing_template_max_alert_dialog_message), shownMessage());
		// started drains every intent the list recorded, so the check covers any screen the add
		// tap might have started.
		assertFalse(started(templates).contains(DrawingTemplateActivity.class.getName()));

		templates.findViewById(R.id.CloudListFrameLayout).performClick(); // a trial account
		assertEquals(app.getString(R.string.cloud_plan_upgrade_dialog_message), shownMessage());
		assertFalse(started(templates).contains(CloudDrawingTemplateListActivity.class.getName()));

		CloudTests.account(user).put("plan", "SF4190"); // a paid plan, set by the test alone
		templates.findViewById(R.id.CloudListFrameLayout).performClick();
		CloudDrawingTemplateListActivity cloud = start(CloudDrawingTemplateListActivity.class, templates);
		assertFalse(cloud.isFinishing());
	}

	@Test
	public void beepAndDisplayCommandsNeedFirmware101() {
		// Firmware 1.00 is refused, while 1.01 and 2.00 both pass.
		assertFalse(DrawingUtil.isHigherVersion("1.00"));
		assertTrue(DrawingUtil.isHigherVersion("1.01"));
		assertTrue(DrawingUtil.isHigherVersion("2.00"));
	}

	/** Home after a first start, which also opened the device list (left at once). */
	public static Activity home() {
		Activity home = StartApp.startToHome();
		// Drains the intents Home recorded at start, the device list among them, so later reads of
		// Home's shadow see only new screens.
		started(home);
		return home;
	}

	/** From Home's tile to the meter choice: a photo from the library and the work info. */
	static DrawingActivity openOnAPicture(Application app, Activity home) throws Exception {
		// The Drawing tile is found by its label in the function grid, and follow waits up to one
		// second for the DrawingActivity it starts.
		StartApp.tile(home, R.id.FunctionGridView, app.getString(R.string.home_function_drawing)).performClick();
		DrawingActivity drawing = StartApp.follow(home, DrawingActivity.class, Duration.ofSeconds(1));
		choosePicture(app, start(DrawingSelectPictureActivity.class, drawing), drawing);
		// After the picture, the drawing opens the work info screen, and AddButton accepts the
		// place typed here.
		DrawingWorkEditActivity work = start(DrawingWorkEditActivity.class, drawing);
		((EditText) work.findViewById(R.id.DataPlaceEditText)).setText("Panel 3");
		work.findViewById(R.id.AddButton).performClick();
		returnResult(work, drawing);
		return drawing;
	}

	/** An image chosen in the library (the system's document picker answers with a file). */
	static void choosePicture(Application app, DrawingSelectPictureActivity select, Activity caller) throws Exception {
		select.findViewById(R.id.SelectPictureByLibraryButton).performClick();
		idle(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // "img"
		idle(0);
		// The library choice starts an ACTION_OPEN_DOCUMENT picker. An 800 x 600 PNG written to
		// the cache answers it through receiveResult.
		Intent document = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, document.getAction());
		File image = new File(app.getCacheDir(), "plan.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(select).receiveResult(document, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		// The chooser then finishes, and its result goes back to whichever screen opened it,
		// either a drawing or the template editor.
		returnResult(select, caller);
	}

	static void enterValue(DrawingActivity drawing, String value) {
		// With manual input chosen, Measure opens the value editor instead of reading a meter; the
		// value and the unit A are then typed and added.
		drawing.findViewById(R.id.MeasureButton).performClick();
		DrawingValueEditActivity edit = start(DrawingValueEditActivity.class, drawing);
		((EditText) edit.findViewById(R.id.DataValueEditText)).setText(value);
		((EditText) edit.findViewById(R.id.DataUnitEditText)).setText("A");
		edit.findViewById(R.id.AddButton).performClick();
		returnResult(edit, drawing);
	}

	public static String finish(DrawingActivity drawing) {
		drawing.findViewById(R.id.FinishButton).performClick();
		idle(0);
		// Confirming Finish saves the drawing, which then starts the data list with the new
		// record's id in EXTRA_MEASUREMENT_ID.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent list = shadowOf(drawing).getNextStartedActivity();
		assertEquals(DataListActivity.class.getName(), list.getComponent().getClassName());
		return list.getStringExtra("EXTRA_MEASUREMENT_ID");
	}

	/** The screens started since the last look. */
	static java.util.List<String> started(Activity activity) {
		idle(0);
		java.util.List<String> names = new ArrayList<>();
		// getNextStartedActivity removes each intent it returns, so the loop empties the queue,
		// and a second call straight afterwards returns an empty list.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) names.add(i.getComponent().getClassName());
		return names;
	}

	static String shownMessage() {
		// Message text of the most recent dialog of any kind, found through the framework's
		// message view id.
		return ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	public static <T extends Activity> T start(Class<T> type, Activity caller) {
		// Idles first so that a screen started from a posted task is already queued. The
		// class-name check fails the test if it is following the wrong screen.
		idle(0);
		Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, parcelled(intent)).setup().get();
	}

	/** An intent as the other screen receives it: its extras went through a Parcel. */
	public static Intent parcelled(Intent intent) {
		if (intent == null) return null;
		Parcel parcel = Parcel.obtain();
		// Writes the intent to a Parcel and reads it back, so extras that cannot be parcelled fail
		// here as they would on a real launch, and the copy holds newly unmarshalled objects.
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// Lets extras of app classes be unparcelled when the screen first reads them.
		copy.setExtrasClassLoader(DrawingActivityTest.class.getClassLoader());
		return copy;
	}

	/** Hands a finished screen's result back to the screen that launched it. */
	public static void returnResult(Activity child, Activity caller) {
		idle(0);
		// A screen that is not finishing has no result to hand back, so the test stops here
		// instead of passing a stale result.
		assertTrue(child.isFinishing());
		// The child's start intent is passed as the request, and receiveResult matches it to the
		// caller's pending startActivityForResult. The result intent is parcelled like a real
		// reply.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), parcelled(shadowOf(child).getResultIntent()));
		idle(0);
	}

	/**
	 * A tap in the middle of the picture tab. The first point is saved at once, in a task posted to
	 * the main looper, which empties and refills the point list: the tap ends when that save has.
	 */
	static void tapPicture(DrawingTemplateActivity activity) throws InterruptedException {
		TouchImageView picture = activity.findViewById(R.id.PictureImageView);
		long t = SystemClock.uptimeMillis();
		// Uses the middle of the view. A down and an up 50 ms later at the same spot make a tap
		// rather than a drag.
		float x = picture.getWidth() / 2f, y = picture.getHeight() / 2f;
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Advances the looper 400 ms after the gesture, then waits until the record has a
		// measurement_id and isSaving has gone back to false.
		idle(400);
		waitUntil(() -> !FenvaDorUtil.isNullOrNone(activity.getMeasurementData("measurement_id")) && !activity.isSaving);
	}

	/** The connection manager ticks on its own thread, so this waits in real time too. */
	public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Runs at most 100 rounds of a 100 ms sleep plus 100 ms of looper time, about 10 seconds
		// of each. The condition is then asserted once more, so a timeout fails the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static void idle(long ms) {
		// idleFor moves the main looper's clock forward and runs delayed tasks as they fall due,
		// and idle then runs whatever is queued now. idle(0) therefore only drains the queue.
		if (ms > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
