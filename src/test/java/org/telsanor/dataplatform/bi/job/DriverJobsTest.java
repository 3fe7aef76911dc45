/*
 * Runs each driver statistics job in local mode on a few hand-made rows and compares its sorted
 * output lines with expected ones. The helpers place values at the field positions the jobs read,
 * and each run points the job's path templates into the temporary folder. Output keys start with
 * the date, then an area, with 10000 for all areas, and a channel group: channel 203 falls in
 * group 1, 100 in group 2, and 0 takes both.
 */
package org.telsanor.dataplatform.bi.job;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The driver figures chain, each job on a data set made for it, run for 2013-01-06; the expected
 * figures are worked out by hand from the input.
 */
public class DriverJobsTest extends JobTestSupport {

	/**
	 * Every output key begins with the run date and its separator.
	 */
	private static final String DAY = "2013-01-06||";
	private static final String REPORT = "2013-01-06 10:00:00";

	/** A 54-field driver row as SynchDriverJob writes it. */
	private static String driver(String id, String channel, String area, String reg, String check, String active) {
		// Positions are 0-based: id at 0, channel 23, area 24, registration, check and active
		// dates 45 to 47; the rest stay empty.
		return fields(54, 0, id, 23, channel, 24, area, 45, reg, 46, check, 47, active);
	}

	/** A 26-field daily zipper row; totals and period each hold the seven counts from online minutes on. */
	private static String zipper(String statid, String begin, String end, String channel, String area, String did,
			String totals, String period, String reg, String check, String active) {
		// Six key fields, a constant 1, the report time, seven totals, seven period counts, three
		// dates and a source make the 26.
		return String.join("||", statid, begin, end, channel, area, did, "1", REPORT, totals, period, reg, check, active, "src");
	}

	@Test
	public void driverDataCountsTheWeekEndingOnTheDate() throws Exception {
		// The week is [2012-12-31, 2013-01-07): its first day counts, the day after it does not.
		write("driver/2013/01/06/part-r-00000",
				driver("a", "203", "1", "2012-12-31", "2013-01-06", "2013-01-06"),
				driver("b", "100", "1", "2012-12-30", "2012-12-30", "2012-12-30"),
				driver("c", "203", "2", "2013-01-07", "2013-01-07", "2013-01-07"),
				driver("d", "203", "2", "2013-01-01", "", ""));

		// Window 7 selects the weekly output template, and ${year}/${month}/${day} in the input
		// template becomes 2013/01/06.
		int ret = run(new DriverDataJob(), templates("driver.input", path("driver/${year}/${month}/${day}"),
				"driverdataweek.output", path("driverdataweek")), "7", "2013-01-06");

		assertEquals(0, ret);
		// Each line reads area, group, then drivers registered, checked and activated in the week,
		// and drivers activated before its end: b, active on 2012-12-30, counts only in the last;
		// c, with all dates on 2013-01-07, counts nowhere; and d, registered in the week with no
		// active date, counts only in the first.
		assertLines(read(path("driverdataweek"), "part"),
				DAY + "1||1||1||1||1||1", DAY + "1||2||0||0||0||1", DAY + "1||0||1||1||1||2",
				DAY + "2||1||1||0||0||0", DAY + "2||0||1||0||0||0",
				DAY + "10000||1||2||1||1||1", DAY + "10000||2||0||0||0||1", DAY + "10000||0||2||1||1||2");
	}

	@Test
	public void cityJoinGivesEveryCityItsThreeChannels() throws Exception {
		write("city/2013/01/06/part-m-00000", "1||Beijing||||||||116.0||117.0||39.0||41.0", "3||Nowhere||||||||||||||");
		write("driverdataday/2013/01/06/part-r-00000",
				DAY + "1||1||1||1||1||1", DAY + "2||1||1||0||0||0", DAY + "10000||0||2||1||1||2");

		int ret = run(new DriverCityJoinJob(), templates("city.input", path("city/${year}/${month}/${day}"),
				"driverdataday.output", path("driverdataday/${year}/${month}/${day}"),
				"driverdatajoinday.output", path("join")), "1", "2013-01-06");

		assertEquals(0, ret);
		// Each city in the city file gets all three groups, zero-filled where the day lacks one,
		// as 1||0, 1||2 and city 3 show; areas 2 and 10000, absent from the city file, keep just
		// the rows they had.
		assertLines(read(path("join"), "part"),
				DAY + "1||0||0||0||0||0", DAY + "1||1||1||1||1||1", DAY + "1||2||0||0||0||0",
				DAY + "2||1||1||0||0||0", DAY + "10000||0||2||1||1||2",
				DAY + "3||0||0||0||0||0", DAY + "3||1||0||0||0||0", DAY + "3||2||0||0||0||0");
	}

