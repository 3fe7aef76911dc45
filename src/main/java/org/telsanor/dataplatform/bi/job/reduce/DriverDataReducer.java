/*
 * Counts, per key, the values whose registration, check and active dates DateUtil.dateCompare
 * accepts for a window ending the day after executedate. It also counts the active dates that pass
 * date2Compare against the window end. setup, which Hadoop runs before any reduce call, reads
 * "executedate" and "timeLength" (default 1) and fixes the window strings. reduce then parses each
 * "reg||check||active" value and writes "key||regCnt||checkCnt||activeCnt||driverActivedNum" as
 * the output key.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注册，认证，活跃司机统计
 * 
 */
public class DriverDataReducer extends Reducer<Text, Text, Text, NullWritable> {
	private Logger log = LoggerFactory.getLogger(DriverDataReducer.class);
	private Text outputReduceKey = new Text();
	private StringBuffer sbkey = new StringBuffer();
	private String lineStr = null;
	private String regdatestr = "";
	private String checkdatestr = "";
	private String activedatestr = "";
	
	private String[] lineArr = null;
	/**
	 * The counters are fields, so reduce zeroes them at the start of every key.
	 */
	int regCnt = 0;
	int checkCnt = 0;
	int activeCnt = 0;
	int driverActivedNum = 0;
	
	int timeLength;
	private String executedateStr;
	private String beforedatestr;
	private String afterdatestr;
	private Date executedate;
	private Date beforedate;
	private Date afterdate;
	private Date regdate;
	private Date checkdate;
	private Date activedate;
	
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
			regCnt = 0;
			checkCnt = 0;
			activeCnt = 0;
			driverActivedNum = 0;
			regdatestr = "";
			checkdatestr = "";
			activedatestr = "";
			Iterator<Text> it = values.iterator();
			sbkey.setLength(0);
			
			while(it.hasNext()){
				lineStr = it.next().toString();
				// Limit 3 leaves any further "||" inside the active date. A value with fewer than
				// three parts makes the indexing below throw.
				lineArr = lineStr.split("\\|\\|", 3);
				regdatestr = lineArr[0];
				checkdatestr = lineArr[1];
				activedatestr = lineArr[2];
				// A date that fails to parse becomes null and is left out of every count instead
				// of failing the task.
				try {
					regdate = DateUtil.stringToDate(regdatestr, DateStyle.YYYY_MM_DD);
				} catch(Exception e) {
					regdate = null;
				}
				try {
					checkdate = DateUtil.stringToDate(checkdatestr, DateStyle.YYYY_MM_DD);
				} catch(Exception e) {
					checkdate = null;
				}
				try {
					activedate = DateUtil.stringToDate(activedatestr, DateStyle.YYYY_MM_DD);
				} catch(Exception e) {
					activedate = null;
				}
				
				// Requires both the parsed date and a non-empty string, since the string is what
				// dateCompare receives.
				if(regdate != null && StringUtils.isNotEmpty(regdatestr) && DateUtil.dateCompare(beforedatestr, afterdatestr, regdatestr)){
					regCnt ++;
				}
				if(checkdate != null && StringUtils.isNotEmpty(checkdatestr) && DateUtil.dateCompare(beforedatestr, afterdatestr, checkdatestr)){
					checkCnt ++;
				}
				if(activedate != null && StringUtils.isNotEmpty(activedatestr) && DateUtil.dateCompare(beforedatestr, afterdatestr, activedatestr)){
					activeCnt ++;
				}
				// Only the window end is checked here, so an active date before the window start
				// can still be counted.
				if(activedate != null && StringUtils.isNotEmpty(activedatestr)){
					if( DateUtil.date2Compare(activedatestr, afterdatestr)) {
						driverActivedNum ++;
					}
				}
			}
			sbkey.setLength(0);
			sbkey.append(key).append("||")
				.append(regCnt).append("||").append(checkCnt).append("||")
				.append(activeCnt).append("||")
				.append(driverActivedNum);
			
            outputReduceKey.set(sbkey.toString());
            context.write(outputReduceKey, NullWritable.get());
	}
	
	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		timeLength = context.getConfiguration().getInt("timeLength", 1);
		executedateStr = context.getConfiguration().get("executedate");
		executedate = DateUtil.stringToDate(executedateStr, DateStyle.YYYY_MM_DD);
		afterdate = DateUtil.addDay(executedate, 1);
		// With the default timeLength 1 and executedate D, afterdate is D+1 and beforedate is D. A
		// timeLength of 7 gives a beforedate of D-6.
		beforedate = DateUtil.addDay(afterdate, -1*timeLength);
		beforedatestr = DateUtil.dateToString(beforedate, DateStyle.YYYY_MM_DD);
		afterdatestr = DateUtil.dateToString(afterdate, DateStyle.YYYY_MM_DD);

		log.info("******executedate=" + DateUtil.dateToString(executedate, DateStyle.YYYY_MM_DD) + "  timeLenth=" + timeLength + "  beforedate=" + beforedatestr + "  afterdate=" + afterdatestr);
		
		super.setup(context);
	}
	
}
