/*
 * Reduces each key's group of "||"-delimited records into one "||"-delimited output line written
 * with a null key. Across the group, fields 6–12 are folded by maximum and fields 13–19 are
 * summed, while the text fields are overwritten by each record, so the last record read supplies
 * the descriptive columns. Some records qualify: their per-record strive, answer or aboard count
 * is positive and equals the matching field 8–10 value. For those, DateUtil.daysBetween of the
 * month-end and registration dates is added to one of three day totals, and a total is written as
 * "_" when no record added to it. All working values are instance fields that initData clears at
 * the start of each reduce call.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverZipperMonthReducer extends Reducer<Text, Text, NullWritable, Text> {
	private Logger log = LoggerFactory.getLogger(DriverZipperMonthReducer.class);
	private Text outputReducerValue = new Text();
	/**
	 * Reused for every key and emptied with setLength(0) before the loop, so each output line
	 * starts blank.
	 */
	private StringBuffer sbvalue = new StringBuffer();
	private String lineStr;
	private String regDate="";
	private String checkDate="";
	private String activeDate="";
	private String source="";
	private String reportTime = "";
	private String statid = "";
	private String executedate = "";
	private String monthEndDateStr="";
	private String channel = "";
	private String area = "";
	private String status = "";

	private String lineArr[];
	/**
	 * Running maximum of fields 6–12 across the current key's records.
	 */
	private int totalStriveOrderCnt = 0;
	private int totalAnswerOrderCnt = 0;
	private int totalAboardOrderCnt = 0;
	private int totalOnlineMins = 0;
	private int totalBroadcastOrderCnt = 0;
	private int totalComplaintCnt = 0;
	private int totalForbidCnt = 0;
	
	/**
	 * Running sums of fields 13–19 across the current key's records.
	 */
	private int onlineMins = 0;
	private int broadcastOrderCnt = 0;
	private int striveOrderCnt = 0;
	private int answerOrderCnt = 0;
	private int aboardOrderCnt = 0;
	private int complaintCnt = 0;
	private int forbidCnt = 0;
	/**
	 * Values parsed from the current record only, overwritten on each iteration.
	 */
	private int temptotalStriveOrderCnt = 0;
	private int temptotalAnswerOrderCnt = 0;
	private int temptotalAboardOrderCnt = 0;
	private int temptotalOnlineMins = 0;
	private int temptotalBroadcastOrderCnt = 0;
	private int temptotalComplaintCnt = 0;
	private int temptotalForbidCnt = 0;
	private int temponlineMins = 0;
	private int tempbroadcastOrderCnt = 0;
	private int tempstriveOrderCnt = 0;
	private int tempanswerOrderCnt = 0;
	private int tempaboardOrderCnt = 0;
	private int tempcomplaintCnt = 0;
	private int tempforbidCnt = 0;

	/**
	 * Records seen for the current key; used as the divisor of the average online minutes in the
	 * output.
	 */
	int recordCnt = 0;
	/**
	 * Day sums from qualifying records; each flag shows whether any record actually added to its
	 * sum, so a real total of 0 is told apart from no qualifying record.
	 */
	int strivecostday = 0;
	int answercostday = 0;
	int aboardcostday = 0;
	boolean strivecostdayflag = false;
	boolean answercostdayflag = false;
	boolean aboardcostdayflag = false;
	String strivecostdaystr = "";
	String answercostdaystr = "";
	String aboardcostdaystr = "";
	
	@Override
	protected void reduce(Text key, Iterable<Text> iterable, Context context) throws IOException, InterruptedException {
		// The buffer and accumulators must be cleared before the first record, because these
		// fields outlive the call and would otherwise add in the previous key's values.
		sbvalue.setLength(0);
		initData();
		Iterator<Text> iterLines = iterable.iterator();
		recordCnt = 0;
		while (iterLines.hasNext()) {
			// 将分组后的数据给分割主
			lineStr = iterLines.next().toString();
			// The limit of 25 keeps any further "||" inside element 24, so extra trailing fields
			// end up in statid. A line with fewer than 25 fields throws
			// ArrayIndexOutOfBoundsException, and a non-integer in fields 6–19 throws
			// NumberFormatException, and neither exception is caught here.
			lineArr = lineStr.split("\\|\\|",25);
			// 从0开始计数
			recordCnt++;
			executedate = lineArr[0];
			monthEndDateStr = lineArr[1];
			channel = lineArr[2];
			area = lineArr[3];
			status = lineArr[4];
			reportTime = lineArr[5];
			temptotalOnlineMins = Integer.parseInt(lineArr[6]);
			temptotalBroadcastOrderCnt = Integer.parseInt(lineArr[7]);
			temptotalStriveOrderCnt = Integer.parseInt(lineArr[8]);
			temptotalAnswerOrderCnt = Integer.parseInt(lineArr[9]);
			temptotalAboardOrderCnt = Integer.parseInt(lineArr[10]);
			temptotalComplaintCnt = Integer.parseInt(lineArr[11]);
			temptotalForbidCnt = Integer.parseInt(lineArr[12]);
			temponlineMins = Integer.parseInt(lineArr[13]);
			tempbroadcastOrderCnt = Integer.parseInt(lineArr[14]);
			tempstriveOrderCnt = Integer.parseInt(lineArr[15]);
			tempanswerOrderCnt = Integer.parseInt(lineArr[16]);
			tempaboardOrderCnt = Integer.parseInt(lineArr[17]);
			tempcomplaintCnt = Integer.parseInt(lineArr[18]);
			tempforbidCnt = Integer.parseInt(lineArr[19]);
			regDate = lineArr[20];
			checkDate = lineArr[21];
			activeDate = lineArr[22];
			source = lineArr[23];
			statid = lineArr[24];
			// 累计指标取各条记录中的最大值
			totalOnlineMins = Math.max(totalOnlineMins, temptotalOnlineMins);
			totalBroadcastOrderCnt = Math.max(totalBroadcastOrderCnt, temptotalBroadcastOrderCnt);
			totalStriveOrderCnt = Math.max(totalStriveOrderCnt, temptotalStriveOrderCnt);
			totalAnswerOrderCnt = Math.max(totalAnswerOrderCnt, temptotalAnswerOrderCnt);
			totalAboardOrderCnt = Math.max(totalAboardOrderCnt, temptotalAboardOrderCnt);
			totalComplaintCnt = Math.max(totalComplaintCnt, temptotalComplaintCnt);
			totalForbidCnt = Math.max(totalForbidCnt, temptotalForbidCnt);
			// 在线时长、播单数、抢单数、应答数、上车数、投诉数、封禁数按记录累加
			onlineMins = onlineMins + temponlineMins;
			broadcastOrderCnt = broadcastOrderCnt + tempbroadcastOrderCnt;
			striveOrderCnt = striveOrderCnt + tempstriveOrderCnt;
			answerOrderCnt = answerOrderCnt + tempanswerOrderCnt;
			aboardOrderCnt = aboardOrderCnt + tempaboardOrderCnt;
			complaintCnt = complaintCnt + tempcomplaintCnt;
			forbidCnt = forbidCnt + tempforbidCnt;
			
			// A record qualifies only if its field 15 is positive and equals field 8, and its
			// field 16 also equals field 9. For example, fields 15/8 of 3/3 and 16/9 of 2/2
			// qualify, but 16/9 of 2/5 does not. The same daysBetween value can therefore go into
			// both the strive and answer sums.
			if(tempstriveOrderCnt>0 && tempstriveOrderCnt==temptotalStriveOrderCnt && tempanswerOrderCnt==temptotalAnswerOrderCnt){
				try {
					strivecostday +=  DateUtil.daysBetween(monthEndDateStr, regDate);
					strivecostdayflag = true;
				} catch (Exception e) {
					log.error(e.getMessage(),e);
					log.error("strivecostday lineStr="+lineStr);
					strivecostday += 0;
				}
			}
			
			// Unlike the strive check, only fields 16 and 9 are compared here.
			if(tempanswerOrderCnt>0 && tempanswerOrderCnt==temptotalAnswerOrderCnt){
				try {
					answercostday +=  DateUtil.daysBetween(monthEndDateStr, regDate);
					answercostdayflag = true;
				} catch (Exception e) {
					log.error(e.getMessage(),e);
					log.error("answercostday lineStr="+lineStr);
					answercostday += 0;
				}
			}
			
			// Compares field 17 with field 10; the same regDate and month-end date are used as in
			// the other two sums.
			if(tempaboardOrderCnt>0 && tempaboardOrderCnt==temptotalAboardOrderCnt){
				try {
					aboardcostday +=  DateUtil.daysBetween(monthEndDateStr, regDate);
					aboardcostdayflag = true;
				} catch (Exception e) {
					log.error(e.getMessage(),e);
					log.error("aboardcostday lineStr="+lineStr);
					aboardcostday += 0;
				}
			}
			
		}
		
		// 没有符合条件的记录时输出 "_"
		if(strivecostdayflag){
			strivecostdaystr = String.valueOf(strivecostday);
		}else{
			strivecostdaystr = "_";
		}
		if(answercostdayflag){
			answercostdaystr = String.valueOf(answercostday);
		}else{
			answercostdaystr = "_";
		}
		if(aboardcostdayflag){
			aboardcostdaystr = String.valueOf(aboardcostday);
		}else{
			aboardcostdaystr = "_";
		}
		
		// Thirty fields are written. statid moves from input position 24 to the front, the key is
		// placed sixth between area and status, and the three day sums or "_" come last.
		sbvalue.append(statid).append("||").append(executedate).append("||").append(monthEndDateStr).append("||").append(channel).append("||");
		sbvalue.append(area).append("||").append(key.toString()).append("||").append(status).append("||").append(reportTime).append("||");
		sbvalue.append(totalOnlineMins).append("||").append(totalBroadcastOrderCnt).append("||").append(totalStriveOrderCnt).append("||").append(totalAnswerOrderCnt).append("||");
		sbvalue.append(totalAboardOrderCnt).append("||");
		sbvalue.append(totalComplaintCnt).append("||").append(totalForbidCnt).append("||");
		sbvalue.append(onlineMins).append("||").append(broadcastOrderCnt).append("||").append(striveOrderCnt).append("||").append(answerOrderCnt).append("||").append(aboardOrderCnt).append("||");
		sbvalue.append(complaintCnt).append("||").append(forbidCnt).append("||").append(regDate).append("||");
		sbvalue.append(checkDate).append("||").append(activeDate).append("||");
		// Integer division truncates: 125 summed minutes over 2 records gives 62.
		sbvalue.append(source).append("||").append(recordCnt != 0 ? (onlineMins / recordCnt) : 0);
		sbvalue.append("||").append(strivecostdaystr).append("||");
		sbvalue.append(answercostdaystr).append("||").append(aboardcostdaystr);
		
		outputReducerValue.set(sbvalue.toString());
		context.write(NullWritable.get(), outputReducerValue);

	}

	/**
	 * Clears the accumulators, flags and per-record text. executedate, monthEndDateStr, channel,
	 * area and status are left alone and take their values from the records read in the loop.
	 */
	private void initData() {
		statid = "";
		reportTime = "";
		totalOnlineMins =0;
		totalBroadcastOrderCnt = 0;
		totalStriveOrderCnt = 0;
		totalAnswerOrderCnt = 0;
		totalAboardOrderCnt = 0;
		totalComplaintCnt = 0;
		totalForbidCnt = 0;
		
		onlineMins = 0;
		broadcastOrderCnt = 0;
		striveOrderCnt = 0;
		answerOrderCnt = 0;
		aboardOrderCnt = 0;
		complaintCnt = 0;
		forbidCnt = 0;
		
		regDate = "";
		checkDate = "";
		activeDate = "";
		source = "";
		temptotalStriveOrderCnt = 0;
		temptotalAnswerOrderCnt = 0;
		temptotalAboardOrderCnt = 0;
		temptotalOnlineMins = 0;
		temptotalBroadcastOrderCnt = 0;
		temptotalComplaintCnt = 0;
		temptotalForbidCnt = 0;
		
		temponlineMins = 0;
		tempbroadcastOrderCnt = 0;
		tempstriveOrderCnt = 0;
		tempanswerOrderCnt = 0;
		tempaboardOrderCnt = 0;
		tempcomplaintCnt = 0;
		tempforbidCnt = 0;
		strivecostday = 0;
		answercostday = 0;
		aboardcostday = 0;
		strivecostdayflag = false;
		answercostdayflag = false;
		aboardcostdayflag = false;
		strivecostdaystr = "";
		answercostdaystr = "";
		aboardcostdaystr = "";
		
	}
}
