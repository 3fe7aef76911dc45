/*
 * Appends longitude and latitude bounds to each input line, looked up by the line's first
 * "||"-separated field. setup loads the first distributed-cache file into cityMap once per task,
 * before any map call. map then extends each record and writes it with a null key. The buffer and
 * parse fields are reused across calls to avoid per-record allocation.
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
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchCityMaper extends Mapper<Object, Text, NullWritable, Text> {

    private Logger log = LoggerFactory.getLogger(SynchCityMaper.class);

    // S_Name,LgtMin,LgtMax,LttMin,LttMax
    private Map<String, String> cityMap = new HashMap<String, String>();

    private String lgtminStr, lgtmaxStr, lttminStr, lttmaxStr, lineStr, tempStr;
    private String[] lineArr;

    private Text outputValue = new Text();
    private StringBuffer sb = new StringBuffer();

    @Override
    protected void map(Object key, Text value, Context context) throws IOException,
                    InterruptedException {
        sb.setLength(0);
        lineStr = value.toString();
        // Limit 2 splits only at the first "||"; a line without "||" becomes its own key.
        lineArr = lineStr.split("\\|\\|", 2);
        tempStr = cityMap.get(lineArr[0]);

        // Unmatched records get seven empty "||" slots. Matched ones get four plus the bounds,
        // whose three internal separators also make seven, so the field count is the same.
        if (null == tempStr) { // 如果没有对应的数据
            sb.append(lineStr).append("||").append("||").append("||").append("||")
                            .append("||").append("||").append("||");
        } else { // 则写入对应数据
            sb.append(lineStr).append("||").append("||").append("||").append("||")
                            .append(tempStr);
        }
        outputValue.set(sb.toString());
        context.write(NullWritable.get(), outputValue);
    }
    
    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        try {
            // This local sb shadows the field, leaving map's buffer untouched.
            StringBuffer sb = new StringBuffer();
            Path[] localFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());

            if (null != localFiles && localFiles.length > 0) {
                BufferedReader in = new BufferedReader(new FileReader(localFiles[0].toUri().getPath()));
                try {
                    String tmp;
                    while ((tmp = in.readLine()) != null) {
                        sb.setLength(0);
                        // Limit 5 keeps any further "||" inside the last field. Lines with fewer
                        // fields or an empty name are skipped, and a repeated name replaces the
                        // earlier entry.
                        lineArr = StringUtils.trimToEmpty(tmp).split("\\|\\|", 5);
                        if (lineArr != null && lineArr.length == 5
                                        && StringUtils.isNotEmpty(lineArr[0])) {
                            lgtminStr = lineArr[1];
                            lgtmaxStr = lineArr[2];
                            lttminStr = lineArr[3];
                            lttmaxStr = lineArr[4];
                            sb.append(lgtminStr).append("||")
                                          .append(lgtmaxStr).append("||").append(lttminStr)
                                          .append("||").append(lttmaxStr);
                            cityMap.put(lineArr[0], sb.toString());
                        }
                    }
                } finally {
                    // The size is logged even when reading fails partway.
                    in.close();
                    log.info("*******cityMap.size()=" + cityMap.size());
                }
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            // Rethrown after logging so the task fails instead of marking every record unmatched.
            throw e;
        }
    }
}
