/*
 * Holds one order-strived push record and renders it as one "||"-delimited line: the inherited
 * creation time and user, then oid, show_type, d_info and msg.
 */
package org.telsanor.dataplatform.bi.domain;

public class OrderStrived extends PushDomain{
	String oid;
	int show_type;
	String d_info;
	String msg;
	
	/**
	 * This yields six columns; show_type prints 0 and a null String prints null when unset.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(getCrttime())
		.append("||").append(getUser())
		.append("||").append(getOid())
		.append("||").append(getShow_type())
		.append("||").append(getD_info())
		.append("||").append(getMsg());
		return sb.toString();
	}
	
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public int getShow_type() {
		return show_type;
	}
	public void setShow_type(int show_type) {
		this.show_type = show_type;
	}
	public String getD_info() {
		return d_info;
	}
	public void setD_info(String d_info) {
		this.d_info = d_info;
	}
	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	
	

}
