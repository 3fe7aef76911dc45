/*
 * Holds one passenger order's creation time, position, status, driver id and order id. compareTo
 * ranks orders by createtime alone, so sorting a list of them puts them in creation order, oldest
 * first.
 */
package org.telsanor.dataplatform.bi.domain;

/**
 * One passenger order as PassengerNeedcntReducer tracks it; ordered by creation time.
 */
public class NeedDomain implements Comparable<NeedDomain> {
	private long createtime;
	private String lat;
	private String lng;
	private String status;
	private String driverid;
	private int orderid;

	@Override
	public int compareTo(NeedDomain other) {
		// Long.compare yields the sign with no subtraction that could overflow; two orders with
		// the same time compare equal whatever else differs.
		return Long.compare(createtime, other.createtime);
	}

	public long getCreatetime() {
		return createtime;
	}
	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	public String getLat() {
		return lat;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public String getLng() {
		return lng;
	}
	public void setLng(String lng) {
		this.lng = lng;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getDriverid() {
		return driverid;
	}
	public void setDriverid(String driverid) {
		this.driverid = driverid;
	}
	public void setOrderid(int orderid) {
		this.orderid = orderid;
	}
}
