/*
 * Extends the map-based adapter so that one image view per row gets height = width / 1.15. A
 * layout listener on each newly inflated row reads the width and posts a height change. The
 * computed height is kept in the adapter and applied directly to every later row, recycled ones
 * included.
 */
package com.nbheyi.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.Map;

/**
 * 商品图片高度 = 宽度 / 1.15 的适配器
 */
public class GridViewAdapter115 extends CustomBaseAdapter {
	private int imageViewId;
	// 已算出的图片高度(所有图片同宽),新建和复用的行都按它测量
	private int imageHeight;

	public GridViewAdapter115(int layout, int[] viewId, String[] mapTitle, int imageViewId,
			List<Map<String, Object>> list, Activity context) {
		super(layout, viewId, mapTitle, list, context);
		this.imageViewId = imageViewId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		View iv = v.findViewById(imageViewId);
		// Until the first measurement, imageHeight is 0 and rows keep the height from their
		// layout.
		if (imageHeight > 0) {
			iv.getLayoutParams().height = imageHeight;
		}
		// The listener is added only to new rows; recycled rows already carry one.
		if (convertView == null) {
			if (iv != null) {
				// 宽度确定后按比例设置高度
				iv.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(final View view, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						// E.g. an image 230 px wide gets a height of 200 px; the cast truncates,
						// so 231 px also gives 200.
						final int height = (int) ((right - left) / 1.15f);
						final ViewGroup.LayoutParams lp = view.getLayoutParams();
						// Skips zero width and a height that is already correct, so the posted
						// relayout does not repeat endlessly.
						if (right - left > 0 && lp != null && lp.height != height) {
							imageHeight = height;
							// Posted so the change runs after the current layout pass ends.
							view.post(new Runnable() {
								@Override
								public void run() {
									lp.height = height;
									view.setLayoutParams(lp);
								}
							});
						}
					}
				});
			}
		}
		return v;
	}
}
