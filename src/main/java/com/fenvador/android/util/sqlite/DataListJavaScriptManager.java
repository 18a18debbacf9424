/*
 * Links SQLiteAdminActivity with the page in its WebView. Java calls run named page functions by
 * loading a javascript: URL. SQLiteAdminActivity registers this object on the page under the name
 * android, so the page's calls to getDataList reach the activity. setDataList turns column names
 * and string rows into an HTML table and hands it to the page.
 */
package com.fenvador.android.util.sqlite;

import android.webkit.WebView;

import com.fenvador.android.util.FenvaDorUtil;

import java.util.ArrayList;
import java.util.List;

class DataListJavaScriptManager {
	
	private SQLiteAdminActivity sqliteAdminActivity = null;
	private WebView webView = null;
	public DataListJavaScriptManager(SQLiteAdminActivity activity, WebView webView) {
		this.sqliteAdminActivity = activity;
		this.webView = webView;
		
	}

	public void doJavaScript (String functionName, String var) {
		doJavaScript(functionName, new String[] {var});
	}
	
	/**
	 * Each argument is wrapped in single quotes after escape4javascript. Null entries become empty
	 * strings and are written back into the caller's array. For example, "setTable" with {"a","b"}
	 * loads javascript:setTable('a', 'b'), and a null array gives setTable().
	 */
	public void doJavaScript (String functionName, String[] vars) {
		StringBuilder sb = new StringBuilder();
		if (vars != null) {
			for (int i = 0; i < vars.length; i++) {
				if (vars[i] == null) {
					vars[i] = "";
				}
				if (sb.length() != 0) {
					sb.append(", ");
				}
				sb.append("'").append(FenvaDorUtil.escape4javascript(vars[i])).append("'");
			}
		}
		webView.loadUrl("javascript:" + functionName + "(" + sb.toString() + ")");		
	}

	public void setTable(String tableName) {
		doJavaScript("setTable", tableName);
	}
	
	public void getDataList(String tableName, int offset, int limit) {
		sqliteAdminActivity.getDataList(tableName, offset, limit);
	}
	
	public void setDataList(String[] columnArr, List<String[]> rowList, int textLimit) {
		StringBuilder sb = new StringBuilder();
		if (columnArr == null) {
			columnArr = new String[] {};
		}
		sb.append("<table border=\"1\"><tr>");
		for (int i = 0; i < columnArr.length; i++) {
			sb.append("<th class=\"header\">").append(columnArr[i]).append("</th>");
		}
		sb.append("</tr>");
		
		if (rowList == null) {
			rowList = new ArrayList<String[]>();
		}
		for (int i = 0; i < rowList.size(); i++) {
			String[] row = rowList.get(i);
			// Rows at odd indexes, such as the second and fourth, get the stripe class.
			if ((i % 2) == 1) {
				sb.append("<tr class=\"stripe\">");
			} else {
				sb.append("<tr>");				
			}
			for (int j = 0; j < row.length; j++) {
				StringBuffer tdSB = new StringBuffer();
				if (row[j] != null) {
					row[j] = FenvaDorUtil.replace(row[j], "\r\n", "\n");
					// A value longer than a positive textLimit gets a click alert that shows the
					// full text. Backslashes and single quotes are escaped for the JavaScript
					// string, the result is HTML-escaped for the attribute, and newlines become
					// \n. The cell then shows only the first textLimit characters plus "...", for
					// example 40 characters of a 100-character value.
					if (textLimit > 0 && row[j].length() > textLimit) {
						String js = FenvaDorUtil.replace(row[j], "\\", "\\\\");
						js = FenvaDorUtil.replace(js, "'", "\\'");
						js = FenvaDorUtil.escape4html(js);
						tdSB.append("<td onclick=\"alert('").append(FenvaDorUtil.replace(js, "\n", "\\n")).append("');\">");
						row[j] = row[j].substring(0, textLimit);
						row[j] += "...";
					}
					// HTML escaping runs before newlines become <br />, so the inserted tags are
					// not escaped. CRLF was already folded to LF, so each line break yields one
					// tag.
					row[j] = FenvaDorUtil.escape4html(row[j]);
					row[j] = FenvaDorUtil.replace(row[j], "\n", "<br />");
				}
				if (tdSB.length() != 0) {
					sb.append(tdSB);
				} else {
					sb.append("<td>");
				}
				sb.append(row[j]).append("</td>");
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		doJavaScript("setDataList", new String[] {"clear", sb.toString()});
	}
	
}
