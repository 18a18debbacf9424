package com.syverel.dpm.func.battery;

import android.content.Intent;
import android.util.Log;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.dao.MeasurementData;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns results of the profile, threshold and memory list screens into device commands and builds
 * the bit strings for export.
 */
public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor {
	protected GennectCrossConnectionManager bleManager;
	protected BatteryConnectionDriver connectionDriver;

	protected KeyValueEntry deviceEntry = null;

	private int debug = 3;
	protected boolean isFormerModel = true;

	protected String unitNames = "";
	private List<String> memUnitList = new ArrayList<String>();
	private String memCheckType = "";
	private int exportThresholdCount = -1;
	private List<String> exportThresholdList = new ArrayList<String>();
	private String exportProfileUnitNames = "";
	private int exportProfileCount = -1;
	private List<String> exportProfileList = new ArrayList<String>();
	private String exportProfileMode = "";
	private List<String> clearProfileList = new ArrayList<String>();
	private String profileTableCheckType = "";
	private String memClearProfileType = "";
	protected List<String> unitImportList = new ArrayList<String>();
	protected MeasurementData lastProfileMeasurementData = null;

	@Override
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) {
			Log.v("HOGE", "onActivityResult("
					+ requestCode + " : "+ resultCode + ")");
		}

		// Commands below go through bleManager's driver, so this activity's driver is reattached
		// before anything is sent.
		bleManager.setGennectCrossConnectionDriver(connectionDriver);

		if (requestCode == AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM) {
			//確認ダイアログ
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_PROFILE_CONFIRM");
			}

			if (resultCode == RESULT_OK && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");

				if ("EXTRA_REFERRER_PROFILE_DELETE_ALL".equals(referrer)) {
					//プロファイルオールクリア
					clearProfileList.clear();
					memUnitList.clear();

					memCheckType = "profile_clear";
					// memCheckType records which flow issued :MEM:CHECK?, here the full profile
					// clear.
					bleManager.getDriver().setCommand(":MEM:CHECK?\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL".equals(referrer)) {
					//プロファイルメモリクリア(all)
					String unitName = memUnitList.get(0);
					// memUnitList must hold at least one unit here, since get(0) throws on an
					// empty list.
					showMemoryDataImportProgressDialog("memories_data_import_then_clear_profile_all", unitName);

					bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED".equals(referrer)) {
					// Sorted so units are imported in ascending order and unitNames lists them in
					// that order.
					Collections.sort(unitImportList);
					unitNames = FenvaDorUtil.getDebugText(unitImportList, ",");
					memUnitList.clear();
					memUnitList.addAll(unitImportList);

					// With no units selected, the memory import is skipped and the transfer starts
					// directly.
					if (memUnitList.size() == 0) {
						unitImportList.clear();
						startBatteryProfileSelectedTransfer();
					}
					else {
						//プロファイルメモリクリア(selected)
						String unitName = memUnitList.get(0);
						showMemoryDataImportProgressDialog("memories_data_import_then_mem_clear_range", unitName);

						bleManager.getDriver().setCommand(":MEM:UNIT:CHECK? " + unitName + "\r\n");
					}
				}
			}
			else if (resultCode == 3 && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");

				if ("EXTRA_REFERRER_PROFILE_DELETE_ALL".equals(referrer)) {
					//プロファイルオールクリア
					clearProfileList.clear();
					exportProfileList.clear();

					memClearProfileType = "profile_delete_all";
					bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_ALL_BEFORE_TRANSFER_ALL".equals(referrer)) {
					//プロファイルメモリクリア(all)
					memClearProfileType = "clear_profile_all";
					bleManager.getDriver().setCommand(":MEM:CLEAR:PROFILE ALL\r\n");
				}
				else if ("EXTRA_REFERRER_PROFILE_DELETE_BEFORE_TRANSFER_SELECTED".equals(referrer)) {
					unitImportList.clear();
					startBatteryProfileSelectedTransfer();
				}
			}
		}
		else if (AppUtil.REQUEST_BATTERY_PROFILE_LIST == requestCode) {
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_PROFILE_LIST");
			}

			// Cleared first so a cancelled or failed export leaves no stale profile data.
			lastProfileMeasurementData = null;
			String command = null;

			if (resultCode == RESULT_OK && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				if (debug > 2) {
					Log.v("HOGE", "referrer=" + referrer);
				}

				if ("profile_export".equals(referrer)) {
					exportProfileCount = 0;
					exportProfileList.clear();
					lastProfileMeasurementData = data.getParcelableExtra("EXTRA_MEASUREMENT");
					ArrayList<String> dataList = data.getStringArrayListExtra("EXTRA_DATA");
					List<String> memoryUnitList = new ArrayList<String>();

					if (debug > 2) {
						Log.v("HOGE", "lastProfileMeasurementData=" + lastProfileMeasurementData);
					}
					if (debug > 2) {
						Log.v("HOGE", "numberList=" + dataList);
					}

					// Adds the canonical form of each numeric string so contains() below matches
					// prof_num either way. Example: ["05"] becomes ["05", "5"]. The loop reads the
					// growing size, but each added value is already canonical, so it adds nothing
					// more and ends.
					if (dataList != null) {
						for (int i = 0; i < dataList.size(); i++) {
							String value = dataList.get(i);
							int intValue = FenvaDorUtil.s2i(value, -1);
							if (intValue != -1 && !(String.valueOf(intValue).equals(value))) {
								dataList.add(String.valueOf(intValue));
							}
						}
					}
					// Index of the last populated profile in listHack, 0 if none.
					int lastExist = 0;

					try {
						List<KeyValueEntry> listHack = AppUtil.getDataList(getApplicationContext(),lastProfileMeasurementData);
						int CDC_splitLength = listHack.size();

						if (debug > 2) {
							Log.v("HOGE", "profile list.size=" + listHack);
						}

						for (int i = 0; i < CDC_splitLength; i++) {
							KeyValueEntry entry = listHack.get(i);
							if (debug > 2) {
								Log.v("HOGE", "entry.optionMap=" + entry.optionMap);
							}

							boolean exist = "true".equals(entry.optionMap.get("prof_exist"));
							String CDC_entryNumber = (String)entry.optionMap.get("prof_num");
							if (debug > 2) Log.v("HOGE", "prof_num=" + CDC_entryNumber);

							// Pads to 8 bits, e.g. 5 becomes "00000101". The width assumes 0–255,
							// and a larger number yields more than 8 digits.
							String profileNumber = Integer.toBinaryString(FenvaDorUtil.s2i(CDC_entryNumber, 0));
							profileNumber = FenvaDorUtil.getRepeatText("0", (8 - profileNumber.length()), false) + profileNumber;

							//dataList = 転送したいプロファイル番号のリスト (null の場合は全て)
							if (dataList == null || dataList.contains(CDC_entryNumber)) {
								if (debug > 2) Log.v("HOGE", "exist(" + i + ")=" + exist);
								if (exist) {
									StringBuilder builder = new StringBuilder();
									// A leading bit of 1 precedes the fields of a populated
									// record.
									builder.append("1");

									//プロファイルNo : 0 - 255 (8ビット)
									builder.append(profileNumber);
									if (debug>2) Log.v("HOGE", "profileNumber("+i+")=" + Integer.parseInt(profileNumber,2));

									String unitName = String.valueOf(entry.optionMap.get("memory_unit"));
									int startBatteryNo = FenvaDorUtil.s2i(String.valueOf(entry.optionMap.get("battery_num_start")), 0);
									int endBatteryNo = FenvaDorUtil.s2i(String.valueOf(entry.optionMap.get("battery_num_end")), 0);
									// Unit letters map to their index in this string, e.g. "J" is
									// 8, sent as "1000". An unknown name gives -1, which fails the
									// check below and sends a reset code instead.
									int position = "ABCDEFGHJLNP".indexOf(unitName);
									int memoryNo = FenvaDorUtil.s2i(String.valueOf(entry.optionMap.get("memory_num_start")), 0);
									String posInfo = (String) entry.optionMap.get("location_info");
									// location_info takes priority, and position_info is read only
									// when location_info is absent.
									if (entry.optionMap.get("location_info") == null
											&& entry.optionMap.get("position_info") != null) {
										posInfo = (String) entry.optionMap.get("position_info");
									}
									if (posInfo == null) {
										posInfo = "";
									}
									String battInfo = (String) entry.optionMap.get("device_info");
									if (battInfo == null) {
										battInfo = "";
									}
									// getBytes("UTF-8") declares UnsupportedEncodingException. It
									// is caught below, and any exception abandons the whole
									// export.
									byte[] posBytes = posInfo.getBytes("UTF-8");
									byte[] battBytes = battInfo.getBytes(("UTF-8"));

									// A non-positive number or an unknown unit sends a reset code
									// for this profile number rather than a partial record.
									if (startBatteryNo > 0 && endBatteryNo > 0 && memoryNo > 0 && position >= 0) {
										//開始電池No (9ビット)
										String startBatteryNo2 = Integer.toBinaryString(startBatteryNo);
										// Pads to 9 bits, e.g. 12 becomes "000001100".
										startBatteryNo2 = FenvaDorUtil.getRepeatText("0", (9 - startBatteryNo2.length()), false) + startBatteryNo2;

										//終了電池No (9ビット)
										String endBatteryNo2 = Integer.toBinaryString(endBatteryNo);
										endBatteryNo2 = FenvaDorUtil.getRepeatText("0", (9 - endBatteryNo2.length()), false) + endBatteryNo2;

										//メモリ ユニット : 0 - 11 = A - P (4ビット)
										String memoryUnit = Integer.toBinaryString(position);
										memoryUnit = FenvaDorUtil.getRepeatText(("0"), (4 - memoryUnit.length()), false) + memoryUnit;

										//メモリ 開始No. (9ビット)
										String memoryNo2 = Integer.toBinaryString(memoryNo);
										memoryNo2 = FenvaDorUtil.getRepeatText(("0"), (9 - memoryNo2.length()), false) + memoryNo2;

										builder.append(startBatteryNo2);
										builder.append(endBatteryNo2);
										builder.append(memoryUnit);
										builder.append(memoryNo2);

										if (debug>2) Log.v("HOGE", "batteryNumberStart("+i+")=" + Integer.parseInt(startBatteryNo2,2));
										if (debug>2) Log.v("HOGE", "batteryNumberEnd("+i+")=" + Integer.parseInt(endBatteryNo2,2));
										if (debug>2) Log.v("HOGE", "memoryUnit("+i+")=" + Integer.parseInt(memoryUnit,2));
										if (debug>2) Log.v("HOGE", "memoryNumberStart("+i+")=" + Integer.parseInt(memoryNo2,2));

										//位置情報 (576ビット)
										String posInfoBinary = BatteryUtil.getBinaryCode(posBytes);
										// Left-pads with zeros to 576 bits (72 bytes), then keeps
										// only the first 576 bits of longer text. A populated
										// record is 1+8+9+9+4+9+576+576 = 1192 bits.
										posInfoBinary = FenvaDorUtil.getRepeatText("0", 576 - posInfoBinary.length(), false) + posInfoBinary;
										if (posInfoBinary.length() > 576) {
											posInfoBinary = posInfoBinary.substring(0, 576);
										}
										builder.append(posInfoBinary);

										//電池情報 (576ビット)
										String battInfoBinary = BatteryUtil.getBinaryCode(battBytes);
										battInfoBinary = FenvaDorUtil.getRepeatText("0", 576 - battInfoBinary.length(), false) + battInfoBinary;
										if (battInfoBinary.length() > 576) {
											battInfoBinary = battInfoBinary.substring(0, 576);
										}
										builder.append(battInfoBinary);

										if (debug > 2) {
											Log.v("HOGE", "Profile : " + builder.toString());
										}
										if (!memoryUnitList.contains(unitName)) {
											memoryUnitList.add(unitName);
										}
										exportProfileList.add(builder.toString());
										// Records the entry index, not the list position, which
										// match only when every entry adds one item.
										lastExist = i;
									}
									else {
										//現在のプロファイル状態をリセット
										exportProfileList.add(BatteryUtil.getProfileResetCode(0, profileNumber));
									}
								}
								else {
									//現在のプロファイル状態をリセット
									exportProfileList.add(BatteryUtil.getProfileResetCode(0, profileNumber));
								}
							}
						}
						// Trailing reset codes after the last populated profile are dropped, only
						// in "all" mode, because only there does each entry add exactly one list
						// item, so list positions match entry indices. Example: 10 entries with
						// the last populated at index 3 keeps 4 items. With none populated,
						// lastExist stays 0 and one reset code is kept.
						if (dataList == null && (lastExist + 1) < CDC_splitLength) {
							if (debug > 2) Log.v("HOGE", "lastExistIndex=" + lastExist);
							if (debug > 2) Log.v("HOGE", "exportProfileList.size()" + exportProfileList.size());
							exportProfileList.subList(lastExist + 1, CDC_splitLength).clear();
							if (debug > 2) Log.v("HOGE", "exportProfileList.size()" + exportProfileList.size());
						}
						exportProfileCount = exportProfileList.size();
						if (debug > 2) {
							Log.v("HOGE", "exportProfileCount=" + exportProfileCount);
						}
						// Nothing exportable means no dialog, and command stays null, so the
						// fallback below is sent.
						if (exportProfileCount == 0) {
							//エクスポートできるデータが1つも無い
						} else {
							exportProfileUnitNames = FenvaDorUtil.getDebugText(memoryUnitList, ",");

							// "all" first checks memory through :MEM:CHECK?. "selected" hands the
							// list to a task that does the transfer itself.
							if (dataList == null) {
								exportProfileMode = "all";

								memCheckType = "profile_export";
								command = ":MEM:CHECK?\r\n";
							} else {
								exportProfileMode = "selected";
								//taskでプロファイルをtransfer
								BluetoothLeManager blm = bleManager.getBluetoothLeManager((String) deviceEntry.optionMap.get("address"));
								BatteryProfileSelectedTransferTask task = new BatteryProfileSelectedTransferTask(this, bleManager, blm, exportProfileList);
								task.execute();
								// Non-null so the :BLE:QMEAS? fallback is skipped while the task
								// sends the profiles.
								command = "";
							}
							showProfileExportProgressDialog();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Cancelled, unmatched or failed results all fall back to :BLE:QMEAS?.
			if (command == null) {
				command = ":BLE:QMEAS?\r\n";
			}
			bleManager.getDriver().setCommand(command);
		}
		else if (AppUtil.REQUEST_BATTERY_THRESHOLD_LIST == requestCode) {
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_THRESHOLD_LIST");
			}

			String command = null;
			if (resultCode == RESULT_OK && data != null) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				if ("threshold_export".equals(referrer)) {
					// Overwritten with the real record count before the transfer command is built.
					exportThresholdCount = 1;
					exportThresholdList.clear();
					MeasurementData measurementData = data.getParcelableExtra("EXTRA_MEASUREMENT");

					if (debug > 2) {
						Log.v("HOGE", "measurementData=" + measurementData);
					}

					try {
						List<KeyValueEntry> listHack = AppUtil.getDataList(getApplicationContext(),measurementData);
						int CDC_splitLength = listHack.size();

						if (debug > 2) {
							Log.v("HOGE", "threshold list.size=" + listHack);
						}

						int exist = 0;
						//リセットコードは次の有効なデータと一緒に転送する
						List<String> tempExportThresholdList = new ArrayList<String>();

						// Example of the held-back reset codes: [invalid, valid, invalid] exports
						// [reset, valid]. A trailing invalid entry never reaches
						// exportThresholdList.
						for (int i = 0 ; i < CDC_splitLength ; i++) {
							KeyValueEntry entry = listHack.get(i);
							// A missing "exist" flag is treated as not existing.
							Boolean doExist = (Boolean)entry.optionMap.get("exist");
							if (debug > 2) Log.v("HOGE", "exist=" + doExist);

							boolean loopExitFlag = false;
							if (doExist == null || !doExist) {
								if (isFormerModel) {
									tempExportThresholdList.add(BatteryUtil.getResetCode(6));
								} else {
									tempExportThresholdList.add(BatteryUtil.getResetCode(7));
								}
							} else {
								String strRRange = String.valueOf(entry.optionMap.get("r_range"));
								String strVRange = String.valueOf(entry.optionMap.get("v_range"));
								BigDecimal cResistanceW = AppUtil.getBigDecimal((String) entry.optionMap.get("c_resistance_w"), (BigDecimal) null);
								BigDecimal cResistanceF = AppUtil.getBigDecimal((String) entry.optionMap.get("c_resistance_f"), (BigDecimal) null);
								BigDecimal cVoltageW = AppUtil.getBigDecimal((String) entry.optionMap.get("c_voltage_w"), (BigDecimal) null);
								if (debug > 2) Log.v("HOGE", "data : " + strRRange + " : " + strVRange + " : " + cResistanceW + " : " + cResistanceF + " : " + cVoltageW);

								if (cResistanceW == null || cResistanceF == null || cVoltageW == null) {
									if (isFormerModel) {
										tempExportThresholdList.add(BatteryUtil.getResetCode(6));
									} else {
										tempExportThresholdList.add(BatteryUtil.getResetCode(7));
									}
								} else {
									String rRangeBinary = null;
									BigDecimal rResistanceW = null;
									BigDecimal rResistanceF = null;
									// Each range scales by a power of ten and floors. Example:
									// 0.0025 in the 3mΩ range gives 2500 with range bits 00. The
									// same value in the 3Ω range gives 2.
									if ("3mΩ".equals(strRRange)) {
										rRangeBinary = "00";
										rResistanceW = cResistanceW.multiply(new BigDecimal(1000000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(1000000)).setScale(0, RoundingMode.FLOOR);
									} else if ("30mΩ".equals(strRRange)) {
										rRangeBinary = "01";
										rResistanceW = cResistanceW.multiply(new BigDecimal(100000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(100000)).setScale(0, RoundingMode.FLOOR);
									} else if ("300mΩ".equals(strRRange)) {
										rRangeBinary = "10";
										rResistanceW = cResistanceW.multiply(new BigDecimal(10000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(10000)).setScale(0, RoundingMode.FLOOR);
									} else if ("3Ω".equals(strRRange)) {
										rRangeBinary = "11";
										rResistanceW = cResistanceW.multiply(new BigDecimal(1000)).setScale(0, RoundingMode.FLOOR);
										rResistanceF = cResistanceF.multiply(new BigDecimal(1000)).setScale(0, RoundingMode.FLOOR);
									} else {
										if (isFormerModel) {
											tempExportThresholdList.add(BatteryUtil.getResetCode(6));
										}
										loopExitFlag = true;
									}

									if (!loopExitFlag) {
										String vRangeBinary = null;
										BigDecimal vVoltageW = null;
										if ("6V".equals(strVRange)) {
											vRangeBinary = "00";
											vVoltageW = cVoltageW.multiply(new BigDecimal(1000)).setScale(0, RoundingMode.FLOOR);
										} else if ("60V".equals(strVRange)) {
											vRangeBinary = "01";
											vVoltageW = cVoltageW.multiply(new BigDecimal(100)).setScale(0, RoundingMode.FLOOR);
										} else {
											if (isFormerModel) {
												tempExportThresholdList.add(BatteryUtil.getResetCode(6));
											} else {
												tempExportThresholdList.add(BatteryUtil.getResetCode(7));
											}
											loopExitFlag = true;
										}

										if (!loopExitFlag) {
											if (debug > 2) Log.v("HOGE", rResistanceW.intValue() + " : " + rResistanceF.intValue() + " : " + vVoltageW.intValue());

											//RW : 0 - 32767 (15ビット)
											String rResistanceW2 = Integer.toBinaryString(rResistanceW.intValue());
											rResistanceW2 = FenvaDorUtil.getRepeatText("0", (15 - rResistanceW2.length()), false) + rResistanceW2;
											//RF : 0 - 32767 (15ビット)
											String rResistanceF2 = Integer.toBinaryString(rResistanceF.intValue());
											rResistanceF2 = FenvaDorUtil.getRepeatText("0", (15 - rResistanceF2.length()), false) + rResistanceF2;
											//VW : 0 - 16383 (14ビット)
											String vVoltageW2 = Integer.toBinaryString(vVoltageW.intValue());
											vVoltageW2 = FenvaDorUtil.getRepeatText("0", (14 - vVoltageW2.length()), false) + vVoltageW2;

											StringBuilder builder = new StringBuilder();
											builder.append(rRangeBinary);
											builder.append(rResistanceW2);
											builder.append(rResistanceF2);
											builder.append(vRangeBinary);
											// The record is 2+15+15+2+14 = 48 bits (6 bytes) for
											// the former model and 56 bits (7 bytes) with the
											// extra byte, matching the 6 and 7 passed to
											// getResetCode.
											builder.append(vVoltageW2);

											// When true, this counts toward the former-model
											// refusal and sets the top bit of the extra byte on
											// newer models.
											boolean measureMode = Boolean.parseBoolean(String.valueOf(entry.optionMap.get("c_voltage_method")));
											if (measureMode) {
												exist++;
											}

											if (!isFormerModel) {
												if (measureMode) {
													builder.append("10000000");
												} else {
													builder.append("00000000");
												}
											}

											if (debug > 2) Log.v("HOGE", "trans:" + builder.toString());
											tempExportThresholdList.add(builder.toString());
											exportThresholdList.addAll(tempExportThresholdList);
											tempExportThresholdList.clear();
										}
									}
								}
							}
						}

						// Former models cannot take entries that use c_voltage_method. The export
						// is refused, command stays null, and polling resumes.
						if(isFormerModel && exist>0){
							FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.function_battery_threshold_export_to_former_model_invalid_message));
						}
						else {
							exportThresholdCount = exportThresholdList.size();
							// With nothing valid, a single reset record is still sent, so the
							// transfer count is never 0.
							if (exportThresholdCount == 0) {
								//エクスポートできるデータが1つも無い
								if (isFormerModel) {
									exportThresholdList.add(BatteryUtil.getResetCode(6));
								} else {
									exportThresholdList.add(BatteryUtil.getResetCode(7));
								}
								exportThresholdCount = 1;
							}
							// The count here must equal the number of records queued in
							// exportThresholdList.
							command = ":COMP:TABLE:TRANS " + String.valueOf(exportThresholdCount) + "\r\n";
							showThresholdExportProgressDialog();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (command == null) {
				command = ":BLE:QMEAS?\r\n";
			}
			bleManager.getDriver().setCommand(command);
		}
		else if (AppUtil.REQUEST_BATTERY_MEMORY_LIST == requestCode) {
			if (debug > 2) {
				Log.v("HOGE", "AppUtil.REQUEST_BATTERY_MEMORY_LIST : " + AppUtil.REQUEST_BATTERY_MEMORY_LIST);
			}

			String command = null;
			if (resultCode == RESULT_OK) {
				String referrer = data.getStringExtra("EXTRA_REFERRER");
				String channel = data.getStringExtra("EXTRA_CHANNEL");
				// unitNames keeps the raw comma-separated channel string, e.g. "A,B".
				unitNames = channel;

				if ("import".equals(referrer)) {
					memUnitList.clear();
					memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(channel, ",")));
					if (debug > 2) {
						Log.v("HOGE", "memUnitList(import)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
					}

					//memory importする。
					String unitName = memUnitList.get(0);
					// channel must name at least one unit, or get(0) throws.
					showMemoryDataImportProgressDialog("memories_data_import", unitName);

					// Former models check the unit directly. Newer models query the profile table
					// first, and profileTableCheckType remembers that this was an import.
					if (isFormerModel) {
						command = ":MEM:UNIT:CHECK? " + unitName + "\r\n";
					} else {
						profileTableCheckType = referrer;
						command = ":PROFILE:TABLE:CHECK?\r\n";
					}
				}
				else if ("clear".equals(referrer)) {
					// Only the first listed unit is cleared by this command.
					memUnitList.clear();
					memUnitList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(channel, ",")));
					if (debug > 2) {
						Log.v("HOGE", "memUnitList(clear)=" + FenvaDorUtil.getDebugText(memUnitList, "\r\n"));
					}

					//memory clearする。
					command = ":MEM:CLEAR " + memUnitList.get(0) + "\r\n";
				}
			}
			if (command == null) {
				command = ":BLE:QMEAS?\r\n";
			}
			bleManager.getDriver().setCommand(command);
		}
	}

}
