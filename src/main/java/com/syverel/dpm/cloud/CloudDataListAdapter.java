/*
 * Binds a list of KeyValueEntry cloud items to RecyclerView rows, drawing folders, files and
 * unknown types differently from keys in each entry's optionMap. Each row forwards taps to one
 * OnItemClickListener with a click type of "data", "check" or "tag". The entries' isSelected flags
 * hold the checkbox state that onBindViewHolder draws, setChecked rewrites and getSelectedList
 * collects. The adapter keeps the list object it was given, not a copy, so setList and getItems
 * act on the caller's list.
 */
package com.syverel.dpm.cloud;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvador.android.util.FenvaDorUtil;
import com.fenvador.android.util.KeyValueEntry;
import com.syverel.dpm.R;
import com.syverel.dpm.db.MeasurementDataManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Cloud のデータリスト用のアダプター
 *
 */
public class CloudDataListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Receives the tapped entry and which control was hit: "data" for the row body, "check" for
	 * the checkbox, "tag" for the action button on file rows.
	 */
	public interface OnItemClickListener {
		public void onItemClick(final KeyValueEntry data, String clickType);
	};
	private OnItemClickListener onItemClickListener = null;
	private MeasurementDataManager mMeasurementDataManager;
	private List<KeyValueEntry> dataList;
	/**
	 * Placeholder title for file rows that have a data flag but an empty name; read once in the
	 * constructor.
	 */
	private String noTitleText = "";
	/**
	 * Background for enabled rows; disabledColor marks file rows that fail
	 * CloudUtil.isCrossSupported.
	 */
	private int enabledColor;
	private int disabledColor;
	/**
	 * Title colours: nameColor for a real name, noNameColor for the placeholder text.
	 */
	protected int nameColor = 0;
	protected int noNameColor = 0;
	
	/**
	 * Cloud のデータリスト用のアダプター
	 *
	 * @param context
	 * @param mMeasurementDataManager
	 * @param dataList
	 */
	public CloudDataListAdapter(Context context, MeasurementDataManager mMeasurementDataManager, final List<KeyValueEntry> dataList) {
		super();
		this.mMeasurementDataManager = mMeasurementDataManager;
		this.dataList = dataList;
		
		// Strings and colours are read once here, so the adapter does not keep the context.
		noTitleText = context.getResources().getString(R.string.no_data_title_text);
		enabledColor = ContextCompat.getColor(context, android.R.color.white);
		disabledColor = ContextCompat.getColor(context, R.color.disabled_color);
		nameColor = ContextCompat.getColor(context, R.color.list_text_color);
		noNameColor = ContextCompat.getColor(context, R.color.list_no_text_color);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids shift whenever rows are inserted or removed.
		return position;
	}
	
	@Override
	public int getItemCount() {
		return dataList.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position makes every row its own view type, so RecyclerView reuses a
		// holder only for the same position.
		return position;
	}
	
	public KeyValueEntry getItem(final int position) {
		// Out-of-range positions give null instead of throwing, unlike the direct get in
		// onBindViewHolder.
		if (position < 0 || position >= dataList.size()) return null;
		return dataList.get(position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cloud_data_list_view, parent, false);
		return new CloudDataListViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		CloudDataListViewHolder viewHolder =  (CloudDataListViewHolder)holder;
		
		final KeyValueEntry entry = dataList.get(position);

		// Reset to visible first because an entry of unknown type hides the whole row.
		viewHolder.dataListLinearLayout.setVisibility(View.VISIBLE);
		// $TYPE picks one of three layouts: "folder", "file", or anything else, including null,
		// which hides the row.
		String type = (String)entry.optionMap.get("$TYPE");
		
		if ("folder".equals(type)) {
			viewHolder.dataCheckBox.setVisibility(View.INVISIBLE);
			viewHolder.dataStateImageView.setVisibility(View.GONE);
			viewHolder.dataTypeImageView.setImageResource(R.drawable.cloud_folder_icon);
			
			viewHolder.dataDateTimeTextView.setText("");
			viewHolder.dataTypeTextView.setText(entry.value);

			viewHolder.dataActionImageButton.setVisibility(View.INVISIBLE);
			viewHolder.dataTitleTextView.setVisibility(View.INVISIBLE);
			viewHolder.dataSizeTextView.setVisibility(View.INVISIBLE);
			// The listener is cleared because folder rows offer no tag action.
			viewHolder.dataActionImageButton.setOnClickListener(null);

			viewHolder.dataListLinearLayout.setEnabled(true);
			viewHolder.dataListLinearLayout.setBackgroundColor(enabledColor);
			
		} else if ("file".equals(type)) {
			viewHolder.dataCheckBox.setVisibility(View.VISIBLE);
			viewHolder.dataTypeImageView.setVisibility(View.VISIBLE);
			
			// $STATE picks one of six state icons; any other value, or none, hides the icon.
			String stateName = (String)entry.optionMap.get("$STATE");
			viewHolder.dataStateImageView.setVisibility(View.VISIBLE);
			if ("both_updated".equals(stateName)) {
				viewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_both_updated);
			} else if ("cloud_is_latest".equals(stateName)) {
				viewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_cloud_is_latest);
			} else if ("local_is_latest".equals(stateName)) {
				viewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_local_is_latest);
			} else if ("local_only".equals(stateName)) {
				viewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_local_only);
			} else if ("ok".equals(stateName)) {
				viewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_ok);
			} else if ("cloud_only".equals(stateName)) {
				viewHolder.dataStateImageView.setImageResource(R.drawable.cloud_state_cloud_only);
			} else {
				viewHolder.dataStateImageView.setVisibility(View.GONE);
			}

			String eventType = (String)entry.optionMap.get("eventType");

			// Without a $DATA_FLAG the row shows a generic file icon, the raw $EVENT_TYPE label
			// and the entry value as title; with one, icon and label come from
			// MeasurementDataManager by eventType.
			if (FenvaDorUtil.isNullOrNone((String)entry.optionMap.get("$DATA_FLAG"))) {
				viewHolder.dataTypeImageView.setImageResource(R.drawable.cloud_file_icon);
				viewHolder.dataTypeTextView.setText((String)entry.optionMap.get("$EVENT_TYPE"));
				viewHolder.dataTitleTextView.setVisibility(View.VISIBLE);
				viewHolder.dataTitleTextView.setText(entry.value);
				viewHolder.dataTitleTextView.setTextColor(nameColor);
			} else {
				int imageResourceId = mMeasurementDataManager.getImageResourceId(eventType);
				// A resource id of 0 means no image is known for this event type, so the generic
				// file icon is used.
				if (imageResourceId == 0) {
					viewHolder.dataTypeImageView.setImageResource(R.drawable.cloud_file_icon);
				} else {
					viewHolder.dataTypeImageView.setImageResource(imageResourceId);
				}
				String shortName = mMeasurementDataManager.getFunctionName(eventType);

				// With no function name known, the raw eventType is shown instead.
				if (shortName == null) {
					shortName = eventType;
				}
				viewHolder.dataTypeTextView.setText(shortName);
				viewHolder.dataTitleTextView.setVisibility(View.VISIBLE);
				// An empty name shows the placeholder text in noNameColor instead.
				if (FenvaDorUtil.isNullOrNone(entry.value)) {
					viewHolder.dataTitleTextView.setText(noTitleText);
					viewHolder.dataTitleTextView.setTextColor(noNameColor);
				} else {
					viewHolder.dataTitleTextView.setText(entry.value);
					viewHolder.dataTitleTextView.setTextColor(nameColor);
				}
			}
			viewHolder.dataDateTimeTextView.setText((String)entry.optionMap.get("$fileCreatedAt"));

			viewHolder.dataSizeTextView.setVisibility(View.VISIBLE);
			viewHolder.dataSizeTextView.setText((String)entry.optionMap.get("$fileSize"));

			viewHolder.dataActionImageButton.setVisibility(View.VISIBLE);
			@SuppressWarnings("unchecked")
			List<String> tags = (List<String>)entry.optionMap.get("$tags");
			// A missing or empty $tags list shows the no-tag icon, any tag shows the edit icon;
			// both report "tag" when tapped.
			if (tags == null || tags.size() == 0) {
				viewHolder.dataActionImageButton.setImageResource(R.drawable.no_tag_icon);
			} else {
				viewHolder.dataActionImageButton.setImageResource(R.drawable.search_word_edit_icon);
			}
			viewHolder.dataActionImageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(entry, "tag");
					}
				}
			});
			// Rows that fail CloudUtil.isCrossSupported(entry, true) keep their text but lose the
			// checkbox and tag button and get the disabled background.
			if (CloudUtil.isCrossSupported(entry, true)) {
				
				viewHolder.dataListLinearLayout.setBackgroundColor(enabledColor);
				viewHolder.dataActionImageButton.setVisibility(View.VISIBLE);
				
			} else {
				
				viewHolder.dataCheckBox.setVisibility(View.INVISIBLE);
				viewHolder.dataListLinearLayout.setBackgroundColor(disabledColor);
				
				viewHolder.dataActionImageButton.setVisibility(View.INVISIBLE);
				
			}
		} else {
			
			// The row stays in the list as an invisible gap; the listeners below are still
			// attached.
			viewHolder.dataListLinearLayout.setVisibility(View.INVISIBLE);
			
		}
		
		// Set for every type; the entry captured at this bind is the one reported, so a rebound
		// holder reports its new entry.
		viewHolder.dataLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("HOGE", "onItemClickListener=" + String.valueOf(onItemClickListener));
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(entry, "data");
				}
			}
		});

		// Tapping the box toggles it on screen, but isSelected changes only if the listener sets
		// it; the next bind redraws the box from the flag.
		if (entry.isSelected) {
			viewHolder.dataCheckBox.setChecked(true);
		} else {
			viewHolder.dataCheckBox.setChecked(false);
		}
		viewHolder.dataCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v("HOGE", "onItemClickListener=" + String.valueOf(onItemClickListener));
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(entry, "check");
				}
			}
		});
	}

	public void setList(List<KeyValueEntry> list) {
		// Clearing and refilling keeps the same list object, so the caller's list and getItems see
		// the new contents.
		this.dataList.clear();
		this.dataList.addAll(list);
		notifyDataSetChanged();
	}
	
	/**
	 * チェックボックスでセレクトされた data を返す<br>
	 * @return
	 */
	public List<KeyValueEntry> getSelectedList() {

		// A new list holding the same entry objects in list order; changing an entry through it
		// changes the adapter's entry too.
		List<KeyValueEntry> list = new ArrayList<KeyValueEntry>();
		
		for (int i = 0; i < dataList.size(); i ++) {
			
			KeyValueEntry entry = dataList.get(i);

			if (entry.isSelected) {
				list.add(entry);
			}
		}

		return list;
	}

	public void setChecked(boolean selected) {
		
		for (int i = 0; i < dataList.size(); i ++) {
			
			KeyValueEntry entry = dataList.get(i);
			String type = (String)entry.optionMap.get("$TYPE");

			// Folders are always deselected; other entries take the given value only when
			// crossSupported is true and place is "cloud", so a "local" entry is cleared even by
			// setChecked(true). A missing crossSupported key makes the Boolean unboxing throw
			// NullPointerException.
			if ("folder".equals(type)) {
				entry.isSelected = false;
			} else {
				String place = (String)entry.optionMap.get("place");
				boolean crossSupported = (Boolean)entry.optionMap.get("crossSupported");
				if (crossSupported && "cloud".equals(place)) {
					entry.isSelected = selected;
				} else {
					entry.isSelected = false;
				}
			}
		}
		
		notifyDataSetChanged();
		
	}

	/**
	 * Holds a row's child views, looked up once when the holder is created so each bind skips the
	 * findViewById search.
	 */
	public static class CloudDataListViewHolder extends RecyclerView.ViewHolder {
		View view;
		
		View dataListLinearLayout;
		CheckBox dataCheckBox;
		ImageView dataTypeImageView;
		ImageView dataStateImageView;
		View dataLinearLayout;
		TextView dataDateTimeTextView;
		TextView dataTypeTextView;
		TextView dataTitleTextView;
		TextView dataSizeTextView;
		ImageButton dataActionImageButton;
		
		public CloudDataListViewHolder(View view) {
			super(view);
			this.view = view;
			
			dataListLinearLayout = view.findViewById(R.id.DataListLinearLayout);
			dataCheckBox = (CheckBox)view.findViewById(R.id.DataCheckBox);
			dataTypeImageView = (ImageView)view.findViewById(R.id.DataTypeImageView);
			dataStateImageView = (ImageView)view.findViewById(R.id.DataStateImageView);
			dataLinearLayout = view.findViewById(R.id.DataLinearLayout);
			dataDateTimeTextView = (TextView)view.findViewById(R.id.DataDateTimeTextView);
			dataTypeTextView = (TextView)view.findViewById(R.id.DataTypeTextView);
			dataTitleTextView = (TextView)view.findViewById(R.id.DataTitleTextView);
			dataSizeTextView = (TextView)view.findViewById(R.id.DataSizeTextView);
			dataActionImageButton = (ImageButton)view.findViewById(R.id.DataActionImageButton);
		}
	}

	public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	public List<KeyValueEntry> getItems() {
		// The live backing list, not a copy; changes made through it show only after a notify
		// call.
		return dataList;
	}
}
