/*
 * Covers the goods-listing screens: by type, by phase in a pager, hot goods, categories and
 * search. Expected names come from filtering the server's `goods` table in its own order and
 * comparing with the adapter items' `name` fields. Paging is driven by scrolling either an outer
 * `ObservableScrollView` to its bottom or a list to its last row. The tests assume a page size of
 * 12, as the counts 12, 13, 14 and 23 show.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nbheyi.view.HorizontalListView;
import com.nbheyi.view.ObservableScrollView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Goods by type, by phase, hot goods, categories and search. */
public class GoodsTest extends AppTestBase {

	/**
	 * Builds the intent carrying the `type` extra, which these screens use to choose what to show.
	 */
	private static Intent typed(Class<?> screen, String type) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("type", type);
	}

	/** The names of the goods a list shows, in order. */
	private static List<String> names(AdapterView<?> list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Assumes each adapter item is a map with a `name` key. A different item type would
			// throw a ClassCastException.
			l.add((String) ((Map<?, ?>) list.getItemAtPosition(i)).get("name"));
		}
		return l;
	}

	/** The names of the server's goods that pass the test, in the server's order. */
	private List<String> goods(Predicate<JsonObject> test) {
		List<String> l = new ArrayList<>();
		// Reads `server.db` without the server lock that the cart tests take.
		for (JsonElement e : server.db.getAsJsonArray("goods")) {
			if (test.test(e.getAsJsonObject())) {
				l.add(e.getAsJsonObject().get("name").getAsString());
			}
		}
		return l;
	}

	private static Predicate<JsonObject> has(String key, String value) {
		return g -> g.get(key).getAsString().equals(value);
	}

	/** Brings the list to rest at its last row: there, then a one-pixel scroll (a fling into the end never settles here). */
	private static void scrollToEnd(AbsListView list) {
		// Selecting the last row alone does not trigger the list's end-of-scroll check. The short
		// idle lets layout settle before the one-pixel scroll that does.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.smoothScrollBy(-1, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static String started(Activity a, String extra) {
		return nextStarted(a).getStringExtra(extra);
	}

	@Test
	public void goodsOfATypeShowUnderTheirHeaderAndOpenTheirDetail() {
		CommodityListActivity a = launch(CommodityListActivity.class, typed(CommodityListActivity.class, "每日抢购"));
		ListView list = a.findViewById(R.id.commodity_listview);
		ImageView header = a.findViewById(R.id.commodity_iv_typeImg);
		await(() -> list.getChildCount() > 0 && list.getCount() == 12 && header.getDrawable() != null);
		assertEquals("每日抢购", text(a, R.id.head_tv_title));
		// The first page is the first 12 plant-3 goods in server order.
		assertEquals(goods(has("plant", "3")).subList(0, 12), names(list));
		assertEquals("每日抢购·营养米饼", text(list.getChildAt(1), R.id.item_commodityList_tv_title));
		// Row 1 is goods 6, and its id travels to the detail screen as the `commodityId` extra.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("6", started(a, "commodityId"));

		// The list is as tall as its rows: the outer scroll view's bottom asks once for the next page.
		ObservableScrollView scroll = a.findViewById(R.id.scrollView1);
		// Here the list is not what scrolls: the outer scroll view is scrolled to the bottom, back
		// to the top, and to the bottom again.
		failsOnceThen(() -> {
			scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
			scroll.scrollTo(0, 0);
			scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		});
		await(() -> list.getCount() > 12 && list.getChildCount() == list.getCount());
		assertEquals(goods(has("plant", "3")), names(list));
		// The screen's page counter has advanced to the second page.
		assertEquals(2, a.pageIndex);
		// At the end, another bottom scroll only toasts that there are no more goods.
		scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		assertEquals("没有更多商品了!", awaitToast());
	}

	/** The list on pager page i: the pager holds the pages next to the current one, laid out left to right. */
	private static ListView page(ViewPager pager, int i) {
		// Only the pages that the pager keeps alive are children, in no guaranteed order, so they
		// are sorted by their left edge.
		List<View> pages = new ArrayList<>();
		for (int c = 0; c < pager.getChildCount(); c++) {
			pages.add(pager.getChildAt(c));
		}
		pages.sort(Comparator.comparingInt(View::getLeft));
		// The leftmost held page is current−1, or 0 at the start. With current 2, page 2 maps to
		// index 1. A page not held gives null.
		int k = i - Math.max(0, pager.getCurrentItem() - 1);
		return k < pages.size() ? pages.get(k).findViewById(R.id.item_commodity_listview) : null;
	}

	private static boolean shows(ViewPager pager, int i, List<String> names) {
		ListView list = page(pager, i);
		return list != null && names.equals(names(list));
	}

	@Test
	public void phasedGoodsShowTheLatestPhaseAndEachTabOrPageLoadsItsOwn() {
		CommodityArticleActivity a = launch(CommodityArticleActivity.class, typed(CommodityArticleActivity.class, "普乐精选"));
		ViewPager pager = a.findViewById(R.id.commodityArticle_tabpager);
		HorizontalListView tabs = a.findViewById(R.id.commodityArticle_horizontalListview);
		Predicate<JsonObject> plant1 = has("plant", "1");
		// The pager opens on the last of 3 phases, so page 2 must show the phase-3 plant-1 goods.
		await(() -> shows(pager, 2, goods(plant1.and(has("phase", "3")))));
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(2, pager.getCurrentItem());
		assertEquals(3, tabs.getChildCount());
		assertEquals("第1期", text(tabs.getChildAt(0), R.id.item_tv_textCenter));
		assertEquals("第3期", text(tabs.getChildAt(2), R.id.item_tv_textCenter));

		// Tapping tab 0 moves the pager to page 0, which loads phase 1. Swiping to page 1 loads
		// phase 2.
		tabs.getChildAt(0).performClick();
		assertEquals(0, pager.getCurrentItem());
		await(() -> shows(pager, 0, goods(plant1.and(has("phase", "1")))));
		pager.setCurrentItem(1);
		await(() -> shows(pager, 1, goods(plant1.and(has("phase", "2")))));
		ListView list = page(pager, 1);
		// No view is passed. The click still resolves by position, and item 0 of phase 2 is goods
		// 19.
		list.performItemClick(null, 0, 0);
		assertEquals("19", started(a, "commodityId"));
	}

	@Test
	public void hotGoodsPageOnAtTheEndUntilNoneAreLeftAndAskAgainForAPageThatFailed() {
		// 14 goods: page 2 holds two, page 3 none.
		JsonArray all = server.db.getAsJsonArray("goods");
		// Trims the server to 14 goods: page 1 holds 12, page 2 holds 2, page 3 holds none.
		while (all.size() > 14) {
			all.remove(14);
		}
		CommodityHotActivity a = launch(CommodityHotActivity.class);
		GridView grid = a.findViewById(R.id.commodityHot_gv);
		await(() -> grid.getCount() == 12);
		assertEquals("人气推荐", text(a, R.id.head_tv_title));
		// The scroll to the end is run through `failsOnceThen` before the second page is awaited.
		failsOnceThen(() -> scrollToEnd(grid));
		await(() -> grid.getCount() == 14);
		assertEquals(goods(g -> true), names(grid));
		int toasts = ShadowToast.shownToastCount();
		// Scrolling at the end again asks for page 3. It comes back empty, so a toast appears and
		// the grid keeps 14.
		scrollToEnd(grid);
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("没有更多商品了!", ShadowToast.getTextOfLatestToast());
		assertEquals(14, grid.getCount());
	}

	@Test
	public void aCategoryShowsOnlyItsGoodsFromPageOneAndPagesOn() {
		CommodityCategoryActivity a = launch(CommodityCategoryActivity.class);
		ListView categories = a.findViewById(R.id.commodityCategory_listView);
		GridView grid = a.findViewById(R.id.commodityCategory_gridView);
		// With 3 categories and no filter, the grid starts with the first 12 of all goods.
		await(() -> categories.getChildCount() == 3 && grid.getCount() == 12);
		assertEquals(goods(g -> true).subList(0, 12), names(grid));

		assertEquals("纸尿裤", text(categories.getChildAt(2), R.id.item_text));
		categories.performItemClick(categories.getChildAt(2), 2, 2);
		// Waits until the first item is no longer the unfiltered first goods, which shows the
		// category's results have replaced the old ones.
		await(() -> grid.getCount() > 0 && !names(grid).get(0).equals("有机米粉"));
		List<String> nappies = goods(has("categoryId", "2"));
		assertEquals(nappies.subList(0, 12), names(grid));
		// Category 2 holds 13 goods, so paging on adds exactly one.
		failsOnceThen(() -> scrollToEnd(grid));
		await(() -> grid.getCount() == 13);
		assertEquals(nappies, names(grid));

		// On this screen the header's collect icon opens search instead.
		click(a, R.id.head_iv_collect);
		assertEquals(CommoditySearchActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void searchReplacesTheResultsAndPagesOnAtTheBottom() {
		CommoditySearchActivity a = launch(CommoditySearchActivity.class);
		GridView grid = a.findViewById(R.id.commoditySearch_gv);
		ObservableScrollView scroll = a.findViewById(R.id.commoditySearch_scrollView);
		await(() -> grid.getChildCount() > 0 && grid.getCount() == 12);
		// Scrolling to the top first makes the bottom scroll a real change the scroll view
		// reports.
		failsOnceThen(() -> {
			scroll.scrollTo(0, 0);
			scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
		});
		// All 23 goods arrive: 12 on the first page and 11 on the second.
		await(() -> grid.getCount() == 23);
		assertEquals(goods(g -> true), names(grid));

		type(a, R.id.commoditySearch_et_search, "纸尿裤");
		click(a, R.id.commoditySearch_btn_search);
		List<String> nappies = goods(g -> g.get("name").getAsString().contains("纸尿裤"));
		// A new search replaces the grid rather than appending to it, scrolls back to the top and
		// resets the page counter to 1.
		await(() -> grid.getCount() != 23 && grid.getChildCount() == nappies.size());
		assertEquals(nappies, names(grid));
		assertEquals(0, scroll.getScrollY());
		assertEquals(1, a.pageIndex);
	}
}
