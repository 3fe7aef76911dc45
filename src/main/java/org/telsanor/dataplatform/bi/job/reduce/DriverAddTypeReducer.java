/*
 * Merges, per reduce key, one 42-field driver-day record with one city record marked by a leading
 * "#", and writes a single "0||key||..." line as the output key with no value. reduce sorts the
 * values into two holders. If no driver-day value arrived it substitutes the all-zero VALDEF;
 * otherwise it calls parseJoinStr. parseJoinStr puts the first three city fields in front, copies
 * driver-day field 3, adds ratio of that field to city field 3, and appends driver-day fields 5 to
 * 41. The buffers and split arrays are fields reused on every call.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合并城市新增司机数据与司机日数据，"#"开头的值为城市数据
 * 
 */
public class DriverAddTypeReducer extends Reducer<Text, Text, Text, NullWritable> {
	private Logger log = LoggerFactory.getLogger(DriverAddTypeReducer.class);
	/**
	 * Default body of 42 zero fields, the same width parseJoinStr produces (3 city fields, 1
	 * copied field, 1 ratio, 37 copied fields). It is used when a key has no driver-day value.
	 */
	private static final String VALDEF = "0||0||0||0||0.0||0||0.0||0||0||0.0||0.0||0||0.0||0||0.0||0.0||0.0||0.0||0||0||0||0||0||0||0.0||0.0||0.0||0.0||0||0.0||0.0||0.0||0||0.0||0.0||0.0||0||0||0.0||0.0||0.0||0.0";
	private Text outputReduceKey = new Text();
	
	private String tempStr;
	private String driverdayval;
	private String cityaddval;
	
	String[] lineArrDriver = null;
	String[] lineArrDriverZipper = null;
	StringBuffer sb = new StringBuffer();
	
	private StringBuffer sbkey = new StringBuffer();
			
	
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		Iterator<Text> it = values.iterator();
		sbkey.setLength(0);
		// These holders are fields, so they are reset to stop one key's values leaking into the
		// next key. A key without city data counts zero for the city fields.
		driverdayval = "";
		cityaddval = "0||0||0||0";
		// When several values of one kind arrive, the last one iterated wins.
		while(it.hasNext()){
			// Trimming first lets a "#" preceded by whitespace still count as city data.
			tempStr = StringUtils.trimToEmpty(it.next().toString());
			if(tempStr.startsWith("#")){
				// Drops the "#" marker, leaving the four city fields.
				cityaddval = StringUtils.substring(tempStr, 1, tempStr.length());
			} else {
				driverdayval = tempStr;
			}
		}
		// Every output line starts with a constant 0, then the key, then the 42-field body.
		sbkey.append(0).append("||").append(key.toString()).append("||");
		if(StringUtils.isEmpty(driverdayval)){
			sbkey.append(VALDEF);
		} else {
			sbkey.append(parseJoinStr(cityaddval, driverdayval));
		}
		outputReduceKey.set(sbkey.toString());
		context.write(outputReduceKey, NullWritable.get());
	}

	
	/**
	 * 合并city join interval
	 * 
	 */
	private String parseJoinStr(String cityAddVal, String driverDayVal){
		sb.setLength(0);
		// The city value must split into 4 parts and the driver-day value into 42, or the indexing
		// below throws ArrayIndexOutOfBoundsException. Driver-day fields 0, 1, 2 and 4 are not
		// copied.
		lineArrDriver = cityAddVal.split("\\|\\|",4);
		lineArrDriverZipper = driverDayVal.split("\\|\\|",42);
		
		if(lineArrDriver != null && lineArrDriverZipper != null){
			// Both field-3 values must be integers, or Integer.parseInt throws
			// NumberFormatException. A city total of 0 gives a ratio of 0.
			sb.append(lineArrDriver[0]).append("||").append(lineArrDriver[1]).append("||").append(lineArrDriver[2]).append("||")
				.append(lineArrDriverZipper[3]).append("||").append(Integer.parseInt(lineArrDriver[3]) == 0 ? 0 : ratio(Integer.parseInt(lineArrDriverZipper[3]), Integer.parseInt(lineArrDriver[3]))).append("||")
				.append(lineArrDriverZipper[5]).append("||").append(lineArrDriverZipper[6]).append("||").append(lineArrDriverZipper[7]).append("||").append(lineArrDriverZipper[8]).append("||")
				.append(lineArrDriverZipper[9]).append("||").append(lineArrDriverZipper[10]).append("||").append(lineArrDriverZipper[11]).append("||").append(lineArrDriverZipper[12]).append("||").append(lineArrDriverZipper[13]).append("||")
				.append(lineArrDriverZipper[14]).append("||").append(lineArrDriverZipper[15]).append("||").append(lineArrDriverZipper[16]).append("||").append(lineArrDriverZipper[17]).append("||").append(lineArrDriverZipper[18]).append("||")
				.append(lineArrDriverZipper[19]).append("||").append(lineArrDriverZipper[20]).append("||").append(lineArrDriverZipper[21]).append("||").append(lineArrDriverZipper[22]).append("||").append(lineArrDriverZipper[23]).append("||")
				.append(lineArrDriverZipper[24]).append("||").append(lineArrDriverZipper[25]).append("||").append(lineArrDriverZipper[26]).append("||").append(lineArrDriverZipper[27]).append("||").append(lineArrDriverZipper[28]).append("||")
				.append(lineArrDriverZipper[29]).append("||").append(lineArrDriverZipper[30]).append("||").append(lineArrDriverZipper[31]).append("||").append(lineArrDriverZipper[32]).append("||").append(lineArrDriverZipper[33]).append("||")
				.append(lineArrDriverZipper[34]).append("||").append(lineArrDriverZipper[35]).append("||").append(lineArrDriverZipper[36]).append("||").append(lineArrDriverZipper[37]).append("||").append(lineArrDriverZipper[38]).append("||")
				.append(lineArrDriverZipper[39]).append("||").append(lineArrDriverZipper[40]).append("||").append(lineArrDriverZipper[41]);
		}
		return sb.toString();
	}
	
	/**
	 * 除法算近似
	 * 
	 * @param count
	 * @param total
	 * @return
	 */
	private float ratio(int count, int total){
		// Rounds to three decimals. For count 3 and total 7: 3/7 is about 0.42857, times 1000 is
		// 428.57, Math.round gives 429, and dividing yields 0.429. When the caller passes a total
		// of 0 instead, it appends the int 0, so that field prints as "0" rather than "0.0".
		return Math.round(((count * 1.0f) / total) * 1000) / 1000.0f;
	}
	
}
