/*
 * Rows are built with a null convertView and cached by position, so a view is never reused for
 * another position. The maps gain one entry for each position the first time it is shown.
 */
package com.nbheyi.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每个位置只生成一次行视图并保存在rowViews中,子类在convert里做额外处理。
 * convert在每次getView时调用,且在新行存入rowViews之前调用(子类用 rowViews.get(position)==null 判断首次)。
 */
public abstract class CustomExpandableBaseAdapter extends CustomBaseAdapter {
	public Map<Integer, View> rowViews = new HashMap<Integer, View>();
	/**
	 * Set to true for each position once its row is cached; nothing here ever sets it to false.
	 */
	public Map<Integer, Boolean> hasLoaded = new HashMap<Integer, Boolean>();

	public CustomExpandableBaseAdapter(int layout, int[] viewId, String[] mapTitle,
			List<Map<String, Object>> list, Activity context) {
		super(layout, viewId, mapTitle, list, context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = rowViews.get(position);
		boolean isNew = v == null;
		if (isNew) {
			// Passes null so the base class inflates a fresh row instead of reusing another
			// position's view.
			v = super.getView(position, null, parent);
		}
		convert(v, position);
		if (isNew) {
			rowViews.put(position, v);
			hasLoaded.put(position, true);
		}
		return v;
	}

	public abstract void convert(View v, int position);
}
