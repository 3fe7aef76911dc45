/*
 * Turns each 54-field "||"-delimited driver line into one value holding its registration, check
 * and activation dates (fields 45 to 47), and writes that value under four keys. Each key pairs
 * either the line's area (field 24) or the fixed area 10000 with either its parsed channel (field
 * 23) or channel 0. All keys start with the configured executedate, so one record counts toward
 * its own area and channel and toward each rollup.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.telsanor.dataplatform.bi.common.Constant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverDataMaper extends Mapper<Object, Text, Text, Text> {
	private Logger log = LoggerFactory.getLogger(DriverDataMaper.class);
	private Text outputMapKey = new Text();
	private Text outputMapValue = new Text();
	private StringBuffer sbkey = new StringBuffer();
	private StringBuffer sbvalue = new StringBuffer();

	private String lineStr = null;
	private String regdate = "";
	private String checkdate = "";
	private String activedate = "";
	private String area = "";
	private String channel = "";
	private String[] lineArr = null;
	int regCnt = 0;
	int checkCnt = 0;
	int activeCnt = 0;
	int driverActivedNum = 0;
	int timeLength;
	private Map<String, Boolean> cityMap = new HashMap<String, Boolean>();
	private String executedate;

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		timeLength = context.getConfiguration().getInt("timeLength", 1);
		executedate = context.getConfiguration().get("executedate");
		log.info("******executedate=" + executedate + "  timeLenth=" + timeLength);
		super.setup(context);
	}

	@Override
	protected void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		lineStr = null;
		lineArr = null;
		lineStr = value.toString();
		// A limit of 54 with an exact length check drops shorter lines, while any extra "||" stays
		// inside the last field.
		lineArr = lineStr.split("\\|\\|", 54);
		sbkey.setLength(0);
		sbvalue.setLength(0);
		if (lineArr == null || lineArr.length != 54) {  //行内容不为数量正确，忽略
			return;
		}
		//channel平台  
		channel = Constant.parseChannel(lineArr[23]);
		area = lineArr[24];
		regdate = lineArr[45];
		checkdate = lineArr[46];
		activedate = lineArr[47];
		
		//地域渠道
		sbkey.append(executedate).append("||").append(area).append("||").append(channel);
		// All four writes share this value and only the key changes, so outputMapValue is set
		// once.
		sbvalue.append(regdate).append("||").append(checkdate).append("||").append(activedate);
		outputMapKey.set(sbkey.toString());
		outputMapValue.set(sbvalue.toString());
		context.write(outputMapKey, outputMapValue); //地域渠道
		
		//地域全部
		sbkey.setLength(0);
		sbkey.append(executedate).append("||").append(area).append("||").append(0);
		outputMapKey.set(sbkey.toString());
		context.write(outputMapKey, outputMapValue); 
		
		//全国渠道
		sbkey.setLength(0);
		sbkey.append(executedate).append("||").append(10000).append("||").append(channel);
		outputMapKey.set(sbkey.toString());
		context.write(outputMapKey, outputMapValue); 
		
		//全国全部
		sbkey.setLength(0);
		// Example: area X, channel 2 and executedate D give keys D||X||2, D||X||0, D||10000||2 and
		// D||10000||0.
		sbkey.append(executedate).append("||").append(10000).append("||").append(0);
		outputMapKey.set(sbkey.toString());
		context.write(outputMapKey, outputMapValue); 

	}
}
