/*
 * A Parcelable record that pairs a main ContentValues map with a separate string-only extras map
 * and a selection flag. Typed put and set calls both write the main map, and get reads it back.
 * The extras map has its own putExtra and getExtra calls. The parcel constructor rebuilds an
 * object by reading the main map, the flag and the extras map in the same order writeToParcel
 * writes them.
 */
package com.fenvador.android.util;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

public class FenvaDorDAO implements Parcelable {

	protected ContentValues contentValues;
	public boolean isSelected = false;
	private ContentValues extraValues;
	
	public FenvaDorDAO() {
		contentValues = new ContentValues();
		extraValues = new ContentValues();
	}
	
	/**
	 * The reads must follow writeToParcel's write order exactly; reordering either side would hand
	 * the flag or extras to the wrong field.
	 */
	protected FenvaDorDAO(Parcel in) {
		this.contentValues = in.readParcelable(ContentValues.class.getClassLoader());
		// The flag travels as a one-element boolean array, so a one-element array has to be
		// supplied to receive it.
		boolean[] tmp = new boolean[1];
		in.readBooleanArray(tmp);
		isSelected = tmp[0];
		this.extraValues = in.readParcelable(ContentValues.class.getClassLoader());
	}

	public void putExtra(String key, String value) {
		extraValues.put(key, value);
	}
	
	public void setExtra(String key, String value) {
		putExtra(key, value);
	}
	
	public String getExtra(String key) {
		// The cast holds because putExtra, the only writer to this map, stores strings; an absent
		// key returns null.
		return (String) extraValues.get(key);
	}
	
	public void put(String key, String value) {
		contentValues.put(key, value);
	}
	
	public void put(String key, long value) {
		contentValues.put(key, value);
	}
	
	public void put(String key, int value) {
		contentValues.put(key, value);
	}

	public void put(String key, boolean value) {
		contentValues.put(key, value);
	}
	
	public void set(String key, String value) {
		put(key, value);
	}
	
	public void set(String key, long value) {
		put(key, value);
	}
	
	public void set(String key, int value) {
		put(key, value);
	}

	public void set(String key, boolean value) {
		put(key, value);
	}
	
	/**
	 * Swaps in the caller's map by reference, so later put calls change that caller-held object;
	 * the extras map is left as is.
	 */
	public void set(ContentValues contentValues) {
		this.contentValues = contentValues;
	}

	public Object get(String key) {
		return contentValues.get(key);
	}

	public ContentValues getContentValues(){
		return contentValues;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(contentValues, flags);
		dest.writeBooleanArray(new boolean[]{isSelected});
		dest.writeParcelable(extraValues, flags);
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public FenvaDorDAO createFromParcel(Parcel in) {
			return new FenvaDorDAO(in);
		}

		public FenvaDorDAO[] newArray(int size) {
			return new FenvaDorDAO[size];
		}
	};
}
