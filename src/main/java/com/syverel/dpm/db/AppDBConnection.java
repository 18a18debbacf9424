/*
 * Wraps the app's SQLite database around the measurement_dat table. The constructor opens the
 * database through an inner helper that builds the tables on first creation, and the public
 * methods insert, update, delete, look up, list and count rows. Each query is built as a string,
 * with text values passed through escape4sql and quoted, and run through the inherited
 * getFirstDataMap, getMapList, getFirstData or execute. Rows come back as MeasurementData objects
 * that share this connection's MeasurementDataManager. A status of 1 marks an active row; the soft
 * delete sets 9, so filters on status = 1 skip those rows.
 */
package com.syverel.dpm.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.sqlite.DBConnection;
import com.fenvador.android.util.sqlite.DBConnectionHelper;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.cloud.CloudUtil;
import com.syverel.dpm.dao.MeasurementData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DBコネクター
 *
 */
public class AppDBConnection extends DBConnection
{
	/**
	 * Debug level that gates diagnostics: above 2 logs SQL and values, above 1 shows a toast in
	 * resetAllData, above 0 shows an alert when a reset fails; 0 turns all of it off.
	 */
	protected int debug = 0;
	/**
	 * Shared with every MeasurementData this connection builds, so all of them resolve type labels
	 * and images from the same tables.
	 */
	protected MeasurementDataManager manager;

	/**
	 * コンストラクタ
	 * @param context アプリケーションコンテキスト
	 */
	protected AppDBConnection(Context context)
	{
		this.context = context;

		// The name must be known before the helper is built; because getDbName is called from the
		// constructor, an override runs before any subclass field initializers.
		dbName = getDbName();
		manager = MeasurementDataManager.createMeasurementDataManager(context);
		// The schema version is fixed at 1 and onUpgrade is empty, so raising the number would
		// leave the tables unchanged.
		AppDBConnectionHelper helper = new AppDBConnectionHelper(context, dbName, 1);
		if (debug > 2)
			Log.v("HOGE", "helper is = " + helper);
		SQLiteDatabase db = helper.open(false);
		// Until this call the query methods have no database to work on.
		setSQLiteDatabase(db);
		if (debug > 2)
			Log.v("HOGE", "db is = " + this.db);
	}
	
	public static AppDBConnection createAppDBConnection(Context context)
	{
		return new AppDBConnection(context);
	}

