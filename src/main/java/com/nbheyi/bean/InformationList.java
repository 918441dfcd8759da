/*
 * Holds a list of messages, each with an id, title, subtitle and date kept as strings. The list
 * starts empty and has no setter, so callers only read it.
 */
package com.nbheyi.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息列表
 */
public class InformationList {
	private List<Info> list_info = new ArrayList<Info>();

	public List<Info> getList_info() {
		return list_info;
	}

	public static class Info {
		private String infoId;
		private String title;
		private String subTitle;
		private String date;

		public String getInfoId() {
			return infoId;
		}

		public String getTitle() {
			return title;
		}

		public String getSubTitle() {
			return subTitle;
		}

		public String getDate() {
			return date;
		}
	}
}
