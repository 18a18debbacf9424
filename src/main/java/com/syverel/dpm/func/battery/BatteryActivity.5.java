package com.syverel.dpm.func.battery;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.anim.AnimationHelper;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.wefika.flowlayout.FlowLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Battery measurement screen: receives device text, shows the latest values, stores records and
 * drives the spoken profile guide.
 */
public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor {

	protected TextToSpeech mTextToSpeech = null;
	private int debug = 3;
	protected KeyValueEntry deviceEntry = null;
	private String deviceManagementKey = null;
	protected boolean isFormerModel = true;
	protected int viewStatus = 0;
	protected ViewSwitcher batteryViewSwitcher = null;
	protected View batteryGuideActionLinearLayout = null;
	protected View batteryActionLinearLayout = null;
	private String unitName = null;
	protected TextView memoryNameTextView = null;
	protected ImageView deviceSignalStrengthImageView = null;
	protected ImageView deviceBatteryStrengthImageView = null;
	protected FlowLayout deviceSegmentFlowLayout = null;
	protected View dataLinearLayout1 = null;
	protected TextView dataValueTextView1 = null;
	protected TextView dataValueTextView2 = null;
	protected TextView dataValueTextView3 = null;
	protected TextView dataValueTextView4 = null;
	protected TextView dataValueTextView5 = null;
	protected TextView dataUnitTextView1 = null;
	protected TextView dataUnitTextView2 = null;
	protected TextView dataUnitTextView3 = null;
	protected TextView dataUnitTextView4 = null;
	protected TextView dataUnitTextView5 = null;
	protected TextView batteryNextBatteryNumberTextView = null;
	protected TextView batteryNextMemoryNumberTextView = null;
	protected TextView batteryNextMemoryUnitTextView = null;
	protected TextView batteryProfileBatteryNumberStartTextView = null;
	protected TextView batteryProfileBatteryNumberEndTextView = null;
	protected TextView batteryProfileMemoryNumberStartTextView = null;
	protected TextView batteryProfileMemoryNumberEndTextView = null;
	private String lastAddData = null;
	
	/**
	 * Writes the memory, fixed colors and all records with their comments to
	 * <folder>/<dataType>.json as UTF-8; any exception yields false.
	 */
	@Override
	public boolean saveData() {
		
		String name = createMeasureData();
		if (2 < debug) {
			Log.v("HOGE", "measurementId=" + name);
		}
		
		try {
			Map<String, Object> root = new HashMap<String, Object>();
			
			root.put("memory", measurementData.get("additional"));
			
			Map<String, Object> colorMap = new HashMap<String, Object>();
			// Colors are RRGGBB hex text.
			colorMap.put("color_r", "649664");
			colorMap.put("color_v", "646496");
			colorMap.put("color_t", "966464");
			colorMap.put("color_r_w", "FFFF00");
			colorMap.put("color_r_f", "FF0000");
			colorMap.put("color_v_w", "FFFF00");
			root.put("color", colorMap);
			
			int size = dataList.size();
			// This local list shadows the field; the size above and the loop below read the field
			// explicitly, while results go into the local copy.
			List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < size; i++) {
				KeyValueEntry entry = this.dataList.get(i);
				
				Map<String, Object> map = AppUtil.text2map(entry.optionText);
				map.put("comment", entry.optionMap.get("comment"));
				dataList.add(map);
			}
			root.put("data", dataList);
			
			return FenvaDorUtil.writeFile(new File(AppUtil.getDataSavePath(getApplicationContext(), (String)measurementData.get("folder")), dataType + ".json"), AppUtil.map2json2text(root).getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@SuppressWarnings("deprecation")
	protected void speechGuide(List<String> speechList, boolean isEnd) {
		
		if (2 < debug) {
			Log.v("HOGE", "mTextToSpeech=" + mTextToSpeech + " : " + isEnd);
		}
		
		// TTSエンジンの準備ができているか？
		if (mTextToSpeech == null) {
			if (isEnd)
				finishGuide();	// 読み上げ終了
			return;
		}
		// 読み上げを停止
		if (mTextToSpeech.isSpeaking()) {
			mTextToSpeech.stop();
		}
		
		int size = speechList.size();
		for (int i = 0; i < size; i++) {
			
			String utteranceId = null;
			// 最後にパラメータを設定する(途中で完了判定が呼ばれるのを防ぐため)
			if (isEnd && i == size - 1)
				utteranceId = "TASK_COMPLETED";
			
			// The first phrase flushes anything still queued, and later phrases queue behind it.
			if (i == 0)
				mTextToSpeech.speak(speechList.get(i), TextToSpeech.QUEUE_FLUSH, null, utteranceId);
			else
				mTextToSpeech.speak(speechList.get(i), TextToSpeech.QUEUE_ADD, null, utteranceId);
		}
	}
	
	/**
	 * データを追加する
	 */
	protected void addData(Map receiveDataMap) throws Exception {
		
		if (deviceEntry == null)
			return;
		// instanceof is false for null too, so a missing key also returns here.
		if (receiveDataMap.get(deviceManagementKey) instanceof KeyValueEntry == false)
			return;

		KeyValueEntry result = (KeyValueEntry)receiveDataMap.get(deviceManagementKey);
		if (result == null)
			return;
		
		// Data is ignored while viewStatus is 0.
		if (viewStatus == 0)
			return;
		
		String data = result.optionText;
		
		Log.v("HOGE", "add data : result = " + data);
		// データが設定されていない時
		if (data == null)
			return;
		
		// すでに追加済みのデータ
		if (data.equals(lastAddData)) {
			// The toast appears only when debug exceeds 3 and the repeated payload has more than
			// two line breaks.
			if (3 < debug) {
				int count = FenvaDorUtil.getCharCount(lastAddData, '\n');
				if (2 < count) {
					FenvaDorAndroidUtil.showToast(this, "add data : is already added\n" + data);
				}
			}
			Log.v("HOGE", "add data : is already added");
			return;
		}
		// Recorded before parsing, so a payload that is rejected further down is still treated as
		// already added when it arrives again.
		lastAddData = data;
		
		int insertCount = 0;
		String[] data2 = FenvaDorUtil.getStrings(data, "\r\n");
		List<String> speechList = new ArrayList<String>();
		boolean isEnd = false;
		for (int i = 0; i < data2.length; i += 2) {
			
			// データがダミーの時
			if (FenvaDorUtil.isNullOrNone(data2[i]))
				continue;
			// データ切れ
			if (i + 1 >= data2.length)
				continue;
			
			// ---------------------
			// データ解析
			// ---------------------
			speechList.clear();
			List<String[]> resultList = AppUtil.parseMeasurementText(data2[i], data2[i + 1]);
			if (2 < debug) {
				Log.v("HOGE", "add data(" + i + "/" + data2.length + ") : resultList = " + resultList);
			}
			
			// ヘッダ
			String[] headerData = resultList.remove(0);
			
			// 各データ
			String[] resistanceData = new String[2];
			String[] voltageData = new String[2];
			String[] temperatureData = new String[2];
			String[] memoryData = new String[2];
			String[] batteryData = new String[2];
			
			// The channel count decides which channels are read; unread channels keep two null
			// entries, which are passed to the text views as they are.
			int chennelCount = FenvaDorUtil.s2i(headerData[0], 0);
			if (0 < chennelCount)
				resistanceData = getDataValue(resultList.get(0), "resistance");
			if (1 < chennelCount)
				voltageData = getDataValue(resultList.get(1), "voltage");
			if (2 < chennelCount)
				temperatureData = getDataValue(resultList.get(2), "temperature");
			if (3 < chennelCount)
				memoryData = getDataValue(resultList.get(3), "memory");
			// On newer models the battery number always comes from the last parsed entry.
			if (isFormerModel == false)
				batteryData = getDataValue(resultList.get(resultList.size() - 1), "battery_no");
			
			if (2 < debug) {
				Log.v("HOGE", "add data : chennelCount = " + chennelCount + " : " + memoryData[0]);
			}
			
			// -----------------------
			// メモリが変更されていないか確認
			// -----------------------
			// 単位を取得
			String oldUnitName = (String)measurementData.get("memory");
			unitName = memoryData[0];
			if (unitName == null) {
				unitName = "";
			} else {
				// Only the part before the first dot is kept, so "A.12" becomes "A".
				int pos = unitName.indexOf(".");
				if (pos != -1) {
					unitName = unitName.substring(0, pos);
				}
			}
			if (2 < debug) {
				Log.v("HOGE", "add data : memory = " + unitName);
			}
			
			// データが保存済みでかつ単位が異なる時
			if (dataList.size() != 0 && FenvaDorUtil.isNullOrNone(oldUnitName) == false) {
				if (oldUnitName.equals(unitName) == false) {
					
					stopMeasurement("memory");
					return;
				}
			}
			
			// -----------------------
			// 表示用データの編集
			// -----------------------
			// デバイス情報を設定
			String rfStrength = (String)deviceEntry.optionMap.get("rf_strength");
			deviceSignalStrengthImageView.setImageResource(AppUtil.getSignalStrengthResourceId(rfStrength));
			deviceBatteryStrengthImageView.setImageResource(AppUtil.getBatteryStrengthResourceId(headerData[2]));
			
			// デバイスセグメントを表示
			deviceManager.setDeviceSegment(deviceSegmentFlowLayout, (String)deviceEntry.optionMap.get("model"), headerData[1], headerData[3]);
			if (2 < debug) {
				Log.v("HOGE", "add data : rf_strength = " + rfStrength);
			}
			
			measurementData.put("memory", unitName);
			
			memoryNameTextView.setText(getResources().getString(R.string.common_memory) + " " + unitName);	// メモリタイトル
			
			// 背景を変更
			int bgColor = deviceManager.getBackgroundColor(FenvaDorUtil.s2i(headerData[3], 0));	// 背景色を変更
			dataLinearLayout1.setBackgroundColor(bgColor);									// 背景色1
			
			dataValueTextView1.setText(resistanceData[0]);	// 抵抗
			dataValueTextView2.setText(voltageData[0]);		// 電圧
			dataValueTextView3.setText(temperatureData[0]);	// 温度
			dataValueTextView4.setText(memoryData[0]);		// メモリ番号
			if (isFormerModel == false)
				dataValueTextView5.setText(batteryData[0]);	// 電池番号
			
			dataUnitTextView1.setText(resistanceData[1]);	// 単位
			dataUnitTextView2.setText(voltageData[1]);		// 単位
			dataUnitTextView3.setText(temperatureData[1]);	// 単位
			dataUnitTextView4.setText(memoryData[1]);		// 単位
			if (isFormerModel == false)
				dataUnitTextView5.setText(batteryData[1]);	// 単位
			
			// -----------------------
			// データリストに追加
			// -----------------------
			// 測定日
			String date;
			// 時刻
			String time;
			// 偏極抵抗レンジ
			String rRange;
			// 偏極抵抗
			String resistance;
			// 電圧レンジ
			String vRange;
			// 電圧
			String voltage;
			// 温度
			String temperature;
			// ランクJUDGE
			String cJudge;
			// ランクの抵抗W [mΩ]
			String cResistanceW;
			// ランクの抵抗F [mΩ]
			String cResistanceF;
			// ランクの電圧W [mV]
			String cVoltageW;
			// 記録番号
			Integer dNum;
			// 周波数
			int freqShift;
			// 温度単位
			int temperatureUnit;
			// 測定方式
			boolean cvMethod;
			
			// 連続記録 or 自動保存時
			boolean isProfile;
			// 位置ファイルNo
			int profNum;
			// 位置情報
			String locationInfo;
			// デバイス情報
			String deviceInfo;
			// 電池番号
			int batteryNum;
				
			// 連続記録時
			if (isProfile = chennelCount >= 11) {
				date = ((String[])resultList.get(4))[0];
				time = ((String[])resultList.get(5))[0];
				rRange = ((String[])resultList.get(0))[6];
				// OVER readings stay as text; other values are combined with their unit through
				// getExponent.
				resistance = ((String[])resultList.get(0))[0]; if (resistance == null) resistance = "";						// OVER対応
				if (resistance.contains("OVER") == false) resistance = AppUtil.getExponent(resistance, ((String[])resultList.get(0))[1]);
				vRange = ((String[])resultList.get(1))[6];
				voltage = ((String[])resultList.get(1))[0]; if (voltage == null) voltage = "";									// OVER対応
				if (voltage.contains("OVER") == false) voltage = AppUtil.getExponent(voltage, ((String[])resultList.get(1))[1]);
				temperature = ((String[])resultList.get(2))[0];
				cJudge = ((String[])resultList.get(6))[0];
				cResistanceW = AppUtil.getExponent(((String[])resultList.get(7))[0], ((String[])resultList.get(7))[1]);
				cResistanceF = AppUtil.getExponent(((String[])resultList.get(8))[0], ((String[])resultList.get(8))[1]);
				cVoltageW = AppUtil.getExponent(((String[])resultList.get(9))[0], ((String[])resultList.get(9))[1]);
				cvMethod = "1".equals(((String[])resultList.get(9))[6]);
				
				try {
					// Drops the first two characters, then at most one leading zero, so "AB07"
					// gives 7; any parse failure returns from addData and abandons the remaining
					// pairs.
					dNum = Integer.parseInt(((String[])resultList.get(3))[0].substring(2).replaceAll("^[0]", ""));
				} catch (Exception e) {
					return;
				}
				
				// OFF, +50, -50
				if ("OFF".equals(((String[])resultList.get(10))[0]) == false)
					if ("+50".equals(((String[])resultList.get(10))[0]) == true)
						freqShift = 1;
					else if ("-50".equals(((String[])resultList.get(10))[0]) == true)
						freqShift = 2;
					else
						freqShift = 0;
				else
					freqShift = 0;
				
				// Celsius is matched in three spellings; unknown units also fall back to 0.
				if ("℃".equals(((String[])resultList.get(2))[2]) || "゜C".equals(((String[])resultList.get(2))[2]) || "°C".equals(((String[])resultList.get(2))[2]))
					temperatureUnit = 0;
				else if ("℉".equals(((String[])resultList.get(2))[2]) || "゜F".equals(((String[])resultList.get(2))[2]) || "°F".equals(((String[])resultList.get(2))[2]))
					temperatureUnit = 1;
				else
					temperatureUnit = 0;
				
				// 位置ファイルNo
				KeyValueEntry batteryActionLinearLayoutTag = (KeyValueEntry)batteryActionLinearLayout.getTag();
				if (batteryActionLinearLayoutTag != null) {
					profNum = FenvaDorUtil.s2i((String)batteryActionLinearLayoutTag.optionMap.get("prof_num"), 0);
					locationInfo = FenvaDorUtil.replaceIfTxt((String)batteryActionLinearLayoutTag.optionMap.get("location_info"), null, "");
					// position_info is used only when location_info is absent or null.
					if (batteryActionLinearLayoutTag.optionMap.get("location_info") == null) {
						locationInfo = FenvaDorUtil.replaceIfTxt((String)batteryActionLinearLayoutTag.optionMap.get("position_info"), null, ""); // location_infoが無い時はposition_infoを使用
					}
					deviceInfo = FenvaDorUtil.replaceIfTxt((String)batteryActionLinearLayoutTag.optionMap.get("device_info"), null, ""); 
					
					// 電池番号(PROFILE最終行のデータ) ※Profileの最終行には、profileの終了を通知するのに使う特殊データが含まれる
					String[] profileResultData = (String[])resultList.get(resultList.size() - 1);
					int dataEndPos = profileResultData[6].indexOf(".");
					int nextMemoryNumberPos = profileResultData[6].indexOf(":");
					batteryNum = FenvaDorUtil.s2i(profileResultData[0], 0);
					speechList.add(getString(R.string.function_battery_guide_speech_battery_no, String.valueOf(batteryNum)));
					
					// ランク判定
					if ("PASS".equals(cJudge)) {
						speechList.add(getString(R.string.function_battery_guide_speech_pass));
					} else if ("WARNING".equals(cJudge)) {
						speechList.add(getString(R.string.function_battery_guide_speech_warning));
					} else if ("FAIL".equals(cJudge)) {
						speechList.add(getString(R.string.function_battery_guide_speech_fail));
					}
					
					// 終了
					if (dataEndPos == -1) {
						batteryGuideActionLinearLayout.setEnabled(false);
						FenvaDorAndroidUtil.showToast(this, getString(R.string.function_battery_guide_end_message));
						speechList.add(getString(R.string.function_battery_guide_speech_end_guide));
						isEnd = true;
						
					// 次あり
					} else {
						// 次のMEMORY番号を取得
						int memoryNum = FenvaDorUtil.s2i(profileResultData[6].substring(dataEndPos + 1, nextMemoryNumberPos), 0);
						// An unparsable next memory number yields 0 and the record is not stored.
						if (memoryNum == 0)
							return;
						
						// MEMORYの単位を設定
						batteryNextMemoryUnitTextView.setText(profileResultData[6].substring(0, dataEndPos + 1));
						
						// 次のMEMORY番号を設定
						batteryNextMemoryNumberTextView.setText(String.valueOf(memoryNum));
						
						// 次の電池番号を設定
						batteryNextBatteryNumberTextView.setText(String.valueOf(FenvaDorUtil.s2i(profileResultData[6].substring(nextMemoryNumberPos + 1), 0)));
						
						// 電池番号開始
						int oldBatteryStartNum = (Integer)batteryProfileBatteryNumberStartTextView.getTag(); // 現状の開始
						// 電池番号現在
						batteryProfileBatteryNumberEndTextView.setText(String.valueOf(batteryNum));
						// MEMORY番号開始
						int oldMemoryStartNum = (Integer)batteryProfileMemoryNumberStartTextView.getTag(); // 現状の開始
						// MEMORY番号現在
						batteryProfileMemoryNumberEndTextView.setText(String.valueOf(oldMemoryStartNum + batteryNum - oldBatteryStartNum));
						
						speechList.add(getString(R.string.function_battery_guide_speech_next_battery_no, batteryNextBatteryNumberTextView.getText()));
						
						// MEMORYが逆転している時
						boolean removedItem = false;
						// Drops every stored record whose numeric key is at or above the next
						// memory number; idx is stepped back so the element shifted into the freed
						// slot is still checked.
						for (int idx = 0; idx < dataList.size(); idx++) {
							int num = Integer.parseInt(dataList.get(idx).key);
							if (2 < debug) {
								Log.v("HOGE", "remove dataList : " + num + " >= " + memoryNum + " : " + (num >= memoryNum));
							}
							if (num >= memoryNum) {
								dataList.remove(idx);
								idx--;
								
								// Removing the start record also clears the current battery and
								// memory labels.
								if (num == oldMemoryStartNum) {
									batteryProfileBatteryNumberEndTextView.setText("");
									batteryProfileMemoryNumberEndTextView.setText("");
								}
								removedItem = true;
							}
						}
						// After a removal, the guide is spoken without ending it and the current
						// record is not stored.
						if (removedItem) {
							speechGuide(speechList, false);
							FenvaDorAndroidUtil.showToast(this, getString(R.string.function_battery_guide_remove_message));
							return;
						}
					}
				} else {
					deviceInfo = "";
					locationInfo = "";
					isProfile = false;
					batteryNum = 0;
					profNum = 0;
				}
			} else {
				// The first 10 characters are taken as the date and everything from index 11 as
				// the time, using the phone clock rather than device data.
				date = AppUtil.getDateTime(Calendar.getInstance().getTime());
				time = date.substring(11);
				date = date.substring(0, 10);
				
				try {
					// In this layout the record number sits at index 6 instead of 3.
					dNum = Integer.parseInt(((String[])resultList.get(6))[0].substring(2).replaceAll("^[0]", ""));
				} catch (Exception e) {
					return;
				}
				rRange = vRange = voltage = resistance = temperature = cJudge = cResistanceW = cResistanceF = cVoltageW = "";
				freqShift = temperatureUnit = 0;
				cvMethod = false;
				isProfile = false;
				profNum = 0;
				locationInfo = "";
				deviceInfo = "";
				batteryNum = 0;
			}
			
			Map<String, Object> dataMap = new HashMap<String, Object>();
			dataMap.put("exist", (Boolean)(chennelCount >= 11));	// 連続記録時 or 自動保存時
			dataMap.put("date", date);								// 測定日付
			dataMap.put("time", time);								// 測定時刻
			dataMap.put("r_range", rRange);							// 偏極抵抗レンジ
			dataMap.put("resistance", resistance);					// 偏極抵抗
			dataMap.put("v_range", vRange);							// 電圧レンジ
			dataMap.put("voltage", voltage);						// 電圧
			dataMap.put("temperature", temperature);				// 温度
			dataMap.put("c_judge", cJudge);							// ランクJudge
			dataMap.put("c_resistance_w", cResistanceW);			// ランク判定 [mΩ]
			dataMap.put("c_resistance_f", cResistanceF);			// ランク判定 [mΩ]
			dataMap.put("c_voltage_w", cVoltageW);					// ランク判定 [mV]
			dataMap.put("d_num", dNum);								// 記録番号
			dataMap.put("freq_shift", freqShift);					// 0=OFF/その他, 1=+50, 2=-50
			dataMap.put("comment", "");								// コメント
			dataMap.put("temp_unit", temperatureUnit);				// 0=℃ 1=℉
			dataMap.put("c_voltage_method", cvMethod);				// 測定方式
			dataMap.put("prof_exist", isProfile);					// プロファイルデータが含まれているか？
			dataMap.put("prof_num", profNum);						// 位置ファイルNo
			dataMap.put("location_info", locationInfo);				// 位置情報
			dataMap.put("device_info", deviceInfo);					// デバイス情報
			dataMap.put("battery_num", batteryNum);					// 電池番号
			
			// Only records that setDataList accepts are counted toward the insert total.
			if (setDataList(date, time, dataMap, true)) {
				insertCount++;
			}
		}
		
		// 全データを追加できた時は終了
		if (insertCount == data2.length / 2) {
			return;
		}
		
		View animation0 = null;
		// Only children 0 and 1 have a view to animate; for others, speech still follows.
		if (batteryViewSwitcher.getDisplayedChild() == 0)
			animation0 = findViewById(R.id.FunctionScrollView);
		else if (batteryViewSwitcher.getDisplayedChild() == 1)
			animation0 = findViewById(R.id.MainLinearLayout);
		
		if (animation0 != null) {
			Animation animation1 = AnimationHelper.moveAndSwitchAnimation(animation0, findViewById(R.id.FunctionBatteryRecordDataFrameLayout), true, 500);
			// Shrinks to 10% while moving toward the record frame, with both running over 500 ms.
			Animation animation2 = new ScaleAnimation(1, 0.1f, 1, 0.1f);
			AnimationSet animation3 = new AnimationSet(true);
			animation3.addAnimation(animation2);
			animation3.addAnimation(animation1);
			animation3.setDuration(500);
			AppUtil.setAnimation(mHandler, animation3, animation0, 1);
			AppUtil.vibrate(this, 100);
		}
		// speechList is cleared for each pair, so only the phrases of the last processed pair are
		// spoken.
		speechGuide(speechList, isEnd);
	}
	
}
