/*
 * Runs a map-only Hadoop job that reformats one day's broadcast-order text lines and writes them
 * under date-filled paths. The day is yesterday when no argument is given, or the one date
 * argument otherwise. Three path templates are read from the configuration and their ${year},
 * ${month} and ${day} placeholders are filled with that day. The filled exception path is passed
 * to the mapper through the configuration key "exceptionOutputPath". The output and exception
 * directories are removed before the job is submitted.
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
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.job.map.BroadcastorderMaper;

public class ETLBroadcastorderJob extends Configured implements Tool{
	
	
	/**
	 * The exit status is run's result: 0 on success and 1 on job failure, while argument and
	 * configuration errors exit earlier with -1, -2 or -3.
	 */
	public static void main(String[] args) throws Exception {
		int ret = ToolRunner.run(new ETLBroadcastorderJob(), args);
		System.exit(ret);
	}

	public int run(String[] args) throws Exception {

		// Copies the Tool configuration so that the added resource and the settings below apply
		// only to this job.
		Configuration conf = new Configuration(getConf());
		conf.addResource("configuration.distr.xml");
		
		//关闭推测执行
		conf.set("mapred.map.tasks.speculative.execution", "false");
		conf.set("mapred.reduce.tasks.speculative.execution", "false");
		
		// Starts as the current time, and each valid argument branch below replaces it.
		Date dateParam = new Date();
		//fetch args
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		//check args
		if (0 != otherArgs.length && 1 != otherArgs.length) {
			// More than one argument prints usage and exits with -1.
			printUsage();
			System.exit(-1);
		} else if (0 == otherArgs.length) { // do yesterday's job
			dateParam = DateUtil.addDay(dateParam, -1);
		} else if (1 == otherArgs.length) { // do date's job
			String dateStr = otherArgs[0];
			//parse date
			try {
				// Tries the YYYY_MM_DD style first and falls back to YYYYMMDD; if both fail, the
				// process exits with -2.
				dateParam = DateUtil.stringToDate(dateStr, DateStyle.YYYY_MM_DD);
			} catch (Exception e) {
				try {
					dateParam = DateUtil.stringToDate(dateStr, DateStyle.YYYYMMDD);
				} catch (Exception e1) {
					e1.printStackTrace();
					System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
					System.exit(-2);
				}
			}
		}
		//set job exception data output path
		String exceptionOutputPath = conf.get("mapred.job.etlbroadcastorder.exception.output.datapath.template", "");
		// A missing key yields the "" default, so an absent template and an empty one both exit
		// with -3.
		if("".equalsIgnoreCase(exceptionOutputPath)){
			System.out.println("ERROR.job exceptionOutputPath path is \"\"");
			System.exit(-3);
		}
		exceptionOutputPath = fillOutputPathStringByDate(exceptionOutputPath, dateParam);
		// The mapper reads this key and takes the last ten characters of the value as its date, so
		// the filled path must end in a ten-character year/month/day part.
		conf.set("exceptionOutputPath", exceptionOutputPath);
		//prepare job
		Job job = new Job(conf, "ETLBroadcastorderJob");

		job.setJarByClass(ETLBroadcastorderJob.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(NullWritable.class);

		//==================Map阶段===================
		job.setMapperClass(BroadcastorderMaper.class);

		//==================Reduce阶段===================
		job.setNumReduceTasks(0);
		
		//设置多文件输出
		MultipleOutputs.setCountersEnabled(job, true);
		// Lazy output creates part files only when a record is written, so tasks that write
		// nothing leave no empty files.
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
		// Lines the mapper rejects go to this named output at the exception path.
		MultipleOutputs.addNamedOutput(job,"broadcastorder", TextOutputFormat.class, Text.class, NullWritable.class);
		
		
		//==================Input & Output===================
		//set job input path
		String inputPathTemplate = conf.get("mapred.job.etlbroadcastorder.input.datapath.template", "");
		if("".equalsIgnoreCase(inputPathTemplate)){
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		inputPathTemplate = fillInputPathStringByDate(inputPathTemplate, dateParam);
		FileInputFormat.addInputPath(job, new Path(inputPathTemplate));
		//set job out path
		String outputPathTemplate = conf.get("mapred.job.etlbroadcastorder.output.datapath.template", "");
		if("".equalsIgnoreCase(outputPathTemplate)){
			System.out.println("ERROR.job output path is \"\"");
			System.exit(-3);
		}
		// The output template is filled with the same placeholder rules as the input template.
		outputPathTemplate = fillInputPathStringByDate(outputPathTemplate, dateParam);
		FileSystem fs = FileSystem.get(new URI(outputPathTemplate), conf);
		// Both directories are deleted recursively before submission, so a rerun for the same day
		// replaces earlier results and the output directory is absent when the job starts.
		fs.delete(new Path(outputPathTemplate), true);// 删除输出目录
		fs.delete(new Path(exceptionOutputPath), true);// 删除收集日志目录
		FileOutputFormat.setOutputPath(job, new Path(outputPathTemplate));
		// With zero reduce tasks, the mapper output goes straight to the output format.
		boolean retVal = job.waitForCompletion(true);
		return retVal ? 0 : 1;
	}

	private static void printUsage() {
		System.out.println(
				"Usage : \n" +
						"\taddSnameCityJob, \t\t\tto do 'today' job, 'today' is the default date.\n" +
						"\taddSnameCityJob date(eg.2013-01-01), \tto do 'date' job.\n"
		);
	}
	
	/**
	 * 根据传入日期，设置输入目录的数据路径
	 *
	 * @param str
	 * @param date
	 * @return
	 */
	private static String fillInputPathStringByDate(String str, Date date) {
		// Year is four digits and month and day are two digits each, so for month 3 and day 9 the
		// part ${month}/${day} becomes 03/09.
		String year = new SimpleDateFormat("yyyy").format(date);
		String month = new SimpleDateFormat("MM").format(date);
		String day = new SimpleDateFormat("dd").format(date);
		return str.replace("${year}", year).replace("${month}", month).replace("${day}", day);
	}
	
	/**
	 * 根据传入日期，设置输出目录的数据路径
	 *
	 * @param str
	 * @param date
	 * @return
	 */
	private static String fillOutputPathStringByDate(String str, Date date) {
		// Fills the placeholders in the same way as the input-path helper above.
		String year = new SimpleDateFormat("yyyy").format(date);
		String month = new SimpleDateFormat("MM").format(date);
		String day = new SimpleDateFormat("dd").format(date);
		return str.replace("${year}", year).replace("${month}", month).replace("${day}", day);
	}
}
