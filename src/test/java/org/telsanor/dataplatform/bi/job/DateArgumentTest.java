/*
 * Starts each job's main in a child JVM on the test's class path, passes it bad arguments, and
 * checks its exit status and printed message. All children start before any is awaited, so they
 * run side by side.
 */
package org.telsanor.dataplatform.bi.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Every job, started by its main in a JVM of its own, refuses a date that does not parse: it
 * prints its ERROR line and exits -2. The driver jobs refuse a window other than 1, 7 or 30.
 */
public class DateArgumentTest {

	/**
	 * A job class name, then the arguments placed before the date; the driver jobs take their
	 * window first.
	 */
	private static final String[][] JOBS = {
			{ "ETLPushJOB" }, { "ETLBroadcastorderJob" }, { "ETLAccessJob" }, { "SynchCityJob" },
			{ "SynchDriverJob" }, { "DriverZipperWeekJob" }, { "DriverZipperMonthJob" },
			{ "PassengerNeedcntJob" }, { "DriverDataJob", "1" }, { "DriverCityJoinJob", "7" },
			{ "DriverDayJob", "30" }, { "DriverAddTypeJob", "1" }, { "ActiveDriverByDayJob", "1" } };

	@Test
	public void anUnparsableDateExitsMinusTwo() throws Exception {
		// February has no 30th, so a strict parse fails. An exit of -2 reads back as 254 because
		// the status keeps only the low eight bits; -1 likewise gives 255.
		assertExits(JOBS, "2013-02-30", 254, "ERROR.Parameter 'date' can not be parsed. Please check it.");
	}

	@Test
	public void aDateGivenAloneAsTheWindowExitsMinusOne() throws Exception {
		assertExits(new String[][] { { "DriverDataJob" }, { "DriverCityJoinJob" }, { "DriverDayJob" }, { "DriverAddTypeJob" } },
				"2013-01-06", 255, "ERROR.Parameter 'timelength' can not be parsed. Please check it.");
	}

	private static void assertExits(String[][] jobs, String lastArg, int exit, String message) throws Exception {
		List<Process> processes = new ArrayList<Process>();
		for (String[] job : jobs) {
			List<String> command = new ArrayList<String>(Arrays.asList(
					System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
					"-cp", System.getProperty("java.class.path"),
					"org.telsanor.dataplatform.bi.job." + job[0]));
			command.addAll(Arrays.asList(job).subList(1, job.length));
			command.add(lastArg);
			processes.add(new ProcessBuilder(command).redirectErrorStream(true).start());
		}
		for (int i = 0; i < jobs.length; i++) {
			// stderr is merged in, and all output is read before waitFor so a child can't stall on
			// a full pipe.
			String output = new String(processes.get(i).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertEquals(jobs[i][0], exit, processes.get(i).waitFor());
			assertTrue(jobs[i][0], output.contains(message));
		}
	}
}
