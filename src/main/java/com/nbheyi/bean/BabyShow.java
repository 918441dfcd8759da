/*
 * Holds one baby show event, with its title, time added and introduction, together with the
 * entered babies, each carrying an id, vote state, image URL, code, name and vote count as
 * strings.
 */
package com.nbheyi.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 婴标秀活动及参赛宝宝
 */
public class BabyShow {
	private String babyShowId;
	private String title;
	private String addTime;
	private String introductions;
	/**
	 * Starts as an empty list so callers can iterate it even when nothing fills it; there is no
	 * setter.
	 */
	private List<BabyInfo> list_babyInfo = new ArrayList<BabyInfo>();

	public String getTitle() {
		return title;
	}

	public String getAddTime() {
		return addTime;
	}

	public String getIntroductions() {
		return introductions;
	}

	public List<BabyInfo> getList_babyInfo() {
		return list_babyInfo;
	}

	public static class BabyInfo {
		private String babyId;
		// "可投票" / "已投票"
		private String canVote;
		private String imgUrl;
		private String code;
		private String name;
		/**
		 * The vote count is kept as text, not as a number.
		 */
		private String votes;

		public String getBabyId() {
			return babyId;
		}

		public String getCanVote() {
			return canVote;
		}

		public String getImgUrl() {
			return imgUrl;
		}

		public String getCode() {
			return code;
		}

		public String getName() {
			return name;
		}

		public String getVotes() {
			return votes;
		}
	}
}
