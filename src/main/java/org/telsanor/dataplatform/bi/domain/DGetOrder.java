/*
 * Holds one push record of this kind and turns it into a single line of text, with columns joined
 * by "||". The creation time and user come first through inherited getters, then play, cancel,
 * oid, down, token and phone in that fixed order.
 */
package org.telsanor.dataplatform.bi.domain;

public class DGetOrder extends PushDomain{
	int play;
	int cancel;
	int oid;
	int down;
	String token;
	String phone;
	
	/**
	 * Ints that were never set print as 0, and a null token or phone prints as null.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(getCrttime())
		.append("||").append(getUser())
		.append("||").append(getPlay())
		.append("||").append(getCancel())
		.append("||").append(getOid())
		.append("||").append(getDown())
		.append("||").append(getToken())
		.append("||").append(getPhone());
		return sb.toString();
	}
	public int getPlay() {
		return play;
	}
	public void setPlay(int play) {
		this.play = play;
	}
	public int getCancel() {
		return cancel;
	}
	public void setCancel(int cancel) {
		this.cancel = cancel;
	}
	public int getOid() {
		return oid;
	}
	public void setOid(int oid) {
		this.oid = oid;
	}
	public int getDown() {
		return down;
	}
	public void setDown(int down) {
		this.down = down;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	
	
}
