package com.lorrodor.pulemao;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.nbheyi.util.CustomBaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The album picker that ChoosePhotosUtil starts (request 5): lists the pictures in the device's
 * picture folder and answers the tapped one's path as String[] "imgPath".
 */
public class PhotoAlbumActivity extends BaseActivity {
	ListView listView;
	List<Map<String, Object>> arrayList;
	String[] mapTitle = { "imgUrl", "name", "count" };
	int[] viewId = { R.id.id_dir_item_image, R.id.id_dir_item_name, R.id.id_dir_item_count };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_dir);
		listView = (ListView) findViewById(R.id.id_list_dir);
		listView.setOnItemClickListener(onItemClickListener);
		initData();
	}

	private void initData() {
		arrayList = new ArrayList<Map<String, Object>>();
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// listFiles gives null when the folder is missing or cannot be read, and the list then
		// stays empty.
		File[] files = dir.listFiles();
		if (files != null) {
			// File compares by path name, so the rows come out in name order within the folder.
			Arrays.sort(files);
			for (File file : files) {
				// Lower-casing makes the extension check ignore case, so PHOTO.JPG is listed;
				// folders are skipped by isFile.
				String name = file.getName().toLowerCase();
				if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
					HashMap<String, Object> tempHashMap = new HashMap<String, Object>();
					tempHashMap.put("path", file.getAbsolutePath());
					tempHashMap.put(mapTitle[0], "file://" + file.getAbsolutePath());
					tempHashMap.put(mapTitle[1], file.getName());
					// The size is shown in whole kilobytes, rounded down, so a 1500-byte file
					// shows 1KB.
					tempHashMap.put(mapTitle[2], (file.length() / 1024) + "KB");
					arrayList.add(tempHashMap);
				}
			}
		}
		listView.setAdapter(new CustomBaseAdapter(R.layout.list_dir_item, viewId, mapTitle, arrayList, this));
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			intent = new Intent();
			intent.putExtra("imgPath", new String[] { arrayList.get(position).get("path").toString() });
			setResult(RESULT_OK, intent);
			finish();
		}
	};
}
