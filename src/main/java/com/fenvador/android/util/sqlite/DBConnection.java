/*
 * Wraps one Android SQLiteDatabase handle with helpers that run statements in a single transaction
 * and read query results as strings, maps, lists or arrays. It also has two helpers that never
 * touch the database: a rule-driven input validator that builds localized error text, and a
 * WHERE-clause builder driven by prefixed map keys. The handle is set by a constructor or
 * setSQLiteDatabase, and every query method uses it directly, so one must be in place first. Each
 * read method opens a Cursor with rawQuery, copies the values out and closes it before returning;
 * close releases the handle and isOpen reports its state.
 */
package com.fenvador.android.util.sqlite;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBConnection {
	/**
	 * Log verbosity: above 1, close logs the call; above 2, the journal delete result and the
	 * handle's lock, open and read-only state are logged too.
	 */
	protected int debug = 0;
	protected Context context = null;
	/**
	 * Path of the current database, taken from db.getPath whenever the handle is set; only used to
	 * label debug log lines.
	 */
	protected String dbName = "";
	/**
	 * Stays null after the no-argument constructor until setSQLiteDatabase is called; every method
	 * except isOpen dereferences it.
	 */
	protected SQLiteDatabase db = null;

	// ===================================================================================
	// public method
	// ===================================================================================

	// ===================================================================================
	// constructor & destructor

	public DBConnection() {
		// do nothing
	}

	/**
	 * Opens or creates a private database by file name in the app's database directory and makes
	 * it the handle of this connection.
	 */
	public DBConnection(Context context, String dbFileName) {
		SQLiteDatabase db = context.openOrCreateDatabase(dbFileName, Context.MODE_PRIVATE, null);

		setSQLiteDatabase(db);
	}

	/**
	 * Copies an existing database file to a new name in the app's databases directory, then opens
	 * the copy, so later writes change only destDbFileName and leave the source file as it was.
	 */
	public DBConnection(Context context, String srcDbFileName, String destDbFileName) {
		// Both paths are built by hand from the package name, so source and destination must be
		// plain file names, not paths.
		String strDBFile1 = "/data/data/" + context.getPackageName() + "/databases/" + srcDbFileName;
		String strDBFile2 = "/data/data/" + context.getPackageName() + "/databases/" + destDbFileName;

		try {
			// A non-empty rollback journal beside the source is deleted before the copy; a missing
			// or empty one is left in place.
			File journalFile = new File(strDBFile1 + "-journal");
			if (journalFile.exists() && journalFile.isFile()) {
				if (journalFile.length() > 0) {
					boolean result = journalFile.delete();
					if (debug > 2) {
						Log.v("HOGE", "delete journal is " + result);
					}
				}
			}

			// If the destination already exists, whatever copyFile does with it decides what gets
			// opened below.
			FenvaDorUtil.copyFile(strDBFile1, strDBFile2);

		}
		catch (Exception e) {
			// Any failure from the delete or the copy aborts construction, wrapped in an unchecked
			// exception, so no half-built connection is returned.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		// Opened by name rather than by strDBFile2, which resolves to the same databases
		// directory.
		SQLiteDatabase db = context.openOrCreateDatabase(destDbFileName, Context.MODE_PRIVATE, null);

		setSQLiteDatabase(db);
	}

	/**
	 * Adopts a handle opened elsewhere; its owner should now close it through this object or not
	 * at all.
	 */
	public DBConnection(SQLiteDatabase db) {
		setSQLiteDatabase(db);
		dbName = db.getPath();
	}

	// procedure
	public void setSQLiteDatabase(SQLiteDatabase db) {
		// Replacing the handle does not close the previous one; a caller that swaps handles must
		// close the old one itself.
		this.db = db;
		dbName = db.getPath();
	}

	public void setDebug(int debug) {
		this.debug = debug;
	}

	// ===================================================================================
	// DB execute

	// SQL execute without result
	public boolean execute(String sql) throws Exception {
		// A single statement still runs inside a transaction, through the array overload.
		return execute(new String[] { sql });
	}

	public boolean execute(List<String> sqlList) throws Exception {
		// The list is turned into an array with a2s so the whole list commits or fails as one
		// transaction.
		return execute(FenvaDorUtil.a2s(sqlList));
	}

	/**
	 * All statements commit together: if any execSQL throws, setTransactionSuccessful is never
	 * reached, endTransaction rolls back every earlier statement in the array, and the exception
	 * propagates. The method therefore returns true or throws; it has no false path. An empty
	 * array commits an empty transaction and returns true.
	 */
	public boolean execute(String[] sqlArray) throws Exception {
		db.beginTransaction();
		try {
			for (int i = 0; i < sqlArray.length; i++) {
				db.execSQL(sqlArray[i]);
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * last_insert_rowid belongs to the connection, so this is only meaningful right after an
	 * insert made through the same db handle; the row id comes back as a String.
	 */
	public String getLastInsertID() throws Exception {
		return getFirstData("select last_insert_rowid();");
	}

	// ===================================================================================
	// DB execute for single data

	public String getFirstData(String sql) {
		// select
		Cursor c = db.rawQuery(sql.toString(), null);
		// Result is the first column of the first row only; extra rows and columns are ignored.
		c.moveToFirst();

		String data = null;

		// No rows or no columns gives null, which callers must tell apart from a real NULL value
		// that getString also returns as null.
		if (c.getCount() != 0 && c.getColumnCount() != 0) {
			data = c.getString(0);
		}

		c.close();

		return data;
	}

	/**
	 * Returns the first row keyed by column name, or null when the query yields no rows; two
	 * columns with the same name collapse into one key, the later one winning.
	 */
	public Map<String, String> getFirstDataMap(String sql) {
		// select
		Cursor c = db.rawQuery(sql.toString(), null);
		c.moveToFirst();

		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		String[] columnNames = c.getColumnNames();

		Map<String, String> ret = new HashMap<String, String>();

		for (int i = 0; i < columnNames.length; i++) {
			ret.put(columnNames[i], c.getString(i));
		}

		c.close();

		return ret;
	}

	// ===================================================================================
	// DB execute for plural data

	public List<String> getTableList() {
		// Table names come from sqlite_master, sorted alphabetically; indexes, views and triggers
		// are excluded by the type filter.
		StringBuilder sql = new StringBuilder();

		sql.append("select name from sqlite_master where type='table' order by name;");

		// select
		Cursor c = db.rawQuery(sql.toString(), null);

		c.moveToFirst();

		int rows = c.getCount();

		List<String> ret = new ArrayList<String>();

		// The loop is bounded by getCount, not by moveToNext's result, and moveToFirst already
		// placed the cursor on row 0; an empty result gives an empty list.
		for (int i = 0; i < rows; i++) {
			ret.add(c.getString(0));

			c.moveToNext();
		}

		c.close();

		return ret;
	}

	public List<String> getStringList(String sql, boolean isReturnColumnNames) {
		// Reads the first column of the result.
		return getStringList(sql, isReturnColumnNames, 0);
	}

	/**
	 * Flattens one column of a query into strings. With the header flag set, the column name comes
	 * first: a query on (id, name) with clmIdx 1 over two rows gives [name, n1, n2]. The header is
	 * added even when there are no rows, and clmIdx must be a valid column index.
	 */
	public List<String> getStringList(String sql, boolean isReturnColumnNames, int clmIdx) {
		// select
		Cursor c = db.rawQuery(sql.toString(), null);

		c.moveToFirst();

		int rows = c.getCount();

		List<String> ret = new ArrayList<String>();

		if (isReturnColumnNames) {
			ret.add(c.getColumnNames()[clmIdx]);
		}

		for (int i = 0; i < rows; i++) {
			ret.add(c.getString(clmIdx));

			c.moveToNext();
		}

		c.close();

		return ret;
	}

	/**
	 * Conversion and closing of the cursor are left to cursor2maplist.
	 */
	public List<Map<String, String>> getMapList(String sql) {
		// select
		Cursor c = db.rawQuery(sql.toString(), null);

		return cursor2maplist(c);
	}

	/**
	 * Each row becomes a String array in column order; with the header flag, the first element is
	 * the column-name array, so the data rows start at index 1.
	 */
	public List<String[]> getArrayList(String sql, boolean isReturnColumnNames) {
		// select
		Cursor c = db.rawQuery(sql.toString(), null);

		c.moveToFirst();

		int rows = c.getCount();
		int clms = c.getColumnNames().length;

		List<String[]> ret = new ArrayList<String[]>();

		if (isReturnColumnNames) {
			ret.add(c.getColumnNames());
		}

		for (int i = 0; i < rows; i++) {
			String[] a = new String[clms];

			for (int j = 0; j < clms; j++) {
				a[j] = c.getString(j);
			}

			ret.add(a);

			c.moveToNext();
		}

		c.close();

		return ret;
	}

	// ===================================================================================
	// Error Checker

	public static String getErrorString(Context context, String key, String value, String checkString) throws Exception {
		// Splits a single rule string on "|" into separate rules, e.g. "MUST|LENGTH:-10" becomes
		// two checks, and runs the array overload.
		return getErrorString( 
				context, 
				key, 
				value, 
				FenvaDorUtil.getStrings(checkString, "|"));
	}


	/**
	 * Applies each rule in chkArray to value and returns every failure message, each ending in
	 * "\n"; an empty string means all rules passed. Messages are Android string resources looked
	 * up by name and formatted with key, and for some rules also the offending part or the limits.
	 * Rules are tested in the order of the branches below and the first prefix that matches wins,
	 * so a new rule whose prefix starts another rule's prefix must be placed with care. A rule
	 * with no matching prefix is ignored.
	 */
	public static String getErrorString(Context context, String key, String value, String[] chkArray) throws Exception {
		StringBuilder ret = new StringBuilder();

		if (chkArray == null) {
			return ret.toString();
		}

		// null or none
		if (value == null) {
			// After this, null and empty are treated alike; most rules skip an empty value, so
			// only MUST and PWD report it, and a required field needs MUST alongside its other
			// rules.
			value = "";
		}

		Map<String, String> replaceMap = new HashMap<String, String>();

		{
			// Escape tokens let a rule carry characters that would otherwise be taken as
			// separators: "|" splits rules and "," splits lists, so "NOT:{CSV}" forbids a value
			// that is exactly a comma.
			replaceMap.put("{CSV}", ",");
			replaceMap.put("{TAB}", "\t");
			replaceMap.put("{SPR}", "|");
			replaceMap.put("{CMN}", ":");
			replaceMap.put("{\\n}", "\n");
			replaceMap.put("{SPC}", " ");
			replaceMap.put("{YEN}", "\\");
		}

		Resources res = context.getResources();

		for (int i = 0; i < chkArray.length; i++) {
			// NOT:a,b,c rejects a value equal to any listed entry, compared exactly and
			// case-sensitively; a list holding the same entry twice yields the message twice.
			if (chkArray[i].startsWith("NOT:")) {
				String tempCheckString = chkArray[i];

				tempCheckString = tempCheckString.substring(tempCheckString.indexOf(":") + 1);

				// get string[]
				String[] sstArray = FenvaDorUtil.getStrings(tempCheckString, ",");

				for (int j = 0; j < sstArray.length; j++) {
					sstArray[j] = FenvaDorUtil.replace(sstArray[j], replaceMap);

					if (value.equals(sstArray[j])) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_not"), key, value));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("NOTCHAR:")) {
				// replace
				String str = FenvaDorUtil.replace(chkArray[i].substring(8), replaceMap);

				StringBuilder ssb = new StringBuilder();

				for (int a = 0; a < str.length(); a++) {
					if (value.indexOf(str.substring(a, a + 1)) != -1) {
						ssb.append(str.substring(a, a + 1));
					}
				}

				if (ssb.length() != 0) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_notchar"), key, ssb.toString()));
					ret.append("\n");
				}
			}
			else if (chkArray[i].startsWith("NOTEMOJI:")) {
				// Only one keyword after NOTEMOJI: triggers a check, compared without regard to
				// case; any other keyword passes every value.
				String emoji = chkArray[i].substring(9).toLowerCase();

				if (!value.equals("") && emoji.equals("docomo")) {
					// A value is flagged when it contains either of these two character-reference
					// prefixes anywhere.
					if (value.indexOf("&#x6") != -1 || value.indexOf("&#x7") != -1) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_notemoji"), key));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("MUST")) {
				if (value.equals("")) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_must"), key));
					ret.append("\n");
				}
			}
			else if (chkArray[i].startsWith("RANGE:")) {
				// RANGE:min,max checks value as an int, both bounds inclusive, e.g. "RANGE:1,10"
				// fails "12" and passes "10". A value that is not an int makes parseInt throw out
				// of this method instead of adding a message, and a range without a comma fails in
				// substring.
				String range = chkArray[i].substring(6);

				if (!value.equals("") && !range.equals("") && !range.equals("-") && !range.equals(",")) {
					int min = 0;
					int max = 0;

					String minString = range.substring(0, range.indexOf(","));
					String maxString = range.substring(range.indexOf(",") + 1);

					min = FenvaDorUtil.getValue(minString);
					max = FenvaDorUtil.getValue(maxString);

					int num = Integer.parseInt(value);

					if (num < min || num > max) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_range"), key, String.valueOf(min), String.valueOf(max)));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("DATE:")) {
				if (!value.equals("")) {
					// DATE:format checks that value parses with the format; DATE:format,from,to
					// also requires the parsed time to lie within from and to inclusive, the
					// bounds being parsed with the same format. The range check is reached only
					// when the format check passes.
					String dateArray[] = FenvaDorUtil.getStrings(chkArray[i].substring(5), ",");

					if (!FenvaDorUtil.dateValidator(value, dateArray[0])) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_date_invalid"), key, dateArray[0]));
						ret.append("\n");
					}
					else if (dateArray.length >= 3) {
						long date1 = FenvaDorUtil.getDateTime(dateArray[1], dateArray[0]);
						long date2 = FenvaDorUtil.getDateTime(dateArray[2], dateArray[0]);
						long date = FenvaDorUtil.getDateTime(value, dateArray[0]);

						if (date < date1 || date > date2) {
							ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_date_outrange"), key, dateArray[1], dateArray[2]));
							ret.append("\n");
						}
					}
				}
			}
			else if (chkArray[i].startsWith("STARTSWITH:")) {
				// STARTSWITH:p1,p2 collects every listed prefix that value does not start with,
				// shown as "p*" and joined by a resource separator, and reports them in one
				// message. An empty value is checked too.
				String tempCheckString = chkArray[i];

				tempCheckString = tempCheckString.substring(tempCheckString.indexOf(":") + 1);

				// get string[]
				String[] sstArray = FenvaDorUtil.getStrings(tempCheckString, ",");

				StringBuilder ssb = new StringBuilder();

				for (int j = 0; j < sstArray.length; j++) {
					sstArray[j] = FenvaDorUtil.replace(sstArray[j], replaceMap);

					if (!value.startsWith(sstArray[j])) {
						if (ssb.length() != 0) {
							ssb.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_startswith_sepa")));
						}

						ssb.append(sstArray[j] + "*");
					}
				}

				if (ssb.length() != 0) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_startswith"), key, ssb.toString()));
					ret.append("\n");
				}
			}
			else if (chkArray[i].startsWith("LENGTH:")) {
				// LENGTH: forms, counted in chars: "<n" means shorter than n, ">n" longer than n,
				// "=n" exactly n, "-n" at most n, "n-" at least n, "n-m" between n and m
				// inclusive. An empty argument or "-" alone disables the check.
				String length = chkArray[i].substring(7);

				if (value != null && !length.equals("-") && !length.equals("")) {
					try {
						// Leading characters are tested before the trailing dash, so "-5" is read
						// as at most 5, not as "5-"; "3-8" falls through to the range branch.
						if (length.charAt(0) == '<') {
							// < 1234
							int len = Integer.parseInt(length.substring(1));

							if (value.length() >= len) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_length_lt"), key, String.valueOf(len)));
								ret.append("\n");
							}
						}
						else if (length.charAt(0) == '>') {
							// > 1234
							int len = Integer.parseInt(length.substring(1));

							if (value.length() <= len) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_length_gt"), key, String.valueOf(len)));
								ret.append("\n");
							}
						}
						else if (length.charAt(0) == '=') {
							// = 1234
							int len = Integer.parseInt(length.substring(1));

							if (value.length() != len) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_length_eq"), key, String.valueOf(len)));
								ret.append("\n");
							}
						}
						else if (length.charAt(0) == '-') {
							// - 1234
							int len = Integer.parseInt(length.substring(1));

							if (value.length() > len) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_length_lq"), key, String.valueOf(len)));
								ret.append("\n");
							}
						}
						else if (length.charAt(length.length() - 1) == '-') {
							// 1234 -
							int len = Integer.parseInt(length.substring(0, length.length() - 1));

							if (value.length() < len) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_length_gq"), key, String.valueOf(len)));
								ret.append("\n");
							}
						}
						else if (length.indexOf("-") != -1) {
							// 1234 - 1234
							int len1 = Integer.parseInt(length.substring(0, length.indexOf("-")));
							int len2 = Integer.parseInt(length.substring(length.indexOf("-") + 1));

							if (value.length() < len1 || value.length() > len2) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_length_range"), key, String.valueOf(len1), String.valueOf(len2)));
								ret.append("\n");
							}
						}
					}
					catch (Exception e) {
						;
					}
				}
			}
			else if (chkArray[i].startsWith("STRINGWIDTH:")) {
				// STRINGWIDTH counts display width, not chars; it supports "<n", ">n", "=n" and
				// "n-m", and a malformed or empty argument is silently skipped by the catch below.
				String stringWidth = chkArray[i].substring(12);

				if (value != null) {
					try {
						int length = 0;
						int j = 0;

						while (j < value.length()) {
							String s = value.substring(j, j + 1);

							// Each char that encodes to more than one byte in the platform default
							// charset counts 2, others 1; with a UTF-8 default, "aあ" has width 3.
							if (s.getBytes().length != 1) {
								length = length + 2;
							}
							else {
								length = length + 1;
							}

							j++;
						}

						if (stringWidth.charAt(0) == '<') {
							// < 1234
							int len = Integer.parseInt(stringWidth.substring(1));

							if (length >= len) {
								// The message shows the largest allowed width: "<11" allows widths
								// up to 10, so it reports 10.
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_stringwidth_lt"), key, String.valueOf(len - 1)));
								ret.append("\n");
							}
						}
						else if (stringWidth.charAt(0) == '>') {
							// > 1234
							int len = Integer.parseInt(stringWidth.substring(1));

							if (length <= len) {
								// Likewise reports the smallest allowed width: ">4" reports 5.
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_stringwidth_gt"), key, String.valueOf(len + 1)));
								ret.append("\n");
							}
						}
						else if (stringWidth.charAt(0) == '=') {
							// = 1234
							int len = Integer.parseInt(stringWidth.substring(1));

							if (length != len) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_stringwidth_eq"), key, String.valueOf(len)));
								ret.append("\n");
							}
						}
						else if (stringWidth.indexOf("-") != -1) {
							// 1234 - 1234
							int len1 = Integer.parseInt(stringWidth.substring(0, stringWidth.indexOf("-")));
							int len2 = Integer.parseInt(stringWidth.substring(stringWidth.indexOf("-") + 1));

							if (length < len1 || length > len2) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_stringwidth_range"), key, String.valueOf(len1), String.valueOf(len2)));
								ret.append("\n");
							}
						}
					}
					catch (Exception e) {
						;
					}
				}
			}
			else if (chkArray[i].startsWith("PWD:")) {
				// PWD: reports at most one problem, in this order: empty, shorter than 6, longer
				// than 20, then characters outside the allowed set. A value such as "abc" gets
				// only the length message, even if it also had bad characters.
				if (value.equals("")) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_pwd_must"), key));
					ret.append("\n");
				}
				else if (value.length() < 6) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_pwd_gq"), key, String.valueOf(6)));
					ret.append("\n");
				}
				else if (value.length() > 20) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_pwd_lq"), key, String.valueOf(20)));
					ret.append("\n");
				}
				else {
					// Allowed characters are ASCII letters, digits and this fixed symbol list;
					// anything else, space included, is gathered and shown in the message.
					String validStr = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ#$&()=|-[;:],./{+}";

					StringBuilder ssb = new StringBuilder();

					for (int j = 0; j < value.length(); j++) {
						String s = value.substring(j, j + 1);

						if (validStr.indexOf(s) == -1) {
							ssb.append(s);
						}
					}

					if (ssb.length() != 0) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_pwd_invalid"), key, ssb.toString()));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("EMAIL:")) {
				// Empty values pass; the format decision belongs entirely to emailValidator.
				if (!value.equals("") && !FenvaDorUtil.emailValidator(value)) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_email"), key));
					ret.append("\n");
				}
			}
			else if (chkArray[i].startsWith("MOBILEEMAIL:")) {
				if (!value.equals("")) {
					String carrier = FenvaDorUtil.getCarrierFromMail(value);

					// The address is rejected when getCarrierFromMail classifies it as "pc"; any
					// other class, whatever it is, passes.
					if (carrier.equals("pc")) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_mobileemail"), key));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("TEL:")) {
				if (!value.equals("")) {
					// The allowed character set is also passed into the message so the user sees
					// what is permitted.
					String cm = "0123456789+-( )";

					if (!FenvaDorUtil.txtValidator(value, cm)) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_tel"), key, cm));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("NUMBER:")) {
				if (!value.equals("")) {
					// Digits only, so "-5" fails NUMBER while the INTEGER rule below accepts it.
					String cm = "0123456789";

					if (!FenvaDorUtil.txtValidator(value, cm)) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_number"), key));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("INTEGER:")) {
				if (!value.equals("")) {
					try {
						// Accepts anything Long.parseLong does: an optional sign and digits within
						// the long range, so "-5" passes and a value past the long range fails.
						Long.parseLong(value);
					}
					catch (Exception ee) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_integer"), key));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("IPADDRESS:")) {
				if (!value.equals("")) {
					// Three stages: characters must be digits and dots, there must be exactly four
					// dot-separated parts, and each part must be 0 to 255 and at most 3 characters
					// long. Only the first failing stage or octet is reported.
					if (!FenvaDorUtil.txtValidator(value, "0123456789.")) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_ipaddress_char"), key));
						ret.append("\n");
					}
					else {
						String[] ipArray = FenvaDorUtil.getStrings(value, ".");

						if (ipArray == null || ipArray.length != 4) {
							ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_ipaddress_format"), key));
							ret.append("\n");
						}
						else {
							try {
								for (int j = 0; j < ipArray.length; j++) {
									int nnn = Integer.parseInt(ipArray[j]);

									if (nnn < 0 || nnn > 255) {
										ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_ipaddress_range"), key));
										ret.append("\n");
										break;
									}
									else if (ipArray[j].length() >= 4) {
										ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_ipaddress_length"), key));
										ret.append("\n");
										break;
									}
								}
							}
							catch (Exception eee) {
								ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_ipaddress_number"), key));
								ret.append("\n");
							}
						}
					}
				}
			}
			else if (chkArray[i].startsWith("IPADDRESSES:")) {
				if (!value.equals("")) {
					// Each comma-separated address is checked by a recursive call through the
					// single-string overload with the IPADDRESS: rule, so a list with two bad
					// addresses yields two messages.
					String[] ipArray = FenvaDorUtil.getStrings(value, ",");

					if (ipArray != null) {
						for (int j = 0; j < ipArray.length; j++) {
							String chkStr = getErrorString(context, key, ipArray[j], "IPADDRESS:");

							if (chkStr.length() != 0) {
								ret.append(chkStr);
							}
						}
					}
				}
			}
			else if (chkArray[i].startsWith("ALPHA:")) {
				// In Shift_JIS, ASCII and half-width katakana take one byte and other characters
				// take two, so byte count equals char count only when every character is
				// single-byte: "abc" passes, "あ" (1 char, 2 bytes) fails.
				if (!value.equals("") && value.length() != value.getBytes("Shift_JIS").length) {
					ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_alpha"), key));
					ret.append("\n");
				}
			}
			else if (chkArray[i].startsWith("TEXT:")) {
				// TEXT: gives the allowed characters directly, after token replacement, so
				// "TEXT:abc{CSV}" allows a, b, c and comma.
				String cm = FenvaDorUtil.replace(chkArray[i].substring(5), replaceMap);

				if (!value.equals("")) {
					if (!FenvaDorUtil.txtValidator(value, cm)) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_text"), key, cm));
						ret.append("\n");
					}
				}
			}
			else if (chkArray[i].startsWith("HTML:TAG:COMMENT:")) {
				// Walks "<!--" and "-->" pairs from left to right. It fails on a close before its
				// open, an unmatched open or close, an overlapping pair such as "<!-->", or an
				// open nested inside a comment. Only when both searches run out together does the
				// loop end cleanly.
				if (!value.equals("")) {
					String start = "<!--";
					String end = "-->";

					int startIdx = value.indexOf(start);
					int endIdx = value.indexOf(end);

					boolean error = false;
					do {
						// With "<!-- a --> b <!-- c -->", the first pair is open 0 and close 7.
						// The next open is found at 13 and the next close at 20. After that, both
						// searches return -1 and the loop ends with no error.
						if (startIdx > endIdx || (startIdx == -1 && endIdx != -1) || (startIdx != -1 && endIdx == -1) || (startIdx != -1 && endIdx < startIdx + start.length())) {
							error = true;
							break;
						}

						if (startIdx == -1 && endIdx == -1) {
							break;
						}

						startIdx = startIdx + start.length();

						// Text between this open and its close must not contain another open, so
						// "<!-- a <!-- b -->" is an error.
						if (value.substring(startIdx, endIdx).indexOf(start) != -1) {
							error = true;
							break;
						}

						// The next open is searched from the current close, and the next close
						// from just past it, keeping each pair in step for the checks at the top
						// of the loop.
						int startIdx2 = value.indexOf(start, endIdx);

						if (startIdx2 == -1) {
							endIdx = value.indexOf(end, endIdx + 1);
						}
						else {
							endIdx = value.indexOf(end, endIdx + 1);
						}

						startIdx = startIdx2;
					}
					while (true);

					if (error) {
						ret.append(res.getString(FenvaDorAndroidUtil.getResourceId(context, "string", "error_text_html_tag_comment"), key));
						ret.append("\n");
					}
				}
			}
		}

		return ret.toString();
	}

	// ===================================================================================
	// Cursor data

	public static Map<String, String> cursor2map(Cursor c) {
		// Static pass-through so callers holding only a Cursor can use the same conversion as the
		// query methods.
		return FenvaDorAndroidUtil.cursor2map(c);
	}

	public static List<Map<String, String>> cursor2maplist(Cursor c) {
		return FenvaDorAndroidUtil.cursor2maplist(c);
	}

	// ===================================================================================
	// Close DB

	public void close() {
		// Any exception from logging or closing is swallowed, so close never throws; it also fails
		// quietly when no handle was ever set.
		try {
			if (debug > 2) {
				Log.v("HOGE", dbName + " isDbLockedByCurrentThread=" + db.isDbLockedByCurrentThread());
				Log.v("HOGE", dbName + " isDbLockedByOtherThreads=" + db.isDbLockedByOtherThreads());
				Log.v("HOGE", dbName + " isOpen=" + db.isOpen());
				Log.v("HOGE", dbName + " isReadOnly=" + db.isReadOnly());
			}

			if (debug > 1) {
				Log.v("HOGE", "db.close()");
			}
			db.close();
		}
		catch (Exception e) {
			;
		}
	}

	// ===================================================================================
	// Test

	public void test() {
		Log.v("HOGE", "db=" + db);
	}

	public boolean isOpen() {
		// False when no handle was ever set, e.g. after the no-argument constructor, instead of
		// throwing.
		if (db == null) {
			return false;
		}

		return db.isOpen();
	}

	/**
	 * Builds SQL conditions, without the WHERE keyword, from map entries. The key's prefix picks
	 * the operator, and its remainder is a comma-separated column list whose conditions are ORed
	 * and parenthesised when there is more than one column. Clauses from different entries are
	 * joined with " and " in the map's iteration order. Entries with a null or empty value, or an
	 * unknown prefix, add nothing, so an empty or all-blank map returns "". Values must be String
	 * for prefixes 0 to 4 and String[] for the 6 family, or the casts throw.
	 */
	public String createWhere(Map param) {
		StringBuilder where = new StringBuilder();

		for (Map.Entry entry : (Set<Map.Entry>) param.entrySet()) {
			String key = (String) entry.getKey();

			// Example: key "0.name,kana" with value "x" gives "(name = 'x' or kana = 'x')", each
			// column passed through escape4column and the value through escape4sql.
			if (key.startsWith("0.")) {
				// 値が一致するkeyはOR条件にする
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(2);

				if (v != null && v.length() != 0) {
					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						if (s2.length() != 0) {
							s2.append(" or ");
						}

						s2.append(FenvaDorUtil.escape4column(k2[a]));
						s2.append(" = '");
						s2.append(v);
						s2.append("'");
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("1.")) {
				// 値が一致しないkeyはOR条件にする
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(2);

				if (v != null && v.length() != 0) {
					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						if (s2.length() != 0) {
							s2.append(" or ");
						}

						s2.append(FenvaDorUtil.escape4column(k2[a]));
						s2.append(" != '");
						s2.append(v);
						s2.append("'");
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("2.")) {
				// 部分一致するkeyはOR条件にする
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(2);

				if (v != null && v.length() != 0) {
					// A '*' in the value becomes the SQL wildcard '%' before the keyword tests
					// below.
					if (v.indexOf("*") != -1) {
						v = v.replace('*', '%');
					}

					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						k2[a] = FenvaDorUtil.escape4column(k2[a]);

						if (s2.length() != 0) {
							s2.append(" or ");
						}

						// The exact keywords NULL, NONE, NULLNONE or NONENULL, and their NOT
						// forms, test for null or empty columns instead of matching text.
						if (v.equals("NULL")) {
							s2.append(k2[a]);
							s2.append(" IS NULL ");
						}
						else if (v.equals("NONE")) {
							s2.append(k2[a]);
							s2.append(" = '' ");
						}
						else if (v.equals("NULLNONE") || v.equals("NONENULL")) {
							s2.append("(");

							s2.append(k2[a]);
							s2.append(" IS NULL or ");
							s2.append(k2[a]);
							s2.append(" = '')");
						}
						else if (v.equals("NOTNULL")) {
							s2.append(k2[a]);
							s2.append(" IS NOT NULL ");
						}
						else if (v.equals("NOTNONE")) {
							s2.append(k2[a]);
							s2.append(" != '' ");
						}
						else if (v.equals("NOTNULLNONE") || v.equals("NOTNONENULL")) {
							s2.append("(");

							s2.append(k2[a]);
							s2.append(" IS NOT NULL and ");
							s2.append(k2[a]);
							s2.append(" != '')");
						}
						else {
							// Without a wildcard, the value is matched anywhere: "ab" gives like
							// '%ab%'. With one, it is used as written: "ab*" gives like 'ab%'.
							if (v.indexOf("%") == -1) {
								s2.append(k2[a]);
								s2.append(" like '%");
								s2.append(v);
								s2.append("%'");
							}
							else {
								s2.append(k2[a]);
								s2.append(" like '");
								s2.append(v);
								s2.append("'");
							}
						}
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("3a.")) {
				// 値以上のkeyはOR条件にする
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(3);

				if (v != null && v.length() != 0) {
					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						k2[a] = FenvaDorUtil.escape4column(k2[a]);

						if (s2.length() != 0) {
							s2.append(" or ");
						}

						s2.append(k2[a]);
						// Compares against a quoted literal, so the column's type affinity decides
						// whether the comparison is numeric or textual.
						s2.append(" >= '");
						s2.append(v);
						s2.append("'");
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("3b.")) {
				// 値以下のkeyはOR条件にする
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(3);

				if (v != null && v.length() != 0) {
					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						k2[a] = FenvaDorUtil.escape4column(k2[a]);

						if (s2.length() != 0) {
							s2.append(" or ");
						}

						s2.append(k2[a]);
						s2.append(" <= '");
						s2.append(v);
						s2.append("'");
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("3d.")) {
				// 日付の値以下のkeyはOR条件にする
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(3);

				if (v != null && v.length() != 0) {
					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						k2[a] = FenvaDorUtil.escape4column(k2[a]);

						if (s2.length() != 0) {
							s2.append(" or ");
						}

						s2.append(k2[a]);
						s2.append(" <= '");
						s2.append(v);
						// The end-of-day time is appended so a date-only value includes the whole
						// day: 'yyyy-mm-dd' becomes 'yyyy-mm-dd 23:59:59' when the column holds
						// date-time text.
						s2.append(" 23:59:59'");
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("3z.")) {
				// 空文字またはnullのkeyはOR条件にする
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(3);

				// The value only switches the condition on; its content is ignored, and any
				// non-empty value emits the null-or-empty test for each column.
				if (v != null && v.length() != 0) {
					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						k2[a] = FenvaDorUtil.escape4column(k2[a]);

						if (s2.length() != 0) {
							s2.append(" or ");
						}

						s2.append("(");
						s2.append(k2[a]);
						s2.append(" IS NULL or ");
						s2.append(k2[a]);
						s2.append(" = '' )");
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("4.")) {
				// 値が一致するkeyはOR条件にする（"-"は無視）
				String v = FenvaDorUtil.escape4sql((String) entry.getValue());
				String k = key.substring(2);

				// As "0.", except a value of "-" is also treated as no condition.
				if (v == null || v.length() == 0 || v.equals("-")) {

				}
				else {
					String[] k2 = FenvaDorUtil.getStrings(k, ",");

					StringBuilder s2 = new StringBuilder();

					for (int a = 0; a < k2.length; a++) {
						k2[a] = FenvaDorUtil.escape4column(k2[a]);

						if (s2.length() != 0) {
							s2.append(" or ");
						}

						s2.append(k2[a]);
						s2.append(" = '");
						s2.append(v);
						s2.append("'");
					}

					if (where.length() != 0) {
						where.append(" and ");
					}

					if (k2.length != 1) {
						where.append("(");
					}

					where.append(s2.toString());

					if (k2.length != 1) {
						where.append(")");
					}
				}
			}
			else if (key.startsWith("6.")) {
				// 値をin()で評価
				String[] v = (String[]) entry.getValue();
				String k = key.substring(2);

				if (v == null || v.length <= 0) {
				}
				else {
					String[] tempKey = FenvaDorUtil.getStrings(k, ",");

					for (int i = 0; i < tempKey.length; i++) {
						tempKey[i] = FenvaDorUtil.escape4column(tempKey[i]);

						StringBuilder ssb = new StringBuilder();

						for (int j = 0; j < v.length; j++) {
							if (v[j].equals("-")) {
							}
							else {
								if (ssb.length() != 0) {
									ssb.append(", ");
								}

								ssb.append("'");
								ssb.append(FenvaDorUtil.escape4sql(v[j]));
								ssb.append("'");
							}
						}

						if (ssb.length() != 0) {
							if (where.length() != 0) {
								where.append(" and ");
							}

							where.append(tempKey[i]);
							where.append(" in (");
							where.append(ssb.toString());
							where.append(") ");
						}
					}
				}
			}
			else if (key.startsWith("6a.")) {
				// 各値の部分一致をAND条件にする
				String[] v = (String[]) entry.getValue();
				String k = key.substring(3);

				if (v == null || v.length <= 0) {

				}
				else {
					String[] tempKey = FenvaDorUtil.getStrings(k, ",");

					for (int i = 0; i < tempKey.length; i++) {
						tempKey[i] = FenvaDorUtil.escape4column(tempKey[i]);

						// Every usable value adds its own like clause joined with " and ", so a
						// row must contain all values in each listed column; null, empty and "-"
						// elements are skipped.
						for (int j = 0; j < v.length; j++) {
							if (FenvaDorUtil.isNullOrNone(v[j]) || v[j].equals("-")) {

							}
							else {
								if (where.length() != 0) {
									where.append(" and ");
								}

								where.append(tempKey[i]);
								where.append(" like '%");
								where.append(FenvaDorUtil.escape4sql(v[j]));
								where.append("%'");
							}
						}
					}
				}
			}
			else if (key.startsWith("6b.")) {
				// 各値の部分一致をカラムごとにOR条件にする
				String[] v = (String[]) entry.getValue();
				// Within one column the values are ORed; the per-column groups are then ANDed. Key
				// "6b.a,b" with ["x","y"] gives "((a like '%x%' or a like '%y%') and (b like '%x%'
				// or b like '%y%'))".
				String k = key.substring(3);

				if (v == null || v.length <= 0) {

				}
				else {
					String[] tempKey = FenvaDorUtil.getStrings(k, ",");

					StringBuilder ssb = new StringBuilder();

					for (int i = 0; i < tempKey.length; i++) {
						tempKey[i] = FenvaDorUtil.escape4column(tempKey[i]);

						StringBuilder sssb = new StringBuilder();

						for (int j = 0; j < v.length; j++) {
							if (FenvaDorUtil.isNullOrNone(v[j]) || v[j].equals("-")) {

							}
							else {
								if (sssb.length() != 0) {
									sssb.append(" or ");
								}

								sssb.append(tempKey[i]);
								sssb.append(" like '%");
								sssb.append(FenvaDorUtil.escape4sql(v[j]));
								sssb.append("%'");
							}
						}

						if (sssb.length() != 0) {
							if (ssb.length() != 0) {
								ssb.append(" and ");
							}

							ssb.append("(");
							ssb.append(sssb.toString());
							ssb.append(")");
						}
					}

					if (ssb.length() != 0) {

						if (where.length() != 0) {
							where.append(" and ");
						}

						if (tempKey.length != 1) {
							where.append("(");
						}

						where.append(ssb.toString());

						if (tempKey.length != 1) {
							where.append(")");
						}
					}
				}
			}
		}

		// Callers add the WHERE keyword themselves and must handle the empty result.
		return where.toString();
	}
}