	/**
	 * A non-static inner class, so its callbacks can reach the enclosing connection's debug flag,
	 * setSQLiteDatabase and resetAllData.
	 */
	class AppDBConnectionHelper extends DBConnectionHelper
	{
		public AppDBConnectionHelper(Context context, String name, int version)
		{
			super(context, name, version);
			if (debug > 2)
				Log.v("HOGE", "AppDBConnectionHelper()");
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			if (debug > 2)
				Log.v("HOGE", "AppDBConnectionHelper.onCreate");
			// The handle passed in is installed before resetAllData, so that the create statements
			// run on this database.
			setSQLiteDatabase(db);
			
			try
			{
				// Passing false skips the drop step because a new database has no tables yet; a
				// failure is only printed, so the database can be left without tables.
				resetAllData(false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			
		}
	}
	
	public MeasurementDataManager getMeasurementDataManager()
	{
		return manager;
	}
	
	/**
	 * データ更新
	 * @param measurementId ID
	 * @param value 値
	 * @param localOnly ローカルのみ更新
	 * @return 更新件数
	 * @throws Exception
	 */
	public int updateMeasurementData(String measurementId, Map<String, String> value, boolean localOnly) throws Exception
	{
		return updateMeasurementData(measurementId, FenvaDorAndroidUtil.map2cv(value), localOnly);
	}

	/**
	 * データ更新
	 * @param measurementId ID
	 * @param value 値
	 * @param localOnly ローカルのみ更新
	 * @return 更新件数
	 * @throws Exception
	 */
	public int updateMeasurementData(String measurementId, ContentValues value, boolean localOnly) throws Exception
	{
		// Copied so that removing the id and stamping last_update do not alter the caller's
		// object.
		ContentValues cv = new ContentValues(value);
		// The id is the row key and only selects the row; it is never written.
		cv.remove("measurement_id");
		cv.put("last_update", AppUtil.getDateTime());
		int res =  db.update("measurement_dat", cv
				, "measurement_id = '" + FenvaDorUtil.escape4sql(measurementId) + "'"
				, null);
		
		// With localOnly false the changed row is also pushed through CloudUtil; the folder path
		// of insert passes true, so its update stays local.
		if (!localOnly)
			CloudUtil.updateLocalEntry(context, this, measurementId);
		
		// The number of rows changed, 0 when no row has that id.
		return res;
	}
	
	/**
	 * データ追加
	 * @param measdata 値
	 * @return id
	 * @throws Exception
	 */
	public long insertMeasurementData(MeasurementData measdata) throws Exception
	{
		// Goes through the plain insert path and never through the folder lookup.
		return insertMeasurementData(measdata.getContentValues(), false);
	}

	/**
	 * データ追加
	 * @param value 値
	 * @return id
	 * @throws Exception
	 */
	public long insertMeasurementData(Map<String, ?> value) throws Exception
	{
		return insertMeasurementData(FenvaDorAndroidUtil.map2cv(value), false);
	}
	
	/**
	 * データ追加
	 * @param value 値
	 * @param updateByFolder フォルダ名からデータを特定して更新する
	 * @return id
	 * @throws Exception
	 */
	public long insertMeasurementData(Map<String, String> value, boolean updateByFolder) throws Exception
	{
		return insertMeasurementData(FenvaDorAndroidUtil.map2cv(value), updateByFolder);
	}
	
	/**
	 * データ追加
	 * @param value 値
	 * @param updateByFolder フォルダ名からデータを特定して更新する
	 * @return id
	 * @throws Exception
	 */
	public long insertMeasurementData(ContentValues value, boolean updateByFolder) throws Exception
	{
		// Unlike update, this modifies the passed ContentValues directly, so the caller afterwards
		// sees the id removed and the timestamps and status added. Both timestamps get the same
		// value, and status 1 makes the row active.
		String datetime = AppUtil.getDateTime();
		value.remove("measurement_id");
		value.put("created_date", datetime);
		value.put("last_update", datetime);
		value.put("status", 1);
		
		if (debug > 2)
			Log.v("HOGE", "insert data : " + FenvaDorUtil.getDebugText(FenvaDorAndroidUtil.cv2map(value), "\n"));
		if (updateByFolder)
		{
			// The lookup ignores status, so a soft-deleted row with the same folder is found and,
			// through the status 1 set above, becomes active again.
			MeasurementData md = getMeasurementDataByFolder((String)value.get("folder"), false);
			if (debug > 2)
				Log.v("HOGE", "update data : " + md);
			if (md != null)
			{
				// A missing or unparsable id becomes -1 and fails the check below, so the data is
				// inserted as a new row instead.
				long id = FenvaDorUtil.s2l(md.getMeasurementId(), -1);
				if (debug > 2)
					Log.v("HOGE", "update data id : " + id);
				if (debug > 2)
					Log.v("HOGE", "update data  : " + FenvaDorUtil.getDebugText(FenvaDorAndroidUtil.cv2map(md.getContentValues()), "\n"));
				if (id > 0)
				{
					// localOnly true keeps this update from triggering a cloud sync, and the
					// method returns the existing id rather than a new row id.
					updateMeasurementData(String.valueOf(id), value, true);

					return id;
				}
			}
			
			// No usable row exists for the folder, so a plain insert runs; SQLiteDatabase.insert
			// returns the new row id, or -1 on failure.
			return db.insert("measurement_dat", null, value);
		}
		else
		{
			return db.insert("measurement_dat", null, value);
		}
	}

	/**
	 * データを削除
	 * @param measdata 測定データ
	 * @param softFlag 論理削除フラグ
	 * @return true:成功 / false:失敗
	 */
	public boolean deleteMeasurementData(MeasurementData measdata, boolean softFlag) throws Exception
	{
		int res;
		String datetime = AppUtil.getDateTime();
		// Only measurement_id is read from the given data; the rest of the object is ignored.
		String id = FenvaDorUtil.escape4sql((String)measdata.get("measurement_id"));
		if (softFlag)
		{
			ContentValues cv = new ContentValues();
			cv.put("type", "");
			cv.put("last_update", datetime);
			cv.put("status", 9);
			
			res =  db.update("measurement_dat", cv
					, "measurement_id = '" + id + "'"
					, null);
		}
		else
		{
			// The hard delete removes the row for good.
			res =  db.delete("measurement_dat"
					, "measurement_id = '" + id + "'"
					, null);
		}

		// True when at least one row was updated or deleted.
		return res != 0;
	}
	
	/**
	 * 測定データIDで検索してデータを1件取得(削除フラグ考慮)
	 * @param  id 測定データID
	 * @param  activeOnly アクティブのみ
	 * @return 測定データ
	 */
	public MeasurementData getMeasurementData(String id, boolean activeOnly)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select * from measurement_dat ");
		sb.append(" where measurement_id = '" + FenvaDorUtil.escape4sql(id) + "' ");
		
		// Without this filter, soft-deleted rows are returned too.
		if (activeOnly)
			sb.append(" and status = 1 ");
		Map<String, String> map = getFirstDataMap(sb.toString());
		// No matching row gives null rather than an empty object.
		if (map == null || map.size() == 0)
			return null;

		return new MeasurementData(manager, FenvaDorAndroidUtil.map2cv(map));
	}

