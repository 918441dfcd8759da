package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.nbheyi.util.AutoLoadListener;
import com.nbheyi.util.CustomExpandableBaseAdapter;
import com.nbheyi.util.WebServiceHelp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HelperRulesTest extends AppTestBase {

	@Test
	public void autoLoadAsksOncePerRestAtTheLastRow() {
		Activity a = launch(Activity.class);
		ListView list = new ListView(a);
		list.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, Collections.nCopies(60, "row")));
		a.setContentView(list);
		int[] asked = { 0 };
		AutoLoadListener listener = new AutoLoadListener(() -> asked[0]++);
		list.setOnScrollListener(listener);
		await(() -> list.getChildCount() > 0);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(0, asked[0]);
		list.smoothScrollToPosition(59);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(59, list.getLastVisiblePosition());
		assertEquals(1, asked[0]);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, asked[0]);
		listener.setFinishLoding();
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(2, asked[0]);
	}

	@Test
	public void expandableAdapterConvertsARowBeforeStoringItThenReusesIt() {
		Activity a = launch(Activity.class);
		Map<String, Object> row = new HashMap<>();
		row.put("name", "有机米粉");
		List<Object> seen = new ArrayList<>();
		CustomExpandableBaseAdapter adapter = new CustomExpandableBaseAdapter(R.layout.item_home_hot_commodity,
				new int[] { R.id.item_home_commodityName }, new String[] { "name" }, Collections.singletonList(row), a) {
			@Override
			public void convert(View v, int position) {
				seen.add(m.get(position));
				seen.add(hasLoaded.get(position));
			}
		};
		FrameLayout parent = new FrameLayout(a);
		View first = adapter.getView(0, null, parent);
		assertEquals("有机米粉", text(first, R.id.item_home_commodityName));
		assertSame(first, adapter.getView(0, new FrameLayout(a), parent));
		assertEquals(Arrays.asList(null, null, first, true), seen);
	}

	@Test
	public void failedRequestReachesTheCallbackUnsuccessfulWithEmptyJson() {
		Activity a = launch(Activity.class);
		server.stop();
		List<String> got = new ArrayList<>();
		WebServiceHelp wsh = new WebServiceHelp(a, "heroapp_plm");
		wsh.setOnWebServiceCallback((method, json, isSuccess) -> got.add(method + "|" + json + "|" + isSuccess));
		wsh.RequestWebService("homePage", new HashMap<String, String>(), true, "正在加载...");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		await(() -> !got.isEmpty());
		assertEquals(Arrays.asList("homePage||false"), got);
		assertEquals("网络连接失败,请稍后重试", ShadowToast.getTextOfLatestToast());
		assertFalse(progress.isShowing());
	}
}
