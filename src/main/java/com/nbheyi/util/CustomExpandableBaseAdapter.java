package com.nbheyi.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 每个位置只生成一次行视图并保存在m中,子类在convert里做额外处理。
 * convert在每次getView时调用,且在新行存入m之前调用(子类用 m.get(position)==null 判断首次)。
 */
public abstract class CustomExpandableBaseAdapter extends BaseAdapter {
	public Map<Integer, View> m = new HashMap<Integer, View>();
	public Map<Integer, Boolean> hasLoaded = new HashMap<Integer, Boolean>();
	private int layout;
	private int[] viewId;
	private String[] mapTitle;
	private List<Map<String, Object>> list;
	private Activity context;

	public CustomExpandableBaseAdapter(int layout, int[] viewId, String[] mapTitle,
			List<Map<String, Object>> list, Activity context) {
		this.layout = layout;
		this.viewId = viewId;
		this.mapTitle = mapTitle;
		this.list = list;
		this.context = context;
	}

	@Override
	public int getCount() {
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
		View v = m.get(position);
		boolean isNew = v == null;
		if (isNew) {
			v = LayoutInflater.from(context).inflate(layout, parent, false);
			CustomBaseAdapter.bindView(v, viewId, mapTitle, list.get(position));
		}
		convert(v, position);
		if (isNew) {
			m.put(position, v);
			hasLoaded.put(position, true);
		}
		return v;
	}

	public abstract void convert(View v, int position);
}
