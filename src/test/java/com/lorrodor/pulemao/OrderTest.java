/*
 * Tests the order list tabs, the shipment tracking screen and the comment screen against the
 * seeded orders. openOrders builds the list through a controller so a test can stop and restart
 * it. rows waits for a fresh adapter and renders every position through getView, so rows off
 * screen are read too, and comments reads the server's comment table.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.nbheyi.util.AppData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class OrderTest extends AppTestBase {

	private ActivityController<OrderListActivity> openOrders(String status) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class).putExtra("orderStatus", status);
		return Robolectric.buildActivity(OrderListActivity.class, i).setup();
	}

	/** Waits for a new list from the server and returns its rows as "status date". */
	private List<String> rows(OrderListActivity a, Adapter old) {
		ListView lv = a.findViewById(R.id.orderList_listview);
		// Requires an adapter other than the old one, so the previous tab's list is not read. The
		// last clause reads (childCount > 0) == !isEmpty(), so an empty result also ends the wait.
		await(() -> lv.getAdapter() != null && lv.getAdapter() != old && lv.getChildCount() > 0 == !lv.getAdapter().isEmpty());
		List<String> l = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = row(a, i);
			l.add(text(v, R.id.item_orderList_tv_orderStatus) + " " + text(v, R.id.item_orderList_tv_date));
		}
		return l;
	}

	/**
	 * Builds a new, unattached view for the position, so any row can be read whether or not it is
	 * visible.
	 */
	private static View row(OrderListActivity a, int i) {
		ListView lv = a.findViewById(R.id.orderList_listview);
		return lv.getAdapter().getView(i, null, lv);
	}

	@Test
	public void tabsListTheOrdersOfTheirStatusAndOfferShipmentOrComment() {
		login();
		OrderListActivity a = openOrders("待收货").get();
		// The awaiting-receipt tab lists its two orders newest first and shows its tab in the
		// highlight colour.
		assertEquals(Arrays.asList("待收货 2016-03-04 09:45:00", "待收货 2016-03-03 15:30:00"), rows(a, null));
		assertEquals(Color.parseColor("#ff6e00"), ((TextView) a.findViewById(R.id.orderList_tv_tab04)).getCurrentTextColor());
		// The first button on the older order opens shipment tracking for that order's code.
		assertTrue(row(a, 1).findViewById(R.id.item_orderList_tv_btn1).performClick());
		Intent shipment = nextStarted(a);
		assertEquals(OrderShipmentActivity.class.getName(), shipment.getComponent().getClassName());
		assertEquals("201603030003", shipment.getStringExtra("orderCode"));

		// Each entry holds a tab label followed by its expected rows. tabIds runs parallel to it,
		// and the ids are not in numeric order.
		String[][] tabs = { { "全部", "售后 2016-03-05 18:10:00", "待收货 2016-03-04 09:45:00", "待收货 2016-03-03 15:30:00",
				"待发货 2016-03-02 11:00:00", "待评价 2016-03-01 10:20:00" }, { "待发货", "待发货 2016-03-02 11:00:00" },
				{ "售后", "售后 2016-03-05 18:10:00" }, { "待评价", "待评价 2016-03-01 10:20:00" } };
		int[] tabIds = { R.id.orderList_tv_tab01, R.id.orderList_tv_tab03, R.id.orderList_tv_tab05, R.id.orderList_tv_tab02 };
		for (int t = 0; t < tabs.length; t++) {
			// Taken before the click so rows waits for the adapter that replaces it.
			Adapter old = ((ListView) a.findViewById(R.id.orderList_listview)).getAdapter();
			click(a, tabIds[t]);
			assertEquals(Arrays.asList(tabs[t]).subList(1, tabs[t].length), rows(a, old));
			// In each tab except the to-comment tab, the first row's button bar is hidden.
			if (!tabs[t][0].equals("待评价")) {
				assertEquals(View.GONE, row(a, 0).findViewById(R.id.item_orderList_ll_btnArr).getVisibility());
			}
		}
		// The loop ends on the to-comment tab, so row 0 is order 201603010001.
		assertEquals("共3件商品", text(row(a, 0), R.id.item_orderList_tv_count));
		assertEquals("合计:￥201.90", text(row(a, 0), R.id.item_orderList_tv_totalPrice));
		// The comment button fills AppData.orderCommodity with the order's two goods. The second
		// is commodity 2 with quantity 2, so the first has 1, matching the count of 3.
		assertTrue(row(a, 0).findViewById(R.id.item_orderList_tv_btn1).performClick());
		Intent comment = nextStarted(a);
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals("201603010001", comment.getStringExtra("orderCode"));
		assertEquals(2, AppData.orderCommodity.size());
		assertEquals("2", AppData.orderCommodity.get(1).getCommodityId());
		assertEquals("2", AppData.orderCommodity.get(1).getQuantity());
	}

	@Test
	public void shipmentShowsTrackingNewestFirstOrClosesWithoutIt() {
		OrderShipmentActivity a = launch(OrderShipmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderShipmentActivity.class).putExtra("orderCode", "201603030003"));
		ListView lv = a.findViewById(R.id.orderShipment_listView);
		// The order has three tracking entries.
		await(() -> lv.getChildCount() == 3);
		assertEquals("\u7269\u6d41\u72b6\u6001:运输中", text(a, R.id.orderShipment_status));
		assertEquals("\u627f\u8fd0\u516c\u53f8:顺丰速运", text(a, R.id.orderShipment_com));
		assertEquals("\u8fd0\u5355\u7f16\u53f7:SF1000000001", text(a, R.id.orderShipment_nu));
		String[] lines = { "快件已到达宁波海曙营业点", "快件已从杭州中转场发出", "顺丰速运已收件" };
		for (int i = 0; i < 3; i++) {
			TextView content = lv.getChildAt(i).findViewById(R.id.item_orderShipment_content);
			assertEquals(lines[i], content.getText().toString());
			// Only the first, newest entry gets the highlight colour and the ico_wuliu1 icon.
			assertEquals(i == 0, content.getCurrentTextColor() == Color.parseColor("#1bb38f"));
			ImageView icon = lv.getChildAt(i).findViewById(R.id.item_orderShipment_iv);
			assertEquals(i == 0 ? R.drawable.ico_wuliu1 : R.drawable.ico_wuliu0, shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		assertEquals("2016-03-05 09:12:00", text(lv.getChildAt(0), R.id.item_orderShipment_time));

		// An order with no tracking closes the screen with a toast.
		OrderShipmentActivity none = launch(OrderShipmentActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), OrderShipmentActivity.class).putExtra("orderCode", "201603040004"));
		await(none::isFinishing);
		assertEquals("\u8be5\u8ba2\u5355\u6ca1\u6709\u7269\u6d41\u4fe1\u606f!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void commentingStoresOneCommentPerGoodAndClosesTheOrder() {
		login();
		ActivityController<OrderListActivity> list = openOrders("待评价");
		// The list must be filled before its row button can be clicked.
		rows(list.get(), null);
		row(list.get(), 0).findViewById(R.id.item_orderList_tv_btn1).performClick();
		// Stopping the list lets the later restart make it reload.
		list.pause().stop();
		Intent intent = nextStarted(list.get());
		CommentActivity a = launch(CommentActivity.class, intent);
		LinearLayout body = a.findViewById(R.id.comment_ll_body);
		assertEquals(2, body.getChildCount());
		((TextView) body.getChildAt(0).findViewById(R.id.item_commoent_et_comment)).setText("米粉很细");
		((TextView) body.getChildAt(1).findViewById(R.id.item_commoent_et_comment)).setText("  ");
		click(a, R.id.comment_btn_comment);
		assertEquals("还有评价没有填写!", ShadowToast.getTextOfLatestToast());
		assertEquals(13, comments("1").size());

		((TextView) body.getChildAt(1).findViewById(R.id.item_commoent_et_comment)).setText("宝宝爱喝");
		click(a, R.id.comment_btn_comment);
		await(a::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
		assertEquals(14, comments("1").size());
		assertEquals(Arrays.asList("质量不错，会回购。", "包装完好。", "宝宝爱喝"), comments("2"));

		CommodityCommentListActivity c = launch(CommodityCommentListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), CommodityCommentListActivity.class).putExtra("commodityId", "1"));
		ListView lv = c.findViewById(R.id.commodityComment_listview);
		// The commodity's comment list shows the new comment first, under the commenting user's
		// name.
		await(() -> lv.getChildCount() > 0);
		assertEquals("米粉很细", text(lv.getChildAt(0), R.id.item_CommodityComment_tv_content));
		assertEquals("乐乐妈", text(lv.getChildAt(0), R.id.item_CommodityComment_tv_name));

		// Reusing the same intent, the server refuses because the order can no longer be commented
		// on, and no comment is stored.
		CommentActivity twice = launch(CommentActivity.class, intent);
		for (int i = 0; i < 2; i++) {
			((TextView) ((LinearLayout) twice.findViewById(R.id.comment_ll_body)).getChildAt(i).findViewById(R.id.item_commoent_et_comment)).setText("再评");
		}
		click(twice, R.id.comment_btn_comment);
		await(() -> "该订单不能评价".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(twice.isFinishing());
		assertEquals(14, comments("1").size());

		Adapter old = ((ListView) list.get().findViewById(R.id.orderList_listview)).getAdapter();
		// Restarting reloads the to-comment tab, which is now empty because the commented order
		// left that status.
		list.restart().resume();
		assertEquals(Arrays.asList(), rows(list.get(), old));
	}

	private List<String> comments(String commodityId) {
		// Collects the contents of every comment on one commodity, in table order.
		List<String> l = new ArrayList<>();
		for (JsonElement e : server.db.getAsJsonArray("comments")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("commodityId").getAsString().equals(commodityId)) {
				l.add(c.get("content").getAsString());
			}
		}
		return l;
	}
}
