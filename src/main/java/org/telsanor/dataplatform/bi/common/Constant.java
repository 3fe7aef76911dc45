/*
 * Shared constants and small stateless string helpers for the BI jobs. They cover field
 * separators, Hadoop queue keys, map keys for device records, and converters for dates, channel
 * codes and IDs; pathStrlist is the one piece of static mutable state.
 */
package org.telsanor.dataplatform.bi.common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constant {
	
	private static Logger log = LoggerFactory.getLogger(Constant.class);
	
	/**
	 * Literal separator used when joining fields; JAVA_SPLIT_CHARTER is the same two pipes escaped
	 * for regex-based String.split.
	 */
	public static final String SPLIT_CHARTER = "||";
	
	public static final String JAVA_SPLIT_CHARTER = "\\|\\|";
	
	public static final String NONESTR = "";
			
	public static final String CITY = "city";
	
	public static final int USERINFOLENGTH = 22;
	
	public static final String PATHSPLIT = ",";
	
	public static final String JOBQUEUE = "mapred.job.queue.name";
	
	public static final String QUEUE = "mapred.queue.name";
	
	public static final String IOSDIUSTR = "52270117dbadbea6b8679cc9ecd7684a";
	
	public static final String MAP_KEY_MANUFACTURE = "manufacture";
	
	public static final String MAP_KEY_MODEL = "model";
	
	public static final String MAP_KEY_DEVICE = "device";
	
	public static final String MAP_KEY_WIDTH = "width";
	
	public static final String MAP_KEY_HEIGHT = "height";
	
	public static final String MAP_KEY_SDKVERSION = "sdkversion";
	
	public static final String MAP_KEY_PRODUCTID = "productid";
	
	public static final String MAP_KEY_CHANNELID = "channelid";
	
	public static final String MAP_KEY_CRTTIME = "crttime";
	
	public static final String MAP_KEY_DIU = "diu";
	
	public static final String MAP_KEY_DIU2 = "diu2";
	
	public static final String MAP_KEY_DIU3 = "diu3";
	
	public static final String MAP_KEY_CRTTIME_TEMP = "crttime_temp";
	
	public static final String MAP_KEY_CITY = "result_city";
	
	public static final String MAP_KEY_X = "result_x";
	
	public static final String MAP_KEY_Y = "result_y";
	
	public static final String ZERO = "0";
	
	public static final String ZERO6 = "0.000000";

	/**
	 * Public and static, so the getter hands out the live list and the setter swaps the reference
	 * for every caller in the JVM.
	 */
	public static List<String> pathStrlist = new ArrayList<String>();

	public static List<String> getPathStrlist() {
		return pathStrlist;
	}

	public static void setPathStrlist(List<String> pathStrlist) {
		Constant.pathStrlist = pathStrlist;
	}
	
	/**
	 * Treats null, "" and the string "0" alike as empty, so a zero ID or count is handled as
	 * missing.
	 */
	public static boolean isEmpty(String value){
		if(StringUtils.isEmpty(value) || StringUtils.equals(value, ZERO)){
			return true;
		}else {
			return false;
		}
	}

	/**
	 * 生成UUID，并去掉其中的'-',其长度为32个字符
	 * 
	 * @return
	 */
	public static String getUUID() {
		UUID uuid = UUID.randomUUID();
		String str = uuid.toString();
		return StringUtils.remove(str, '-');
	}
	
	
	/**
	 * Reformats a 14-character compact timestamp, e.g. "20160503123045" becomes "2016-05-03
	 * 12:30:45"; null or any other length gives "". Characters are not checked to be digits.
	 */
	public static String dateTransformAll(String dateStr){
		if(dateStr != null && dateStr.length() == 14){
			StringBuffer sb = new StringBuffer();			
			sb.append(dateStr.substring(0, 4)).append("-").append(dateStr.substring(4, 6)).append("-").
				append(dateStr.substring(6,8)).append(" ").append(dateStr.substring(8,10)).append(":").append(dateStr.substring(10, 12))
					.append(":").append(dateStr.substring(12, 14));
			
			return sb.toString();
		}else{
			return NONESTR;
		}
	}
	
	/**
	 * Gives "1" only for numeric codes 202 through 204 and "2" for everything else, e.g. "203"
	 * gives "1" and "201", "", "abc" or "-5" give "2". A digit string too large for int makes
	 * parseInt throw NumberFormatException.
	 */
	public static String parseChannel(String channel){
		if(StringUtils.isEmpty(channel)){
			return "2";
		}else{
			if(StringUtils.isNumeric(channel)){
				if(Integer.parseInt(channel) < 202 || Integer.parseInt(channel) > 204){
					return "2";
				} else { // 202 <= channel <= 204
					return "1";
				}
			}else{
				return "2";
			}
		}
	}
	
	/**
	 * Keeps the first eight characters of a 14-character timestamp, e.g. "20160503123045" gives
	 * "20160503"; other lengths give "".
	 */
	public static String dateTransform(String dateStr){
		if(dateStr != null && dateStr.length() == 14){		
			return dateStr.substring(0, 8);
		}else{
			return NONESTR;
		}
	}
	
}
