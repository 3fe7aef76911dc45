package org.telsanor.dataplatform.bi.domain;

/**
 * The json= parameter of an access log line, as fastjson reads it. toString gives the record's
 * parameter field in the key=value&... form of the other parameters, the order id as orderid.
 */
public class AccessParam {
	private String lng;
	private String lat;
	private LastStatus last_status;

	@Override
	public String toString() {
		return "lng=" + lng + "&lat=" + lat + "&orderid=" + last_status.getOid();
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
	public void setLat(String lat) {
		this.lat = lat;
	}
	public LastStatus getLast_status() {
		return last_status;
	}
	public void setLast_status(LastStatus last_status) {
		this.last_status = last_status;
	}

	/**
	 * The last order status the client reports; its oid arrives Base64-encoded twice.
	 */
	public static class LastStatus {
		private String oid;

		public String getOid() {
			return oid;
		}
		public void setOid(String oid) {
			this.oid = oid;
		}
	}
}
