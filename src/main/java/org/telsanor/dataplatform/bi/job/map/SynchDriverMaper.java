/*
 * Tags each input row by its source for the reducer's join on the first field. setup loads a
 * cached preferences file into preferDriverMap. map treats rows from splits whose text form
 * contains "mysql" as new rows, widening them to 54 fields and appending the cached preferences.
 * Rows from splits containing "pdw" pass through unchanged as old rows, and rows from any other
 * split are dropped.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchDriverMaper extends Mapper<Object, Text, Text, Text> {
	private Logger log = LoggerFactory.getLogger(SynchDriverMaper.class);

	/**
	 * Filled in setup and only read in map; maps a line's first field to its other six fields
	 * rejoined with "||".
	 */
	Map<String, String> preferDriverMap = new HashMap<String, String>();
	private String preferAddress;
	private String preferLng;
	private String preferLat;
	private String preferTimeOn;
	private String preferTimeOff;
	private String preferSetTime;
	private String path_Str = null; 
	private String lineStr = null;
	private String[] lineArr = null;
	private Text outputKey = new Text();
	private Text outputValue = new Text();
	int index = 0;
	private StringBuffer sb = new StringBuffer();
	private String preferStr;
	Counter counter = null;
	
	@Override
	protected void setup(Context context) throws IOException,
			InterruptedException {
		try {
			StringBuffer sbd = new StringBuffer();
			Path[] caches = DistributedCache.getLocalCacheFiles(context
					.getConfiguration());
			if (null != caches && caches.length > 0) {
				BufferedReader br = new BufferedReader(new FileReader(
						caches[0].toUri().getPath()));
				try {
					String lineStr;
					while ((lineStr = br.readLine()) != null) {
						sbd.setLength(0);
						// Splits into at most seven fields. Lines with fewer fields or an empty
						// first field are skipped, and a later line with the same first field
						// replaces the earlier entry.
						lineArr = StringUtils.trimToEmpty(lineStr).split("\\|\\|", 7);
						if (lineArr != null && lineArr.length == 7 && StringUtils.isNotEmpty(lineArr[0])) {
							preferAddress = lineArr[1];
							preferLng = lineArr[2];
							preferLat = lineArr[3];
							preferTimeOn = lineArr[4];
							preferTimeOff = lineArr[5];
							preferSetTime = lineArr[6];
							
							sbd.append(preferAddress).append("||")
							.append(preferLng).append("||").append(preferLat)
							.append("||").append(preferTimeOn).append("||").append(preferTimeOff)
							.append("||").append(preferSetTime);
							preferDriverMap.put(lineArr[0], sbd.toString());
						}
					}
				} finally {
					br.close();
					log.info("********preferDriverMap.size="+preferDriverMap.size());
				}
			}
		} catch (IOException ioe) {
			log.error(ioe.getMessage(), ioe);
		}
	}
	
	@Override
	protected void map(Object key, Text value, Context context)
			throws IOException, InterruptedException {
		path_Str = context.getInputSplit().toString();
		sb.setLength(0);
		// The "mysql" test comes first, so a split matching both strings is treated as new data.
		if (StringUtils.containsIgnoreCase(path_Str, "mysql")) {
			counter = context.getCounter("mapper", "executedaymysqlDrivernum");
			counter.increment(1);
			lineStr = value.toString();
			lineArr = lineStr.split("\\|\\|", 45);
			if(lineArr != null && lineArr.length == 45) {
				outputKey.set(lineArr[0]);
				// The leading # marks the row as new for the reducer. Forty-five fields, plus
				// three empty fields (45 to 47, the reducer's date slots), plus six preference
				// fields (48 to 53, empty or cached), make exactly the 54 fields the reducer
				// requires.
				sb.append("#").append(lineStr).append("||").append("||")
				.append("||");
				preferStr = preferDriverMap.get(lineArr[0]);
				
				if (StringUtils.isEmpty(preferStr)) {
					sb.append("||").append("||").append("||").append("||")
							.append("||").append("||");
				} else {
					sb.append("||").append(preferStr);
				}
				outputValue.set(sb.toString());
				context.write(outputKey, outputValue);
			}
			else {
				counter = context.getCounter("mapper", "executedaymysqlDriverLengthIlleger");
				counter.increment(1);
			}
		} else if (StringUtils.containsIgnoreCase(path_Str, "pdw")) {
			counter = context.getCounter("mapper", "onedayagopwdDrivernum");
			counter.increment(1);
			lineStr = value.toString();
			// Old rows are the previous run's 54-field output and are emitted as they are, with no
			// # marker.
			lineArr = lineStr.split("\\|\\|", 54);
			if(lineArr != null && lineArr.length == 54) {
				outputKey.set(lineArr[0]);
				outputValue.set(lineStr);
				context.write(outputKey, outputValue);
			}
			else {
				counter = context.getCounter("mapper", "onedayagopwdDriverLengthIlleger");
				counter.increment(1);
			}
		}
	}
}
