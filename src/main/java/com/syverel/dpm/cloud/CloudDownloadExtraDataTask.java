/*
 * Downloads the cloud measurement data the user selected on a worker thread, unpacks each
 * downloaded ZIP, and files its folders under the user's cloud data path. execute hands the object
 * to a single-thread executor. run then calls doInBackground, which calls download, and posts
 * onPostExecute to the main looper so the listener is told on the UI thread. download gets one API
 * task per selected uuid from getCloudApiTask and extracts the returned bytes into a temporary
 * folder. It then copies each matching folder, writes header.json and a per-entry JSON file, and
 * saves the shared tag list once at the end if it grew. The result is null on success or a
 * localized error message.
 */
package com.syverel.dpm.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.db.MeasurementDataManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * 選択されたクラウドの計測データをバックグランドでダウンロードし、展開して保存するクラス
 */
public class CloudDownloadExtraDataTask  implements Runnable{
    /* TASK-MODE */
    public static final String MY_TASK_MODE = "CloudDownloadExtraDataTask";

    // バックグランドタスクで受け取ったコンテキスト
    protected Context context = null;
    
    //処理終了時の結果とコールバック
    protected String result = null;
    protected Handler mHandler;
    protected TaskCompleteListener taskCompleteListener = null;
    /**
     * Bound to the main looper, so onPostExecute and the listener callback run on the UI thread
     * whichever thread executes run.
     */
    private Handler handler = new Handler ( Looper.getMainLooper() ) ;
    
    // モード（呼び出し元から渡され、呼び出し先へ渡される部分がある）の設定
    protected String taskMode = MY_TASK_MODE;
    
    //引数1 グループID
    protected String measurementGroupId = null;
    
    //引数2 フォルダ名
    protected String folder = null;
    
    // データダウンロード先の保存パス
    protected String downloadPath = null;

    //選択されたリスト
    protected List<KeyValueEntry> selecctedList = null;
    
    private final int MAX_DOWNLOAD_CHECK_COUNT=30;
    
    /**
     * Log verbosity; the detailed logs guarded by debug>2 are printed at the value 3.
     */
    protected int debug = 3;
    
    public CloudDownloadExtraDataTask( Context context,Handler mHandler
            ,TaskCompleteListener taskCompleteListener
            ,List<KeyValueEntry> selecctedList
            ,String measurementGroupId
            ,String folder
            )
    {
        this.context = context;
        this.mHandler = mHandler;
        this.taskCompleteListener = taskCompleteListener;
        this.selecctedList =selecctedList;
        this.measurementGroupId = measurementGroupId;
        this.folder = folder;
        // The target folder is resolved once here from the group id and folder name; download
        // returns the error message if it is null or empty.
        this.downloadPath = CloudUtil.getUserCloudDataPath(context, measurementGroupId, folder);
    }

    @Override
    public void run() {
        // Runs on the executor thread; the result is kept in a field so the posted runnable can
        // read it.
        result = doInBackground();

        handler.post( new Runnable( ) {
            public void run( ) {
                onPostExecute(result);
            }
        } );
    }
    /**
     * 生成元から実行
     */
    public void execute() {
        // A fresh single-thread executor per call; calling shutdown right after submit lets the
        // submitted task finish and then releases the thread, so each execute call runs the task
        // once.
        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        threadPool.submit(this);
        threadPool.shutdown();
    }
    
