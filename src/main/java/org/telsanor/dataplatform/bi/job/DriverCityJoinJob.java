/*
 * Builds and runs one MapReduce job that reads a city data directory and the driverdata* directory
 * for the chosen period, and writes that period's driverdatajoin* directory. The period ("1", "7"
 * or "30") comes first and an optional date second; both go into the configuration as timeLength
 * and executedate before the Job is built. The period picks the job name and the driver input and
 * output templates, while the city template is the same for every period. DriverDataJob writes to
 * the driverdata* keys read here, and DriverAddTypeJob reads the driverdatajoin* keys written
 * here, so for a given date and period this job runs between those two.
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
import org.telsanor.dataplatform.bi.job.map.DriverCityJoinMaper;
import org.telsanor.dataplatform.bi.job.reduce.DriverCityJoinReducer;

/**
 * 日、周、月 司机注册(审核、激活)数据与城市关联计算MapReduce JOB
 *
 */
public class DriverCityJoinJob extends Configured implements Tool {

    /**
     * The process exits with run's result, 0 on job success and 1 on failure; argument and path
     * errors exit earlier inside run with -1, -2 or -3.
     */
    public static void main(String[] args) throws Exception {
        int exitCode = ToolRunner.run(new DriverCityJoinJob(), args);
        System.exit(exitCode);
    }

