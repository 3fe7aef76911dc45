/*
 * Runs a Hadoop job that tallies qualifying driver rows for a daily or weekly window. The command
 * line supplies the run length and date; both go into the job configuration, the date fills the
 * input and output path templates read from configuration.distr.xml, the output folder is cleared,
 * and ActiveDriverByDayMaper feeds a single ActiveDriverByDayReducer task. Map output is Text keys
 * with LongWritable counts; final output is Text keys with no value.
 */
package org.telsanor.dataplatform.bi.job;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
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
import org.telsanor.dataplatform.bi.job.map.ActiveDriverByDayMaper;
import org.telsanor.dataplatform.bi.job.reduce.ActiveDriverByDayReducer;

public class ActiveDriverByDayJob extends Configured implements Tool {


	public static void main(String[] args) throws Exception {
		int exitCode = ToolRunner.run(new ActiveDriverByDayJob(), args);
		System.exit(exitCode);
	}

	@Override
	public int run(String[] args) throws Exception {

		Configuration conf = new Configuration(getConf());
		conf.addResource("configuration.distr.xml");

		Date date = new Date();

		// GenericOptionsParser moves Hadoop options such as -D into conf; only the leftover
		// arguments are read here.
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		String timeLength = "1";
		// Exactly one or two leftover arguments are accepted. One sets timeLength and moves the
		// date back one month from now; two give timeLength then a date. Any other count prints
		// usage and exits with -1.
		if (otherArgs.length != 0 && 2 >= otherArgs.length) {
			if (1 == otherArgs.length) {
				date = DateUtil.addMonth(date, -1);
				timeLength = otherArgs[0];//"1"-onDays;"7"-onWeek
			} else if (2 == otherArgs.length) {

				// Tries DateStyle.YYYY_MM_DD first and falls back to DateStyle.YYYYMMDD on any
				// exception; timeLength is assigned only after a date parses, and if both attempts
				// fail the process exits with -2.
				String dateString = otherArgs[1];
				try {
					date = DateUtil.stringToDate(dateString, DateStyle.YYYY_MM_DD);
					timeLength = otherArgs[0];
				} catch (Exception e) {
					try {
						date = DateUtil.stringToDate(dateString, DateStyle.YYYYMMDD);
						timeLength = otherArgs[0];
					} catch (Exception pe) {
						pe.printStackTrace();
						System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
						System.exit(-2);
					}
				}

				// "1" selects the daily paths and "7" the weekly ones; this branch exits with -1
				// for anything else.
				if(!"1".equals(timeLength) && !"7".equals(timeLength)) {
					System.out.println("ERROR.Parameter 'timelength' can not be parsed. Please check it.");
					System.exit(-1);
				}

			}
		} else {
			printUsage();
			System.exit(-1);
		}

		// job controller
		conf.set("timeLength", timeLength);
		// Both settings must come before new Job(conf), because Job takes a copy of the
		// configuration and later changes would not reach the tasks.
		conf.set("executedate", DateUtil.dateToString(date, DateStyle.YYYY_MM_DD));

		Job job = new Job(conf, "ActiveDriverByDayJob");

		job.setJarByClass(ActiveDriverByDayJob.class);
		// mapred
		job.setMapperClass(ActiveDriverByDayMaper.class);
		// reduce
		job.setReducerClass(ActiveDriverByDayReducer.class);
		// output kv
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(LongWritable.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);
		// set reduce num
		job.setNumReduceTasks(1);
		// set input and output dir
		String inputPathStr = "";
		String outputPath = "";
		// In the one-argument form timeLength is not checked; a value other than "1" or "7" leaves
		// both paths empty, and the checks below then exit with -3.
		if ("1".equals(timeLength)){
			inputPathStr = conf.get("mapred.job.activedriverbyday.input.datapath.template", "");
			outputPath = conf.get("mapred.job.activedriverbyday.output.datapath.template", "");
		}else if ("7".equals(timeLength)) {
			// The weekly run reads the same driver rows as the daily run and writes a folder of its own.
			inputPathStr = conf.get("mapred.job.activedriverbyday.input.datapath.template", "");
			outputPath = conf.get("mapred.job.activedriverbyweek.output.datapath.template", "");
		}

		// set input files
		if ("".equalsIgnoreCase(inputPathStr)) {
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		// A template "/data/${year}/${month}/${day}" with date 2016-05-03 becomes
		// "/data/2016/05/03".
		inputPathStr = fillInputPathStringByDate(inputPathStr, date);
		FileInputFormat.addInputPath(job, new Path(inputPathStr));

		// set output files
		if ("".equalsIgnoreCase(outputPath)) {
			System.out.println("ERROR.job output path is \"\"");
			System.exit(-3);
		}

		outputPath = fillOutputPathStringByDate(outputPath, date);
		FileSystem fs = FileSystem.get(URI.create(outputPath), conf);
		// Deletes any existing output recursively, because FileOutputFormat rejects a job whose
		// output directory already exists; a rerun for the same date replaces earlier results.
		fs.delete(new Path(outputPath), true);
		FileOutputFormat.setOutputPath(job, new Path(outputPath));

		System.out.println("**********inputPathStr=" + inputPathStr + "   outputPath=" + outputPath + " timeLength="
				+ timeLength);

		// Blocks and prints progress; returns 0 on success and 1 otherwise, which main passes to
		// System.exit.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	private static void printUsage() {
		System.out
				.println("Usage : \n\tActiveDriverByDayJob, \t\t\tto do 'today' job, 'today' is the default date.\n\tActiveDriverByDayJob date(eg.2013-01-01), \tto do 'date' job.\n");
	}

	/**
	 * Replaces every ${year}, ${month} and ${day} with the four-digit year and two-digit month and
	 * day of date in the JVM's default time zone; a template without placeholders comes back
	 * unchanged.
	 */
	private static String fillInputPathStringByDate(String inputPathString, Date date) {
		SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
		String year = yearDateFormat.format(date);
		SimpleDateFormat monthDateFormat = new SimpleDateFormat("MM");
		String month = monthDateFormat.format(date);
		SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd");
		String day = dayDateFormat.format(date);
		inputPathString = inputPathString.replace("${year}", year);
		inputPathString = inputPathString.replace("${month}", month);
		inputPathString = inputPathString.replace("${day}", day);

		return inputPathString;
	}

	/**
	 * Applies the same substitution as the input template to the output template.
	 */
	private static String fillOutputPathStringByDate(String outputPathString, Date date) {
		SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy");
		String year = yearDateFormat.format(date);
		SimpleDateFormat monthDateFormat = new SimpleDateFormat("MM");
		String month = monthDateFormat.format(date);
		SimpleDateFormat dayDateFormat = new SimpleDateFormat("dd");
		String day = dayDateFormat.format(date);
		outputPathString = outputPathString.replace("${year}", year);
		outputPathString = outputPathString.replace("${month}", month);
		outputPathString = outputPathString.replace("${day}", day);

		return outputPathString;
	}
}
