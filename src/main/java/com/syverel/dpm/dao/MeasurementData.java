/*
 * Holds one measurement record, whose stored fields are read and written through the base DAO's
 * get and set, plus display fields derived from them. Every constructor except the no-arg one sets
 * the manager, loads the values, and then calls initData. initData splits the tab-separated "tag"
 * field into tagList, separates "date" into a date part and an hh:mm time, and asks the manager
 * for localized date text, a function name for the label and an image resource. Equality goes by
 * measurement_id. The static helpers build and escape the tab-delimited text that the tag field
 * uses.
 */
package com.syverel.dpm.dao;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorDAO;
import com.fenvador.android.util.FenvaDorUtil;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.db.MeasurementDataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 
 * Measurement data class
 * 
 */
public class MeasurementData extends FenvaDorDAO implements Parcelable{

	/**
	 * Above 2, initData logs the raw date.
	 */
	protected int debug=2;
	
	/**
	 * initData and getFunctionName dereference this, so it must be set first; the no-arg
	 * constructor leaves it null until setMeasurementDataManager is called.
	 */
	private MeasurementDataManager manager;

	protected List<String> tagList;
	protected String label=null;
	protected String date;
	protected String dateLocalText;
	protected String time;
	protected String type;
	protected int imageResourceId=0;
	protected long size=-1;
	protected String sizeText="";
	/**
	 * A selection flag held only in this object; it is never written through set, so it is not
	 * part of the stored data.
	 */
	protected boolean isChecked=false;

	public MeasurementData() {
	}

	/**
	 * Reads the base state and then the manager, in the same order that writeToParcel writes them.
	 */
	protected MeasurementData(Parcel parcel) {
		super(parcel);
		manager = parcel.readParcelable(MeasurementDataManager.class.getClassLoader());
		tagList=new ArrayList<String>();
		this.initData();
	}

	public MeasurementData(MeasurementDataManager manager,ContentValues map) {
		super();
		this.manager=manager;
		tagList=new ArrayList<String>();
		set(map);
		this.initData();
	}

	public MeasurementData(MeasurementDataManager manager,Map<String,?> map) {
		super();
		this.manager=manager;
		tagList=new ArrayList<String>();
		set(FenvaDorAndroidUtil.map2cv(map));
		this.initData();
	}

	public void setMeasurementDataManager(MeasurementDataManager manager) {
		this.manager=manager;
	}

	/**
	 * Rebuilds every derived field from the stored values; call it again after changing "type",
	 * "tag" or "date" through set.
	 */
	public void initData(){
		type=(String)get("type");
		if ( tagList == null ) tagList=new ArrayList<String>();
		tagList.clear();
		String tag=(String)get("tag");
		if( tag == null ) tag="";
		tag=tag.trim();
		String tags[]=FenvaDorUtil.getStrings(tag,"\t");
		// Each piece is trimmed and blanks are skipped, so the leading and trailing tabs that
		// setTagList writes produce no empty tags.
		for(int ii=0;ii<tags.length;ii++){
			tag=tags[ii].trim();
			if ( "".equals(tag) ) continue;
			tagList.add(tag);
		}

		date=(String)get("date");
		if( date == null ) date="";
		// The localized text is computed from the full raw value, before the time is split off.
		dateLocalText=manager.getDateLocalText(date);
		time="";
		int ppos=date.indexOf(" ");
		if ( debug > 2 ) Log.v("HOGE", "date="+date+";");
		// If a space is present, the five characters after it become the time, such as "hh:mm".
		// Fewer than five characters there makes substring throw, which yields "--:--". date then
		// keeps only the text before the space.
		if ( ppos != -1 ){
			try{
				time=date.substring(ppos+1,ppos+6);
			}catch(Exception e){
				time="--:--";
			}
			date=date.substring(0,ppos);
		}
		// With no space in the date, time stays "", so the label is a single space followed by the
		// function name.
		label=time+" "+manager.getFunctionName(type);
		this.imageResourceId=manager.getImageResourceId(type);
	}

	public void setSize(long size) {
		this.size=size;
		this.sizeText=AppUtil.getFileSizeText(size);
	}

	public String getSizeText(){
		if ( sizeText == null ) return "";
		return sizeText;
	}

