/*
 * Drives a battery device's command exchange over the GENNECT Cross BLE link: commands set through
 * setCommand are turned into payloads by sendData, the superclass send cycle calls sendHandler and
 * sendAfterHandler, and replies come back through setResultMap or timeOutHandler. Two SR/measure
 * query forms and the guide-progress command put the driver into an auto mode, tracked by
 * autoCommandCount. In auto mode every outgoing command except the guide query is replaced by
 * measureCommand, and reaction timeouts are disabled. Table and profile transfer commands carry
 * their payload as text strings of 0 and 1 digits, which are packed into raw bytes before sending.
 * Results are sorted by command prefix into a task mode string and handed to the manager's
 * task-complete listener, while measurement replies go to manager.taskCompleted.
 */
package com.syverel.dpm.func.battery;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-driver state in autoCommandCount and measureCommand, and writes into fields it shares
 * with the manager (timeoutReactionCount, isHolding checks). Other code in the send cycle reads
 * those fields.
 */
public class BatteryConnectionDriver extends GennectCrossConnectionDriver {
	/**
	 * Logging level: a value above 1 logs commands and sends, and a value above 2 also logs
	 * counters, handler calls and packed payloads. With 3, both levels are on.
	 */
	private int debug = 3;

	/**
	 * -1 means auto mode is off. Zero or more means auto mode is on, and the value counts the
	 * sends completed since setCommand entered that mode.
	 */
	private int autoCommandCount = -1;
	/**
	 * Sent in place of the queued command while auto mode is on. It can be replaced through
	 * setMeasureCommand.
	 */
	private String measureCommand = ":BLE:QMEAS?\r\n";

