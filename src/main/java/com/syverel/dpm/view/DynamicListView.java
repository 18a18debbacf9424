package com.syverel.dpm.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvador.android.util.KeyValueEntry;
import com.fenvador.android.util.task.TaskCompleteListener;
import com.syverel.dpm.adapter.DynamicListAdapter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 並び替えのできるリスト.
 * A long press lifts a row, which then follows the finger; passing the middle of a neighbour
 * swaps the two entries in the list given to setItemList (the same list the adapter shows) and
 * calls the adapter's notifyDataSetChanged, where the adapters save the new order. The adapter
 * should be a DynamicListAdapter, which hides the lifted row. A tap on a row is reported to the
 * listener as TASK_MODE_LIST_ITEM_SELECTED with the entry the adapter shows in that row and the
 * URI "selected".
 */
public class DynamicListView extends ListView {

	private static final int INVALID_ID = -1;
	private static final int SCROLL_STEP_DP = 8;

	private List<KeyValueEntry> itemList = null;
	protected TaskCompleteListener task = null;
	private boolean dragEnabled = true;
	private boolean itemSelectedEnabled = true;

	private BitmapDrawable hoverCell = null;
	private Rect hoverCellOriginalBounds = null;
	private Rect hoverCellCurrentBounds = null;
	private long mobileItemId = INVALID_ID;
	private boolean cellIsMobile = false;
	private int downY = -1;
	private int lastEventY = -1;

	public DynamicListView(Context context) {
		super(context);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DynamicListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return startDrag(position);
			}
		});
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (!itemSelectedEnabled || task == null || itemList == null) return;
				Object item = parent.getItemAtPosition(position);
				if (!(item instanceof KeyValueEntry)) return;
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("TASK_MODE", "TASK_MODE_LIST_ITEM_SELECTED");
				map.put("RESULT", item);
				map.put("URI", "selected");
				task.taskCompleted(map);
			}
		});
	}

	public void setItemList(List<KeyValueEntry> itemList) {
		this.itemList = itemList;
	}

	public void setTaskCompleteListener(TaskCompleteListener task) {
		this.task = task;
	}

	public void setDragEnabled(boolean dragEnabled) {
		this.dragEnabled = dragEnabled;
	}

	public void setItemSelectedEnabled(boolean itemSelectedEnabled) {
		this.itemSelectedEnabled = itemSelectedEnabled;
	}

	/**
	 * Lifts the row at position: a snapshot of it is drawn over the list and the row itself is
	 * hidden by the adapter.
	 */
	protected boolean startDrag(int position) {
		if (!dragEnabled || itemList == null || cellIsMobile) return false;
		View selectedView = getChildAt(position - getFirstVisiblePosition());
		if (selectedView == null || selectedView.getWidth() == 0 || selectedView.getHeight() == 0) return false;

		mobileItemId = getAdapter().getItemId(position);
		hoverCell = getHoverCell(selectedView);
		cellIsMobile = true;
		if (downY == -1) {
			downY = selectedView.getTop() + selectedView.getHeight() / 2;
			lastEventY = downY;
		}
		DynamicListAdapter adapter = getDynamicListAdapter();
		if (adapter != null) adapter.setDragItemPosition(position);
		selectedView.setVisibility(INVISIBLE);
		invalidate();
		return true;
	}

	private BitmapDrawable getHoverCell(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		hoverCellOriginalBounds = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
		hoverCellCurrentBounds = new Rect(hoverCellOriginalBounds);
		drawable.setAlpha(200);
		drawable.setBounds(hoverCellCurrentBounds);
		return drawable;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverCell != null) {
			hoverCell.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downY = (int) event.getY();
				lastEventY = downY;
				break;
			case MotionEvent.ACTION_MOVE:
				if (cellIsMobile) {
					lastEventY = (int) event.getY();
					int deltaY = lastEventY - downY;
					hoverCellCurrentBounds.offsetTo(hoverCellOriginalBounds.left,
							hoverCellOriginalBounds.top + deltaY);
					hoverCell.setBounds(hoverCellCurrentBounds);
					invalidate();
					handleCellSwitch();
					handleMobileCellScroll();
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchEventsEnded();
				downY = -1;
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Swaps the lifted entry with the neighbour whose middle the snapshot has passed.
	 */
	private void handleCellSwitch() {
		int position = getPositionForId(mobileItemId);
		if (position == INVALID_POSITION) return;
		int hoverMiddle = hoverCellCurrentBounds.centerY();

		int target = INVALID_POSITION;
		View belowView = getChildAt(position + 1 - getFirstVisiblePosition());
		View aboveView = getChildAt(position - 1 - getFirstVisiblePosition());
		if (position + 1 < itemList.size() && belowView != null && hoverMiddle > belowView.getTop() + belowView.getHeight() / 2) {
			target = position + 1;
		} else if (position - 1 >= 0 && aboveView != null && hoverMiddle < aboveView.getTop() + aboveView.getHeight() / 2) {
			target = position - 1;
		}
		if (target == INVALID_POSITION) return;

		Collections.swap(itemList, position, target);
		ListAdapter adapter = getAdapter();
		if (adapter instanceof DynamicListAdapter) {
			((DynamicListAdapter) adapter).notifyDataSetChanged();
		}

		// The snapshot keeps following the finger; its start point moves with the row it now
		// stands for.
		downY = lastEventY;
		hoverCellOriginalBounds.offsetTo(hoverCellOriginalBounds.left, hoverCellCurrentBounds.top);
	}

	/**
	 * Scrolls the list while the snapshot touches its top or bottom edge.
	 */
	private void handleMobileCellScroll() {
		int step = (int) (SCROLL_STEP_DP * getResources().getDisplayMetrics().density);
		if (hoverCellCurrentBounds.top <= 0 && canScrollVertically(-1)) {
			smoothScrollBy(-step, 0);
		} else if (hoverCellCurrentBounds.bottom >= getHeight() && canScrollVertically(1)) {
			smoothScrollBy(step, 0);
		}
	}

	private int getPositionForId(long itemId) {
		ListAdapter adapter = getAdapter();
		if (adapter == null) return INVALID_POSITION;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItemId(i) == itemId) return i;
		}
		return INVALID_POSITION;
	}

	private void touchEventsEnded() {
		if (!cellIsMobile) return;
		cellIsMobile = false;
		mobileItemId = INVALID_ID;
		hoverCell = null;
		DynamicListAdapter adapter = getDynamicListAdapter();
		if (adapter != null) adapter.setDragItemPosition(INVALID_POSITION);
		invalidateViews();
	}

	private DynamicListAdapter getDynamicListAdapter() {
		ListAdapter adapter = getAdapter();
		return adapter instanceof DynamicListAdapter ? (DynamicListAdapter) adapter : null;
	}
}
