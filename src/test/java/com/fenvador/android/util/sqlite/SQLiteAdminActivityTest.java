/*
 * Robolectric tests of how SQLiteAdminActivity starts up. Each test first creates a database
 * through the app's context, then builds the activity with setup(), which fills its spinners while
 * it is created. The tests then check what the spinners and any dialog show. The first test checks
 * the selected database and the full list of tables. The second checks that a database named
 * webview.db is still selected and that the activity shows an alert titled DBError.
 */
package com.fenvador.android.util.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.KeyValueEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SQLiteAdminActivityTest {

	@Test
	public void listsTheDatabasesAndTheirTables() {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Mode 0 is Context.MODE_PRIVATE, and a null factory gives the default cursor factory. The
		// database is closed before the activity is built, so the test holds no open handle while
		// the activity reads it.
		SQLiteDatabase db = context.openOrCreateDatabase("sample.db", 0, null);
		db.execSQL("create table item (id integer primary key, name text)");
		db.close();

		// setup() runs create, start, post-create, resume and visible, so both spinners are filled
		// when this returns.
		SQLiteAdminActivity activity = Robolectric.buildActivity(SQLiteAdminActivity.class).setup().get();

		// View ids are looked up by type and name at run time through getResourceId.
		Spinner dbSpinner = activity.findViewById(FenvaDorAndroidUtil.getResourceId(activity, "id", "SelectDBSpinner"));
		Spinner tableSpinner = activity.findViewById(FenvaDorAndroidUtil.getResourceId(activity, "id", "SelectTableSpinner"));
		assertEquals("sample.db", ((KeyValueEntry) dbSpinner.getSelectedItem()).key);
		List<String> tables = new ArrayList<>();
		for (int i = 0; i < tableSpinner.getCount(); i++) {
			tables.add(((KeyValueEntry) tableSpinner.getItemAtPosition(i)).key);
		}
		// The order is checked as well as the names: sqlite_master first, then android_metadata,
		// which Android adds to databases it opens, then the test's own item table.
		assertEquals(Arrays.asList("sqlite_master", "android_metadata", "item"), tables);
	}

	@Test
	public void aWebViewDatabaseThatCannotBeCopiedShowsAnErrorInsteadOfStopping() {
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("webview.db", 0, null);
		db.execSQL("create table cookies (name text)");
		db.close();

		SQLiteAdminActivity activity = Robolectric.buildActivity(SQLiteAdminActivity.class).setup().get();

		Spinner dbSpinner = activity.findViewById(FenvaDorAndroidUtil.getResourceId(activity, "id", "SelectDBSpinner"));
		assertEquals("webview.db", ((KeyValueEntry) dbSpinner.getSelectedItem()).key);
		// This returns the last AlertDialog shown in this test. Null here would mean no error
		// dialog appeared.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("DBError", shadowOf(dialog).getTitle().toString());
	}
}
