package com.nbheyi.bean;

/**
 * One carousel picture: the image URL that CycleAdView loads.
 */
public class ADInfo {
	private String url;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
