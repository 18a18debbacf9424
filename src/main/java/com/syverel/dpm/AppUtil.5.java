package com.syverel.dpm;
import com.fenvador.android.util.KeyValueEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AppUtil {
    /**
     * Merges the readings of one measurement group into a single row. The target is the first
     * entry whose status matches pattern and whose key contains keyword. If no entry matches,
     * dataMap is returned unchanged. Every entry key must map to a row with "status" and "unit",
     * or a NullPointerException follows. The map is changed in place.
     */
    private static Map<String, Map<String, String>> bundleDataMap4IR505x(final Map<String, Map<String, String>> dataMap, final List<KeyValueEntry> entry, final Pattern pattern, final String keyword, final int generic_unit_count, final String status_replace_to) {
        int i, index = -1, j;

        for (i = 0; i < entry.size(); i++) {
            KeyValueEntry elm = entry.get(i);

            if (pattern.matcher(dataMap.get(elm.key).get("status")).find() && elm.key.contains(keyword)) {
                index = i;

                break;
            }
        }

        if (index != -1) {
            final String value_sfx_str = "value@";
            final String segment_sfx_str = "segment@";
            Map<String, String> _dataMap_ = dataMap.get(entry.get(index).key);

            for (i = 0; i < generic_unit_count; i++) {
                String log_value_k = value_sfx_str + (i + 1);
                String log_segment_k = segment_sfx_str + (i + 1);

                // A slot the target already holds keeps its value; only its segment is set to the
                // target's own status.
                if (_dataMap_.containsKey(log_value_k)) {
                    _dataMap_.put(log_segment_k, dataMap.get(entry.get(index).key).get("status"));
                } else {
                    // Otherwise the first matching entry that holds this slot fills it. Sources
                    // are matched on unit, not key, so an empty keyword accepts any unit.
                    for (j = 0; j < entry.size(); j++) {
                        KeyValueEntry elm = entry.get(j);

                        if (pattern.matcher(dataMap.get(elm.key).get("status")).find() && dataMap.get(elm.key).get("unit").contains(keyword) && dataMap.get(elm.key).containsKey(log_value_k)) {
                            _dataMap_.put(log_value_k, dataMap.get(elm.key).get(log_value_k));
                            _dataMap_.put(log_segment_k, dataMap.get(elm.key).get("status"));

                            break;
                        }
                    }
                }
            }

            // The status is rewritten only after the loop, because the loop reads the original.
            // The new value no longer matches the time pattern, so bundleEntry4IR505x keeps the
            // target while dropping the rows merged into it.
            _dataMap_.put("status", status_replace_to);
            _dataMap_.put("filter", "");
            dataMap.put(entry.get(index).key, _dataMap_);
        }

        return dataMap;
    }

    /**
     * Call this before getEntry4IR505x. Until a target's status is rewritten it still matches its
     * group pattern and would be removed along with its sources. Statuses look like "05m:30s", "T2
     * 01h:00m", "12VSET" or "SV3 12VSET".
     */
    private static Map<String, Map<String, String>> getDataMap4IR505x(Map<String, Map<String, String>> dataMap, List<KeyValueEntry> entry, final int generic_unit_count) {
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "LAST");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "LAST");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^[0-9]+VSET"), "", generic_unit_count, "LAST");

        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V", generic_unit_count, "T2");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "T2");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "T2");

        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V", generic_unit_count, "T1");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "T1");
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "T1");
        // Covers SV1 through SV5, each merged under its own status label.
        for (int i = 0; i < 5; i++) {
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω", generic_unit_count, "SV" + (i + 1));
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "F", generic_unit_count, "SV" + (i + 1));
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "SV" + (i + 1));
            dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^SV" + (i + 1) + " [0-9]+VSET"), "V", generic_unit_count, "SV" + (i + 1));
        }
        dataMap = bundleDataMap4IR505x(dataMap, entry, Pattern.compile("^1minLater [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A", generic_unit_count, "1minLater");

        return dataMap;
    }

    /**
     * Removes in place every entry whose status matches pattern and whose unit equals keyword
     * exactly. Matches are collected first so the list is not changed while iterating.
     */
    private static List<KeyValueEntry> bundleEntry4IR505x(final List<KeyValueEntry> entry, Map<String, Map<String, String>> dataMap, final Pattern pattern, final String keyword) {
        List<KeyValueEntry> delete_list = new ArrayList<>();

        for (Iterator<KeyValueEntry> iterator = entry.iterator(); iterator.hasNext(); ) {
            KeyValueEntry elm = iterator.next();

            if (pattern.matcher(dataMap.get(elm.key).get("status")).find() && dataMap.get(elm.key).get("unit").equals(keyword)) {
                delete_list.add(elm);
            }
        }

        delete_list.forEach(entry::remove);

        return entry;
    }

    /**
     * Drops the merged rows, then moves seven leading rows to the front in a fixed order. The
     * passed list is changed in place.
     */
    private static List<KeyValueEntry> getEntry4IR505x(List<KeyValueEntry> entry, Map<String, Map<String, String>> dataMap) {
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^[0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^[0-9]+VSET"), "V");

        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T2 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");

        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "V");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^T1 [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");
        for (int i = 0; i < 5; i++) {
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "Ω");
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "F");
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");
            entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^SV" + (i + 1) + " [0-9]+VSET"), "V");
        }
        entry = bundleEntry4IR505x(entry, dataMap, Pattern.compile("^1minLater [0-9]{2}([mh]):[0-9]{2}([sm])$"), "A");

        // Slots: 0 MEMORY, 1 LAST VSET, 2 LAST Ω, 3 LAST A, 4 other "min" key, 5 "min" Ω, 6 "min"
        // A. When several entries fit one slot, the last one wins.
        KeyValueEntry[] storage_dat_arr = new KeyValueEntry[7];

        for (Iterator<KeyValueEntry> iterator = entry.iterator(); iterator.hasNext(); ) {
            KeyValueEntry elm = iterator.next();

            // The checks run in this order, so a key containing "MEMORY" lands in slot 0 whatever
            // its status.
            if (elm.key.contains("MEMORY")) {
                storage_dat_arr[0] = elm;
            } else if (dataMap.get(elm.key).get("status").equals("LAST")) {
                if (elm.key.contains("VSET")) {
                    storage_dat_arr[1] = elm;
                } else if (elm.key.contains("Ω")) {
                    storage_dat_arr[2] = elm;
                } else if (elm.key.contains("A")) {
                    storage_dat_arr[3] = elm;
                }
            } else if (elm.key.contains("min")) {
                if (elm.key.contains("Ω")) {
                    storage_dat_arr[5] = elm;
                } else if (elm.key.contains("A")) {
                    storage_dat_arr[6] = elm;
                } else {
                    storage_dat_arr[4] = elm;
                }
            }
        }

        // Reorder only when all seven leading entries were found
        for (KeyValueEntry i : storage_dat_arr) {
            if (i == null) {
                return entry;
            }
        }

        // Each entry fills at most one slot, so the seven are distinct, and indexOf returns the
        // same objects.
        List<KeyValueEntry> arranged_list = new ArrayList<>();

        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[0])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[1])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[2])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[3])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[4])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[5])));
        arranged_list.add(entry.get(entry.indexOf(storage_dat_arr[6])));

        // The remaining rows are then appended after the seven in their original order.
        entry.remove(storage_dat_arr[0]);
        entry.remove(storage_dat_arr[1]);
        entry.remove(storage_dat_arr[2]);
        entry.remove(storage_dat_arr[3]);
        entry.remove(storage_dat_arr[4]);
        entry.remove(storage_dat_arr[5]);
        entry.remove(storage_dat_arr[6]);

        arranged_list.addAll(entry);

        KeyValueEntry[] t1_elm_arr = new KeyValueEntry[2];

        // Only the remaining rows are scanned, so the seven leading rows are never swapped. If
        // several T1 V or Ω rows exist, the last one is used.
        for (KeyValueEntry elm : entry) {
            if (dataMap.get(elm.key).get("status").equals("T1")) {
                if (dataMap.get(elm.key).get("unit").equals("V")) {
                    t1_elm_arr[0] = elm;
                } else if (dataMap.get(elm.key).get("unit").equals("Ω")) {
                    t1_elm_arr[1] = elm;
                }
            }
        }

        // The T1 V and Ω rows trade places. The T2 pair is swapped only when the T1 pair was
        // found.
        if (t1_elm_arr[0] != null && t1_elm_arr[1] != null) {
            int unit_v_index = arranged_list.indexOf(t1_elm_arr[0]);
            int unit_omega_index = arranged_list.indexOf(t1_elm_arr[1]);

            Collections.swap(arranged_list, unit_v_index, unit_omega_index);

            KeyValueEntry[] t2_elm_arr = new KeyValueEntry[2];

            for (KeyValueEntry elm : entry) {
                if (dataMap.get(elm.key).get("status").equals("T2")) {
                    if (dataMap.get(elm.key).get("unit").equals("V")) {
                        t2_elm_arr[0] = elm;
                    } else if (dataMap.get(elm.key).get("unit").equals("Ω")) {
                        t2_elm_arr[1] = elm;
                    }
                }
            }

            if (t2_elm_arr[0] != null && t2_elm_arr[1] != null) {
                unit_v_index = arranged_list.indexOf(t2_elm_arr[0]);
                unit_omega_index = arranged_list.indexOf(t2_elm_arr[1]);

                Collections.swap(arranged_list, unit_v_index, unit_omega_index);
            }
        }
        return arranged_list;
    }
}
