/*
 * Converts one driver record per line into a 13-field "||"-delimited value and writes it under
 * four keys, each starting with the configured executedate. The keys are area and channel, area
 * with channel 0, area 10000 with the channel, and 10000 with 0. The timeLength setting from the
 * job configuration selects between a daily layout and a 7- or 30-day layout, and both produce the
 * same value shape. Per-record fields live on the instance, so map resets them through initData
 * before parsing each line.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.telsanor.dataplatform.bi.common.Constant;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverDayMaper extends Mapper<Object, Text, Text, Text> {
	private Logger log = LoggerFactory.getLogger(DriverDayMaper.class);
	private Text outputMapKey = new Text();
	private Text outputMapValue = new Text();
	private StringBuffer sbkey = new StringBuffer();
	private StringBuffer sbvalue = new StringBuffer();
	private String lineStr;
	private String executedate;
	private String[] lineArr;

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

	private String striveCostDay;
	private String answerCostDay;
	private String aboardCostDay;

	/**
	 * These counts are parsed by strToInt, so each one is zero or a non-negative number.
	 */
	private int onlineMins;
	private int broadcastOrderCnt;
	private int striveOrderCnt;
	private int answerOrderCnt;
	private int aboardOrderCnt;
	private int complaintCnt;
	private int forbidCnt;

	private int totalStriveOrderCnt;
	private int totalAnswerOrderCnt;
	private int totalAboardOrderCnt;
	private int avgonlineMins;

	private Counter counter;
	private int timeLength;

	private StringBuffer citychannelsb = new StringBuffer();

	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		// timeLength defaults to 1, the daily layout, when the job sets none. executedate must be
		// set, since the daily branch calls equals on it.
		timeLength = context.getConfiguration().getInt("timeLength", 1);
		executedate = context.getConfiguration().get("executedate");
		log.info("******executedate=" + executedate + "  timeLength="
				+ timeLength);
		super.setup(context);
	}

	@Override
	protected void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		sbkey.setLength(0);
		sbvalue.setLength(0);
		initData();
		citychannelsb.setLength(0);
		lineStr = value.toString();

		// timeLength picks the input layout. 1 reads 26 fields and 7 or 30 read 30 fields; any
		// other value writes nothing, and so does a line too short for its layout.
		if (timeLength == 1) {
			lineArr = lineStr.split("\\|\\|", 26);
			// Only indices up to 24 are read here, so 25 fields are enough even though the limit
			// allows 26.
			if (lineArr.length < 25) {
				return;
			}
			beginDate = lineArr[1];
			endDate = lineArr[2];
			channel = Constant.parseChannel(lineArr[3]);
			area = lineArr[4];
			did = lineArr[5];
			status = lineArr[6];
			reportTime = lineArr[7];
			totalStriveOrderCnt = strToInt(lineArr[10]);
			totalAnswerOrderCnt = strToInt(lineArr[11]);
			totalAboardOrderCnt = strToInt(lineArr[12]);
			onlineMins = strToInt(lineArr[15]);
			broadcastOrderCnt = strToInt(lineArr[16]);
			striveOrderCnt = strToInt(lineArr[17]);
			answerOrderCnt = strToInt(lineArr[18]);
			aboardOrderCnt = strToInt(lineArr[19]);
			complaintCnt = strToInt(lineArr[20]);
			forbidCnt = strToInt(lineArr[21]);
			regDate = lineArr[22];
			checkDate = lineArr[23];
			activeDate = lineArr[24];
			// Only records whose field 1 equals the run date are counted and written; other lines
			// in the daily input produce nothing.
			if (executedate.equals(beginDate)) {
				counter = context
						.getCounter("driverdaymap", "zipperrecordcnt");
				counter.increment(1);

				sbkey.append(executedate).append("||").append(area).append("||").append(channel); // 地域渠道
				// The first three value fields are 1/0 flags for whether registration, check and
				// activation fall on the run date. They are compared as plain strings, so the date
				// formats must match exactly.
				if (executedate.equals(regDate)) {
					sbvalue.append(1).append("||");
				} else {
					sbvalue.append(0).append("||");
				}
				if (executedate.equals(checkDate)) {
					sbvalue.append(1).append("||");
				} else {
					sbvalue.append(0).append("||");
				}
				if (executedate.equals(activeDate)) {
					sbvalue.append(1).append("||");
				} else {
					sbvalue.append(0).append("||");
				}
				// Two online flags follow: one for any online minutes at all, then one for at
				// least 360 minutes in this record.
				if (onlineMins > 0) {
					sbvalue.append(1).append("||");
				} else {
					sbvalue.append(0).append("||");
				}
				if (onlineMins >= 360) {
					sbvalue.append(1).append("||");
				} else {
					sbvalue.append(0).append("||");
				}
				// The four order counts follow as they are, with 0 when a count is missing or not
				// numeric.
				if (broadcastOrderCnt > 0) {
					sbvalue.append(broadcastOrderCnt).append("||");
				} else {
					sbvalue.append(0).append("||");
				}
				if (striveOrderCnt > 0) {
					sbvalue.append(striveOrderCnt).append("||");
				} else {
					sbvalue.append(0).append("||");
				}

				if (answerOrderCnt > 0) {
					sbvalue.append(answerOrderCnt).append("||");
				} else {
					sbvalue.append(0).append("||");
				}

				if (aboardOrderCnt > 0) {
					sbvalue.append(aboardOrderCnt).append("||");
				} else {
					sbvalue.append(0).append("||");
				}

				// A cost-day field is "_" unless this record's count is positive and equals its
				// running total. For example, strive 3 with total 3 and answer 2 with total 2
				// gives a day count, while strive 3 with total 5 gives "_". The strive field also
				// needs the answer count to match its total.
				if (striveOrderCnt <= 0 || striveOrderCnt != totalStriveOrderCnt
						|| answerOrderCnt != totalAnswerOrderCnt) {
					sbvalue.append("_").append("||");
				} else {
					try {
						// The day count comes from DateUtil.daysBetween on the record's end date
						// and registration date. If that throws, the error and the line are logged
						// and 0 is written instead, so the value keeps its 13 fields.
						sbvalue.append(DateUtil.daysBetween(endDate, regDate))
								.append("||");
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						log.error("strivecostday lineStr=" + lineStr);
						sbvalue.append(0).append("||");
					}
				}

				if (answerOrderCnt <= 0
						|| answerOrderCnt != totalAnswerOrderCnt) {
					sbvalue.append("_").append("||");
				} else {
					try {
						sbvalue.append(DateUtil.daysBetween(endDate, regDate))
								.append("||");
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						log.error("answercostday lineStr=" + lineStr);
						sbvalue.append(0).append("||");
					}
				}

				if (aboardOrderCnt <= 0
						|| aboardOrderCnt != totalAboardOrderCnt) {
					sbvalue.append("_").append("||");
				} else {
					try {
						sbvalue.append(DateUtil.daysBetween(endDate, regDate))
								.append("||");
					} catch (Exception e) {
						log.error(e.getMessage(), e);
						log.error("aboardcostday lineStr=" + lineStr);
						sbvalue.append(0).append("||");
					}
				}
				// Online minutes close the value without a trailing separator, making 13 fields in
				// all.
				sbvalue.append(onlineMins);

				outputMapKey.set(sbkey.toString());
				outputMapValue.set(sbvalue.toString());
				context.write(outputMapKey, outputMapValue); // 地域渠道

				// 地域全部
				sbkey.setLength(0);
				// The same value goes out again under the area-wide, channel-wide and overall
				// keys; only sbkey is rebuilt.
				sbkey.append(executedate).append("||").append(area).append("||").append(0);
				outputMapKey.set(sbkey.toString());
				context.write(outputMapKey, outputMapValue);

				// 全国渠道
				sbkey.setLength(0);
				sbkey.append(executedate).append("||").append(10000).append("||").append(channel);
				outputMapKey.set(sbkey.toString());
				context.write(outputMapKey, outputMapValue);

				// 全国全部
				sbkey.setLength(0);
				sbkey.append(executedate).append("||").append(10000).append("||").append(0);
				outputMapKey.set(sbkey.toString());
				context.write(outputMapKey, outputMapValue);
			}
		} else if (timeLength == 7 || timeLength == 30) {
			// Every complete 30-field line is written here; unlike the daily branch, there is no
			// check of field 1 against the run date.
			lineArr = lineStr.split("\\|\\|", 30);
			if (lineArr.length < 30) {
				return;
			}
			beginDate = lineArr[1];
			endDate = lineArr[2];
			channel = Constant.parseChannel(lineArr[3]);
			area = lineArr[4];
			did = lineArr[5];
			status = lineArr[6];
			reportTime = lineArr[7];
			totalStriveOrderCnt = strToInt(lineArr[10]);
			totalAnswerOrderCnt = strToInt(lineArr[11]);
			totalAboardOrderCnt = strToInt(lineArr[12]);
			onlineMins = strToInt(lineArr[15]);
			broadcastOrderCnt = strToInt(lineArr[16]);
			striveOrderCnt = strToInt(lineArr[17]);
			answerOrderCnt = strToInt(lineArr[18]);
			aboardOrderCnt = strToInt(lineArr[19]);
			complaintCnt = strToInt(lineArr[20]);
			forbidCnt = strToInt(lineArr[21]);
			regDate = lineArr[22];
			checkDate = lineArr[23];
			activeDate = lineArr[24];
			// In this layout field 26 feeds the 360-minute flag. Field 15 still supplies the first
			// online flag and the trailing minutes.
			avgonlineMins = strToInt(lineArr[26]);
			striveCostDay = lineArr[27];
			answerCostDay = lineArr[28];
			aboardCostDay = lineArr[29];

			counter = context.getCounter("driverweekmap", "zipperrecordcnt");
			counter.increment(1);
			sbkey.append(executedate).append("||").append(area).append("||").append(channel); // 地域渠道
			if (executedate.equals(regDate)) {
				sbvalue.append(1).append("||");
			} else {
				sbvalue.append(0).append("||");
			}
			if (executedate.equals(checkDate)) {
				sbvalue.append(1).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			if (executedate.equals(activeDate)) {
				sbvalue.append(1).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			if (onlineMins > 0) {
				sbvalue.append(1).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			if (avgonlineMins >= 360) {
				sbvalue.append(1).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			if (broadcastOrderCnt > 0) {
				sbvalue.append(broadcastOrderCnt).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			if (striveOrderCnt > 0) {
				sbvalue.append(striveOrderCnt).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			if (answerOrderCnt > 0) {
				sbvalue.append(answerOrderCnt).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			if (aboardOrderCnt > 0) {
				sbvalue.append(aboardOrderCnt).append("||");
			} else {
				sbvalue.append(0).append("||");
			}

			// The cost-day fields are taken as they stand from fields 27 to 29, so whatever text
			// the input holds passes through with no check or date arithmetic.
			sbvalue.append(striveCostDay).append("||");
			sbvalue.append(answerCostDay).append("||");
			sbvalue.append(aboardCostDay).append("||");
			sbvalue.append(onlineMins);

			outputMapKey.set(sbkey.toString());
			outputMapValue.set(sbvalue.toString());
			context.write(outputMapKey, outputMapValue); // 地域渠道

			// 地域全部
			sbkey.setLength(0);
			sbkey.append(executedate).append("||").append(area).append("||").append(0);
			outputMapKey.set(sbkey.toString());
			context.write(outputMapKey, outputMapValue);

			// 全国渠道
			sbkey.setLength(0);
			sbkey.append(executedate).append("||").append(10000).append("||").append(channel);
			outputMapKey.set(sbkey.toString());
			context.write(outputMapKey, outputMapValue);

			// 全国全部
			sbkey.setLength(0);
			sbkey.append(executedate).append("||").append(10000).append("||").append(0);
			outputMapKey.set(sbkey.toString());
			context.write(outputMapKey, outputMapValue);

		}

	}

	/**
	 * Empty or null input gives 0, and so does any string with a non-digit character, so "-3" and
	 * "2.5" both become 0. A digit string too large for int, such as 3000000000, still reaches
	 * Integer.parseInt and throws NumberFormatException.
	 */
	private int strToInt(String str) {
		if (StringUtils.isEmpty(str))
			return 0;
		if (StringUtils.isNumeric(str)) {
			return Integer.parseInt(str);
		} else {
			return 0;
		}
	}

	/**
	 * Clears every per-record field to an empty string or 0. A field the current branch does not
	 * parse, such as the cost-day strings in the daily layout, therefore holds nothing from an
	 * earlier line.
	 */
	private void initData() {
		beginDate = "";
		endDate = "";
		channel = "";
		area = "";
		did = "";
		status = "";
		reportTime = "";
		totalStriveOrderCnt = 0;
		totalAnswerOrderCnt = 0;
		totalAboardOrderCnt = 0;
		onlineMins = 0;
		avgonlineMins = 0;
		broadcastOrderCnt = 0;
		striveOrderCnt = 0;
		answerOrderCnt = 0;
		aboardOrderCnt = 0;
		complaintCnt = 0;
		forbidCnt = 0;
		regDate = "";
		checkDate = "";
		activeDate = "";
		striveCostDay = "";
		answerCostDay = "";
		aboardCostDay = "";

	}

}