	/**
	 * FOLDER名で検索してデータを1件取得(削除フラグ考慮)
	 * @param  folder フォルダ名
	 * @param  activeOnly アクティブのみ
	 * @return 測定データ
	 */
	public MeasurementData getMeasurementDataByFolder(String folder, boolean activeOnly)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select * from measurement_dat ");
		sb.append(" where folder = '" + FenvaDorUtil.escape4sql(folder) + "' ");
		
		if (activeOnly)
			sb.append(" and status = 1 ");
		// If several rows share the folder, only the first one returned is used.
		Map<String, String> map = getFirstDataMap(sb.toString());
		if (map == null || map.size() == 0)
			return null;

		return new MeasurementData(manager, FenvaDorAndroidUtil.map2cv(map));
	}
	
	public MeasurementData getNextMeasurementData(MeasurementData current)
	{
		// Lists active rows of the same type through the filter that createWhere builds from these
		// keys, sorted by date and then id and capped at 100, then returns the row right after the
		// current one. The result is null when the list is empty, when the current row is not in
		// it, or when it is the last entry.
		String measurementId = (String)current.get("measurement_id");
		String type = (String)current.get("type");
		String date = (String)current.get("date");
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("0.type", type);
		map.put("3a.date", date);
		map.put("0.status", "1");
		List<MeasurementData> list = getMeasurementDataList("date, measurement_id", map, -1, 100);
		
		int size = list.size();
		if (size == 0)
			return null;
		
		for (int i = 0; i < size; i++)
		{
			if (measurementId.equals(list.get(i).get("measurement_id")))
			{
				if (i + 1 != size)
					return list.get(i + 1);
				else
					return null;
			}
		}
		
		return null;
	}
	
	/** 
	 * データリスト取得(削除フラグ考慮)
	 * @return データリスト
	 */
	public List<MeasurementData> getMeasurementDataList(String orderBy, Map map)
	{
		// -1 for both start and count means no limit and no offset.
		return getMeasurementDataList(orderBy, map, -1, -1);
	}

