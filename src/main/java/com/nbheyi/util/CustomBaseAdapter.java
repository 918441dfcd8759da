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
	protected int layout;
	protected int[] viewId;
	protected String[] mapTitle;
	protected List<Map<String, Object>> list;
	protected Activity context;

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
		bindView(v, viewId, mapTitle, list.get(position));
		return v;
	}

	// 把一行数据填入控件
	static void bindView(View v, int[] viewId, String[] mapTitle, Map<String, Object> map) {
		for (int i = 0; i < viewId.length && i < mapTitle.length; i++) {
			View child = v.findViewById(viewId[i]);
			Object value = map.get(mapTitle[i]);
			String text = value == null ? "" : value.toString();
			if (child instanceof TextView) {
				((TextView) child).setText(text);
			} else if (child instanceof ImageView) {
				ImageLoader.getInstance().displayImage(text, (ImageView) child);
			}
		}
	}
}
