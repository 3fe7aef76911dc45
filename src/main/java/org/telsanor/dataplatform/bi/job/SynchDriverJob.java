/*
 * Runs a daily MapReduce job that merges one day's new rows with the previous day's merged output.
 * run picks the processing date: yesterday by default, or a date given on the command line. It
 * fills date placeholders in path templates read from the configuration and ships a preferences
 * file to the mapper through the distributed cache. It also stores the processing date and whether
 * the previous day's output has a _SUCCESS marker, both of which the reducer's setup reads. The
 * output template is also the previous-day input template, so each day's result becomes the next
 * day's old input.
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
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.job.map.SynchDriverMaper;
import org.telsanor.dataplatform.bi.job.reduce.SynchDriverReducer;

public class SynchDriverJob extends Configured implements Tool {
	/**
	 * Replaces each ${year}, ${month} and ${day} placeholder with the date's four-digit year and
	 * zero-padded two-digit month and day; a template without placeholders comes back unchanged.
	 */
	private static String fillInputPathStringByDate(String inputPathString,
			Date date) {
		String year = new SimpleDateFormat("yyyy").format(date);
		String month = new SimpleDateFormat("MM").format(date);
		String day = new SimpleDateFormat("dd").format(date);
		return inputPathString.replace("${year}", year)
				.replace("${month}", month).replace("${day}", day);
	}

	/**
	 * Performs the same substitution as fillInputPathStringByDate.
	 */
	private static String fillOutputPathStringByDate(String inputPathString,
			Date date) {
		String year = new SimpleDateFormat("yyyy").format(date);
		String month = new SimpleDateFormat("MM").format(date);
		String day = new SimpleDateFormat("dd").format(date);
		return inputPathString.replace("${year}", year)
				.replace("${month}", month).replace("${day}", day);
	}

	private static void printUsage() {
		System.out
				.println("Usage : \n"
						+ "\t"
						+ "synchDriverJob"
						+ ", \t\t\tto do 'today' job, 'today' is the default date.\n"
						+ "\t"
						+ "synchDriverJob"
						+ " date(eg.2013-01-01), \tto do 'date' job."
						+ "\n");
	}

	/**
	 * run's return value (0 when the job succeeds, 1 otherwise) becomes the process exit code.
	 */
	public static void main(String[] args) throws Exception {
		int exitCode = ToolRunner
				.run(new SynchDriverJob(), args);
		System.exit(exitCode);
	}

	@Override
	public int run(String[] args) throws Exception {
		// Copies the Tool configuration and adds the configuration.distr.xml resource before any
		// path template is read.
		Configuration conf = new Configuration(getConf());
		conf.addResource("configuration.distr.xml");
		Date date = new Date();
		String[] otherArgs = new GenericOptionsParser(conf, args)
				.getRemainingArgs();
		// No extra argument means yesterday. One argument is tried in YYYY_MM_DD style, then
		// YYYYMMDD, and the job exits with -2 if neither parses. More arguments print usage and
		// exit with -1.
		if ((0 == otherArgs.length) || (1 == otherArgs.length)) {
			if(0 == otherArgs.length) {
				date = DateUtil.addDay(date, -1);
			}
			else if(1 == otherArgs.length) {
				String day = otherArgs[0];
				try {
					date = DateUtil.stringToDate(day, DateStyle.YYYY_MM_DD);
				} catch (Exception e) {
					try {
						date = DateUtil.stringToDate(day, DateStyle.YYYYMMDD);
					}
					catch(Exception e1) {
						e1.printStackTrace();
						System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
						System.exit(-2);
					}
				}
			}
		}
		else {
			printUsage();
			System.exit(-1);
		}
		
		// Each template must be non-empty, or the job exits with -3 before anything is submitted.
		// This is the only file added to the cache, so the mapper's setup finds it as the first
		// local cache file.
		String driverpath = conf.get("mapred.job.preferdriver.input.datapath.template", "");
		if ("".equalsIgnoreCase(driverpath)) {
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		String driverpathStr = fillInputPathStringByDate(
				driverpath, date);
		DistributedCache.addCacheFile(new URI(driverpathStr), conf);
		
		
		String newinputPath = conf.get("mapred.job.tempsynchdriver.input.datapath.template", "");
		if ("".equalsIgnoreCase(newinputPath)) {
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		String newinputPathStr = fillInputPathStringByDate(
				newinputPath, date);
		
		String oldinputPath = conf.get("mapred.job.synchdriver.output.datapath.template", "");
		if ("".equalsIgnoreCase(oldinputPath)) {
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		// The old input is the previous run's output: the output template filled with the day
		// before the processing date.
		String oldinputPathStr = fillInputPathStringByDate(oldinputPath, DateUtil.addDay(date, -1));
		FileSystem fs = FileSystem.get(URI.create(oldinputPathStr), conf);
		Path oldinputPathSuccessStr = new Path(oldinputPathStr + "/_SUCCESS");
		// The reducer uses this flag to choose how check and active dates are derived; it tests
		// the _SUCCESS marker, while the input check below tests only the folder.
		boolean olddriverexists = fs.exists(oldinputPathSuccessStr);
		conf.set("olddriverexists", String.valueOf(olddriverexists));
		conf.set("executeDate", DateUtil.dateToString(date, DateStyle.YYYY_MM_DD));
		System.out.println(DateUtil.dateToString(date, DateStyle.YYYY_MM_DD));
		Job job = new Job(conf, "SynchDriverJob");
		job.setJarByClass(SynchDriverJob.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(Text.class);
		job.setMapperClass(SynchDriverMaper.class);
		job.setReducerClass(SynchDriverReducer.class);
		job.setOutputKeyClass(NullWritable.class);
		job.setOutputValueClass(Text.class);
		job.setNumReduceTasks(4);

		FileInputFormat.addInputPath(job, new Path(newinputPathStr));
		// Without the day before's folder (the first run) only the new rows are read.
		if (fs.exists(new Path(oldinputPathStr))) {
			FileInputFormat.addInputPath(job, new Path(oldinputPathStr));
		}
		
		// Filled with the processing date; any existing folder there is deleted recursively, so
		// rerunning the same date replaces its output.
		String outputPath = conf.get("mapred.job.synchdriver.output.datapath.template", "");
		if ("".equalsIgnoreCase(outputPath)) {
			System.out.println("ERROR.job output path is \"\"");
			System.exit(-3);
		}
		String outputPathStr = fillInputPathStringByDate(outputPath, date);
		fs.delete(new Path(outputPathStr), true);
		FileOutputFormat.setOutputPath(job, new Path(outputPathStr));
		System.out.println("newinputPathStr="+newinputPathStr+"  oldinputPathStr"+oldinputPathStr);
		return job.waitForCompletion(true) ? 0 : 1;
	}

}
