/*
 * Wraps one user record in an outer object whose only field is a nested UserInfo. UserInfo has
 * getters for the id, mobile, names, email and image. Its setters cover only nickname, email,
 * actual name and password.
 */
package com.lorrodor.model;

/**
 * 登录返回的用户信息,也保存在userInfo.txt(密码不写入文件)
 */
public class UserInfoModel {
	private UserInfo userInfo;

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public static class UserInfo {
		private String userId;
		private String mobile;
		private String nickname;
		private String email;
		private String actualName;
		private String userImg;
		/**
		 * transient keeps both Java serialization and Gson from reading or writing this field.
		 */
		private transient String password;

		public String getUserId() {
			return userId;
		}

		public String getMobile() {
			return mobile;
		}

		public String getNickname() {
			return nickname;
		}

		public void setNickname(String nickname) {
			this.nickname = nickname;
		}

		public String getEmail() {
			return email;
		}

		public void setEmail(String email) {
			this.email = email;
		}

		public String getActualName() {
			return actualName;
		}

		public void setActualName(String actualName) {
			this.actualName = actualName;
		}

		public String getUserImg() {
			return userImg;
		}

		public void setPassword(String password) {
			this.password = password;
		}
	}
}
