/*
 * Filters which BLE commands reach each device and turns each round of replies into a task-mode
 * callback for the screen. getCommand sends memory and :HOK:STAT? queries only to the device whose
 * managementKey equals targetManagementKey, and every other command goes to all devices. After a
 * round, setResultMap collects each target device's last result entry, keyed by management key,
 * and passes TASK_MODE and RESULT to the manager's TaskCompleteListener. Timeout handling removes
 * the per-connection limit for the download and LIST? commands.
 */
package com.syverel.dpm.func.memorydownload;

import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionDriver;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemoryDownloadConnectionDriver extends GennectCrossConnectionDriver {
	
	/**
	 * Null until setTargetManagementKey runs. While it is null, equals(null) is false for every
	 * device, so getCommand returns null for every gated command.
	 */
	private String targetManagementKey = null;
	/**
	 * Sent as text by the :BLE:MEM:DL? branch. Without a setMemSize call, that text is "-1".
	 */
	private int memSize = -1;


	public MemoryDownloadConnectionDriver(GennectCrossConnectionManager manager) {
		super(manager);
	}

	public void setMemSize( int memSize ) {
		this.memSize = memSize;
	}

	public void setTargetManagementKey(String targetManagementKey) {
        this.targetManagementKey = targetManagementKey;
	}

    public String getTargetManagementKey() {
        return this.targetManagementKey;
    }

	@Override
	public String getCommand(BluetoothLeManager managerObj, String commandObj) {

        if( ":BLE:MEM:SIZE?\r\n".equals( commandObj ) ) {
            if( managerObj.managementKey.equals(targetManagementKey ) ) {
                return commandObj;
            } else {
                return null;
            }
	    } else if( ":BLE:MEM:LIST?\r\n".equals( commandObj ) ) {
            if( managerObj.managementKey.equals(targetManagementKey ) ) {
                return commandObj;
            } else {
                return null;
            }
        } else if( ":BLE:MEM:STAT?\r\n".equals( commandObj ) ) {
            if( managerObj.managementKey.equals(targetManagementKey ) ) {
                return commandObj;
            } else {
                return null;
            }
        } else if( commandObj.startsWith( ":BLE:MEM:QDL:LIST? " ) ) {
            if( managerObj.managementKey.equals(targetManagementKey ) ) {
                return commandObj;
            } else {
                return null;
            }
        } else if( commandObj.startsWith( ":BLE:MEM:LDL:LIST? " ) ) {
            if( managerObj.managementKey.equals(targetManagementKey ) ) {
                return commandObj;
            } else {
                return null;
            }
        } else if( ":BLE:MEM:DL?\r\n".equals( commandObj ) ) {
            // The extra map is set before the key check, so non-target devices get it too, even
            // though null is returned for them.
            Map<String, String> extraMap = new HashMap<>();
            extraMap.put( ":BLE:MEM:SIZE?\r\n", String.valueOf( memSize ) );
            managerObj.setExtraMap( extraMap );

            if( managerObj.managementKey.equals(targetManagementKey ) ) {
                return commandObj;
            } else {
                return null;
            }
        } else if( ":HOK:STAT?\r\n".equals( commandObj ) ) {
            if( managerObj.managementKey.equals(targetManagementKey ) ) {
                return commandObj;
            } else {
                return null;
            }
		} else {
            return commandObj;
        }
	}

	@Override
	protected String setResultMap( List<BluetoothLeManager> activeBleList, Long time ) {
		if( debug > 2 ) {
			Log.v("HOGE", "setResultMap("+ activeBleList +") @ "+getClass().getSimpleName() );
		}

        int maxSize = manager.getCommandTargetAddressSize();
		if( debug > 3 ) {
			Log.v("HOGE", "commandTargetAddress.size()="+ maxSize +" @setResultMap" );
		}
		
		Map<String, Object> resultMap = new HashMap<>();
		
		String address = "";
        String lastCommand = "";
		// Addresses with no manager, or whose manager is not a target, are left out of resultMap.
		for( int i=0; i < maxSize; i++ ) {
			address = manager.getCommandTargetAddress( i );

            BluetoothLeManager managerObj = manager.getBluetoothLeManager( address );
            if( managerObj != null && managerObj.isTarget() ) {

                KeyValueEntry entry = managerObj.getLastCommandResultEntry();
                if( entry != null ) {
	        	    // The target device's reply overwrites lastCommand. Other devices set it only
	        	    // while FenvaDorUtil.isNullOrNone reports it empty. Example: another device's
	        	    // *IDN? followed by the target's :BLE:MEM:STAT? ends as :BLE:MEM:STAT?.
	        	    if( managerObj.managementKey.equals(targetManagementKey ) ) {
                        lastCommand = entry.value;
                    } else {
                        if( FenvaDorUtil.isNullOrNone( lastCommand ) ) {
                            lastCommand = entry.value;
                        }
                    }
                }

                if( debug > 2 ) {
                    Log.v("HOGE", "lastCommand : "+ address +" : "+ ( entry != null ? entry.value : null ) );
                }
				
				// Stored even when entry is null, so a key can map to null.
				resultMap.put( managerObj.managementKey, entry );
			}
		}
		resultMap.put( "TIME", time );

        if( debug > 2 ) {
            Log.v("HOGE", "lastCommand="+ lastCommand );
        }

        String newTaskMode = null;
		if( "*IDN?\r\n".equals(lastCommand ) ) {

            // *IDN? is not passed on as a task mode; only the received data is reported.
            if( !manager.isHolding ) {
                // Skipped while manager.isHolding is set. The *IDN?\r\n value is still returned.
                manager.taskCompleted("TASK_MODE_BLE_DATA_RECEIVED", resultMap );
            }
            return "*IDN?\r\n";
        } else if( ":BLE:MEM:SIZE?\r\n".equals(lastCommand ) ) {
            newTaskMode = ":BLE:MEM:SIZE?\r\n";
        } else if( ":BLE:MEM:LIST?\r\n".equals(lastCommand ) ) {
            newTaskMode = ":BLE:MEM:LIST?\r\n";
        } else if( ":BLE:MEM:STAT?\r\n".equals(lastCommand ) ) {
            newTaskMode = ":BLE:MEM:STAT?\r\n";
        } else if( lastCommand.startsWith( ":BLE:MEM:QDL:LIST? " ) ) {
            // Only the prefix with its trailing space is kept, so the listener sees one mode
            // whatever arguments were sent.
            newTaskMode = ":BLE:MEM:QDL:LIST? ";
        } else if( lastCommand.startsWith( ":BLE:MEM:LDL:LIST? " ) ) {
            newTaskMode = ":BLE:MEM:LDL:LIST? ";
        } else if( ":BLE:MEM:DL?\r\n".equals(lastCommand ) ) {
            newTaskMode = ":BLE:MEM:DL?\r\n";
        } else if( ":BLE:DLCANCEL\r\n".equals(lastCommand ) ) {
            newTaskMode = ":BLE:DLCANCEL\r\n";
        } else if( ":HOK:STAT?\r\n".equals(lastCommand ) ) {
            newTaskMode = ":HOK:STAT?\r\n";
        }
        // With no listener, nothing is reported and null is returned even for a recognised
        // command.
        if( newTaskMode != null && manager.getTaskCompleteListener() != null ) {
            Map<String, Object> params = new HashMap<>();
            params.put("TASK_MODE", newTaskMode);
            params.put("RESULT", resultMap);
            manager.getTaskCompleteListener().taskCompleted(params);

            // During its call, the listener may put $CLEAR_TASK_MODE = yes into this same params
            // map. An empty string is then returned instead of the mode.
            if( "yes".equals(params.remove("$CLEAR_TASK_MODE")) ) {
                return "";
            } else {
                return newTaskMode;
            }
        }
        return null;
	}

	@Override
	protected void sendAfterHandler(List<BluetoothLeManager> activeBleList, String cmd) {
		if( debug > 1 ) {
			Log.v("HOGE", "sendAfterHandler("+ activeBleList +", "+ cmd +")");
		}
	}

	@Override
	protected void timeOutHandler( List<BluetoothLeManager> activeBleList, Long time ) {
		// The base handler runs first. The listener then gets TIME and TASK_MODE_BLE_TIME_OUT with
		// no RESULT.
		super.timeOutHandler(activeBleList, time);
		if( manager.getTaskCompleteListener() != null ) {
			Map<String, Object> params = new HashMap<>();
			params.put( "TIME", time );
			params.put( "TASK_MODE", "TASK_MODE_BLE_TIME_OUT" );
			manager.getTaskCompleteListener().taskCompleted(params);
		}
	}
	
	@Override
	public void setConectingTimeout( String address ) {
		if( debug > 2 ) {
			Log.v("HOGE", "setConectingTimeout("+ address +") @ "+getClass().getSimpleName() );
		}
		// The base implementation is not called. Instead, the timed-out address goes to
		// setSkipAddressList.
		setSkipAddressList( address );
	}

    @Override
    protected void setTimeoutReactionCount( String cmd, boolean timeout ) {
        // Tests the inherited command field, not cmd. For the download and LIST? commands, the
        // timeout is -1L, timeoutReactionCount is -1, and the base method is skipped.
        if( command.startsWith( ":BLE:MEM:DL?\r\n" ) ||
            command.startsWith( ":BLE:MEM:QDL:LIST? " ) ||
            command.startsWith( ":BLE:MEM:LDL:LIST? " ) ) {

            manager.setBluetoothLeManagerTimeOut(-1L, true );
            manager.timeoutReactionCount = -1;
        } else {
            // timeoutInterval の 250 倍をコネクションごとのタイムアウトとする。
            manager.setBluetoothLeManagerTimeOut( manager.timeoutInterval * 250L, true );
            super.setTimeoutReactionCount( cmd, timeout );
        }

        if (debug > 2) {
            Log.v("HOGE", "timeoutReactionCount("+ cmd +")=" + manager.timeoutReactionCount + " : " + manager.reactionCount );
        }
    }
}
