/*
 * Holds one incoming-order push record and renders it as one "||"-delimited line of 27 columns.
 * The inherited creation time, user and api come first, then the 24 fields of this class in
 * declaration order. Unlike the other push record types shown, it also writes getApi(). Strings,
 * ints, longs, one float and four doubles are appended with StringBuffer's default text
 * conversions.
 */
package org.telsanor.dataplatform.bi.domain;

public class OrderComing extends PushDomain{
	/**
	 * oid is a String here, while DGetOrder keeps its oid as an int.
	 */
	String oid;
	String key;
	String from;
	String to;
	int type;
	int input;
	long setuptime;
	long createTime;
	/**
	 * distance is printed via Float.toString, so 12.5f becomes 12.5, while values of 10^7 or more
	 * switch to exponent form, such as 1.0E7.
	 */
	float distance;
	int tip;
	int bonus;
	int t_wait;
	int t_wait_max;
	int exp;
	String playtext;
	/**
	 * timestamp, setuptime and createTime are three separate long columns, printed as decimal
	 * digits, and as 0 when unset.
	 */
	long timestamp;
	int voice_size;
	String audio_url;
	int did;
	/**
	 * The coordinates are doubles printed via Double.toString, so 116.4 prints as 116.4 and a
	 * coordinate never set prints as 0.0.
	 */
	double from_lng;
	double from_lat;
	double to_lng;
	double to_lat;
	/**
	 * phone is a long here, unlike the String phone of DGetOrder, so it prints as bare digits with
	 * no leading zeros, and as 0 when unset.
	 */
	long phone;
	
	/**
	 * The 27 appends below produce 26 separators; a consumer splitting on "||" gets exactly 27
	 * columns only if no String field itself contains "||".
	 */
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(getCrttime())
		.append("||").append(getUser())
		.append("||").append(getApi())
		.append("||").append(getOid())
		.append("||").append(getKey())
		.append("||").append(getFrom())
		.append("||").append(getTo())
		.append("||").append(getType())
		.append("||").append(getInput())
		.append("||").append(getSetuptime())
		.append("||").append(getCreateTime())
		.append("||").append(getDistance())
		.append("||").append(getTip())
		.append("||").append(getBonus())
		.append("||").append(getT_wait())
		.append("||").append(getT_wait_max())
		.append("||").append(getExp())
		.append("||").append(getPlaytext())
		.append("||").append(getTimestamp())
		.append("||").append(getVoice_size())
		.append("||").append(getAudio_url())
		.append("||").append(getDid())
		.append("||").append(getFrom_lng())
		.append("||").append(getFrom_lat())
		.append("||").append(getTo_lng())
		.append("||").append(getTo_lat())
		.append("||").append(getPhone());
		return sb.toString();
	}
	public String getOid() {
		return oid;
	}
	public void setOid(String oid) {
		this.oid = oid;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getFrom() {
		return from;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getInput() {
		return input;
	}
	public void setInput(int input) {
		this.input = input;
	}
	public long getSetuptime() {
		return setuptime;
	}
	public void setSetuptime(long setuptime) {
		this.setuptime = setuptime;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public float getDistance() {
		return distance;
	}
	public void setDistance(float distance) {
		this.distance = distance;
	}
	public int getTip() {
		return tip;
	}
	public void setTip(int tip) {
		this.tip = tip;
	}
	public int getBonus() {
		return bonus;
	}
	public void setBonus(int bonus) {
		this.bonus = bonus;
	}
	public int getT_wait() {
		return t_wait;
	}
	public void setT_wait(int t_wait) {
		this.t_wait = t_wait;
	}
	public int getT_wait_max() {
		return t_wait_max;
	}
	public void setT_wait_max(int t_wait_max) {
		this.t_wait_max = t_wait_max;
	}
	public int getExp() {
		return exp;
	}
	public void setExp(int exp) {
		this.exp = exp;
	}
	public String getPlaytext() {
		return playtext;
	}
	public void setPlaytext(String playtext) {
		this.playtext = playtext;
	}
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public int getVoice_size() {
		return voice_size;
	}
	public void setVoice_size(int voice_size) {
		this.voice_size = voice_size;
	}
	public String getAudio_url() {
		return audio_url;
	}
	public void setAudio_url(String audio_url) {
		this.audio_url = audio_url;
	}
	public int getDid() {
		return did;
	}
	public void setDid(int did) {
		this.did = did;
	}
	public double getFrom_lng() {
		return from_lng;
	}
	public void setFrom_lng(double from_lng) {
		this.from_lng = from_lng;
	}
	public double getFrom_lat() {
		return from_lat;
	}
	public void setFrom_lat(double from_lat) {
		this.from_lat = from_lat;
	}
	public double getTo_lng() {
		return to_lng;
	}
	public void setTo_lng(double to_lng) {
		this.to_lng = to_lng;
	}
	public double getTo_lat() {
		return to_lat;
	}
	public void setTo_lat(double to_lat) {
		this.to_lat = to_lat;
	}
	public long getPhone() {
		return phone;
	}
	public void setPhone(long phone) {
		this.phone = phone;
	}

	
	

}
