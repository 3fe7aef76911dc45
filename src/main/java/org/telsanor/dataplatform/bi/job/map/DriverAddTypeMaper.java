/*
 * Maps two kinds of "||"-delimited lines to a key built from their first three fields. It picks
 * the parse by whether the input split's string form contains "join". Lines from such splits need
 * exactly seven fields, and their last four go out behind a leading "#". Other lines need exactly
 * 45 fields, and fields 3 to 44 go out rejoined with "||". Lines with any other field count are
 * dropped, and each written line bumps a counter for its kind.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverAddTypeMaper extends Mapper<Object, Text, Text, Text> { 
	private Logger log = LoggerFactory.getLogger(DriverAddTypeMaper.class);
	private Text outputMapKey=new Text();
	private Text outputMapValue=new Text();
	private String lineStr;
	private String linePath;
	private String executedate;
	private String[] lineArr;	
	/**
	 * These buffers are shared by every map call, so each call clears them before appending.
	 */
	private StringBuffer sbkey = new StringBuffer();
	private StringBuffer sbvalue = new StringBuffer();
	private Counter counter;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		executedate = context.getConfiguration().get("executedate");
		super.setup(context);
	}
	
	@Override
	protected void map(Object key, Text value,Context context)throws IOException, InterruptedException {
		sbkey.setLength(0);
		sbvalue.setLength(0);
		linePath = context.getInputSplit().toString();
		if(linePath.contains("join")) { //处理合并后的连接表
			lineStr = StringUtils.trimToEmpty(value.toString());
			// The limit of 7 keeps any further "||" inside the last field. For example,
			// "a||b||c||d||e||f||g" yields key "a||b||c" and value "#d||e||f||g".
			lineArr = lineStr.split("\\|\\|",7);
			if(lineArr == null || lineArr.length != 7) {
				return;
			}
			counter = context.getCounter("map", "driverdatacitycount");
			counter.increment(1);
			sbkey.append(lineArr[0]).append("||").append(lineArr[1]).append("||").append(lineArr[2]);
			sbvalue.append("#").append(lineArr[3]).append("||").append(lineArr[4]).append("||").append(lineArr[5]).append("||").append(lineArr[6]);
			outputMapKey.set(sbkey.toString());
			outputMapValue.set(sbvalue.toString());
			context.write(outputMapKey,outputMapValue); 
		} else {  //正常处理
			lineStr=value.toString();
			lineArr=lineStr.split("\\|\\|",45);
			if(lineArr == null || lineArr.length != 45) {
				return;
			}
			counter = context.getCounter("map", "drivercount");
			counter.increment(1);
			sbkey.append(lineArr[0]).append("||").append(lineArr[1]).append("||").append(lineArr[2]);
			// The loop stops one short so the last field goes in without a trailing separator: 42
			// fields give 41 separators.
			for (int i = 3; i < lineArr.length-1; i++) {
				sbvalue.append(lineArr[i]).append("||");
			}
			sbvalue.append(lineArr[lineArr.length-1]);
			outputMapKey.set(sbkey.toString());
			outputMapValue.set(sbvalue.toString());
			context.write(outputMapKey,outputMapValue); 
		}

     }  
		 
}
