/*
 * Map stage that keys each usable driver row by a date taken from its input path and by area. A
 * row counts only with at least 48 fields and non-empty fields 45 to 47. It then emits count 1
 * under date||area and again under date||10000, the all-area total. The key buffers and Text
 * objects are instance fields reused across map calls.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.telsanor.dataplatform.bi.common.Constant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveDriverByDayMaper extends Mapper<Object,Text,Text,LongWritable>{
	private Logger log = LoggerFactory.getLogger(ActiveDriverByDayMaper.class);
	
	private Text outputMapKey = new Text();
	
	private LongWritable outputMapValue = new LongWritable(1);
	
	private String lineStr;
	
	private String linePath;
	
	private String executedate;
	
	private String area;
	
	private String regdate;
	
	private String checkdate;
	
	private String activedate;
	
	private String[] lineArr;
	
	private String[] arr;
	
	private StringBuffer sbkey = new StringBuffer();

	private StringBuffer sbvalue = new StringBuffer();
	
	StringBuffer sb = new StringBuffer();
	
	private Counter counter;
	int cnt = 0;
	
	@Override
	protected void map(Object key, Text value, Mapper.Context context) throws IOException, InterruptedException {
		// The date comes from the split's path, not from the row, so every row of one split shares
		// it; a split whose path has too few parts emits nothing.
		linePath = context.getInputSplit().toString();
		sbkey.setLength(0);
		executedate = getDate(linePath);
		if(null == executedate) {
			return;
		}
		
		lineStr = value.toString();
		// Limit 54 keeps trailing empty fields. A line with fewer than 48 fields is skipped.
		lineArr = lineStr.split(Constant.JAVA_SPLIT_CHARTER,54);
		if (lineArr.length < 48) {
			return;
		}
		
		// [45] 司机注册时间
		// [46] 资质审核时间
		// [47] 司机激活时间
		
		area = lineArr[24];
		regdate = lineArr[45];
		checkdate = lineArr[46];
		activedate = lineArr[47];
		
		if(!(StringUtils.isNotEmpty(regdate) && StringUtils.isNotEmpty(checkdate) && StringUtils.isNotEmpty(activedate))){
			return ;
		}
		
		// sbkey was cleared at the start of map, so it holds only this key, e.g. "2016-05-03||A"
		// for area field "A".
		sbkey.append(executedate).append(Constant.SPLIT_CHARTER).append(area);
		
		// outputMapKey
		outputMapKey.set(sbkey.toString());
		// context.write serializes the key immediately, so reusing outputMapKey for the total
		// below does not alter this record.
		context.write(outputMapKey, outputMapValue);
		
		// total over all areas
		sbkey.setLength(0);
		sbkey.append(executedate).append(Constant.SPLIT_CHARTER).append(10000);
		// outputMapKey
		outputMapKey.set(sbkey.toString());
		context.write(outputMapKey, outputMapValue);
	}
	
	// builds "yyyy-MM-dd" from the three directory names before the file name
	private String getDate(String path) {
		arr = StringUtils.split(path,"/");
		sb.setLength(0);
		if(arr != null && arr.length > 5) {
			sb.append(arr[arr.length - 4]).append("-").append(arr[arr.length - 3]).append("-").append(arr[arr.length - 2]);
		}else {
			return null;
		}
		return sb.toString();
	}
	
}