	@Test
	public void weekZipperTakesMaximaAndSumsOverTheWeek() throws Exception {
		write("zipper/2013/01/06/z",
				zipper("s1", "2013-01-05", "2013-01-06", "203", "1", "d1", "400||10||3||2||1||0||0", "400||10||3||2||1||0||0", "2013-01-05", "2013-01-05", "2013-01-05"),
				zipper("s1", "2013-01-06", "2013-01-07", "203", "1", "d1", "500||15||4||2||1||1||0", "100||5||1||0||0||1||0", "2013-01-05", "2013-01-05", "2013-01-05"),
				zipper("s2", "2013-01-06", "2013-01-07", "203", "2", "d2", "0||0||0||0||0||0||0", "0||0||0||0||0||0||0", "2013-01-03", "2013-01-06", "2013-01-06"),
				// ends where the week begins: outside it
				zipper("s5", "2012-12-30", "2012-12-31", "203", "2", "d5", "9||9||9||9||9||9||9", "9||9||9||9||9||9||9", "2012-12-01", "", ""),
				// truncated: skipped
				"s6||2013-01-06||2013-01-07");

		// The week job takes the date alone, with no window argument.
		int ret = run(new DriverZipperWeekJob(), templates("driverzipper.input", path("zipper/${year}/${month}/${day}"),
				"driverzipperweek.output", path("week")), "2013-01-06");

		// s1's two days merge into one row: begin, end and totals come from 2013-01-06, whose
		// totals are also the larger, while period counts are summed, 400+100 minutes and 10+5 for
		// the next.
		assertEquals(0, ret);
		// d1: one row qualifies for each cost: 2013-01-07 less the registration date, 2 days.
		assertLines(read(path("week"), "part"),
				"s1||2013-01-06||2013-01-07||203||1||d1||1||" + REPORT + "||500||15||4||2||1||1||0||500||15||4||2||1||1||0"
						+ "||2013-01-05||2013-01-05||2013-01-05||src||250||2||2||2",
				"s2||2013-01-06||2013-01-07||203||2||d2||1||" + REPORT + "||0||0||0||0||0||0||0||0||0||0||0||0||0||0"
						+ "||2013-01-03||2013-01-06||2013-01-06||src||0||_||_||_");
	}

	@Test
	public void monthZipperCoversThirtyDaysBeforeTheDate() throws Exception {
		// The month is the 30 days [2012-12-08, 2013-01-07).
		write("zipper/2013/01/06/z",
				zipper("m1", "2012-12-07", "2012-12-08", "203", "1", "d1", "50||1||1||1||1||0||0", "50||1||1||1||1||0||0", "2012-12-01", "", ""),
				zipper("m1", "2012-12-08", "2012-12-09", "203", "1", "d1", "100||2||1||1||0||0||0", "100||2||1||1||0||0||0", "2012-12-01", "", ""),
				zipper("m1", "2013-01-06", "2013-01-07", "203", "1", "d1", "160||3||2||1||0||0||0", "60||1||1||0||0||0||0", "2012-12-01", "", ""),
				"");

		int ret = run(new DriverZipperMonthJob(), templates("driverzipper.input", path("zipper/${year}/${month}/${day}"),
				"driverzippermonth.output", path("month")), "2013-01-06");

		assertEquals(0, ret);
		// The 2012-12-07 row lies before the window, so only 100+60 period minutes are summed to
		// 160; 37 is the days from the registration date 2012-12-01 to 2013-01-07, and the empty
		// input line adds nothing.
		assertLines(read(path("month"), "part"),
				"m1||2013-01-06||2013-01-07||203||1||d1||1||" + REPORT + "||160||3||2||1||0||0||0||160||3||2||1||0||0||0"
						+ "||2012-12-01||||||src||80||37||37||_");
	}

