/*
 * Checks the report list and the viewer it opens. Only records of type pdf appear in
 * ReportListActivity. openRow taps a row and builds the ReportViewerActivity it starts, which
 * loads the record's report.pdf into the bundled PDF viewer page. Prev and Next in the viewer
 * replace it with a viewer for the older or newer record. The last test checks data in
 * DataListActivity, fills in the report dialog and waits for the new report. It then reads the
 * generated PDF to find the title and author that were typed.
 */
package com.syverel.dpm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.syverel.dpm.cloud.CloudTests;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReportListActivityTest {

	/** Opens the report from the list row, as a tap does, and builds its viewer. */
	static ReportViewerActivity openRow(ReportListActivity list, int child) {
		// getChildView builds row child in group 0 inside a throwaway parent. Clicking its
		// DataLinearLayout does what a tap on that row does, and the viewer is started for a
		// result.
		list.dataListAdapter.getChildView(0, child, false, null, new FrameLayout(list)).findViewById(R.id.DataLinearLayout).performClick();
		Intent viewer = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(ReportViewerActivity.class.getName(), viewer.getComponent().getClassName());
		return Robolectric.buildActivity(ReportViewerActivity.class, viewer).setup().get();
	}

	@Test
	public void listsTheReportsAndShowsOneInThePdfViewer() throws Exception {
		// The general record is saved only to show that the report list filters it out.
		DataListActivityTest.save("general", "2024-05-01 08:00:00", "not a report");
		DataListActivityTest.save("pdf", "2024-05-01 09:00:00", "first report");
		ReportListActivity list = DataListActivityTest.open(ReportListActivity.class);
		assertEquals(List.of("first report"), DataListActivityTest.titles(list.dataListAdapter));

		ReportViewerActivity viewer = openRow(list, 0);
		assertEquals("first report", ((EditText) viewer.findViewById(R.id.DataTitleEditText)).getText().toString());
		String url = shadowOf((WebView) viewer.findViewById(R.id.WebView)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file:///android_asset/pdfviewer/web/viewer.html?file=file://"));
		assertTrue(url, url.endsWith("/report.pdf"));
		// The viewer page that the URL names ships in the app's assets (open throws if it doesn't).
		viewer.getAssets().open(url.substring("file:///android_asset/".length(), url.indexOf('?'))).close();
	}

	@Test
	public void stepsToTheOlderAndNewerDataInTheViewer() throws Exception {
		String older = DataListActivityTest.save("pdf", "2024-05-01 09:00:00", "older");
		String newer = DataListActivityTest.save("pdf", "2024-05-01 10:00:00", "newer");
		// Row 0 is the newer report, so its viewer has no newer neighbour and hides the Next
		// control.
		ReportViewerActivity viewer = openRow(DataListActivityTest.open(ReportListActivity.class), 0);
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.NextDataFrameLayout).getVisibility());

		viewer.findViewById(R.id.PrevDataFrameLayout).performClick();
		Intent prev = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals(older, prev.getStringExtra("EXTRA_MEASUREMENT_ID"));
		// Stepping finishes the current viewer, so only one viewer is open at a time.
		assertTrue(viewer.isFinishing());
		ReportViewerActivity olderViewer = Robolectric.buildActivity(ReportViewerActivity.class, prev).setup().get();
		olderViewer.findViewById(R.id.NextDataFrameLayout).performClick();
		// Next from the older report leads back to the newer one, proving the steps are symmetric.
		assertEquals(newer, shadowOf(olderViewer).getNextStartedActivityForResult().intent.getStringExtra("EXTRA_MEASUREMENT_ID"));
	}

	@Test
	public void createsAReportFromTheCheckedDataOnTheReportService() throws Exception {
		CloudTests.standIn();
		DataListActivityTest.save("logging", "2024-05-01 09:00:00", "feeder log");
		DataListActivity list = DataListActivityTest.open(DataListActivity.class);
		// Checking row 0 selects the logging record, and ActionButton then opens the report
		// settings dialog.
		list.dataListAdapter.getChild(0, 0).setChecked(true);
		list.findViewById(R.id.ActionButton).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog settings = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) settings.findViewById(R.id.ReportTitleEditText)).setText("Plant room survey Q4");
		((EditText) settings.findViewById(R.id.ReportCreatorEditText)).setText("J. Doe");
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The report is built off the main thread, so the test idles the looper and then polls
		// until the report list is started.
		ShadowLooper.idleMainLooper();

		CloudTests.waitUntil(() -> shadowOf(list).peekNextStartedActivity() != null);
		Intent reports = shadowOf(list).getNextStartedActivity();
		assertEquals(ReportListActivity.class.getName(), reports.getComponent().getClassName());
		String reportId = reports.getStringExtra("EXTRA_MEASUREMENT_ID");
		// The id handed to the report list belongs to a new pdf-type record, and that record
		// appears as the list's first row.
		assertEquals("pdf", AppUtil.getMeasurementData(list, reportId).getType());
		ReportListActivity reportList = Robolectric.buildActivity(ReportListActivity.class, reports).setup().get();
		assertEquals(reportId, reportList.dataListAdapter.getChild(0, 0).getMeasurementId());
		// The PDF the viewer opens lists the header the user typed.
		String url = shadowOf((WebView) openRow(reportList, 0).findViewById(R.id.WebView)).getLastLoadedUrl();
		String pdf = new String(Files.readAllBytes(Paths.get(url.substring(url.indexOf("file://", 10) + 7))), StandardCharsets.ISO_8859_1);
		// In PDF content, "(text) Tj" draws a literal string, so the typed header is found as
		// plain text when the page content is stored uncompressed.
		assertTrue(pdf, pdf.contains("(Plant room survey Q4) Tj") && pdf.contains("(J. Doe) Tj"));
	}
}
