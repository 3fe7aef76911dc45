/*
 * Runs a Hadoop MapReduce job that counts passenger needs for one day of order records. The day is
 * either the single optional argument or, by default, the day before the run. It is filled into
 * two path templates from the configuration, which give the input and output directories.
 * PassengerNeedcntMaper keys records by area and passenger, and PassengerNeedcntReducer writes one
 * count line per key. The exit code is 0 on success and 1 on failure; bad arguments or missing
 * templates end the process earlier with negative codes.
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
import org.telsanor.dataplatform.bi.job.map.PassengerNeedcntMaper;
import org.telsanor.dataplatform.bi.job.reduce.PassengerNeedcntReducer;

/**
 * 乘客需求数统计job
 * 
 */
public class PassengerNeedcntJob extends Configured implements Tool {

	/**
	 * ToolRunner parses the generic Hadoop options into the configuration before calling run, and
	 * run's return value becomes the process exit code.
	 */
	public static void main(String[] args) throws Exception {
		int exitCode = ToolRunner.run(new PassengerNeedcntJob(), args);
		System.exit(exitCode);
	}

	@Override
	public int run(String[] args) throws Exception {
		// A copy of getConf(), which holds the generic options that ToolRunner parsed.
		Configuration conf = new Configuration(getConf());
		conf.addResource("configuration.distr.xml"); // 加载配置
		// Starts as the current time and is replaced on every path that continues: by the previous
		// day, or by the parsed argument.
		Date date = new Date();
		// 将hadoop 提供的一般参数都放入conf
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// Two or more leftover arguments print usage and exit with -1; zero or one argument
		// continues.
		if ((otherArgs.length != 0) && (1 != otherArgs.length)) {
			printUsage();
			System.exit(-1);
		} else if (otherArgs.length == 0) {
			date = DateUtil.addDay(date, -1);//缺省则默认为前一天
		} else if (1 == otherArgs.length) {
			String dateString = otherArgs[0];// 解析date 参数
			// The argument is tried first in the dashed day format and then in the compact one; if
			// both fail, the process exits with -2.
			try {
				date = DateUtil.stringToDate(dateString, DateStyle.YYYY_MM_DD);
			} catch (Exception e) {
				try {
					date = DateUtil.stringToDate(dateString, DateStyle.YYYYMMDD);
				} catch (Exception pe) {
					pe.printStackTrace();
					System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
					System.exit(-2);
				}
			}
		}

		Job job = new Job(conf, "PassengerNeedcntJob");
		job.setJarByClass(PassengerNeedcntJob.class);

		// 设置输出的类型
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);

		job.setOutputKeyClass(Text.class);
		// With a NullWritable value, each output line holds only the reducer's key text.
		job.setOutputValueClass(NullWritable.class);

		job.setMapperClass(PassengerNeedcntMaper.class);
		job.setReducerClass(PassengerNeedcntReducer.class);
		
		//job input格式
		String inputPathStr = conf.get("mapred.job.order.input.datapath.template", "");
		// A missing template key falls back to the empty string, which stops the process with exit
		// code -3; the output template below is checked the same way.
		if ("".equalsIgnoreCase(inputPathStr)) {
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		inputPathStr = fillInputPathStringByDate(inputPathStr, date);
		FileInputFormat.addInputPath(job, new Path(inputPathStr));
		
		//输出格式
		String outputPath = conf.get("mapred.job.passengerneedcnt.output.datapath.template", "");
		if ("".equalsIgnoreCase(outputPath)) {
			System.out.println("ERROR.job output path is \"\"");
			System.exit(-3);
		}
		outputPath = fillOutputPathStringByDate(outputPath, date);
		FileSystem fs = FileSystem.get(URI.create(outputPath), conf);// 若output已经存在，则会抛错
		// Deletes recursively, so a rerun for the same day replaces the earlier results.
		fs.delete(new Path(outputPath), true);// 删除
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		
		// Blocks until the job ends, printing progress, and maps success to 0 and failure to 1.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	private static void printUsage() {
		System.out.println("Usage : \n\t" +
				"PassengerNeedcntJob, \t\t\t" +
				"to do 'today' job, 'today' is the default date.\n\t" +
				"PassengerNeedcntJob date(eg.2013-01-01), \t" +
				"to do 'date' job.\n");
	}
	
	/**
	 * Replaces each ${year}, ${month} and ${day} with the date's four-digit year and zero-padded
	 * two-digit month and day, so month 3 becomes 03; a template without placeholders comes back
	 * unchanged.
	 */
	private static String fillInputPathStringByDate( String inputPathString, Date date ) {
		SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
		String year = yearDateFormat.format(date); // 2012
		SimpleDateFormat monthDateFormat = new SimpleDateFormat("MM");
		String month = monthDateFormat.format(date); // 11
		SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd");
		String day = dayDateFormat.format(date); // 30
		inputPathString = inputPathString.replace("${year}", year);
		inputPathString = inputPathString.replace("${month}", month);
		inputPathString = inputPathString.replace("${day}", day);
		return inputPathString;
	}
	
	private static String fillOutputPathStringByDate( String outputPathString, Date date ) {
		SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
		String year = yearDateFormat.format(date); // 2012
		SimpleDateFormat monthDateFormat = new SimpleDateFormat("MM");
		String month = monthDateFormat.format(date); // 11
		SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd");
		String day = dayDateFormat.format(date); // 30
		outputPathString = outputPathString.replace("${year}", year);
		outputPathString = outputPathString.replace("${month}", month);
		outputPathString = outputPathString.replace("${day}", day);
		return outputPathString;
	}
}
