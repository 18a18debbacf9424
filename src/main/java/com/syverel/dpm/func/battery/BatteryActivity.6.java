package com.syverel.dpm.func.battery;

import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.WindowManager;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.MeasurementDataEditor;
import com.syverel.dpm.R;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.cloud.CloudUploadHokTask;
import com.syverel.dpm.cloud.CloudUploaderDialogFragment;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.ProgressDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryActivity extends BatteryViewerActivity implements MeasurementDataEditor
{
    protected GennectCrossConnectionManager bleManager;
    private FirebaseAnalytics mFirebaseAnalytics;
    protected TextToSpeech mTextToSpeech;
    private int debug = 3;
    protected KeyValueEntry deviceEntry = null;
    protected int viewStatus = 0;
    protected boolean settingsPanning = true;
    private String noValueText = "";
    
    //Dialog
    protected ProgressDialogFragment dialogFragment = null;
    
    private List<KeyValueEntry> profileList = new ArrayList<>();
    List<MeasurementData> uploadList = new ArrayList<>();
    private Map cloudUserUploadData = null;
    private boolean isClosing = false;
    
    public String app_uuid = "" ;

    private boolean GuideUploadFlag = false;

    /**
     * Saves the data and moves on to the data list on the handler's thread. If the save fails, the
     * user gets a toast and the activity stays open.
     */
    protected void finishGuide()
    {
        if( debug > 2 ) Log.v("HOGE", "finishGuide()" );

        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if( saveData() )
                {
                    if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") !=null ) {
                        String model = deviceEntry.optionMap.get("model").toString();
                        String serial = deviceEntry.optionMap.get("serial").toString();
                        AppUtil.logFirebaseEventNew(mFirebaseAnalytics, "select_content",model,serial,app_uuid,"Battery","GuideFinish","");
                        // This flag is set only when both model and serial are known. The next
                        // upload then logs "GuideUpload" instead of "Upload".
                        GuideUploadFlag = true;
                    }

                    openDataListActivity();
                }
                else
                {
                    FenvaDorAndroidUtil.showToast(BatteryActivity.this, getResources().getString(R.string.common_data_save_failed));
                }
            }
        });
    }
    
    /**
     * Puts one reading into dataList and refreshes the views when doUpdate is set. Returns true
     * only when an existing entry is replaced and it is the last one. Returns false for new
     * entries and on any exception, such as a non-numeric key or a short timeStr.
     */
    private boolean setDataList(String dateStr, String timeStr, Map dataMap, boolean doUpdate)
    {
        boolean doPanning = false;
        
        try
        {
            KeyValueEntry dataEntry = AppUtil.getBatteryEntry(dataMap);
            
            int prevSize = dataList.size();
            
            int checkIndex = dataList.indexOf(dataEntry);

            // The same reading came in again, so it is replaced in place and the order and gap
            // fillers are kept.
            if( checkIndex != -1 )
            {
                dataList.set(checkIndex, dataEntry);
                
                if( checkIndex == dataList.size()-1 )
                {
                    doPanning = true;
                }
            }
            else
            {
                dataList.add(dataEntry);

                // After sorting, the numbering is rebuilt. Any missing number gets an entry with
                // "exist" set to false. For example, keys 1, 2, 5 become 1, 2, 3(empty), 4(empty),
                // 5.
                Collections.sort(dataList);

                //Fill gaps in the numbering with empty entries
                List<KeyValueEntry> filledList = new ArrayList<KeyValueEntry>();
                // Starting at 0 means numbering is expected to begin at 1. A first key of 3 gets
                // fillers for 1 and 2.
                int prevNum = 0;
                for( int index = 0, count = dataList.size() ; index < count ; index++ )
                {
                    KeyValueEntry nextDataEntry = dataList.get(index);
                    int checkNum = Integer.parseInt(nextDataEntry.key);
                    if( prevNum != -1 && checkNum - prevNum > 1 )
                    {
                        for( int pnum = prevNum + 1 ; pnum < checkNum ; pnum++ )
                        {
                            Map fillMap = new HashMap();
                            fillMap.put("exist", Boolean.FALSE);
                            fillMap.put("d_num", pnum);
                            filledList.add(AppUtil.getBatteryEntry(fillMap));
                        }
                    }
                    filledList.add(nextDataEntry);
                    prevNum = checkNum;
                }

                dataList.clear();
                dataList.addAll(filledList);

                doPanning = false;
            }

            // Only the first reading of a session sets the record date and the "HH:mm" label.
            // timeStr must have at least 5 characters.
            if( prevSize == 0 && dataList.size() > 0 )
            {
                measurementData.set("date", dateStr +" "+ timeStr );
                dataDateTextView.setText(timeStr.substring(0,5));
                
                //Keeping view status
                initViewStatus(viewStatus);
            }
            
            if( doUpdate )
            {
                // The index is looked up again because sorting and gap filling may have moved the
                // entry.
                int checkNo = dataList.indexOf(dataEntry);

                BatteryChartFragment chartFragment = (BatteryChartFragment)getSupportFragmentManager().findFragmentByTag("chart");
                if( debug > 2 ) Log.v("HOGE", "chartFragment="+ chartFragment );
                if( chartFragment != null )
                {
                    chartFragment.notifyDataSetChanged(dataList, true, settingsPanning, checkNo);
                }
    
                notifyDataSetChanged();
                
                BatteryDataFragment dataFragment = (BatteryDataFragment)getSupportFragmentManager().findFragmentByTag("data");
                if( debug > 2 ) Log.v("HOGE", "dataFragment="+ dataFragment );
                if( dataFragment != null )
                {
                    dataFragment.updateResult();
                    if( settingsPanning )
                    {
                        dataFragment.panningListView(checkNo);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            doPanning = false;
        }
        
        return doPanning;
    }
    
    /**
     * Returns the value and unit pair for display. For "memory" and "battery_no", dataArray needs
     * at least 6 items. For other types, it needs at least 3 items, and the unit is items 1 and 2
     * joined.
     */
    private String[] getDataValue(String[] dataArray, String dataType)
    {
        String[] dataValArray = { "", "" };
            
        if( "memory".equals(dataType) )
        {
            dataValArray[0] = dataArray[0];
            
            dataValArray[1] = dataArray[5];
        }
        else if( "battery_no".equals(dataType) )
        {
            dataValArray[0] = dataArray[0];
            
            dataValArray[1] = dataArray[5];
        }
        else
        {
            dataValArray[0] = dataArray[0];
			
            dataValArray[1] = dataArray[1] + dataArray[2];
            
            // When both value and unit are empty, noValueText is shown instead, except for
            // temperature.
            if( FenvaDorUtil.isNullOrNone(dataValArray[0]) &&
                    FenvaDorUtil.isNullOrNone(dataValArray[1]) &&
                    !"temperature".equals(dataType) )
            {
                dataValArray[0] = noValueText;
            }
        }

        return dataValArray;
    }
    
    /**
     * Stores a battery_profile record and writes every profile's option text to
     * battery_profile.json, encoded as UTF-8, in that record's folder. Returns the reloaded record
     * only when the file was written, otherwise null.
     */
    protected MeasurementData saveProfile()
    {
        String[] modelList = { (String)deviceEntry.optionMap.get("model") };
        String[] serialList = { (String)deviceEntry.optionMap.get("serial") };
        String[] instNoList = { (String)deviceEntry.optionMap.get("instrument") };
        
        //Save Data
        Map resultMap = AppUtil.createBatteryDataMap("battery_profile", "", modelList, serialList, instNoList);
        
        try
        {
            //Open DB connection
            AppDBConnection appDB = AppDBConnection.createAppDBConnection(this);
            MeasurementDataManager mDataManager = appDB.getMeasurementDataManager();

            //Create new MeasurementData object and insert DB.
            MeasurementData mData = new MeasurementData(mDataManager, resultMap);
            // The record is read back by its new id so that "folder" holds the stored value.
            long longId = appDB.insertMeasurementData(mData);
            
            //Load new save data
            mData = appDB.getMeasurementData(String.valueOf(longId), true);
            
            appDB.close();

            List entryList = new ArrayList();

            int size = profileList.size();

            for( int index = 0 ; index < size ; index++ )
            {
                KeyValueEntry entry = profileList.get(index);
                entryList.add(AppUtil.text2json2map(entry.optionText));
                if( debug > 2 ) Log.v("HOGE", "entry.optionText="+ entry.optionText);
            }

            Map profileMap = new HashMap();
            profileMap.put("profiles", entryList);

            byte[] data = AppUtil.map2json2text(profileMap).getBytes("UTF-8");

            if( FenvaDorUtil.writeFile(new File(AppUtil.getDataSavePath(getApplicationContext(), (String)mData.get("folder")), "battery_profile.json"), data) )
            {
                return mData;
            }
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
        
        return null;
    }
    
    protected void openDataListActivity()
    {
        // Later calls do nothing, so the upload or the list screen starts at most once.
        if( isClosing ) return;
        isClosing = true;

        // Upload happens only when the cloud settings say "upload" is "yes" and there is at least
        // one record queued.
        boolean cloudUpload = cloudUserUploadData == null || !String.valueOf(cloudUserUploadData.get("upload")).equals("yes") ? false : true;
        if( uploadList.size() > 0 && cloudUpload )
        {
            //Show Dialog
            final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
            dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
            
            //Start the upload after a short delay
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    TaskCompleteListener tcListener = new TaskCompleteListener()
                    {
                        @Override
                        public void taskCompleted(Map<String,?> map)
                        {
                            String result = (String)map.get("RESULT");
                            if( result != null )
                            {
                                FenvaDorAndroidUtil.showToast(getApplicationContext(), result);
                            }
                            
                            //Close Dialog
                            try
                            {
                                // Dismissing can throw if the activity state has already been
                                // saved. Any error is ignored so the list still opens.
                                dialogFragment.dismiss();
                            }
                            catch(Exception ex){}
                            
                            startDataListActivity("function_battery", measurementData);
                        }
                    };
                    
                    for( int mi = 0 ; mi < uploadList.size() ; mi++ )
                    {
                        MeasurementData MData = uploadList.get(mi);
                        Log.v("HOGE", "MeasurementData : "+ MData.getMeasurementId() +" : "+ MData.get("folder"));
                    }

                    String cloudGroupId = (String)cloudUserUploadData.get("measurementGroupId");
                    String cloudDeviceId = (String)cloudUserUploadData.get("folder");
                    new CloudUploadHokTask(BatteryActivity.this, mHandler, tcListener, deviceManager, uploadList, cloudGroupId, cloudDeviceId).execute();
                }
            }, 250);
            if(deviceEntry.optionMap.get("model") != null && deviceEntry.optionMap.get("serial") !=null )
            {
                String model = deviceEntry.optionMap.get("model").toString();
                String serial = deviceEntry.optionMap.get("serial").toString();

                if (GuideUploadFlag)
                {
                    AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content",model,serial,app_uuid,"Battery","GuideUpload","");
                }else{
                    AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content",model,serial,app_uuid,"Battery","Upload","");
                }
                // The flag is reset so a guide finish is counted for one upload only.
                GuideUploadFlag = false;
            }

            return;
        }

        startDataListActivity("function_battery", measurementData);
    }
    
    private void releaseResources()
    {
        if( debug > 1 ) Log.v("HOGE", "destroy()");
        
        if( bleManager != null )
        {
            // Detaches this activity from the BLE manager so the manager no longer calls back into
            // a destroyed activity.
            bleManager.setGennectCrossConnectionDriver(null);
        }
        
        if( mTextToSpeech != null )
        {
            mTextToSpeech.shutdown();
        }
        
        //Clear ScreenFlag
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    @Override
    protected void onDestroy()
    {
        // Resources are released before super.onDestroy() while the window is still available to
        // clear the keep-screen-on flag.
        releaseResources();
        
        super.onDestroy();
    }
}
