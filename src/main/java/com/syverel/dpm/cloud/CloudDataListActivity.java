package com.syverel.dpm.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvador.android.util.FenvaDorAndroidUtil;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.adapter.KeyValueEntryArrayAdapter;
import com.fenvador.android.util.task.RestTask;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.DataOrderEditActivity;
import com.syverel.dpm.DataSearchActivity;
import com.syverel.dpm.KeyWordListActivity;
import com.syverel.dpm.R;
import com.syverel.dpm.ReportListActivity;
import com.syverel.dpm.ble.GennectCrossConnectionManager;
import com.syverel.dpm.ble.GennectCrossNoScanDriver;
import com.syverel.dpm.dao.DeviceManager;
import com.syverel.dpm.dao.ExportHokTask;
import com.syverel.dpm.dao.ImportHokTask;
import com.syverel.dpm.dao.MeasurementData;
import com.syverel.dpm.db.AppDBConnection;
import com.syverel.dpm.db.MeasurementDataManager;
import com.syverel.dpm.fragment.KeyWordSelectorDialogFragment;
import com.syverel.dpm.fragment.ReportCreateSettingsFragment;
import com.syverel.dpm.fragment.SelectorDialogFragment;
import com.syverel.dpm.func.energycheck.EnergyCheckUtil;
import com.syverel.dpm.func.measure.MeasureUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class CloudDataListActivity extends AppCompatActivity implements TaskCompleteListener {
	/**
	 * Verbosity switch for the log calls guarded by "debug > 2"; the value 3 enables them and any
	 * value of 2 or less silences only those guarded calls, while the unguarded log lines still
	 * run.
	 */
	protected int debug = 3;
	
	protected String title = null;
	/**
	 * Set from the EXTRA_REFERRER extra in initView; backToReferrer starts the function activity
	 * it names when the home button is pressed.
	 */
	protected String referrer = null;
	/**
	 * Set from the EXTRA_TEXT extra in initView and forwarded unchanged to the measurement viewer
	 * in openCloudData.
	 */
	protected String extraText = null;
	/**
	 * Held so that reload can switch the search on/off icons outside the menu callbacks; it stays
	 * null until onCreateOptionsMenu runs, which is why reload checks it before use.
	 */
	protected Menu mMenu = null;
	
	/**
	 * Full merged list from the last initDataList run: folders first, then cloud files, then
	 * local-only files; the adapter only ever shows a copy, filtered by reload or reduced to the
	 * checked entries by the toggle.
	 */
	protected List<KeyValueEntry> dataList = new ArrayList<>();
	protected CloudDataListAdapter dataListAdapter = null;
	/**
	 * Stays null when the DeviceManager constructor throws in onCreate; it is passed as is to the
	 * export tasks and to AppUtil.convertFile.
	 */
	protected DeviceManager deviceManager = null;

	protected MeasurementDataManager mMeasurementDataManager;
	
	/**
	 * Random UUID of the export currently expected; an ExportHokTask result is acted on only when
	 * its URI equals this value, and the cancel buttons set it to null so that a late result no
	 * longer matches and is dropped.
	 */
	protected String createHokFolder = null;
	/**
	 * Measurement data chosen for a report in onClickActionButton; the page order screen may
	 * replace its contents, and the report settings completion exports exactly this list.
	 */
	protected ArrayList<MeasurementData> reportSelectedList = new ArrayList<>();
	/**
	 * Created during field initialisation on the thread that builds the activity, so the delayed
	 * runnables posted to it run on that same thread.
	 */
	protected Handler mHandler = new Handler();
	/**
	 * Entry most recently passed to onDataItemSelected; the both-updated menu, the keyword editor
	 * result and the return from the keyword list all act on this entry, so it must be set before
	 * those dialogs are answered.
	 */
	protected KeyValueEntry lastSelectedData = null;
	private FirebaseAnalytics mFirebaseAnalytics;
	
	/**
	 * Measurement groups available to the user; exactly one is marked isSelected by loadList, and
	 * getMeasurementGroupEntry falls back to the first entry when none is marked.
	 */
	protected List<KeyValueEntry> measurementGroupList = new ArrayList<>();
	/**
	 * Parsed JSON of the last successful folder listing; initDataList() and deleteLocalData
	 * rebuild the list from it without a network request, and it is empty after a reply that
	 * failed to parse.
	 */
	protected Map lastLoadMap = new HashMap();

	/**
	 * Pending action ("report", "share" or "cloud") recorded when an action first needs a
	 * download; the listener in loadList replays it once after the next listing and then resets it
	 * to null.
	 */
	private String targetAction = null;
	/**
	 * Share type to pass back to shareFiles when a "share" action is replayed after a download.
	 */
	private String targetShareType = null;
	/**
	 * Keys of the entries that were selected when isAllDownloaded ran; the next initDataList marks
	 * matching entries as selected again and then clears this list, so the selection survives one
	 * reload.
	 */
	private List<String> targetUUidList = new ArrayList<>();
	/**
	 * Read from the PREF_APP_UUID preference in onCreate (empty when unset) and sent with every
	 * analytics event logged here.
	 */
	public String app_uuid = "";
	// ActivityResultLauncher
    protected Map<Integer, ActivityResultLauncher<Intent>> activityResultLauncherMap = new HashMap<>();
    
	/**
	 * Registers the launchers before anything else, since registerForActivityResult must be called
	 * before the activity is started, then creates the data managers before initView because
	 * initListView hands mMeasurementDataManager to the adapter and may already start loading.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	    initActivityResultLauncher();
		// A failing DeviceManager constructor is swallowed and the field stays null; later exports
		// receive that null.
		try {
			deviceManager = new DeviceManager(getApplicationContext());
		} catch (Exception e) {
		}
		mMeasurementDataManager = MeasurementDataManager.createMeasurementDataManager(this);
		initView();
		// Read after initView, so it reflects the title as it stands once the layout and action
		// bar are set up.
		title = getTitle().toString();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // An unset preference yields an empty string rather than null, so analytics calls always
        // get a non-null id.
        app_uuid = pref.getString("PREF_APP_UUID","");
	}
	// ActivityResultLauncher setting
    protected void initActivityResultLauncher() {
    	activityResultLauncherMap.put(AppUtil.REQUEST_DATA_VIEWER, getActivityResultLauncher(AppUtil.REQUEST_DATA_VIEWER));
        activityResultLauncherMap.put(AppUtil.REQUEST_CLOUD_UPLOAD_FILE_SELECT, getActivityResultLauncher(AppUtil.REQUEST_CLOUD_UPLOAD_FILE_SELECT));
        activityResultLauncherMap.put(AppUtil.REQUEST_DATA_SEARCH, getActivityResultLauncher(AppUtil.REQUEST_DATA_SEARCH));
        activityResultLauncherMap.put(AppUtil.REQUEST_REPORT_LOGO_SELECT, getActivityResultLauncher(AppUtil.REQUEST_REPORT_LOGO_SELECT));
        activityResultLauncherMap.put(AppUtil.REQUEST_REPORT_PAGE_ORDER_SELECT, getActivityResultLauncher(AppUtil.REQUEST_REPORT_PAGE_ORDER_SELECT));
        activityResultLauncherMap.put(AppUtil.REQUEST_KEY_WORD_LIST, getActivityResultLauncher(AppUtil.REQUEST_KEY_WORD_LIST));
	}
	/**
	 * Reuses the connection manager singleton, creating it with the stored device list only when
	 * getInstance() returns null, and installs a fresh no-scan driver every time the screen comes
	 * back to the front.
	 */
	@Override
	public void onResume() {
		super.onResume();
		GennectCrossConnectionManager gennectCrossConnectionManager = GennectCrossConnectionManager.getInstance();
		if (gennectCrossConnectionManager == null) {
			gennectCrossConnectionManager = GennectCrossConnectionManager.getInstance(getApplicationContext(), this, AppUtil.getDevices(getApplicationContext(), false));
		}
		gennectCrossConnectionManager.setGennectCrossConnectionDriver(new GennectCrossNoScanDriver(gennectCrossConnectionManager));
		
		// The other-menu badge is shown only when the PREF_PUSH_URL preference holds a non-empty
		// value; the cloud badge is hidden on every resume regardless.
		if(FenvaDorUtil.isNullOrNone(FenvaDorAndroidUtil.getPreferenceValue(this, "PREF_PUSH_URL", ""))) {
			findViewById(R.id.MenuOtherBadgeImageView).setVisibility(View.INVISIBLE);
		} else {
			findViewById(R.id.MenuOtherBadgeImageView).setVisibility(View.VISIBLE);
		}
		findViewById(R.id.MenuCloudBadgeImageView).setVisibility(View.INVISIBLE);
	}
	/**
	 * Forces the stored search settings for this search type to "apply=no" so a search left on
	 * elsewhere is not applied when the screen opens; it writes back only when the value differs,
	 * e.g. "yes" or a missing key both get rewritten, while "no" causes no write.
	 */
	protected void initDataSearchMap() {
		String searchType = getSearchType();
		Map<String, String> dataSearchMap = AppUtil.getDataSearchMap(getApplicationContext(), searchType);
		if (!"no".equals(dataSearchMap.get("apply"))) {
			dataSearchMap.put("apply", "no");
			AppUtil.setDataSearchMap(getApplicationContext(), dataSearchMap, searchType);
		}
	}
	/**
	 * Sets the layout and action bar first because every later step looks views up by id, reads
	 * the intent extras, resets the search flag before initListView can trigger a load and filter,
	 * and wires the header, list and footer in that order.
	 */
	protected void initView() {
		setContentView(this.getContentViewId());
		initActionBar();
		Intent intent = getIntent();
		if (intent != null) {
			referrer = intent.getStringExtra("EXTRA_REFERRER");
			extraText = intent.getStringExtra("EXTRA_TEXT");
		}
		initDataSearchMap();
		// Starts in the unchecked state to match the toggle, which reload also forces back to off
		// after every list rebuild.
		final ImageView dataListSearchCheckImageView = (ImageView) findViewById(R.id.DataListSearchCheckImageView);
		dataListSearchCheckImageView.setImageResource(R.drawable.no_checked_toggle_icon);
		ToggleButton dataListSearchCheckToggleButton = (ToggleButton) findViewById(R.id.DataListSearchCheckToggleButton);
		dataListSearchCheckToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the toggle on shows only the checked entries; since all of those are
				// checked, the all-check button is put in its clear mode with tag "check". Turning
				// it off hands the adapter the complete dataList.
				if (isChecked) {
					List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
					dataListAdapter.setList(selectedList);
					Button allCheckButton = (Button) findViewById(R.id.AllCheckButton);
					allCheckButton.setTag("check");
					allCheckButton.setText(R.string.common_clear_all);
					dataListSearchCheckImageView.setImageResource(R.drawable.checked_toggle_icon);
				} else {
					dataListAdapter.setList(dataList);
					dataListSearchCheckImageView.setImageResource(R.drawable.no_checked_toggle_icon);
				}
			}
		});
		Button allCheckButton = (Button) findViewById(R.id.AllCheckButton);
		if (allCheckButton != null) {
			// The button tag records its last action: "check" means everything was checked, so the
			// next press clears all and sets "clear"; any other tag, including the null that
			// reload sets, checks all. E.g. right after a reload the first press checks
			// everything.
			allCheckButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Button button = (Button) v;
					boolean selected = false;
					String type = (String) v.getTag();
					if ("check".equals(type)) {
						selected = false;
						v.setTag("clear");
						button.setText(R.string.common_check_all);
					} else {
						selected = true;
						v.setTag("check");
						button.setText(R.string.common_clear_all);
					}
					dataListAdapter.setChecked(selected);
				}
			});
		}
		// The action button starts the report flow; the view is optional in the layout, hence the
		// null check.
		View actionView = findViewById(R.id.ActionButton);
		if (actionView != null) {
			actionView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickActionButton();
				}
			});
		}
		// Order matters only in that initListView may start a load whose callbacks use views wired
		// by the other two calls once they complete.
		initHeaderView();
		initListView();
		initActionView();
	}
	protected void initActionBar() {
		AppUtil.initActionBar(this, "", this);
		// Makes the back arrow visible; the folder back view is shown or hidden separately by
		// loadList.
		findViewById(R.id.ActionBarBackImageView).setVisibility(View.VISIBLE);
	}
	/**
	 * Sets up a one-column grid with an adapter that starts empty, then either uses the groups
	 * passed in the intent or asks the cloud API for them; the list is filled only when a folder
	 * listing completes.
	 */
	protected RecyclerView initListView() {
		RecyclerView view = (RecyclerView) findViewById(R.id.DataListRecyclerView);
		view.setLayoutManager(new GridLayoutManager(this.getApplicationContext(), 1));
		this.dataListAdapter = new CloudDataListAdapter(this, mMeasurementDataManager, new ArrayList<>());
		view.setAdapter(this.dataListAdapter);
		this.dataListAdapter.setOnItemClickListener(new CloudDataListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(KeyValueEntry data, String type) {
				// Folder taps reload the list for that folder's path within the current group;
				// file taps open the file only when isCrossSupported(data, true) accepts it,
				// otherwise a toast explains it cannot be opened.
				String dataType = (String) data.optionMap.get("$TYPE");
				if ("folder".equals(dataType)) {
					loadList(getMeasurementGroupEntry(), data.key);
				} else if ("file".equals(dataType)) {
					boolean isSupported = CloudUtil.isCrossSupported(data, true);
					if (isSupported) {
						onDataItemSelected(data, type);
					} else {
						FenvaDorAndroidUtil.showToast(CloudDataListActivity.this, CloudDataListActivity.this.getString(R.string.cloud_cannot_open_message));
					}
				}
			}
		});
		Intent intent = getIntent();
		if (intent != null) {
			List<KeyValueEntry> measurementList = intent.getParcelableArrayListExtra("EXTRA_MEASUREMENT");
			// Without groups in the intent, the permitted groups are requested from the API; the
			// reply arrives in taskCompleted under the CloudApiTask mode, which fills
			// measurementGroupList and loads a folder.
			if (measurementList == null) {
				Map map = null;
				CloudUtil.startApi(this, this, "/my_measurement_groups/permission", null, map);
			} else {
				measurementGroupList.clear();
				int targetIndex = -1;
				// Each passed group has its optionText parsed into optionMap; a group whose text
				// fails to parse is dropped, and targetIndex points at the last selected group
				// among those kept. E.g. if the first of three fails and the second is selected,
				// the kept list is two long and targetIndex is 0.
				for (int i = 0; i < measurementList.size(); i++) {
					KeyValueEntry data = measurementList.get(i);
					try {
						data.optionMap.putAll(AppUtil.text2map(data.optionText));
						measurementGroupList.add(data);
						if (data.isSelected) {
							targetIndex = measurementGroupList.size() - 1;
						}
					} catch (Exception e) {
					}
				}
				// With no selected group the first kept group is used; when every group failed to
				// parse, nothing is loaded.
				if (targetIndex == -1 && measurementGroupList.size() > 0) {
					targetIndex = 0;
				}
				if (targetIndex != -1) {
					// The EXTRA_TEXT extra serves as the folder path to open inside the chosen
					// group.
					loadList(measurementGroupList.get(targetIndex), intent.getStringExtra("EXTRA_TEXT"));
				}
			}
		}
		return (view);
	}
	/**
	 * Returns the first group flagged isSelected, else the first group, else null; callers read
	 * .key or .optionMap from the result directly, so they rely on measurementGroupList being
	 * non-empty.
	 */
	protected KeyValueEntry getMeasurementGroupEntry() {
		KeyValueEntry data = null;
		for (int i = 0; i < measurementGroupList.size(); i++) {
			data = measurementGroupList.get(i);
			if (data.isSelected) {
				break;
			} else {
				data = null;
			}
		}
		if (data == null) {
			if (measurementGroupList.size() > 0) {
				data = measurementGroupList.get(0);
			} else {
				data = null;
			}
		}
		return (data);
	}
	/**
	 * Rebuilds the list from the cached lastLoadMap for the current group and the folder stored in
	 * the back view tag, with no network request; failures are only printed.
	 */
	protected void initDataList() {
		KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
		String folder = (String) findViewById(R.id.ActionBarBackView).getTag();
		if (folder == null) {
			folder = "";
		}
		try {
			initDataList(lastLoadMap, measurementGroupEntry, folder, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Builds the combined list in three passes: folders from "user_files", cloud files from
	 * "files" with a sync state against the local cache, then cached files the server no longer
	 * lists; a missing key in the map is treated as an empty list.
	 */
	protected void initDataList(Map map, KeyValueEntry measurementGroupEntry, final String folder, List<String> updatedList) throws Exception {
		List<KeyValueEntry> resultList = new ArrayList<>();
		List<Map> folderList = (List<Map>) map.get("user_files");
		if (folderList == null) {
			folderList = new ArrayList<>();
		}
		for (int i = 0; i < folderList.size(); i++) {
			Map<String, Object> targetMap = folderList.get(i);
			if (debug > 2) Log.v("HOGE", "user_file = " + targetMap);
			String type = (String) targetMap.get("type");
			if ("folder".equals(type)) {
				// A folder with no path gets an empty label, while its key is taken from the raw
				// map value and may stay null.
				String path = (String) targetMap.get("path");
				if (path == null) {
					path = "";
				}
				// Keeps the part after the last slash as the label, e.g. "a/b/c" gives "c"; with
				// no slash lastIndexOf returns -1 and the whole path is kept.
				String shortPath = path.substring(path.lastIndexOf("/") + 1);
				KeyValueEntry entry = new KeyValueEntry((String) targetMap.get("path"), shortPath);
				entry.optionMap.put("$TYPE", "folder");
				entry.optionMap.putAll(targetMap);
				resultList.add(entry);
			}
		}
		List<Map> dataList = (List<Map>) map.get("files");
		if (dataList == null) {
			dataList = new ArrayList<>();
		}
		// For files whose keys are in updatedList (the keys reported by an upload),
		// CloudUtil.setCloudFile is called before the local cache is read below.
		if (updatedList != null) {
			for (int i = 0; i < dataList.size(); i++) {
				Map<String, Object> targetMap = dataList.get(i);
				KeyValueEntry entry = CloudUtil.map2entry(CloudDataListActivity.this, targetMap, measurementGroupEntry.key, folder);
				if (updatedList.contains(entry.key)) {
					CloudUtil.setCloudFile(entry);
				}
			}
		}
		// Cached local entries for this group and folder, keyed by entry key; initEntry removes
		// every entry it pairs with a cloud file, so whatever remains afterwards exists only
		// locally.
		Map<String, KeyValueEntry> localDataMap = CloudUtil.getLocalDataMap(CloudDataListActivity.this, measurementGroupEntry.key, folder);
		if (debug > 2) Log.v("HOGE", "localDataMap = " + localDataMap);
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> targetMap = dataList.get(i);
			if (debug > 2) Log.v("HOGE", "file = " + targetMap);
			KeyValueEntry entry = CloudUtil.map2entry(CloudDataListActivity.this, targetMap, measurementGroupEntry.key, folder);
			initEntry(entry, localDataMap);
			// Re-selects entries recorded by isAllDownloaded so the user's selection survives the
			// reload that follows a download.
			if (targetUUidList.contains(entry.key)) {
				entry.isSelected = true;
			}
			resultList.add(entry);
		}
		// Leftover local entries get the state "local_only" and point to themselves as their local
		// entry, so checks of "$LOCAL_ENTRY" treat them as already downloaded.
		for (Map.Entry<String, KeyValueEntry> entry : localDataMap.entrySet()) {
			KeyValueEntry localEntry = entry.getValue();
			localEntry.optionMap.put("$STATE", "local_only");
			localEntry.optionMap.put("$LOCAL_ENTRY", localEntry);
			if (targetUUidList.contains(localEntry.key)) {
				localEntry.isSelected = true;
			}
			resultList.add(localEntry);
		}
		// Cleared after one use so that a later, unrelated reload does not re-select these
		// entries.
		targetUUidList.clear();
		// The list is replaced in place; the adapter sees the change only through reload, which
		// also applies the search filter.
		this.dataList.clear();
		this.dataList.addAll(resultList);
		this.reload();
	}
	/**
	 * Pairs a cloud entry with its cached local copy and derives "$STATE" from three timestamps;
	 * without a local copy the state is "cloud_only". The casts require the timestamps to be
	 * stored as Integer values.
	 */
	private void initEntry(KeyValueEntry cloudEntry, Map<String, KeyValueEntry> localDataMap) {
		KeyValueEntry localEntry = localDataMap.remove(cloudEntry.key);
		cloudEntry.optionMap.put("$LOCAL_ENTRY", localEntry);
		if (localEntry == null) {
			cloudEntry.optionMap.put("$STATE", "cloud_only");
		} else {
			long downloadedAt = 0;
			// The download time falls back to the local "updatedAt" when "#downloadedAt" is
			// absent, which makes the first two timestamps equal and the local copy count as
			// unmodified.
			if (localEntry.optionMap.get("#downloadedAt") == null) {
				downloadedAt = ((Integer) localEntry.optionMap.get("updatedAt")).longValue();
			} else {
				downloadedAt = ((Integer) localEntry.optionMap.get("#downloadedAt")).longValue();
			}
			long localUpdateAt = ((Integer) localEntry.optionMap.get("updatedAt")).longValue();
			long cloudUpdateAt = ((Integer) cloudEntry.optionMap.get("updatedAt")).longValue();
			boolean isFileUpdated = CloudUtil.isFileUpdated(localEntry);
			// A locally edited file forces the local time to -1 so it can never equal the other
			// two values.
			if (isFileUpdated) {
				localUpdateAt = -1;
			}
			// Worked cases with download time d, local time l and cloud time c: d=l=c=100 gives
			// "ok"; d=100, l=-1 (edited), c=100 gives "local_is_latest"; d=l=100, c=150 gives
			// "cloud_is_latest"; d=100, l=-1, c=150 gives "both_updated".
			if (downloadedAt == localUpdateAt && localUpdateAt == cloudUpdateAt) {
				cloudEntry.optionMap.put("$STATE", "ok");
			} else if (downloadedAt == cloudUpdateAt && downloadedAt != localUpdateAt) {
				cloudEntry.optionMap.put("$STATE", "local_is_latest");
			} else if (downloadedAt == localUpdateAt && localUpdateAt != cloudUpdateAt) {
				cloudEntry.optionMap.put("$STATE", "cloud_is_latest");
			} else {
				cloudEntry.optionMap.put("$STATE", "both_updated");
			}
			// When a local copy exists its title and tags replace the cloud values, so the list
			// and the tag filter use local data.
			cloudEntry.value = CloudUtil.getTitle(localEntry.optionMap);
			cloudEntry.optionMap.put("tags", localEntry.optionMap.get("tags"));
			cloudEntry.optionMap.put("$tags", localEntry.optionMap.get("$tags"));
		}
	}
	/**
	 * Loads a folder with no completion message, no entry to open and no updated keys.
	 */
	protected void loadList(KeyValueEntry measurementGroupEntry, String folder) {
		loadList(measurementGroupEntry, folder, null, null, null);
	}
	/**
	 * Checks the network, marks the chosen group, saves group and folder to user_meta.json so the
	 * next start can reopen them, updates the action bar and folder tag, then requests the listing
	 * 250 ms after showing a progress dialog; the reply rebuilds the list and runs any follow-up.
	 */
	protected void loadList(final KeyValueEntry measurementGroupEntry, final String folder, final String message, final KeyValueEntry openTargetEntry, final List<String> updatedList) {
		if (debug > 2) Log.v("HOGE", "loadList(" + measurementGroupEntry + ", " + folder + ", " + openTargetEntry + ")");
		boolean networkFlag = AppUtil.isNetWorkConnected(this);
		// Without a network connection nothing changes: the group selection, folder tag and list
		// stay as they were.
		if (!networkFlag) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getString(R.string.common_no_network));
			return;
		}
		for (int i = 0; i < measurementGroupList.size(); i++) {
			KeyValueEntry entry = measurementGroupList.get(i);
			// Exactly the group equal to the argument becomes selected, and its name is shown on
			// the group button.
			entry.isSelected = entry.equals(measurementGroupEntry);
			if (entry.isSelected) {
				((TextView) findViewById(R.id.CloudMeasureGroupTextView)).setText(entry.value);
			}
		}
		Map dataMap = new HashMap();
		// The key name comes from getUserMetaDataMeasurementGroupId, which a subclass may
		// override; a null folder is saved as an empty string.
		dataMap.put(getUserMetaDataMeasurementGroupId(), measurementGroupEntry.key);
		dataMap.put("measurementGroupFolder", FenvaDorUtil.replaceIfTxt(folder, null, ""));
		CloudUtil.updateCloudUserData(getApplicationContext(), "user_meta.json", dataMap);
		// Builds "folder=<path>&depth=1", encoding the path while keeping slashes, e.g. "My
		// Data/Sub" becomes "folder=My%20Data/Sub&depth=1"; an empty or null folder gives
		// "folder=&depth=1".
		StringBuilder parameters = new StringBuilder();
		parameters.append("folder=");
		if (!FenvaDorUtil.isNullOrNone(folder)) {
			parameters.append(Uri.encode(folder, "/"));
		}
		parameters.append("&depth=1");
		View actionBarBackView = findViewById(R.id.ActionBarBackView);
		TextView actionBarTitleTextView = (TextView) findViewById(R.id.ActionBarTitleTextView);
		TextView actionBarBackTextView = (TextView) findViewById(R.id.ActionBarBackTextView);
		// At the root the back view is hidden and the list title shown; inside a folder the title
		// is the last segment and the back label the parent segment, or the group name at depth
		// one. E.g. "a/b/c" shows title "c" and back label "b"; "a" shows "a" and the group name.
		if (FenvaDorUtil.isNullOrNone(folder)) {
			actionBarBackView.setVisibility(View.GONE);
			actionBarTitleTextView.setText(R.string.cloud_data_list_title);
		} else {
			actionBarBackView.setVisibility(View.VISIBLE);
			String[] array = FenvaDorUtil.getStrings(folder, "/");
			if (array.length == 1) {
				actionBarBackTextView.setText(measurementGroupEntry.value);
			} else {
				actionBarBackTextView.setText(array[array.length - 2]);
			}
			actionBarTitleTextView.setText(array[array.length - 1]);
		}
		// The tag is the single record of the current folder read by other methods, and it is set
		// before the request runs, so it changes even when the listing later fails.
		actionBarBackView.setTag(folder);
        final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
        dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
        // The request itself starts 250 ms after the progress dialog is shown, in a runnable on
        // mHandler.
        mHandler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
        			@Override
        			public void taskCompleted(Map<String, ?> map) {
        				String result = (String) map.get("RESULT");
        				// A null or empty reply leaves dataList and lastLoadMap untouched, but the
        				// dialog is still dismissed and the follow-up below still runs.
        				if (!FenvaDorUtil.isNullOrNone(result)) {
        					try {
        						// lastLoadMap is cleared before parsing, so a reply that fails to
        						// parse leaves it empty and later offline rebuilds show an empty
        						// list.
        						lastLoadMap.clear();
        						Map resultMap = AppUtil.json2map(result);
        						lastLoadMap.putAll(resultMap);
        						CloudDataListActivity.this.initDataList(resultMap, measurementGroupEntry, folder, updatedList);
        						if (!FenvaDorUtil.isNullOrNone(message)) {
            						FenvaDorAndroidUtil.showToast(CloudDataListActivity.this, message);
            					}
        					} catch (Exception e) {
        						e.printStackTrace();
        					}
        				}
        				try {
        					dialogFragment.dismiss();
        				} catch (Exception e) {
        				}
        				// An entry to open is looked up again by key in the freshly built list so
        				// it carries the new state; otherwise a parked targetAction is replayed.
        				// targetAction is reset to null afterwards, including any value the
        				// replayed call set.
        				if (openTargetEntry != null) {
        					Log.v("HOGE", "openTargetEntry=" + openTargetEntry + " : " + openTargetEntry.optionMap);
        					KeyValueEntry targetEntry = getEntry(openTargetEntry.key);
        					if (targetEntry != null) {
        						Log.v("HOGE", "openTargetEntry entry : " + targetEntry + " : " + targetEntry.optionMap);
        						openCloudData(targetEntry);
        					}
        				} else if ("report".equals(targetAction)) {
        					onClickActionButton();
        				} else if ("share".equals(targetAction)) {
        					shareFiles(targetShareType, null);
        				} else if ("cloud".equals(targetAction)) {
        					onClickCloudActionButton();
        				}
        				targetAction = null;
        			}
        		};
        		// The group key replaces the asterisk in the path template, and the template
        		// itself is passed along with the concrete path.
        		String fileApiPath = "/files/with_folders/*".replace("*", measurementGroupEntry.key);
        		CloudApiTask cloudApiTask = CloudUtil.startApi(CloudDataListActivity.this, taskCompleteListener, fileApiPath, "/files/with_folders/*", parameters.toString(), null, null);
        		// When startApi returns no task, the dialog is dismissed here.
        		if (cloudApiTask == null) {
        			try {
        				dialogFragment.dismiss();
        			} catch (Exception e) {
        			}
        		}
        	}
        }, 250);
	}
    /**
     * Linear search of dataList by key; returns null when no entry matches.
     */
    protected KeyValueEntry getEntry(String key) {
			KeyValueEntry data = null;
			for (int i = 0; i < dataList.size(); i++) {
				data = dataList.get(i);
				if (data.key.equals(key)) {
					break;
				} else {
					data = null;
				}
			}
			return(data);
	}
	protected void initHeaderView() {
		// Group and menu buttons in the header open selector dialogs whose choices come back
		// through taskCompleted.
		findViewById(R.id.CloudMeasureGroupButton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickCloudMeasureGroupButton();
			}
		});
		findViewById(R.id.CloudMenuButton).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				onClickCloudMenuButton();
			}
		});
	}
	protected void initActionView() {
		// Share and cloud-action buttons act on the current selection; the footer is configured by
		// AppUtil with this screen's name and the launcher map so that its navigation can start
		// requests here.
		findViewById(R.id.ShareButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickSendButton();
			}
		});
		findViewById(R.id.CloudActionButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickCloudActionButton();
			}
		});
		AppUtil.initFooter(this, true, true, false, true, false, "cloud_data_list", activityResultLauncherMap);
	}
	/**
	 * Export data type passed to ExportHokTask; it is the same value as getDataFlag.
	 */
	protected String getExportDataType() {
		return (getDataFlag());
	}
	/**
	 * Search settings stored for this screen's search type; reload filters by them.
	 */
	protected Map<String, String> getSearchMap() {
		String searchType = getSearchType();
		Map<String, String> dataSearchMap = AppUtil.getDataSearchMap(getApplicationContext(), searchType);
		return (dataSearchMap);
	}
    /**
     * The menu starts with the search-off icon visible and the import item hidden;
     * onPrepareOptionsMenu then sets the search icons from the stored flag.
     */
    protected void initMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.data_list_menu, menu);
		mMenu = menu;
		mMenu.findItem(R.id.DataListSearchOnMenuItem).setVisible(false);
		mMenu.findItem(R.id.DataListSearchOffMenuItem).setVisible(true);
		mMenu.findItem(R.id.DataListImportMenuItem).setVisible(false);
	}
	/**
	 * Re-evaluated each time the menu is shown, so the search icon follows the stored "apply"
	 * flag; always returns true so the menu is displayed.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (debug > 2) Log.i("HOGE", "onPrepareOptionsMenu(" + menu + ")");
		super.onPrepareOptionsMenu(menu);
		initPrepareOptionsMenu(menu);
		return true;
	}
	/**
	 * Shows the search-on icon only when the stored flag is exactly "yes"; any other value,
	 * including a missing one, shows the search-off icon.
	 */
	protected void initPrepareOptionsMenu(Menu menu) {
		mMenu = menu;
		String searchType = getSearchType();
		Map<String, String> dataSearchMap = AppUtil.getDataSearchMap(getApplicationContext(), searchType);
		if ("yes".equals(dataSearchMap.get("apply"))) {
			mMenu.findItem(R.id.DataListSearchOnMenuItem).setVisible(true);
			mMenu.findItem(R.id.DataListSearchOffMenuItem).setVisible(false);
		} else {
			mMenu.findItem(R.id.DataListSearchOnMenuItem).setVisible(false);
			mMenu.findItem(R.id.DataListSearchOffMenuItem).setVisible(true);
		}
	}
	/**
	 * Dispatches menu keys chosen in the cloud menu and cloud action menu; unknown keys do
	 * nothing.
	 */
	protected void onMenuSelected(String type) {
		if ("browser".equals(type)) {
			Map parameters = new HashMap();
			// The browser path includes the group id when the current group has a key;
			// getMeasurementGroupEntry must return a group here, because its result is
			// dereferenced directly. The session URL reply opens the browser in taskCompleted.
			if (getMeasurementGroupEntry().key != null) {
				parameters.put("path", "/Drive/rawFile?culture=" + getString(R.string.cloud_api_lang) + "&measurementGroupId=" + getMeasurementGroupEntry().key);
			} else {
				parameters.put("path", "/Drive/rawFile?culture=" + getString(R.string.cloud_api_lang));
			}
			CloudUtil.startApi(this, this, "/user/session_url", null, parameters);
	        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "OpenBrowzer","");
		} else if ("reload".equals(type)) {
			// Reloads the current folder and shows a completion toast when the listing succeeds.
			loadList(getMeasurementGroupEntry(), (String) findViewById(R.id.ActionBarBackView).getTag(), getString(R.string.cloud_data_list_load_completed), null, null);
        	AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "ReloadfromMenu","");
		} else if ("image_upload".equals(type)) {
			// Image and PDF uploads both use the upload request code; the chosen document is sent
			// in onMyActivityResult.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
		    activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_UPLOAD_FILE_SELECT).launch(intent);
        	AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "UploadAnyImage","");
		} else if ("pdf_upload".equals(type)) {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("application/pdf");
		    activityResultLauncherMap.get(AppUtil.REQUEST_CLOUD_UPLOAD_FILE_SELECT).launch(intent);
        	AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "UploadAnyPDF","");
		} else if ("upload_to_cloud".equals(type)) {
			// Menu-driven transfers pass checkFiles as true and do not open any file afterwards.
			uploadFiles(dataListAdapter.getSelectedList(), true, false);
        	AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "UploadFromMenu","");
		} else if ("download_from_cloud".equals(type)) {
			downloadFiles(dataListAdapter.getSelectedList(), true, false);
        	AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "DownloadFromMenu","");
		}
	}
	/**
	 * Passes only when the selection is non-empty and every entry's "$DATA_FLAG" is "data"; the
	 * first failing entry shows a dialog and stops the check.
	 */
	protected boolean isReportTarget() {
		return isReportTarget(dataListAdapter.getSelectedList());
	}
	protected boolean isReportTarget(List<KeyValueEntry> selectedList) {
		int size = selectedList.size();
		if (size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return (false);
		}
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = selectedList.get(i);
			String dataFlag = (String) entry.optionMap.get("$DATA_FLAG");
			if (!"data".equals(dataFlag)) {
				FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.cloud_data_list_invalid_event_type_message));
				return (false);
			}
		}
		return (true);
	}
	protected boolean isValidEventType() {
		return isValidEventType(dataListAdapter.getSelectedList());
	}
	/**
	 * Every selected entry must pass isCrossSupported with the strict flag false; the first
	 * unsupported one shows a dialog and returns false.
	 */
	protected boolean isValidEventType(List<KeyValueEntry> selectedList) {
		int size = selectedList.size();
		if (size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return (false);
		}
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = selectedList.get(i);
			boolean isSupported = CloudUtil.isCrossSupported(entry, false);
			if (!isSupported) {
				FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.cloud_data_list_invalid_event_type_message));
				return (false);
			}
		}
		return (true);
	}
	protected boolean isAllDownloaded() {
		return isAllDownloaded(dataListAdapter.getSelectedList());
	}
	/**
	 * Records the selected keys in targetUUidList and clears targetAction, then offers to download
	 * the entries that have no local copy; returns false when the selection is empty or a prompt
	 * is shown. E.g. three selected with one cloud-only entry: the dialog offers to download that
	 * one entry and false is returned.
	 */
	protected boolean isAllDownloaded(List<KeyValueEntry> selectedList) {
		targetAction = null;
		targetUUidList.clear();
		for (int i = 0; i < selectedList.size(); i++) {
			KeyValueEntry entry = selectedList.get(i);
			targetUUidList.add(entry.key);
		}
		int size = selectedList.size();
		if (size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			return (false);
		}
		final List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
		for (int i = 0; i < size; i++) {
			KeyValueEntry entry = selectedList.get(i);
			KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");
			if (localEntry == null) {
				dataList.add(entry);
			}
		}
		if (dataList.size() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.common_confirm)
					.setMessage(R.string.cloud_data_list_no_download_dialog_message)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
							downloadFiles(dataList, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			return (false);
		}
		return (true);
	}
	/**
	 * Report flow: checks selection, download state, supported types and data flags in that order,
	 * then the network; callers of isAllDownloaded park "report" so the flow resumes after the
	 * download reload.
	 */
	protected void onClickActionButton() {
		List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
		int size = selectedList.size();
		if (size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else if (!isAllDownloaded()) {
			targetAction = "report";
		} else if (!isValidEventType()) {
		} else if (!isReportTarget()) {
		} else {
			boolean networkFlag = AppUtil.isNetWorkConnected(this);
			if (!networkFlag) {
				FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.common_no_network));
				return;
			}
			// The selection order is reversed before the report list is built, so report pages
			// follow the reversed order.
			Collections.reverse(selectedList);
			reportSelectedList.clear();
			boolean isSupported = true;
			StringBuilder errorBuilder = new StringBuilder();
			for (int i = 0; i < size; i++) {
				KeyValueEntry entry = selectedList.get(i);
				MeasurementData measurement = CloudUtil.getMeasurementData(this, entry);
				// The non-short-circuit "&" still evaluates every entry; a single unsupported
				// entry turns the whole result false.
				isSupported = isSupported & CloudUtil.isCrossSupported(entry, false);
				// Entries whose measurement data cannot be read are left out of the report; type
				// validation covers only "energycheck" and "general".
				if (measurement != null) {
					String type = (String) measurement.get("type");
					if ("energycheck".equals(type)) {
						boolean isValid = EnergyCheckUtil.isValid(getApplicationContext(), "report", measurement);
						if (!isValid) {
							// Each invalid type is named once, comma-separated, e.g. two invalid
							// general entries and one invalid energy check give
							// "general,energycheck" in order of first appearance.
							if (errorBuilder.indexOf("energycheck") == -1) {
								if (errorBuilder.length() != 0) {
									errorBuilder.append(",");
								}
								errorBuilder.append("energycheck");
							}
						}
					} else if ("general".equals(type)) {
						boolean isValid = MeasureUtil.isValid(getApplicationContext(), "report", measurement);
						if (!isValid) {
							if (errorBuilder.indexOf("general") == -1) {
								if (errorBuilder.length() != 0) {
									errorBuilder.append(",");
								}
								errorBuilder.append("general");
							}
						}
					}
					reportSelectedList.add(measurement);
				}
			}
			// Outcomes are checked in priority order: any unsupported entry, then no readable
			// data, then invalid types, and only then the settings dialog opens.
			if (!isSupported) {
				FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm), getString(R.string.cloud_data_list_no_report_dialog_message));
			} else if (reportSelectedList.size() == 0) {
				FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm), getString(R.string.cloud_data_list_report_invalid_message));
			} else if (errorBuilder.length() != 0) {
				showInvalidDataAlertDialog("report", errorBuilder.toString());
			} else {
				Map<String, String> headerMap = AppUtil.getReportHeaderMap(getApplicationContext());
				openReportCreateSettingsFragment(headerMap);
			}
		}
	}
	/**
	 * Lets the user create the report anyway or cancel; on cancel an explanation appears only when
	 * "general" is among the invalid types, so an energy-check-only problem cancels silently. The
	 * mode is only logged.
	 */
	protected void showInvalidDataAlertDialog(String mode, final String invalidDataType) {
		if (debug > 2) Log.v("HOGE", "showInvalidDataAlertDialog(" + mode + ", " + invalidDataType + ")");
		new AlertDialog.Builder(CloudDataListActivity.this)
				.setTitle(R.string.common_confirm)
				.setMessage(R.string.data_list_invalid_data_alert_dialog_message)
				.setPositiveButton(R.string.data_list_invalid_data_alert_button_create, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						Map<String, String> headerMap = AppUtil.getReportHeaderMap(getApplicationContext());
						openReportCreateSettingsFragment(headerMap);
					}
				})
				.setNegativeButton(R.string.data_list_invalid_data_alert_button_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						StringBuilder messageBuilder = new StringBuilder();
						if (invalidDataType.contains("general")) {
							messageBuilder.append(getString(R.string.function_measure_report_invalid_dialog_message));
						}
						if (messageBuilder.length() != 0) {
							FenvaDorAndroidUtil.showAlertDialog(CloudDataListActivity.this, getString(R.string.common_confirm), messageBuilder.toString());
						}
					}
				})
				.show();
	}
	/**
	 * Opens the report settings dialog prefilled from the stored header map; its result arrives in
	 * taskCompleted under the settings-completed, logo, page-order and data-title modes.
	 */
	protected void openReportCreateSettingsFragment(Map<String, String> headerMap) {
		ReportCreateSettingsFragment createSettingsFragment = ReportCreateSettingsFragment.newInstance(getResources().getString(R.string.report_create_settings_title), headerMap.get("title"), headerMap.get("sub_title"), headerMap.get("destination"), headerMap.get("creator"), headerMap.get("logo"), headerMap.get("data_title_setting"));
		createSettingsFragment.show(getSupportFragmentManager(), "ReportCreateSettingsFragment");
	}
	/**
	 * OK uploads just this entry and opens it after the reload; Cancel opens the local copy as it
	 * is.
	 */
	private void showUploadConfirmDialog(final KeyValueEntry entry, String message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.common_confirm)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();
						selectedList.add(entry);
						uploadFiles(selectedList, false, true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						openCloudData(entry);
					}
				})
				.show();
	}
	/**
	 * OK downloads just this entry and opens it after the reload; Cancel opens the local copy as
	 * it is.
	 */
	private void showDownloadConfirmDialog(final KeyValueEntry entry, String message) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.common_confirm)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();
						selectedList.add(entry);
						downloadFiles(selectedList, false, true);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						openCloudData(entry);
					}
				})
				.show();
	}
	/**
	 * Handles taps on list rows: "check" toggles selection, "data" opens the file after any needed
	 * transfer, and "tag" edits keywords; lastSelectedData is recorded first so later dialog
	 * results know the entry.
	 */
	protected void onDataItemSelected(KeyValueEntry entry, String uri) {
		lastSelectedData = entry;
		if ("check".equals(uri)) {
			entry.isSelected = !entry.isSelected;
			this.dataListAdapter.notifyDataSetChanged();
		} else if ("data".equals(uri)) {
			KeyValueEntry localEntry = (KeyValueEntry) entry.optionMap.get("$LOCAL_ENTRY");
			Log.v("HOGE", "onDataItemSelected localEntry : " + localEntry);
			// Without a local copy the file is always downloaded first, then opened by the reload
			// that follows.
			if (localEntry == null) {
				List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();
				selectedList.add(entry);
				downloadFiles(selectedList, false, true);
			} else {
				// In a writable group the sync state decides between upload, download or choice
				// prompts; a read-only group opens the local copy whatever its state, since it
				// cannot upload.
				boolean isWritable = "writable".equals(getMeasurementGroupEntry().optionMap.get("permission"));
				if (isWritable) {
					String state = (String) entry.optionMap.get("$STATE");
					if ("local_only".equals(state)) {
						showUploadConfirmDialog(entry, getString(R.string.cloud_data_list_open_local_only_message));
					} else if ("cloud_is_latest".equals(state)) {
						showDownloadConfirmDialog(entry, getString(R.string.cloud_data_list_open_cloud_is_latest_message));
					} else if ("local_is_latest".equals(state)) {
						showUploadConfirmDialog(entry, getString(R.string.cloud_data_list_open_local_is_latest_message));
					} else if ("both_updated".equals(state)) {
						try {
							// The chosen action returns as "both_updated_menu" in taskCompleted
							// and is applied to lastSelectedData.
							List<KeyValueEntry> dataList = KeyValueEntry.getList(this, "cloud_data_list_both_updated_menu");
							CloudDataActonSelectorDialogFragment.newInstance(getString(R.string.common_confirm), "both_updated_menu", dataList, getString(R.string.cloud_data_list_open_both_updated_message), false).show(getSupportFragmentManager(), "SelectorDialogFragment");
						} catch (Exception e) {
						}
					} else if ("cloud_only".equals(state)) {
						List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();
						selectedList.add(entry);
						downloadFiles(selectedList, false, true);
					} else if ("ok".equals(state)) {
						openCloudData(entry);
					}
				} else {
					openCloudData(entry);
				}
			}
		} else if ("tag".equals(uri)) {
			String state = (String) entry.optionMap.get("$STATE");
			// A cloud-only file must be downloaded before its tags can be edited, so this only
			// prompts for the download.
			if ("cloud_only".equals(state)) {
				List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();
				selectedList.add(entry);
				isAllDownloaded(selectedList);
			} else {
				String title = getResources().getString(R.string.data_key_word_set_title);
				List<String> tags = (List<String>) entry.optionMap.get("$tags");
				// The tag text gets a trailing tab here and a leading tab below so an item is
				// checked only when its value appears as a whole tab-bounded entry; with tags "A"
				// and "AB", an item "B" is not matched.
				String tagString = "";
				if (tags != null) {
					tagString = FenvaDorUtil.getDebugText(tags, "\t") + "\t";
				}
				List<KeyValueEntry> dataList = AppUtil.getTagList(getApplicationContext());
				List<KeyValueEntry> itemList = new ArrayList<KeyValueEntry>();
				for (int i = 0; i < dataList.size(); i++) {
					KeyValueEntry data = dataList.get(i);
					KeyValueEntry item = new KeyValueEntry(data.key, data.value);
					item.optionText = data.optionText;
					item.isSelected = ("\t" + tagString).contains("\t" + item.value + "\t");
					itemList.add(item);
				}
				KeyWordSelectorDialogFragment.newInstance(title, "SELECTOR_MODE_MULTI", "EDIT_TYPE_KEY_WORD", itemList, null).show(getSupportFragmentManager(), "SelectorDialogFragment");
			}
		}
	}
	/**
	 * Group choice returns with URI "group" in taskCompleted, which opens the chosen group at its
	 * root folder.
	 */
	protected void onClickCloudMeasureGroupButton() {
		SelectorDialogFragment.newInstance(getResources().getString(R.string.function_cloudmonitor_group_selector_title), "SELECTOR_MODE_ITEMS", "group", measurementGroupList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
	}
	/**
	 * Read-only groups lose every menu item whose key ends with "_upload"; any exception, such as
	 * having no current group, silently skips the menu.
	 */
	protected void onClickCloudMenuButton() {
		String title = getResources().getString(R.string.common_menu);
		try {
			KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
			List<KeyValueEntry> dataList = (KeyValueEntry.getList(this, "cloud_data_list_menu"));
			List<KeyValueEntry> itemList = new ArrayList<>();
			boolean isWritable = "writable".equals(measurementGroupEntry.optionMap.get("permission"));
			if (isWritable) {
				itemList.addAll(dataList);
			} else {
				for (int i = 0; i < dataList.size(); i++) {
					KeyValueEntry entry = dataList.get(i);
					if (entry.key.endsWith("_upload")) {
						continue;
					}
					itemList.add(entry);
				}
			}
			SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS", "cloud_menu", itemList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
		} catch (Exception e) {
		}
	}
	/**
	 * Starts sharing with no type chosen, which shows the format picker.
	 */
	protected void onClickSendButton() {
		shareFiles(null, null);
	}
	/**
	 * Multi-step share: without a type it shows the formats that fit the selection; a chosen type
	 * re-enters here, and types that need a file name style show that picker, whose answer
	 * re-enters with nameType set. Selections needing downloads park the type in targetShareType.
	 */
	protected void shareFiles(String shareType, String nameType) {
		List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
		int size = selectedList.size();
		if (size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else if (!isAllDownloaded()) {
			targetAction = "share";
			targetShareType = shareType;
		} else if (!isValidEventType()) {
		} else {
			boolean hasOnlyImg = true;
			boolean hasOnlyPdf = true;
			boolean hasOnlyCsv = true;
			boolean hasPdf = false;
			boolean hasEnergyCheck = false;
			// The flags summarise the whole selection by lowercase event type: "_img" suffix,
			// "pdf", "energycheck", and everything else counted as CSV. E.g. one image and one PDF
			// leave hasOnlyImg and hasOnlyPdf false and hasPdf true.
			for (int i = 0; i < size; i++) {
				KeyValueEntry entry = selectedList.get(i);
				String eventType = (String) entry.optionMap.get("eventType");
				if (eventType == null) {
					eventType = "";
				} else {
					eventType = eventType.toLowerCase();
				}
				boolean isImg = eventType.endsWith("_img");
				hasOnlyImg = hasOnlyImg & isImg;
				boolean isPdf = eventType.equals("pdf");
				hasOnlyPdf = hasOnlyPdf & isPdf;
				hasPdf = hasPdf | isPdf;
				boolean isEnergyCheck = eventType.equals("energycheck");
				boolean isCsv = !isImg & !isPdf & !isEnergyCheck;
				hasOnlyCsv = hasOnlyCsv & isCsv;
				hasEnergyCheck = hasEnergyCheck | isEnergyCheck;
			}
			String title = getResources().getString(R.string.data_format_title);
			// A single file may be offered in its own format (PDF, JPG or CSV); an energy check
			// entry matches none of these and only the hok format is offered.
			if (size == 1) {
				List<KeyValueEntry> itemList = new ArrayList<KeyValueEntry>();
				if (hasOnlyPdf) {
					itemList.add(new KeyValueEntry("pdf", getResources().getString(R.string.data_format_pdf)));
				} else if (hasOnlyImg) {
					itemList.add(new KeyValueEntry("img", getResources().getString(R.string.data_format_jpg)));
				} else if (hasOnlyCsv) {
					itemList.add(new KeyValueEntry("csv", getResources().getString(R.string.data_format_csv)));
				}
				itemList.add(new KeyValueEntry("hok", getResources().getString(R.string.data_format_hok)));
				if (shareType == null) {
					SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS", "share", itemList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
				} else {
					if ("hok".equals(shareType)) {
						if (nameType == null) {
							showSelectNameTypeDialog(shareType);
						} else {
							AppUtil.incrementOperationSummary(this, "PREF_export_data_type_hok");
							exportHok(shareType, nameType.equals("title"));
				            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataTypeHok", "ShareCloudTab","");
						}
					} else if ("hok.zip".equals(shareType)) {
						AppUtil.incrementOperationSummary(this, "PREF_export_data_type_hok");
						exportHok(shareType);
			            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataTypeHok", "ShareCloudTab","");
					} else {
						if (nameType == null) {
							showSelectNameTypeDialog(shareType);
						} else {
							// The file goes into a fresh random UUID directory and is named
							// "<title or timestamp>_<type>_1.<ext>", e.g. title "Room" with CSV
							// gives "<uuid>/Room_<type>_1.csv"; an empty title adds no prefix, and
							// PDFs always use "pdf_1.pdf" after the prefix.
							MeasurementData measurement = CloudUtil.getMeasurementData(this, selectedList.get(0));
							String eventType = (String) measurement.get("type");
								try {
									StringBuilder fileName = new StringBuilder();
									fileName.append(UUID.randomUUID().toString());
									fileName.append("/");
									if (nameType.equals("title")) {
										String fileTitle = measurement.getTitle();
										if (!fileTitle.equals("")) {
											fileName.append(fileTitle);
											fileName.append("_");
										}
							            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithTitle", "ShareCloudTab","");
									} else {
										fileName.append(FenvaDorUtil.format("yyyyMMddHHmmss", Calendar.getInstance().getTime()));
										fileName.append("_");
							            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithTime", "ShareCloudTab","");
									}
									if ("csv".equals(shareType)) {
										fileName.append(eventType);
										fileName.append("_1.csv");
										AppUtil.incrementOperationSummary(this, "PREF_export_data_type_csv");
										AppUtil.incrementOperationSummary(this, "PREF_export_" + measurement.getType() + "_with_csv");
							            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithCsv", "ShareCloudTab",measurement.getType());
									} else if ("img".equals(shareType)) {
										fileName.append(eventType);
										fileName.append("_1.jpg");
										AppUtil.incrementOperationSummary(this, "PREF_export_data_type_img");
										AppUtil.incrementOperationSummary(this, "PREF_export_" + measurement.getType() + "_with_img");
							            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithImg", "ShareCloudTab",measurement.getType() );
									} else if ("pdf".equals(shareType)) {
										fileName.append("pdf");
										fileName.append("_1.pdf");
										AppUtil.incrementOperationSummary(this, "PREF_export_data_type_pdf");
										AppUtil.incrementOperationSummary(this, "PREF_export_" + measurement.getType() + "_with_pdf");
							            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithPdf", "ShareCloudTab",measurement.getType());
									}
									// The file is written under the app's share directory and
									// exposed through the FileProvider authority
									// "<package>.provider"; the ClipData copy of the URI lets the
									// read grant reach the app picked in the chooser.
									File sharedDirectory = new File(AppUtil.getAppFileDirPath(getApplicationContext(), "SYVEREL_DPM/.share/"));
									File outputFile = new File(sharedDirectory, fileName.toString());
									FenvaDorUtil.writeFile(outputFile, AppUtil.convertFile(getApplicationContext(), deviceManager, measurement));
									Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", outputFile);
									Log.i("HOGE", "uri=" + Uri.fromFile(outputFile));
									Intent sendIntent = new Intent();
									sendIntent.setAction(Intent.ACTION_SEND);
									sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
									sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
									sendIntent.setType("*/*");
									sendIntent.setClipData(ClipData.newRawUri("", uri));
										startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.data_list_button_share)));
								} catch (Exception e) {
									FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.commmon_error_message));
								}
						}
					}
				}
			} else {
				// For several files, a single zip format is offered only when all share one kind,
				// or a CSV/image mix with no PDF or energy check; hok is always offered.
				List<KeyValueEntry> itemList = new ArrayList<KeyValueEntry>();
				if (hasOnlyPdf) {
					itemList.add(new KeyValueEntry("pdf_zip", getResources().getString(R.string.data_format_pdf_zip)));
				} else if (hasOnlyImg) {
					itemList.add(new KeyValueEntry("img_zip", getResources().getString(R.string.data_format_jpg_zip)));
				} else if (hasOnlyCsv ) {
					itemList.add(new KeyValueEntry("csv_zip", getResources().getString(R.string.data_format_csv_zip)));
				} else if (!hasPdf && !hasEnergyCheck) {
					itemList.add(new KeyValueEntry("csv_jpg_zip", getResources().getString(R.string.data_format_csv_jpg_zip)));
				}
				itemList.add(new KeyValueEntry("hok", getResources().getString(R.string.data_format_hok)));
				if (shareType == null) {
					SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS", "share", itemList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
				} else {
					// Hok formats export directly without asking for a name style.
					if ("hok".equals(shareType)) {
						exportHok(shareType);
						AppUtil.incrementOperationSummary(this, "PREF_export_data_type_hok");
			            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataTypeHok", "ShareCloudTab","");
					} else if ("hok.zip".equals(shareType)) {
						exportHok(shareType);
						AppUtil.incrementOperationSummary(this, "PREF_export_data_type_hok");
			            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataTypeHok", "ShareCloudTab","");
					} else {
							// Every zip choice asks for a name style and then exports as "zip", so
							// the specific zip type only travels through the name dialog.
							if (nameType == null) {
								showSelectNameTypeDialog(shareType);
							} else {
							boolean titleFlag = nameType.equals("title");
							exportHok("zip", titleFlag);
							AppUtil.incrementOperationSummary(this, "PREF_export_data_type_zip");
							if(titleFlag) {
					            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithTitle", "ShareCloudTab","");
							} else {
					            AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithTime", "ShareCloudTab","");
							}
							AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataTypeZip", "ShareCloudTab","");
						}
					}
				}
			}
		}
	}
	/**
	 * The share type travels as the dialog's URI and returns with the chosen style in
	 * TASK_MODE_SELECTOR_NAME_SELECTED, where shareFiles resumes with both values.
	 */
	protected void showSelectNameTypeDialog(String shareType) {
		List<KeyValueEntry> itemList = new ArrayList<KeyValueEntry>();
		itemList.add(new KeyValueEntry("date", getResources().getString(R.string.format_date)));
		itemList.add(new KeyValueEntry("title", getResources().getString(R.string.format_title)));
		SelectorDialogFragment.newInstance(getResources().getString(R.string.format_file_name), "SELECTOR_MODE_FILENAME", shareType, itemList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
	}
	/**
	 * Once every selected entry has a local copy, shows the cloud action menu; read-only groups
	 * lose items whose keys start with "upload_", and choices return as "cloud_action_menu".
	 */
	protected void onClickCloudActionButton() {
		List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
		int size = selectedList.size();
		if (size == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else if (!isAllDownloaded()) {
			targetAction = "cloud";
		} else {
			KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
			String title = getResources().getString(R.string.common_menu);
			try {
				boolean isWritable = "writable".equals(measurementGroupEntry.optionMap.get("permission"));
				List<KeyValueEntry> dataList = (KeyValueEntry.getList(this, "cloud_data_list_action_menu"));
				List<KeyValueEntry> itemList = new ArrayList<>();
				if (isWritable) {
					itemList.addAll(dataList);
				} else {
					for (int i = 0; i < dataList.size(); i++) {
						KeyValueEntry entry = dataList.get(i);
						if (entry.key.startsWith("upload_")) {
							continue;
						}
						itemList.add(entry);
					}
				}
				SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS", "cloud_action_menu", itemList, true).show(getSupportFragmentManager(), "SelectorDialogFragment");
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Entries without "$DATA_FLAG" are plain files opened by an external viewer through a
	 * FileProvider URI with the MIME type from the content resolver; measurement entries open in
	 * the app viewer with the "cloud" source.
	 */
	protected void openCloudData(final KeyValueEntry entry) {
		String dataFlag = (String) entry.optionMap.get("$DATA_FLAG");
		Log.v("HOGE", "openCloudData dataFlag : " + dataFlag);
		if (FenvaDorUtil.isNullOrNone(dataFlag)) {
			File file = new File((String) entry.optionMap.get("$DATA_PATH"), (String) entry.optionMap.get("fileName"));
			Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
			String mime = getContentResolver().getType(uri);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			Log.v("HOGE", "mime=" + mime);
			intent.setDataAndType(uri, mime);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// A chooser is used when no activity resolves the intent.
			if(intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				startActivity(Intent.createChooser(intent, getString(R.string.common_confirm)));
			}
			Log.v("HOGE", "startActivity");
		} else {
			MeasurementData measurementData = CloudUtil.getMeasurementData(this, entry);
			AppUtil.startViewerActivity(CloudDataListActivity.this, measurementData, null, null, new ArrayList<>(), "cloud", extraText);
			// Analytics is logged only for measurement data with a known type.
			if (measurementData.getType() != null) {
		        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "OpenCloudData",measurementData.getType());
			}
		}
	}
	/**
	 * Uploads the entries to the current group and folder captured at call time; after completion
	 * it reloads the folder, passing the uploaded keys reported in "MESSAGE" as updatedList and
	 * the first entry to open when requested.
	 */
	protected void uploadFiles(final List<KeyValueEntry> selectedList, final boolean checkFilesApi, final boolean openCloudData) {
		final KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
		String folder = (String) findViewById(R.id.ActionBarBackView).getTag();
		if (folder == null) {
			folder = "";
		}
		final String currentFolder = folder;
        final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
        dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
        mHandler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
        			@Override
        			public void taskCompleted(Map<String, ?> map) {
    					KeyValueEntry openEntry = null;
    					String result = (String) map.get("RESULT");
        				// A non-empty RESULT is shown as a toast and no entry is opened; the
        				// completion toast appears only when RESULT is null, not when it is an
        				// empty string.
        				if (!FenvaDorUtil.isNullOrNone(result)) {
        					FenvaDorAndroidUtil.showToast(getApplicationContext(), result);
        				} else {
        					if (openCloudData) {
        						openEntry = selectedList.get(0);
        					} else {
        						if (result == null) FenvaDorAndroidUtil.showToast(getApplicationContext(), getString(R.string.cloud_data_list_upload_completed));
        					}
        				}
	        			try {
	    					dialogFragment.dismiss();
	    				} catch (Exception e) {
	    				}
	        			List<String> uuidList = (List<String>) map.get("MESSAGE");
    					loadList(getMeasurementGroupEntry(), (String) findViewById(R.id.ActionBarBackView).getTag(), null, openEntry, uuidList);
        			}
        		};
        		new CloudUploadTask(CloudDataListActivity.this, mHandler, taskCompleteListener, selectedList, measurementGroupEntry.key, currentFolder, checkFilesApi).execute();
        	}
        }, 250);
	}
	/**
	 * Downloads the entries for the current group and folder captured at call time, then reloads
	 * the folder and opens the first entry when requested.
	 */
	protected void downloadFiles(final List<KeyValueEntry> selectedList, final boolean checkFiles, final boolean openCloudData) {
		final KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
		String folder = (String) findViewById(R.id.ActionBarBackView).getTag();
		if (folder == null) {
			folder = "";
		}
		final String currentFolder = folder;
        final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
        dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
        mHandler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		TaskCompleteListener taskCompleteListener = new TaskCompleteListener() {
        			@Override
        			public void taskCompleted(Map<String, ?> map) {
        				KeyValueEntry openEntry = null;
        				String result = (String) map.get("RESULT");
        				if (!FenvaDorUtil.isNullOrNone(result)) {
        					FenvaDorAndroidUtil.showToast(getApplicationContext(), result);
        				} else {
        					// If any selected entry was local-only, an alert is shown instead of
        					// opening or toasting, even when openCloudData is true.
        					boolean localOnlyFlag = false;
        					for (int i = 0; i < selectedList.size(); i++) {
        						KeyValueEntry entry = selectedList.get(i);
        						String state = (String) entry.optionMap.get("$STATE");
                				if("local_only".equals(state)){
                					localOnlyFlag = true;
                    				break;
                				}	
        					}
        					if(localOnlyFlag) {
                				FenvaDorAndroidUtil.showAlertDialog(CloudDataListActivity.this, getString(R.string.common_confirm), getString(R.string.cloud_data_list_download_completed_local_only_message));
        					} else {
	        					if (openCloudData) {
	        						openEntry = selectedList.get(0);
	        					} else {
	        						if (result == null) FenvaDorAndroidUtil.showToast(getApplicationContext(), getString(R.string.cloud_data_list_download_completed));
	        					}
        					}
        				}
	        			try {
	    					dialogFragment.dismiss();
	    				} catch (Exception e) {
	    				}
	        			loadList(getMeasurementGroupEntry(), (String) findViewById(R.id.ActionBarBackView).getTag(), null, openEntry, null);
        			}
        		};
        		new CloudDownloadTask(CloudDataListActivity.this, mHandler, taskCompleteListener, selectedList, measurementGroupEntry.key, currentFolder, checkFiles).execute();
        	}
        }, 250);
	}
	/**
	 * Exports the selection to a hok package for sharing: counts each type in the operation
	 * summary, starts ExportHokTask with a fresh createHokFolder, and the task's result arrives in
	 * taskCompleted with message "share". Cancelling clears createHokFolder so that result is
	 * ignored.
	 */
	protected void exportHok(String shareType) {
		List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
		if (selectedList.size() == 0) {
			// 選択されていない場合
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else {
			final ProgressDialog progressDialog = AppUtil.createProgressDialog(CloudDataListActivity.this, getResources().getString(R.string.common_in_archiving));
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					createHokFolder = null;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
			progressDialog.show();
			
			List<String> keys = new ArrayList<String>();
			List<MeasurementData> exportList = new ArrayList<MeasurementData>();
			for (int i = 0; i < selectedList.size(); i++) {
				KeyValueEntry data = selectedList.get(i);
				MeasurementData dpmData = CloudUtil.getMeasurementData(this, data);
				// Summary keys per entry: "PREF_export_<type>" plus a suffix from the share type
				// or data type, e.g. a PDF shared as hok adds "PREF_export_pdf_with_hok"; energy
				// check entries outside hok get only the base key.
				String type = dpmData.getType();
				keys.add("PREF_export_" + type);
				if ("hok".equals(shareType)) {
					keys.add("PREF_export_" + type + "_with_hok");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithHok", "ShareCloudTab",type);
				} else if (type.endsWith("_img")) {
					keys.add("PREF_export_" + type + "_with_img");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithImg", "ShareCloudTab",type);
				} else if (type.equals("pdf")) {
					keys.add("PREF_export_" + type + "_with_pdf");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithPdf", "ShareCloudTab",type);
				} else if (type.equals("energycheck")) {
				} else {
					keys.add("PREF_export_" + type + "_with_csv");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithCsv", "ShareCloudTab",type);
				}
				exportList.add(dpmData);
			}
			AppUtil.incrementOperationSummary(CloudDataListActivity.this, FenvaDorUtil.a2s(keys));
			
			// A new UUID per export, so only the most recent export's result matches in
			// taskCompleted.
			createHokFolder = UUID.randomUUID().toString();
			ExportHokTask task = new ExportHokTask(this, this, deviceManager, null, createHokFolder, exportList, false, getExportDataType(), shareType) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			};
			task.setMessage("share");
			task.execute();
		}
	}
	/**
	 * Same export as the single-argument form, but passes titleFlag so the task can name files by
	 * title instead of time.
	 */
	protected void exportHok(String shareType, boolean titleFlag) {
		List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
		if (selectedList.size() == 0) {
			// 選択されていない場合
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else {
			final ProgressDialog progressDialog = AppUtil.createProgressDialog(CloudDataListActivity.this, getResources().getString(R.string.common_in_archiving));
			progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					createHokFolder = null;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
			progressDialog.show();
			
			List<String> keys = new ArrayList<String>();
			List<MeasurementData> exportList = new ArrayList<MeasurementData>();
			for (int i = 0; i < selectedList.size(); i++) {
				KeyValueEntry data = selectedList.get(i);
				MeasurementData dpmData = CloudUtil.getMeasurementData(this, data);
				String type = dpmData.getType();
				keys.add("PREF_export_" + type);
				if ("hok".equals(shareType)) {
					keys.add("PREF_export_" + type + "_with_hok");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithHok", "ShareCloudTab",type);
				} else if (type.endsWith("_img")) {
					keys.add("PREF_export_" + type + "_with_img");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithImg", "ShareCloudTab",type);
				} else if (type.equals("pdf")) {
					keys.add("PREF_export_" + type + "_with_pdf");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithPdf", "ShareCloudTab",type);
				} else if (type.equals("energycheck")) {
				} else {
					keys.add("PREF_export_" + type + "_with_csv");
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "ExportDataWithCsv", "ShareCloudTab",type);
				}
				exportList.add(dpmData);
			}
			AppUtil.incrementOperationSummary(CloudDataListActivity.this, FenvaDorUtil.a2s(keys));
			
			createHokFolder = UUID.randomUUID().toString();
			ExportHokTask task = new ExportHokTask(this, this, deviceManager, null, createHokFolder, exportList, false, getExportDataType(), shareType, titleFlag) {
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			};
			task.setMessage("share");
			task.execute();
		}
	}
    /**
     * Opens the activity named by referrer and closes this screen.
     */
    protected void backToReferrer() {
			AppUtil.startFunctionActivity(this, referrer);
			this.finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		initMenu(menu);
		return(super.onCreateOptionsMenu(menu));
	}
	/**
	 * Home returns to the referrer; either search icon opens the search screen with the models
	 * present in the list, and its return rebuilds the list; delete needs a selection before the
	 * confirmation.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			backToReferrer();
			return(true);
		} else if (itemId == R.id.DataListSearchOnMenuItem || itemId == R.id.DataListSearchOffMenuItem) {
			Intent dataSearchIntent = new Intent(getApplicationContext(), DataSearchActivity.class);
			dataSearchIntent.putExtra("EXTRA_REFERRER", getDataFlag());
			dataSearchIntent.putStringArrayListExtra("EXTRA_DEVICE", new ArrayList<>(getModels()));
			activityResultLauncherMap.get(AppUtil.REQUEST_DATA_SEARCH).launch(dataSearchIntent);
			return(true);
		} else if (itemId == R.id.DataListDeleteMenuItem) {
			List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
			if (selectedList.size() == 0) {
				FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			} else {
				confirmDeleteDialog();
			}
			return(true);
		} else {
			return(super.onOptionsItemSelected(item));
		}
	}
	/**
	 * Writable groups offer deleting local copies only or everything; read-only groups can delete
	 * local copies only.
	 */
	private void confirmDeleteDialog() {
		boolean isWritable = "writable".equals(getMeasurementGroupEntry().optionMap.get("permission"));
		if (isWritable) {
			try {
				List<KeyValueEntry> dataList = (KeyValueEntry.getList(this, "cloud_data_list_delete_menu"));
				CloudDataActonSelectorDialogFragment.newInstance(getString(R.string.common_confirm), "delete_menu", dataList, getString(R.string.cloud_data_list_delete_dialog_message), true).show(getSupportFragmentManager(), "SelectorDialogFragment");
			} catch (Exception e) {
			}
		} else {
			new AlertDialog.Builder(this)
				.setTitle(R.string.common_confirm)
				.setMessage(R.string.cloud_data_list_delete_local_data_dialog_message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						deleteLocalData(true);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
	}
	/**
	 * Deletes the local copies, then asks the API to delete the selected keys and waits for the
	 * outcome inside the delayed runnable; a null outcome shows an error toast, otherwise the
	 * folder reloads with a completion message.
	 */
	protected void deleteCloudData() {
		final List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
		if (selectedList.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else {
			final CloudUploaderDialogFragment dialogFragment = CloudUploaderDialogFragment.newInstance(false);
	        dialogFragment.show(getSupportFragmentManager(), "CloudUploaderDialogFragment");
	        mHandler.postDelayed(new Runnable() {
	        	@Override
	        	public void run() {
	        		// Local copies are removed first and without a reload, so they are gone even
	        		// when the cloud deletion later fails.
	        		deleteLocalData(selectedList, false);
	        		List<String> keyList = new ArrayList<String>();
	    			for (int i = 0; i < selectedList.size(); i++) {
	    				KeyValueEntry entry = selectedList.get(i);
	    				keyList.add(entry.key);
	    			}
	    			try {
	    				Map dataMap = new HashMap();
	    				dataMap.put("$LIST", keyList);
	    				CloudApiTask apiTask = CloudUtil.startApi(CloudDataListActivity.this, null, "/files/delete", null, dataMap);
	 	        		Log.v("HOGE", "deleteApiTask=" + apiTask);
	 	        		Map daleteData = CloudUtil.checkApiTask(CloudDataListActivity.this, apiTask, false);
	 	        		Log.v("HOGE", "daleteData=" + daleteData);
	 	        		try {
	 	        			dialogFragment.dismiss();
	 	        		} catch (Exception e) {
						}
	 	        		if (daleteData == null) {
	 	        			FenvaDorAndroidUtil.showToast(CloudDataListActivity.this, getString(R.string.cloud_error_dialog_message));
	 	        		} else {
	 	        			loadList(getMeasurementGroupEntry(), (String) findViewById(R.id.ActionBarBackView).getTag(), getString(R.string.cloud_data_list_delete_completed), null, null);
						}
	    			} catch (Exception e) {
	    				try {
	    					dialogFragment.dismiss();
	    				} catch (Exception e2) {
						}
	    				e.printStackTrace();
	    				FenvaDorAndroidUtil.showToast(CloudDataListActivity.this, getString(R.string.cloud_error_dialog_message));
					}
	    			
	        	}
	        }, 250);
		}
	}
	/**
	 * Deletes the local copies of the current selection, or shows the no-selection dialog when
	 * nothing is checked.
	 */
	protected void deleteLocalData(boolean reload) {
		List<KeyValueEntry> selectedList = dataListAdapter.getSelectedList();
		if (selectedList.size() == 0) {
			FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
		} else {
			deleteLocalData(selectedList, reload);
		}
	}
	/**
	 * Removes "<key>.json" and the "<key>" directory for each entry from the cache path of the
	 * current group and folder; with reload, the list is rebuilt from lastLoadMap so removed files
	 * turn cloud-only or disappear.
	 */
	protected void deleteLocalData(List<KeyValueEntry> selectedList, boolean reload) {
		KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
		String folder = (String) findViewById(R.id.ActionBarBackView).getTag();
		if (folder == null) {
			folder = "";
		}
		String cacheFilePath = CloudUtil.getUserCloudDataPath(CloudDataListActivity.this, measurementGroupEntry.key, folder);
		// No cache path means nothing is stored locally for this folder, so nothing is deleted and
		// no reload happens.
		if (cacheFilePath == null) {
			return;
		}
		for (int i = 0; i < selectedList.size(); i++) {
			KeyValueEntry entry = selectedList.get(i);
			File cacheFile = new File(cacheFilePath, entry.key + ".json");
			if (cacheFile.isFile()) {
				cacheFile.delete();
			}
			File cacheDir = new File(cacheFilePath, entry.key);
			try {
				if (cacheDir.isDirectory()) {
					FileUtils.deleteDirectory(cacheDir);
				}
			} catch (Exception e) {
			}
		}
		if (reload) {
			try {
				initDataList(lastLoadMap, measurementGroupEntry, folder, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Counts and logs each imported measurement type, then continues from the first key: report
	 * mode opens the report list for it, other modes open the report list only when that first
	 * item is a report, passing its id only for a single import. It needs at least one key.
	 */
	protected void importCompleted(final List<String> keys, final String message) {
		AppDBConnection dbConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
		String eventType;
		String[] import_keys = new String[keys.size()];
		for(int i = 0; i<keys.size(); i++) {
			MeasurementData measurement =  dbConnection.getMeasurementData(keys.get(i), true);
			eventType = measurement.getType();
			import_keys[i] = "PREF_import_"+eventType;
			AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "Import", "ImportDataCloudTab",eventType);
		}
		android.util.Log.v("HOGEHOGE", "import_keys = " + FenvaDorUtil.getDebugText(import_keys,","));
		AppUtil.incrementOperationSummary(this, import_keys);
		dbConnection.close();
		String importKey = keys.get(0);
		if ("report".equals(message)) {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_create_report_completed));
			Intent reportListIntent = new Intent(getApplicationContext(), ReportListActivity.class);
			reportListIntent.putExtra("EXTRA_MEASUREMENT_ID", importKey);
			startActivity(reportListIntent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			finish();
		} else {
			FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_import_completed));
			MeasurementData measurementData = AppUtil.getMeasurementData(this,importKey);
			String exportDataType = measurementData.getType();
			if(AppUtil.isReport(exportDataType)) {
				Intent reportListIntent = new Intent(getApplicationContext(), ReportListActivity.class);
				if(keys.size()==1) {
					reportListIntent.putExtra("EXTRA_MEASUREMENT_ID", importKey);
				}
				startActivity(reportListIntent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				finish();
			}
		}
	}
	/**
	 * Central callback for dialog fragments and background tasks; TASK_MODE picks the branch and,
	 * for selectors, URI says which dialog answered.
	 */
	@Override
	public void taskCompleted(Map<String, ?> map) {
		final String taskMode = (String) map.get("TASK_MODE");
		if (debug > 2) Log.i("HOGE", "taskMode=" + taskMode + "@" + getClass().getSimpleName());
		if ("RestTask".equals(taskMode)) {
			Map extra = (Map) map.get("EXTRA");
			byte[] body = (byte[]) extra.get("BYTE[]");
			// A missing or 100-byte-or-shorter reply body from the report API is treated as an
			// error; a longer body is imported with message "report", which later reaches
			// importCompleted in report mode.
			if (body == null || body.length <= 100) {
				FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.commmon_error_message));
			} else {
				final ProgressDialog progressDialog = AppUtil.createProgressDialog(this, getResources().getString(R.string.common_in_importing));
		        progressDialog.setCancelable(false);
		        progressDialog.show();
				ImportHokTask task = new ImportHokTask(CloudDataListActivity.this, this, null) {
					@Override
					protected void onPostExecute(List<String> result) {
						super.onPostExecute(result);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				};
				task.setMessage("report");
				task.execute(body);
			}
		} else if ("ImportHokTask".equals(taskMode)) {
			List<String> keys = (List<String>) map.get("RESULT");
			if (keys == null || keys.size() == 0) {
				FenvaDorAndroidUtil.showAlertDialog(this, getResources().getString(R.string.common_confirm), getResources().getString(R.string.common_import_error));
			} else {
				final List<String> importKeyList = keys;
				final String mode = (String) map.get("MESSAGE");
				List<String> error = (List<String>) map.get("ERROR");
				// Import warnings are shown in a dialog that cannot be cancelled, and the import
				// completes only after it is acknowledged.
				if (error == null || error.size() == 0) {
					importCompleted(keys, mode);
				} else {
					new AlertDialog.Builder(this)
							.setTitle(R.string.common_caution)
							.setMessage(FenvaDorUtil.getDebugText(error, "\r\n"))
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									importCompleted(importKeyList, mode);
								}
							})
							.setCancelable(false)
							.show();
				}
			}
		} else if ("TASK_MODE_BACK_FROM_ACTION_BAR".equals(taskMode)) {
			// E.g. "a/b" goes back to "a", and "a" goes back to the group root "".
			String targetFolder = "";
			String folder = (String) findViewById(R.id.ActionBarBackView).getTag();
			String[] array = FenvaDorUtil.getStrings(folder, "/");
			// Uses the same parent rule as the back key: a single segment returns to the top
			// level, otherwise the path without its last segment is loaded.
			if (array.length == 1) {
			} else {
				targetFolder = folder.substring(0, folder.lastIndexOf("/"));
			}
			loadList(getMeasurementGroupEntry(), targetFolder);
		} else if ("TASK_MODE_LIST_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry data = (KeyValueEntry) map.get("RESULT");
			String uri = (String) map.get("URI");
			Log.i("HOGE", "entry=" + data + "@" + uri);
			// Row taps from the list are routed exactly like taps handled by onDataItemSelected
			// directly.
			onDataItemSelected(data, uri);
		} else if ("TASK_MODE_SELECTOR_ITEM_SELECTED".equals(taskMode)) {
			KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
			String uri = (String) map.get("URI");
			Log.i("HOGE", "entry=" + entry.key + ":" + entry.value + "@" + uri);
			if ("share".equals(uri)) {
				shareFiles(entry.key, null);
			} else if ("group".equals(uri)) {
				try {
					// Switching group always opens its root folder.
					loadList(entry, null);
				} catch (Exception e) {
					FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm), getString(R.string.cloud_error_dialog_message));
				}
			} else if ("cloud_menu".equals(uri)) {
				onMenuSelected(entry.key);
			} else if ("cloud_action_menu".equals(uri)) {
				onMenuSelected(entry.key);
			} else if ("both_updated_menu".equals(uri)) {
				// Each choice acts on lastSelectedData, the entry that raised the both-updated
				// dialog.
				if ("open".equals(entry.key)) {
					openCloudData(lastSelectedData);
				} else if ("open_after_download".equals(entry.key)) {
					List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();
					selectedList.add(lastSelectedData);
					downloadFiles(selectedList, false, true);
				} else if ("open_after_upload".equals(entry.key)) {
					List<KeyValueEntry> selectedList = new ArrayList<KeyValueEntry>();
					selectedList.add(lastSelectedData);
					uploadFiles(selectedList, false, true);
				}
			} else if ("delete_menu".equals(uri)) {
				// Local deletion toasts immediately; "all" deletes cloud data too and toasts only
				// after the reload succeeds.
				if ("local_data".equals(entry.key)) {
					deleteLocalData(true);
					FenvaDorAndroidUtil.showToast(this, getString(R.string.cloud_data_list_delete_completed));
				} else if ("all".equals(entry.key)) {
					deleteCloudData();
				}
			} else if ("TASK_MODE_REPORT_DATA_TITLE_SETTING".equals(uri)) {
				// The chosen data title setting is stored in the report header and the settings
				// dialog reopens with it.
				try {
					Map<String, String> headerMap = AppUtil.getReportHeaderMap(getApplicationContext());
					headerMap.put("data_title_setting", entry.key);
					AppUtil.setReportHeaderMap(getApplicationContext(), headerMap);
					openReportCreateSettingsFragment(headerMap);
				} catch (Exception e) {
				}
			}
		} else if ("TASK_MODE_SELECTOR_NAME_SELECTED".equals(taskMode)) {
			// URI is the share type carried through showSelectNameTypeDialog and the key is
			// "title" or "date".
			KeyValueEntry entry = (KeyValueEntry) map.get("RESULT");
			String uri = (String) map.get("URI");
			shareFiles(uri, entry.key);
		} else if ("TASK_MODE_SELECTOR_ITEMS_SELECTED".equals(taskMode)) {
			String uri = (String) map.get("URI");
			Log.i("HOGE", "uri=" + uri);
			// Keyword selection result: the chosen values become the tag list of lastSelectedData.
			if ("EDIT_TYPE_KEY_WORD".equals(uri)) {
				List<KeyValueEntry> selectedList = (List<KeyValueEntry>) map.get("RESULT");
				Log.i("HOGE", "list=" + selectedList + "@" + uri);
				List<String> tags = new ArrayList<String>();
				for (int i = 0; i < selectedList.size(); i++) {
					KeyValueEntry entry = selectedList.get(i);
					tags.add(entry.value);
				}
				String dataFlag = (String) lastSelectedData.optionMap.get("$DATA_FLAG");
				// Plain files store tags in their cloud JSON file, which is rewritten with a new
				// "updatedAt" in whole seconds; measurement data stores them in the database tag
				// column instead.
				if (FenvaDorUtil.isNullOrNone(dataFlag)) {
					try {
						File cloudFile = CloudUtil.getCloudFile(lastSelectedData);
						Log.v("HOGE", "TAG update : " + cloudFile + " : " + cloudFile.exists());
						Map dataMap = AppUtil.file2map(cloudFile);
						Log.v("HOGE", "TAG update dataMap : " + dataMap);
						dataMap.put("tags", tags);
						dataMap.put("updatedAt", System.currentTimeMillis() / 1000);
						String text = AppUtil.map2text(dataMap);
						boolean writeCloudFile = FenvaDorUtil.writeFile(cloudFile, text.getBytes("utf-8"));
						Log.v("HOGE", "TAG update writeCloudFile : " + writeCloudFile + " : " + dataMap);
					} catch (Exception e) {
						e.printStackTrace();
						FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_data_save_failed));
					}
				} else {
					MeasurementData measurement = CloudUtil.getMeasurementData(this, lastSelectedData);
					Log.i("HOGE", "lastSelectedData=" + lastSelectedData);
					measurement.setTagList(tags);
					Log.i("HOGE", "tags=" + tags + " : " + measurement.getTagList());
					AppDBConnection dbConnection = AppDBConnection.createAppDBConnection(getApplicationContext());
					Map<String, String> updateMap = new HashMap<String, String>();
					updateMap.put("tag", (String) measurement.get("tag"));
					try {
						dbConnection.updateMeasurementData(measurement.getMeasurementId(), updateMap, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
					dbConnection.close();
				}
				// Rebuilds from lastLoadMap so that the new tags show, because initEntry copies
				// tags from the local copy.
				initDataList();
			}
		} else if ("TASK_MODE_REPORT_CREATE_SETTINGS_COMPLETED".equals(taskMode)) {
			Map<String, String> headerMap = (HashMap) map.get("RESULT");
			AppUtil.setReportHeaderMap(getApplicationContext(), headerMap);
			final List<MeasurementData> selectedList = reportSelectedList;
			if (selectedList.size() == 0) {
				// 選択されていない場合
				FenvaDorAndroidUtil.showAlertDialog(this, null, getResources().getString(R.string.common_no_data_selected));
			} else {
				final ProgressDialog progressDialog = AppUtil.createProgressDialog(CloudDataListActivity.this, getResources().getString(R.string.common_in_archiving));
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						createHokFolder = null;
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
				progressDialog.show();
				AppUtil.incrementOperationSummary(CloudDataListActivity.this, "PREF_CREATE_PDF");
		        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "CreatePDF","");
				List<String> keys = new ArrayList<String>();
				for (int i = 0; i < selectedList.size(); i++) {
					String type = selectedList.get(i).getType();
					keys.add("PREF_create_report_"+type);
			        AppUtil.logFirebaseEventNew( mFirebaseAnalytics, "select_content", "", "", app_uuid, "CloudDatatab", "CreateReport",type);
				}
				AppUtil.incrementOperationSummary(CloudDataListActivity.this, keys.toArray(new String[0]));
				createHokFolder = UUID.randomUUID().toString();
				ExportHokTask task = new ExportHokTask(this, this, deviceManager, null, createHokFolder, selectedList, true, getExportDataType(), "hok") {
					@Override
					protected void onPostExecute(String result) {
						super.onPostExecute(result);
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				};
				task.setMessage("report");
				task.execute();
			}
		} else if ("ExportHokTask".equals(taskMode)) {
			String result = (String) map.get("RESULT");
			String message = (String) map.get("MESSAGE");
			String uri = (String) map.get("URI");
			if (uri == null) {
				uri = "";
			}
			if (debug > 2) Log.i("HOGE", "result=" + result + " : uri=" + uri + " : message=" + message + " : " + createHokFolder);
			// Only the result of the latest, uncancelled export passes this check, because each
			// export stores a new UUID and cancel stores null.
			if (uri.equals(createHokFolder)) {
				if ("report".equals(message)) {
					final ProgressDialog progressDialog = AppUtil.createProgressDialog(CloudDataListActivity.this, getResources().getString(R.string.common_in_creating));
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							createHokFolder = null;
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					});
					progressDialog.show();
					
					// The folder id is captured so that a cancel (which nulls createHokFolder) or
					// a newer export makes the check below fail and super.onPostExecute is
					// skipped.
					final String reportFolder = createHokFolder;
					RestTask task = new RestTask(this) {
						@Override
						protected void onPostExecute(String result) {
							// A cancelled request is not imported.
							if (reportFolder.equals(createHokFolder)) {
								super.onPostExecute(result);
							}
							if (progressDialog != null && progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
						}
					};
					task.setUri(getResources().getString(R.string.rest_api_report_create));
					task.setExtraHeader("X-HDMS-API-Key", getResources().getString(R.string.api_key));
					task.setByteArrayToExtraMap(true);
					// Locale tag with hyphens, e.g. "en_US" becomes "en-US".
					String localeString = Locale.getDefault().toString().replace('_', '-');
					task.putPostMap("type", "android");
					task.putPostMap("lang", localeString);
					// The report request posts the exported hok file named by result together with
					// platform, language and current date.
					task.putPostMap("hok", new File(result));
					task.putPostMap("date", AppUtil.getDateTime());
					task.execute();
				} else if ("share".equals(message)) {
					// The exported file is shared through the FileProvider with a read grant, as
					// in the single-file share path.
					File file = new File(result);
					Log.i("HOGE", "uri=" + Uri.fromFile(file));
					Uri outputUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					sendIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
					sendIntent.setType("*/*");
					sendIntent.setClipData(ClipData.newRawUri("", outputUri));
						startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.data_list_button_share)));
				}
			}
		} else if ("TASK_MODE_REPORT_EDIT_LOGO".equals(taskMode)) {
			// Stores the header edited so far, then opens an image picker whose result sets the
			// logo in onMyActivityResult.
			Map<String, String> headerMap = (HashMap) map.get("RESULT");
			AppUtil.setReportHeaderMap(getApplicationContext(), headerMap);
			Intent reportLogoCaptureIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			reportLogoCaptureIntent.addCategory(Intent.CATEGORY_OPENABLE);
			reportLogoCaptureIntent.setType("image/*");
	        activityResultLauncherMap.get(AppUtil.REQUEST_REPORT_LOGO_SELECT).launch(reportLogoCaptureIntent);
		} else if ("TASK_MODE_REPORT_EDIT_PAGE_ORDER".equals(taskMode)) {
			// Stores the header, then opens the page order editor on reportSelectedList; its
			// result replaces that list.
			Map<String, String> headerMap = (HashMap) map.get("RESULT");
			AppUtil.setReportHeaderMap(getApplicationContext(), headerMap);
			Intent pageOrderEditIntent = new Intent(getApplicationContext(), DataOrderEditActivity.class);
			pageOrderEditIntent.putParcelableArrayListExtra("EXTRA_DATA", reportSelectedList);
	        activityResultLauncherMap.get(AppUtil.REQUEST_REPORT_PAGE_ORDER_SELECT).launch(pageOrderEditIntent);
		} else if ("TASK_MODE_REPORT_DATA_TITLE_SETTING".equals(taskMode)) {
			Map<String, String> headerMap = (HashMap) map.get("RESULT");
			AppUtil.setReportHeaderMap(getApplicationContext(), headerMap);
			String title = getResources().getString(R.string.report_create_settings_data_title_config);
			List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
			try {
				dataList = KeyValueEntryArrayAdapter.getList(this, "report_data_title_setting");
			} catch (Exception e) {
			}
			SelectorDialogFragment.newInstance(title, "SELECTOR_MODE_ITEMS", "TASK_MODE_REPORT_DATA_TITLE_SETTING", dataList).show(getSupportFragmentManager(), "SelectorDialogFragment");
		} else if ("TASK_MODE_KEY_WORD_EDIT".equals(taskMode)) {
			// Opens the keyword list editor; on return, onMyActivityResult reopens the tag
			// selector for lastSelectedData.
			String uri = (String) map.get("URI");
			if ("EDIT_TYPE_KEY_WORD".equals(uri)) {
				Intent intent = new Intent(getApplicationContext(), KeyWordListActivity.class);
		        activityResultLauncherMap.get(AppUtil.REQUEST_KEY_WORD_LIST).launch(intent);
			}
		} else if ("CloudApiTask".equals(taskMode)) {
			String result = (String) map.get("RESULT");
			if (!FenvaDorUtil.isNullOrNone(result)) {
				String message = (String) map.get("MESSAGE");
				try {
					Map mapResult = AppUtil.json2map(result);
					// Group list reply: rebuilds measurementGroupList with ids and names converted
					// by String.valueOf, skips groups whose data cannot be serialised, closes the
					// screen when none remain, and otherwise reopens the group and folder saved in
					// user_meta.json or the first group at its root.
					if ("/my_measurement_groups/permission".equals(message)) {
						List<Map> list = (List<Map>) mapResult.get("measurementGroups");
						if (list == null) {
							list = new ArrayList<>();
						}
						measurementGroupList.clear();
						for (int i = 0; i < list.size(); i++) {
							Map map3 = list.get(i);
							KeyValueEntry data = new KeyValueEntry(String.valueOf(map3.get("id")), String.valueOf(map3.get("name")));
							try {
								data.optionText = AppUtil.map2text(map3);
								Map<String, Object> dataMap = data.optionMap;
								dataMap.putAll(map3);
								measurementGroupList.add(data);
							} catch (Exception e) {
							}
						}
						// The folder stays null unless the saved group is found; loadList treats
						// null as the root.
						String folder = null;
						if (measurementGroupList.size() == 0) {
							finish();
						} else {
							int index = -1;
							Map userMetaData = CloudUtil.getCloudUserData(getApplicationContext(), "user_meta.json");
							if (userMetaData != null) {
								String key = (String) userMetaData.get(getUserMetaDataMeasurementGroupId());
								for (int i = 0; i < measurementGroupList.size(); i++) {
									KeyValueEntry data = measurementGroupList.get(i);
									if (data.key.equals(key)) {
										index = i;
										folder = (String) userMetaData.get("measurementGroupFolder");
										break;
									}
								}
							}
							if (index == -1) {
								index = 0;
							}
							loadList(measurementGroupList.get(index), folder);
						}
					} else if ("/user/session_url".equals(message)) {
						// The browser opens only when the reply's "result" is exactly "OK".
						if("OK".equals(mapResult.get("result"))) {
							String url = (String) mapResult.get("url");
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					FenvaDorAndroidUtil.showAlertDialog(this, getString(R.string.common_confirm), getString(R.string.cloud_error_dialog_message));
				}
			}
		}
	}
	/**
	 * Registers a launcher whose callback forwards to onMyActivityResult with the captured request
	 * code, so launcher results and classic results share one dispatch.
	 */
	protected ActivityResultLauncher<Intent> getActivityResultLauncher(int requestCode) {
        return registerForActivityResult(
	        new ActivityResultContracts.StartActivityForResult(),
	        new ActivityResultCallback<ActivityResult>() {
	            @Override
	            public void onActivityResult(ActivityResult result) {
	            	onMyActivityResult(requestCode, result.getResultCode(), result.getData());
                }
            });
    }
	/**
	 * Classic results are forwarded to the same dispatch as launcher results.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		onMyActivityResult(requestCode, resultCode, data);
	}
	protected void onMyActivityResult(int requestCode, int resultCode, Intent data) {
		if (debug > 2) Log.i("HOGE", "onActivityResult(" + requestCode + " : " + resultCode + ")");
		// Returning from the keyword list reopens the tag editor for lastSelectedData whatever the
		// result code.
		if (requestCode == AppUtil.REQUEST_KEY_WORD_LIST) {
			onDataItemSelected(lastSelectedData, "tag");
		} else if (requestCode == AppUtil.REQUEST_CLOUD_UPLOAD_FILE_SELECT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// Reads the whole chosen document into memory and uploads it as the body of
					// "/user_files/<group>/body", named by its display name inside the current
					// folder, e.g. folder "a b" and "x.pdf" give "path=a%20b/x.pdf"; success
					// reloads the folder with a toast.
					DocumentFile df = DocumentFile.fromSingleUri(this, data.getData());
					Log.v("HOGE", "df = " + df + ", " + df.getName());
					KeyValueEntry measurementGroupEntry = getMeasurementGroupEntry();
					String folder = (String) findViewById(R.id.ActionBarBackView).getTag();
					try {
						if (folder == null) {
							folder = "";
						}
						InputStream inputStream = getContentResolver().openInputStream(data.getData());
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						FenvaDorUtil.read(inputStream, outputStream, 10240);
						byte[] byteArray = outputStream.toByteArray();
						String parameters = null;
						if (FenvaDorUtil.isNullOrNone(folder)) {
							parameters = "path=" + Uri.encode(df.getName());
						} else {
							parameters = "path=" + Uri.encode(folder + "/" + df.getName(), "/");
						}
						Map putMap = new HashMap();
						putMap.put("$BYTE[]", byteArray);
						CloudApiTask apiTask = CloudUtil.startApi(this, null, "/user_files/*/body".replace("*", measurementGroupEntry.key), parameters, putMap);
		        		Log.v("HOGE", "uploadApiTask=" + apiTask);
		        		// The upload outcome is awaited here; a null result counts as failure and
		        		// only shows an error toast.
		        		Map uploadData = CloudUtil.checkApiTask(this, apiTask, false);
		        		Log.v("HOGE", "uploadData=" + uploadData);
		        		if (uploadData == null) {
		        			FenvaDorAndroidUtil.showToast(this, getString(R.string.cloud_error_dialog_message));
		        		} else {
		        			loadList(getMeasurementGroupEntry(), (String) findViewById(R.id.ActionBarBackView).getTag(), getString(R.string.cloud_upload_completed), null, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
						FenvaDorAndroidUtil.showToast(this, getString(R.string.cloud_error_dialog_message));
					}
				}
			}
		} else if (requestCode == AppUtil.REQUEST_DATA_SEARCH) {
			// Returning from search or the viewer rebuilds from lastLoadMap without a network
			// call, so the new search settings and any local edits show.
			initDataList();
		} else if (requestCode == AppUtil.REQUEST_DATA_VIEWER) {
			initDataList();
		} else if (requestCode == AppUtil.REQUEST_REPORT_LOGO_SELECT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// The chosen image is saved in the report logo directory under the current
					// millisecond time plus ".png"; only the file name is stored in the header.
					File selectedPhotoFile = AppUtil.getSelectedFile(this, data, new File(AppUtil.getReportLogoSavePath(this)), System.currentTimeMillis() + ".png", 600, true);
					if (selectedPhotoFile != null) {
						try {
							Map<String, String> headerMap = AppUtil.getReportHeaderMap(getApplicationContext());
							headerMap.put("logo", selectedPhotoFile.getName());
							AppUtil.setReportHeaderMap(getApplicationContext(), headerMap);
							openReportCreateSettingsFragment(headerMap);
						} catch (Exception e) {
							FenvaDorAndroidUtil.showToast(this, getResources().getString(R.string.common_image_save_failed));
						}
					}
				}
			}
		} else if (requestCode == AppUtil.REQUEST_REPORT_PAGE_ORDER_SELECT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					// reportSelectedList is replaced only on an OK result carrying a list; the
					// settings dialog reopens in every case.
					ArrayList<MeasurementData> result = data.getParcelableArrayListExtra("EXTRA_RESULT");
					if (result != null) {
						reportSelectedList.clear();
						reportSelectedList.addAll(result);
					}
				}
			}
			openReportCreateSettingsFragment(AppUtil.getReportHeaderMap(getApplicationContext()));
		}
	}
	/**
	 * These hooks fix the layout, data flag, search type and the user-meta key for the group id;
	 * they return constants here and subclasses may override them.
	 */
	protected int getContentViewId() {
		return(R.layout.cloud_data_list);
	}
	protected String getDataFlag() {
		return("cloud");
	}
	protected String getSearchType() {
		return("cloud");
	}
	protected void onClickSearchKeyWordButton(View view) {
	}
	protected String getUserMetaDataMeasurementGroupId() {
		return("measurementGroupId");
	}

	/**
	 * Distinct product models over all entries in dataList, used to fill the search screen; the
	 * order comes from a HashSet and is not stable.
	 */
	private List<String> getModels() {
		Set<String> set = new HashSet<String>();
		for (int i = 0; i < dataList.size(); i++) {
			KeyValueEntry entry = dataList.get(i);
			List<String> productModels = (List<String>) entry.optionMap.get("productModels");
			if (productModels != null) {
				set.addAll(productModels);
			}
		}
		return(new ArrayList<String>(set));
	}
	/**
	 * True when any element of the list contains text as a substring, e.g. "12" matches "A123"; a
	 * null list gives false.
	 */
	private boolean isHit(String text, List<String> valueList) {
		boolean result = false;
		if (valueList != null) {
			for (int i = 0; i < valueList.size(); i++) {
				String entry = valueList.get(i);
				if (entry.contains(text)) {
					result = true;
					break;
				}
			}
		}
		return(result);
	}
	/**
	 * Back goes up one folder level while inside a folder, e.g. "a/b/c" loads "a/b", and only at
	 * the root does it leave the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 戻るキーが押された場合
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String folder = (String) findViewById(R.id.ActionBarBackView).getTag();		//ユーザーのクラウド上のフォルダ
			if (FenvaDorUtil.isNullOrNone(folder)) {
				return(super.onKeyDown(keyCode, event));
			} else {
				String targetFolder = "";
				String[] array = FenvaDorUtil.getStrings(folder, "/");
				if (array.length == 1) {
				} else {
					targetFolder = folder.substring(0, folder.lastIndexOf("/"));
				}
				loadList(getMeasurementGroupEntry(), targetFolder);
			}
			return(true);
		}
		return(super.onKeyDown(keyCode, event));
	}
	/**
	 * Resets the selected-only toggle and the all-check button, then gives the adapter a new list:
	 * all of dataList when search is off, or only the entries passing the stored search rules when
	 * it is on.
	 */
	protected void reload() {
		ToggleButton dataListSearchCheckToggleButton = (ToggleButton) findViewById(R.id.DataListSearchCheckToggleButton);
		dataListSearchCheckToggleButton.setChecked(false);
		Button button = (Button) findViewById(R.id.AllCheckButton);
		button.setTag(null);
		button.setText(R.string.common_check_all);
		List<KeyValueEntry> dataList = new ArrayList<KeyValueEntry>();
		Map<String, String> dataSearchMap = getSearchMap();
		Log.v("HOGE", "dataSearchMap=" + dataSearchMap);
		if ("yes".equals(dataSearchMap.get("apply"))) {
			if (mMenu != null) {
				mMenu.findItem(R.id.DataListSearchOnMenuItem).setVisible(true);
				mMenu.findItem(R.id.DataListSearchOffMenuItem).setVisible(false);
			}
			String function = dataSearchMap.get("function");
			String model = dataSearchMap.get("model");
			String dateType = dataSearchMap.get("date_type");
			Calendar fromCalendar = Calendar.getInstance();
			long fromDate = 0;
			long toDate = 0;
			try {
				// Today: from midnight today to midnight tomorrow, using the first ten characters
				// of AppUtil.getDateTime, which must therefore start with "yyyy-MM-dd".
				if ("today".equals(dateType)) {
					String str1 = AppUtil.getDateTime(fromCalendar.getTime());
					fromCalendar.add(Calendar.DAY_OF_MONTH, 1);
					String str2 = AppUtil.getDateTime(fromCalendar.getTime());
					fromDate = FenvaDorUtil.getDateTime(str1.substring(0, 10), "yyyy-MM-dd");
					toDate = FenvaDorUtil.getDateTime(str2.substring(0, 10), "yyyy-MM-dd");
				} else if ("week".equals(dateType)) {
					fromCalendar.add(Calendar.DAY_OF_MONTH, 1);
					String str1 = AppUtil.getDateTime(fromCalendar.getTime());
					fromCalendar.add(Calendar.DAY_OF_MONTH, -7);
					String str2 = AppUtil.getDateTime(fromCalendar.getTime());
					fromDate = FenvaDorUtil.getDateTime(str2.substring(0, 10), "yyyy-MM-dd");
					toDate = FenvaDorUtil.getDateTime(str1.substring(0, 10), "yyyy-MM-dd");
				} else if ("month".equals(dateType)) {
					fromCalendar.add(Calendar.DAY_OF_MONTH, 1);
					String str1 = AppUtil.getDateTime(fromCalendar.getTime());
					fromCalendar.add(Calendar.MONTH, -1);
					String str2 = AppUtil.getDateTime(fromCalendar.getTime());
					fromDate = FenvaDorUtil.getDateTime(str2.substring(0, 10), "yyyy-MM-dd");
					toDate = FenvaDorUtil.getDateTime(str1.substring(0, 10), "yyyy-MM-dd");
				} else if ("#".equals(dateType)) {
					String date = dataSearchMap.get("date1");
					if (!FenvaDorUtil.isNullOrNone(date)) {
						fromDate = FenvaDorUtil.getDateTime(AppUtil.ymd2date(date), "yyyy-MM-dd");
					}
					try {
						String date2 = dataSearchMap.get("date2");
						if (!FenvaDorUtil.isNullOrNone(date2)) {
							fromCalendar.setTimeInMillis(FenvaDorUtil.getDateTime(date2, "yyyyMMdd"));
							fromCalendar.add(Calendar.DAY_OF_MONTH, 1);
							String str1 = AppUtil.getDateTime(fromCalendar.getTime());
							toDate = FenvaDorUtil.getDateTime(str1.substring(0, 10), "yyyy-MM-dd");
						}
					} catch (Exception e) {
					}
				}
			} catch (Exception e) {
			}
			String wordType = dataSearchMap.get("word_type");
			String searchFreeWord = null;
			List<String> checkedKeyList = new ArrayList<String>();
			// Tag search and free-word search are exclusive: in tag mode free_word is ignored, and
			// the tag setting holds tab-separated names.
			if ("tag".equals(wordType)) {
				String tag = dataSearchMap.get("tag");
				if (!FenvaDorUtil.isNullOrNone(tag)) {
					checkedKeyList.addAll(FenvaDorUtil.s2a(FenvaDorUtil.getStrings(tag.trim(), "\t")));
				}
			} else {
				searchFreeWord = dataSearchMap.get("free_word");
				searchFreeWord = searchFreeWord == null ? null : searchFreeWord.trim();
			}
			for (int i = 0; i < this.dataList.size(); i++) {
				KeyValueEntry entry = this.dataList.get(i);
				String dataType = (String) entry.optionMap.get("$TYPE");
				// With search on, folders and entries whose "place" is not "cloud" are always
				// dropped.
				if ("folder".equals(dataType)) {
					continue;
				}
				String place = (String) entry.optionMap.get("place");
				if (!"cloud".equals(place)) {
					continue;
				}
				// The function must be empty, "all" or equal to the entry's event type; a model
				// filter drops only entries whose product model list exists and lacks it, so
				// entries without models pass.
				if (FenvaDorUtil.isNullOrNone(function) || "all".equals(function) || function.equals(entry.optionMap.get("eventType"))) {
					if (FenvaDorUtil.isNullOrNone(model) || "all".equals(model)) {
					} else {
						List<String> productModels = (List<String>) entry.optionMap.get("productModels");
						if (productModels == null) {
						} else {
							if (productModels.contains(model)) {
							} else {
								continue;
							}
						}
					}
				} else {
					continue;
				}
				// "fileCreatedAt" holds Integer seconds; converting to long before multiplying
				// avoids int overflow, e.g. 1,700,000,000 becomes 1,700,000,000,000 ms.
				long createdDate = ((Integer) entry.optionMap.get("fileCreatedAt")).longValue() * 1000;
				if (fromDate == 0 || fromDate <= createdDate) {
					if (toDate == 0 || toDate >= createdDate) {
						// With tags searched, an entry passes when at least one searched tag is
						// among its "$tags".
						if (checkedKeyList.size() > 0) {
							// keep the entry when at least one of the searched tags is set
							boolean isBreak = true;
							List<String> tagList = (List<String>) entry.optionMap.get("$tags");
							if (tagList == null) {
								tagList = new ArrayList<String>();
							}
							for (int j = 0; j < checkedKeyList.size(); j++) {
								if (tagList.contains(checkedKeyList.get(j))) {
									isBreak = false;
									break;
								}
							}
							if (isBreak) {
								continue;
							}
						}
						// The free word is checked as a substring against title, serials, models,
						// names and tags in that order; the first hit keeps the entry.
						if (FenvaDorUtil.isNullOrNone(searchFreeWord)) {
						} else {
							boolean hit = false;
							String title = (String) entry.optionMap.get("title");
							if (title != null && title.contains(searchFreeWord)) {
								hit = true;
							}
							if (!hit) {
								List<String> productSerialList = (List<String>) entry.optionMap.get("productSerials");
								hit = isHit(searchFreeWord, productSerialList);
							}
							if (!hit) {
								List<String> productModelList = (List<String>) entry.optionMap.get("productModels");
								hit = isHit(searchFreeWord, productModelList);
							}
							if (!hit) {
								List<String> productNameList = (List<String>) entry.optionMap.get("productNames");
								hit = isHit(searchFreeWord, productNameList);
							}
							if (!hit) {
								List<String> keyWordList = (List<String>) entry.optionMap.get("$tags");
								hit = isHit(searchFreeWord, keyWordList);
							}
							if (!hit) {
								continue;
							}
						}
						dataList.add(entry);
					}
				}
			}
		} else {
			if (mMenu != null) {
				mMenu.findItem(R.id.DataListSearchOnMenuItem).setVisible(false);
				mMenu.findItem(R.id.DataListSearchOffMenuItem).setVisible(true);
			}
			// With search off the adapter gets every entry, including folders and local-only
			// files.
			dataList.addAll(this.dataList);
		}
		// The adapter always receives a new list, so this.dataList stays the unfiltered source for
		// later reloads.
		this.dataListAdapter.setList(dataList);
	}
}
