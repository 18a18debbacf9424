/*
 * Holds a string key and display value plus optional text, a selection flag and a free map, and
 * can be parceled and sorted by key. Static helpers build entry lists from string-array resources
 * found by name and convert between entry lists and Parcelable lists. toString returns the value,
 * so adapters that display objects through toString, such as ones behind a Spinner, show the value
 * while the key stays available.
 */
package com.fenvador.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * 説明: key-value ペアを表現するとともにParcelable、Comparableインターフェース
 * を実装することで効率的なリストのハンドリングを提供する。
 * いくつかのリスト関係のユーティリティ機能を提供する。
 * 主にSpinner設定のために利用可能。
 * </pre>
 */

public class KeyValueEntry implements Parcelable, Comparable<KeyValueEntry> {
    public String key = null;
    public String value = null;
    public String optionText = null;
    public boolean isSelected = false;
    /**
     * Not written to the parcel; an unparceled entry always gets a new empty map.
     */
    public Map optionMap = null;

    public String toString() {
        return value;
    }

    /**
     * Equality compares key and value only; optionText, isSelected and optionMap are ignored, and
     * an argument that is not a KeyValueEntry throws ClassCastException.
     */
    public boolean equals(Object entry) throws ClassCastException {
        if(entry == null){
            return false;
        }

        KeyValueEntry e = (KeyValueEntry) entry;

        return (key.equals(e.key) && value.equals(e.value));
    }

    static public KeyValueEntry createKeyValueEntry(String key_, String value_, String optionText_){
        KeyValueEntry kve = new KeyValueEntry(key_, value_);
        kve.optionText = optionText_;
        return kve;
    }

    /**
     * Fields must be read in the order writeToParcel writes them: key, value, optionText, then a
     * one-element boolean array.
     */
    protected KeyValueEntry(Parcel in) {
        super();
        key = in.readString();
        value = in.readString();
        optionText = in.readString();
        boolean[] barray = new boolean[1];
        in.readBooleanArray(barray);
        isSelected = barray[0];
        optionMap = new HashMap();
    }
    public KeyValueEntry(String aKey, String aValue){
        super();
        key = aKey;
        value = aValue;
        optionMap = new HashMap();
    }

    /**
     * The returned list holds the same entry objects, not copies.
     */
    static public ArrayList<Parcelable> getParcelableList(List<KeyValueEntry> kves){
        ArrayList<Parcelable> parcelableArray = new ArrayList<Parcelable>();
        for(int i=0; i < kves.size(); i++){
            parcelableArray.add(kves.get(i));
        }
        return parcelableArray;
    }

    /**
     * Each element is cast, so any element that is not a KeyValueEntry throws ClassCastException.
     */
    static public List<KeyValueEntry> getKeyValueEntryList(List<Parcelable> parcelableArray){
        List<KeyValueEntry> kves = new ArrayList<KeyValueEntry>();
        for(int i=0; i < parcelableArray.size(); i++){
            kves.add((KeyValueEntry)parcelableArray.get(i));
        }
        return kves;
    }

