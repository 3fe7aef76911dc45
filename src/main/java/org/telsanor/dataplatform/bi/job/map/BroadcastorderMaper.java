/*
 * Turns each space-separated input line into a record of exactly nine fields joined by
 * Constant.SPLIT_CHARTER, with the job's date put before the first field. A line that splits into
 * fewer than two tokens is written unchanged to the "broadcastorder" named output instead. The
 * date and the exception directory come from setup, and the MultipleOutputs created there must be
 * closed in cleanup.
 */
package org.telsanor.dataplatform.bi.job.map;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.telsanor.dataplatform.bi.common.Constant;

public class BroadcastorderMaper extends Mapper<Object, Text, Text, NullWritable> {
	private String dateStr = null;
	 private String exceptionOutputPath ;
	private MultipleOutputs<Text, NullWritable> mos = null;
	private Counter counter;
	private Text outputKey = new Text();
	
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		 // The job sets this value to the filled exception path, and setup assumes it is present.
		 exceptionOutputPath = context.getConfiguration().get("exceptionOutputPath");
		 // the last 10 characters of the path (yyyy/MM/dd) become the date prefix
		 dateStr = StringUtils.substring(exceptionOutputPath,exceptionOutputPath.length()-10).replace('/', '-');
		 // Rejected lines go under a broadcastorder subdirectory of the exception path.
		 exceptionOutputPath = exceptionOutputPath + "/broadcastorder";
		mos = new MultipleOutputs<Text, NullWritable>(context);
		super.setup(context);
	}

	@Override
	protected void cleanup(Context context) throws IOException, InterruptedException {
		// Closing flushes what was written to the exception output.
		mos.close();
		super.cleanup(context);
	}


	@Override
	protected void map(Object key, Text value, Context context) throws IOException, InterruptedException {
		// The line is split on single spaces, so two spaces in a row produce an empty token.
		String[] inputarray = value.toString().split(" ");
		if(inputarray==null || inputarray.length <=1){
			counter = context.getCounter("map", "illegalbroadcastcount");
			counter.increment(1);
			mos.write("broadcastorder", value, NullWritable.get(), exceptionOutputPath);
		}else{
			StringBuffer buffer = new StringBuffer();
			// Tokens past the ninth are dropped and missing ones become empty fields, so "a b c"
			// gives "<date> a", "b", "c" and six empty fields.
			for(int i=0;i < 9 ;i ++){
				if(i == 0){
					buffer.append(dateStr).append(" ").append(inputarray[0]);
				}else if(i < inputarray.length){
					buffer.append(inputarray[i]);
				}else {
					buffer.append("");
				}
				buffer.append(Constant.SPLIT_CHARTER);
			}
			// Each of the nine fields is followed by a separator, and only the final trailing one
			// is removed here.
			outputKey.set(StringUtils.substringBeforeLast(buffer.toString(), Constant.SPLIT_CHARTER));
			counter = context.getCounter("map", "succbroadcastcount");
			counter.increment(1);
			context.write(outputKey, NullWritable.get());
		}
	}
}
