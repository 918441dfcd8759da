/*
 * Wraps a commodity list response: a header image URL, an optional phase count and the products.
 * The count and the list both start non-null.
 */
package com.nbheyi.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * commodityList 的返回:标题图、期数、商品列表
 */
public class CommodityList {
	private String imgUrl;
	// 没有期数时为""
	private String phaseCount = "";
	private List<CommodityBean> list_commodity = new ArrayList<CommodityBean>();

	public String getImgUrl() {
		return imgUrl;
	}

	public String getPhaseCount() {
		return phaseCount;
	}

	public List<CommodityBean> getList_commodity() {
		return list_commodity;
	}
}
