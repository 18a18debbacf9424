/*
 * Adapts a list of KeyValueEntry objects for list widgets and keeps a selection flag on each
 * entry. getList passes key, value and option array names on to KeyValueEntry.getList. The
 * setSelected family changes flags under single-choice or multi-choice rules, chosen by
 * isSingleChoice. The getters scan the same list to report what is selected, and a saved flag
 * array lets a caller snapshot the selections, test them for changes and roll them back. Lookup,
 * duplicate tests and removal all compare keys with equals.
 */
package com.fenvador.android.util.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.fenvador.android.util.KeyValueEntry;

import java.util.ArrayList;
import java.util.List;

public class KeyValueEntryArrayAdapter extends ArrayAdapter<KeyValueEntry> {
    protected List<KeyValueEntry> items = null;
    protected Context context = null;
    /**
     * Read only by setSelected(String, boolean) and setSelected(int, boolean); true means that
     * selecting one entry clears the others.
     */
    public boolean isSingleChoice = true;
    /**
     * Snapshot written by saveSelectedPositionFlag and read by compareSaveSelectedPosition and
     * loadSelectedPositionFlag; it is null until the first save.
     */
    private boolean selectedPositionFlag[] = null;

    public KeyValueEntryArrayAdapter(Context context, int resource,
            List<KeyValueEntry> items) {
        super(context, resource, items);
        this.context = context;
        // With notify-on-change on, ArrayAdapter add and remove calls refresh attached views. Flag
        // changes made by setSelected do not, so callers refresh the views themselves when rows
        // show selection.
        this.setNotifyOnChange(true);
        this.items = items;
    }

    public static KeyValueEntryArrayAdapter getInstance(Context context, int textViewResourceId, String id) throws Exception {
        List<KeyValueEntry> items = getList(context, id);
        return new KeyValueEntryArrayAdapter(context, textViewResourceId, items);
    }

    public static KeyValueEntryArrayAdapter getInstance(Context context, int textViewResourceId, String keyArrayName, String valueArrayName) throws Exception {
        List<KeyValueEntry> items = getList(context, keyArrayName, valueArrayName);
        return new KeyValueEntryArrayAdapter(context, textViewResourceId, items);
    }

    public static List<KeyValueEntry> getList(Context context, String arrayBaseName) throws Exception {
        // Derives three array names from one base; for example, "color" gives "color_key",
        // "color_val" and "color_opt".
        return getList(context, arrayBaseName+"_key", arrayBaseName+"_val", arrayBaseName+"_opt");
    }

    public static List<KeyValueEntry> getList(Context context, String keyArrayName, String valueArrayName) throws Exception {
        // A null option array name is passed on for entries built from only keys and values.
        return getList(context, keyArrayName, valueArrayName, null);
    }

    public static List<KeyValueEntry> getList(Context context, String keyArrayName, String valueArrayName, String optionArrayName) throws Exception {
        return KeyValueEntry.getList(context, keyArrayName, valueArrayName, optionArrayName);
    }

    public void add(List<KeyValueEntry> items) {
        for (int i = 0; i < items.size(); i++) {
            // Each entry goes through ArrayAdapter.add, so with notify-on-change on, attached
            // views are told once per entry.
            add(items.get(i));
        }
    }

