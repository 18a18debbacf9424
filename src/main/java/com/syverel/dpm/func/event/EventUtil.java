/*
 * Static helpers for event records that hold threshold crossings: a metadata map for a new record,
 * a JSON writer that puts entries into a per-record folder, keys and time spans built from entry
 * maps, and a chart builder. Entry maps keep "start" and "stop" as maps with "date" and "time"
 * strings, and the time helpers convert between that form, a 14-digit "yyyyMMddHHmmss" string and
 * epoch milliseconds through one shared SimpleDateFormat. getLineData writes derived values back
 * into the maps it gets: "$in", "$out", "$value" and "$label" into each event, and
 * "$LineDataSet[]" and "$LineDataSet" into the info map, so callers can read the built datasets
 * after the call.
 */
package com.syverel.dpm.func.event;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.XAxis.XAxisPosition;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineDataSet.Mode;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.syverel.dpm.AppUtil;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EventUtil {

	public static final int CHART_BG_COLOR = 871559839;
	public final static int EVENT_COMMAND_INTERVAL = 20;
	public static final String INVALID_MESSAGE_TYPE_COUNT = "INVALID_MESSAGE_TYPE_COUNT";
	public static final String INVALID_MESSAGE_TYPE_PERIOD = "INVALID_MESSAGE_TYPE_PERIOD";
	public static final int MAX_DATA_COUNT = 16;
	public static final long MAX_DATA_PERIOD = 31 * 2;
	/**
	 * Equals MAX_DATA_PERIOD times 86,400,000 (62 × 86,400,000 = 5,356,800,000).
	 */
	public static final long MAX_DATA_PERIOD_MILLIS = 5356800000L;
	public static final String EVENT_TAB_TAG_SUMMARY = "f0";
	public final static String EVENT_TAB_TAG_EVNETS = "f1";

	public static final String EVENT_STAT = "EVENT_STAT";
	public static final String EVENT_STAT_NONE = "0";
	public static final String EVENT_STAT_STOP_EXTRACTED = "1";
	public static final String EVENT_STAT_STOP_NOT_EXTRACTED = "2";
	public static final String EVENT_STAT_RECORDING = "3";
	public static final String EVENT_VIEW_MODE_SIMPLE = "EVENT_VIEW_MODE_SIMPLE";
	public static final String EVENT_VIEW_MODE_ADVANCE = "EVENT_VIEW_MODE_ADVANCE";
	public static final String EVENT_VIEW_STATUS_WITH_ACTION = "EVENT_VIEW_STATUS_WITH_ACTION";

	public static final int MAX_CHART_PLOT_COUNT = 1800;

	/**
	 * The entry fields that saveDataByEntry copies into each saved row, in this order.
	 */
	private static final String[] KEY = { "model", "serial", "instrument",
			"color", "start", "stop", "count", "thresh", "events" };

	public static boolean isCM4001(String model) {
		// Throws NullPointerException on a null model, because there is no null check.
		return model.contains("CM4001");
	}

	public static void showInvalidMergeAlertDialog(Context context, String mode) {
		String message = null;
		if (INVALID_MESSAGE_TYPE_COUNT.equals(mode)) {
			message = context.getString(
					R.string.function_event_confirm_dialog_invalid_merge_count_message,
					String.valueOf(MAX_DATA_COUNT));
		} else if (INVALID_MESSAGE_TYPE_PERIOD.equals(mode)) {
			message = context.getString(
					R.string.function_event_confirm_dialog_invalid_merge_period_message,
					String.valueOf(MAX_DATA_PERIOD));
		} else {

			// Any mode other than the two known ones shows both the count and the period message,
			// joined by CRLF.
			message = context
					.getString(
							R.string.function_event_confirm_dialog_invalid_merge_count_message,
							String.valueOf(MAX_DATA_COUNT))
					+ "\r\n"
					+ context
							.getString(
									R.string.function_event_confirm_dialog_invalid_merge_period_message,
									String.valueOf(MAX_DATA_PERIOD));
		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.common_confirm)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	public static Map<String, String> createEventDataMap(String title,
			String[] models, String[] serials, String[] instruments) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "event");
		map.put("date", "");
		map.put("gps", "");
		map.put("title", title);
		map.put("additional", "");
		map.put("comment", "");
		map.put("tag", "");
		map.put("model", MeasurementData.a2s(models));
		map.put("serial", MeasurementData.a2s(serials));
		map.put("instrument", MeasurementData.a2s(instruments));
		// Each call creates a new random folder name, so two maps built by this method never share
		// a folder.
		map.put("folder", UUID.randomUUID().toString());
		map.put("co_folders", "");
		map.put("group_path", "");
		map.put("data_flag", "data");
		map.put("remarks", AppUtil.getHaaderRemarks(""));
		return map;
	}

	public static synchronized boolean saveDataByEntry(Context context,
			MeasurementData info, List<KeyValueEntry> entries) {
		// Each row gets a 1-based "order" plus every KEY field of its entry. A key the entry lacks
		// is stored as null, not left out.
		List<Map> dataList = new ArrayList<Map>();
		for (int i = 0; i < entries.size(); i++) {
			KeyValueEntry entry = entries.get(i);
			Map<String, Object> optionMap = new HashMap<String, Object>();
			optionMap.put("order", String.valueOf(i + 1));
			for (int n = 0; n < KEY.length; n++) {
				optionMap.put(KEY[n], entry.optionMap.get(KEY[n]));
			}
			dataList.add(optionMap);
		}
		return saveData(context, info, dataList);
	}

	@SuppressWarnings("unchecked")
	public static synchronized boolean saveData(Context context,
			MeasurementData info, List<Map> dataList) {
		try {
			// When the record has no folder yet, a new UUID is stored back into info, so later
			// saves of the same info reuse that folder.
			String folder = (String) info.get("folder");
			if (FenvaDorUtil.isNullOrNone(folder)) {
				folder = UUID.randomUUID().toString();
				info.put("folder", folder);
			}

			// ディレクトリ生成
			File basePathObj = new File(AppUtil.getDataSavePath(context, folder));
			basePathObj.mkdirs();

			Map<String, Object> jsonMap = new HashMap<String, Object>();
			// The list is copied so the map that becomes JSON does not hold the caller's list.
			List<Map> tmpList = new ArrayList<Map>(dataList);
			jsonMap.put("data", tmpList);
			jsonMap.put("eventtype", "thresh");

			File contentFile = AppUtil.getTargetContentFile(context, info);
			// If AppUtil finds no content file for this record, the data goes to event.json in the
			// record's folder.
			if (contentFile == null) {
				contentFile = new File(AppUtil.getDataSavePath(context, folder),
						"event.json");
			}

			return FenvaDorUtil.writeFile(
					contentFile,
					AppUtil.map2json2text(AppUtil.getJsonWrapMap(jsonMap, true,
							true)).getBytes("UTF-8"));
		} catch (Exception e) {
			// Any failure, including in directory creation or encoding, is logged here and
			// reported as false, not thrown.
			e.printStackTrace();
		}
		return false;
	}

	public static String getEventKey(KeyValueEntry entry) {
		return getEventKey(entry.optionMap);
	}

	public static String getEventKey(Map optionMap) {
		Map startTimeMap = (Map) optionMap.get("start");
		// The key is the serial, a tab, then the start as "date time" with the year, e.g.
		// "S1\tyyyy-MM-dd HH:mm:ss". A missing start map leaves an empty time part.
		return optionMap.get("serial") + "\t" + getDateTime(startTimeMap, false);
	}

	public static String getEventKeyQuery(List<Map> dataList) {
		StringBuilder sb = new StringBuilder();
		// Every key is preceded by a comma and a final comma closes the list, so each key sits
		// between commas. An empty list gives "&key=,". The keys are appended as they are, tab
		// included.
		sb.append("&key=");
		for (int i = 0; i < dataList.size(); i++) {
			Map entryMap = dataList.get(i);
			sb.append(",").append(getEventKey(entryMap));
		}
		sb.append(",");
		return sb.toString();
	}

	public static long[] getStartStopTime(List<Map> dataList) {
		// On an empty list the result stays {Long.MAX_VALUE, 0}. A start that fails to parse
		// counts as 0 and so becomes the earliest start.
		long startTime = Long.MAX_VALUE;
		long stopTime = 0;
		for (int i = 0; i < dataList.size(); i++) {
			Map entryMap = dataList.get(i);
			long _startTime = getTimeInMillis(entryMap, "start");
			long _stopTime = getTimeInMillis(entryMap, "stop");
			if (_startTime < startTime) {
				startTime = _startTime;
			}
			if (_stopTime > stopTime) {
				stopTime = _stopTime;
			}
		}
		return new long[] { startTime, stopTime };
	}

	public static String getDateTime(String text) {
		try {
			// Turns a 14-digit "yyyyMMddHHmmss" string into "yyyy-MM-dd HH:mm:ss". The whole
			// expression is evaluated before text is reassigned, so input shorter than 12
			// characters throws and comes back unchanged.
			text = text.substring(0, 4) + "-" + text.substring(4, 6) + "-"
					+ text.substring(6, 8) + " " + text.substring(8, 10) + ":"
					+ text.substring(10, 12) + ":" + text.substring(12);
		} catch (Exception e) {
			// NOP
		}
		return text;
	}

	public static long getTimeInMillis(Map map, String key) {
		return getTimeInMillis((Map) map.get(key));
	}

	public static long getTimeInMillis(Map map) {
		// Builds "date time" from the map, then strips "-", spaces and ":" to get the 14-digit
		// form. A null map gives "", which fails to parse and returns 0.
		return getTimeInMillis(FenvaDorUtil.replace(
				FenvaDorUtil.replace(
						FenvaDorUtil.replace(getDateTime(map, false), "-", ""),
						" ", ""), ":", ""));
	}

	/**
	 * Parses in the default time zone. The instance is shared by every caller of
	 * getTimeInMillis(String).
	 */
	private final static SimpleDateFormat YMDHMS_FORMATTER = new SimpleDateFormat(
			"yyyyMMddHHmmss");

	public static long getTimeInMillis(String text) {
		try {
			return YMDHMS_FORMATTER.parse(text).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			// A parse failure returns 0 (the epoch), not an error, so callers cannot tell it from
			// a real value.
			return 0;
		}
	}

	public static String getDateTime(String text, int addSeconds) {
		return getDateTime(getTimeInMillis(text), addSeconds);
	}

	public static String getDateTime(long startTime, int addSeconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(startTime);
		// Calendar.add carries overflow into minutes, hours and days, e.g. 23:59:50 plus 20
		// seconds gives 00:00:10 of the next day.
		cal.add(Calendar.SECOND, addSeconds);
		return AppUtil.getDateTime(cal.getTime());
	}

	public static String getDateTime(Map map, String key, boolean lessYear) {
		return getDateTime((Map) map.get(key), lessYear);
	}

	public static Map getDateTimeMap(String dateTime) {
		// Splits at the first space only. Input with no space gives index -1, and substring(0, -1)
		// throws.
		int index = dateTime.indexOf(" ");
		Map map = new HashMap();
		map.put("date", dateTime.substring(0, index));
		map.put("time", dateTime.substring(index + 1));
		return map;
	}

	public static String getDateTime(Map map, boolean lessYear) {
		if (map == null) {
			return "";
		}
		String date = (String) map.get("date");
		String time = (String) map.get("time");
		if (lessYear) {
			// Drops the first five characters, the "yyyy-" prefix, so only month-day and time
			// remain.
			date = date.substring(5);
		}
		return date + " " + time;
	}

	public static String getUnitText(Map map) {
		StringBuilder sb = new StringBuilder();
		String si = FenvaDorUtil.replaceIfTxt((String) map.get("si"), null, "");
		return sb
				.append(("u".equals(si)) ? "\u03BC" : si)
				.append(FenvaDorUtil.replaceIfTxt((String) map.get("unit"), null,
						"")).toString();
	}

	public static LineData getLineData(Context context, LineChart lineChart,
			Map infoMap, int lineColor, long mainTimeStart, long mainTimeStop,
			boolean isDrawLabel, final boolean isSummary) throws Exception {

		Map startMap = (Map) infoMap.get("start");
		Map stopMap = (Map) infoMap.get("stop");
		Map thresMap = (Map) infoMap.get("thresh");

		String inequality = (String) thresMap.get("inequality");

		// Any inequality without ">" counts as a "less" threshold. The whole chart then plots
		// offsets below zero and uses the minimum, not the maximum, for the axis.
		final boolean isLess = !inequality.contains(">");

		List events = (List) infoMap.get("events");

		if (events == null) {
			events = new ArrayList();
		}

		List<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

		final int max = events.size();
		// The chart cannot be touched and has no legend or description.
		lineChart.setTouchEnabled(false);
		lineChart.getLegend().setEnabled(false);
		lineChart.getDescription().setEnabled(false);

		String si = (String) thresMap.get("si");
		final float thresValue = AppUtil.getChartValue(si, si,
				(String) thresMap.get("value"));
		// The record's summary area in epoch seconds. Background shading below is applied only to
		// slots inside it.
		long summaryAreaStartTime = AppUtil.parseDateTime(
				startMap.get("date") + " " + startMap.get("time")).getTime() / 1000;
		long summaryAreaStopTime = AppUtil.parseDateTime(
				stopMap.get("date") + " " + stopMap.get("time")).getTime() / 1000;

		Log.v("HOGE", "thresValue=" + thresValue);

		// Converts each event's in/out times to epoch seconds and its value into the threshold's
		// SI scale, then caches them on the event map for the plotting loops and for callers.
		for (int i = 0; i < max; i++) {
			Map eventInfo = (Map) events.get(i);
			Map eventStartMap = (Map) eventInfo.get("in");
			Map eventStopMap = (Map) eventInfo.get("out");
			long eventStartTime = AppUtil.parseDateTime(
					eventStartMap.get("date") + " " + eventStartMap.get("time"))
					.getTime() / 1000;
			long eventStopTime = AppUtil.parseDateTime(
					eventStopMap.get("date") + " " + eventStopMap.get("time"))
					.getTime() / 1000;

			String subSi = (String) eventInfo.get("si");
			String subUnit = (String) eventInfo.get("unit");
			String subValue = (String) eventInfo.get("value");

			float chartValue = AppUtil.getChartValue(si, subSi, subValue);
			Log.v("HOGE", "chartValue(" + i + ")=" + chartValue + " : "
					+ eventStartTime + " : " + eventStopTime);
			String text = AppUtil.getChartValueText(subValue, subSi, subUnit);

			eventInfo.put("$in", eventStartTime);
			eventInfo.put("$out", eventStopTime);
			eventInfo.put("$value", chartValue);
			eventInfo.put("$label", text);
		}

		List<String> labels = new ArrayList<String>();
		List<Map> events2 = new ArrayList<Map>(events);

		boolean[] enableIndex = new boolean[max];
		// Seconds per plot slot, sized so the span has about MAX_CHART_PLOT_COUNT slots. The times
		// are in seconds, matching the /1000 conversions above. Example: a 36000 s span gives
		// (36000+450)/1800 = 20, so 1801 slots. A span under 1350 s gives 0, which is raised to 1.
		int tmpLimit = (int) ((mainTimeStop - mainTimeStart + 450) / MAX_CHART_PLOT_COUNT);
		if (tmpLimit < 1) {
			tmpLimit = 1;
		}
		ArrayList<Entry>[] valueSet = new ArrayList[max];
		for (int i = 0; i < max; i++) {
			valueSet[i] = new ArrayList<Entry>();
			enableIndex[i] = true;
		}

		int dif = tmpLimit;
		Log.v("HOGE", "dif=" + dif);

		int index = 0, subIndex;

		// afterwards index holds the number of time slots
		for (long time = mainTimeStart; time <= mainTimeStop; time += tmpLimit, index++) {
			for (int i = 0; i < max; i++) {
				subIndex = index * 2;
				valueSet[i].add(new Entry(subIndex, 0));
				valueSet[i].add(new Entry(subIndex + 1, 0));
			}
		}

		float min2 = Float.MAX_VALUE;
		float max2 = -Float.MAX_VALUE;

		// In summary mode all events merge into valueSet[0], and each slot keeps only the most
		// extreme offset. This branch reuses index as an x position, so the slot count is not
		// kept.
		if (isSummary) {

			for (int i = 0; i < max; i++) {
				Map eventMap = events2.get(i);
				long in = (Long) eventMap.get("$in");
				long out = (Long) eventMap.get("$out");

				// The cast applies before the division. Example: dif 20 and in = mainTimeStart +
				// 65 gives slot 3. An event that starts before the grid is clamped to slot 0.
				int index1 = (int) (in - mainTimeStart) / dif;
				int index2 = (int) (out - mainTimeStart) / dif;

				if (index1 < 0) {
					index1 = 0;
				}

				Log.v("HOGE", "chartValue2(" + i + ")="
						+ eventMap.get("$value") + " : " + in + " : " + out
						+ " : " + index1 + " : " + index2);
				for (int n = index1; n <= index2; n++) {
					index = n * 2;
					if (index >= valueSet[0].size()) {
						break;
					}
					Entry entry = valueSet[0].get(index);
					Entry entry2 = valueSet[0].get(index + 1);
					// The offset from the threshold. Slots start at 0, so in "less" mode only
					// values below the threshold (negative offsets) are drawn. Example: threshold
					// 10, value 7 gives -3.
					float tmpValue = (Float) eventMap.get("$value") - thresValue;
					float val = entry.getY();
					float val2 = entry2.getY();
					if (isLess) {
						Log.v("HOGE", "less [" + n + "]" + val + ", " + val2
								+ " : " + tmpValue + " : " + thresValue);
						if (tmpValue < val) {
							entry.setY(tmpValue);
							// The entry keeps the event map that produced its value.
							entry.setData(eventMap);
							// In the slot holding the out time, only the first point is raised, so
							// the step falls back halfway through that slot.
							if (n != index2) {
								entry2.setY(tmpValue);
								entry2.setData(eventMap);
							}

							Log.v("HOGE", "setY(" + tmpValue + " : " + n);
							if (tmpValue < min2) {
								min2 = tmpValue;
							}
						}
					} else {
						Log.v("HOGE", "more [" + n + "]" + val + ", " + val2
								+ " : " + tmpValue + " : " + thresValue);
						if (tmpValue > val) {
							entry.setY(tmpValue);
							entry.setData(eventMap);
							if (n != index2) {
								entry2.setY(tmpValue);
								entry2.setData(eventMap);
							}
							if (tmpValue > max2) {
								max2 = tmpValue;
							}
						}
					}
				}

			}

		} else {

			// Each event plots into its own entry list. Events that lie wholly after the grid
			// (index1 at or past the slot count) or wholly before it are disabled and get no
			// dataset.
			for (int i = 0; i < max; i++) {
				Map eventMap = events2.get(i);
				long in = (Long) eventMap.get("$in");
				long out = (Long) eventMap.get("$out");

				int index1 = (int) (in - mainTimeStart) / dif;
				int index2 = (int) (out - mainTimeStart) / dif;
				boolean isApplied = false;
				if (index1 >= index) {
					enableIndex[i] = false;
					continue;
				} else if (index2 < 0) {
					enableIndex[i] = false;
					continue;
				} else if (index1 < 0) {
					index1 = 0;
				}

				Log.v("HOGE", "time.index(" + i + ") = " + index1 + " - "
						+ index2);

				for (int n = index1; n <= index2; n++) {
					// Stops at the end of the grid when the out time lies past mainTimeStop.
					if (valueSet[i].size() <= n * 2 + 1) {
						break;
					}
					Entry entry = valueSet[i].get(n * 2);
					Entry entry2 = valueSet[i].get(n * 2 + 1);

					float tmpValue = (Float) eventMap.get("$value") - thresValue;

					float val = entry.getY();
					if (isLess) {
						if (tmpValue < val) {
							isApplied = true;
							entry.setY(tmpValue);
							if (n != index2) {
								entry2.setY(tmpValue);
							}
							Log.v("HOGE", "setY(" + tmpValue + " : " + n);
							if (tmpValue < min2) {
								min2 = tmpValue;
							}
						}
					} else {
						if (tmpValue > val) {
							isApplied = true;
							entry.setY(tmpValue);
							if (n != index2) {
								entry2.setY(tmpValue);
							}
							if (tmpValue > max2) {
								max2 = tmpValue;
							}
						}
					}
				}

				// An event whose offset never goes past 0 on the threshold side, e.g. a value
				// above the threshold in "less" mode, is disabled too.
				if (!isApplied) {
					enableIndex[i] = false;
				}
			}

		}

		List<Entry> dest = new ArrayList<Entry>();

		Log.v("HOGE", "min = " + min2 + " : max = " + max2);

		// ±9999 lies far beyond the axis range set at the end, so the filled background step
		// shades the whole plot height in every slot of the summary area.
		float bgValue = isLess ? -9999f : 9999f;
		Log.v("HOGE", "bgValue=" + bgValue);
		index = 0;
		for (long time = mainTimeStart; time <= mainTimeStop; time += tmpLimit, index++) {
			if (time >= summaryAreaStartTime
					&& time < summaryAreaStopTime) {
				dest.add(new Entry(index * 2, bgValue));
				dest.add(new Entry(index * 2 + 1, bgValue));
			} else {
				dest.add(new Entry(index * 2, 0));
				dest.add(new Entry(index * 2 + 1, 0));
			}

			if (isDrawLabel) {
				// Each slot's label is stored twice to match its two x positions, so
				// IndexAxisValueFormatter can map any x index straight to a label.
				String title = getDateTime(
						time * 1000, 0).substring(5, 16);
				labels.add(title);
				labels.add(title);
			}
		}

		LineDataSet[] graphs = null;
		if (isSummary) {
			// Summary mode has at most one dataset. In the other mode the array is indexed by
			// event, and disabled events keep a null slot.
			graphs = new LineDataSet[max == 0 ? 0 : 1];
			if (max > 0) {
				LineDataSet lineDataSet = new LineDataSet(valueSet[0],
						String.valueOf(0));
				lineDataSet.setDrawValues(true);
				lineDataSet.setMode(Mode.STEPPED);
				lineDataSet.setColor(lineColor);
				lineDataSet.setFillColor(lineColor);
				lineDataSet.setLineWidth(1.5f);
				lineDataSet.setDrawCircles(false);
				lineDataSet.setDrawValues(false);
				lineDataSet.setDrawFilled(true);
				dataSets.add(lineDataSet);
				graphs[0] = lineDataSet;
			}
			infoMap.put("$LineDataSet[]", graphs);
		} else {
			graphs = new LineDataSet[max];

			for (int i = 0; i < max; i++) {
				if (enableIndex[i]) {
					LineDataSet lineDataSet = new LineDataSet(valueSet[i],
							String.valueOf(i));
					lineDataSet.setDrawValues(true);
					lineDataSet.setMode(Mode.STEPPED);
					lineDataSet.setColor(lineColor);
					lineDataSet.setFillColor(lineColor);
					lineDataSet.setLineWidth(1.5f);
					lineDataSet.setDrawCircles(false);
					lineDataSet.setDrawValues(false);
					lineDataSet.setDrawFilled(true);
					dataSets.add(lineDataSet);
					graphs[i] = lineDataSet;
				}
			}

			infoMap.put("$LineDataSet[]", graphs);
		}

		LineDataSet lineDataSet = new LineDataSet(dest, "");
		lineDataSet.setDrawValues(false);
		lineDataSet.setMode(Mode.STEPPED);
		lineDataSet.setColor(Color.WHITE);
		lineDataSet.setLineWidth(1.5f);
		lineDataSet.setDrawCircles(false);
		lineDataSet.setDrawValues(false);
		lineDataSet.setDrawFilled(true);
		lineDataSet.setFillColor(CHART_BG_COLOR);

		// The background goes first in the list, so it is drawn beneath the event lines.
		dataSets.add(0, lineDataSet);
		LineData lineData = new LineData(dataSets);

		lineData.setValueFormatter(AppUtil.getChartValueFormat());
		infoMap.put("$LineDataSet", lineDataSet);
		XAxis xAxis = lineChart.getXAxis();
		xAxis.setGranularityEnabled(true);
		xAxis.setPosition(XAxisPosition.BOTTOM);

		// Fewer x labels fit on narrower screens: 4 or 6 on phones and 6 or 10 on tablets, by
		// orientation.
		if (AppUtil.isTablet(context)) {
			if (AppUtil.isPortrait(context)) {
				xAxis.setLabelCount(6);
			} else {
				xAxis.setLabelCount(10);
			}
		} else {
			if (AppUtil.isPortrait(context)) {
				xAxis.setLabelCount(4);
			} else {
				xAxis.setLabelCount(6);
			}
		}

		xAxis.setValueFormatter(new IndexAxisValueFormatter(labels));
		YAxis axis = lineChart.getAxisLeft();
		YAxis axis2 = lineChart.getAxisRight();
		axis2.setEnabled(false);
		// The left axis formatter gets thresValue, the offset taken off every plotted value.
		axis.setValueFormatter(AppUtil
				.getChartOffsetAxisValueFormat(thresValue));
		axis.resetAxisMaximum();
		axis.resetAxisMinimum();

		Log.v("HOGE", "inequality=" + inequality);
		Log.v("HOGE", "thresValue=" + thresValue);
		Log.v("HOGE", "min=" + min2);
		Log.v("HOGE", "max=" + max2);

		if (isLess) {
			// The axis floor is 1.1 times the lowest offset, e.g. -3 gives -3.3. If no event was
			// drawn, min2 is still Float.MAX_VALUE and 1.1 times it overflows to infinity, so the
			// floor falls back to -1.
			float yRange = min2 / 10f;
			Log.v("HOGE", "yRange=" + yRange);
			yRange += min2;
			if (Float.isInfinite(yRange)) {
				axis.setAxisMinimum(-1f);
			} else {
				axis.setAxisMinimum(yRange);
			}
			axis.setAxisMaximum(0);
		} else {
			// The ceiling is 1.1 times the highest offset, e.g. 5 gives 5.5. With no drawn event,
			// -Float.MAX_VALUE overflows to negative infinity, and the range falls back to 0 to 1.
			float yRange = max2 / 10f;
			Log.v("HOGE", "yRange=" + yRange);
			yRange += max2;
			if (Float.isInfinite(yRange)) {
				axis.setAxisMinimum(0);
				axis.setAxisMaximum(1);
			} else {
				axis.setAxisMinimum(0);
				axis.setAxisMaximum(yRange);
			}
			Log.v("HOGE", "max+yRange=" + yRange);
		}

		return lineData;
	}
}
