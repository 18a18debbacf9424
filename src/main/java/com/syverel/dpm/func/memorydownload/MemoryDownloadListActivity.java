/*
 * Shows the memory areas parsed from EXTRA_DATA as a multi-select list. On Save, it sends
 * :BLE:MEM:STAT? to the single device described by EXTRA_ENTRY. The activity is the
 * TaskCompleteListener for both the adapter and the connection manager, so selection changes and
 * device replies both arrive in taskCompleted. An OK reply returns the selected names in
 * EXTRA_CHANNEL with RESULT_OK. Any other reply shows an error dialog and leaves the screen open.
 */
package com.syverel.dpm.func.memorydownload;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.BluetoothLeManager;
import com.syverel.dpm.ble.GennectCrossConnectionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemoryDownloadListActivity extends AppCompatActivity implements TaskCompleteListener {

	/**
	 * Values above 2 enable the taskCompleted log line.
	 */
	private int debug = 3;

	protected MemoryDownloadListAdapter memoryListAdapter = null;
	protected ListView memoryListView = null;
    
	protected GennectCrossConnectionManager bleManager;

	protected MemoryDownloadConnectionDriver	connectionDriver = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.function_memorydownload_list);
        
		// アクションバーの設定
		View customView = AppUtil.initActionBar( this, null ).getCustomView();
		customView.findViewById( R.id.ActionBarBackImageView ).setVisibility( View.VISIBLE );  // 戻るボタンを有効

		Intent intent = getIntent();
		// Any missing or unusable input finishes the screen before BLE setup starts: no intent,
		// empty EXTRA_DATA, nothing parsed, no EXTRA_ENTRY, or optionText that text2map rejects.
		if( intent == null ) {
            this.finish();
            return;
		}

		String memInfo = intent.getStringExtra("EXTRA_DATA");
        if( FenvaDorUtil.isNullOrNone(memInfo) ) {
            this.finish();
            return;
        }
        List<KeyValueEntry> valueList = MemoryDownloadUtil.getMemoryList(memInfo);
        if( valueList.isEmpty() ) {
            this.finish();
            return;
        }

		KeyValueEntry keyValueEntry = (KeyValueEntry) intent.getParcelableExtra( "EXTRA_ENTRY" );
		if( keyValueEntry == null ) {
            this.finish();
			return;
		}
		try {
			keyValueEntry.optionMap.putAll(AppUtil.text2map( keyValueEntry.optionText ) );	// keyValueEntry の再利用時に良くないので改変
		} catch( Exception e ) {
            this.finish();
			return;
		}
		// Runs before the list is built, so connectionDriver already exists by the time Save can
		// be tapped.
		initBleManager( keyValueEntry );

		memoryListView = (ListView) findViewById( R.id.MemoryListView );
		try {
			memoryListAdapter = new MemoryDownloadListAdapter( this, R.layout.function_memorydownload_list_view, valueList, this );
			memoryListView.setAdapter( memoryListAdapter );
		} catch (Exception e) {
			e.printStackTrace();
		}
		memoryListView.setChoiceMode( ListView.CHOICE_MODE_MULTIPLE );
        
        // Save starts enabled only if some entry is already selected.
        String memoryNames = getCheckedUnitName();
        findViewById( R.id.SaveButton ).setEnabled( !memoryNames.isEmpty() );
        findViewById( R.id.SaveButton).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickSaveButton();
            }
        });
	}

    // チェックボックスの結果をまとめる
    private String getCheckedUnitName() {
        // Joins the text of getItem(i) for each selected entry, separated by commas, and skips
        // entries whose size is "0" even when they are selected. Example: selected A, selected B
        // with size "0" and selected C give "A,C". No selection gives "".
        StringBuilder buf = new StringBuilder();
        List<KeyValueEntry> memoryList = memoryListAdapter.getItems();
        for( int i=0; i < memoryList.size(); i++ ) {
            KeyValueEntry entry = memoryList.get( i );
            if( "0".equals(entry.optionMap.get( "size" )) ) {
                continue;
            }
            if( entry.isSelected ) {
                if( buf.length() != 0 ) {
                    buf.append( "," );
                }
                buf.append( memoryListAdapter.getItem( i ) );
            }
        }
        return buf.toString();
    }

    public void onClickSaveButton() {
        String memoryNames = getCheckedUnitName();
        if( !memoryNames.isEmpty() ) {
            // Re-enabled only when the :BLE:MEM:STAT? reply reaches taskCompleted.
            findViewById( R.id.SaveButton ).setEnabled( false );
            connectionDriver.setCommand( ":BLE:MEM:STAT?\r\n" );
        }
    }

	private void initBleManager( KeyValueEntry keyValueEntry ) {
		// The manager and the driver work with this one device only.
		List<KeyValueEntry> bluetoothLeList = new ArrayList<>();
		bluetoothLeList.add( keyValueEntry );

		// GennectCrossConnectionManagerの作成
		bleManager = GennectCrossConnectionManager.getInstance( getApplicationContext(), this, bluetoothLeList );

		// カスタマイズのためのコネクションドライバーを設定する
		connectionDriver = new MemoryDownloadConnectionDriver( bleManager );
		// 初期化のためのコネクションリストを設定する
		connectionDriver.initBluetoothLeList( bluetoothLeList );
		// GennectCrossConnectionManager 開始時に送るコマンド
		connectionDriver.setCommand( "*IDN?\r\n" );

		// Built from the optionMap that onCreate filled from optionText, so that step must come
		// first.
		String key = BluetoothLeManager.createManagementKey( keyValueEntry.optionMap );
		// 本機能がターゲットとする ManagementKey
		connectionDriver.setTargetManagementKey( key );

		// GennectCrossConnectionManager に ConnectionDriver を設定する
		bleManager.setGennectCrossConnectionDriver( connectionDriver );
		// RSSI読み取りを有効にする
		bleManager.readRssi = true;
	}

    @Override
    public void taskCompleted(Map<String, ?> params) {
        // TASK_MODE_LIST_ITEM_SELECTED comes from the adapter, and :BLE:MEM:STAT? comes from the
        // driver's setResultMap. Any other mode is ignored here.
        String taskMode = (String) params.get("TASK_MODE");
        if( debug > 2 ) {
            Log.v( "HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName() );
        }

        if( "TASK_MODE_LIST_ITEM_SELECTED".equals( taskMode )) {
            String memoryNames = getCheckedUnitName();
            findViewById(R.id.SaveButton).setEnabled( !memoryNames.isEmpty() );
        } else if( ":BLE:MEM:STAT?\r\n".equals(taskMode) ) {

            String targetManagementKey = connectionDriver.getTargetManagementKey();
            findViewById( R.id.SaveButton ).setEnabled( true );

            // Returns the driver to the *IDN? command it started with, after the single status
            // query.
            bleManager.getDriver().setCommand( "*IDN?\r\n" );


            if( !FenvaDorUtil.isNullOrNone(targetManagementKey) ) {
				@SuppressWarnings("unchecked")
                Map<String, KeyValueEntry> resultMap = (Map<String, KeyValueEntry>) params.get( "RESULT" );
                Log.v("HOGE", "COMMAND_MEM_LIST resultMap=" + resultMap );

                // RESULT is the map built in setResultMap, keyed by management key.
                KeyValueEntry resultEntry = resultMap.get( targetManagementKey );
                Log.v("HOGE", "COMMAND_MEM_STAT resultEntry.optionText=["+ resultEntry.optionText +"]" );


                // Trimmed so that a reply with surrounding whitespace or line endings still
                // matches OK or ERR2.
                String statText = resultEntry.optionText.trim();
                if( "OK".equals( statText ) ) {
                    getCheckedUnitName();

					Intent intent = getIntent();
					intent.putExtra( "EXTRA_CHANNEL", getCheckedUnitName() );
					setResult( RESULT_OK, intent );
					finish();

                } else if( "ERR2".equals( statText ) ) {
                    FenvaDorAndroidUtil.showAlertDialog( this, null, getString( R.string.function_memorydownload_error2_dialog_message ) );
                } else {
                    FenvaDorAndroidUtil.showAlertDialog( this, null, getString( R.string.function_memorydownload_error_dialog_message ) );
                }
            }
        }
    }
}