	/** 
	 * データリスト取得(削除フラグ考慮)
	 * @return データリスト
	 */
	public List<MeasurementData> getMeasurementDataList(String orderBy, Map map, int start, int count)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select * from measurement_dat ");

		if (map != null && map.size() != 0)
		{
			String where = createWhere(map);
			if (!FenvaDorUtil.isNullOrNone(where))
			{
				sb.append(" where ");
				sb.append(where);
			}
		}
		if (!FenvaDorUtil.isNullOrNone(orderBy))
		{
			sb.append(" order by ");
			sb.append(FenvaDorUtil.escape4sql(orderBy));
		}
		// A count of 0 or below adds no limit, and a start below 0 adds no offset. With start 20
		// and count 10 the query ends with "limit 10 offset 20".
		if (count > 0)
		{
			sb.append(" limit ");
			sb.append(count);
		}
		if (start >= 0)
		{
			sb.append(" offset ");
			sb.append(start);
		}
		if (debug > 2)
			Log.v("HOGE", sb.toString());
		
		List<Map<String, String>> list = getMapList(sb.toString());
		List<MeasurementData> data = new ArrayList<MeasurementData>();
		for (int i = 0; i < list.size(); i++)
		{
			MeasurementData md = new MeasurementData(manager, list.get(i));
			// Only this overload fills in each row's size through AppUtil.getDataSize; the other
			// list methods leave it unset.
			md.setSize(AppUtil.getDataSize(context, md));
			data.add(md);
		}
		
