/*
 * Runs a map-only Hadoop job over one day of raw push logs. run picks the day, which is yesterday
 * by default or the single date argument, and fills the input path template for that day. It then
 * deletes the five per-day output directories listed in the shared Constant path list before
 * submitting the job. PushMaper writes its data through the named output push, and after a
 * successful run each listed directory gets an empty _SUCCESS marker.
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
import org.apache.hadoop.mapreduce.lib.output.LazyOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.telsanor.dataplatform.bi.common.Constant;
import org.telsanor.dataplatform.bi.common.DateStyle;
import org.telsanor.dataplatform.bi.common.DateUtil;
import org.telsanor.dataplatform.bi.job.map.PushMaper;

public class ETLPushJOB extends Configured implements Tool{

	public int run(String[] args) throws Exception {
		// A copy of getConf(), which holds the generic -D options that ToolRunner parsed; they
		// override the values of configuration.distr.xml.
		Configuration conf = new Configuration(getConf());
		conf.addResource("configuration.distr.xml");
		// Speculative attempts are turned off so that no second copy of a task runs alongside the
		// first and writes the same named-output files.
		conf.set("mapred.map.tasks.speculative.execution", "false");	   
		conf.set("mapred.reduce.tasks.speculative.execution", "false");
		
		Date targetDay = new Date();
		// Generic options such as -D are stripped here; if more than one argument remains, the
		// usage text is printed and the process exits with -1.
		String[] remainArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
		if (0 != remainArgs.length && 1 != remainArgs.length) {
			printUsage();
			System.exit(-1);
		}
		else if (0 == remainArgs.length) {	// 如果不指定执行日期，则默认为前一日
			targetDay = DateUtil.addDay(targetDay, -1);
		}
		else if (1 == remainArgs.length) {	// 如果指定日期，则为该日
			// DateStyle.YYYY_MM_DD is tried first and DateStyle.YYYYMMDD only if it throws; if
			// both fail, the process exits with -2.
			String tmpDayStr = remainArgs[0];
			try {
				targetDay = DateUtil.stringToDate(tmpDayStr, DateStyle.YYYY_MM_DD);
			}
			catch (Exception e1) {
				try {
					targetDay = DateUtil.stringToDate(tmpDayStr, DateStyle.YYYYMMDD);
				}
				catch (Exception e2) {
					e2.printStackTrace();
					System.out.println("ERROR.Parameter 'date' can not be parsed. Please check it.");
					System.exit(-2);
				}
			}
		}
		String targetDayStr = DateUtil.dateToString(targetDay, DateStyle.YYYY_MM_DD_EN);
		// The day string is stored in the configuration under partionStr, which carries it to
		// every map task.
		conf.set("partionStr", targetDayStr);
		
		/*
		 * 此job有两处输出：
		 * 1、mapreduce输出，内容无意义，目的是创建输出目录，并且清理结束后的_SUCCESS文件；
		 * 2、Multipleoutputs输出，内容是所有的清洗hive信息，目的是保存清理后的各种Push类型的数据。 
		 * */
		// 记录各Push类型及异常数据的输出文件夹
		Constant.getPathStrlist().add("/user/etluser/data/bi/ods/push/ordercoming/" + targetDayStr);
		Constant.getPathStrlist().add("/user/etluser/data/bi/ods/push/orderstrived/" + targetDayStr);
		Constant.getPathStrlist().add("/user/etluser/data/bi/ods/push/msgbroadcast/" + targetDayStr);
		Constant.getPathStrlist().add("/user/etluser/data/bi/ods/push/dgetorder/" + targetDayStr);
		Constant.getPathStrlist().add("/user/etluser/data/bi/exception/ods/push/" + targetDayStr);
		/*
		 * 将fastjson的jar包加入classpath
		 * */
		Path passjarfile = new Path(conf.get("ali.fashjson.jar", ""));
		DistributedCache.addFileToClassPath(passjarfile, conf);
		
		Job job = new Job(conf, "ETLPushJOB");
		job.setJarByClass(ETLPushJOB.class);

		job.setMapperClass(PushMaper.class);
		/*
		 * 输出键类型为Text，值类型为NullWritable
		 * */
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(NullWritable.class);
		// Zero reducers make this job map-only, so the map output types set above are also the
		// job's output types.
		job.setNumReduceTasks(0);

		/*
		 * 输入路径根据规则配置在配置文件中，从配置文件中获取并添加
		 * 将${year}、${month}、${day}变量替换为targetDay的日期得到input路径
		 * */
		String inputPath_template = conf.get("mapred.job.etlpush.input.datapath.template", "");
		if ("".equalsIgnoreCase(inputPath_template)) {
			System.out.println("ERROR.job input path is \"\"");
			System.exit(-3);
		}
		// Year fills in four digits and month and day two each, so day 7 of month 3 puts 03 in
		// ${month} and 07 in ${day}.
		String inputPath = fillInputPathStringByDate(inputPath_template, targetDay);
		FileInputFormat.addInputPath(job, new Path(inputPath));

		/*
		 * 输出格式直接拼接成string然后写，所以类型为Text
		 * 主输出路径可以留一个空的，使用Multipleoutputs专门通过push命名输出写数据
		 * */
		LazyOutputFormat.setOutputFormatClass(job, TextOutputFormat.class);
		// 采用MultipleOutputs对象向多个目录输出结果
		MultipleOutputs.setCountersEnabled(job, true);
		MultipleOutputs.addNamedOutput(job, "push", TextOutputFormat.class, Text.class, NullWritable.class);
		

		// 清空输出文件夹
		for (String outstr : Constant.getPathStrlist()) {
			// The recursive delete makes a rerun for the same day start from empty directories;
			// for a path that does not exist, delete simply returns false.
			FileSystem.get(URI.create(outstr), conf).delete(new Path(outstr), true);
		}
		// / 清空输出文件夹
		// 清空输出文件夹
		String outputPath_template = conf.get("mapred.job.etlpush.output.datapath.template", "");
		if ("".equalsIgnoreCase(outputPath_template)) {
			System.out.println("ERROR.job output path is \"\"");
			System.exit(-3);
		}
		String outputPath = fillOutputPathStringByDate(outputPath_template, targetDay);
		// The main output path is cleared as well, because FileOutputFormat refuses to start a job
		// whose output directory already exists.
		FileSystem.get(URI.create(outputPath), conf).delete(new Path(outputPath), true);
		// / 清空输出文件夹
		FileOutputFormat.setOutputPath(job, new Path(outputPath));	// 设定输出路径，为了生成_SUCCESS，无实际意义

		// Passing true makes the call block and print progress; success maps to 0 and failure to
		// 1.
		int retInt = job.waitForCompletion(true) ? 0 : 1;
		// 产生每个多输出目录的标志文件
		if (0 == retInt) {
			// The committer writes _SUCCESS only in the main output path, so each listed directory
			// gets its own zero-length marker, overwriting any old one, and only after success.
			for (String outstr : Constant.getPathStrlist()) {
				FileSystem
						.get(URI.create(outstr), conf)
						.create(new Path(outstr + "/_SUCCESS"), true).close();
			}
		}
		// / 产生每个输出目录的标志文件
		return retInt;
	}

	public static void main(String[] args) throws Exception {
		// ToolRunner parses the generic options into the configuration behind getConf before
		// calling run, and run's result becomes the exit code.
		int res = ToolRunner.run(new ETLPushJOB(), args);
		System.exit(res);
	}
	
	
	/*
	 * 打印当前job的使用方法
	 * */
	private static void printUsage() {
		System.out.println("Usage : \n\t" +
				"addSnameCityJob, \t\t\t" +
				"to do 'today' job, 'today' is the default date.\n\t" +
				"addSnameCityJob date(eg.2013-01-01), \t" +
				"to do 'date' job.\n");
	}
	

	/*
	 * 根据模板和输入的日期生成输入路径
	 * */
	private static String fillInputPathStringByDate(String path_template, Date targetDay) {
		// String.replace swaps every occurrence of each placeholder, and a template without
		// placeholders is returned unchanged; the formats use the default time zone.
		String tmpString = path_template;
		SimpleDateFormat year = new SimpleDateFormat("yyyy");
		String y = year.format(targetDay);
		SimpleDateFormat month = new SimpleDateFormat("MM");
		String m = month.format(targetDay);
		SimpleDateFormat day = new SimpleDateFormat("dd");
		String d = day.format(targetDay);
		
		tmpString = tmpString.replace("${year}", y);
		tmpString = tmpString.replace("${month}", m);
		tmpString = tmpString.replace("${day}", d);
		return tmpString;
	}

	
	/*
	 * 根据模板和输出的日期生成输出路径
	 * */
	private static String fillOutputPathStringByDate(String path_template, Date targetDay) {
		// Performs the same substitution as fillInputPathStringByDate, so the input and output
		// paths of one run name the same day.
		String tmpString = path_template;
		SimpleDateFormat year = new SimpleDateFormat("yyyy");
		String y = year.format(targetDay);
		SimpleDateFormat month = new SimpleDateFormat("MM");
		String m = month.format(targetDay);
		SimpleDateFormat day = new SimpleDateFormat("dd");
		String d = day.format(targetDay);

		tmpString = tmpString.replace("${year}", y);
		tmpString = tmpString.replace("${month}", m);
		tmpString = tmpString.replace("${day}", d);
		return tmpString;
	}
	
}
