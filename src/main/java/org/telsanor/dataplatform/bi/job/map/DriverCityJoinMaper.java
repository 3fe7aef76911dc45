/*
 * Prepares two inputs for a join on keys of the form date||field||field, telling them apart by
 * whether the input split's string form contains "driverdata". Seven-field driverdata lines are
 * rekeyed by their first three fields and carry their last four fields unchanged. Every other line
 * must have nine fields. Each such line yields three records valued "#", keyed by the configured
 * executedate, its first field and channels 0, 1 and 2.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;

public class DriverCityJoinMaper extends Mapper<Object, Text, Text, Text> { 
	private Text outputMapKey=new Text();
	private Text outputMapValue=new Text();
	private String lineStr;
	private String linePath;
	private String executedate;
	private String[] lineArr;	
	private StringBuffer sbkey = new StringBuffer();
	private StringBuffer sbvalue = new StringBuffer();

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
		lineStr=value.toString();
		if(linePath.contains("driverdata")) { //处理driverdata
			// Lines that do not split into exactly seven fields are skipped, and the limit keeps
			// any extra "||" inside the seventh field.
			lineArr=lineStr.split("\\|\\|",7);
			if(lineArr == null || lineArr.length != 7) {
				return;
			}
			sbkey.append(lineArr[0]).append("||").append(lineArr[1]).append("||").append(lineArr[2]);
			sbvalue.append(lineArr[3]).append("||").append(lineArr[4]).append("||").append(lineArr[5]).append("||").append(lineArr[6]);
			outputMapKey.set(sbkey.toString());
			outputMapValue.set(sbvalue.toString());
			context.write(outputMapKey,outputMapValue); 			
			
		} else {
			lineArr=lineStr.split("\\|\\|",9);
			outputMapValue.set("#");
			if(lineArr == null || lineArr.length != 9) {
				return;
			}
			// 为该城市的渠道0、1、2各输出一条标记记录
			sbkey.setLength(0);
			// executedate comes from the job configuration in setup; if it is unset, StringBuffer
			// appends the text "null" into every key built here.
			sbkey.append(executedate).append("||").append(lineArr[0]).append("||").append(0);
			outputMapKey.set(sbkey.toString());
			context.write(outputMapKey,outputMapValue); 	
			
			sbkey.setLength(0);
			sbkey.append(executedate).append("||").append(lineArr[0]).append("||").append(1);
			outputMapKey.set(sbkey.toString());
			context.write(outputMapKey,outputMapValue); 	
			
			sbkey.setLength(0);
			sbkey.append(executedate).append("||").append(lineArr[0]).append("||").append(2);
			outputMapKey.set(sbkey.toString());
			context.write(outputMapKey,outputMapValue); 
			
		}

     }  
		 
}