		return data;
	}

	/** 
	 * 測定データリスト取得(削除フラグ考慮)
	 * @return データリスト
	 */
	public List<MeasurementData> getMeasurementDataList(String type)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select * from measurement_dat ");
		// The argument is matched against data_flag, not the type column; only active rows are
		// listed, newest date first.
		sb.append(" where data_flag = '" + FenvaDorUtil.escape4sql(type) + "' ");
		sb.append("  and status = 1 ");
		sb.append(" order by date desc ");
		if (debug > 2)
			Log.v("HOGE", sb.toString());
		
		List<Map<String, String>> list = getMapList(sb.toString());
		List<MeasurementData> data = new ArrayList<MeasurementData>();
		for (int i = 0; i < list.size(); i++)
		{
			MeasurementData md = new MeasurementData(manager, list.get(i));
			data.add(md);
		}
		
		return data;
	}

	/**
	 * データリスト取得
	 * @param columns 並び順
	 * @param activeOnly アクティブのみ
	 * @return データリスト
	 */
	public List<MeasurementData> getMeasurementDataList(String columns, boolean activeOnly)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select * from measurement_dat ");
		// columns becomes the order by clause; it does not select columns.
		if (activeOnly)
			sb.append(" where status = 1 ");
		if (!FenvaDorUtil.isNullOrNone(columns))
		{
			sb.append(" order by ");
			sb.append(FenvaDorUtil.escape4sql(columns));
		}
		if (debug > 2)
			Log.v("HOGE", sb.toString());
		
		List<Map<String, String>> list = getMapList(sb.toString());
		List<MeasurementData> data = new ArrayList<MeasurementData>();
		for (int i = 0; i < list.size(); i++)
		{
			MeasurementData md = new MeasurementData(manager, list.get(i));
			data.add(md);
		}
		
		return data;
	}

	/**
	 * リスト取得
	 * @param type type
	 * @return リスト
	 */
	public List<String> getModelList(String type)
	{
		StringBuilder sb = new StringBuilder();
		// The model column holds tab-separated names. Each row's value is split, and names are
		// added in first-seen order without duplicates, so rows "A\tB" and "B\tC" give [A, B, C].
		sb.append("select distinct model from measurement_dat ");
		// A null or empty type lists the models of all active rows.
		if (FenvaDorUtil.isNullOrNone(type))
			sb.append(" where status = 1 ");
		else
		{
			sb.append(" where data_flag = '" + FenvaDorUtil.escape4sql(type) + "' ");
			sb.append("  and status = 1 ");
		}
		
		sb.append(" order by date desc ");
		if (debug > 2)
			Log.v("HOGE", sb.toString());
		
		List<Map<String, String>> list = getMapList(sb.toString());
		List<String> data = new ArrayList<String>();
		for (int i = 0; i < list.size(); i++)
		{
			String model = list.get(i).get("model");
			if (!FenvaDorUtil.isNullOrNone(model))
			{
				String[] models = FenvaDorUtil.getStrings(model, "\t");
				for (int j = 0; j < models.length; j++)
				{
					if (!FenvaDorUtil.isNullOrNone(models[j]) && !data.contains(models[j]))
						data.add(models[j]);
				}
			}
		}
		
		return data;
	}
	
	/**
	 * データ数取得
	 * @return データ数
	 */
	public String getMeasurementDataCount()
	{
		// The count comes back as the text of the first column, not as a number.
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) from measurement_dat ");
		sb.append(" where status = 1 ");
		return getFirstData(sb.toString());
	}

	/**
	 * データ数取得
	 * @param caption データのタイプ
	 * @param type データフラグ
	 * @return データ数
	 */
	public String getMeasurementDataCount(String caption, String type)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) from measurement_dat ");
		sb.append(" where status = 1 ");
		// caption is matched against the type column and type against data_flag.
		sb.append("  and type = '" + FenvaDorUtil.escape4sql(caption) + "' ");
		sb.append("  and data_flag = '" + FenvaDorUtil.escape4sql(type) + "' ");

		return getFirstData(sb.toString());
	}

	/**
	 * データ数取得(type ごとの数)
	 * @return データリスト
	 */
	public List<Map<String, String>> getMeasurementDataTypeCountMapList()
	{
		StringBuilder sb = new StringBuilder();
		// Returns one map per type, with keys type and cnt, counting active rows only.
		sb.append("select type, count(*) as cnt from measurement_dat ");
		sb.append(" where status = 1 ");
		sb.append(" group by type ");
		if (debug > 2)
			Log.v("HOGE", sb.toString());

		return getMapList(sb.toString());
	}
	
	/**
	 * すべてのデータを削除しテーブルを初期化
	 */
	public void resetAllData(boolean dropTable)
	{
		if (debug > 1)
			FenvaDorAndroidUtil.showToast(context, "PasswordDBConnection.resetAllData");
		Resources res = context.getResources();
		
		try
		{
			// Table names come from the string array resource sqlite_table_list, and each table is
			// dropped before recreation.
			if (dropTable)
			{
				// すべてのテーブルを削除する
				ArrayList<String> sqls = new ArrayList<String>();
				String[] tableNames = res.getStringArray(
						FenvaDorAndroidUtil.getResourceId(context, "array", "sqlite_table_list"));
				for (int i = 0; i < tableNames.length; i++)
				{
					sqls.add("drop table " + tableNames[i]);
				}
				execute(sqls);
			}
			
			// Runs even when nothing is dropped. Failures are printed, and shown as an alert only
			// when debug is above 0; they are never thrown.
			createTables();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if (debug > 0)
				FenvaDorAndroidUtil.showAlertDialog(context, "error", e.toString());
		}
	}
	
	protected void createTables() throws Exception
	{
		// The create statements come from the string array resource sqlite_create_table_sql and
		// run in resource order.
		String[] sqls = context.getResources().getStringArray(
				FenvaDorAndroidUtil.getResourceId(context, "array", "sqlite_create_table_sql"));
		execute(sqls);
	}

	/**
	 * DB名を返す。
	 * @return サブクラスでオーバーライドしてDB名を返す
	 */
	protected String getDbName()
	{
		return "hiokidpm.db";
	}
}
