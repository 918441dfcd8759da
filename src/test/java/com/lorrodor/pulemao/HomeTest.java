/*
 * Tests the home tab of the main screen: the 8-button grid, the hot-goods grid, the search bar and
 * pull to refresh. The `open` helper waits until both grids have laid out their children. The
 * `tap` helper then clicks a grid cell and returns the intent it started. Refresh is checked by
 * editing the server's goods and waiting for the new name to appear.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.GridView;

import com.nbheyi.util.AppData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Home tab: the button grid, the hot goods, the search bar and pull to refresh. */
public class HomeTest extends AppTestBase {
	private MainActivity main;
	private GridView buttons, hot;

	private void open() {
		main = launch(MainActivity.class);
		buttons = main.findViewById(R.id.tabHome_gv_homeBtn);
		hot = main.findViewById(R.id.tabHome_gv_hotCommodity);
		// Both grids fill asynchronously, so the wait covers all 8 buttons and both hot goods
		// before any cell is clicked.
		await(() -> buttons.getChildCount() == 8 && hot.getChildCount() == 2);
	}

	private Intent tap(GridView grid, int i) {
		grid.performItemClick(grid.getChildAt(i), i, i);
		return nextStarted(main);
	}

	private static List<String> texts(GridView grid, int id) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			l.add(text(grid.getChildAt(i), id));
		}
		return l;
	}

	@Test
	public void buttonsHotGoodsAndSearchOpenTheirScreens() {
		open();
		assertEquals(Arrays.asList("普乐精选", "新品速递", "每日抢购", "人气推荐", "全部分类", "优惠券", "婴标秀", "投票记录"),
				texts(buttons, R.id.item_home_tv));
		Class<?>[] screens = { CommodityArticleActivity.class, CommodityArticleActivity.class,
				CommodityListActivity.class, CommodityHotActivity.class, CommodityCategoryActivity.class,
				CouponActivity.class, InformationDetailActivity.class, BabyVoteHistroyActivity.class };
		// The first three buttons pass their own label as `type`. Only the last two (6 and 7) pass
		// `babyShowId` "1".
		for (int i = 0; i < 8; i++) {
			Intent started = tap(buttons, i);
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertEquals(i < 3 ? text(buttons.getChildAt(i), R.id.item_home_tv) : null, started.getStringExtra("type"));
			assertEquals(i < 6 ? null : "1", started.getStringExtra("babyShowId"));
		}
		// Opening the baby-show screens leaves the shared `AppData.babyShow` set to the show with
		// that title.
		assertEquals("2016春季萌宝秀", AppData.babyShow.getTitle());

		assertEquals(Arrays.asList("有机米粉", "果蔬泥"),
				texts(hot, R.id.item_home_commodityName));
		assertEquals("39.00", text(hot.getChildAt(1), R.id.item_home_commodityPrice));
		// The second hot goods is goods 5, and its id travels to the detail screen.
		assertEquals("5", tap(hot, 1).getStringExtra("commodityId"));
		click(main, R.id.tabHome_btn_moreHotCommodity);
		assertEquals(CommodityHotActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		click(main, R.id.tabHome_ll_search);
		assertEquals(CommoditySearchActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void pullToRefreshShowsWhatTheServerNowHolds() throws Exception {
		open();
		// The server row is changed in place, so the next fetch returns the new name.
		server.db.getAsJsonArray("goods").get(0).getAsJsonObject().addProperty("name", "新版米粉");
		SwipeRefreshLayout swipe = main.findViewById(R.id.tabHome_swipeRefreshLayout);
		// The gesture ends in an animation Robolectric never finishes: call the listener the tab gave it.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		// The spinner is set first so the test can check that the refresh callback turns it off.
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		await(() -> hot.getChildCount() > 0 && "新版米粉".equals(text(hot.getChildAt(0), R.id.item_home_commodityName)));
		assertFalse(swipe.isRefreshing());
	}
}
