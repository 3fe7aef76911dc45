/*
 * Holds one broadcast-message push record and renders it as one "||"-delimited line. The inherited
 * creation time and user come first, then the nine fields of this class in declaration order. The
 * fields are package-private and are filled through the setters before toString is called.
 */
package org.telsanor.dataplatform.bi.domain;

public class MsgBroadcast extends PushDomain {
	/**
	 * expire_time and push_time are longs, so they print as plain decimal digits, and as 0 when
	 * never set.
	 */
	long expire_time;
	int pos_type;
	int portal_type;
	String portal_url;
	int show_type;
	String title;
	String voice_url;
	String text;
	long push_time;
	
	/**
	 * The column positions are fixed by this append order, so inserting or reordering a field
	 * shifts every later column for whatever reads these lines; a null String field prints as
	 * null.
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(getCrttime())
		.append("||").append(getUser())
		.append("||").append(getExpire_time())
		.append("||").append(getPos_type())
		.append("||").append(getPortal_type())
		.append("||").append(getPortal_url())
		.append("||").append(getShow_type())
		.append("||").append(getTitle())
		.append("||").append(getVoice_url())
		.append("||").append(getText())
		.append("||").append(getPush_time());
		return sb.toString();
	}
	public long getExpire_time() {
		return expire_time;
	}
	public void setExpire_time(long expire_time) {
		this.expire_time = expire_time;
	}
	public int getPos_type() {
		return pos_type;
	}
	public void setPos_type(int pos_type) {
		this.pos_type = pos_type;
	}
	public int getPortal_type() {
		return portal_type;
	}
	public void setPortal_type(int portal_type) {
		this.portal_type = portal_type;
	}
	public String getPortal_url() {
		return portal_url;
	}
	public void setPortal_url(String portal_url) {
		this.portal_url = portal_url;
	}
	public int getShow_type() {
		return show_type;
	}
	public void setShow_type(int show_type) {
		this.show_type = show_type;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getVoice_url() {
		return voice_url;
	}
	public void setVoice_url(String voice_url) {
		this.voice_url = voice_url;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public long getPush_time() {
		return push_time;
	}
	public void setPush_time(long push_time) {
		this.push_time = push_time;
	}
	

}
