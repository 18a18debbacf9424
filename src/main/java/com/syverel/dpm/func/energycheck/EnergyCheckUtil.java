/*
 * Helpers for an energy-check measurement, which share state through a MeasurementData's "folder"
 * key and its keys prefixed "energycheck_". createStepHash builds four chained SHA-1 values for
 * one step. saveData expects each step's result under "stephash" in that step's optionMap, chains
 * the last value of each into a "listhash", and writes it with the fixed fields and step maps to
 * energycheck.json in the measurement's folder. isValid accepts a measurement only in "report"
 * mode, only when it has a map picture, and only when every step from getStepList has a measure
 * time. The remaining methods supply step titles, reset the map image and open the image viewer.
 */
package com.syverel.dpm.func.energycheck;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;

import com.fenvador.android.util.FenvaDorSecurityUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class EnergyCheckUtil {
	/**
	 * Verbose "HOGE" logging runs only when this is above 2; a static int starts at 0.
	 */
	private static int debug ;

	public static final int LOCATION_TIME_OUT_TIME = 2000 ; // 位置情報タイムアウト時間
	public static final int INTEGRATION_AUTO_PICTURE_SECOND = 3 ; // 積算値の自動撮影の秒数

	public static final int MIN_TAP_COUNT = 5 ; // 必要な画面タップ数
	public static final int MAX_IMAGE_WIDTH = -980 ; // 撮影してデータ保存する画像の最大幅
	public static final int MAX_IMAGE_HEIGHT = -980 ; // 撮影してデータ保存する画像の最大高

	/**
	 * Each key is read from the data under the "energycheck_" prefix but written to the JSON
	 * without it.
	 */
	public static final String[] DATA_KEYS = {"model", "serial", "instrument", "listhash", "mappicture", "maphash", "maptime"} ; // データ保存するキー一覧

	// カメラの準備ができた事を伝えるタスクモード
	public static final String TASK_MODE_CAMERA_IS_READY = "EnergyCheckUtil.TASK_MODE_CAMERA_IS_READY" ;

	/**
	 * データを保存する
	 */
	public static synchronized boolean saveData ( Context context, MeasurementData data, List<KeyValueEntry> steplist, String extrastr ) {

		try {

			// フォルダのGUIDがまだ設定されていない場合は生成しておく
			String folder = (String)data.get( "folder" ) ;
			// A new GUID is written back into data, so later saves and clearMapImage resolve the
			// same folder.
			if ( FenvaDorUtil.isNullOrNone( folder ) ) {
				folder = UUID.randomUUID().toString() ;
				data.put( "folder", folder ) ;
			}

			// データ情報保存用のJSONマップデータを用意する
			Map jsonmap = new HashMap();

			// 固定値の情報を記録
			for ( int i = 0 ; i < DATA_KEYS.length ; i ++ ) {
				jsonmap.put( DATA_KEYS[ i ], data.get( "energycheck_" + DATA_KEYS[ i ] ) );
			}

			// 各ステップのデータを記録
			for ( int i = 0 ; i < steplist.size() ; i ++ ) {
				KeyValueEntry entry = steplist.get( i ) ;
				// Step keys are 1-based, so the first entry is stored as "step1".
				jsonmap.put( "step" + ( i + 1 ), entry.optionMap );
			}

			// listhashを計算する
			// HASH( stephash1 "#" stephash2 "#" stephash3 "#" stephash4 "@" extrastr )
			StringBuilder sb = new StringBuilder();
			// Exactly four slots are always joined, whatever the list size, so the separators stay
			// fixed. A missing step, or a stephash without four entries, leaves its slot empty:
			// with final hashes A and B for two steps and extrastr X, the input is "A#B##@X".
			for ( int i = 0 ; i < 4 ; i ++ ) {
				if ( i != 0 ) sb.append( "#" ) ;
				String[] entry = null ;
				if ( i < steplist.size() ) {
					KeyValueEntry e = steplist.get( i ) ;
					// stephash may arrive as a List or as a String[]. Index 3 is the combined hash
					// that createStepHash produces.
					if ( e.optionMap.get( "stephash" ) instanceof List ) {
						entry = FenvaDorUtil.a2s( ( ( List ) e.optionMap.get( "stephash" ) ) );
					} else if ( e.optionMap.get( "stephash" ) instanceof String[] ) {
						entry = ( String[] ) e.optionMap.get( "stephash" ) ;
					}
				}

				if ( entry != null && entry.length == 4 ) sb.append( entry[ 3 ] );
			}
			sb.append( "@" ).append( extrastr ) ;
			if ( debug > 2 ) Log.v( "HOGE", "listhash.org : " + sb.toString() ) ;
			String listhash = FenvaDorSecurityUtil.sha1sum( sb.toString() ) ;
			if ( debug > 2 ) Log.v( "HOGE", "listhash.sha : " + listhash ) ;
			data.put( "energycheck_listhash", listhash ) ;
			// This replaces the stale listhash that the DATA_KEYS loop copied from data.
			jsonmap.put( "listhash", listhash ) ;

			// データ保存先を示すファイルオブジェクトを作り、jsonデータを保存する
			File jsonFile = new File( AppUtil.getDataSavePath( context, folder ), "energycheck.json" ) ;
			// Returns the write result. Any exception, such as a null steplist, is caught and
			// yields false.
			return FenvaDorUtil.writeFile( jsonFile, AppUtil.map2json2text( jsonmap ).getBytes( "UTF-8" ) ) ;

		} catch ( Exception e ) {
			e.printStackTrace();
		}

		return false ;
	}

	/**
	 * 有効なデータかどうかを判断する
	 */
	public static boolean isValid ( Context context,  String mode, MeasurementData mdao ) {

		if ( debug > 2 ) Log.v( "HOGE", "isValid(" + mode + ", " + mdao + ")" ) ;

		// report の場合
		if ( "report".equals( mode) ) {
			// 地図画像が必須
			String mappicture = ( String ) mdao.get( "energycheck_mappicture" ) ;
			if ( debug > 2 ) Log.v( "HOGE", "mappicture : " + mappicture ) ;
			// Null means the value has not been loaded yet. The empty string is cached on a miss
			// or failure, so the JSON is read at most once.
			if (  mappicture == null ) {
				// DAO側で取得しない場合は、json から直接調べる
				try {
					String jsonstr = new String( FenvaDorUtil.getFileByteArray( AppUtil.getDataContentFile( context, mdao, "*.json" ) ), "UTF-8"  ) ;
					Map jsonmap = AppUtil.json2map( new JSONObject( jsonstr ) ) ;
					mappicture = ( String ) jsonmap.get( "mappicture" ) ;
					mappicture = ( mappicture == null ) ? "" : mappicture ;
					mdao.put( "energycheck_mappicture", mappicture ) ;
				} catch ( Exception e ) {
					mdao.put( "energycheck_mappicture", "" ) ;
				}
			}
			if ( debug > 2 ) Log.v( "HOGE", "mappicture : " + mappicture ) ;

			// On the failure path the local value is still null, so the data is rejected here.
			if ( FenvaDorUtil.isNullOrNone( mappicture ) ) return false ;

			// 計測時刻が未設定のステップがある場合は無効データ
			List<KeyValueEntry> steplist = getStepList( context, mdao, true ) ;
			for ( int i = 0 ; i < steplist.size() ; i ++ ) {
				KeyValueEntry kve = steplist.get( i ) ;
				String measurestr = ( String ) kve.optionMap.get( "measuretime" ) ;
				if ( debug > 2 ) Log.v( "HOGE", kve + " : measuretime : " + measurestr ) ;
				if ( FenvaDorUtil.isNullOrNone( measurestr ) ) {
					return false ;
				}
			}

			return true;
		}

		// Every mode other than "report" is treated as invalid.
		return false;
	}

	/**
	 * ステップの一覧を返す
	 */
	public static List<KeyValueEntry> getStepList ( Context context, MeasurementData mdao, boolean filldefault ) {
		List<KeyValueEntry> steplist = AppUtil.getDataList( context, mdao ) ;

		// The replacement happens only when filldefault is true. Otherwise the caller may get null
		// or a list whose length is not four. For example, three stored steps with filldefault
		// true are discarded for four fresh entries.
		if ( ( steplist == null || steplist.size() != 4 ) && filldefault ) {
			// ステップのリストが4件揃っていなければ既定の4ステップで置き換える
			steplist = new ArrayList<KeyValueEntry>() ;
			steplist.add( new KeyValueEntry( "1", "1" ) ) ;
			steplist.add( new KeyValueEntry( "2", "2" ) ) ;
			steplist.add( new KeyValueEntry( "3", "3" ) ) ;
			steplist.add( new KeyValueEntry( "4", "4" ) ) ;
		}

		return steplist ;
	}

	/**
	 * ステップごとのhash値を作成して返す
	 */
	public static List createStepHash ( String extrastr, Map stepmap, File pictureFile ) {

		// Slot 0 hashes the channel-1 value and the measure time, slot 1 the picture and picture
		// time, slot 2 the GPS fields, and slot 3 the first three slots together. Each input is
		// salted with "@" plus extrastr.
		String[] array = new String[ 4 ] ;
		Arrays.fill( array, "" ) ;

		try {
			Map ch1map = ( Map ) stepmap.get( "ch1" ) ;
			// A missing ch1 map makes expvalue contribute an empty string instead of failing.
			if ( ch1map == null ) ch1map = new HashMap() ;

			StringBuilder sb = new StringBuilder() ;

			sb.append( FenvaDorUtil.replaceIfTxt( ( String ) ch1map.get( "expvalue" ), null, "" ) ) ;
			sb.append( "#" ).append( FenvaDorUtil.replaceIfTxt( ( String ) stepmap.get( "measuretime" ), null, "" ) ) ;
			sb.append( "@" ).append( extrastr ) ;
			array[ 0 ] = FenvaDorSecurityUtil.sha1sum( sb.toString() ) ;
			sb.setLength( 0 );

			sb.append( FenvaDorSecurityUtil.sha1sum( pictureFile ) ) ;
			sb.append( "#" ).append( FenvaDorUtil.replaceIfTxt( ( String ) stepmap.get( "pictime" ), null, "" ) ) ;
			sb.append( "@" ).append( extrastr ) ;
			array[ 1 ] = FenvaDorSecurityUtil.sha1sum( sb.toString() ) ;

			String[] gpsarray = null ;
			if ( stepmap.get( "gps" ) instanceof List ) {
				gpsarray = FenvaDorUtil.a2s( ( ( List ) stepmap.get( "gps" ) ) ) ;
			} else if ( stepmap.get( "gps" ) instanceof String[] ) {
				gpsarray = ( String[] ) stepmap.get( "gps" ) ;
			}

			// GPS arrays shorter than 11 leave slot 2 empty, but slot 3 is still computed over it.
			if ( gpsarray != null && gpsarray.length >= 11 ) {
				sb.setLength( 0 );
				sb.append( FenvaDorUtil.replaceIfTxt( gpsarray[ 0 ], null, "" ) ) ;
				sb.append( "#" ).append( FenvaDorUtil.replaceIfTxt( gpsarray[ 1 ], null, "" ) ) ;
				sb.append( "#" ).append( FenvaDorUtil.replaceIfTxt( gpsarray[ 4 ], null, "" ) ) ;
				sb.append( "@" ).append( extrastr ) ;
				array[ 2 ] = FenvaDorSecurityUtil.sha1sum( sb.toString() );
			}

			sb.setLength( 0 );
			sb.append( array[ 0 ] )
				.append( "#" ).append( array[ 1 ] )
				.append( "#" ).append( array[ 2 ] )
				.append( "@" ).append( extrastr ) ;
			array[ 3 ] = FenvaDorSecurityUtil.sha1sum( sb.toString() );

		} catch ( Exception e ) {
			// Any failure clears all four slots, so a partly computed set is never returned.
			Arrays.fill( array, "" );
		}

		return FenvaDorUtil.s2a( array ) ;
	}

	/**
	 * 指定のステップのタイトルを返す
	 */
	public static String getStepTitle ( Context context, int stepcount, boolean displaynum ) {

		String title = "" ;
		switch ( stepcount ) {
			case 1:
				title = context.getResources().getString( R.string.function_energycheck_step1_title ) ; break ;
			case 2:
				title = context.getResources().getString( R.string.function_energycheck_step2_title ) ; break ;
			case 3:
				title = context.getResources().getString( R.string.function_energycheck_step3_title ) ; break ;
			case 4:
				title = context.getResources().getString( R.string.function_energycheck_step4_title ) ; break ;
			default:
		}

		// A step outside 1 to 4 gets an empty title, so 5 with displaynum gives "5:".
		return ( displaynum ) ? stepcount + ":" + title : title ;
	}

	/**
	 * mappic.jpg ファイルを消去する（ファイルが存在しない場合は false になる）
	 */
	public static boolean clearMapImage ( Context context, MeasurementData mdao ) {
		String guid = ( String ) mdao.get( "folder" ) ;
		File savef = new File( AppUtil.getDataSavePath( context, guid ) ) ;
		File mappic = new File( savef, "mappic.jpg" ) ;

		// The map fields are cleared even when the file is absent, so callers see no map either
		// way.
		mdao.put( "energycheck_maptime", "" ) ;
		mdao.put( "energycheck_mappicture", "" ) ;
		mdao.put( "energycheck_maphash", "" ) ;

		// Returns false both when there was no file and when deletion fails.
		return ( mappic.exists() ) ? mappic.delete() : false ;
	}


	/**
	 * 画像ビューアーを起動する
	 */
	public static void startImageViewerActivity ( Activity activity, MeasurementData mdao, String extrastr, ActivityResultLauncher<Intent> activityResultLauncher, boolean fromleft ) {
		Intent intent = new Intent( activity.getApplicationContext(), EnergyCheckImageViewerActivity.class ) ;
		intent.putExtra( "EXTRA_MEASUREMENT", mdao ) ;
		intent.putExtra( "EXTRA_REFERRER", extrastr ) ;
		// Without a launcher the viewer's result cannot reach the caller.
		if ( activityResultLauncher == null ) {
			activity.startActivity( intent ) ;
		} else {
			activityResultLauncher.launch( intent );
		}

		// The slide direction follows the side the user navigated from.
		if ( fromleft ) {
			activity.overridePendingTransition( R.anim.in_from_left, R.anim.out_to_right ) ;
		} else {
			activity.overridePendingTransition( R.anim.in_from_right, R.anim.out_to_left ) ;
		}
	}
}