    @Override
    public int run(String[] args) throws Exception {
        // A copy of the Tool's configuration with configuration.distr.xml added from the
        // classpath, the source of every path template below.
        Configuration conf = new Configuration(getConf());
        conf.addResource("configuration.distr.xml");

        Date date = new Date();
        String timeLength = "1";//默认表示日数据

        //工具类,获取命令行的配置信息
        GenericOptionsParser parser = new GenericOptionsParser(conf, args);
        // Only positional arguments remain after the parser consumes generic Hadoop options.
        String[] otherArgs = parser.getRemainingArgs();

        // No positional arguments or more than two prints usage and exits with -1 before any job
        // exists.
        if ((0 == otherArgs.length) || (2 < otherArgs.length)) {
            printUsage();
            System.exit(-1);
        } else if (1 == otherArgs.length) {
            // With one argument the date is yesterday.
            date = DateUtil.addDay(date, -1);//默认执行当天的前一天的数据
            // Example: the single argument "30" selects the monthly job name and templates.
            timeLength = otherArgs[0];
        } else if (2 == otherArgs.length) {
            //解析指定的日期
            String dateStr = otherArgs[1];
            try {
                // The dashed style is tried first, the compact style only if this throws.
                date = DateUtil.stringToDate(dateStr, DateStyle.YYYY_MM_DD);
                timeLength = otherArgs[0];
            } catch (Exception e) {
                try {
                    date = DateUtil.stringToDate(dateStr, DateStyle.YYYYMMDD);
                    timeLength = otherArgs[0];
                } catch (Exception e1) {
                    // 简单错误提示
                    e1.printStackTrace();
                    // Reached only when neither date style parses the second argument.
                    System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
                    System.exit(-2);//执行失败,-2表示时间解析错误
                } 
            }
        }
        //设置完成后继续一下解析job类型
        if (!"1".equals(timeLength) && !"7".equals(timeLength) && !"30".equals(timeLength)) {
            // Exact string comparison, checked after both argument forms, so anything but the
            // three values exits with -1.
            System.out.println("ERROR.Parameter 'timelength' can not be parsed. Please check it.");
            System.exit(-1);//执行失败,-1表示参数错误
        }

        //设置关键参数到上下文环境
        conf.set("timeLength", timeLength);
        // Always stored in the YYYY_MM_DD style, whichever style parsed the date.
        conf.set("executedate", DateUtil.dateToString(date, DateStyle.YYYY_MM_DD));//执行时间

        //设置输入参数
        String cityInputPathStr = "";
        String cityInputPathTemplate = "";
        // Read without regard to the period, so day, week and month runs fill the same city
        // template with the run date.
        cityInputPathTemplate = conf.get("mapred.job.city.input.datapath.template", "");
        //填充源数据路径
        if ("".equalsIgnoreCase(cityInputPathTemplate)) {
            // An absent key gives "" from conf.get, so a missing city template exits with -3
            // before any Job is created.
            System.out.println("ERROR.job city input path is \"\"");
            System.exit(-3);
        }
        cityInputPathStr = fillInputPathStringByDate(cityInputPathTemplate, date);

        Job job = null;
        // Only the job name depends on the period; the Job is built after the conf.set calls
        // because it takes its own copy of conf.
        if ("1".equals(timeLength)) {
            job = new Job(conf, "DriverCityJoinDayJob");
        } else if ("7".equals(timeLength)) {
            job = new Job(conf, "DriverCityJoinWeekJob");
        } else {//默认表示月参数
            job = new Job(conf, "DriverCityJoinMonthJob");
        }

        job.setJarByClass(DriverCityJoinJob.class);

        job.setMapperClass(DriverCityJoinMaper.class);
        job.setReducerClass(DriverCityJoinReducer.class);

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
        // The period picks both templates here; only "30" reaches the else branch, since other
        // values have already exited.
        if ("1".equals(timeLength)) {
            inputPathTemplate = conf.get("mapred.job.driverdataday.output.datapath.template", "");
            // DriverAddTypeJob reads this same key as one of its inputs, so it needs this output
            // for the same date and period.
            outputPathTemplate = conf.get("mapred.job.driverdatajoinday.output.datapath.template", "");
        } else if ("7".equals(timeLength)) {
            inputPathTemplate = conf.get("mapred.job.driverdataweek.output.datapath.template", "");
            outputPathTemplate = conf.get("mapred.job.driverdatajoinweek.output.datapath.template", "");
        } else {//默认表示月参数
            inputPathTemplate = conf.get("mapred.job.driverdatamonth.output.datapath.template","");
            outputPathTemplate = conf.get("mapred.job.driverdatajoinmonth.output.datapath.template","");
        }

        //填充源数据路径
        if ("".equalsIgnoreCase(inputPathTemplate)) {
            // A missing driver input template exits with -3, after the city template passed its
            // own check.
            System.out.println("ERROR.job input path is \"\"");
            System.exit(-3);
        }
        inputPathStr = fillInputPathStringByDate(inputPathTemplate, date);

        //设置依赖的结构化数据的目录到上下文
        FileInputFormat.addInputPath(job, new Path(cityInputPathStr));
        // The city directory is added first, then the driver data directory; both feed the same
        // mapper class.
        FileInputFormat.addInputPath(job, new Path(inputPathStr));

        if ("".equalsIgnoreCase(outputPathTemplate)) {
            System.out.println("ERROR.job output path is \"\"");
            System.exit(-3);
        }
        // The output directory is deleted recursively right after this, since FileOutputFormat
        // fails on an existing directory; a rerun for the same date replaces the old output.
        outputPathStr = fillOutputPathStringByDate(outputPathTemplate, date);
        //删除最后一级目录名强制创建
        FileSystem.get(URI.create(outputPathStr), conf).delete(new Path(outputPathStr), true);
        FileOutputFormat.setOutputPath(job, new Path(outputPathStr));

        System.out.println("**********inputPathStr=" + inputPathStr + "   outputPath=" + outputPathStr + " timeLength=" + timeLength);

        // Blocks until the job ends and prints progress; returns 0 or 1 to main.
        return job.waitForCompletion(true) ? 0 : 1;

    }

    /**
     * Shown only for a wrong argument count, just before the exit with -1.
     */
    private static void printUsage() {
        System.out.println("Usage : " + "\n\t" + "DriverCityJoinJob" + ", \t\t\t"
                + "to do 'today' job, 'today' is the default date." + "\n\t" + "DriverCityJoinJob"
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
        // Zero-padded parts in the default time zone: day 5 of month 3 gives 03 for ${month} and
        // 05 for ${day}, and every occurrence of each placeholder is replaced.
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
    private static String fillOutputPathStringByDate(String outputPathTemplate,
                                                       Date date) {
        // Same substitution as fillInputPathStringByDate, applied to the output template; a
        // template without placeholders comes back unchanged.
        String yearValue = new SimpleDateFormat("yyyy").format(date);
        String monthValue = new SimpleDateFormat("MM").format(date);
        String dayValue = new SimpleDateFormat("dd").format(date);
        return outputPathTemplate.replace("${year}", yearValue).replace("${month}", monthValue).replace("${day}", dayValue);
    }
}