	@Test
	public void driverDayFiguresOfTheDay() throws Exception {
		write("zipper/2013/01/06/z",
				zipper("s1", "2013-01-06", "2013-01-07", "203", "1", "d1", "400||10||4||2||1||0||0", "400||10||4||2||1||0||0", "2013-01-01", "2013-01-06", "2013-01-06"),
				zipper("s2", "2013-01-06", "2013-01-07", "203", "1", "d2", "120||6||5||3||0||0||0", "120||6||2||0||0||0||0", "2013-01-06", "", ""),
				// begins the day before: not a row of this day
				zipper("s3", "2013-01-05", "2013-01-06", "203", "1", "d3", "90||9||9||9||9||0||0", "90||9||9||9||9||0||0", "2013-01-05", "", ""),
				zipper("s4", "2013-01-06", "2013-01-07", "100", "1", "d4", "0||0||0||0||0||0||0", "0||0||0||0||0||0||0", "2012-01-01", "", ""),
				// truncated: skipped
				"s5||2013-01-06||2013-01-07||203||1||d5");

		// Window 1 reads the daily zipper template and writes the driveraddtypeday output.
		int ret = run(new DriverDayJob(), templates("driverzipper.input", path("zipper/${year}/${month}/${day}"),
				"driveraddtypeday.output", path("day")), "1", "2013-01-06");

		assertEquals(0, ret);
		// d2 strove twice without an answer: the answering driver d1's 4 strives over 1 driver give 4.0.
		String both = "0||0||0||2||0.0||1||0.5||2||1||1.0||0.5||1||1.0||1||1.0||6.0||6.0||6.0||16||6||2||1||0||1"
				+ "||8.0||3.0||0.5||0.5||260||8.0||3.0||0.5||260||10.0||4.0||1.0||400||520||0.375||0.333||0.004||0.012";
		String none = "0||0||0||0||0.0||0||0.0||0||0||0.0||0.0||0||0.0||0||0.0||0.0||0.0||0.0||0||0||0||0||1||1"
				+ "||0.0||0.0||0.0||0.0||0||0.0||0.0||0.0||0||0.0||0.0||0.0||0||0||0.0||0.0||0.0||0.0";
		// Channel 0 adds d4, offline without orders: one more driver without strives and without successes.
		String all = both.replace("||0||1||8.0", "||1||2||8.0");
		// All rows are in area 1, so area 10000 repeats area 1; group 2 holds only d4, channel
		// 100, which is why its figures are almost all zeros.
		assertLines(read(path("day"), "part"),
				DAY + "1||1||" + both, DAY + "10000||1||" + both, DAY + "1||2||" + none, DAY + "10000||2||" + none,
				DAY + "1||0||" + all, DAY + "10000||0||" + all);
	}

	@Test
	public void driverWeekFiguresLeaveMissingCostsOut() throws Exception {
		String week = "||2013-01-06||2013-01-07||203||1||";
		// Weekly rows add four cost fields after src, 30 in all, so s3's 26-field daily layout is
		// too short.
		write("zipperweek/2013/01/06/part-r-00000",
				"s1" + week + "d1||1||" + REPORT + "||500||15||4||2||1||0||0||500||15||4||2||1||0||0||2013-01-05||2013-01-06||2013-01-06||src||250||2||2||2",
				"s2" + week + "d2||1||" + REPORT + "||800||0||0||0||0||0||0||800||0||0||0||0||0||0||2013-01-03||||||src||400||_||_||_",
				// a daily row, too short for the weekly layout: skipped
				"s3" + week + "d3||1||" + REPORT + "||1||1||1||1||1||1||1||1||1||1||1||1||1||1||2013-01-03||||||src");

		// Window 7 switches to the weekly zipper template and the driveraddtypeweek output.
		int ret = run(new DriverDayJob(), templates("driverzipperweek.output", path("zipperweek/${year}/${month}/${day}"),
				"driveraddtypeweek.output", path("week")), "7", "2013-01-06");

		assertEquals(0, ret);
		// d2's "_" costs are left out: the average cost is d1's 2 days, not 1.
		String both = "0||0||0||2||0.0||1||0.5||1||1||0.5||1.0||0||0.0||0||0.0||2.0||2.0||2.0||15||4||2||1||1||1"
				+ "||7.5||2.0||0.5||0.5||650||15.0||4.0||1.0||500||15.0||4.0||1.0||500||1300||0.267||0.5||0.002||0.003";
		// Every driver has channel 203, so no group 2 row appears, unlike the daily run.
		assertLines(read(path("week"), "part"), DAY + "1||1||" + both, DAY + "1||0||" + both,
				DAY + "10000||1||" + both, DAY + "10000||0||" + both);
	}

