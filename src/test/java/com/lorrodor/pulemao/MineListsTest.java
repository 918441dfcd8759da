/*
 * Exercises the favourites, address and coupon screens under Robolectric against the test server,
 * whose JSON tables in server.db the tests seed beforehand and inspect afterwards. Most tests log
 * in, launch an activity, wait for its ListView to fill from the server, then click, tap or
 * long-press and check both the views and the server rows. The helpers look up server rows, build
 * intents with a "flag" extra, map adapter positions to visible child views and scroll a list to
 * its end so it asks for the next page.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nbheyi.util.MyApplication;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MineListsTest extends AppTestBase {

	/**
	 * Returns a deep copy of the first row of the table whose fields match every key/value pair,
	 * given as alternating arguments, or null when no row matches. A missing field counts as a
	 * mismatch, and values are compared through getAsString. For example, row("carts",
	 * "commodityId", "7") finds the cart line for commodity 7. keyValues needs an even length,
	 * because an odd count reads past the end at i + 1. Because the row is copied, callers can
	 * keep reading it after the lock is released.
	 */
	private JsonObject row(String table, String... keyValues) {
		// Holds the same lock the tests take to stop the server from answering, so the table is
		// not read while a request is changing it.
		synchronized (server) {
			outer: for (JsonElement e : server.db.getAsJsonArray(table)) {
				for (int i = 0; i < keyValues.length; i += 2) {
					JsonElement v = e.getAsJsonObject().get(keyValues[i]);
					if (v == null || !v.getAsString().equals(keyValues[i + 1])) {
						continue outer;
					}
				}
				return e.getAsJsonObject().deepCopy();
			}
			return null;
		}
	}

	/**
	 * Adds the "flag" extra only for a non-null flag, so an empty string still adds it, as the
	 * address test does.
	 */
	private static Intent intent(Class<?> type, String flag) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), type);
		return flag == null ? i : i.putExtra("flag", flag);
	}

	/**
	 * getChildAt indexes only the visible children, so the adapter position is shifted by the
	 * first visible position. For example, position 14 with first visible position 3 is child 11.
	 * An off-screen position gives null.
	 */
	private static View child(ListView list, int position) {
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void tap(ListView list, int position) {
		// performItemClick returns true only when an item click listener is set, so the assert
		// also proves the list has one.
		assertTrue(list.performItemClick(child(list, position), position, position));
	}

	private void awaitRows(ListView list, int count) {
		// Requiring at least one laid-out child as well as the exact count keeps a later
		// getChildAt(0) from returning null.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count && list.getChildCount() > 0);
	}

	/** Brings the last row into view, then tells the list's own scroll listener that the fling stopped. */
	private void scrollToEnd(ListView list) {
		list.setSelection(list.getCount() - 1);
		// The idle callback must only run after layout really shows the last row, so the list's
		// own listener sees it at its end.
		await(() -> list.getLastVisiblePosition() == list.getCount() - 1);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static int image(View row, int id) {
		// Reads the resource id the ImageView's drawable was created from. It fails if the view is
		// not an ImageView or has no drawable.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void favouritesEditAddToCartDeleteAndOpen() {
		login();
		MyCollectActivity a = launch(MyCollectActivity.class);
		ListView list = a.findViewById(R.id.myCollect_listview);
		// The test user starts with two seeded favourites.
		awaitRows(list, 2);
		assertEquals("婴儿奶粉1段", text(list.getChildAt(1), R.id.item_myCollect_tv_name));
		// The header text acts as the edit toggle; edit mode shows the bottom bar and each row's
		// checkbox.
		click(a, R.id.head_tv_text);
		assertEquals("取消", text(a, R.id.head_tv_text));
		assertEquals(View.VISIBLE, a.findViewById(R.id.myCollect_bottom).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_myCollect_ll_cb).getVisibility());
		int carts = server.db.getAsJsonArray("carts").size();
		// With nothing ticked, each button opens a dialog. Waiting for it to close ensures that
		// request has ended before the server tables are checked, and the checks after the loop
		// show that nothing changed and edit mode stayed on.
		for (int button : new int[] { R.id.myCollect_btn_delete, R.id.myCollect_btn_addToShoppingcart }) {
			click(a, button);
			Dialog progress = ShadowDialog.getLatestDialog();
			await(() -> !progress.isShowing());
		}
		assertEquals("取消", text(a, R.id.head_tv_text));
		assertEquals(2, server.db.getAsJsonArray("collects").size());
		assertEquals(carts, server.db.getAsJsonArray("carts").size());
		// Ticks the first row, commodity 7, and adds it to the cart.
		tap(list, 0);
		click(a, R.id.myCollect_btn_addToShoppingcart);
		await(() -> row("carts", "commodityId", "7") != null);
		// Unticks the first row and ticks the second, so the next add sends only commodity 2. The
		// quantity check then shows commodity 7 was not added a second time.
		tap(list, 0);
		tap(list, 1);
		click(a, R.id.myCollect_btn_addToShoppingcart);
		await(() -> row("carts", "commodityId", "2") != null);
		assertEquals("1", row("carts", "commodityId", "7").get("quantity").getAsString());

		// Deletes the ticked favourite, which is stored as collectId 1. The list then reloads with
		// one row and edit mode ends.
		click(a, R.id.myCollect_btn_delete);
		await(() -> row("collects", "collectId", "1") == null);
		awaitRows(list, 1);
		assertEquals("编辑", text(a, R.id.head_tv_text));
		assertEquals(View.GONE, a.findViewById(R.id.myCollect_bottom).getVisibility());
		// Outside edit mode a tap opens the commodity detail screen instead of ticking the row.
		tap(list, 0);
		Intent detail = nextStarted(a);
		assertEquals(CommodityDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("7", detail.getStringExtra("commodityId"));
	}

	@Test
	public void favouritesLoadPageByPageAndReloadFromTheFirst() {
		synchronized (server) {
			// Adds collectIds 3 to 15 for user 1, with commodity i + 11, which makes 15 favourites
			// with the two seeded ones. The first page holds 12 of them.
			for (int i = 3; i <= 15; i++) {
				JsonObject c = new JsonObject();
				c.addProperty("collectId", "" + i);
				c.addProperty("userId", "1");
				c.addProperty("commodityId", "" + (i + 11));
				server.db.getAsJsonArray("collects").add(c);
			}
		}
		login();
		MyCollectActivity a = launch(MyCollectActivity.class);
		ListView list = a.findViewById(R.id.myCollect_listview);
		awaitRows(list, 12);
		// Edit mode is entered before paging, so the rows loaded later must also show their
		// checkboxes.
		click(a, R.id.head_tv_text);
		// The first scroll to the end runs under failsOnceThen. The list still ends up holding all
		// 15 rows.
		failsOnceThen(() -> scrollToEnd(list));
		awaitRows(list, 15);
		// Once everything is loaded, reaching the end shows the no-more toast instead of loading
		// again.
		scrollToEnd(list);
		assertEquals("没有更多收藏的商品了!", awaitToast());
		// A row of the later page, loaded in edit mode, is ticked, added to the cart and deleted.
		assertEquals(View.VISIBLE, child(list, 14).findViewById(R.id.item_myCollect_ll_cb).getVisibility());
		tap(list, 14);
		click(a, R.id.myCollect_btn_addToShoppingcart);
		// Adapter items are maps, so the commodity id of the last row is read straight from them.
		String last = (String) ((Map<?, ?>) list.getAdapter().getItem(14)).get("commodityId");
		await(() -> row("carts", "commodityId", last) != null);
		click(a, R.id.myCollect_btn_delete);
		// The row at position 14 is stored as collectId 1, so this wait proves that the ticked row
		// was the one deleted.
		await(() -> row("collects", "collectId", "1") == null);
		// After a delete the list reloads from the first page: 12 of the 14 remaining rows. The
		// first row holds commodity 26, which is collectId 15 (15 + 11), so the newest row comes
		// first.
		awaitRows(list, 12);
		assertEquals("26", ((Map<?, ?>) list.getAdapter().getItem(0)).get("commodityId"));
		scrollToEnd(list);
		awaitRows(list, 14);
	}

	@Test
	public void addressesListAddEditDeleteOnTheServer() {
		login();
		// Built through a controller so the test can pause and resume the screen to make it
		// reload. The empty flag still adds the extra.
		ActivityController<MyAddressActivity> c = Robolectric.buildActivity(MyAddressActivity.class, intent(MyAddressActivity.class, "")).setup();
		MyAddressActivity a = c.get();
		ListView list = a.findViewById(R.id.myAddress_lv_listview);
		awaitRows(list, 2);
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_address_tv_default).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_address_tv_default).getVisibility());

		click(a, R.id.myAddress_btn_adressAdd);
		MyAddressDetailActivity add = launch(MyAddressDetailActivity.class, nextStarted(a));
		type(add, R.id.addressAdd_et_phoneNum, "13700001111");
		type(add, R.id.addressAdd_et_address, "上海市黄浦区南京东路1号");
		click(add, R.id.addressAdd_btn_adressAdd);
		// The missing-name prompt appears at once, with no server request, so the latest toast is
		// read without waiting.
		assertEquals("请输入收货人姓名", ShadowToast.getTextOfLatestToast());
		type(add, R.id.addressAdd_et_name, "王五");
		// Toggles the default switch on, which the switch_on drawable confirms.
		click(add, R.id.addressAdd_rl_switch);
		assertEquals(R.drawable.switch_on, image(add.getWindow().getDecorView(), R.id.addressAdd_iv_switch));
		click(add, R.id.addressAdd_btn_adressAdd);
		assertEquals("保存成功", awaitToast());
		assertTrue(add.isFinishing());
		// Saving the new address as default clears the default on seeded address 1.
		assertEquals("0", row("addresses", "id", "1").get("isDefault").getAsString());
		c.pause().resume();
		// After the reload the new address leads the list of 3 and carries the default marker.
		await(() -> list.getAdapter().getCount() == 3 && text(list.getChildAt(0), R.id.item_address_tv_name).equals("王五"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.item_address_tv_default).getVisibility());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.item_address_tv_default).getVisibility());

		tap(list, 0);
		MyAddressDetailActivity edit = launch(MyAddressDetailActivity.class, nextStarted(a));
		assertEquals("13700001111", text(edit, R.id.addressAdd_et_phoneNum));
		assertEquals(R.drawable.switch_on, image(edit.getWindow().getDecorView(), R.id.addressAdd_iv_switch));
		// Renames the address and switches the default off. The saved row id 3 keeps its address
		// with isDefault "0".
		type(edit, R.id.addressAdd_et_name, "王六");
		click(edit, R.id.addressAdd_rl_switch);
		click(edit, R.id.addressAdd_btn_adressAdd);
		await(edit::isFinishing);
		JsonObject saved = row("addresses", "id", "3");
		assertEquals("王六 0 上海市黄浦区南京东路1号", saved.get("name").getAsString() + " " + saved.get("isDefault").getAsString() + " "
				+ saved.get("address").getAsString());

		c.pause().resume();
		await(() -> text(list.getChildAt(0), R.id.item_address_tv_name).equals("张三"));
		// A long press on a row reaches the list's item long-click listener through showContextMenuForChild.
		assertTrue(list.getChildAt(1).performLongClick());
		// The long press opens a dialog holding a two-row list. Its first row, confirmed with the
		// positive button, deletes address 2 on the server, and the list drops to 2 rows.
		ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.alertListView_listView);
		awaitRows(menu, 2);
		tap(menu, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> row("addresses", "id", "2") == null);
		await(() -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void couponShareBuildsTheLinkAndWeiboClaimsTheCoupon() {
		login();
		List<SendMessageToWX.Req> sent = new ArrayList<>();
		// Replaces the app's WeChat API with a stub that reports itself installed and records
		// every request, so the shared message can be checked.
		MyApplication.msgApi = new IWXAPI() {
			public boolean registerApp(String appId) {
				return true;
			}

			public boolean isWXAppInstalled() {
				return true;
			}

			public boolean sendReq(SendMessageToWX.Req req) {
				return sent.add(req);
			}
		};
		ActivityController<CouponActivity> c = Robolectric.buildActivity(CouponActivity.class).setup();
		CouponActivity a = c.get();
		ListView list = a.findViewById(R.id.coupon_listView);
		awaitRows(list, 3);
		// The page-level share through Weibo starts an activity. Delivering that intent back
		// through newIntent makes the screen try to claim a coupon, which the server reports as
		// not existing.
		click(a, R.id.coupon_btn_share);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_ll_weibo).performClick());
		c.newIntent(nextStarted(a));
		assertEquals("优惠券不存在", awaitToast());
		// The claim button on the second row opens the share dialog. WeChat closes the dialog and
		// sends one request whose link ends with that coupon's docid=2.
		View receive = list.getChildAt(1).findViewById(R.id.item_coupon_tv_receive);
		assertTrue(receive.performClick());
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.findViewById(R.id.dialog_share_ll_weixin).performClick());
		assertFalse(share.isShowing());
		assertTrue(((WXWebpageObject) sent.get(0).message.mediaObject).webpageUrl.endsWith("docid=2"));

		// Each round shares through Weibo and feeds the started intent back to CouponActivity. The
		// first claim grants the coupon and the second reports it is already claimed.
		for (String toast : new String[] { "优惠券已发放到您的账户中,请查收!", "您已领取过该优惠券" }) {
			assertTrue(receive.performClick());
			assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_share_ll_weibo).performClick());
			Intent back = nextStarted(a);
			assertEquals(CouponActivity.class.getName(), back.getComponent().getClassName());
			c.newIntent(back);
			assertEquals(toast, awaitToast());
		}
		assertEquals("0", row("userCoupons", "userId", "1", "couponId", "2").get("used").getAsString());
		MyCouponListActivity mine = launch(MyCouponListActivity.class);
		ListView mineList = mine.findViewById(R.id.myCouponList_listView);
		// The claimed coupon joins the 3 seeded ones, and the list scrolls so its fourth row is
		// laid out before it is read.
		awaitRows(mineList, 4);
		mineList.setSelection(3);
		await(() -> mineList.getLastVisiblePosition() == 3);
		assertEquals("满减券", text(child(mineList, 3), R.id.item_coupon_tv_content2));
	}

	@Test
	public void couponShareAsksLoginWhenLoggedOut() {
		CouponActivity a = launch(CouponActivity.class);
		click(a, R.id.coupon_btn_share);
		assertEquals(UserLoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	@Test
	public void myCouponsAreViewOnlyFromMineAndPickableWithAFlag() {
		login();
		// Without a flag the list only shows coupons: no header action, no checkboxes, and a tap
		// does not close the screen.
		MyCouponListActivity viewOnly = launch(MyCouponListActivity.class);
		ListView list = viewOnly.findViewById(R.id.myCouponList_listView);
		awaitRows(list, 3);
		assertEquals(View.GONE, viewOnly.findViewById(R.id.head_tv_text).getVisibility());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.item_coupon_ll_cb).getVisibility());
		tap(list, 0);
		assertFalse(viewOnly.isFinishing());

		// With the "select" flag, the userCouponId passed in starts ticked on the second row.
		// Tapping the first row moves the tick there, and the header returns its id "1" and
		// discount "5" as the result.
		MyCouponListActivity pick = launch(MyCouponListActivity.class, intent(MyCouponListActivity.class, "select")
				.putExtra("totalPrice", 300.0).putExtra("userCouponId", "2"));
		ListView rows = pick.findViewById(R.id.myCouponList_listView);
		awaitRows(rows, 3);
		assertEquals(R.drawable.ico_ok1, image(rows.getChildAt(1), R.id.item_coupon_iv_cb));
		tap(rows, 0);
		assertEquals(R.drawable.ico_ok1, image(rows.getChildAt(0), R.id.item_coupon_iv_cb));
		assertEquals(R.drawable.ico_ok0, image(rows.getChildAt(1), R.id.item_coupon_iv_cb));
		click(pick, R.id.head_tv_text);
		assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
		Intent result = shadowOf(pick).getResultIntent();
		assertEquals("1 5", result.getStringExtra("userCouponId") + " " + result.getStringExtra("discount"));

		// More coupons than one page of 12 all show, and one with no minimum given can be picked.
		synchronized (server) {
			// Gives the coupon at index 3 an empty limitPrice.
			server.db.getAsJsonArray("coupons").get(3).getAsJsonObject().addProperty("limitPrice", "");
			// Adds userCouponIds 4 to 13 for coupon 4, which with the 3 seeded rows gives 13, one
			// more than a page of 12.
			for (int i = 4; i <= 13; i++) {
				server.db.getAsJsonArray("userCoupons").add(JsonParser.parseString(
						"{userCouponId:'" + i + "',userId:'1',couponId:'4',used:'0'}"));
			}
		}
		MyCouponListActivity many = launch(MyCouponListActivity.class, intent(MyCouponListActivity.class, "select"));
		ListView all = many.findViewById(R.id.myCouponList_listView);
		awaitRows(all, 13);
		// Position 2 holds userCouponId 3, which comes back as the picked coupon.
		tap(all, 2);
		click(many, R.id.head_tv_text);
		assertEquals("3", shadowOf(many).getResultIntent().getStringExtra("userCouponId"));
	}
}
