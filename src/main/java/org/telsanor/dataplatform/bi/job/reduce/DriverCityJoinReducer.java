/*
 * Joins driver data onto city keys. For each key it keeps the last value that is not the bare "#"
 * marker and writes "key||data" as the output key with a NullWritable value. When only markers or
 * empty values arrive, it writes "key||0||0||0||0" instead.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * 司机合并
 * 
 */
public class DriverCityJoinReducer extends Reducer<Text, Text, Text, NullWritable> {
	private Text outputReduceKey = new Text();
	
	private String tempStr;
	private String driverdataval;
	
	private StringBuffer sbkey = new StringBuffer();
			
	
	@Override
	protected void reduce(Text key, Iterable<Text> values, Context context)
			throws IOException, InterruptedException {
		Iterator<Text> it = values.iterator();
		sbkey.setLength(0);
		// Reset per key because the holders are fields. Without it, a key with only markers would
		// reuse the previous key's data.
		tempStr = null;
		driverdataval = null;
		while(it.hasNext()){
			tempStr = it.next().toString();
			if(!"#".equals(tempStr)){
				driverdataval = tempStr;
			}
		}
		
		sbkey.append(key).append("||");
		if(StringUtils.isEmpty(driverdataval)){
			sbkey.append("0||0||0||0");
		} else {
			sbkey.append(driverdataval);
		}
		outputReduceKey.set(sbkey.toString());
		context.write(outputReduceKey, NullWritable.get());
	}

}
