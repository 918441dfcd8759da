/*
 * Tests the main screen's tab bar and its "mine" tab, both logged in and logged out. Tabs are
 * tapped by either their layout or their icon, and the pager page and all four tab icons are
 * checked each time. The icons are compared through `resId`, the resource each drawable came from,
 * against the parallel `ON` and `OFF` arrays. The `opens` helper asserts which screen an intent
 * targets and returns it, so its extras can be read.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainTabsTest extends AppTestBase {
	/**
	 * `ICONS`, `ON` and `OFF` are parallel arrays indexed by pager page (0 to 3), so index j of
	 * each belongs to the same tab.
	 */
	static final int[] ICONS = { R.id.main_iv_home, R.id.main_iv_hall, R.id.main_iv_find, R.id.main_iv_mine };
	static final int[] ON = { R.drawable.ico_tab11, R.drawable.ico_tab21, R.drawable.ico_tab31, R.drawable.ico_tab41 };
	static final int[] OFF = { R.drawable.ico_tab10, R.drawable.ico_tab20, R.drawable.ico_tab30, R.drawable.ico_tab40 };

	@Test
	public void tabsSwitchPagesAndIconsTheCartLoadsAndBackAsksFirst() {
		login();
		MainActivity main = launch(MainActivity.class);
		ViewPager pager = main.findViewById(R.id.main_tabpager);
		// Taps mix layout ids and icon ids, in an order that visits every page once. The matching
		// pages are in `pages`.
		int[] taps = { R.id.main_ll_mine, R.id.main_iv_hall, R.id.main_ll_find, R.id.main_iv_home };
		int[] pages = { 3, 1, 2, 0 };
		for (int k = 0; k < taps.length; k++) {
			click(main, taps[k]);
			assertEquals(pages[k], pager.getCurrentItem());
			for (int j = 0; j < 4; j++) {
				// Exactly one icon, the current page's, shows its "on" drawable. All the others
				// show "off".
				assertEquals(j == pages[k] ? ON[j] : OFF[j], resId(((ImageView) main.findViewById(ICONS[j])).getDrawable()));
			}
			// Only the cart tab (page 2) loads data when shown, so its two rows are awaited there.
			if (pages[k] == 2) {
				ListView cart = main.findViewById(R.id.tabShoppingcart_listview);
				await(() -> cart.getChildCount() == 2);
				assertEquals("有机米粉", text(cart.getChildAt(0), R.id.item_shoppingcart_tv_name));
				assertEquals("数量:2", text(cart.getChildAt(0), R.id.item_shoppingcart_tv_quantity));
				assertEquals("果蔬泥", text(cart.getChildAt(1), R.id.item_shoppingcart_tv_name));
			}
		}

		// A second press within 2 s calls System.exit(0), which ends the test JVM: not pressed here.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再次点击退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void mineLoggedInShowsTheUserAndOpensEachEntryWithItsExtras() {
		login();
		MainActivity main = launch(MainActivity.class);
		click(main, R.id.main_ll_mine);
		// The logged-in user's name is shown masked.
		assertEquals("138****5678", text(main, R.id.tabMine_tv_userName));
		ImageView avatar = main.findViewById(R.id.tab_mine_iv_icon);
		// The placeholder avatar shows first and is replaced once the user's image has loaded.
		assertEquals(R.drawable.ico_tx, resId(avatar.getDrawable()));
		await(() -> avatar.getDrawable() instanceof BitmapDrawable && resId(avatar.getDrawable()) != R.drawable.ico_tx);

		int[] orders = { R.id.tabMine_ll_myOrder01, R.id.tabMine_ll_myOrder02, R.id.tabMine_ll_myOrder03,
				R.id.tabMine_ll_myOrder04, R.id.tabMine_ll_myOrder05 };
		// Each order entry opens the order list with its own status string, in the same order as
		// `orders`.
		String[] statuses = { "全部", "待评价", "待发货", "待收货", "售后" };
		for (int i = 0; i < orders.length; i++) {
			click(main, orders[i]);
			assertEquals(statuses[i], opens(main, OrderListActivity.class).getStringExtra("orderStatus"));
		}
		click(main, R.id.tabMine_btn_myCoupon);
		opens(main, MyCouponListActivity.class);
		click(main, R.id.tabMine_btn_myCollect);
		opens(main, MyCollectActivity.class);
		click(main, R.id.tabMine_ll_login);
		// When logged in, the login row starts no screen.
		assertNull(nextStarted(main));
	}

	@Test
	public void mineLoggedOutSendsToLoginWhereNeededAndShowsTheUserAfterLogin() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		click(main, R.id.main_ll_mine);
		assertEquals("点击登录", text(main, R.id.tabMine_tv_userName));
		// Orders, coupons, favourites and the login row all route a logged-out user to login.
		// Feedback, settings, messages and phone do not.
		int[] needLogin = { R.id.tabMine_ll_myOrder01, R.id.tabMine_ll_myOrder02, R.id.tabMine_ll_myOrder03,
				R.id.tabMine_ll_myOrder04, R.id.tabMine_ll_myOrder05, R.id.tabMine_btn_myCoupon,
				R.id.tabMine_btn_myCollect, R.id.tabMine_ll_login };
		for (int id : needLogin) {
			click(main, id);
			opens(main, UserLoginActivity.class);
		}
		click(main, R.id.tabMine_btn_feedback);
		opens(main, SetFeedbackActivity.class);
		click(main, R.id.tabMine_ll_settings);
		opens(main, MySettingsActivity.class);
		click(main, R.id.tabMine_iv_information);
		opens(main, InformationActivity.class);
		click(main, R.id.tabMine_ll_tel);
		Intent dial = nextStarted(main);
		// The phone entry only opens the dialer with the number and does not place a call.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:15100000000", dial.getDataString());

		// With activity checking on, starting a screen that is not installed fails. The QQ entry
		// catches that, shows a toast and starts nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click(main, R.id.tabMine_ll_qq);
		assertEquals("启动QQ出现错误,请检查是否正确安装", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted(main));

		login();
		// Logging in while the screen is in the background shows up only after the resume cycle
		// refreshes the tab.
		controller.pause().stop().restart().start().resume();
		assertEquals("138****5678", text(main, R.id.tabMine_tv_userName));
	}

	/**
	 * Fails when no screen was started, since the intent is then null.
	 */
	private static Intent opens(Activity a, Class<? extends Activity> screen) {
		Intent started = nextStarted(a);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return started;
	}

	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}
}