	public BatteryConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
	}

	protected void setMeasureCommand(String command) {
		measureCommand = command;
	}

	/**
	 * 全て（測定、SR1、SR2を含む）のコマンド実行後のリアクションカウント数を設定します。
	 * 判定には現在設定されているコマンドを使用します。
	 */
	@Override
	protected void setTimeoutReactionCount(String targetCommand, boolean timeout) {
		// 測定、SR1、SR2を含む場合、リアクションカウント数につねに無限を設定します。
		if(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n".equals(command)) {
			// -1 is the value treated as infinite. It stays in force until setCommand restores a
			// finite value.
			manager.timeoutReactionCount = -1;
		} else if(":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n".equals(command)) {
			manager.timeoutReactionCount = -1;
		} else if(":GUIDE:IN:PROGRESS".equals(command)) {
			manager.timeoutReactionCount = -1;
		} else {
			// The deadline is measured in reactions from now. For example, reactionCount 10 with
			// timeoutInterval 5 gives 15.
			manager.timeoutReactionCount = manager.reactionCount + manager.timeoutInterval;
		}
	}

	@Override
	public boolean isAutoCommand() {
		// True from the setCommand call that starts auto mode until a later setCommand with any
		// other command.
		return autoCommandCount >= 0;
	}

	/**
	 * 次回以降のコマンドを設定します。
	 */
	@Override
	public void setCommand(String command) {
		if(debug > 1) {
			Log.v("HOGE", "setCommand : " + command + " @ " + getClass().getSimpleName());
		}

		// The superclass stores the command first. The auto-mode state below is then set to match
		// that command.
		super.setCommand(command);

		// SR1、SR2、ガイド実行中の場合、自動送信のカウントを開始します。
		if (":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n".equals(command)) {
			// Resetting to 0 makes isAutoCommand true and restarts the send count that sendHandler
			// increments.
			autoCommandCount = 0;
		}
		else if (":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n".equals(command)) {
			autoCommandCount = 0;
		}
		else if(":GUIDE:IN:PROGRESS".equals(command)) {
			autoCommandCount = 0;
		} else {
			// Any command other than the three auto-mode ones ends auto mode, so sendData goes
			// back to sending the real payload.
			autoCommandCount = -1;
			// 無限に変更されている場合を考慮して元に戻す
			manager.timeoutReactionCount = manager.reactionCount + manager.timeoutInterval;

			if(":BLE:SET:QMEAS 0\r\n".equals(command)) {
				// This command is also passed to sendCommand with true right away, besides being
				// stored as the current command.
				sendCommand(command, true);
			}
		}
	}

	/**
	 * @param address
	 * @param data
	 * @param isForcedSending 強制的に送信する場合、true
	 */
	@Override
	public boolean sendData(String address, String data, boolean isForcedSending) {
		// While the manager holds, only forced sends get through. While it is finishing, even
		// forced sends are refused.
		if(manager.isHolding && !isForcedSending) {
            return false;
        }
		if(manager.isFinishing) {
            return false;
        }

		try {
			if(debug > 1) {
				Log.v("HOGE", "sendData : " + data + " @ " + address);
			}

			// Without a BLE service there is nothing to write to, so the send reports failure
			// instead of throwing.
			if(manager.getGennectCrossBleService() == null) {
                return false;
            }
			// Encoded up front because the default and guide branches send these bytes unchanged.
			byte[] dataRaw = data.getBytes("UTF-8");
			boolean ret = false;

			if(debug > 2) {
				Log.v("HOGE", "autoCommandCount = " + autoCommandCount);
			}

			// Manual mode. Each transfer prefix below ends in a space or colon, so the plain DATA
			// prefix never matches its DATA:END or DATA:CANCEL forms.
			if(autoCommandCount < 0) {
				// 転送データは8桁ごとの2進数文字列をバイト列に変換して送信します。
				if(data.startsWith(":COMP:TABLE:TRANS:DATA ")) {
					// Everything after the first space is the payload. It is read eight characters
					// at a time, and each group must contain only 0 and 1.
					String paramString = data.substring(data.indexOf(" ") + 1);
					// One byte for every eight digits, for example 16 digits give 2 bytes. A
					// length that is not a multiple of 8 makes substring throw, and the catch then
					// returns false.
					byte[] paramByteArray = new byte[paramString.length() / 8];

					for(int i = 0, paramByteArrayCount = 0; i < paramString.length(); i += 8, paramByteArrayCount++) {
						String paramCtl = paramString.substring(i, i + 8);
						// Base-2 parse: "01000001" gives 65, and "11111111" gives 255, which the
						// byte cast turns into -1.
						int paramInt = Integer.parseInt(paramCtl, 2);
						byte paramByte = (byte) paramInt;
						paramByteArray[paramByteArrayCount] = paramByte;
					}

					// The packed bytes go out with the command prefix as a separate argument, so
					// the service receives the header and body apart.
					ret = manager.getGennectCrossBleService().sendData(address, paramByteArray, ":COMP:TABLE:TRANS:DATA ", serviceUuid, writeUuid);
				}
				else if(data.startsWith(":PROFILE:TABLE:TRANS:DATA ")) {
					String paramString = data.substring(data.indexOf(" ") + 1);
					byte[] paramByteArray = new byte[paramString.length() / 8];

					for(int i = 0, paramByteArrayCount = 0; i < paramString.length(); i += 8, paramByteArrayCount++) {
						String paramCtl = paramString.substring(i, i + 8);
						int paramInt = Integer.parseInt(paramCtl, 2);
						byte paramByte = (byte) paramInt;
						paramByteArray[paramByteArrayCount] = paramByte;
					}

					ret = manager.getGennectCrossBleService().sendData(address, paramByteArray, ":PROFILE:TABLE:TRANS:DATA ", serviceUuid, writeUuid);
				}
				else if (data.startsWith(":COMP:TABLE:TRANS:DATA:END ")) {
					String paramString = data.substring(data.indexOf(" ") + 1);
					byte[] paramByteArray = new byte[paramString.length() / 8];

					for (int i = 0, paramByteArrayCount = 0; i < paramString.length(); i += 8, paramByteArrayCount++) {
						String paramCtl = paramString.substring(i, i + 8);
						int paramInt = Integer.parseInt(paramCtl, 2);
						byte paramByte = (byte) paramInt;
						paramByteArray[paramByteArrayCount] = paramByte;
					}

					ret = manager.getGennectCrossBleService().sendData(address, paramByteArray, ":COMP:TABLE:TRANS:DATA:END ", serviceUuid, writeUuid);
				}
				else if(data.startsWith(":COMP:TABLE:TRANS:DATA:CANCEL ")) {
					// Cancel carries no payload. Only the prefix is passed, and the data argument
					// is null.
					ret = manager.getGennectCrossBleService().sendData(address, null, ":COMP:TABLE:TRANS:DATA:CANCEL ", serviceUuid, writeUuid);
				}
				else if(data.startsWith(":PROFILE:TABLE:TRANS:DATA:END ")) {
					String paramString = data.substring(data.indexOf(" ") + 1);
					byte[] paramByteArray = new byte[paramString.length() / 8];

					for(int i = 0, paramByteArrayCount = 0; i < paramString.length(); i += 8, paramByteArrayCount++) {
						String paramCtl = paramString.substring(i, i + 8);
						int paramInt = Integer.parseInt(paramCtl, 2);
						byte paramByte = (byte) paramInt;
						paramByteArray[paramByteArrayCount] = paramByte;
					}

					ret = manager.getGennectCrossBleService().sendData(address, paramByteArray, ":PROFILE:TABLE:TRANS:DATA:END ", serviceUuid, writeUuid);
				}
				else if(data.startsWith(":PROFILE:TABLE:TRANS:DATA:CANCEL ")) {
					ret = manager.getGennectCrossBleService().sendData(address, null, ":PROFILE:TABLE:TRANS:DATA:CANCEL ", serviceUuid, writeUuid);
				}
				else if(data.startsWith(":PROFILE:DATA:TRANS:DATA:END ")) {
					String paramString = data.substring(data.indexOf(" ") + 1);
					byte[] paramByteArray = new byte[paramString.length() / 8];

					for(int i = 0, paramByteArrayCount = 0; i < paramString.length(); i += 8, paramByteArrayCount++) {
						String paramCtl = paramString.substring(i, i + 8);
						int paramInt = Integer.parseInt(paramCtl, 2);
						byte paramByte = (byte) paramInt;
						paramByteArray[paramByteArrayCount] = paramByte;
					}

					if(debug > 2) {
						Log.v("HOGE", AppUtil.getDebugText(paramByteArray, ""));
					}
					ret = manager.getGennectCrossBleService().sendData(address, paramByteArray, ":PROFILE:DATA:TRANS:DATA:END ", serviceUuid, writeUuid);
				}
				else if(data.startsWith(":PROFILE:DATA:TRANS:DATA:CANCEL ")) {
					ret = manager.getGennectCrossBleService().sendData(address, null, ":PROFILE:DATA:TRANS:DATA:CANCEL ", serviceUuid, writeUuid);
				} else {
					// Any other command is written as its UTF-8 bytes with no separate prefix.
					ret = manager.getGennectCrossBleService().sendData(address, dataRaw, null, serviceUuid, writeUuid);
				}
			} else if(autoCommandCount >= 0) {
				// In auto mode, only the guide query is sent as given. Every other command is
				// swapped for measureCommand, passed as the prefix with null data.
				if(":GUIDE?\r\n".equals(data)) {
					ret = manager.getGennectCrossBleService().sendData(address, dataRaw, null, serviceUuid, writeUuid);
				} else {
					ret = manager.getGennectCrossBleService().sendData(address, null, measureCommand, serviceUuid, writeUuid);
				}
			} else {
                ret = manager.getGennectCrossBleService().sendData(address, dataRaw, null, serviceUuid, writeUuid);
            }

			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void sendHandler(List<BluetoothLeManager> bluetoothLeManagerList) {
		if(debug > 2) {
			Log.v("HOGE", "sendHandler(" + bluetoothLeManagerList + ")" + " @ " + getClass().getSimpleName());
		}

		// The superclass send runs first. The count then grows only while auto mode is on, so
		// manual sends leave it at -1.
		super.sendHandler(bluetoothLeManagerList);

		if(autoCommandCount >= 0) {
			autoCommandCount++;
		}
	}

	@Override
	protected String setResultMap(List<BluetoothLeManager> bluetoothLeManagerList, Long measStartTime) {
		if(debug > 2) {
			Log.v("HOGE", "setResultMap(" + bluetoothLeManagerList + ")" + " @ " + getClass().getSimpleName());
		}

		// Stays null for measurement results, for unknown commands, and when no listener is set.
		// In those cases the caller gets null back.
		String retTaskMode = null;
		Map<String, Object> taskResultMap = new HashMap<>();
		Map<String, Object> measureResultMap = new HashMap<>();

		String cmd = "";
		// cmd is overwritten on each target that has a last result, so the last such target in
		// address order decides the task mode for the whole batch.
		for(int i = 0; i < manager.getCommandTargetAddressSize(); i++) {
			String address = manager.getCommandTargetAddress(i);
			BluetoothLeManager bluetoothLeManager = manager.getBluetoothLeManager(address);
			// Missing managers and managers not marked as target are left out of both result maps.
			if(bluetoothLeManager == null || !bluetoothLeManager.isTarget()) {
				continue;
			}

			KeyValueEntry lastCommandResultEntry= bluetoothLeManager.getLastCommandResultEntry();
			if(lastCommandResultEntry != null) {
				cmd = lastCommandResultEntry.value;

				if (":BLE:QMEAS?\r\n".equals(lastCommandResultEntry.value) ||
						":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n".equals(lastCommandResultEntry.value) ||
						":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n".equals(lastCommandResultEntry.value)
				) {
					// 先頭行が数値の3行の応答の場合、先頭行を除いた2行に加工
					String[] values = FenvaDorUtil.getStrings(lastCommandResultEntry.optionText.trim(), "\r\n");

					// Drops a leading count line. For example, "3\r\nA\r\nB" becomes "A\r\nB\r\n".
					// Any other shape is kept as received.
					if(values.length == 3 && FenvaDorUtil.s2i(values[0], -1) >= 0) lastCommandResultEntry.optionText = values[1] + "\r\n" + values[2] + "\r\n";
					taskResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry);
				} else {
					if(lastCommandResultEntry.value.startsWith(":GUIDE?\r\n")) {
                        // get 2nd entry
                        KeyValueEntry lastCommandResultEntry1 = bluetoothLeManager.getLastCommandResultEntry(1);
                        if(lastCommandResultEntry1 != null) {
                            // When there is no earlier entry, or its text is null, this manager
                            // adds nothing to either map.
                            if(lastCommandResultEntry1.optionText != null) {
                                Log.v("HOGE", "COMMAND_GUIDE guide : " + lastCommandResultEntry.key + " : " + lastCommandResultEntry.value + " : " + lastCommandResultEntry.optionText);
                                Log.v("HOGE", "COMMAND_GUIDE prev : " + lastCommandResultEntry1.key + " : " + lastCommandResultEntry1.value + " : " + lastCommandResultEntry1.optionText);

                                if( ":BLE:QMEAS?\r\n".equals(lastCommandResultEntry1.value) ||
                                        ":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n".equals(lastCommandResultEntry1.value) ||
                                        ":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n".equals(lastCommandResultEntry1.value)
                                ) {
                                    // 前回の測定結果に今回の応答を連結
                                    String[] values = FenvaDorUtil.getStrings(lastCommandResultEntry.optionText.trim(), "\r\n");

                                    // One reply line adds nothing: the earlier measurement is
                                    // reported unchanged.
                                    if(values.length == 1) {
                                        measureResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry1);
                                    } else if(values.length == 2) {
                                        // Two reply lines: the first is appended to the earlier
                                        // text, and the second is dropped.
                                        lastCommandResultEntry1.optionText = lastCommandResultEntry1.optionText + values[0] + "\r\n";
                                        measureResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry1);
                                    } else if(values.length == 3) {
                                        String[] prevValues = FenvaDorUtil.getStrings(lastCommandResultEntry1.optionText, "\r\n");
                                        if(prevValues.length == 1) {
                                            // Three reply lines after a one-line earlier text:
                                            // that line is joined directly to the first new line,
                                            // with no separator between them, and the third reply
                                            // line is dropped.
                                            lastCommandResultEntry1.optionText = prevValues[0] + values[0] + "\r\n" + values[1] + "\r\n";
                                            measureResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry1);
                                        } else {
                                            StringBuilder stringBuilder = new StringBuilder();

                                            stringBuilder.append(lastCommandResultEntry1.optionText);
                                            // Otherwise every reply line except the last is
                                            // appended. Reply line counts above three, or below
                                            // one, never reach this code and leave
                                            // measureResultMap without this key.
                                            for (int i1 = 0; i1 < values.length - 1; i1++) {
                                                stringBuilder.append(values[i1]);
                                                stringBuilder.append("\r\n");
                                            }

                                            lastCommandResultEntry1.optionText = stringBuilder.toString();
                                            measureResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry1);
                                        }
                                    }
                                } else if (":GUIDE?\r\n".equals(lastCommandResultEntry1.value)) {
                                    // Guide after guide: the earlier reply loses its first line
                                    // and the new reply loses its last. For example, [P0,P1,P2]
                                    // followed by [C0,C1] gives "P1\r\nP2\r\nC0\r\n".
                                    String[] prevValues = FenvaDorUtil.getStrings(lastCommandResultEntry1.optionText.trim(), "\r\n");
                                    String[] values = FenvaDorUtil.getStrings(lastCommandResultEntry.optionText.trim(), "\r\n");

                                    StringBuilder stringBuilder = new StringBuilder();
                                    for (int i1 = 1; i1 < prevValues.length; i1++) {
                                        stringBuilder.append(prevValues[i1]);
                                        stringBuilder.append("\r\n");
                                    }

                                    for (int i2 = 0; i2 < values.length - 1; i2++) {
                                        stringBuilder.append(values[i2]);
                                        stringBuilder.append("\r\n");
                                    }

                                    // optionText is overwritten on the entry object returned by
                                    // getLastCommandResultEntry(1), not on a copy made here.
                                    lastCommandResultEntry1.optionText = stringBuilder.toString();
                                    measureResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry1);
                                }
                                // The raw guide reply still goes into the task result, whatever
                                // the earlier entry was.
                                taskResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry);
                            }
                        }
                    } else {
                        taskResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry);
                    }
				}
			} else {
				// A target with no last result is still listed, with a null value, so the key set
				// covers every target manager.
				taskResultMap.put(bluetoothLeManager.managementKey, lastCommandResultEntry);
			}
		}

		// Shared by every reply in the batch. A "TIME" key cannot collide unless a managementKey
		// equals it.
		taskResultMap.put("TIME", measStartTime);

		Log.v("HOGE", "lastCommand=" + cmd);
		if(":BLE:QMEAS?\r\n".equals(cmd) ||
				":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11\r\n".equals(cmd) ||
				":BLE:QMEAS? 1,2,3,4,5,6,7,8,9,10,11,12\r\n".equals(cmd)
		) {
			// Measurement data is passed on only while the manager is not holding. Either way this
			// path returns null, so the listener below is skipped.
			if(!manager.isHolding) {
                manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", taskResultMap);
            }
			retTaskMode = null;
		} else if(FenvaDorUtil.isNullOrNone(cmd)) {
			retTaskMode = null;
		} else if(cmd.startsWith(":MEM?\r\n")) {
			retTaskMode = ":MEM?\r\n";
		} else if(cmd.startsWith(":MEM ON\r\n")) {
			retTaskMode = ":MEM ON\r\n";
		} else if(cmd.startsWith(":MEM:CHECK?\r\n")) {
			retTaskMode = ":MEM:CHECK?\r\n";
		} else if(cmd.startsWith(":PROFILE:CHECK?\r\n")) {
			retTaskMode = ":PROFILE:CHECK?\r\n";
		} else if(cmd.startsWith(":MEM:UNIT:CHECK? ")) {
			retTaskMode = ":MEM:UNIT:CHECK? ";
		} else if(cmd.startsWith(":MEM:DATA:START\r\n")) {
			retTaskMode = ":MEM:DATA:START\r\n";
		} else if(cmd.startsWith(":MEM:DATA:END\r\n")) {
			retTaskMode = ":MEM:DATA:END\r\n";
		} else if(cmd.startsWith(":MEM:DATA:BIN? ")) {
			retTaskMode = ":MEM:DATA:BIN? ";
		} else if(cmd.startsWith(":MEAS:AUTO?\r\n")) {
			retTaskMode = ":MEAS:AUTO?\r\n";
		} else if(cmd.startsWith(":MEAS:AUTO ")) {
			retTaskMode = ":MEAS:AUTO ";
		} else if(cmd.startsWith(":BLE:QMEAS? 4\r\n")) {
			retTaskMode = ":BLE:QMEAS? 4\r\n";
		} else if(cmd.startsWith(":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11,12\r\n")) {
			retTaskMode = ":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11,12\r\n";
		} else if(cmd.startsWith(":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11\r\n")) {
			retTaskMode = ":BLE:SET:QMEAS 1,1,2,3,4,5,6,7,8,9,10,11\r\n";
		} else if(cmd.startsWith(":BLE:SET:QMEAS 0\r\n")) {
			retTaskMode = ":BLE:SET:QMEAS 0\r\n";
		} else if(cmd.startsWith(":GUIDE:START ")) {
			retTaskMode = ":GUIDE:START ";
		} else if(cmd.startsWith(":GUIDE?\r\n")) {
			retTaskMode = ":GUIDE?\r\n";
			if(!manager.isHolding && measureResultMap.size() != 0) {
				manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", measureResultMap);
			}
		} else if(cmd.startsWith(":GUIDE:STOP\r\n")) {
			retTaskMode = ":GUIDE:STOP\r\n";
		} else if(cmd.startsWith(":TIME ")) {
			retTaskMode = null;
			// Returns to the plain measure query. setCommand then ends auto mode and restores a
			// finite timeout.
			setCommand(":BLE:QMEAS?\r\n");
		} else if(cmd.startsWith(":MEM:CLEAR ")) {
			retTaskMode = ":MEM:CLEAR ";
		} else if(cmd.startsWith(":MEM:CLEAR:PROFILE ALL\r\n")) {
			retTaskMode = ":MEM:CLEAR:PROFILE ALL\r\n";
		} else if(cmd.startsWith(":PROFILE:CLEAR ")) {
			retTaskMode = ":PROFILE:CLEAR ";
		} else if(cmd.startsWith(":MEM:CLEAR:RANGE ")) {
			retTaskMode = ":MEM:CLEAR:RANGE ";
		} else if(cmd.startsWith(":PROFILE:TABLE:CHECK?\r\n")) {
			retTaskMode = ":PROFILE:TABLE:CHECK?\r\n";
		} else if(cmd.startsWith(":COMP:TABLE:CHECK?\r\n")) {
			retTaskMode = ":COMP:TABLE:CHECK?\r\n";
		} else if(cmd.startsWith(":COMP:DATA:START\r\n")) {
			retTaskMode = ":COMP:DATA:START\r\n";
		} else if(cmd.startsWith(":PROFILE:DATA:START\r\n")) {
			retTaskMode = ":PROFILE:DATA:START\r\n";
		} else if(cmd.startsWith(":COMP:DATA:END\r\n")) {
			retTaskMode = ":COMP:DATA:END\r\n";
		} else if(cmd.startsWith(":PROFILE:DATA:END\r\n")) {
			retTaskMode = ":PROFILE:DATA:END\r\n";
		} else if(cmd.startsWith(":COMP:DATA:BIN? ")) {
			retTaskMode = ":COMP:DATA:BIN? ";
		} else if(cmd.startsWith(":PROFILE:DATA:BIN? ")) {
			retTaskMode = ":PROFILE:DATA:BIN? ";
		} else if(cmd.startsWith(":COMP:TABLE:TRANS ")) {
			retTaskMode = ":COMP:TABLE:TRANS ";
		} else if(cmd.startsWith(":PROFILE:TABLE:TRANS ")) {
			retTaskMode = ":PROFILE:TABLE:TRANS ";
		} else if(cmd.startsWith(":PROFILE:DATA:TRANS ")) {
			retTaskMode = ":PROFILE:DATA:TRANS ";
		} else if(cmd.startsWith(":COMP:TABLE:TRANS:DATA ")) {
			retTaskMode = ":COMP:TABLE:TRANS:DATA ";
		} else if(cmd.startsWith(":PROFILE:TABLE:TRANS:DATA ")) {
			retTaskMode = ":PROFILE:TABLE:TRANS:DATA ";
		} else if(cmd.startsWith(":COMP:TABLE:TRANS:DATA:END ")) {
			retTaskMode = ":COMP:TABLE:TRANS:DATA:END ";
		} else if(cmd.startsWith(":COMP:TABLE:TRANS:DATA:CANCEL ")) {
			retTaskMode = ":COMP:TABLE:TRANS:DATA:CANCEL ";
		} else if(cmd.startsWith(":PROFILE:TABLE:TRANS:DATA:END ")) {
			retTaskMode = ":PROFILE:TABLE:TRANS:DATA:END ";
		} else if(cmd.startsWith(":PROFILE:TABLE:TRANS:DATA:CANCEL ")) {
			retTaskMode = ":PROFILE:TABLE:TRANS:DATA:CANCEL ";
		} else if(cmd.startsWith(":PROFILE:DATA:TRANS:DATA:END ")) {
			retTaskMode = ":PROFILE:DATA:TRANS:DATA:END ";
		} else if(cmd.startsWith(":PROFILE:DATA:TRANS:DATA:CANCEL ")) {
			retTaskMode = ":PROFILE:DATA:TRANS:DATA:CANCEL ";
		} else {
			retTaskMode = null;
		}

		// A recognized command is reported only when a listener exists. Without one, null is
		// returned even though a task mode was found.
		if(retTaskMode != null && manager.getTaskCompleteListener() != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", retTaskMode);
			result.put("RESULT", taskResultMap);
			manager.getTaskCompleteListener().taskCompleted(result);
			return retTaskMode;
		}
		return null;
	}

	@Override
	protected void timeOutHandler(List<BluetoothLeManager> bluetoothLeManagerList, Long measStartTime) {
		// Unlike setResultMap, this scan includes non-target managers. The last non-null command
		// entry in address order is the one reported.
		String lastCommand = "";
		for(int i = 0; i < manager.getCommandTargetAddressSize(); i++) {
			String address = manager.getCommandTargetAddress(i);
			BluetoothLeManager bluetoothLeManager = manager.getBluetoothLeManager(address);
			if(bluetoothLeManager == null) {
				continue;
			}
			KeyValueEntry lastCommandListEntry= bluetoothLeManager.getLastCommandListEntry();
			if (lastCommandListEntry != null) lastCommand = lastCommandListEntry.value;
		}

		// The last command is read before the superclass timeout handling runs.
		super.timeOutHandler(bluetoothLeManagerList, measStartTime);

		// The timeout report carries the last command string in RESULT, and TIME holds the
		// measurement start.
		if(manager.getTaskCompleteListener() != null) {
			Map<String, Object> result = new HashMap<String, Object>();
			result.put("TASK_MODE", "TASK_MODE_BLE_TIME_OUT");
			result.put("RESULT", lastCommand);
			result.put("TIME", measStartTime);
			manager.getTaskCompleteListener().taskCompleted(result);
		}
	}

	@Override
	protected void sendAfterHandler(List<BluetoothLeManager> bluetoothLeManagerList, String lastCommand) {
		if(debug > 1) {
			Log.v("HOGE", "sendAfterHandler(" + bluetoothLeManagerList + ", " + lastCommand + ")");
		}

		// 以下のコマンドの送信後は、続けて次のコマンドを送信します。
		if(":COMP:TABLE:CHECK?\r\n".equals(lastCommand)) {
			// sendHandler also advances autoCommandCount when auto mode is on, so each chained
			// send is counted.
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":PROFILE:TABLE:CHECK?\r\n".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":COMP:DATA:BIN? ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":PROFILE:DATA:BIN? ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":COMP:DATA:START\r\n".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":PROFILE:DATA:START\r\n".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":COMP:DATA:END\r\n".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":PROFILE:DATA:END\r\n".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":GUIDE?\r\n".equals(lastCommand)) {
			// The guide query is chained like the transfer steps, so guide polling continues
			// without waiting for another trigger.
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":MEM:UNIT:CHECK? ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":MEM:DATA:BIN? ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":MEM:DATA:START\r\n".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":MEM:DATA:END\r\n".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":COMP:TABLE:TRANS ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":PROFILE:TABLE:TRANS ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":PROFILE:DATA:TRANS ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":COMP:TABLE:TRANS:DATA ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		} else if(":PROFILE:TABLE:TRANS:DATA ".equals(lastCommand)) {
			sendHandler(bluetoothLeManagerList);
			return;
		}
	}

	@Override
	public void setConectingTimeout(String address) {
		if(debug > 2) {
			Log.v("HOGE", "setConectingTimeout(" + address + ")" + " @ " + getClass().getSimpleName());
		}

		// The address is passed through unchanged to setSkipAddressList.
		setSkipAddressList(address);
	}
}
