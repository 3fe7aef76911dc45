/*
 * Selects driver records over a seven-day window and emits each kept record keyed by its driver id
 * field. setup derives the window once per task from the "executedate" configuration value. map
 * splits each line into 26 "||" fields and keeps the record only when DateUtil.dateCompare2
 * accepts its begin and end dates against that window. The emitted value carries executedate and
 * the window end in place of beginDate and endDate, with statid moved to the last position. The
 * column holders are instance fields shared across map calls and cleared by initData for each
 * record.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;
import java.util.Date;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 按周筛选司机拉链数据，以司机id为key输出
 * 
 */
public class DriverZipperWeekMaper extends
		Mapper<Object, Text, Text, Text> {
	
	private Logger log = LoggerFactory.getLogger(DriverZipperWeekMaper.class);
	/**
	 * The output key and value objects and their builders are reused for every emitted record
	 * rather than created per line.
	 */
	private Text outputMapKey = new Text();
	private Text outputMapValue = new Text();
	private StringBuffer sbkey = new StringBuffer();
	private StringBuffer sbvalue = new StringBuffer();
	
	private String lineStr;
	/**
	 * Raw "executedate" configuration string, copied unchanged into the first field of each output
	 * value.
	 */
	private String executedate;
	
	//实体变量
	private String[] lineArr;
	/**
	 * Per-record column holders, assigned by map from input positions 0 to 25.
	 */
	private String statid;
	private String beginDate;
	private String endDate;
	private String channel;
	private String area;
	private String did;
	private String status;
	private String reportTime;
	private String regDate;
	private String checkDate;
	private String activeDate;
	private String onlineMins;
	private String broadcastOrderCnt;
	private String striveOrderCnt;
	private String answerOrderCnt;
	private String aboardOrderCnt;
	private String complaintCnt;
	private String forbidCnt;
	private String totalStriveOrderCnt;
	private String totalAnswerOrderCnt;
	private String totalAboardOrderCnt;
	private String totalOnlineMins;
	private String totalBroadcastOrderCnt;
	private String totalComplaintCnt;
	private String totalForbidCnt;
	private String source;
	
	//统计用
	private Date weekBeginDate;
	private Date weekEndDate;
	private Date tempBeginDate;
	private String weekBeginDateStr;
	private String weekEndDateStr;
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		executedate = context.getConfiguration().get("executedate");
		weekEndDate = DateUtil.stringToDate(executedate, DateStyle.YYYY_MM_DD);
		// For an executedate D the window end becomes D+1.
		weekEndDate = DateUtil.addDay(weekEndDate, 1);
		// Counted back from the end: D+1-7 = D-6, so the window runs seven day steps from D-6 up
		// to D+1.
		weekBeginDate = DateUtil.addDay(weekEndDate, -7);
		weekBeginDateStr = DateUtil.dateToString(weekBeginDate, DateStyle.YYYY_MM_DD);
		weekEndDateStr = DateUtil.dateToString(weekEndDate, DateStyle.YYYY_MM_DD);
		log.info("**********weekBeginDateStr=" + weekBeginDateStr + " weekEndDateStr=" + weekEndDateStr);
	}

	@Override
	protected void map(Object offset, Text lineText, Context context)
			throws IOException, InterruptedException {
		lineStr = lineText.toString();
		// Limit 26 keeps trailing empty fields and leaves any further "||" inside source. A line
		// with fewer than 26 fields is skipped.
		lineArr = lineStr.split("\\|\\|", 26);
		if (lineArr.length < 26) {
			return;
		}
		initData();
		// Input order is statid, beginDate, endDate, channel, area, did, status, reportTime, seven
		// running totals (8 to 14), seven per-period counts (15 to 21), then regDate, checkDate,
		// activeDate and source.
		statid = lineArr[0];
		beginDate = lineArr[1];
		endDate = lineArr[2];
		channel = lineArr[3];
		area = lineArr[4];
		did = lineArr[5];
		status = lineArr[6];
		reportTime = lineArr[7];
		totalOnlineMins = lineArr[8];
		totalBroadcastOrderCnt = lineArr[9];
		totalStriveOrderCnt = lineArr[10];
		totalAnswerOrderCnt = lineArr[11];
		totalAboardOrderCnt = lineArr[12];
		totalComplaintCnt = lineArr[13];
		totalForbidCnt = lineArr[14];
		onlineMins = lineArr[15];
		broadcastOrderCnt =lineArr[16];
		striveOrderCnt = lineArr[17];
		answerOrderCnt = lineArr[18];
		aboardOrderCnt = lineArr[19];
		complaintCnt = lineArr[20];
		forbidCnt = lineArr[21];
		regDate = lineArr[22];
		checkDate = lineArr[23];
		activeDate = lineArr[24];
		source = lineArr[25];
		
		// Records for which dateCompare2 returns false are dropped silently, with no counter or
		// log entry.
		if(DateUtil.dateCompare2(weekBeginDateStr, weekEndDateStr, beginDate, endDate)){
			// The builders are shared fields, so they must be emptied here or the previous
			// record's text would stay in front.
			sbkey.setLength(0);
			sbvalue.setLength(0);
			sbkey.append(did);
			// The output keeps 25 fields: executedate, window end, channel, area, status,
			// reportTime, seven totals, seven per-period counts, regDate, checkDate, activeDate,
			// source, statid. beginDate, endDate and did are left out.
			sbvalue.append(executedate).append("||")
			.append(weekEndDateStr).append("||")
			.append(channel).append("||")
			.append(area).append("||")
			.append(status).append("||")
			.append(reportTime).append("||")
			.append(totalOnlineMins).append("||")
			.append(totalBroadcastOrderCnt).append("||")
			.append(totalStriveOrderCnt).append("||")
			.append(totalAnswerOrderCnt).append("||")
			.append(totalAboardOrderCnt).append("||")
			.append(totalComplaintCnt).append("||")
			.append(totalForbidCnt).append("||")
			.append(onlineMins).append("||")
			.append(broadcastOrderCnt).append("||")
			.append(striveOrderCnt).append("||")
			.append(answerOrderCnt).append("||")
			.append(aboardOrderCnt).append("||")
			.append(complaintCnt).append("||")
			.append(forbidCnt).append("||")
			.append(regDate).append("||")
			.append(checkDate).append("||")
			.append(activeDate).append("||")
			.append(source).append("||")
			.append(statid);
			
			outputMapKey.set(sbkey.toString());
			outputMapValue.set(sbvalue.toString());
			context.write(outputMapKey, outputMapValue);
		}
		
	}
	
	/**
	 * Resets every column holder to an empty string before map assigns the new record's values.
	 */
	private void initData() {
		statid = "";
		beginDate = "";
		endDate = "";
		channel = "";
		area = "";
		did = "";
		status = "";
		reportTime = "";
		totalOnlineMins = "";
		totalBroadcastOrderCnt = "";
		totalStriveOrderCnt = "";
		totalAnswerOrderCnt = "";
		totalAboardOrderCnt = "";
		totalComplaintCnt = "";
		totalForbidCnt = "";
		onlineMins = "";
		broadcastOrderCnt = "";
		striveOrderCnt = "";
		answerOrderCnt = "";
		aboardOrderCnt = "";
		complaintCnt = "";
		forbidCnt = "";
		regDate = "";
		checkDate = "";
		activeDate = "";
		source = "";
	}
	
}
