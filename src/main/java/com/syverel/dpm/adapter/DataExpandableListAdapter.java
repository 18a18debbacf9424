/*
 * Presents measurement items grouped under string keys in an expandable list. Each group header
 * shows its key, and each child row shows one item's label, title, size, sync-state icon, checkbox
 * and tag button. Positions are resolved through keyList, a snapshot of the map's keys taken
 * whenever the map is assigned, so group order is the map's iteration order at that moment.
 * Checkbox taps write straight into each item's checked flag, which setSelected, setChecked and
 * the getSelected methods read and write across all groups. Row and tag-button taps go to the
 * TaskCompleteListener as a map with TASK_MODE, RESULT and URI entries.
 */
package com.syverel.dpm.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.R;
import com.syverel.dpm.dao.MeasurementData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * Custom adapter for displaying an array of Data objects.
 *
 */
public class DataExpandableListAdapter extends BaseExpandableListAdapter {

    /** for debug */
    private int debug = 1;
    
    /** Remember our context so we can use it when constructing views. */
    protected Context context;
    /**
     * When false, getChildView makes the tag-edit button INVISIBLE and attaches no new listener to
     * it.
     */
    protected boolean showDataSearchWord = true;
    /**
     * This flag controls only visibility, and INVISIBLE keeps the checkbox's space so the row
     * layout does not shift.
     */
    protected boolean showCheckBox = true;

    /** 表示用テーブル */
    protected Map<String, List<MeasurementData>> mGroups;
    
    /**
     * Replaces any title that isNullOrNone rejects, and is loaded once from resources in the
     * constructor.
     */
    private String noTitleText = "";

    private final LayoutInflater mInflater;
    /**
     * Maps group positions to keys and is rebuilt only by the constructor and setGroups, so keys
     * added to the map through getGroups() cannot be reached by position until setGroups is called
     * again.
     */
    private List<String> keyList;
    protected TaskCompleteListener task;
    private int highLightColor = 0;
    /**
     * Holds a comma-wrapped id list such as ",a,b,", and while it is null no row is highlighted.
     */
    protected String highLightMeasurementId = null;
    protected int nameColor = 0;
    protected int noNameColor = 0;

	public void setShowCheckBox(boolean showCheckBox) {
		this.showCheckBox = showCheckBox;
	}

	/**
	 * Delegates with a null type, so the id of every child in every group is collected.
	 */
	public List<String> getMeasurementIdListByData(MeasurementData initialData) {
		return getMeasurementIdListByType(null);
	}
	
	/**
	 * Walks groups in keyList order and children in list order. A null type matches every item;
	 * otherwise equals is called on the argument, so items whose getType() is null never match.
	 */
	public List<String> getMeasurementIdListByType(String type) {
		List<String> idList = new ArrayList<String>();
		int pCount = this.getGroupCount();
        for (int j = 0; j < pCount; j++) {
	        int cCount = this.getChildrenCount(j);
	        for (int k = 0; k < cCount; k++) {
	            MeasurementData data = this.getChild(j, k);
	            if (type == null) {
	            	idList.add(data.getMeasurementId());
	            } else if (type.equals(data.getType())) {
	            	idList.add(data.getMeasurementId());
	            }
	        }
        }
        return idList;
	}