    private String download(){
        try{
            

            // Both the group id and the resolved path must be present before anything is fetched,
            // otherwise the generic cloud error message becomes the result.
            if ( FenvaDorUtil.isNullOrNone( measurementGroupId ) ) {
                return context.getString(R.string.cloud_error_dialog_message);
            }
            if ( FenvaDorUtil.isNullOrNone( downloadPath ) ) {
                return context.getString(R.string.cloud_error_dialog_message);
            }

            
            // Entries whose $STATE is local_only exist only on the device and are skipped, e.g.
            // three selected entries with one local_only yield two uuids to fetch; _selecctedList
            // and uuidList stay index-aligned.
            List<KeyValueEntry> _selecctedList = new ArrayList<KeyValueEntry>();
            List<String> uuidList = new ArrayList<String>();
            //ローカルのみの分を省略
            for ( int i = 0; i < selecctedList.size(); i++ ) {
                KeyValueEntry e = selecctedList.get( i );
                String state = (String)e.optionMap.get("$STATE");
                if("local_only".equals(state))continue;
                _selecctedList.add(e);
                uuidList.add(e.key);
            }            

            //タグを用意
            List<KeyValueEntry> tagList = AppUtil.getTagList(context);
            // Size before any additions; compared at the end so the tag list is saved only when
            // new tags were appended.
            int tagCount = tagList.size();
            
            //選択データごとにダウンロード処理を行う
            { 
                for(int i=0;i< uuidList.size();i++){
                    // One API call per uuid; getResult is invoked before getExtraMap, whose BYTE[]
                    // entry carries the ZIP bytes.
                    CloudApiTask downloader = getCloudApiTask(uuidList.get( i ));
                    Log.v("HOGE","downloadApiTask="+ downloader);
                    downloader.getResult();
                    Map<String,Object> dataMap = downloader.getExtraMap();

                    Log.v("HOGE","downloadData="+ dataMap);
                    // A missing map ends the whole loop with the error message, leaving uuids
                    // handled earlier already written and skipping the tag save.
                    if( dataMap==null ) return context.getString(R.string.cloud_error_dialog_message);

                    //ダウンロードしたデータを取得
                    byte[] buf = (byte[])dataMap.get( "BYTE[]" );
                    Log.v("HOGE","hok buf="+ buf + " :  "+ buf.length);

                    //ZIPファイルを一時フォルダに展開する
                    String outPath =AppUtil.getAppFileDirPath(context,"SYVEREL_DPM/.share/")+ UUID.randomUUID().toString() +"/";
                    int num = AppUtil.extractZip(outPath,buf);
                    Log.v("HOGE","hok extractZip("+outPath+", "+buf.length+") : "+ num);
                    
                    try{
                        String headerFilePath = outPath+"header.json";
                        if(debug>2)Log.v("HOGE",new File(headerFilePath).toString() +" : "+ new File(outPath + "header.json").exists());
                        //ヘッダーファイルからデータを取得する
                        byte[] headerJsonBytes = FenvaDorUtil.getFileByteArray( outPath + "header.json" );
                        String headerJsonText = new String( headerJsonBytes, "UTF-8" );
                        if(debug>2)Log.v("HOGE","headerJsonText="+ headerJsonText);
                        // header.json is a JSON array with one map per measurement; each map's
                        // folder value, after sliceFolder, is matched against the selected
                        // entries.
                        List<?> list = AppUtil.json2list(new JSONArray(headerJsonText));
                        //項目の取得に失敗した場合はこのヘッダーの残りを処理しない
                        for(int k=0;k< list.size();k++){
                            @SuppressWarnings("unchecked")
                            Map<String,Object> data = (Map<String,Object>)list.get( k );
                            String folder = (String)data.get("folder");
                            folder = MeasurementDataManager.sliceFolder(folder);
                            
                            // Header items whose folder matches no selected entry are passed over.
                            KeyValueEntry entry = getEntry(_selecctedList, uuidList, folder);
                            if(entry!=null){
                                // A failure for one header item is printed and the loop continues
                                // with the next item.
                                try{

                                    Log.v("HOGE","entry.optionMap = "+ entry.optionMap);
                                    //データ格納先を設定
                                    String dataFlag = (String)entry.optionMap.get("$DATA_FLAG");
                                    String uuid = entry.key;
                                    File downloadPathFile = new File(downloadPath,uuid);
                                    downloadPathFile.mkdirs();
                                    //計測データリストを作成
                                    List<Map<String,Object>> datalist = new ArrayList<Map<String,Object>>();         
                                    // The saved header.json holds just this one item, so each uuid
                                    // folder describes only its own data.
                                    datalist.add(data);
                                    // A failed copy is ignored; header.json and the entry JSON are
                                    // still written.
                                    try{
                                        //正式な保存先にコピー
                                        FileUtils.copyDirectory(new File(outPath, folder), new File(downloadPathFile, folder));
                                    }
                                    catch(Exception ex ){/*失敗は無視*/ }
                                    
                                    boolean isWrite = FenvaDorUtil.writeFile( new File(downloadPathFile,"header.json"), AppUtil.list2text( datalist ).getBytes( "UTF-8" ) );
                                    Log.v("HOGE","writeFile : "+downloadPathFile +"/header.json : "+ datalist+" : "+isWrite);
                                    
                                    //未登録のタグをタグリストに追加
                                    @SuppressWarnings("unchecked")
                                    List<String> tags = (List<String>)entry.optionMap.get("tags");
                                    // Absent tags count as an empty list; blank tags are skipped
                                    // and only tags not already in tagList, by KeyValueEntry
                                    // equality, are appended.
                                    if(tags==null)tags= new ArrayList<String>();

                                    for(int n=0;n< tags.size();n++){
                                        String tag = tags.get(n);
                                        if(FenvaDorUtil.isNullOrNone( tag ))continue;
                                        KeyValueEntry tagEntry = new KeyValueEntry(tag,tag);
                                        if(!tagList.contains(tagEntry)){
                                            Log.v("HOGE","new tag by hok : "+ tag);
                                            tagList.add(tagEntry);
                                        }
                                    }
                                    //ファイルリストを作成したうえでフォルダ配下を
                                    //#fileLastmodifiedに格納
                                    String downloadFilename = entry.key+".json";
                                    // #downloadedAt takes the entry's date value as it stands at
                                    // download time.
                                    entry.optionMap.put("#downloadedAt", entry.optionMap.get("date"));
                                    Map<String,Object> fileLastmodified = new HashMap<String,Object>();                               
                                    // Paths are listed relative to the uuid folder, with its
                                    // absolute path plus a slash as the prefix; #LIST keeps them
                                    // in order and each path also maps to its lastModified time in
                                    // milliseconds.
                                    List<String> pathlist = FenvaDorUtil.getFileList(downloadPathFile.getAbsolutePath(), downloadPathFile.getAbsolutePath()+"/" );
                                    fileLastmodified.put("#LIST", pathlist);
                                    for(int m=0;m< pathlist.size();m++){
                                        File pathFile = new File(downloadPathFile,pathlist.get( m ));
                                        Log.v("HOGE","writeFile file : "+ pathFile  + " : "+ pathFile.lastModified() );
                                        fileLastmodified.put( pathlist.get( m ), pathFile.lastModified());
                                    }
                                    entry.optionMap.put("#fileLastmodified", fileLastmodified);
                                    
                                    //$で始まる項目を除いて書き出す
                                    Map<String,Object> json2hok = new HashMap<String,Object>();
                                    // Keys starting with $ (such as $STATE and $DATA_FLAG) are
                                    // left out, as are empty keys; the # keys added above are
                                    // kept.
                                    for(Map.Entry optionEntry : (Set<Map.Entry>)entry.optionMap.entrySet()){
                                        String key = String.valueOf(optionEntry.getKey());
                                        if(FenvaDorUtil.isNullOrNone( key ))continue;
                                        if(key.charAt(0)=='$')continue;
                                        json2hok.put( key,optionEntry.getValue());
                                    }
                                    Log.v("HOGE","writeFile entry.optionMap : "+ entry.optionMap);
                                    Log.v("HOGE","writeFile data : "+ json2hok);
                                    // Written next to the uuid folder as <key>.json in
                                    // downloadPath, not inside it.
                                    isWrite = FenvaDorUtil.writeFile( new File(downloadPath,downloadFilename), AppUtil.map2text( json2hok ).getBytes( "UTF-8" ) );
                                    Log.v("HOGE","writeFile : "+downloadPath +" : "+ downloadFilename+" : "+isWrite);                                  
                                }
                                catch(Exception ex){ex.printStackTrace();}
                            }
                            
                        }
                    }
                    catch(Exception ex ){ex.printStackTrace();}
                    // The temporary extraction folder is removed after each archive, also when
                    // header processing failed.
                    FileUtils.deleteQuietly(new File(outPath));
                    

                }
            }
            
            
            //変更があればセーブ
            if(tagCount!=tagList.size()){
                // Tags are only ever appended, so a size change means there are new tags to
                // persist.
                AppUtil.setTagList(context,tagList);
            }
        }
        catch(Exception ex ){ex.printStackTrace();return context.getString(R.string.cloud_error_dialog_message);}
        // null tells onPostExecute and the listener that the download succeeded.
        return null;
    }
    
