/*
 * Tests the order confirmation screen. Before each test the user logs in, two commodities are
 * placed in the shared AppData.orderCommodity list and the screen is launched. The tests run the
 * address and coupon pickers as separate activities, pass each picker's result back with
 * receiveResult, then check the shown totals and the orders the server stores.
 */
package com.lorrodor.pulemao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.nbheyi.bean.CommodityBean;
import com.nbheyi.util.AppData;
import com.nbheyi.util.UrlHelp;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OrderConfirmTest extends AppTestBase {
	/**
	 * Set afresh by open() before each test.
	 */
	OrderConfirmActivity confirm;

	/** Fills AppData.orderCommodity as CommodityDetailActivity's buy button does, then opens the screen. */
	@Before
	public void open() {
		login();
		add("2", "婴儿奶粉1段", "88.00", "1", "6");
		add("5", "果蔬泥", "39.00", "2", "0");
		confirm = launch(OrderConfirmActivity.class);
	}

	/**
	 * Builds the bean the same way the detail screen's buy button does. Price, quantity and
	 * shipping cost are strings.
	 */
	private void add(String id, String name, String price, String quantity, String shipping) {
		CommodityBean bean = new CommodityBean();
		bean.setCommodityId(id);
		bean.setImgUrl(UrlHelp.WEB_SERVICE_IP + "/img/goods" + id + ".png");
		bean.setName(name);
		bean.setPrice(price);
		bean.setQuantity(quantity);
		bean.setShippingCosts(shipping);
		AppData.orderCommodity.add(bean);
	}

	/** Opens the address list the way the screen does, taps a row and hands its result back. */
	private void pickAddress(int row) {
		// The screen starts the address list with flag "select". In that mode a row tap finishes
		// the list, and its result code and intent are delivered to the confirm screen as a
		// returned result. Two seeded addresses are expected.
		click(confirm, R.id.confirmOrder_rl_address);
		Intent pick = nextStarted(confirm);
		assertEquals("select", pick.getStringExtra("flag"));
		MyAddressActivity addresses = launch(MyAddressActivity.class, pick);
		ListView list = addresses.findViewById(R.id.myAddress_lv_listview);
		await(() -> list.getChildCount() == 2);
		list.performItemClick(list.getChildAt(row), row, row);
		assertTrue(addresses.isFinishing());
		shadowOf(confirm).receiveResult(pick, shadowOf(addresses).getResultCode(), shadowOf(addresses).getResultIntent());
	}

	private MyCouponListActivity openCoupons() {
		click(confirm, R.id.confirmOrder_ll_coupon);
		Intent pick = nextStarted(confirm);
		MyCouponListActivity coupons = launch(MyCouponListActivity.class, pick);
		ListView list = coupons.findViewById(R.id.myCouponList_listView);
		// Waits for the three seeded coupons of the test user.
		await(() -> list.getChildCount() == 3);
		return coupons;
	}

	private void tapCoupon(MyCouponListActivity coupons, int row) {
		ListView list = coupons.findViewById(R.id.myCouponList_listView);
		list.performItemClick(list.getChildAt(row), row, row);
		// The header press confirms the tapped coupon.
		click(coupons, R.id.head_tv_text);
	}

	private JsonArray orders() {
		synchronized (server) {
			// Copied under the server lock so later server writes do not change the snapshot.
			return server.db.getAsJsonArray("orders").deepCopy();
		}
	}

	@Test
	public void picksAddressAndCouponThenCreatesTheOrder() {
		ListView goods = confirm.findViewById(R.id.confirmOrder_listview);
		await(() -> goods.getChildCount() == 2);
		assertEquals("果蔬泥", text(goods.getChildAt(1), R.id.item_orderList_tv_name));
		assertEquals("x2", text(goods.getChildAt(1), R.id.item_orderList_tv_quantity));
		assertEquals("共3件商品", text(confirm, R.id.confirmOrder_tv_quantity));
		// Goods cost 88.00 × 1 + 39.00 × 2 = 166.00, plus shipping 6 + 0, giving 172.00.
		assertEquals("￥172.00", text(confirm, R.id.confirmOrder_tv_totalPrice));
		click(confirm, R.id.confirmOrder_btn_submit);
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());

		pickAddress(1);
		assertEquals("李四", text(confirm, R.id.confirmOrder_address_tv_name));
		assertEquals("13987654321", text(confirm, R.id.confirmOrder_address_tv_phoneNum));
		assertEquals("浙江省杭州市西湖区文三路200号", text(confirm, R.id.confirmOrder_address_tv_address));

		MyCouponListActivity coupons = openCoupons();
		// The screen passes its total to the picker so the picker can check each coupon's minimum.
		assertEquals(172.0, coupons.getIntent().getDoubleExtra("totalPrice", 0), 0.001);
		// The second coupon needs an order of at least 200, so picking it at 172 shows a toast and
		// the picker stays open.
		tapCoupon(coupons, 1);
		assertEquals("您所选的优惠券需订单满200.00元才能使用!", ShadowToast.getTextOfLatestToast());
		assertFalse(coupons.isFinishing());
		// The first coupon takes 5 off, so the total becomes 172.00 − 5.00 = 167.00.
		tapCoupon(coupons, 0);
		assertTrue(coupons.isFinishing());
		shadowOf(confirm).receiveResult(coupons.getIntent(), Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		assertEquals("-￥5.00", text(confirm, R.id.confirmOrder_tv_coupon));
		assertEquals("￥167.00", text(confirm, R.id.confirmOrder_tv_totalPrice));
		// Confirming the reopened picker without tapping leaves the discount and the total
		// unchanged.
		coupons = openCoupons();
		click(coupons, R.id.head_tv_text);
		shadowOf(confirm).receiveResult(coupons.getIntent(), Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		assertEquals("-￥5.00", text(confirm, R.id.confirmOrder_tv_coupon));
		assertEquals("￥167.00", text(confirm, R.id.confirmOrder_tv_totalPrice));

		click(confirm, R.id.confirmOrder_btn_submit);
		await(confirm::isFinishing);
		assertEquals("订单提交成功", ShadowToast.getTextOfLatestToast());
		JsonArray orders = orders();
		JsonObject order = orders.get(orders.size() - 1).getAsJsonObject();
		// The server stores the new order with the awaiting-shipment status and the discounted
		// total.
		assertEquals("待发货 167.00", order.get("orderStatus").getAsString() + " " + order.get("totalPrice").getAsString());

		OrderListActivity list = launch(OrderListActivity.class,
				new Intent(confirm, OrderListActivity.class).putExtra("orderStatus", "待发货"));
		ListView rows = list.findViewById(R.id.orderList_listview);
		await(() -> rows.getChildCount() == 2);
		assertEquals("婴儿奶粉1段", text(rows.getChildAt(0), R.id.item_orderList_tv_name));
		assertEquals("合计:￥167.00", text(rows.getChildAt(0), R.id.item_orderList_tv_totalPrice));
	}

	@Test
	public void aCouponTheServerRefusesKeepsTheScreenWithItsMessage() {
		pickAddress(0);
		MyCouponListActivity coupons = openCoupons();
		tapCoupon(coupons, 2);
		shadowOf(confirm).receiveResult(coupons.getIntent(), Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		int before = orders().size();
		click(confirm, R.id.confirmOrder_btn_submit);
		assertEquals("优惠券已过期", awaitToast());
		assertFalse(confirm.isFinishing());
		assertEquals(before, orders().size());
	}
}
