/*
 * A ScrollView that passes each scroll change to a listener, with the new top offset and a flag
 * for reaching the bottom.
 */
package com.nbheyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that reports every scroll change, and whether it has reached the bottom.
 */
public class ObservableScrollView extends ScrollView {
	private OnScrollListener onScrollListener;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			View child = getChildAt(0);
			// The bottom is reached when the visible bottom meets the child's height. With child
			// 2000 and view 800, an offset of 1200 gives 2000.
			boolean isBottom = child != null && t + getHeight() >= child.getHeight();
			onScrollListener.onScroll(t, isBottom, this);
		}
	}

	public interface OnScrollListener {
		void onScroll(int scrollY, boolean isBottom, ObservableScrollView v);
	}
}
