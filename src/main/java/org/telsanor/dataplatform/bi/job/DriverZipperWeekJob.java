/*
 * Runs a MapReduce job with four reducers that reads the raw driver input for one date and writes
 * under the weekly zipper output template. The date comes from the single optional argument, or by
 * default from today shifted by -1 day through DateUtil.addDay. It is stored as executedate and
 * used to fill the ${year}/${month}/${day} placeholders of both templates before the output is
 * cleared and the job is awaited. DriverDayJob with window 7 uses this output template as its
 * input, so this job must complete first for that date.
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
import org.telsanor.dataplatform.bi.job.map.DriverZipperWeekMaper;
import org.telsanor.dataplatform.bi.job.reduce.DriverZipperWeekReducer;

public class DriverZipperWeekJob extends Configured implements Tool {
	
	public static void main(String[] args) throws Exception {
		System.exit( ToolRunner.run( new DriverZipperWeekJob(), args) );
	}

	@SuppressWarnings("deprecation")
	@Override
	public int run(String[] args) throws Exception {
		Configuration conf = new Configuration(getConf());
		conf.addResource("configuration.distr.xml");
		
		Date date = new Date();
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		// Two or more positional arguments print usage and exit with -1. Zero arguments keep the
		// default date.
		if( 0 != otherArgs.length && 1 != otherArgs.length){
			printUsage();
			System.exit(-1);
		} else if(0 == otherArgs.length){
			//需要将该天的前一天 作为date的值
			date = DateUtil.addDay(date, -1);
		} else if(1 == otherArgs.length){
			String strDate = otherArgs[0];
			// Parses with DateStyle.YYYY_MM_DD, then retries with DateStyle.YYYYMMDD. A second
			// failure prints the stack trace and exits with -2.
			try{
				date = DateUtil.stringToDate(strDate, DateStyle.YYYY_MM_DD);
			}catch(Exception e){
				try{
					date = DateUtil.stringToDate(strDate, DateStyle.YYYYMMDD);
				}catch(Exception e2){
					e2.printStackTrace();
					System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
					System.exit(-2);
				}
			}
		}
		
		// The job copies this configuration, so the date is passed on in DateStyle.YYYY_MM_DD form
		// regardless of the form given.
		conf.set("executedate", DateUtil.dateToString(date, DateStyle.YYYY_MM_DD));
		
		Job job = new Job(conf, "DriverZipperWeekJob");
		job.setJarByClass(DriverDayJob.class);
        job.setMapperClass( DriverZipperWeekMaper.class );
        job.setReducerClass( DriverZipperWeekReducer.class );
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(Text.class);
        // With four reduce tasks the output directory receives four part files, and each key goes
        // to the one chosen by the default hash partitioner.
        job.setNumReduceTasks(4);
		
		String inputPathStr = conf.get("mapred.job.driverzipper.input.datapath.template", "");
		// An absent key falls back to "", which stops the run with exit code -3.
		if( "".equalsIgnoreCase(inputPathStr) ){
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		inputPathStr = fillInputPathStringByDate(inputPathStr, date);
		FileInputFormat.addInputPath( job, new Path(inputPathStr) );
		
		String outputPath = conf.get("mapred.job.driverzipperweek.output.datapath.template", "");
		if( "".equalsIgnoreCase(outputPath) ){
			System.out.println("ERROR.job output path is \"\"");
			System.exit(-3);
		}
		outputPath = fillOutputPathStringByDate(outputPath, date);
		// Removing the existing output directory recursively lets the same date be rerun, because
		// FileOutputFormat refuses an existing directory.
		FileSystem.get(URI.create(outputPath), conf).delete(new Path(outputPath), true);
		FileOutputFormat.setOutputPath( job, new Path(outputPath) );
		
		// Waits for the job with progress output and maps success to 0 and failure to 1.
		return job.waitForCompletion(true) ? 0 : 1;
	}
	
	private static void printUsage(){
		System.out.println(
				"Usage : \n" + 
				"\taddSnameCityJob, \t\t\tto do 'today' job, 'today' is the default date.\n" +
				"\taddSnameCityJob date(eg.2013-01-01), \tto do 'date' job.\n");
	}
	
	/**
	 * Each placeholder becomes a zero-padded field of the date in the default time zone. For
	 * example, 2014-02-09 fills "${year}/${month}/${day}" as "2014/02/09". Templates without
	 * placeholders pass through unchanged.
	 */
	private static String fillInputPathStringByDate(String str, Date date){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
		String year = simpleDateFormat.format(date);
		simpleDateFormat = new SimpleDateFormat("MM");
		String month = simpleDateFormat.format(date);
		simpleDateFormat = new SimpleDateFormat("dd");
		String day = simpleDateFormat.format(date);
		
		str = str.replace("${year}", year);
		str = str.replace("${month}", month);
		str = str.replace("${day}", day);
		return str;
	}
	
	/**
	 * Fills the output template with the same substitution as fillInputPathStringByDate.
	 */
	private static String fillOutputPathStringByDate(String str, Date date){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
		String year = simpleDateFormat.format(date);
		simpleDateFormat = new SimpleDateFormat("MM");
		String month = simpleDateFormat.format(date);
		simpleDateFormat = new SimpleDateFormat("dd");
		String day = simpleDateFormat.format(date);
		
		str = str.replace("${year}", year);
		str = str.replace("${month}", month);
		str = str.replace("${day}", day);
		return str;
	}
	
	
}
