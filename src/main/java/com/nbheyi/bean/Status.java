/*
 * Holds just the status code string of a response; there is no setter here.
 */
package com.nbheyi.bean;

/**
 * 接口返回状态,只取其中的code
 */
public class Status {
	private String code;

	public String getCode() {
		return code;
	}
}
