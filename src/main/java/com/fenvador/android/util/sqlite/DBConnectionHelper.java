/*
 * Opens one named database through SQLiteOpenHelper and keeps the last opened handle in db.
 * Constructors without a version use version 1, and isOpen opens the database read-only as soon as
 * it is built. onCreate and onUpgrade do nothing, so a database that does not exist yet starts
 * empty.
 */
package com.fenvador.android.util.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBConnectionHelper extends SQLiteOpenHelper{
	
	protected Context context = null;
	protected String dbName = null;
	protected int debug = 0;
	protected SQLiteDatabase db = null;
	
	public DBConnectionHelper(Context context, String name, int version, boolean isOpen) {
		super(context, name, null, version);
		this.context = context;
		this.dbName = name;
		if (isOpen) {
			open();
		}
	}

	public DBConnectionHelper(Context context, String name) {
		this(context, name, 1, false);
	}
	public DBConnectionHelper(Context context, String name, boolean isOpen) {
		this(context, name, 1, isOpen);
	}
	public DBConnectionHelper(Context context, String name, int version) {
		this(context, name, version, false);
	}
	
	public void setDebug(int debugLevel) {
		this.debug = debugLevel;
	}

    public SQLiteDatabase open() {
		return open(true);
	}
	/**
	 * Any handle from an earlier open is closed before the helper is asked for a new one, so db
	 * holds at most one handle. open() with no argument takes the read-only path.
	 */
	public SQLiteDatabase open(boolean readOnly) {
		if (db != null) {
			db.close();
		}
		// The handle is logged only for debug levels above 1.
		if (debug > 1) {
			Log.v("HOGE", "open(" + db + ")");
		}
		if (readOnly) {
			db = this.getReadableDatabase();
		} else {
			db = this.getWritableDatabase();
		}
		return db;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
	}

}
