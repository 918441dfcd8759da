/*
 * Static helpers that read JSON strings without nulls and store the screen size in AppData, plus
 * an abstract dialog menu that subclasses complete by handling the chosen item.
 */
package com.nbheyi.util;

import android.app.Activity;
import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorrodor.pulemao.R;

import org.json.JSONObject;

/**
 * 常用工具
 */
public class Utils {

	// 取JSON中的值(文本),不存在或为null时返回""
	public static String getJsonString(JSONObject jsonObj, String key) {
		// has and isNull are checked first because optString turns a JSON null into the text
		// "null"; with {"a":null}, key "a" gives "" here.
		if (jsonObj == null || key == null || !jsonObj.has(key) || jsonObj.isNull(key)) {
			return "";
		}
		// Non-string values come back as text, e.g. the number 5 as "5".
		return jsonObj.optString(key, "");
	}

	// 屏幕宽高存入AppData
	public static void initScreenWidthAndHeight(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// Reads the default display's metrics in pixels into dm.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		AppData.screenWidth = dm.widthPixels;
		AppData.screenHeight = dm.heightPixels;
	}

	/**
	 * 选项菜单:列出items的对话框,点一项回调onOptionMenuClick后关闭
	 */
	public abstract static class OptionMenu {
		private Activity activity;
		private String[] items;
		private int dialogLayout;
		private int itemLayout;
		private int listViewId;

		/**
		 * dialogLayout must contain a ListView with id listViewId, and itemLayout a TextView with
		 * id item_left_text, which the ArrayAdapter fills with each item.
		 */
		public OptionMenu(Activity activity, String[] items, int dialogLayout, int itemLayout, int listViewId) {
			this.activity = activity;
			this.items = items;
			this.dialogLayout = dialogLayout;
			this.itemLayout = itemLayout;
			this.listViewId = listViewId;
		}

		public abstract void onOptionMenuClick(AdapterView<?> parent, View view, int position, long id);

		/**
		 * Each call builds and shows a new dialog.
		 */
		public void showOptionMenu() {
			View alertView = LayoutInflater.from(activity).inflate(dialogLayout, null);
			final Dialog dialog = new Dialog(activity, R.style.dialog);
			dialog.setContentView(alertView);
			ListView listView = (ListView) alertView.findViewById(listViewId);
			listView.setAdapter(new ArrayAdapter<String>(activity, itemLayout, R.id.item_left_text, items));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The callback runs before dismiss, so if it throws, the dialog stays open.
					onOptionMenuClick(parent, view, position, id);
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}
}
