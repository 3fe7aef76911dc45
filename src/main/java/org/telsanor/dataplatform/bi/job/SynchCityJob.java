/*
 * Runs a map-only Hadoop job that appends city bounds from a lookup file to each record of one
 * day's input. run first picks the work date: yesterday by default, or one argument in yyyy-MM-dd
 * or yyyyMMdd form. It then adds the lookup file to the distributed cache, fills the date
 * placeholders in the input and output path templates, and deletes any existing output. Finally it
 * waits for the job to finish. Both fill helpers do the same substitution.
 */
package org.telsanor.dataplatform.bi.job;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.job.map.SynchCityMaper;

public class SynchCityJob extends Configured implements Tool {

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new SynchCityJob(), args));
    }
    
    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = new Configuration(getConf());
        // Path templates come from this classpath resource. -D options, which ToolRunner put in
        // getConf(), override its values.
        conf.addResource("configuration.distr.xml");
        
        Date today = new Date();
        String[] otherArgs = new GenericOptionsParser(conf, args)
                        .getRemainingArgs();

        // More than one positional argument prints usage and exits with -1 before any job is
        // built.
        if (0 != otherArgs.length && 1 != otherArgs.length) {
            printUsage();
            System.exit(-1);
        } else if (0 == otherArgs.length) {
            // With no argument the previous day is used; run on 2013-01-02, the paths are filled
            // for 2013-01-01.
            today = DateUtil.addDay(today, -1);
        } else if (1 == otherArgs.length) {
            String date_str = otherArgs[0];
            try {
                // The dashed form is tried first, and the compact form such as 20130101 only if
                // that throws; if both fail the program exits with -2.
                today = DateUtil.stringToDate(date_str, DateStyle.YYYY_MM_DD);
            } catch (Exception e) {
                try {
                    today = DateUtil.stringToDate(date_str, DateStyle.YYYYMMDD);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
                    System.exit(-2);
                }
            }
        }
        // 直接存入分布式缓存
        String cacheinputpath = conf.get("mapred.job.synchcity.input.datapath.template",
                        "");
        // The lookup URI gets no date substitution. SynchCityMaper.setup reads only the first
        // cached file, so this must remain the first one added.
        DistributedCache.addCacheFile(new URI(cacheinputpath),
                        conf);

        Job job = new Job(conf, "SynchCityJob");
        
        // set map class
        job.setJarByClass(SynchCityJob.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setMapperClass(SynchCityMaper.class);
        
        // No reducer
        job.setNumReduceTasks(0);

        // set input path
        String inputpath = conf.get("mapred.job.tempsynchcity.input.datapath.template", "");
        if ("".equalsIgnoreCase(inputpath)) {
            System.out.println("ERROR.job input path is \"\"");
            System.exit(-3);
        }
        // A template /data/${year}/${month}/${day} with 2013-01-01 becomes /data/2013/01/01.
        inputpath = fillInputPathStringByDate(inputpath, today);
        FileInputFormat.addInputPath(job, new Path(inputpath));

        // set output path
        String outputpath = conf.get("mapred.job.cityinfo.output.datapath.template", "");
        if ("".equalsIgnoreCase(outputpath)) {
            System.out.println("ERROR.job output path is \"\"");
            System.exit(-3);
        }
        outputpath = fillOutputPathStringByDate(outputpath, today);

        // The output directory is removed recursively first, because FileOutputFormat rejects an
        // existing one; this lets the same date be rerun.
        FileSystem fs = FileSystem.get(URI.create(outputpath), conf);
        fs.delete(new Path(outputpath), true);
        FileOutputFormat.setOutputPath(job, new Path(outputpath));

        return job.waitForCompletion(true) ? 0 : 1;
    }
    
    private static void printUsage() {
        System.out.println("Usage : \n\taddSnameCityJob, \t\t\tto do 'today' job,"
                        + " 'today' is the default date.\n"
                        + "\taddSnameCityJob date(eg.2013-01-01), \tto do 'date' job.\n");
    }
    
    /**
     * Formats a four-digit year and a zero-padded two-digit month and day in the default time
     * zone, then replaces every occurrence of each placeholder. A template without placeholders
     * comes back unchanged.
     */
    private static String fillInputPathStringByDate(String inputpath, Date work_date) {
        SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
        String work_year = sdf_year.format(work_date);

        SimpleDateFormat sdf_month = new SimpleDateFormat("MM");
        String work_month = sdf_month.format(work_date);

        SimpleDateFormat sdf_day = new SimpleDateFormat("dd");
        String work_day = sdf_day.format(work_date);

        inputpath = inputpath.replace("${year}", work_year).replace("${month}", work_month)
                        .replace("${day}", work_day);

        return inputpath;
    }
    
    /**
     * Same substitution as fillInputPathStringByDate, applied to the output template.
     */
    private static String fillOutputPathStringByDate(String outputpath, Date work_date) {
        SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy");
        String work_year = sdf_year.format(work_date);

        SimpleDateFormat sdf_month = new SimpleDateFormat("MM");
        String work_month = sdf_month.format(work_date);

        SimpleDateFormat sdf_day = new SimpleDateFormat("dd");
        String work_day = sdf_day.format(work_date);

        outputpath = outputpath.replace("${year}", work_year).replace("${month}", work_month)
                        .replace("${day}", work_day);

        return outputpath;
    }

}
