package org.telsanor.dataplatform.bi.domain;

/**
 * Fields shared by every push message: the log time, the user and the message's api.
 */
public class PushDomain {
	String crttime;
	String user;
	String api;

	public String getCrttime() {
		return crttime;
	}
	public void setCrttime(String crttime) {
		this.crttime = crttime;
	}
	public String getUser() {
		return user;
	}
	public void setUser(String user) {
		this.user = user;
	}
	public String getApi() {
		return api;
	}
	public void setApi(String api) {
		this.api = api;
	}
}
