package com.nbheyi.bean;

/**
 * 接口返回状态 {code, content}
 */
public class Status {
	private String code;
	private String content;

	public String getCode() {
		return code;
	}
}
