/*
 * Tests two jobs by writing small input files, running each job for one date through templated
 * paths, and comparing the output part files line by line. The driver test runs twice on
 * consecutive dates, so the second run reads the first run's output folder as the day before and
 * must come after it.
 */
package org.telsanor.dataplatform.bi.job;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * SynchCityJob and SynchDriverJob on files made for them, with the cache files they join.
 */
public class SynchJobsTest extends JobTestSupport {

	@Test
	public void cityRowsGetTheBoundsOfTheirCity() throws Exception {
		write("city.txt", "1||116.0||117.0||39.0||41.0", "2||121.0||122.0||30.0||32.0");
		write("tempcity/2013/01/06/c", "1||Beijing", "3||Nowhere");

		int ret = run(new SynchCityJob(), templates("synchcity.input", path("city.txt"),
				"tempsynchcity.input", path("tempcity/${year}/${month}/${day}"),
				"cityinfo.output", path("cityinfo/${year}/${month}/${day}")), "2013-01-06");

		assertEquals(0, ret);
		// Id 3 has no bounds row, so its four bound fields come out empty; id 2 has bounds but no
		// name row and yields no line.
		assertLines(read(path("cityinfo/2013/01/06"), "part"),
				"1||Beijing||||||||116.0||117.0||39.0||41.0",
				"3||Nowhere||||||||||||||");
	}

	/** A new driver row: id, registration time, status, report time and area. */
	private static String newDriver(String id, String regTime, String status, String reportTime, String area) {
		return fields(45, 0, id, 12, regTime, 16, status, 21, reportTime, 23, "203", 24, area);
	}

	/** The merged row: the new row's fields, the three dates at 45-47, preferred fields from 48. */
	private static String merged(String id, String regTime, String status, String reportTime, String area,
			String regDate, String checkDate, String activeDate, String... prefer) {
		// With no preferred values given, the tail is fields(6), matching a driver absent from the
		// preferred file.
		return fields(48, 0, id, 12, regTime, 16, status, 21, reportTime, 23, "203", 24, area,
				45, regDate, 46, checkDate, 47, activeDate) + "||" + (prefer.length == 0 ? fields(6) : String.join("||", prefer));
	}

	@Test
	public void driversAreMergedWithTheDayBefore() throws Exception {
		String[] templates = templates("preferdriver.input", path("prefer/${year}${month}${day}.txt"),
				"tempsynchdriver.input", path("mysql/${year}/${month}/${day}"),
				"synchdriver.output", path("pdw/${year}/${month}/${day}"));
		// Only d1 has a preferred row for this date, so only d1's merged row carries preferred
		// fields.
		write("prefer/20130105.txt", "d1||Home St||116.5||39.9||08:00||20:00||2013-01-01");
		write("mysql/2013/01/05/drivers",
				newDriver("d1", "2013-01-05 08:00:00", "1", "2013-01-05 09:00:00", "1"),
				newDriver("d2", "2013-01-03 10:00:00", "0", "", "1"),
				newDriver("d5", "0000-00-00 00:00:00", "1", "", "1"));

		// No folder the day before: check and active dates are copied from the registration date.
		assertEquals(0, run(new SynchDriverJob(), templates, "2013-01-05"));
		String d1 = merged("d1", "2013-01-05 08:00:00", "1", "2013-01-05 09:00:00", "1",
				"2013-01-05", "2013-01-05", "2013-01-05", "Home St", "116.5", "39.9", "08:00", "20:00", "2013-01-01");
		// d5's zeroed registration time is expected to give 2012-08-01 as both its registration
		// and check date; d2, with status 0, gets no check or active date.
		assertLines(read(path("pdw/2013/01/05"), "part"), d1,
				merged("d2", "2013-01-03 10:00:00", "0", "", "1", "2013-01-03", "", ""),
				merged("d5", "0000-00-00 00:00:00", "1", "", "1", "2012-08-01", "2012-08-01", ""));

		write("prefer/20130106.txt", "d2||Work Rd||121.4||31.2||09:00||18:00||2013-01-06");
		write("mysql/2013/01/06/drivers",
				newDriver("d2", "2013-01-03 10:00:00", "1", "2013-01-06 10:00:00", "2"),
				newDriver("d5", "0000-00-00 00:00:00", "1", "2013-01-06 11:00:00", "1"),
				newDriver("d6", "2013-01-07 10:00:00", "1", "2013-01-07 11:00:00", "1"),
				newDriver("d7", "2013-01-06 07:00:00", "0", "", "1"));

		// With the day before's _SUCCESS: a check or activation found now is dated the run date.
		assertEquals(0, run(new SynchDriverJob(), templates, "2013-01-06"));
		// d1 is missing from this day's rows yet is kept exactly as the day before wrote it; d2
		// takes the new preferred row, and d6, registered after the run date, still gets its own
		// registration date.
		assertLines(read(path("pdw/2013/01/06"), "part"), d1,
				merged("d2", "2013-01-03 10:00:00", "1", "2013-01-06 10:00:00", "2",
						"2013-01-03", "2013-01-06", "2013-01-06", "Work Rd", "121.4", "31.2", "09:00", "18:00", "2013-01-06"),
				merged("d5", "0000-00-00 00:00:00", "1", "2013-01-06 11:00:00", "1", "2012-08-01", "2012-08-01", "2013-01-06"),
				merged("d6", "2013-01-07 10:00:00", "1", "2013-01-07 11:00:00", "1", "2013-01-07", "", ""),
				merged("d7", "2013-01-06 07:00:00", "0", "", "1", "2013-01-06", "", ""));
	}
}
