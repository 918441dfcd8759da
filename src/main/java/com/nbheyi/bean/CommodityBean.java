/*
 * All values, including price, quantity and shipping costs, are kept as strings, so callers must
 * parse them before any arithmetic. Title and description5 can only be read, while the other six
 * fields also have setters.
 */
package com.nbheyi.bean;

/**
 * 商品(列表行、购物车行、下单商品)
 */
public class CommodityBean {
	private String commodityId;
	private String imgUrl;
	private String title;
	private String name;
	/**
	 * Price as text; no parsing or format check happens here.
	 */
	private String price;
	private String description5;
	/**
	 * Quantity as text, also settable by callers.
	 */
	private String quantity;
	private String shippingCosts;

	public String getCommodityId() {
		return commodityId;
	}

	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getDescription5() {
		return description5;
	}

	public String getQuantity() {
		return quantity;
	}

	public void setQuantity(String quantity) {
		this.quantity = quantity;
	}

	public String getShippingCosts() {
		return shippingCosts;
	}

	public void setShippingCosts(String shippingCosts) {
		this.shippingCosts = shippingCosts;
	}
}