	@Test
	public void addTypeJoinsTheFiguresWithTheCityCounts() throws Exception {
		// Field 3 holds the online count 2; the other markers show which figures pass through.
		StringBuilder figures = new StringBuilder("f0||f1||f2||2||f4");
		// Appends f5 to f41 for 42 fields.
		for (int i = 5; i < 42; i++) {
			figures.append("||f").append(i);
		}
		write("addtype/2013/01/06/part-r-00000", DAY + "1||1||" + figures, DAY + "2||1||" + figures);
		write("join/2013/01/06/part-r-00000", DAY + "1||1||5||4||1||3", DAY + "3||0||0||0||0||0");

		int ret = run(new DriverAddTypeJob(), templates("driveraddtypeday.output", path("addtype/${year}/${month}/${day}"),
				"driverdatajoinday.output", path("join/${year}/${month}/${day}"),
				"driverday.output", path("driverday")), "1", "2013-01-06");

		// Each line starts with 0, then the key, the join's first three counts, the online count
		// and online over activated rounded to three places, 2/3 giving 0.667, then f5 onward; f0,
		// f1, f2 and f4 are dropped.
		assertEquals(0, ret);
		// 2 online drivers over 3 activated ones; a key without figures gets the zero row, a key
		// without city data zero city counts.
		assertLines(read(path("driverday"), "part"),
				"0||" + DAY + "1||1||5||4||1||2||0.667" + figures.substring(figures.indexOf("||f5")),
				"0||" + DAY + "2||1||0||0||0||2||0.0" + figures.substring(figures.indexOf("||f5")),
				"0||" + DAY + "3||0||0||0||0||0||0.0||0||0.0||0||0||0.0||0.0||0||0.0||0||0.0||0.0||0.0||0.0||0||0||0||0||0||0"
						+ "||0.0||0.0||0.0||0.0||0||0.0||0.0||0.0||0||0.0||0.0||0.0||0||0||0.0||0.0||0.0||0.0");
	}

	@Test
	public void activeDriversAreCountedPerArea() throws Exception {
		write("pdw/driver/2013/01/06/part-r-00000",
				driver("a", "203", "1", "2013-01-01", "2013-01-02", "2013-01-03"),
				driver("b", "203", "2", "2013-01-01", "2013-01-02", "2013-01-03"),
				driver("c", "203", "1", "2013-01-01", "2013-01-02", ""),
				"truncated||203||1");

		// Window 1 writes the activedriverbyday output.
		int ret = run(new ActiveDriverByDayJob(), templates("activedriverbyday.input", path("pdw/driver/${year}/${month}/${day}"),
				"activedriverbyday.output", path("active")), "1", "2013-01-06");

		assertEquals(0, ret);
		// Only drivers with an active date count, by area: a in 1, b in 2; c has none and the
		// three-field line is skipped, so all areas give 2.
		assertLines(read(path("active"), "part"), DAY + "1||1", DAY + "2||1", DAY + "10000||2");

		// The weekly run reads the same driver rows and writes its own folder.
		ret = run(new ActiveDriverByDayJob(), templates("activedriverbyday.input", path("pdw/driver/${year}/${month}/${day}"),
				"activedriverbyweek.output", path("activeweek")), "7", "2013-01-06");

		assertEquals(0, ret);
		assertLines(read(path("activeweek"), "part"), DAY + "1||1", DAY + "2||1", DAY + "10000||2");
	}
}
