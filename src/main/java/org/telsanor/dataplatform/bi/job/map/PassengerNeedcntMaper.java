/*
 * Turns each ||-separated order line into a key of area and passenger id and a value of creation
 * time, latitude, longitude, status, driver id and order id, so one reduce call receives one
 * passenger's orders in one area.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class PassengerNeedcntMaper extends Mapper<Object, Text, Text, Text>{
	String lineStr = null;
	String[] lineArr = null;
	String pid,area,createtime,lat,lng,status,driverid,orderid; 

	private Text outputMapKey = new Text();
	private Text outputMapValue = new Text();
	
	private StringBuffer sbkey = new StringBuffer();
	private StringBuffer sbvalue = new StringBuffer();
	
	@Override
	protected void map(Object key, Text value, Context context)	throws IOException, InterruptedException {
		lineStr = value.toString();
		
		// The limit of 38 keeps trailing empty fields; a line with fewer than 33 fields throws on
		// the index reads below.
		lineArr = lineStr.split("\\|\\|", 38);
		init();//初始化逻辑变量
		
		if( lineArr != null ) {
			orderid = lineArr[0];
			pid = lineArr[1];
			driverid = lineArr[3];
			area = lineArr[32];
			createtime = lineArr[18];
			lat = lineArr[7];
			lng = lineArr[6];
			status = lineArr[4];
			
			// The value order must match the indices the reducer reads: time 0, lat 1, lng 2,
			// status 3, driver 4, order 5.
			sbkey.append(area).append("||").append(pid);
			sbvalue.append(createtime).append("||")
				   .append(lat).append("||")
				   .append(lng).append("||")
				   .append(status).append("||")
				   .append(driverid).append("||")
				   .append(orderid);
			outputMapKey.set(sbkey.toString());
			outputMapValue.set(sbvalue.toString());
			context.write(outputMapKey, outputMapValue);
		}
	}
	
	/**
	 * The buffers and fields are reused across calls, so they are cleared before each line.
	 */
	private void init(){
		sbkey.setLength(0);
		sbvalue.setLength(0);
		orderid = "";
		pid = "";
		area = "";
		createtime = "";
		lat = "";
		lng = "";
		status = "";
		driverid = "";
	}
}
