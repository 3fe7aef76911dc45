/*
 * Sums the long counts grouped under each key and writes one text record "key||total" per key,
 * with an empty value. The buffers are reused across calls, so each call resets them first.
 */
package org.telsanor.dataplatform.bi.job.reduce;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Sums the driver counts per key and emits "key||count".
 */
public class ActiveDriverByDayReducer extends
        Reducer<Text, LongWritable, Text, NullWritable> {

    private Iterator<LongWritable> iter = null;
    private long drivercnt;

    private StringBuffer sbkey = new StringBuffer();
    private Text outputReduceKey = new Text();

    @Override
    protected void reduce(Text key, Iterable<LongWritable> values,
            Context context) throws IOException, InterruptedException {
        // Reset here because these fields still hold the previous key's total and text.
        drivercnt = 0;
        sbkey.setLength(0);
        iter = values.iterator();

        while (iter.hasNext()) {
            drivercnt += iter.next().get();
        }
        // For example, key "a" with values 3 and 4 yields "a||7".
        sbkey.append(key.toString()).append("||").append(drivercnt);
        outputReduceKey.set(sbkey.toString());

        context.write(outputReduceKey, NullWritable.get());
    }

}
