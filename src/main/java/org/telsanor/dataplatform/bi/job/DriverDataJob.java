/*
 * Builds and runs one MapReduce job that reads a single date-specific driver input directory and
 * writes the driverdata* directory for the chosen day, week or month period. The period ("1", "7"
 * or "30") and an optional date come from the positional arguments and are stored in the
 * configuration as timeLength and executedate before the Job is built. The input template is the
 * same for every period; only the job name and output template depend on it. DriverCityJoinJob
 * reads the driverdata* keys written here as its input, so it needs this job's output for the same
 * date and period.
 */
package org.telsanor.dataplatform.bi.job;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.job.map.DriverDataMaper;
import org.telsanor.dataplatform.bi.job.reduce.DriverDataReducer;

/**
 * 日、周、月 司机注册、审核、激活业务数据计算MapReduce JOB
 *
 */
public class DriverDataJob extends Configured implements Tool {

    /**
     * The process exits with run's result, 0 on success and 1 on job failure; argument and path
     * errors exit earlier inside run with -1, -2 or -3.
     */
    public static void main(String[] args) throws Exception {
        int exitCode = ToolRunner.run(new DriverDataJob(), args);
        System.exit(exitCode);
    }

    @Override
    public int run(String[] args) throws Exception {
        // Copies the Tool's configuration and adds configuration.distr.xml, where the path
        // templates below are looked up.
        Configuration conf = new Configuration(getConf());
        conf.addResource("configuration.distr.xml");

        Date date = new Date();
        String timeLength = "1";//默认表示日数据

        //工具类,获取命令行的配置信息
        GenericOptionsParser parser = new GenericOptionsParser(conf, args);
        String[] otherArgs = parser.getRemainingArgs();

        // No positional arguments or more than two prints usage and exits with -1.
        if ((0 == otherArgs.length) || (2 < otherArgs.length)) {
            printUsage();
            System.exit(-1);
        } else if (1 == otherArgs.length) {
            // With one argument the date is yesterday.
            date = DateUtil.addDay(date, -1);//默认执行当天的前一天的数据
            // Example: the single argument "1" selects the daily job name and output template.
            timeLength = otherArgs[0];
        } else if (2 == otherArgs.length) {
            //解析指定的日期
            String dateStr = otherArgs[1];
            try {
                // The dashed style first, then the compact style only if this throws.
                date = DateUtil.stringToDate(dateStr, DateStyle.YYYY_MM_DD);
                timeLength = otherArgs[0];
            } catch (Exception e) {
                try {
                    date = DateUtil.stringToDate(dateStr, DateStyle.YYYYMMDD);
                    timeLength = otherArgs[0];
                } catch (Exception e1) {
                    // 简单错误提示
                    e1.printStackTrace();
                    // Reached only when both date styles fail on the second argument.
                    System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
                    System.exit(-2);//执行失败,-2表示时间解析错误
                } 
            }
        }
        //设置完成后继续一下解析job类型
        if (!"1".equals(timeLength) && !"7".equals(timeLength) && !"30".equals(timeLength)) {
            // Exact string match after both argument forms, so values such as "7 " exit with -1.
            System.out.println("ERROR.Parameter 'timelength' can not be parsed. Please check it.");
            System.exit(-1);//执行失败,-1表示参数错误
        }

        //设置关键参数到上下文环境
        conf.set("timeLength", timeLength);
        // Always the YYYY_MM_DD style, whichever style parsed the argument.
        conf.set("executedate", DateUtil.dateToString(date, DateStyle.YYYY_MM_DD));//执行时间

        Job job = null;
        // The Job takes its own copy of conf, so it is built only after timeLength and executedate
        // are set.
        if ("1".equals(timeLength)) {
            job = new Job(conf, "DriverDataDayJob");
        } else if ("7".equals(timeLength)) {
            job = new Job(conf, "DriverDataWeekJob");
        } else {//默认表示月参数
            job = new Job(conf, "DriverDataMonthJob");
        }

        job.setJarByClass(DriverDataJob.class);

        job.setMapperClass(DriverDataMaper.class);
        job.setReducerClass(DriverDataReducer.class);

        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        // NullWritable values make the default text output write each record as its key alone.
        job.setOutputValueClass(NullWritable.class);

        //设置单reducer,规定结果全局排序
        job.setNumReduceTasks(1);

        String outputPathStr = "";
        String outputPathTemplate = "";

        String inputPathStr = "";
        String inputPathTemplate = "";
        // Read once for every period, so day, week and month runs start from the same input
        // template filled with the run date.
        inputPathTemplate = conf.get("mapred.job.driver.input.datapath.template", "");
        // Only the output template depends on the period; anything not "1" or "7" here is "30".
        if ("1".equals(timeLength)) {
            outputPathTemplate = conf.get("mapred.job.driverdataday.output.datapath.template", "");
        } else if ("7".equals(timeLength)) {
            outputPathTemplate = conf.get("mapred.job.driverdataweek.output.datapath.template", "");
        } else {
            //默认表示月参数
            outputPathTemplate = conf.get("mapred.job.driverdatamonth.output.datapath.template", "");
        }

        //填充源数据路径
        if ("".equalsIgnoreCase(inputPathTemplate)) {
            // conf.get returns "" for a missing key, so an absent input template exits with -3.
            System.out.println("ERROR.job input path is \"\"");
            System.exit(-3);
        }
        inputPathStr = fillInputPathStringByDate(inputPathTemplate, date);

        //设置依赖的结构化数据的目录到上下文
        FileInputFormat.addInputPath(job, new Path(inputPathStr));

        if ("".equalsIgnoreCase(outputPathTemplate)) {
            System.out.println("ERROR.job output path is \"\"");
            System.exit(-3);
        }
        // This directory is deleted recursively next, since FileOutputFormat fails on an existing
        // output directory; reruns for a date replace the old output.
        outputPathStr = fillOutputPathStringByDate(outputPathTemplate, date);
        //删除最后一级目录名强制创建
        FileSystem.get(URI.create(outputPathStr), conf).delete(new Path(outputPathStr), true);
        FileOutputFormat.setOutputPath(job, new Path(outputPathStr));

        System.out.println("**********inputPathStr=" + inputPathStr + "   outputPath=" + outputPathStr + " timeLength=" + timeLength);

        // Blocks until the job ends, printing progress; 0 or 1 goes back to main.
        return job.waitForCompletion(true) ? 0 : 1;

    }

