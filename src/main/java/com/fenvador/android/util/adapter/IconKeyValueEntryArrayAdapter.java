/*
 * Shows each KeyValueEntry as a list row with an icon and a text, on top of the selection and
 * lookup logic of KeyValueEntryArrayAdapter. The static factories load entries through the
 * parent's getList and wrap them in this adapter. Before any row is bound, setTargetId must name
 * the text view and the icon view inside the row layout. getView reuses or inflates the row,
 * resolves the entry's optionText to a drawable, and writes the entry's value into the text view.
 */
package com.fenvador.android.util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;

import java.util.List;

public class IconKeyValueEntryArrayAdapter extends KeyValueEntryArrayAdapter {

    /**
     * Returns the icon adapter typed as the base class, so callers cast it to reach setTargetId.
     */
    public static KeyValueEntryArrayAdapter getInstance(Context context, int textViewResourceId, String id) throws Exception {
        return createInstance(context, textViewResourceId, id);
    }

    public static KeyValueEntryArrayAdapter getInstance(Context context, int textViewResourceId, String keyArrayName, String valueArrayName) throws Exception {
        return createInstance(context, textViewResourceId, keyArrayName, valueArrayName);
    }

    public IconKeyValueEntryArrayAdapter(Context context, int resource,
            List<KeyValueEntry> items) {
        super(context, resource, items);
        // Field initializers below run right after super() and before these assignments, so the
        // values set here are the ones kept.
        this.context = context;
        this.viewResourceId = resource;
        inflater =  (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private int viewResourceId = 0;
    private int targetTextId = 0;
    private int targetIconId = 0;
    private Context context = null;
    private LayoutInflater inflater = null;

    public void setTargetId(int textId, int iconId) {
        targetTextId = textId;
        targetIconId = iconId;
    }

    public static IconKeyValueEntryArrayAdapter createInstance(Context context, int textViewResourceId, String id) throws Exception {
        List<KeyValueEntry> items = KeyValueEntryArrayAdapter.getList(context, id);
        return new IconKeyValueEntryArrayAdapter(context, textViewResourceId, items);
    }

    public static IconKeyValueEntryArrayAdapter createInstance(Context context, int textViewResourceId, String keyArrayName, String valueArrayName) throws Exception {
        List<KeyValueEntry> items = KeyValueEntryArrayAdapter.getList(context, keyArrayName, valueArrayName);
        return new IconKeyValueEntryArrayAdapter(context, textViewResourceId, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        View view = null;
        if (convertView != null) {
            view = convertView;
        }
        else{
            // Inflated with no parent, so the layout root's layout_ attributes are not applied
            // here.
            view = inflater.inflate(viewResourceId, null);
        }
        KeyValueEntry item = getItem(position);

        ImageView iconView = (ImageView)view.findViewById(targetIconId);
        // Clearing the image matters for recycled rows, which would otherwise keep the previous
        // entry's icon. Text containing "/" is a full name such as "package:drawable/name" and is
        // resolved with no default type or package; any other text is a drawable name in this
        // app's package.
        if (FenvaDorUtil.isNullOrNone(item.optionText)) {
            iconView.setImageBitmap(null);
        }
        else {
            //has icon resource id
            if (item.optionText.indexOf("/") == -1) {
                //look up the drawable by name in this package
                int resourceId = context.getResources().getIdentifier(item.optionText, "drawable", context.getPackageName());
                // getIdentifier returns 0 when no drawable of this package has that name, and the
                // icon is then cleared.
                if (resourceId == 0) {//resource id not found
                    iconView.setImageBitmap(null);
                }
                else {
                    iconView.setImageResource(resourceId);
                }
            }
            else{
                //fully qualified resource name
                iconView.setImageResource(context.getResources().getIdentifier(item.optionText, null, null));
            }
        }
        // Shows the entry's value, not its key.
        TextView text = (TextView)view.findViewById(targetTextId);
        text.setText(item.value);
        return view;
    }
}
