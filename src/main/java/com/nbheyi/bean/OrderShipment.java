/*
 * Holds shipment tracking for an order: an image URL and a Shipment with the fields state, com and
 * nu, plus a list of timed context entries.
 */
package com.nbheyi.bean;

import java.util.List;

/**
 * 物流信息
 */
public class OrderShipment {
	private String imgUrl;
	private Shipment shipment;

	public String getImgUrl() {
		return imgUrl;
	}

	public Shipment getShipment() {
		return shipment;
	}

	public static class Shipment {
		private String state;
		private String com;
		private String nu;
		// 没有物流记录时为null
		private List<ShipmentData> data;

		public String getState() {
			return state;
		}

		public String getCom() {
			return com;
		}

		public String getNu() {
			return nu;
		}

		/**
		 * Returns the list as stored, so callers must check for null before iterating.
		 */
		public List<ShipmentData> getData() {
			return data;
		}
	}

	/**
	 * One tracking entry: its context text and its time string.
	 */
	public static class ShipmentData {
		private String context;
		private String time;

		public String getContext() {
			return context;
		}

		public String getTime() {
			return time;
		}
	}
}
