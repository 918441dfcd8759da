/*
 * Static state shared across screens; it has no synchronization and lasts only as long as the
 * process.
 */
package com.nbheyi.util;

import com.nbheyi.bean.BabyShow;
import com.nbheyi.bean.CommodityBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面之间共用的数据
 */
public class AppData {
	// 待下单的商品
	public static List<CommodityBean> orderCommodity = new ArrayList<CommodityBean>();
	/**
	 * Filled by Utils.initScreenWidthAndHeight; 0 until then.
	 */
	public static int screenWidth;
	public static int screenHeight;
	// 分享后领取的优惠券
	public static String couponId = "";
	// 首页的婴标秀活动
	public static BabyShow babyShow;
}
