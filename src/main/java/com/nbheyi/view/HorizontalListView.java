/*
 * Lays every adapter row out left to right in one strip and scrolls the strip sideways by drag.
 * fillRows builds all children at once whenever the adapter is set or its data changes. onMeasure
 * sums the children's widths, and onLayout places them and records contentWidth. clamp uses
 * contentWidth to keep scrollX between 0 and contentWidth minus the view width. Touch handling
 * lets taps through to the rows until a move passes the touch slop, then takes the gesture and
 * scrolls.
 */
package com.nbheyi.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A row of adapter views laid side by side. Every row of the adapter is built (getView for every
 * position), a tap on a row calls performItemClick, and a horizontal drag scrolls within the
 * width of the rows.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Total laid-out width including padding. It is set only in onLayout, so it stays stale after
	 * fillRows until the next layout.
	 */
	private int contentWidth;
	private float lastX;
	private boolean dragging;
	private final int touchSlop;

	/**
	 * Any data change rebuilds every row from scratch.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}

		@Override
		public void onInvalidated() {
			fillRows();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregisters from the old adapter so its later changes no longer rebuild this view.
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		fillRows();
	}

	/** Nothing is ever selected in this view. */
	@Override
	public View getSelectedView() {
		return null;
	}

	/** Nothing is ever selected in this view. */
	@Override
	public void setSelection(int position) {
	}

	/** Scrolls to x, kept between the left end and the right end of the rows. */
	public void scrollTo(int x) {
		// Before the next layout the row width is not known yet: onLayout clamps then.
		super.scrollTo(isLayoutRequested() ? x : clamp(x), 0);
	}

	private int clamp(int x) {
		// Example: contentWidth 500 in a 300-wide view gives max 200, so 250 becomes 200 and -10
		// becomes 0. Rows narrower than the view give max 0.
		int max = Math.max(0, contentWidth - getWidth());
		return Math.max(0, Math.min(x, max));
	}

	private void fillRows() {
		removeAllViewsInLayout();
		if (adapter != null) {
			for (int i = 0; i < adapter.getCount(); i++) {
				// No convert view is passed, so each rebuild creates new row views.
				View child = adapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.MATCH_PARENT);
				}
				final int position = i;
				// Replaces any click listener the adapter set on the row, so taps reach the item
				// click listener with the row's position and id.
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						performItemClick(v, position, adapter.getItemId(position));
					}
				});
				// addViewInLayout avoids one layout request per row; a single requestLayout
				// follows the loop.
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int vPadding = getPaddingTop() + getPaddingBottom();
		int width = getPaddingLeft() + getPaddingRight();
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// Fixed widths are measured exactly. Other widths are measured unconstrained, because
			// the strip may be wider than the view.
			int childWidthSpec = lp.width >= 0
					? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, vPadding, lp.height);
			child.measure(childWidthSpec, childHeightSpec);
			width += child.getMeasuredWidth();
			height = Math.max(height, child.getMeasuredHeight());
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height + vPadding, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int innerHeight = bottom - top - getPaddingTop() - getPaddingBottom();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Rows asking for MATCH_PARENT are stretched to the inner height even if they measured
			// shorter.
			int h = child.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT
					? innerHeight : child.getMeasuredHeight();
			child.layout(x, y, x + child.getMeasuredWidth(), y + h);
			x += child.getMeasuredWidth();
		}
		contentWidth = x + getPaddingRight();
		// Re-clamps scrollX now that contentWidth is known, for example after rows were removed.
		super.scrollTo(clamp(getScrollX()), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Below the slop the gesture stays with the child, so a tap still clicks the row.
			if (Math.abs(ev.getX() - lastX) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			// Positive when the finger moves left, which raises scrollX.
			float dx = lastX - ev.getX();
			if (dragging || Math.abs(dx) > touchSlop) {
				dragging = true;
				lastX = ev.getX();
				super.scrollTo(clamp(getScrollX() + (int) dx), 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		// Claims every event so the moves that follow a down keep arriving.
		return true;
	}
}
