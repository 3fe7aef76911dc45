package org.telsanor.dataplatform.bi.common;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constant {
	private static Logger log = LoggerFactory.getLogger(Constant.class);
	
	public static final String SPLIT_CHARTER = "||";
	/**
	 * Regex form of SPLIT_CHARTER for String.split; an unescaped "||" matches the empty string and
	 * would split between every character.
	 */
	public static final String JAVA_SPLIT_CHARTER = "\\|\\|";
	
	public static final String NONESTR = "";
	
	public static final String CITY = "city";
	
	public static final int USERINFOLENGTH = 22;
	public static final String ZERO = "0";
	
	public static final String ZERO6 = "0.000000";
	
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
	
	
	public static List<String> getPathStrlist() {
		return pathStrlist;
	}

	public static void setPathStrlist(List<String> pathStrlist) {
		Constant.pathStrlist = pathStrlist;
	}

	/**
	 * Shared, mutable static list; the setter replaces the reference rather than copying the
	 * contents.
	 */
	public static List<String> pathStrlist = new ArrayList<String>();

	/**
	 * Treats null, "" and the literal "0" as empty; "0.000000" or " " are not empty.
	 */
	public static boolean isEmpty(String str){
		if(StringUtils.isEmpty(str) || StringUtils.equals(str, ZERO)){
			return true;
		}
		return false;
	}
	
	public static String getUUID() {
        // 32 hex characters: a random UUID with its four hyphens removed.
        return StringUtils.remove(UUID.randomUUID().toString(), '-');
    }
}
