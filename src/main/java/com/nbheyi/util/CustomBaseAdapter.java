/*
 * Generic list adapter whose rows are filled from maps: for each index i, the value under
 * mapTitle[i] goes into the view with id viewId[i]. Text views get the value's string form, and
 * image views treat the value as an image address loaded by the shared ImageLoader, which must be
 * initialized first, as MyApplication does. Rows are recycled through convertView.
 */
package com.nbheyi.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * 通用适配器:把 list 中 mapTitle[i] 的值填入控件 viewId[i](TextView填文字,ImageView按网址加载图片)
 */
public class CustomBaseAdapter extends BaseAdapter {
	private int layout;
	private int[] viewId;
	private String[] mapTitle;
	private List<Map<String, Object>> list;
	private Activity context;

	public CustomBaseAdapter(int layout, int[] viewId, String[] mapTitle, List<Map<String, Object>> list,
			Activity context) {
		this.layout = layout;
		this.viewId = viewId;
		this.mapTitle = mapTitle;
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of throwing.
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		Map<String, Object> map = list.get(position);
		// Stops at the shorter array, so extra ids or keys are ignored; e.g. 3 ids and 2 keys fill
		// 2 views.
		for (int i = 0; i < viewId.length && i < mapTitle.length; i++) {
			View child = v.findViewById(viewId[i]);
			Object value = map.get(mapTitle[i]);
			// A missing or null value becomes an empty string, which also clears stale text left
			// in a recycled row.
			String text = value == null ? "" : value.toString();
			// Views of any other type, and ids not found in the row (null), are skipped.
			if (child instanceof TextView) {
				((TextView) child).setText(text);
			} else if (child instanceof ImageView) {
				ImageLoader.getInstance().displayImage(text, (ImageView) child);
			}
		}
		return v;
	}
}
