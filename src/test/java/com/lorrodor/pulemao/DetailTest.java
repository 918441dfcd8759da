/*
 * Exercises the goods detail screen and its comment list against the test server. The `open`
 * helper starts the detail for one goods id and waits for the name to load. The tests check both
 * the screen and the server's cart and favourite lists, which `row` reads back through the `call`
 * helper. Logged-out actions are expected to route to login and leave `AppData.orderCommodity`
 * untouched.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The goods detail: what it shows, quantity, favourite, cart, buy now, comments. */
public class DetailTest extends AppTestBase {

	/**
	 * The name is awaited because the detail fills in asynchronously. Reading text before that
	 * would see an empty field.
	 */
	private CommodityDetailActivity open(String commodityId) {
		CommodityDetailActivity a = launch(CommodityDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommodityDetailActivity.class).putExtra("commodityId", commodityId));
		await(() -> !text(a, R.id.commodityDetail_name).isEmpty());
		return a;
	}

	/**
	 * Identifies the favourite icon by the drawable resource it was created from, since the image
	 * view exposes no state of its own.
	 */
	private static int favouriteIcon(CommodityDetailActivity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.head_iv_collect)).getDrawable()).getCreatedFromResId();
	}

	private static String screen(Intent started) {
		return started.getComponent().getClassName();
	}

	/** A field of the user's row for the goods in the server's list (cart or favourites), null when absent. */
	private String row(String method, String commodityId, String key) {
		// Requests one page of up to 99 rows for user 1. The lookup sees the whole list as long as
		// the user has fewer rows than that.
		for (JsonElement e : call(method, "userId", "1", "pageIndex", "1", "pageSize", "99").getAsJsonArray("list_commodity")) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("commodityId").getAsString().equals(commodityId)) {
				return o.get(key).getAsString();
			}
		}
		return null;
	}

	@Test
	public void detailShowsTheGoodsAndDrivesQuantityFavouriteCartAndBuying() {
		login();
		CommodityDetailActivity a = open("1");
		ImageView picture = a.findViewById(R.id.commodityDetail_iv_img);
		await(() -> picture.getDrawable() != null);
		assertEquals("有机米粉", text(a, R.id.commodityDetail_name));
		assertEquals("￥19.90", text(a, R.id.commodityDetail_price));
		assertEquals("运费:包邮", text(a, R.id.commodityDetail_ll_shippingCosts));
		assertEquals("有机米粉，宝宝放心用。", text(a, R.id.commodityDetail_ll_description1));
		WebView web = a.findViewById(R.id.commodityDetail_webview);
		// Each of the three tabs loads different HTML into the same web view, so the last loaded
		// data tells which tab is showing.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("有机米粉，精选原料。"));
		click(a, R.id.commodityDetail_tv_tab02);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("产地：中国"));
		click(a, R.id.commodityDetail_tv_tab03);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("7天无理由退换。"));

		// At quantity 1, minus does nothing. Two pluses then give 3 × 19.90 = 59.70, and one minus
		// gives 2 × 19.90 = 39.80.
		click(a, R.id.commodityDetail_ll_less);
		assertEquals("1", text(a, R.id.commodityDetail_tv_quantity_e));
		click(a, R.id.commodityDetail_ll_plus);
		click(a, R.id.commodityDetail_ll_plus);
		assertEquals("￥59.70", text(a, R.id.commodityDetail_tv_TotalPrice));
		click(a, R.id.commodityDetail_ll_less);
		assertEquals("2", text(a, R.id.commodityDetail_tv_quantity_e));
		assertEquals("￥39.80", text(a, R.id.commodityDetail_tv_TotalPrice));

		assertEquals(R.drawable.ico_collect, favouriteIcon(a));
		click(a, R.id.head_iv_collect);
		await(() -> favouriteIcon(a) == R.drawable.ico_collect2);
		// Favouriting creates a server row, here with id 3. Unfavouriting removes it, so the
		// lookup returns null.
		assertEquals("3", row("collectList", "1", "collectId"));
		click(a, R.id.head_iv_collect);
		await(() -> favouriteIcon(a) == R.drawable.ico_collect);
		assertNull(row("collectList", "1", "collectId"));

		click(a, R.id.commodityDetail_btn_addToShoppingcart);
		// The cart already holds 2 of goods 1. Adding the 2 chosen here gives 4, so the add merges
		// into the existing row rather than making a new one.
		await(() -> "4".equals(row("shoppingcart", "1", "quantity")));

		// A stale entry is planted first. Buy now must leave exactly one bean, so it replaces the
		// list rather than appending.
		AppData.orderCommodity.add(new CommodityBean());
		click(a, R.id.commodityDetail_btn_buy);
		assertEquals(OrderConfirmActivity.class.getName(), screen(nextStarted(a)));
		assertEquals(1, AppData.orderCommodity.size());
		CommodityBean bought = AppData.orderCommodity.get(0);
		// The bean carries the detail's own price (19.90) and the quantity chosen on screen (2).
		assertEquals("1 2 19.90 0", bought.getCommodityId() + " " + bought.getQuantity() + " " + bought.getPrice() + " "
				+ bought.getShippingCosts());

		click(a, R.id.commodityDetail_ll_comment);
		Intent comments = nextStarted(a);
		assertEquals(CommodityCommentListActivity.class.getName(), screen(comments));
		assertEquals("1", comments.getStringExtra("commodityId"));
		click(a, R.id.head_iv_shoppingcart);
		assertEquals(ShoppingcartActivity.class.getName(), screen(nextStarted(a)));
	}

	@Test
	public void aFavouriteOnTheServerAndTheShippingCostShowOnTheDetail() {
		login();
		CommodityDetailActivity a = open("2");
		assertEquals("运费:6元", text(a, R.id.commodityDetail_ll_shippingCosts));
		// The favourite state comes from the server when the screen opens, not only from taps.
		assertEquals(R.drawable.ico_collect2, favouriteIcon(a));
	}

	@Test
	public void loggedOutFavouriteCartAndBuyAskForLoginAndUnknownGoodsAreToldOf() {
		CommodityDetailActivity a = open("1");
		click(a, R.id.head_iv_collect);
		assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());
		assertEquals(UserLoginActivity.class.getName(), screen(nextStarted(a)));
		click(a, R.id.commodityDetail_btn_addToShoppingcart);
		assertEquals(UserLoginActivity.class.getName(), screen(nextStarted(a)));
		click(a, R.id.commodityDetail_btn_buy);
		assertEquals(UserLoginActivity.class.getName(), screen(nextStarted(a)));
		// None of the refused actions changed the favourite icon or the order list.
		assertEquals(R.drawable.ico_collect, favouriteIcon(a));
		assertTrue(AppData.orderCommodity.isEmpty());
		// The toast count is taken first, so the wait below can tell when a new toast arrives for
		// the unknown goods id 99.
		int toasts = ShadowToast.shownToastCount();
		launch(CommodityDetailActivity.class, new Intent(a, CommodityDetailActivity.class).putExtra("commodityId", "99"));
		await(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals("商品不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentsPageOnAtTheEnd() {
		CommodityCommentListActivity a = launch(CommodityCommentListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommodityCommentListActivity.class).putExtra("commodityId", "1"));
		ListView list = a.findViewById(R.id.commodityComment_listview);
		// The first page shows 12 comments, newest first, so the top one is number 13.
		await(() -> list.getChildCount() > 0 && list.getCount() == 12);
		assertEquals("第13条评价：宝宝很喜欢，物流也快。", text(list.getChildAt(0), R.id.item_CommodityComment_tv_content));
		// To the last row, then a scroll of one pixel comes to rest there: what the scroll listener hears.
		failsOnceThen(() -> {
			list.setSelection(11);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			list.smoothScrollBy(-1, 0);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		});
		// The second page brings the last comment, 13 in all, and the oldest, number 1, is at the
		// bottom.
		await(() -> list.getCount() == 13);
		list.setSelection(12);
		await(() -> list.getLastVisiblePosition() == 12);
		assertEquals("第1条评价：宝宝很喜欢，物流也快。",
				text(list.getChildAt(list.getChildCount() - 1), R.id.item_CommodityComment_tv_content));
	}
}