    /**
     * Returns the first selected entry whose uuid option equals folderName and also appears in
     * uuidList, which holds the entries' keys; returns null if there is none.
     */
    private KeyValueEntry getEntry(List<KeyValueEntry> _selecctedList,List<String> uuidList,String folderName){
        for(int j=0;j<_selecctedList.size();j++){
            KeyValueEntry entry = _selecctedList.get( j );
            String uuid = (String)entry.optionMap.get("uuid");
            if(uuidList.contains(uuid) && folderName.equals( uuid ) ){
                return entry;
            }
        }
        return null;
    }
    
    /**
     * Supplies the API task for one uuid; this class returns null, and the method is protected so
     * a subclass can supply the task download calls getResult and getExtraMap on.
     */
    protected CloudApiTask getCloudApiTask(String uuid){return null;}; 
    /*
     * バックグランドでダウンロード処理を行う
     */
    protected String doInBackground(Void... arg0) {
        return download();
    }


    /**
     * Runs on the main thread through handler; with no listener set, the result is dropped.
     */
    protected void onPostExecute(String result) {
        if(debug>2)Log.v("HOGE","onPostExecute("+ result +")");
        // コールバックタスクが設定されていれば処理する
        if ( taskCompleteListener != null ) {
            Map<String, Object> map = new HashMap<String, Object>();
            
            // モード（呼び出し元から渡され、呼び出し先へ渡される部分がある）を設定
            map.put( "TASK_MODE", taskMode );

            // 処理結果（エラー時はメッセージ、成功時はnull）を設定
            map.put( "RESULT", result );

            taskCompleteListener.taskCompleted( map );
        }

    }

}
