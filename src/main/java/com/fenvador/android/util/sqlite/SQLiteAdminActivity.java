/*
 * Lists the app's SQLite databases in one spinner, the chosen database's tables in a second, and
 * the chosen table's rows in a WebView page. Picking a database goes through setTableAdapter,
 * which opens a new dbc and refills the table spinner. Picking a table calls getDataList, which
 * queries through dbc and passes the result to DataListJavaScriptManager for rendering. The page
 * can call getDataList through the same manager, and dbc is closed in onDestroy.
 */
package com.fenvador.android.util.sqlite;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SQLiteAdminActivity extends Activity {
	
	private int debug = 0;

	private KeyValueEntryArrayAdapter dbAdapter = null;
	private KeyValueEntryArrayAdapter tableAdapter = null;
	private Spinner selectTableSpinner = null;
	private WebView dataListWebView = null;
	private DBConnection dbc = null;
	
	private DataListJavaScriptManager dataListJavaScriptManager = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout and view ids are looked up by name at runtime.
        setContentView(FenvaDorAndroidUtil.getResourceId(this.getApplication(), "layout", "sqlite_admin"));
        Window wind = this.getWindow();
        wind.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                
		Spinner selectDBSpinner = (Spinner)findViewById(FenvaDorAndroidUtil.getResourceId(this.getApplication(), "id", "SelectDBSpinner"));
		selectTableSpinner = (Spinner)findViewById(FenvaDorAndroidUtil.getResourceId(this.getApplication(), "id", "SelectTableSpinner"));
		String[] dbList = null;
		try {
			
			dbList = this.databaseList();
			if (dbList == null) {
				dbList = new String[] {};
			}
			dbAdapter = new KeyValueEntryArrayAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<KeyValueEntry>());
			dbAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for (int i = 0; i < dbList.length; i++) {
				KeyValueEntry kv = new KeyValueEntry(dbList[i], dbList[i]);
				dbAdapter.add(kv);
			}
			tableAdapter = new KeyValueEntryArrayAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<KeyValueEntry>());
			// With no databases, the database spinner gets no adapter or listener, and dbc stays
			// null.
			if (dbList.length != 0) {
				selectDBSpinner.setAdapter(dbAdapter);
				selectDBSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> adapter, View view,
							int position, long arg3) {
						Spinner spin = (Spinner)adapter;
						KeyValueEntry kv = (KeyValueEntry)spin.getSelectedItem();
						try {
							setTableAdapter(kv.key);
						} catch (Exception e) {
							FenvaDorAndroidUtil.showAlertDialog(SQLiteAdminActivity.this, "DBError", e.toString());
						}
					}
					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
				
				KeyValueEntry kv = dbAdapter.getItem(0);
				setTableAdapter(kv.key);
			}
		} catch (Exception e) {
			if (debug > 0) {
				Log.v("HOGE", e.toString());
			}
			// A failure may happen before tableAdapter is built; creating it here lets the code
			// after the catch configure it.
			if (tableAdapter == null) {
				tableAdapter = new KeyValueEntryArrayAdapter(this, android.R.layout.simple_spinner_item, new ArrayList<KeyValueEntry>());
			}
			FenvaDorAndroidUtil.showAlertDialog(this, "DBError", e.toString());
		}
		tableAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		selectTableSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long arg3) {
				Spinner spin = (Spinner)adapter;
				KeyValueEntry kv = (KeyValueEntry)spin.getSelectedItem();
				// Each table choice shows up to 50 rows starting at offset 0.
				getDataList(kv.key, 0, 50);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		dataListWebView = (WebView)findViewById(FenvaDorAndroidUtil.getResourceId(this.getApplication(), "id", "DataListWebView"));
		try {
			// JavaScript is enabled and the manager is registered as android before the page
			// loads, so the page's scripts can reach it.
			dataListWebView.getSettings().setJavaScriptEnabled(true);
			dataListWebView.setWebChromeClient(new WebChromeClient());
			dataListWebView.setWebViewClient(new WebViewClient());
			
			dataListJavaScriptManager = new DataListJavaScriptManager(this, dataListWebView);
			dataListWebView.addJavascriptInterface(dataListJavaScriptManager, "android");
			dataListWebView.loadUrl("file:///android_asset/datalist.html");
			dataListWebView.requestFocus();
		} catch (Exception e) {
			FenvaDorAndroidUtil.showAlertDialog(this, "WebViewError", e.toString());
		}
    }
    
	public void getDataList(String tableName, int start, int recordNumber) {
		StringBuilder sb = new StringBuilder();
		String quotedTableName = quoteIdentifier(tableName);
		sb.append("select * from " + quotedTableName);
		
		// If the count query does not return an integer, "-1" is sent to the page instead.
		String count = dbc.getFirstData("select count(*) from " + quotedTableName);
		try {
			Integer.parseInt(count);
		} catch (Exception e) {
			count = "-1";
		}

		// For example, start 0 and recordNumber 50 give "limit 0, 50". A negative start gives
		// "limit 50", and a recordNumber of 0 or less adds no limit.
		if (start >= 0 && recordNumber > 0) {
			sb.append(" limit " + start + ", " + recordNumber);
		} else if (start < 0 && recordNumber > 0) {
			sb.append(" limit " + recordNumber);
		}
		List<String[]> dataList = dbc.getArrayList(sb.toString(), true);
		// Row 0 holds column names. An empty result renders an empty table, a single row renders
		// only headers, and longer results render the data rows with a 40-character cell limit.
		if (dataList.size() == 0) {
			dataListJavaScriptManager.setDataList(new String[] {}, null, -1);
		} else if (dataList.size() == 1) {
			dataListJavaScriptManager.setDataList(dataList.get(0), null, -1);
		} else {
			// the first row holds the column names
			String[] columnArr = dataList.get(0);
			dataList.remove(0);
			dataListJavaScriptManager.setDataList(columnArr, dataList, 40);
		}
		// The page's setListInfo receives the table name, the row count, start and recordNumber as
		// strings.
		dataListJavaScriptManager.doJavaScript("setListInfo", new String[] {tableName, count, String.valueOf(start), String.valueOf(recordNumber)});
		
	}

	private static String quoteIdentifier(String name) {
		// Wraps the name in double quotes and doubles any inner quotes, so my"tab becomes
		// "my""tab". A null name becomes "null".
		return "\"" + FenvaDorUtil.replace(String.valueOf(name), "\"", "\"\"") + "\"";
	}

	
    private void setTableAdapter(String dbName) {
		List<String> tableList = null;
		// The connection is rebuilt only when the chosen database differs from the open one, and
		// the new connection is made before the old one is closed. Choosing the same database
		// leaves tableList null, so the spinner keeps its entries.
		if (dbc == null || !dbc.dbName.equals(dbName)) {
			DBConnection oldDbc = dbc;
			// Only "webview.db" is opened with an extra file name argument.
			if ("webview.db".equals(dbName)) {
				dbc = new DBConnection(SQLiteAdminActivity.this, dbName, "copywv.db");
			} else {
				dbc = new DBConnection(SQLiteAdminActivity.this, dbName);
			}
			if (oldDbc != null) oldDbc.close();
			tableAdapter.clear();
			tableList = dbc.getTableList();
			// sqlite_master is always listed first.
			tableList.add(0, "sqlite_master");
		}
		
		if (tableList != null) {
			for (int i = 0; i < tableList.size(); i++) {
				KeyValueEntry kv = new KeyValueEntry(tableList.get(i), tableList.get(i));
				tableAdapter.add(kv);
			}
			selectTableSpinner.setAdapter(tableAdapter);
		}

    }
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// While the WebView has history, Back navigates inside it; otherwise default key
				// handling runs.
				if (dataListWebView.canGoBack()) {
					dataListWebView.goBack();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The empty catch also absorbs the case where no database was ever opened and dbc is null.
		try {
			dbc.close();
			dbc = null;
		} catch (Exception e) {}
		if (dataListWebView != null) {
			dataListWebView.destroy();
		}
	}
}