	/**
	 * 
	 * @param str
	 * @return
	 */
	public static String encode(String str){
		// Replaces & and = with tab-wrapped markers so the value can sit inside &- and =-delimited
		// text; decode reverses this.
		String rtn=str;
		rtn=FenvaDorUtil.replace(rtn,"&", "\t#AMP#\t");
		rtn=FenvaDorUtil.replace(rtn,"=", "\t#EQUAP#\t");
		return rtn;
	}
	/**
	 * 
	 * @param str
	 * @return
	 */
	public static String decode(String str){
		String rtn=str;
		// Every marker contains a tab, so a string without tabs is returned unchanged.
		if (rtn.contains("\t") ){
			rtn=FenvaDorUtil.replace(rtn,"\t#AMP#\t","&");
			rtn=FenvaDorUtil.replace(rtn,"\t#EQUAP#\t","=");
		}
		return rtn;
	}


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Must follow the base state, matching the read order in the parcel constructor.
		dest.writeParcelable(manager, flags);
	}

	public String getType(){
		return type;
	}

	public boolean hasTag(){
		if( tagList.size() > 0 ) return true;
		return false;
	}

	public List<String> getTagList() {
		return tagList;
	}

	/**
	 * Stores a leading tab and a tab after each entry, so ["a","b"] becomes "\ta\tb\t" and an
	 * empty list becomes "\t". tagList receives copies of the entries, not the passed list itself.
	 */
	public void setTagList(List<String> list) {
		StringBuilder buf=new StringBuilder();
		buf.append("\t");
		for(int ii=0;ii<list.size();ii++){
			buf.append(list.get(ii));
			buf.append("\t");
		}

		set("tag", buf.toString());
		tagList.clear();
		tagList.addAll(list);
	}

	public void setChecked(boolean mode) {
		isChecked=mode;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public String getFunctionName(){
		return manager.getFunctionName(type);
	}

	public String getLabel(){
		return label;
	}

	public String getTitle(){
		return (String)get("title");
	}

	public int getImageResourceId(){
		return imageResourceId;
	}

	/**
	 * @param raw true returns the stored date as is, false only the date part
	 * @return
	 */
	public String getDate(boolean raw){
		if(raw) {
			return (String) get("date");
		}else{
			return date;
		}
	}

	public String getDateLocalText(){return dateLocalText;}

	public String getMeasurementId(){
		return (String)get("measurement_id");
	}

	/**
	 * After clearing, equals compares "" values, so two cleared records count as equal.
	 */
	public void clearMeasurementId(){
		set("measurement_id","");
	}

	public Map getHeaderMap(){
		return MeasurementDataManager.getHeaderMap(this);
	}

	/**
	 * 
	 * @param list
	 * @return
	 */
	public static String a2s(List list){
		StringBuilder buf=new StringBuilder();
		if ( list == null || list.size() ==0 ){
			return buf.toString();
		}
		buf.append("\t");
		for(int ii=0;ii<list.size();ii++){
			if ( list.get(ii) ==null ) continue;
			buf.append(String.valueOf(list.get(ii)));
			buf.append("\t");
		}
		return buf.toString();
	}
	/**
	 * 
	 * @param array
	 * @return
	 */
	public static String a2s(String[] array){
		StringBuilder buf=new StringBuilder();
		if ( array == null || array.length ==0 ){
			return buf.toString();
		}
		buf.append("\t");
		for(int ii=0;ii<array.length;ii++){
			if ( array[ii] ==null ) continue;
			buf.append(array[ii]);
			buf.append("\t");
		}
		return buf.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if ( !(obj instanceof MeasurementData) ) return false;
		MeasurementData data=(MeasurementData) obj;
		Object id=get("measurement_id");
		// Without an id, only the same instance is equal; otherwise the two measurement_id values
		// are compared.
		if ( id == null ) return obj == this;
		return id.equals(
				data.get("measurement_id"));
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator(){
		@Override
		public MeasurementData createFromParcel(Parcel parcel) {
			return new MeasurementData(parcel);
		}
		@Override
		public MeasurementData[] newArray(int size) {
			return new MeasurementData[size];
		}
	};
}
