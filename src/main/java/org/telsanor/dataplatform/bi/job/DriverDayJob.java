/*
 * Runs one Hadoop MapReduce pass over driver records for a 1-day, 7-day or 30-day window, and
 * picks the job name and the input and output path templates by that window. run turns the
 * positional arguments into a window and a date and stores both in the job configuration. It then
 * fills the ${year}/${month}/${day} placeholders of the templates from that date, clears the
 * output directory and blocks until the job finishes. For windows 7 and 30 the input template keys
 * are the output keys of DriverZipperWeekJob and DriverZipperMonthJob, so those jobs must complete
 * first for the same date.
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
import org.telsanor.dataplatform.bi.job.map.DriverDayMaper;
import org.telsanor.dataplatform.bi.job.reduce.DriverDayReducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DriverDayJob extends Configured implements Tool {
	
	private Logger log = LoggerFactory.getLogger(DriverDayJob.class);
	
	@SuppressWarnings("deprecation")
	@Override
	public int run(String[] args) throws Exception {
		// Copies the ToolRunner configuration so that the classpath resource holding the path
		// templates is added only to this run's copy.
		Configuration conf = new Configuration(getConf());
		conf.addResource("configuration.distr.xml");
		
		Date date = new Date();
		// Generic Hadoop options such as -D are consumed here. Only the positional arguments
		// remain: either a window alone, or a window followed by a date.
		String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		String timeLength = "1";
		// No arguments, or more than two, print usage and exit with -1. Exiting here ends the JVM,
		// so ToolRunner never receives a return code.
		if( 0 == otherArgs.length || 2 < otherArgs.length ){	
			printUsage();
			System.exit(-1);
		} else if( 1 == otherArgs.length ){
			//需要将该天的前一天 作为date的值
			date = DateUtil.addDay(date, -1);
			timeLength = otherArgs[0];
		} else if( 2 == otherArgs.length ){
			// The date is tried as DateStyle.YYYY_MM_DD and then as DateStyle.YYYYMMDD. If both
			// throw, the process exits with -2, and the window is taken only once a parse
			// succeeds.
			String strDate = otherArgs[1];
			try{
				date = DateUtil.stringToDate(strDate, DateStyle.YYYY_MM_DD);
				timeLength = otherArgs[0];
			}catch(Exception e){
				try{
					date = DateUtil.stringToDate(strDate, DateStyle.YYYYMMDD);
					timeLength = otherArgs[0];
				}catch(Exception e2){
					e2.printStackTrace();
					System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
					System.exit(-2);
				}
			}
		}
		// Any window other than 1, 7 or 30 exits with -1.
		if( !("1".equals(timeLength) || "7".equals(timeLength) || "30".equals(timeLength)) ){
			System.out.println("ERROR.Parameter 'timelength' can not be parsed. Please check it.");
			System.exit(-1);
		}

		// Both values reach the job through its configuration. executedate is always written in
		// the DateStyle.YYYY_MM_DD form, whichever input form was parsed.
		conf.set("timeLength", timeLength);
		conf.set("executedate", DateUtil.dateToString(date, DateStyle.YYYY_MM_DD));
		
		// After the window check above, any window other than "1" or "7" must be "30", so the
		// final else builds the monthly job.
		Job job = null;
		if("1".equals(timeLength))
			job = new Job(conf, DriverDayJob.class.getSimpleName());
		else if( "7".equals(timeLength) )
			job = new Job(conf, "DriverWeekJob");
		else
			job = new Job(conf, "DriverMonthJob");
		job.setJarByClass(DriverDayJob.class);
        job.setMapperClass( DriverDayMaper.class );
        job.setReducerClass( DriverDayReducer.class );
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(NullWritable.class);
        job.setOutputValueClass(Text.class);
        // A single reducer receives every key, so the output directory holds one part file.
        job.setNumReduceTasks(1);
		
		String input = "";
		String output = "";
		
		if( "1".equals(timeLength) ){
			// The day window reads the same raw input template as the zipper jobs, while the week
			// and month windows read the zipper outputs.
			input = conf.get("mapred.job.driverzipper.input.datapath.template", "");
			output = conf.get("mapred.job.driveraddtypeday.output.datapath.template", "");
		} 
		else if("7".equals(timeLength)) {
			input = conf.get("mapred.job.driverzipperweek.output.datapath.template", "");
			output = conf.get("mapred.job.driveraddtypeweek.output.datapath.template", "");
		}
		else {
			input = conf.get("mapred.job.driverzippermonth.output.datapath.template", "");
			output = conf.get("mapred.job.driveraddtypemonth.output.datapath.template", "");
		}
		
		// A missing key yields "" through the default, and the run exits with -3 before any path
		// is built.
		if( "".equalsIgnoreCase(input) ){
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		input = fillInputPathStringByDate(input, date);
		FileInputFormat.addInputPath( job, new Path(input) );
		
		if( "".equalsIgnoreCase(output) ){
			System.out.println("ERROR.job output path is \"\"");
			System.exit(-3);
		}
		output = fillOutputPathStringByDate(output, date);
		// Recursively deleting an existing output directory lets a rerun for the same date
		// succeed, because FileOutputFormat rejects an output directory that already exists.
		FileSystem.get(URI.create(output), conf).delete(new Path(output), true);
		FileOutputFormat.setOutputPath( job, new Path(output) );
		
		System.out.println("**********inputPathStr=" + input + "   outputPath=" + output + " timeLength=" + timeLength);
		
		// Blocks with progress printed and returns 0 on success or 1 on failure.
		return job.waitForCompletion(true) ? 0 : 1;
	}

	public static void main(String[] args) throws Exception {
		System.exit( ToolRunner.run( new DriverDayJob(), args ) );
	}
	
	private static void printUsage(){
		System.out.println(
				"Usage : \n" + 
				"\tDriverDayJob, \t\t\tto do 'today' job, 'today' is the default date.\n" +
				"\tDriverDayJob date(eg.2013-01-01), \tto do 'date' job.\n");
	}
	
	/**
	 * Replaces each placeholder with the date's zero-padded fields in the default time zone. For
	 * example, 2013-01-05 turns "/d/${year}/${month}/${day}" into "/d/2013/01/05". Placeholders
	 * that are not present are left as they are, and no other text changes.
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
	 * Performs the same substitution as fillInputPathStringByDate, applied here to the output
	 * template.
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
