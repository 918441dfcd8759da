/*
 * Tests the school tab of the main screen, the message list with its file cache, and the detail
 * screen for articles, messages and baby shows. Expected values come from the server's seeded
 * tables through seeded, so the tests compare the screen with the data rather than with literals.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nbheyi.cycleviewpager.lib.CycleViewPager;
import com.nbheyi.util.FilesHelp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SchoolMessageTest extends AppTestBase {

	private static Intent intent(Class<?> type, String key, String value) {
		return new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value);
	}

	/** Waits for the detail screen to fill and returns title, time and the HTML it loaded. */
	private List<String> detail(Activity a) {
		// The detail fills asynchronously, so a non-empty title marks it as loaded.
		await(() -> !text(a, R.id.infomationDetail_tv_title).isEmpty());
		WebView web = a.findViewById(R.id.infomationDetail_webView);
		return Arrays.asList(text(a, R.id.infomationDetail_tv_title), text(a, R.id.infomationDetail_tv_time),
				shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	/**
	 * Returns the listed fields of the first row whose key field equals id, as strings in the
	 * given order. It throws an AssertionError naming the id when no row matches, so a wrong seed
	 * id fails plainly.
	 */
	private List<String> seeded(String table, String key, String id, String... fields) {
		for (JsonElement e : server.db.getAsJsonArray(table)) {
			if (e.getAsJsonObject().get(key).getAsString().equals(id)) {
				List<String> l = new ArrayList<>();
				for (String f : fields) {
					l.add(e.getAsJsonObject().get(f).getAsString());
				}
				return l;
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void schoolTabShowsTheCarouselAndTheArticlesAndOpensOne() {
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.main_ll_hall);
		GridView gv = main.findViewById(R.id.tabSchool_gv);
		// The school grid shows two articles once the hall tab is opened.
		await(() -> gv.getChildCount() == 2);
		assertEquals(2, gv.getAdapter().getCount());
		assertEquals("六个月宝宝辅食添加", text(gv.getAdapter().getView(0, null, gv), R.id.item_school_tv));

		CycleViewPager cycle = (CycleViewPager) main.getFragmentManager().findFragmentById(R.id.tabSchool_fragment_cycle_viewpager_content);
		ViewPager pager = cycle.getView().findViewById(R.id.layout_viewager_content);
		// The carousel shows three indicators. The first page must have its image loaded before
		// the test goes on.
		assertEquals(3, ((LinearLayout) cycle.getView().findViewById(R.id.layout_viewpager_indicator)).getChildCount());
		await(() -> ((ImageView) pager.getChildAt(0)).getDrawable() != null);

		// Tapping the second article passes articleId "2". The detail screen shows that article's
		// title, addTime and content.
		gv.performItemClick(gv.getChildAt(1), 1, 1);
		Intent article = nextStarted(main);
		assertEquals(InformationDetailActivity.class.getName(), article.getComponent().getClassName());
		assertEquals("2", article.getStringExtra("articleId"));
		assertEquals(seeded("articles", "articleId", "2", "title", "addTime", "content"),
				detail(launch(InformationDetailActivity.class, article)));
	}

	/**
	 * Renders each position through getView and returns an empty list while there is no adapter.
	 */
	private List<String> shown(InformationActivity a) {
		ListView lv = a.findViewById(R.id.information_listView);
		List<String> l = new ArrayList<>();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			l.add(text(lv.getAdapter().getView(i, null, lv), R.id.item_information_tv_title));
		}
		return l;
	}

	private List<String> titles(String... ids) {
		List<String> l = new ArrayList<>();
		for (String id : ids) {
			l.add(seeded("infos", "infoId", id, "title").get(0));
		}
		return l;
	}

	private static List<String> cached() {
		// Reads the cached list through FilesHelp and returns the infoIds in stored order.
		String json = new FilesHelp().getTxtFileStr("informationList.txt", RuntimeEnvironment.getApplication());
		List<String> l = new ArrayList<>();
		for (JsonElement e : JsonParser.parseString(json).getAsJsonObject().getAsJsonArray("list_info")) {
			l.add(e.getAsJsonObject().get("infoId").getAsString());
		}
		return l;
	}

	@Test
	public void messagesAreCachedMergedOpenedAndRemoved() {
		login();
		InformationActivity first = launch(InformationActivity.class);
		await(() -> shown(first).size() == 2);
		// The first load shows messages 3 and 2 and caches them in the same order.
		assertEquals(titles("3", "2"), shown(first));
		assertEquals(Arrays.asList("3", "2"), cached());

		JsonObject info = new JsonObject();
		// Adds message 6 on the server.
		for (String[] kv : new String[][] { { "infoId", "6" }, { "title", "新品上架" }, { "subTitle", "有机米粉到货" },
				{ "date", "2016年03月10日" }, { "content", "<p>新品上架</p>" } }) {
			info.addProperty(kv[0], kv[1]);
		}
		server.db.getAsJsonArray("infos").add(info);
		InformationActivity second;
		synchronized (server) { // the server cannot answer inside this block
			second = launch(InformationActivity.class);
			assertEquals(titles("3", "2"), shown(second));
		}
		// When the server answers, the new message is merged on top for display, while the cache
		// appends it at the end: shown as 6, 3, 2 but stored as 3, 2, 6.
		await(() -> shown(second).size() > 2);
		assertEquals(titles("6", "3", "2"), shown(second));
		assertEquals(Arrays.asList("3", "2", "6"), cached());

		ListView lv = second.findViewById(R.id.information_listView);
		await(() -> lv.getChildCount() > 2);
		// The detail screen receives the message id under informationId.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("6", nextStarted(second).getStringExtra("informationId"));
		// a user's long press reaches the list's listener through AbsListView.performLongPress
		AdapterView.OnItemLongClickListener longPress = lv.getOnItemLongClickListener();
		// A long press on position 2, message 2, removes it from both the list and the cache.
		longPress.onItemLongClick(lv, lv.getChildAt(2), 2, 2);
		assertEquals(titles("6", "3"), shown(second));
		assertEquals(Arrays.asList("3", "6"), cached());
	}

	@Test
	public void detailShowsMessageAndBabyShow() {
		assertEquals(seeded("infos", "infoId", "3", "title", "date", "content"),
				detail(launch(InformationDetailActivity.class, intent(InformationDetailActivity.class, "informationId", "3"))));
		// An unknown id makes the detail screen show the not-found toast.
		launch(InformationDetailActivity.class, intent(InformationDetailActivity.class, "informationId", "99"));
		await(() -> "消息不存在".equals(ShadowToast.getTextOfLatestToast()));

		MainActivity main = launch(MainActivity.class);
		GridView buttons = main.findViewById(R.id.tabHome_gv_homeBtn);
		// The home grid has 8 buttons. The seventh opens baby show 1, whose detail shows its
		// title, addTime and introductions.
		await(() -> buttons.getChildCount() == 8);
		buttons.performItemClick(buttons.getChildAt(6), 6, 6);
		Intent show = nextStarted(main);
		assertEquals(seeded("babyShows", "babyShowId", "1", "title", "addTime", "introductions"),
				detail(launch(InformationDetailActivity.class, show)));
	}
}
