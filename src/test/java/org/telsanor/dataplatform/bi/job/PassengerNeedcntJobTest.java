package org.telsanor.dataplatform.bi.job;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * PassengerNeedcntJob on order rows made for it.
 */
public class PassengerNeedcntJobTest extends JobTestSupport {

	private static String order(int id, String pid, String driver, String status, String lng, String lat, String time, String area) {
		return fields(33, 0, id, 1, pid, 3, driver, 4, status, 6, lng, 7, lat, 18, "2013-01-06 " + time, 32, area);
	}

	@Test
	public void ordersCloseInTimeAndPlaceMakeOneNeed() throws Exception {
		write("order/2013/01/06/orders",
				order(3, "p1", "", "1", "116.40000", "39.90000", "08:30:00", "1"),
				order(1, "p1", "", "0", "116.40000", "39.90000", "08:00:00", "1"),
				// 5 minutes and about 140 m after order 1: merges into it, a success with its driver
				order(2, "p1", "d1", "4", "116.40100", "39.90100", "08:05:00", "1"),
				// 15 minutes after order 3, the same place: too late
				order(4, "p1", "", "4", "116.40000", "39.90000", "08:45:00", "1"),
				// a minute after order 4, about 8.5 km away: too far
				order(5, "p1", "", "3", "116.50000", "39.90000", "08:46:00", "1"),
				order(6, "p2", "", "2", "121.40000", "31.20000", "09:00:00", "2"),
				order(7, "p2", "d2", "5", "121.40000", "31.20000", "12:00:00", "2"),
				// p3 orders three times, each 5 minutes after the one before at the same place: one need
				order(8, "p3", "", "1", "116.40000", "39.90000", "10:00:00", "3"),
				order(9, "p3", "", "2", "116.40000", "39.90000", "10:05:00", "3"),
				order(10, "p3", "", "0", "116.40000", "39.90000", "10:10:00", "3"));

		int ret = run(new PassengerNeedcntJob(), templates("order.input", path("order/${year}/${month}/${day}"),
				"passengerneedcnt.output", path("needcnt")), "2013-01-06");

		assertEquals(0, ret);
		// p1: needs 1 (orders 1 and 2), 3, 4 and 5; successes 2, 3 and 5 (status 4 without a driver is none)
		// p2: status 2 succeeds, status 5 does not
		// p3: one need, which succeeds once
		assertLines(read(path("needcnt"), "part"), "1||p1||4||3", "2||p2||2||1", "3||p3||1||1");
	}
}
