package com.nbheyi.bean;

/**
 * 接口返回状态 {code, content},只读code
 */
public class Status {
	private String code;

	public String getCode() {
		return code;
	}
}