    public void setSelected(List<KeyValueEntry> keyValueEntries, boolean isSelected) {
        if (keyValueEntries == null) return;
        // Reduces the entries to their keys, so matching is by key, not by object. An empty list
        // ends at the array overload's early return.
        String[] keys = new String[keyValueEntries.size()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = keyValueEntries.get(i).key;
        }
        setSelected(keys, isSelected);
    }
    public void setSelected(String[] keys, boolean isSelected) {
        if (keys == null || keys.length == 0) return;
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            // Stops at the first matching key; entries whose key is not in keys keep their current
            // flag.
            for (int j = 0; j < keys.length; j++) {
                if (item.key.equals(keys[j])) {
                    item.isSelected = isSelected;
                    break;
                }
            }
        }
    }

    public void setSelected(boolean isSelected) {
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            item.isSelected = isSelected;
        }
    }

    public void setSelected(String key, boolean isSelected) {
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            // In single-choice mode the loop runs to the end, setting the flag on each entry whose
            // key equals key and clearing every other entry. In multi-choice mode it returns at
            // the first match, so entries before the match are cleared and entries after it keep
            // their flags.
            if (item.key.equals(key)) {
                item.isSelected = isSelected;
                if (!isSingleChoice)
                    return;
            }
            else{
                item.isSelected = false;
            }
        }
    }

    public void setSelected(int toggleSelectedPosition) {
        // Toggles the flag. The position must be a valid index, because items.get runs before any
        // range check.
        setSelected(toggleSelectedPosition, !items.get(toggleSelectedPosition).isSelected);
    }

    public void setSelected(int toggleSelectedPosition, boolean isSelected) {
        // In single-choice mode a position out of range, such as -1, clears every entry. Passing
        // false for the chosen position also leaves no entry selected.
        if (isSingleChoice) {
            for (int i = 0; i < items.size(); i++) {
                KeyValueEntry item = items.get(i);
                if (i == toggleSelectedPosition) {
                    item.isSelected = isSelected;
                }
                else{
                    item.isSelected = false;
                }
            }
        }
        else if (toggleSelectedPosition >= 0 && toggleSelectedPosition < items.size()){
            items.get(toggleSelectedPosition).isSelected = isSelected;
        }
    }

    public KeyValueEntry getSelected() {
        // Reports only the first selected entry, so in multi-choice mode later selections are not
        // returned.
        int position = getSelectedPosition();
        if (position == -1) return null;
        else return items.get(position);
    }

    public int getSelectedPosition() {
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            if (item.isSelected) {
                return i;
            }
        }
        return -1;
    }

    public boolean[] saveSelectedPositionFlag() {
        // The snapshot array is both stored and returned, so edits the caller makes to it change
        // what compare and load use.
        selectedPositionFlag = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            selectedPositionFlag[i] = item.isSelected;
        }
        return selectedPositionFlag;
    }

    public boolean compareSaveSelectedPosition() {
        if (selectedPositionFlag == null) return false;
        int count=0;
        // Each index is read from the snapshot, so the list must not have grown since the save.
        // Example: a saved [true, false] against a current [true, true] gives a count of 1 of 2,
        // so the result is false.
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            if (selectedPositionFlag[i] == item.isSelected) {
                count++;
            }
        }

        return count == items.size();
    }

    public void loadSelectedPositionFlag() {
        if (selectedPositionFlag == null) return;
        // Needs the same length as the compare does; with no snapshot this does nothing.
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            item.isSelected = selectedPositionFlag[i];
        }
    }

    public void setSelectedPositionFlag(boolean[] selectedPositionFlag) {
        // The array must hold at least one flag per entry.
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            item.isSelected = selectedPositionFlag[i];
        }
    }

    public KeyValueEntry getDuplicatedKeyValueEntry(KeyValueEntry keyValueEntry) {
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            // Returns the first entry with an equal key, or null. isDuplicated runs the same test
            // but reports only whether such an entry exists.
            if (item.key.equals(keyValueEntry.key)) {
                return item;
            }
        }
        return null;
    }

    public boolean isDuplicated(KeyValueEntry keyValueEntry) {
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            if (item.key.equals(keyValueEntry.key)) {
                return true;
            }
        }
        return false;
    }

    public int indexOf(KeyValueEntry keyValueEntry) {
        // Matches by key, not by identity, so a separate entry with the same key finds the stored
        // one.
        return indexOf(keyValueEntry.key);
    }

    public int indexOf(String key) {
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            if (item.key.equals(key)) {
                return i;
            }
        }
        return -1;
    }

    public List<KeyValueEntry> getSelectedItemList() {
        List<KeyValueEntry> selectedItems = new ArrayList<KeyValueEntry>();
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            if (item.isSelected == true) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    public boolean[] getSelectedPositionFlag() {
        // Unlike saveSelectedPositionFlag, builds a fresh array and leaves the snapshot alone.
        boolean[] selectedFlags = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            KeyValueEntry item = items.get(i);
            selectedFlags[i] = item.isSelected;
        }
        return selectedFlags;
    }

    public CharSequence[] getCharSequence() {
        // The local array shadows the field; this.items is the entry list, and each slot gets an
        // entry's value in list order.
        CharSequence[] items = new String[this.items.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = this.items.get(i).value;
        }
        return items;
    }

    public KeyValueEntry remove(String key) {
        KeyValueEntry item = null;
        for (int i =0;i < items.size(); i++) {
            item =  items.get(i);
            if (item.key.equals(key)) {
                break;
            }
            // Reset on each non-matching pass, so the loop ends with null when no key matches.
            item = null;
        }
        if (item != null) {
            // Goes through ArrayAdapter.remove, so attached views are notified.
            this.remove(item);
        }
        return item;
    }

    public List<KeyValueEntry> getItems() {
        // Returns the live list, not a copy; changes made through it skip adapter notification.
        return items;
    }
}
