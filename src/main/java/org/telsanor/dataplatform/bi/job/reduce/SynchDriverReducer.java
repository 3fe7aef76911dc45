/*
 * Merges, for each key, the new row marked with # and the previous run's row into one 54-field
 * output line. setup reads the olddriverexists flag and executeDate set by the job driver, and
 * reduce picks a branch by which rows are present. In the new-row branches, parseThreeDate derives
 * the three dates kept in fields 45 to 47, getOutputStr rebuilds the line with them, and
 * driverCounter updates counters. These helpers share the fields regTime, dateArr and sb, so they
 * must run in that order after reduce has reset those fields for the key.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Reducer;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchDriverReducer extends
		Reducer<Text, Text, NullWritable, Text> {
	private Logger log = LoggerFactory.getLogger(SynchDriverReducer.class);
	private String lineStr = null;
	private String[] lineArr = null;
	private String[] oldLineArr = null;
	private String old_regDate;
	private String old_checkDate;
	private String old_activeDate;
	private String regTime;
	private String status;
	private String reportTime;
	private StringBuffer sb = new StringBuffer();
	private Text  outputReduce = new Text();
	private String newDriverLine = null;
	private String oldDriverLine = null;
	private String[] dateArr = null;
	private Counter counter = null;
	private boolean olddriverexists;
	private String executeDate;
    
	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		// Defaults to true when the flag is missing, which selects the incremental rules in
		// parseThreeDate.
		olddriverexists = context.getConfiguration().getBoolean("olddriverexists", true);
		executeDate = context.getConfiguration().get("executeDate");
		log.info("*********olddriverexists="+ olddriverexists+" executeDate="+executeDate);
		super.setup(context);
	}

	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		// These fields carry over between keys and are reset here. sb must be empty, because
		// getOutputStr only appends.
		newDriverLine = null;
		oldDriverLine = null;
		lineArr = null;
		oldLineArr = null;
		dateArr = null;
		sb.setLength(0);
		// Rows starting with # are new and lose the marker; all others are old. If a key has
		// several rows of one kind, the last one seen wins.
		for (Iterator<Text> it = values.iterator(); it.hasNext();) {
			lineStr = it.next().toString();
			if (StringUtils.startsWith(lineStr, "#")) {
				newDriverLine = StringUtils.substring(lineStr, 1,
						lineStr.length());
			} else {
				oldDriverLine = lineStr;
			}
		}
		
		regTime = "";
        status = "";
        reportTime = "";
        old_regDate = "";
		old_checkDate = "";
		old_activeDate = "";
		// Fields 12, 16 and 21 and every non-date output field come from the new row; the earlier
		// dates in fields 45 to 47 come from the old row. If either row splits into fewer than 54
		// fields, nothing is written for the key.
		if(newDriverLine != null && oldDriverLine != null) {
			lineArr = newDriverLine.split("\\|\\|", 54);
			oldLineArr = oldDriverLine.split("\\|\\|", 54);
			if(lineArr != null && lineArr.length == 54 && oldLineArr != null && oldLineArr.length == 54) {
			    counter = context.getCounter("reducer", "joinnum");
			    counter.increment(1);
			    regTime = lineArr[12];   
			    status = lineArr[16];
			    reportTime = lineArr[21];
				old_regDate = oldLineArr[45];
				old_checkDate = oldLineArr[46];
				old_activeDate = oldLineArr[47];
				//验证历史regdate ,checkdate,activedate
				dateArr = parseThreeDate(old_regDate, old_checkDate, old_activeDate, regTime, status, reportTime);
				outputReduce.set(getOutputStr(lineArr, dateArr));
				// Counts and logs rows whose registration and check dates both equal the
				// processing date, and separately those whose active date does too.
				if (executeDate.equals(dateArr[0])
						&& executeDate.equals(dateArr[1])) {
					counter = context.getCounter("reducer", "checkeqregCnt");
					counter.increment(1);
					if (executeDate.equals(dateArr[2])) {
						counter = context.getCounter("reducer", "activeeqregCnt");
						counter.increment(1);
					}
				    log.warn("**********"+lineArr[0]+"|old_regDate="+old_regDate+"|old_checkDate="+old_checkDate+"|old_activeDate="+old_activeDate+"|regTime="+regTime+"|status="+status+"|reportTime="+reportTime+"#new_regdate="+dateArr[0]+"#check_regdate="+dateArr[1]+"#active_regdate="+dateArr[2]);
				    log.warn("**********"+outputReduce.toString());
				}
				driverCounter(context);
				context.write(NullWritable.get(), outputReduce);
			}
			else {
			    counter = context.getCounter("reducer", "lengthillege");
			    counter.increment(1);
			    log.error("*********newDriverLine:"+newDriverLine+" oldDriverLine:"+oldDriverLine);
			}
		}
		else if(newDriverLine != null && oldDriverLine == null) {
			lineArr = newDriverLine.split("\\|\\|", 54);
			if(lineArr != null && lineArr.length == 54) {
			   counter = context.getCounter("reducer", "newDrivernum");
			   counter.increment(1);
			   regTime = lineArr[12];
			   status = lineArr[16];
			   reportTime = lineArr[21];
			   dateArr = parseThreeDate(null, null, null, regTime, status, reportTime);
			   outputReduce.set(getOutputStr(lineArr, dateArr));
			   if (executeDate.equals(dateArr[0])
						&& executeDate.equals(dateArr[1])) {
					counter = context.getCounter("reducer", "checkeqregCnt");
					counter.increment(1);
					if (executeDate.equals(dateArr[2])) {
						counter = context.getCounter("reducer", "activeeqregCnt");
						counter.increment(1);
					}
				    log.warn("^^^^^^^^^^^"+lineArr[0]+"|old_regDate="+old_regDate+"|old_checkDate="+old_checkDate+"|old_activeDate="+old_activeDate+"|regTime="+regTime+"|status="+status+"|reportTime="+reportTime+"#new_regdate="+dateArr[0]+"#check_regdate="+dateArr[1]+"#active_regdate="+dateArr[2]);
				    log.warn("^^^^^^^^^^^"+outputReduce.toString());
			   }
			   driverCounter(context);
			   context.write(NullWritable.get(), outputReduce);
			}
			else {
				counter = context.getCounter("reducer", "lengthillege");
				counter.increment(1);
			}
		}
		else if(newDriverLine == null && oldDriverLine != null) {
			 counter = context.getCounter("reducer", "oldDrivernum");
		     counter.increment(1);
			 outputReduce.set(oldDriverLine);
			 context.write(NullWritable.get(), outputReduce);
		}
		else {
			counter = context.getCounter("reducer", "otherDrivernum");
			counter.increment(1);
		}
	}
	
	/**
	 * Reads the fields regTime and dateArr, so it must run after parseThreeDate for the same key.
	 * regTimeCnt compares the raw registration time's first ten characters, while regCnt compares
	 * the derived date, which differs when an older registration date was kept.
	 */
	private void driverCounter(Context context) {
		if(executeDate.equals(StringUtils.substring(regTime, 0, 10))) {
			counter = context.getCounter("reducer", "regTimeCnt");
			counter.increment(1);
		}
		if(executeDate.equals(dateArr[0])) {
			counter = context.getCounter("reducer", "regCnt");
			counter.increment(1);
		}
		if(executeDate.equals(dateArr[1])) {
			counter = context.getCounter("reducer", "checkCnt");
			counter.increment(1);
		}
		if(executeDate.equals(dateArr[2])) {
			counter = context.getCounter("reducer", "activeCnt");
			counter.increment(1);
		}
	}
	
	/**
	 * Copies fields 0 to 44 and 48 to 53, and puts the three derived dates in positions 45 to 47,
	 * replacing the row's own values there. It appends to sb without clearing it, relying on
	 * reduce having cleared it for this key.
	 */
	private String getOutputStr(String[] dataStr, String[] dateArr) {
		sb.append(dataStr[0]).append("||").append(dataStr[1])
		.append("||").append(dataStr[2]).append("||")
		.append(dataStr[3]).append("||").append(dataStr[4])
		.append("||").append(dataStr[5]).append("||")
		.append(dataStr[6]).append("||").append(dataStr[7])
		.append("||").append(dataStr[8]).append("||")
		.append(dataStr[9]).append("||").append(dataStr[10])
		.append("||").append(dataStr[11]).append("||")
		.append(dataStr[12]).append("||").append(dataStr[13])
		.append("||").append(dataStr[14]).append("||")
		.append(dataStr[15]).append("||").append(dataStr[16])
		.append("||").append(dataStr[17]).append("||")
		.append(dataStr[18]).append("||").append(dataStr[19])
		.append("||").append(dataStr[20]).append("||")
		.append(dataStr[21]).append("||").append(dataStr[22])
		.append("||").append(dataStr[23]).append("||")
		.append(dataStr[24]).append("||").append(dataStr[25])
		.append("||").append(dataStr[26]).append("||")
		.append(dataStr[27]).append("||").append(dataStr[28])
		.append("||").append(dataStr[29]).append("||")
		.append(dataStr[30]).append("||").append(dataStr[31])
		.append("||").append(dataStr[32]).append("||")
		.append(dataStr[33]).append("||").append(dataStr[34])
		.append("||").append(dataStr[35]).append("||")
		.append(dataStr[36]).append("||").append(dataStr[37])
		.append("||").append(dataStr[38]).append("||")
		.append(dataStr[39]).append("||").append(dataStr[40])
		.append("||").append(dataStr[41]).append("||")
		.append(dataStr[42]).append("||").append(dataStr[43])
		.append("||").append(dataStr[44]).append("||")
		.append(dateArr[0]).append("||").append(dateArr[1])
		.append("||").append(dateArr[2]).append("||")
		.append(dataStr[48]).append("||").append(dataStr[49])
		.append("||").append(dataStr[50]).append("||")
		.append(dataStr[51]).append("||").append(dataStr[52])
		.append("||").append(dataStr[53]);
		return sb.toString();
	}
	
	/**
	 * str holds the registration time, status and report time, in that order. Each date keeps the
	 * old row's value when there is one; otherwise it is derived, and an empty string means not
	 * yet set. The array is also stored in the dateArr field, which driverCounter reads.
	 */
	private String[] parseThreeDate(String old_regDate, String old_checkDate, String old_activeDate, String ...str) {
		String regTimeDate = StringUtils.substring(str[0], 0, 10);
		dateArr = new String[3];
		dateArr[0] = "";
		dateArr[1] = "";
		dateArr[2] = "";

			// With no earlier registration date, the registration time's first ten characters are
			// used unless the time is empty or all zeros. An all-zero time with status "1" gets a
			// fixed constant date, and anything else stays empty.
			if (StringUtils.isEmpty(old_regDate)) {
				if (StringUtils.isNotEmpty(str[0]) && !"0000-00-00 00:00:00".equals(str[0])) {
					dateArr[0] = regTimeDate;
				} else if ("0000-00-00 00:00:00".equals(str[0])
						&& "1".equals(str[1])) {
					dateArr[0] = "2012-08-01";
				}
			} 
			else {
				dateArr[0] = old_regDate;
			}

			// After a finished previous run, the check date becomes the processing date when these
			// hold: a registration date exists, status is "1" or a real report time is present,
			// and the processing date is not before registration. Example: processing date D,
			// registration two days earlier, status "1": check becomes D.
			if(olddriverexists) {
				if (StringUtils.isEmpty(old_checkDate)) {
					if (StringUtils.isNotEmpty(dateArr[0])
							&& ("1".equals(str[1]) || (StringUtils.isNotEmpty(str[2]) && !"0000-00-00 00:00:00".equals(str[2])))) {
						if(getDateCompare(executeDate,dateArr[0])) {
							dateArr[1] = executeDate;
						}
					}
				} else {
					dateArr[1] = old_checkDate;
				}

				// The active date likewise becomes the processing date when registration and check
				// dates exist, the report time is real, and the processing date is not before the
				// check date.
				if (StringUtils.isEmpty(old_activeDate)) {
					if (StringUtils.isNotEmpty(dateArr[0])
							&& StringUtils.isNotEmpty(dateArr[1])) {
						if ((StringUtils.isNotEmpty(str[2]) && !"0000-00-00 00:00:00".equals(str[2]))) {
							if(getDateCompare(executeDate,dateArr[1])) {
								dateArr[2] = executeDate;
							}
						}
					}
				} else {
					dateArr[2] = old_activeDate;
				}
			}
			else {
				// Without a finished previous run, the check date is taken from the registration
				// date under the same conditions, with no comparison against the processing date.
				if (StringUtils.isEmpty(old_checkDate) && StringUtils.isNotEmpty(dateArr[0])
						&& ("1".equals(str[1]) || (StringUtils.isNotEmpty(str[2]) && !"0000-00-00 00:00:00".equals(str[2]))) ) {
					dateArr[1] = dateArr[0];
				}
				
				// The active date is then copied from the check date when the report time is real.
				if (StringUtils.isEmpty(old_activeDate)
						&& StringUtils.isNotEmpty(dateArr[1])
						&& StringUtils.isNotEmpty(dateArr[0])) {
					if ((StringUtils.isNotEmpty(str[2]) && !"0000-00-00 00:00:00".equals(str[2]))) {
						dateArr[2] = dateArr[1];
					}
				}
			}
	
		return dateArr;
	}
	
	/**
	 * Returns today shifted by i days, formatted in the YYYY_MM_DD style.
	 */
	@SuppressWarnings("unused")
	private String getBeforeDate(int i) {
		Date date = new Date();
		date = DateUtil.addDay(date, i);
		return DateUtil.dateToString(date, DateStyle.YYYY_MM_DD);
	}
	
	/**
	 * Removing hyphens turns a year-month-day string into one number, so for that format numeric
	 * order follows calendar order and equal dates return true. Empty or non-numeric input makes
	 * parseInt throw; both callers check the date is non-empty first.
	 */
	private boolean getDateCompare(String dstr, String sstr) {
		int d = Integer.parseInt(dstr.replaceAll("-", ""));
		int s = Integer.parseInt(sstr.replaceAll("-", ""));
		if(d >= s) {
			return true;
		}
		return false;
	}
	
}
