/*
 * Carries one product review, the commodity id and the comment text, filled through setters; no
 * getters are declared here.
 */
package com.nbheyi.bean;

/**
 * 一件商品的评价
 */
public class CommentBean {
	private String commodityId;
	private String comment;

	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
}
