/*
 * Writes each key once with a null value, so identical lines that the framework groups under one
 * key come out as a single line.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class BroadcastorderReducer extends Reducer<Text, NullWritable, Text, NullWritable> {

	@Override
	protected void reduce(Text key, Iterable<NullWritable> values, Context context) throws IOException,
			InterruptedException {

		context.write(key, NullWritable.get());
	}
}