    /**
     * Shown only for a wrong argument count, just before the exit with -1.
     */
    private static void printUsage() {
        System.out.println("Usage : " + "\n\t" + "DriverDayJob" + ", \t\t\t"
                + "to do 'today' job, 'today' is the default date." + "\n\t" + "DriverDayJob"
                + " date(eg.2013-01-01), " + "\t" + "to do 'date' job." + "\n");
    }

    /**
     * 根据日期来填充输入hdfs路径的字符串
     *
     * @param inputPathTemplate
     * @param date
     * @return
     */
    private static String fillInputPathStringByDate(String inputPathTemplate,
                                                      Date date) {
        // Zero-padded parts in the default time zone: day 5 of month 3 fills ${month} with 03 and
        // ${day} with 05, replacing every occurrence.
        String yearValue = new SimpleDateFormat("yyyy").format(date);
        String monthValue = new SimpleDateFormat("MM").format(date);
        String dayValue = new SimpleDateFormat("dd").format(date);
        return inputPathTemplate.replace("${year}", yearValue).replace("${month}", monthValue).replace("${day}", dayValue);
    }

    /**
     * 根据日期来填充输出hdfs路径的字符串
     *
     * @param outputPathTemplate
     * @param date
     * @return
     */
    private static String fillOutputPathStringByDate(String outputPathTemplate, Date date) {
        // Same substitution as fillInputPathStringByDate, applied to the output template; a
        // template without placeholders comes back unchanged.
        String yearValue = new SimpleDateFormat("yyyy").format(date);
        String monthValue = new SimpleDateFormat("MM").format(date);
        String dayValue = new SimpleDateFormat("dd").format(date);
        return outputPathTemplate.replace("${year}", yearValue).replace("${month}", monthValue).replace("${day}", dayValue);
    }
}