	public Map<String, List<MeasurementData>> getGroups() {
		return mGroups;
	}
	/**
	 * Rebuilds keyList from the new map's keys, so a null map throws here.
	 */
	public void setGroups(Map<String, List<MeasurementData>> mGroups) {
		this.mGroups = mGroups;
		keyList = new ArrayList<String>(mGroups.keySet());
	}
	public void setShowDataSearchWord(boolean showDataSearchWord) {
		this.showDataSearchWord = showDataSearchWord;
	}
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param mGroups
	 * @param task
	 */
	public DataExpandableListAdapter(Context context,
			Map<String, List<MeasurementData>> mGroups, TaskCompleteListener task) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.mGroups = mGroups;
        // The map must be non-null because its key set is copied immediately.
        this.keyList = new ArrayList<String>(this.mGroups.keySet());
        this.task = task;
        noTitleText = context.getResources().getString(R.string.no_data_title_text);
        highLightColor = ContextCompat.getColor(context, R.color.data_highlight_bg_color);
        nameColor = ContextCompat.getColor(context, R.color.list_text_color);
        noNameColor = ContextCompat.getColor(context, R.color.list_no_text_color);
	}

	/**
	 * Gets the data at the given list position
	 */
	@Override
	public MeasurementData getChild(int groupPosition, int childPosition) {
		// Resolves the position to a key through keyList and then looks up that key's list, so
		// every key must map to a non-null list, and out-of-range positions throw from List.get.
		String key = keyList.get(groupPosition);
		return mGroups.get(key).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The ids are plain positions, which is consistent with hasStableIds() returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		String key = keyList.get(groupPosition);
		return mGroups.get(key).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		String key = keyList.get(groupPosition);
		return mGroups.get(key);
	}

	public String getGroupKey(int groupPosition) {
		return keyList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		// Counts map entries, which equals keyList.size() only while the map is unchanged since
		// the last setGroups.
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Group view showing the group key and the expand/collapse icon.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
		ParentViewHolder parentViewHolder;
		// Inflates the layout only when no recycled header is given, and the holder caches the key
		// TextView so later binds skip that lookup.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.data_list_group_view, null);
        	parentViewHolder = new ParentViewHolder();
        	parentViewHolder.dataDateTextView = (TextView)convertView.findViewById(R.id.DataDateTextView);
            convertView.setTag(parentViewHolder);
		} else {
			parentViewHolder = (ParentViewHolder) convertView.getTag();
		}
		
        ImageView groupImageView = (ImageView) convertView.findViewById(R.id.GroupImageView);
        convertView.setPadding(0, 0, 0, 0);
        int imageResourceId;
        // The icon is set on every bind because a recycled header may come from a group in the
        // other state.
        if (isExpanded) {
        	imageResourceId = R.drawable.ic_action_expand2;
        	groupImageView.setImageResource(imageResourceId);
        } else {
        	imageResourceId = R.drawable.ic_action_collapse2;
        	groupImageView.setImageResource(imageResourceId);
        }

		String key = keyList.get(groupPosition);
        parentViewHolder.dataDateTextView.setText(key);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * Child view showing one measurement data item.
	 */
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, 
			View convertView, ViewGroup parent) {
		ChildViewHolder childViewHolder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.data_list_view, null);
			childViewHolder = new ChildViewHolder();
			childViewHolder.dataListLinearLayout = (View)convertView.findViewById(R.id.DataListLinearLayout);
        	childViewHolder.dataCheckBox = (CheckBox)convertView.findViewById(R.id.DataCheckBox);
        	childViewHolder.dataTypeImageButton = (ImageButton) convertView.findViewById(R.id.DataTypeImageButton);
        	childViewHolder.dataStateImageView = (ImageView) convertView.findViewById(R.id.DataStateImageView);
            childViewHolder.dataLinearLayout = convertView.findViewById(R.id.DataLinearLayout);
			childViewHolder.dataLabelTextView = (TextView)convertView.findViewById(R.id.DataValueTextView);
			childViewHolder.dataTitleTextView = (TextView)convertView.findViewById(R.id.DataTitleTextView);
			childViewHolder.dataSizeTextView = (TextView)convertView.findViewById(R.id.DataSizeTextView);
			childViewHolder.dataSearchWordEditImageButton = (ImageButton)convertView.findViewById(R.id.DataSearchWordEditImageButton);
			convertView.setTag(childViewHolder);			
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}
		convertView.setClickable(false);

		final MeasurementData data = this.getChild(groupPosition, childPosition);
		// A null item leaves the recycled row showing whatever it displayed last.
		if (data == null) {
			return convertView;
		}
		int bgColor = 0;
		// Matches the comma-wrapped id against the normalized list, so against ",a,ab," the id "b"
		// does not match and "ab" does. Non-matching rows get 0, a fully transparent color, which
		// also clears a highlight left on a recycled row.
		if (data.getMeasurementId() != null && highLightMeasurementId != null) {
			if (highLightMeasurementId.contains("," + data.getMeasurementId() + ",")) {
				bgColor = highLightColor;
			}
		}
		childViewHolder.dataListLinearLayout.setBackgroundColor(bgColor);
        if (showCheckBox) {
        	childViewHolder.dataCheckBox.setVisibility(View.VISIBLE);
        } else {
        	childViewHolder.dataCheckBox.setVisibility(View.INVISIBLE);
        }
		// Stops the checkbox from taking focus, so row-level click handling still receives taps.
		childViewHolder.dataCheckBox.setFocusable(false);
        childViewHolder.dataCheckBox.setChecked(data.isChecked());
        // The item travels in the tag, so the listener updates whichever item is currently bound
        // to this recycled view rather than one captured earlier.
        childViewHolder.dataCheckBox.setTag(data);
		childViewHolder.dataCheckBox.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		if(debug>2) Log.v("HOGE","dataCheckBox is clicked !!");
        		CheckBox checkBox = (CheckBox) v;
				MeasurementData data = (MeasurementData) v.getTag();
				// Storing the flag in the item keeps the checked state across view recycling and
				// makes it visible to getSelectedList and getSelectedMap.
				data.setChecked(checkBox.isChecked());
           }
        });
		
		childViewHolder.dataLinearLayout.setTag(data);			
		childViewHolder.dataLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (task != null) {
					MeasurementData result = (MeasurementData) v.getTag();

					Map<String, Object> resultMap = new HashMap<String, Object>();
					// The URI "selected" marks a tap on the row itself, while the tag button sends
					// "tag".
					resultMap.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
					resultMap.put("RESULT", result);
					resultMap.put("URI", "selected");
					task.taskCompleted(resultMap);
				}
			}
		});

		childViewHolder.dataLabelTextView.setText(data.getLabel());
		
		String title = data.getTitle();
		// A missing title shows the placeholder in noNameColor, and both branches set a color
		// because a recycled view may carry the other one.
		if (FenvaDorUtil.isNullOrNone(title)) {
			title = noTitleText;
			childViewHolder.dataTitleTextView.setTextColor(noNameColor);
		} else {
			childViewHolder.dataTitleTextView.setTextColor(nameColor);
		}
		childViewHolder.dataTitleTextView.setText(title);
		
		int imageResourceId = data.getImageResourceId();
		// An id of 0 means there is no type icon, and the listener is cleared because a recycled
		// view may still hold one from a previous item.
		if (imageResourceId == 0) {
			childViewHolder.dataTypeImageButton.setVisibility(View.INVISIBLE);
	    	childViewHolder.dataTypeImageButton.setOnClickListener(null);
		} else {
			// Tapping the type icon calls performClick on this row's checkbox, which toggles it
			// and runs the checkbox listener, so the item's flag changes exactly as if the
			// checkbox itself had been tapped.
			childViewHolder.dataTypeImageButton.setTag(childViewHolder.dataCheckBox);
			childViewHolder.dataTypeImageButton.setVisibility(View.VISIBLE);
	        childViewHolder.dataTypeImageButton.setImageResource(imageResourceId);
	        childViewHolder.dataTypeImageButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	CheckBox checkBox = (CheckBox) v.getTag();
	            	checkBox.performClick();
	            }
	        });
		}

		// Reads the sync state stored under the $STATE key; each known code selects its cloud
		// icon, and any other value, including null, hides the icon with GONE.
		String stateCode = (String)data.get("$STATE");

		// The icon is made visible first because an unknown code may have hidden it on a recycled
		// view.
		childViewHolder.dataStateImageView.setVisibility(View.VISIBLE);
		if ("both_updated".equals(stateCode)) {
			childViewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_both_updated);
		} else if ("cloud_is_latest".equals(stateCode)) {
			childViewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_cloud_is_latest);
		} else if ("local_is_latest".equals(stateCode)) {
			childViewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_local_is_latest);
		} else if ("local_only".equals(stateCode)) {
			childViewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_local_only);
		} else if ("ok".equals(stateCode)) {
			childViewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_ok);
		} else if ("cloud_only".equals(stateCode)) {
			childViewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_cloud_only);
		} else {
			childViewHolder.dataStateImageView.setVisibility(View.GONE);
		}
		childViewHolder.dataSizeTextView.setText(data.getSizeText());
		if (this.showDataSearchWord) {
			childViewHolder.dataSearchWordEditImageButton.setVisibility(View.VISIBLE);
			if (data.hasTag()) {
				childViewHolder.dataSearchWordEditImageButton.setImageResource(R.drawable.search_word_edit_icon);
				
			} else {
				childViewHolder.dataSearchWordEditImageButton.setImageResource(R.drawable.no_tag_icon);
			}
			childViewHolder.dataSearchWordEditImageButton.setTag(data);
			childViewHolder.dataSearchWordEditImageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (task != null) {
						MeasurementData result = (MeasurementData) v.getTag();
						Map<String, Object> resultMap = new HashMap<String, Object>();
						resultMap.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
						resultMap.put("RESULT", result);
						resultMap.put("URI", "tag");
						task.taskCompleted(resultMap);
					}
				}
			});
		} else {
			childViewHolder.dataSearchWordEditImageButton.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}	

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

    /**
     * Checks exactly the items whose ids appear in the list and unchecks all others, while a null
     * list leaves every flag unchanged. No view refresh happens here.
     */
    public void setSelected(List<String> selectedIdList) {
    	if (selectedIdList == null) return;
		for (int j = 0; j < getGroupCount(); j++) {
			int cCount = this.getChildrenCount(j);
			for (int k = 0; k < cCount; k++) {
				MeasurementData data = this.getChild(j, k);
				data.setChecked(selectedIdList.contains(data.getMeasurementId()));
			}
		}
    }
    
    /**
     * Collects checked items per key in keyList order into a LinkedHashMap and leaves out groups
     * with nothing checked; for A:[x checked, y] and B:[z] the result is {A:[x]}.
     */
    public Map<String, List<MeasurementData>> getSelectedMap() {
    	Map<String, List<MeasurementData>> selectMap = new LinkedHashMap<String, List<MeasurementData>>();
		for (int j = 0; j < keyList.size(); j++) {
			int cCount = this.getChildrenCount(j);
			List<MeasurementData> tmpList = new ArrayList<MeasurementData>();
			for (int k = 0; k < cCount; k++) {
				MeasurementData data = this.getChild(j, k);
				if (data.isChecked()) {
					tmpList.add(data);
				}
			}
			if (tmpList.size() != 0) {
				selectMap.put(keyList.get(j), tmpList);
			}
		}
		return selectMap;
    }

    /**
     * Flattens all checked items into one list in group order and then child order.
     */
    public List<MeasurementData> getSelectedList() {
    	List<MeasurementData> selectList = new ArrayList<MeasurementData>();
		for (int j = 0; j < keyList.size(); j++) {
			int cCount = this.getChildrenCount(j);
			for (int k = 0; k < cCount; k++) {
				MeasurementData data = this.getChild(j, k);
				if (data.isChecked()) {
					selectList.add(data);
				}
			}
		}
		return selectList;
    }
    
	public void setChecked(boolean boolCheck) {
		for (int j = 0; j < keyList.size(); j++) {
			int cCount = this.getChildrenCount(j);
			for (int k = 0; k < cCount; k++) {
				MeasurementData data = this.getChild(j, k);
				data.setChecked(boolCheck);
			}
		}
	}

	/**
	 * Wraps the value in commas so getChildView matches whole ids; for example "a,b" becomes
	 * ",a,b," and ",a" becomes ",a,". Values that isNullOrNone accepts are stored unchanged.
	 */
	public void setHighLightMeasurementId(String highLightMeasurementId) {
		this.highLightMeasurementId = highLightMeasurementId; 
		if (!FenvaDorUtil.isNullOrNone(this.highLightMeasurementId)) {
			if (!this.highLightMeasurementId.startsWith(",")) {
				this.highLightMeasurementId = "," + this.highLightMeasurementId;
			}
			if (!this.highLightMeasurementId.endsWith(",")) {
				this.highLightMeasurementId = this.highLightMeasurementId + ",";
			}
		}
	}


    /**
     * Stored in the header's view tag so a recycled header reuses its TextView.
     */
    private static class ParentViewHolder {
        public TextView	dataDateTextView;
    }

    /**
     * Stored in the child row's view tag so rebinding a recycled row avoids repeated view lookups.
     */
    private static class ChildViewHolder {
	    public View dataListLinearLayout;
		public CheckBox	dataCheckBox;
		public ImageButton dataTypeImageButton;
		public ImageView dataStateImageView;
		public View dataLinearLayout;
		public TextView dataLabelTextView;
		public TextView dataTitleTextView;
		public TextView dataSizeTextView;
		public ImageButton dataSearchWordEditImageButton;
    }
}
