/*
 * Drives the cart screen under Robolectric against the test server's JSON tables. The `@Before`
 * method reprices two goods so that totals are easy to follow. The `open` helper logs in, starts
 * the cart activity and waits for its rows. Each test then clicks rows and bars and reads the
 * shown counts and totals, or reads the server's `carts` and `collects` rows to see what the
 * screen sent. Lookups into `server.db` hold the server's lock, since the tests read that data
 * while requests may still be in flight.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CartTest extends AppTestBase {
	/**
	 * Set by `open`, so every test that touches `c`, `a` or `list` must call `open` first.
	 */
	ActivityController<ShoppingcartActivity> c;
	ShoppingcartActivity a;
	ListView list;

	@Before
	public void prices() {
		// With these prices, goods 1 at 12.5 × 2 plus goods 5 at 3 × 1 give the 28.00 that the
		// checkout test expects.
		row("goods", "commodityId", "1").addProperty("price", "12.5");
		row("goods", "commodityId", "5").addProperty("price", "3");
	}

	/**
	 * Returns the live row object, not a copy, so `addProperty` on the result changes what the
	 * server serves next.
	 */
	private JsonObject row(String table, String key, String value) {
		synchronized (server) {
			for (JsonElement e : server.db.getAsJsonArray(table)) {
				if (e.getAsJsonObject().get(key).getAsString().equals(value)) {
					return e.getAsJsonObject();
				}
			}
			// Null when no row matches; the delete test relies on this to see that a cart row is
			// gone.
			return null;
		}
	}

	/**
	 * Reads the server's stored quantity as a string, which lets `await` poll until an async
	 * update lands. It assumes the cart row still exists.
	 */
	private String quantity(String shoppingcartId) {
		synchronized (server) {
			return row("carts", "shoppingcartId", shoppingcartId).get("quantity").getAsString();
		}
	}

	/**
	 * Waits for more than an adapter: the count must equal `rows` and at least one child must be
	 * laid out, because the tests then reach into rows with `getChildAt`.
	 */
	private void open(int rows) {
		login();
		c = Robolectric.buildActivity(ShoppingcartActivity.class).setup();
		a = c.get();
		list = a.findViewById(R.id.tabShoppingcart_listview);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() > 0);
	}

	/**
	 * Clicks the row's tick area rather than a checkbox, and asserts that a click listener took
	 * it.
	 */
	private void tick(int row) {
		assertTrue(list.getChildAt(row).findViewById(R.id.item_shoppingcart_ll_cb).performClick());
	}

	/**
	 * The bar's count counts ticked rows, not units. Both rows (quantities 2 and 1) read "共2件商品",
	 * not 3.
	 */
	private void assertTotal(String count, String total) {
		assertEquals(count, text(a, R.id.tabShoppingcart_tv_count));
		assertEquals(total, text(a, R.id.tabShoppingcart_tv_totalPrice));
	}

	@Test
	public void ticksGiveTheTotalAndCheckoutTakesTheTickedRows() {
		open(2);
		assertEquals("有机米粉", text(list.getChildAt(0), R.id.item_shoppingcart_tv_name));
		assertEquals("￥12.5", text(list.getChildAt(0), R.id.item_shoppingcart_tv_price));
		assertEquals("数量:2", text(list.getChildAt(0), R.id.item_shoppingcart_tv_quantity));
		// Submitting with nothing ticked only toasts and starts no screen.
		click(a, R.id.tabShoppingcart_btn_submit);
		assertEquals("请选择您要结算的商品!", ShadowToast.getTextOfLatestToast());
		// Ticking only row 1 (goods 5, 3 × 1) gives ￥3.00.
		tick(1);
		assertTotal("共1件商品", "￥3.00");
		// The bar's tick-all, pressed twice, first ticks every row and then clears them all.
		click(a, R.id.tabShoppingcart_ll_cb);
		assertTotal("共2件商品", "￥28.00");
		click(a, R.id.tabShoppingcart_ll_cb);
		assertTotal("共0件商品", "￥0.00");
		tick(0);
		click(a, R.id.tabShoppingcart_btn_submit);
		assertEquals(OrderConfirmActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		// Only the ticked row is handed to the order screen, through the shared static list
		// `AppData.orderCommodity`.
		assertEquals(1, AppData.orderCommodity.size());
		CommodityBean bean = AppData.orderCommodity.get(0);
		assertEquals("1 12.5 2 0", bean.getCommodityId() + " " + bean.getPrice() + " " + bean.getQuantity() + " " + bean.getShippingCosts());

		// Back from the order screen the cart reloads with nothing ticked, and the bar says so.
		Object before = list.getAdapter();
		// Runs the full pause-to-resume cycle, as when returning from another screen. This is what
		// triggers the reload.
		c.pause().stop().restart().start().resume();
		// A new adapter instance is the sign that the list was rebuilt, so the old one is captured
		// before the restart.
		await(() -> list.getAdapter() != before);
		assertTotal("共0件商品", "￥0.00");
	}

	@Test
	public void mainTabAsksLoginThenLoadsOnReturn() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		click(main, R.id.main_ll_find);
		ListView tabList = main.findViewById(R.id.tabShoppingcart_listview);
		// Each of edit, tick-all and submit must send a logged-out user to login instead of
		// acting.
		for (int id : new int[] { R.id.tabShoppingcart_ll_edit_h, R.id.tabShoppingcart_ll_cb, R.id.tabShoppingcart_btn_submit }) {
			click(main, id);
			assertEquals(UserLoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
		}
		login();
		// After logging in behind the screen's back, only the resume lets the tab fetch the cart.
		c.pause().stop().restart().start().resume();
		await(() -> tabList.getChildCount() == 2);
		assertEquals("果蔬泥", text(tabList.getChildAt(1), R.id.item_shoppingcart_tv_name));
	}

	@Test
	public void editModeChangesTheServersQuantities() {
		open(2);
		// Entering edit mode swaps the edit label to "完成" and shows each row's quantity stepper.
		click(a, R.id.tabShoppingcart_ll_edit_h);
		assertEquals("完成", text(a, R.id.tabShoppingcart_tv_edit));
		View r0 = list.getChildAt(0), r1 = list.getChildAt(1);
		assertEquals(View.VISIBLE, r0.findViewById(R.id.item_shoppingcart_ll_quantity).getVisibility());
		assertTrue(r0.findViewById(R.id.item_shoppingcart_ll_plus).performClick());
		await(() -> quantity("1").equals("3"));
		assertEquals("数量:3", text(r0, R.id.item_shoppingcart_tv_quantity));
		// Row 1 starts at quantity 1, and minus leaves it at 1. There is no wait on the server
		// here, since nothing is expected to change.
		assertTrue(r1.findViewById(R.id.item_shoppingcart_ll_less).performClick());
		assertEquals("1", text(r1, R.id.item_shoppingcart_tv_quantity_e));
		// Takes row 0 back from 3 to 2 so that the dialog below opens with "2".
		assertTrue(r0.findViewById(R.id.item_shoppingcart_ll_less).performClick());
		await(() -> quantity("1").equals("2"));

		assertTrue(r0.findViewById(R.id.item_shoppingcart_tv_quantity_e).performClick());
		Dialog d = ShadowDialog.getLatestDialog();
		EditText et = d.findViewById(R.id.view_shoppingcartQuantity_et_quantity);
		assertEquals("2", et.getText().toString());
		// A quantity below 1 is refused with a toast, and the dialog stays open for another try.
		et.setText("0");
		assertTrue(d.findViewById(R.id.view_shoppingcartQuantity_btn_ok).performClick());
		assertEquals("数量不可以小于1喔!", ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		et.setText("5");
		assertTrue(d.findViewById(R.id.view_shoppingcartQuantity_btn_ok).performClick());
		assertFalse(d.isShowing());
		await(() -> quantity("1").equals("5"));
		assertEquals("5", text(r0, R.id.item_shoppingcart_tv_quantity_e));

		click(a, R.id.tabShoppingcart_ll_edit_h);
		assertEquals(View.GONE, r0.findViewById(R.id.item_shoppingcart_ll_quantity).getVisibility());
		click(a, R.id.tabShoppingcart_ll_cb);
		// After editing, row 0 is 5 × 12.5 = 62.5 and row 1 is 1 × 3, so the total is 65.50.
		assertTotal("共2件商品", "￥65.50");
	}

	@Test
	public void deleteAsksThenRemovesTickedRowsAndCollectAddsThem() {
		open(2);
		click(a, R.id.tabShoppingcart_ll_edit_h);
		// Delete and collect both refuse with a toast when no row is ticked.
		click(a, R.id.tabShoppingcart_btn_delete);
		assertEquals("请选择您要删除的商品!", ShadowToast.getTextOfLatestToast());
		click(a, R.id.tabShoppingcart_btn_addToCollect);
		assertEquals("请选择您要加入收藏的商品!", ShadowToast.getTextOfLatestToast());
		tick(0);
		click(a, R.id.tabShoppingcart_btn_addToCollect);
		// Collecting needs no confirmation. Its effect is seen only as a new row in the server's
		// `collects` table.
		await(() -> row("collects", "commodityId", "1") != null);
		click(a, R.id.tabShoppingcart_btn_delete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要删除选中的商品吗?", shadowOf(ask).getMessage().toString());
		// Only after the positive button is the ticked cart row removed on the server and in the
		// list. After the delete, the screen also leaves edit mode.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> list.getChildCount() == 1);
		assertNull(row("carts", "shoppingcartId", "1"));
		assertEquals("果蔬泥", text(list.getChildAt(0), R.id.item_shoppingcart_tv_name));
		assertEquals("编辑", text(a, R.id.tabShoppingcart_tv_edit));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tabShoppingcart_ll_notEdit).getVisibility());
	}

	@Test
	public void editModeReachesTheRowsShownAfterAJumpDownALongCartAlsoWhenEnteredAgain() {
		// Adds carts 3 to 15 for the same user, with goods 14 to 26 at quantity 1. Together with
		// the two existing rows, the cart holds 15.
		synchronized (server) {
			for (int i = 3; i <= 15; i++) {
				JsonObject row = new JsonObject();
				row.addProperty("shoppingcartId", "" + i);
				row.addProperty("userId", "1");
				row.addProperty("commodityId", "" + (i + 11));
				row.addProperty("quantity", "1");
				server.db.getAsJsonArray("carts").add(row);
			}
		}
		open(15);
		// Enters and leaves edit mode once before scrolling, so that the final entry is a second
		// one.
		click(a, R.id.tabShoppingcart_ll_edit_h);
		click(a, R.id.tabShoppingcart_ll_edit_h);
		// Jumps to the last row, so the visible children are recycled or newly made views rather
		// than the first screenful.
		list.setSelection(14);
		await(() -> list.getLastVisiblePosition() == 14);
		click(a, R.id.tabShoppingcart_ll_edit_h);
		// The last visible child is cart 15. Its plus must work in the re-entered edit mode,
		// raising the server quantity from 1 to 2.
		assertTrue(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.item_shoppingcart_ll_plus).performClick());
		await(() -> quantity("15").equals("2"));
	}
}
