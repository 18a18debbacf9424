package com.syverel.dpm;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.dao.ChannelData;
import com.syverel.dpm.dao.ChannelValue;
import com.syverel.dpm.dao.DeviceManager;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.wefika.flowlayout.FlowLayout;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@SuppressWarnings("unchecked")
public class AppUtil {
    /**
     * Values above 2 enable verbose logs, and values above 3 also log each parsed row.
     */
    private static int debug = 1;
    /**
     * The pool that random status1 values are drawn from for debug devices.
     */
    public static String[] STATUS1;


    /**
     * The status bar colour is set even when there is no action bar, in which case null is
     * returned.
     */
    public static ActionBar initActionBar(final AppCompatActivity activity, final String backText, final TaskCompleteListener task) {
        if (debug > 2) Log.v("HOGE", "initActionBar(" + activity + ", " + backText + ")");

        // The window must draw system bar backgrounds for setStatusBarColor to take effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.app_bg_color));

        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar == null) {
        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setDisplayShowHomeEnabled(false);

            View customView = LayoutInflater.from(activity).inflate(R.layout.actionbar_view, null);

            ((TextView) (customView.findViewById(R.id.ActionBarTitleTextView))).setText(activity.getTitle());

            actionBar.setCustomView(customView);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);

            View backView = customView.findViewById(R.id.ActionBarBackView);
            TextView backTextView = (TextView) customView.findViewById(R.id.ActionBarBackTextView);
            // An empty backText hides the back control. A null backText keeps the layout's own
            // text.
            if ("".equals(backText)) {
                backView.setVisibility(View.GONE);
            }
            if (backText != null) {
                backTextView.setText(backText);
            }

            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no task, back closes the activity with a slide animation. Otherwise the
                    // task receives TASK_MODE_BACK_FROM_ACTION_BAR with backText as RESULT.
                    if (task == null) {
                        activity.finish();
                        activity.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
                    } else {
                        Map<String, Object> result = new HashMap<String, Object>();
                        result.put("TASK_MODE", "TASK_MODE_BACK_FROM_ACTION_BAR");
                        result.put("RESULT", backText);
                        task.taskCompleted(result);
                    }
                }
            });
        }

        return actionBar;
    }

    /**
     * デバイス情報表示
     *
     * @param inflater   LayoutInflater
     * @param manager    DeviceManager
     * @param deviceData KeyValueEntry
     * @param result     String
     * @param params     Map<String, Object>
     * @param listener   TaskCompleteListener
     * @return int
     */
    public static int initDeviceEntry(LayoutInflater inflater, DeviceManager manager, KeyValueEntry deviceData, String result, Map<String, Object> params, TaskCompleteListener listener) {
        return AppUtil.initDeviceEntry(inflater, manager, deviceData, result, params, listener, true);
    }

    /**
     * デバイス情報表示
     *
     * @param inflater   LayoutInflater
     * @param manager    DeviceManager
     * @param deviceData KeyValueEntry
     * @param result     String
     * @param params     Map<String, Object>
     * @param listener   TaskCompleteListener
     * @param init_part  boolean
     * @return int
     */
    public static int initDeviceEntry(LayoutInflater inflater, DeviceManager manager, KeyValueEntry deviceData, String result, Map<String, Object> params, TaskCompleteListener listener, boolean init_part) {
        String rf_strength = (String) deviceData.optionMap.get("rf_strength");
        String battery_level = "-";
        String segment = "";
        String bg_color = "";
        String blink = "0";
        String hold = "0";
        boolean hold_data = false;
        List<ChannelValue> channelValueList = new ArrayList<>();

        if (FenvaDorUtil.isNullOrNone(result)) {
            if (isDebugDevice((String) deviceData.optionMap.get("instrument"))) {
                rf_strength = String.valueOf(FenvaDorUtil.nextInt(5));
                battery_level = String.valueOf(FenvaDorUtil.nextInt(5));
                bg_color = String.valueOf(FenvaDorUtil.nextInt(8));
                blink = String.valueOf(FenvaDorUtil.nextInt(4));
                hold = String.valueOf(FenvaDorUtil.nextInt(4));
                segment = String.valueOf(FenvaDorUtil.nextInt(7));
                // A debug device keeps its stored channel count. With none stored, a random count
                // is used so the list still gets rows.
                List<ChannelData> valueList = (ArrayList) deviceData.optionMap.get("$VALUES");
                if (valueList == null) {
                    valueList = new ArrayList<>();
                }
                int length = valueList.size();
                if (valueList.size() == 0) {
                    length = FenvaDorUtil.nextInt(4) + 1;
                }
                for (int i = 0; i < length; i++) {
                    Map value = new HashMap<>();
                    value.put("value", String.valueOf(FenvaDorUtil.nextInt(1000) / 100.0f));
                    value.put("si", "");
                    value.put("unit", params.get("unit"));
                    value.put("function", String.valueOf(FenvaDorUtil.nextInt(10)));
                    value.put("mode", String.valueOf(FenvaDorUtil.nextInt(11)));
                    // STATUS1 must be assigned and non-empty before a debug device reaches this
                    // line, or this throws.
                    value.put("status1", STATUS1[FenvaDorUtil.nextInt(STATUS1.length)]);
                    value.put("status2", "");
                    channelValueList.add(new ChannelValue(value));
                }
            } else {
                List<ChannelData> valueList = (ArrayList) deviceData.optionMap.get("$VALUES");

                if (valueList != null) {
                    if (valueList.size() != 0) {
                        valueList.clear();
                        deviceData.optionMap.put("DEVICE_STATUS", "DEVICE_STATUS_DISCONNECTED");
                        deviceData.optionMap.put("$VALUES", valueList);

                        initDeviceDataView(inflater, manager, deviceData, listener, params, init_part);

                        // An empty rf_strength marks a disconnected or timed-out device. "-" is
                        // used when no signal value is known.
                        rf_strength = "";
                    } else {
                        if ("DEVICE_STATUS_DISCONNECTED".equals(deviceData.optionMap.get("DEVICE_STATUS")) ||
                                "DEVICE_STATUS_TIMEOUT".equals(deviceData.optionMap.get("DEVICE_STATUS"))) {
                            rf_strength = "";
                        } else {
                            rf_strength = "-";
                        }
                    }
                } else {
                    valueList = new ArrayList<>();
                    rf_strength = "-";
                }
            }
        } else {
            if (debug > 2) Log.v("HOGE", "result=" + result);

            try {
                List<String[]> resultList = parseMeasurementText(result);

                // The first parsed row holds metadata in a fixed order: channel count, segment,
                // battery, bg_color, blink and hold. Removing it leaves the channel rows starting
                // at index 0.
                String[] meta_values = resultList.remove(0);
                int value_count = FenvaDorUtil.s2i(meta_values[0], 0);
                segment = meta_values[1];
                String battery = meta_values[2];
                bg_color = meta_values[3];
                blink = meta_values[4];
                hold = meta_values[5];
                hold_data = "1".equals(hold);

                deviceData.optionMap.put("$META", meta_values);

                // value_count comes from the metadata, not from the number of rows. If it is
                // larger than the rows present, get throws and the catch below resets the display
                // fields. battery_level then stays "-".
                for (int i = 0; i < value_count; i++) {
                    if (debug > 3)
                        Log.v("HOGE", "resultList=" + FenvaDorUtil.getDebugText(resultList.get(i), ","));
                    channelValueList.add(new ChannelValue(resultList.get(i)));
                }
                // 全チャンネルを読み込めた場合のみバッテリー残量を反映する
                battery_level = battery;
            } catch (Exception e) {
                // On a parse failure the display fields fall back to their defaults. $META may
                // already hold the new metadata, and battery_level keeps "-".
                rf_strength = "-";
                segment = "";
                bg_color = "";
                hold = "0";
                blink = "0";
            }
        }

        // These are written before initDeviceView, which reads them back from optionMap.
        deviceData.optionMap.put("rf_strength", rf_strength);
        deviceData.optionMap.put("battery_level", battery_level);
        deviceData.optionMap.put("bg_color", bg_color);
        deviceData.optionMap.put("blink", blink);
        deviceData.optionMap.put("hold", hold);
        deviceData.optionMap.put("segment", segment);
        // Readers must use this exact key spelling to get the channel values back.
        params.put("$ChannceValueList", channelValueList);

        AppUtil.initDeviceView(manager, deviceData);

        int channelCount = channelValueList.size();
        int index_count = -1;
        String[] indexes = FenvaDorUtil.getStrings(FenvaDorUtil.replaceIfTxt((String) deviceData.optionMap.get("$channels"), null, ""), ",");
        List<Integer> indexList = new ArrayList<>();
        for (int i = 0; i < indexes.length; i++) {
            index_count = FenvaDorUtil.s2i(indexes[i], -1);
            if (index_count >= 0 && index_count < channelCount) {
                indexList.add(index_count);
            }
        }

        List<ChannelData> valueList = (ArrayList) deviceData.optionMap.get("$VALUES");
        if (valueList == null) {
            valueList = new ArrayList<>();
        }

        // With an unchanged channel count, the existing ChannelData objects are reused in their
        // current (possibly dragged) order. Each one is fed the value of its own channel, so
        // getChannel() must be below channelCount. Any other count rebuilds the list in $channels
        // order, followed by the remaining channels.
        if (channelCount == valueList.size()) {
            for (int i = 0; i < valueList.size(); i++) {
                int j = valueList.get(i).getChannel();
                if (debug > 2) Log.v("HOGE", "j(" + i + ")=" + j + " : " + channelValueList.get(j));
                valueList.get(i).addValue(channelValueList.get(j));
                valueList.get(i).initView(true);
            }
        } else {
            valueList.clear();
            if (debug > 2)
                Log.v("HOGE", "channels(" + params.get("INDEX") + ")=" + FenvaDorUtil.getDebugText(indexes, ","));
            for (int i = 0; i < channelCount; i++) {
                if (!indexList.contains(i)) {
                    indexList.add(i);
                }
            }
            for (int i = 0; i < indexList.size(); i++) {
                int index = indexList.get(i);
                if (debug > 2) Log.v("HOGE", "index=" + index);
                ChannelData channelData = new ChannelData(deviceData, index);
                channelData.addValue(channelValueList.get(index));
                valueList.add(channelData);
            }
            deviceData.optionMap.put("$VALUES", valueList);

            AppUtil.initDeviceDataView(inflater, manager, deviceData, listener, params, init_part);
        }

        return hold_data ? 1 : 0;
    }

    /**
     * "メイン値"一覧
     * @param inflater
     * @param manager
     * @param deviceEntry
     * @param listener
     * @param params
     * @param init_part
     */
    public static void initDeviceDataView(LayoutInflater inflater, DeviceManager manager, final KeyValueEntry deviceEntry, final TaskCompleteListener listener, Map<String, Object> params, boolean init_part) {
        // $VIEW must already hold the device view that contains DeviceDataListLinearLayout.
        DragLinearLayout dragLinearLayout = (DragLinearLayout) ((View) deviceEntry.optionMap.get("$VIEW")).findViewById(R.id.DeviceDataListLinearLayout);
        List<ChannelData> valueList = (ArrayList) deviceEntry.optionMap.get("$VALUES");
        if (valueList==null) {
            valueList = new ArrayList<>();
        }
        int value_count = valueList.size();

        if (value_count != dragLinearLayout.getChildCount()) {
            dragLinearLayout.removeAllViews();
        }

        for (int i = 0; i < value_count; i++) {
            ChannelData channelData;
            if (i < valueList.size()) {
                channelData = valueList.get(i);
            } else {
                channelData = new ChannelData(deviceEntry, i);
                valueList.add(channelData);
            }

            View dataView = inflater.inflate(R.layout.function_channel_data_view, null);
            dataView.setTag(channelData);
            dragLinearLayout.addView(dataView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The listener is replaced on every pass, but every instance does the same thing, so
            // the last one set is the one used.
            dragLinearLayout.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
                @Override
                public void onSwap(View firstView, int fromPosition, View secondView, int toPosition) {
                    ArrayList<ChannelData> list = (ArrayList) deviceEntry.optionMap.get("$VALUES");
                    Collections.swap(list, fromPosition, toPosition);
                    if (listener != null) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("TASK_MODE", "TASK_MODE_DATA_SWAPPED");
                        result.put("RESULT", list);
                        listener.taskCompleted(result);
                    }
                }
            });
            dragLinearLayout.setViewDraggable(dataView, dataView);

            CheckBox checkBox = (CheckBox) dataView.findViewById(R.id.DataCheckBox);
            // DataCheckBox<Visibility> must be an Integer View visibility constant. When
            // DataCheckBox<Boolean> is absent, every box and its ChannelData start checked.
            if (params.containsKey("DataCheckBox<Visibility>")) {
                checkBox.setVisibility((Integer) params.get("DataCheckBox<Visibility>"));
            }
            Boolean isChecked = (Boolean) params.get("DataCheckBox<Boolean>");
            if (isChecked == null) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(isChecked);
            }
            checkBox.setTag(channelData);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    boolean isChecked = checkBox.isChecked();
                    checkBox.setChecked(isChecked);
                    ChannelData valueView = (ChannelData) checkBox.getTag();
                    valueView.setChecked(isChecked);

                    if (listener != null) {
                        Map<String, Object> result = new HashMap<>();
                        result.put("TASK_MODE", "TASK_MODE_DATA_CHECKBOX_CHECKED");
                        result.put("RESULT", valueView);
                        listener.taskCompleted(result);
                    }
                }
            });
            if (isChecked == null) {
                channelData.setChecked(true);
            } else {
                channelData.setChecked(isChecked);
            }
            channelData.setView(dataView, manager.bg_color_1, manager.bg_color_2);
            channelData.initView(init_part);
        }

        // This stores the list back so that a list created for a missing $VALUES is kept.
        deviceEntry.optionMap.put("$VALUES", valueList);
    }

    /**
     * Draws the signal, battery and segment state from the values that initDeviceEntry stored in
     * optionMap.
     */
    public static void initDeviceView(DeviceManager manager, KeyValueEntry deviceData) {
        View deviceView = (View) deviceData.optionMap.get("$VIEW");
        ImageView ivSignal = (ImageView) (deviceView.findViewById(R.id.DeviceSignalStrengthImageView));
        String rf_strength = (String) deviceData.optionMap.get("rf_strength");
        if (debug > 2) {
            Object address = deviceData.optionMap.get("address");
            Log.v("HOGE", deviceData.optionMap.get("rf_strength")  + "@" + address);
        }
        ivSignal.setImageResource(AppUtil.getSignalStrengthResourceId(rf_strength, R.drawable.rf_strength_4));

        // バッテリー電圧
        ImageView ivBattery = (ImageView) (deviceView.findViewById(R.id.DeviceBatteryStrengthImageView));
        String battery_level = (String) deviceData.optionMap.get("battery_level");
        ivBattery.setImageResource(AppUtil.getBatteryStrengthResourceId(battery_level));

        String instrument = (String) deviceData.optionMap.get("model");
        String segment = (String) deviceData.optionMap.get("segment");
        String bg_color = (String) deviceData.optionMap.get("bg_color");

        // This is set after the strength icon so that a DUMMY model always shows the dummy icon.
        if (instrument!=null && instrument.contains("DUMMY")) {
            ivSignal.setImageResource(R.drawable.dummy_device_icon);
        }

        FlowLayout flowLayout = (FlowLayout) deviceView.findViewById(R.id.DeviceSegmentFlowLayout);
        manager.setDeviceSegment(flowLayout, instrument, segment, bg_color);
    }

    /**
     * Marks every entry as selected or not using equals. Returns the index of the last match, or
     * -1 when nothing matches.
     */
    public static int setSelected(List<KeyValueEntry> deviceList, KeyValueEntry deviceData) {
        int selectedIndex = -1;
        for (int i=0; i<deviceList.size(); i++) {
            KeyValueEntry entry = deviceList.get(i);
            entry.isSelected = entry.equals(deviceData);
            if (entry.isSelected) {
                selectedIndex = i;
            }
        }

        return selectedIndex;
    }

    /**
     * Non-content URIs are turned into a plain path. Content URIs are copied into the app
     * directory under a random UUID folder, so equal file names never overwrite each other. Any
     * failure returns null.
     */
    public static File uri2file(Context context, Uri uri) {
        File dst_file = null;
        InputStream inputStream = null;
        try {
            String uri_text = uri.toString();

            if (!uri_text.startsWith("content://")) {
                return new File(uri2path(context, uri));
            }

            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(uri);

            String dirPath = AppUtil.getAppFileDirPath(context, "SYVEREL_DPM/.share/");
            // Takes the text after the last "/". When that is empty, a timestamp plus
            // "_content.unknown" is used as the name.
            String fileName = uri_text.substring(uri_text.lastIndexOf("/") + 1);
            StringBuilder builder = new StringBuilder();
            builder.append(UUID.randomUUID().toString());
            builder.append("/");
            if (FenvaDorUtil.isNullOrNone(fileName)) {
                builder.append(FenvaDorUtil.format("yyyyMMddHHmmss", Calendar.getInstance().getTime()));
                builder.append("_content.unknown");
            } else {
                builder.append(fileName);
            }

            dst_file = new File(dirPath, builder.toString());
            // The whole stream is held in memory before the file is written.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            FenvaDorUtil.read(inputStream, outputStream, 102400);
            FenvaDorUtil.writeFile(dst_file, outputStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return dst_file;
    }

    public static String uri2path(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = uri.toString();
        if (path.contains("://")) {
            int position = path.indexOf("://");
            path = path.substring(position + 3);
        }

        // The path is decoded only when the raw path does not exist, so "/sdcard/a b.txt" would be
        // found. URLDecoder also turns "+" into a space. If decoding fails, the undecoded path is
        // kept.
        if (!new File(path).exists()) {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return path;
    }


    /**
     * リストビューの高さを調整する
     *
     * @param listView          高さを調整するリストビュー
     * @param maxItemCount      リストビューの高さを決めるときに参照するアイテム数
     * @param setMaxHeight      すべて表示するか？
     * @return int
     */
    public static int setListViewHeightBasedOnChildren(ListView listView, int maxItemCount, boolean setMaxHeight) {
        //ListViewに関連付けられたアダプタの取得. 取得できない場合はなにもしない.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return -1;
        }

        int itemNum = listAdapter.getCount();
        if (itemNum == 0) {
            return 0;
        }
        //各アイテムの高さ(px)
        View view = listAdapter.getView(0, null, listView);
        // measure(0, 0) uses UNSPECIFIED for both sides, which gives the item's wrapped height.
        view.measure(0, 0);
        int height = view.getMeasuredHeight();

        if (debug > 2) Log.v("HOGE", "height = " + height);

        int maxItemHeight;

        // A negative maxItemCount sizes the list to every item. Fewer items than maxItemCount with
        // setMaxHeight false sizes it to the items. Otherwise maxItemCount rows are reserved, even
        // if they are empty.
        if (maxItemCount < 0) {
            if (debug > 2) Log.v("HOGE", "maxItemHeight = " + maxItemCount + " : " + itemNum);
            maxItemHeight = itemNum;
        } else if (itemNum < maxItemCount&&setMaxHeight == false) {
            if (debug > 2)
                Log.v("HOGE", "maxItemHeight = " + maxItemCount + " : " + itemNum + " : " + setMaxHeight);
            maxItemHeight = itemNum;
        } else {
            maxItemHeight = maxItemCount;
            if (debug > 2)
                Log.v("HOGE", "maxItemHeight = " + maxItemCount + " : " + itemNum);
        }

        //リスト全体の高さ
        int totalHeight = height * maxItemHeight;
        //Listviewのレイアウトパラメータを取得
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Dividers fall only between rows. For example, 100 px rows, 2 px dividers and 3 rows give
        // 300 + 4 = 304. With 5 reserved rows the result is 500 + 8 = 508.
        params.height = totalHeight + (listView.getDividerHeight() * (maxItemHeight - 1));

        // Weight is cleared so a LinearLayout parent uses the fixed height instead of sharing out
        // spare space.
        if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).weight = 0;
        }

        listView.setLayoutParams(params);

        return params.height;
    }

    public static boolean startFunctionActivity(Activity activity, String function) {
        return AppUtil.startFunctionActivity(activity, function, null);
    }
}