    /**
     * Android 依存
     * Context と 各種リソースの名称を引数として
     * KeyValueEntryのリストを作成する。
     * リソースの名称は以下の枝番を割り当てたものを利用するルール
     * アクティビティ名_key  : KVEのKeyとなる文字列群
     * アクティビティ名_val  : KVEのValueとなる文字列群（表示用）
     * アクティビティ名_opt  : (Optional=xml要素が存在しないことがあるので)
     *   KVEのOptionとなる文字列群
     * このルールにそこに登録されるはずのリソースは登録されている必要がある。
     * @param context
     * @param activityName
     * @return
     * @throws Exception
     */
	static public List<KeyValueEntry> getList (Context context, String activityName) throws Exception {
		// For example, "Main" looks up the arrays "Main_key", "Main_val" and "Main_opt".
		return getList(context, activityName + "_key",
				activityName + "_val",
				activityName + "_opt"
				);
	}
    /**
     * Android 依存
     * Context と 各種リソースの名称を引数として
     * KeyValueEntryのリストを作成する。
     * リソースの名称は以下の枝番を割り当てたものを利用するルール
     * アクティビティ名_key  : KVEのKeyとなる文字列群
     * アクティビティ名_val  : KVEのValueとなる文字列群
     * KeyとValueのリストの長さは同じ必要があり、その順にリソースも登録されている必要がある。
     * @param context
     * @param activityKeyName
     * @param activityValueName
     * @return
     * @throws Exception
     */
	static public List<KeyValueEntry> getList (Context context, String activityKeyName,
			String activityValueName) throws Exception {
		return getList(context, activityKeyName, activityValueName, null);
	}
    /**
     * Android 依存
     * Context と 各種リソースの名称を引数として
     * KeyValueEntryのリストを作成する。
     * リソースの名称は以下の枝番を割り当てたものを利用するルール
     * アクティビティ名_key  : KVEのKeyとなる文字列群
     * アクティビティ名_val  : KVEのValueとなる文字列群（表示用）
     * アクティビティ名_opt  : (Optional) KVEのOptionとなる文字列群
     * Key、Value、Optionのリストの長さは同じ必要があり、その順にリソースも登録されている必要がある。
     * @param context
     * @param keyArrayName
     * @param valueArrayName
     * @param optionArrayName
     * @return
     * @throws Exception
     */
	static public List<KeyValueEntry> getList (Context context, String keyArrayName,
			String valueArrayName, String optionArrayName) throws Exception {
		Resources res = context.getResources();
		int key_id = res.getIdentifier(keyArrayName, "array", context.getPackageName());
		int val_id = res.getIdentifier(valueArrayName, "array", context.getPackageName());
		// getIdentifier returns 0 when no resource has the name; for the option array 0 means it
		// is skipped, while a missing key or value array makes getStringArray throw.
		int opt_id = optionArrayName == null ? 0 : res.getIdentifier(optionArrayName, "array", context.getPackageName());

		String key_ary[] = res.getStringArray(key_id);
		String val_ary[] = res.getStringArray(val_id);
		String opt_ary[] = null;
		if(opt_id != 0){
    		try{
    			opt_ary = res.getStringArray(opt_id);
    		} catch(Exception e){
    			opt_ary = null;
    		}
		}
		List<KeyValueEntry> kves = new ArrayList<KeyValueEntry>();

		KeyValueEntry kv;
		// The key array sets the count. A shorter value array throws
		// ArrayIndexOutOfBoundsException, while a shorter option array only leaves the later
		// entries without text; for example 3 keys and 2 options give the third entry a null
		// optionText.
		for(int i=0; i < key_ary.length; i++){
			kv = new KeyValueEntry(key_ary[i], val_ary[i]);
			if(opt_ary != null && i < opt_ary.length){
				kv.optionText = opt_ary[i];
			}
			kves.add(kv);
		}
		return kves;
	}

    /**
     * Static CREATOR field that the Parcelable mechanism uses to rebuild entries and arrays of
     * them.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public KeyValueEntry createFromParcel(Parcel in) {
            return new KeyValueEntry(in);
        }
        public KeyValueEntry[] newArray(int size) {
            return new KeyValueEntry[size];
        }
    };

    public int describeContents()
    {
        return 0;
    }
    /**
     * isSelected is written as a one-element boolean array to match the read in the Parcel
     * constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(key);
        out.writeString(value);
        out.writeString(optionText);
        boolean[] barray = new boolean[1];
        barray[0] = isSelected;
        out.writeBooleanArray(barray);
    }

    @Override
    public int compareTo(KeyValueEntry arg0) {
        // Orders entries by key using String's lexicographic order; a null key throws.
        return key.compareTo(arg0.key);
    }
}
