/*
 * Holds the lookup tables for measurement data types: an ordered list of type keys, labels and
 * drawable ids at matching positions, and a date pattern read from resources.
 * createMeasurementDataManager fills these tables from string array resources, and the getters
 * find a type key's position and return the label or image at that position. The object is
 * Parcelable: it writes the list, labels, image ids and pattern in that order and rebuilds the
 * formatter when read. Static helpers turn a MeasurementData into a header map keyed by
 * AppUtil.HEADER_KEY and back, and trim folder paths.
 */
package com.syverel.dpm.db;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeasurementDataManager implements Parcelable
{
	/**
	 * A key's position in this list is its index into label and imageResourceId.
	 */
	protected List<String> list = new ArrayList<String>();
	protected String[] label = null;
	protected int[] imageResourceId = null;
	protected String dateFormat = null;
	protected SimpleDateFormat formatter = null;
	
	public MeasurementDataManager()
	{
	}
	
	protected MeasurementDataManager(Parcel in)
	{
		// Reads must follow the order of writeToParcel. label and imageResourceId are sized from
		// the list, so they must have had the list's length when written, or readStringArray and
		// readIntArray throw.
		in.readStringList(list);
		label = new String[list.size()];
		in.readStringArray(label);
		imageResourceId = new int[list.size()];
		in.readIntArray(imageResourceId);
		dateFormat = in.readString();
		// The formatter itself is not parceled; it is rebuilt from the pattern.
		formatter = new SimpleDateFormat(dateFormat);
	}

	public static MeasurementDataManager createMeasurementDataManager(Context context)
	{
		MeasurementDataManager manager = new MeasurementDataManager();
		
		String packageName = context.getPackageName();
		Resources res = context.getResources();
		
		int key = res.getIdentifier("data_type_key", "array", packageName);
		int val = res.getIdentifier("data_type_val", "array", packageName);
		// The three arrays are parallel: entry i of each describes the same type.
		int imageId = res.getIdentifier("data_type_opt", "array", packageName);
		
		String[] values = res.getStringArray(key);
		String[] captions = res.getStringArray(val);
		String[] imageIds = res.getStringArray(imageId);
		
		manager.dateFormat = res.getString(R.string.date_format);
		manager.formatter = new SimpleDateFormat(manager.dateFormat);
		manager.list = FenvaDorUtil.s2a(values);
		manager.label = captions;
		manager.imageResourceId = new int[imageIds.length];
		for (int i = 0; i < manager.imageResourceId.length; i++)
			manager.imageResourceId[i] = res.getIdentifier(imageIds[i], "drawable", packageName);
		
		return manager;
	}
	
	public String getFunctionName(String type)
	{
		Log.v("HOGE", "getFunctionName(" +type + ") : " + list);
		int index = indexOf(type);
		// Null for an unknown type, or when there are fewer labels than keys.
		if (index < 0 || index >= label.length)
			return null;
		
		return label[index];
	}
	
	public int getImageResourceId(String type)
	{
		int index = indexOf(type);
		// 0 means the type has no image.
		if (index < 0 || index >= imageResourceId.length)
			return 0;

		return imageResourceId[index];
	}
	
	public String getDateLocalText(String val)
	{
		try
		{
			Calendar cal = Calendar.getInstance();
			// Any parse or format failure returns the input unchanged.
			cal.setTime(AppUtil.parseDateTime(val));
			
			return formatter.format(cal.getTime());
		}
		catch (Exception e)
		{
			return val;
		}
	}
	
	public int getCount()
	{
		return list.size();
	}
	
	public String getFunctionType(int index)
	{
		return list.get(index);
	}

	private int indexOf(String val)
	{
		return list.indexOf(val);
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeStringList(list);
		out.writeStringArray(label);
		out.writeIntArray(imageResourceId);
		out.writeString(dateFormat);
    }

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public MeasurementDataManager createFromParcel(Parcel in)
		{
			return new MeasurementDataManager(in);
		}
		
		@Override
		public MeasurementDataManager[] newArray(int size)
		{
			return new MeasurementDataManager[size];
		}
	};
	
	public static Map getHeaderMap(MeasurementData md)
	{
		Map map = new HashMap();
		// "folder" keeps only its last path segment. A key starting with '#' names a tab-joined
		// column, stored under the key without '#' as a list after one leading and one trailing
		// tab are removed, so "\tA\tB\t" becomes [A, B]; a null column gives an empty list.
		for (int i = 0; i < AppUtil.HEADER_KEY.length; i++)
		{
			if ("folder".equals(AppUtil.HEADER_KEY[i]))
			{
				map.put(AppUtil.HEADER_KEY[i], getFolder((String)md.get(AppUtil.HEADER_KEY[i])));
			}
			else if (AppUtil.HEADER_KEY[i].charAt(0) == '#')
			{
				String key = AppUtil.HEADER_KEY[i].substring(1);
				String val = (String)md.get(key);
				List temp = new ArrayList();
				if (val != null)
				{
					if (val.startsWith("\t"))
						val = val.substring(1);
					if (val.endsWith("\t"))
						val = val.substring(0, val.length() - 1);
					
					String[] vals = FenvaDorUtil.getStrings(val, "\t");
					temp.addAll(FenvaDorUtil.s2a(vals));
				}
				map.put(key, temp);
			}
			else
			{
				map.put(AppUtil.HEADER_KEY[i], md.get(AppUtil.HEADER_KEY[i]));
			}
		}
		// Added after the loop, so these replace any header key of the same name.
		map.put("timezone", AppUtil.getTimezoneText());
		map.put("version", AppUtil.getVersionText());
		
		return map;
	}

	public static Map<String, String> getMeasurementMap(Map map)
	{
		Map<String, String> measurement = new HashMap<String, String>();
		for (int i = 0; i < AppUtil.HEADER_KEY.length; i++)
		{
			if ("folder".equals(AppUtil.HEADER_KEY[i]))
			{
				if (map.get(AppUtil.HEADER_KEY[i]) != null)
				{
					measurement.put(AppUtil.HEADER_KEY[i], getFolder(String.valueOf(map.get(AppUtil.HEADER_KEY[i]))));
				}
			}
			else if (AppUtil.HEADER_KEY[i].charAt(0) == '#')
			{
				String key = AppUtil.HEADER_KEY[i].substring(1);
				// The reverse of getHeaderMap: each list is joined back with MeasurementData.a2s,
				// a missing list becomes an empty string, and plain keys are copied only when
				// present.
				List list = (List)map.get(key);
				if (list == null)
					measurement.put(key, "");
				else
					measurement.put(key, MeasurementData.a2s(list));
			}
			else
			{
				if (map.get(AppUtil.HEADER_KEY[i]) != null)
				{
					measurement.put(AppUtil.HEADER_KEY[i], String.valueOf(map.get(AppUtil.HEADER_KEY[i])));
				}
			}
		}
		
		try
		{
			Map remarks = new HashMap();
			remarks.put("timezone", map.get("timezone"));
			remarks.put("version", map.get("version"));
			// timezone and version are packed together into remarks; a failure here leaves remarks
			// out without an error.
			measurement.put("remarks", AppUtil.map2text(remarks));
		}
		catch (Exception e) {}
		
		return measurement;
	}
	
	public static String getFolder(String s)
	{
		if (s == null)
			return null;
		
		// Returns the text after the last slash, so "a/b/run1" gives "run1"; with no slash the
		// whole string is returned.
		return s.substring(s.lastIndexOf("/") + 1);
	}
	
	public static String sliceFolder(String s)
	{
		if (!FenvaDorUtil.isNullOrNone(s))
		{
			int counter = 0;
			// Strips every trailing slash, so "run1//" becomes "run1". The loop stops after 10000
			// removals and the result is then empty; null or empty input is returned unchanged.
			while (s.endsWith("/") && counter < 10000)
			{
				s = s.substring(0, s.length() - 1);
				counter++;
			}
			// 末尾の "/" が上限回数に達した場合は空文字とする
			if (counter >= 10000)
				s = "";
		}

		return s;
	}
	
}
