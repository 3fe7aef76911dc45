/*
 * Runs a map-only Hadoop job that cleans one day of access logs. run merges
 * configuration.distr.xml with command-line overrides, picks the day (the previous day by default,
 * or a date argument), and fills ${year}, ${month} and ${day} in the input, output and exception
 * path templates. It deletes that day's output and exception directories before submitting, so
 * rerunning a day replaces its earlier results. The mapper learns its exception directory only
 * through the "exceptionOutputPath" setting, which is why that key is set on conf before the Job
 * is created from it.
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
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.job.map.ETLAccessMaper;

public class ETLAccessJob extends Configured implements Tool {

    /**
     * ToolRunner applies generic options such as -D to the tool's configuration before calling
     * run, and the process exit status is run's return value.
     */
    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(new ETLAccessJob(), args));
    }


    @Override
    public int run(String[] args) throws Exception {
        // Works on a copy, so the resources and settings added below do not change the
        // configuration held by Configured.
        Configuration conf = new Configuration(getConf());
        conf.addResource("configuration.distr.xml");
        // Speculative execution is turned off so that no task runs as a second, parallel attempt.
        conf.set("mapred.map.tasks.speculative.execution", "false");
        conf.set("mapred.reduce.tasks.speculative.execution", "false");
        // The jar named by this key is put on the task classpath so that the mapper can load the
        // JSON library.
        Path libfastjson = new Path(conf.get("ali.fashjson.jar"));
        DistributedCache.addFileToClassPath(libfastjson, conf);


        // Generic options such as -D were applied by ToolRunner to getConf(), which conf copies,
        // so they override values from configuration.distr.xml. Only the positional arguments
        // remain.
        String[] remainingArgs = new GenericOptionsParser(conf,
                args).getRemainingArgs();

        // Starts as the current moment; it is replaced by the previous day or by the parsed
        // argument below.
        Date day = new Date();


        // Zero or one positional argument is accepted; any other count prints usage and exits with
        // -1.
        if (0 == remainingArgs.length || 1 == remainingArgs.length) {
            if (0 == remainingArgs.length) {
                day = DateUtil.addDay(day, -1);
            } else if (1 == remainingArgs.length) {
                String datetemp = remainingArgs[0];

                try {
                    // The dashed form such as 2013-01-01 is tried first, then the compact form
                    // 20130101; if both fail the process exits with -2.
                    day = DateUtil.stringToDate(datetemp, DateStyle.YYYY_MM_DD);
                } catch (Exception e) {

                    try {
                        day = DateUtil.stringToDate(datetemp, DateStyle.YYYYMMDD);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
                        System.exit(-2);
                    }
                }
            }

        } else {
            printUsage();
            System.exit(-1);
        }


        // An unset or empty template exits with -3, the same code used for the input and output
        // templates.
        String exceptionpathtemp = conf.get("mapred.job.etlaccess.exception.output.datapath.template", "");
        if ("".equalsIgnoreCase(exceptionpathtemp)) {
            System.out.println("ERROR.job exceptionOutputPath path is \"\"");
            System.exit(-3);
        }

        // 替换日期,并设置输出的文件路径
        exceptionpathtemp = fillOutputPathStringByDate(exceptionpathtemp, day);
        // The mapper reads this key in setup and appends /access to it.
        conf.set("exceptionOutputPath", exceptionpathtemp);

        Job job = new Job(conf, "ETLAccessJob");
        job.setJarByClass(ETLAccessJob.class);

        //这里map输出类型是Text参考ETLAccessMaper
        job.setMapOutputKeyClass(Text.class);
        // Each record travels whole in the key, so the value is NullWritable.
        job.setMapOutputValueClass(NullWritable.class);
        //设置mapreduce的map和reduce
        job.setMapperClass(ETLAccessMaper.class);
        // With no reducers, mapper output is written directly by the output format into the output
        // path.
        job.setNumReduceTasks(0);

        //设置多路输出路径
        MultipleOutputs.setCountersEnabled(job, true);
        // The mapper writes rejected lines to this named output, passing its own base path with
        // each write.
        MultipleOutputs.addNamedOutput(job, "access", TextOutputFormat.class, Text.class, NullWritable.class);


        // The filled path may contain glob characters, since FileInputFormat expands them.
        String inputTemplate = conf.get("mapred.job.etlaccess.input.datapath.template", "");
        if ("".equalsIgnoreCase(inputTemplate)) {
            System.out.println("ERROR.job input path is \"\"");
            System.exit(-3);
        }
        // 替换日期
        String inputpath = fillInputPathStringByDate(inputTemplate, day);
        // 设置mapreduce的输入
        FileInputFormat.addInputPath(job, new Path(inputpath));

        // 设置输出的文件路径
        String outputTemplate = conf.get("mapred.job.etlaccess.output.datapath.template", "");
        if ("".equalsIgnoreCase(outputTemplate)) {
            System.out.println("ERROR.job output path is \"\"");
            System.exit(-3);
        }

        // 替换日期,并设置输出的文件路径
        String outputpath = fillOutputPathStringByDate(outputTemplate, day);

        // The file system is chosen from the output path's scheme, and the exception directory is
        // deleted through the same instance.
        FileSystem fs = FileSystem.get(URI.create(outputpath), conf);
        // Recursive delete of this day's previous output; FileOutputFormat refuses to start a job
        // whose output directory already exists.
        fs.delete(new Path(outputpath), true);
        //亦删除异常输出
        fs.delete(new Path(exceptionpathtemp), true);

        FileOutputFormat.setOutputPath(job, new Path(outputpath));

        // Blocks while printing progress, then returns 0 on success and 1 on failure.
        return job.waitForCompletion(true) ? 0 : 1;

    }

    private static void printUsage() {
        System.out.println("Usage : \n" + "\tETLAccessJob, \t\t\t" + "to do 'today' job, 'today' is the default date.\n"
                + "\tETLAccessJob date(eg.2013-01-01), \t" + "to do 'date' job.\n");
    }

    /**
     * Formats the date in the default time zone and replaces every occurrence of each placeholder;
     * for 2013-01-05, /logs/${year}/${month}/${day} becomes /logs/2013/01/05.
     */
    private static String fillInputPathStringByDate(String inputtemplate, Date fill_date) {
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String fill_year = yearFormat.format(fill_date);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
        String fill_month = monthFormat.format(fill_date);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
        String fill_day = dayFormat.format(fill_date);
        return inputtemplate.replace("${year}", fill_year).replace("${month}", fill_month).replace
                ("${day}", fill_day);
    }

    /**
     * Same substitution as the input path, used for both the output and the exception templates.
     */
    private static String fillOutputPathStringByDate(String outputtemplate, Date fill_date) {
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
        String fill_year = yearFormat.format(fill_date);
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
        String fill_month = monthFormat.format(fill_date);
        SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
        String fill_day = dayFormat.format(fill_date);
        return outputtemplate.replace("${year}", fill_year)
                .replace("${month}", fill_month).replace("${day}", fill_day);
    }
}
