/*
 * Holds one article response: a Status carrying the call's result code and a nested article with
 * its title, time added and content. The fields are only read here; nothing in this class sets
 * them.
 */
package com.nbheyi.bean;

/**
 * 营养知识文章详情
 */
public class ArticleNutritionalDeatil {
	private Status status;
	private ArticleNutritional articleNutritional;

	public Status getStatus() {
		return status;
	}

	public ArticleNutritional getArticleNutritional() {
		return articleNutritional;
	}

	public static class ArticleNutritional {
		private String title;
		private String addTime;
		private String content;

		public String getTitle() {
			return title;
		}

		public String getAddTime() {
			return addTime;
		}

		public String getContent() {
			return content;
		}
	}
}
