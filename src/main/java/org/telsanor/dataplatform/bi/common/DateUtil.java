package org.telsanor.dataplatform.bi.common;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date parsing, formatting, arithmetic and the window comparisons of the jobs. Dates compared as
 * strings are in yyyy-MM-dd form, whose text order is the date order.
 */
public class DateUtil {

	/**
	 * Parses the whole text in the given style. Text that does not parse, or that has anything
	 * left over, throws IllegalArgumentException.
	 */
	public static Date stringToDate(String date, DateStyle dateStyle) {
		return parse(date, new SimpleDateFormat(dateStyle.getValue()));
	}

	public static String dateToString(Date date, DateStyle dateStyle) {
		return new SimpleDateFormat(dateStyle.getValue()).format(date);
	}

	public static Date addDay(Date date, int dayAmount) {
		return add(date, Calendar.DATE, dayAmount);
	}

	public static Date addMonth(Date date, int monthAmount) {
		return add(date, Calendar.MONTH, monthAmount);
	}

	/**
	 * Whole days from start to end, both yyyy-MM-dd; negative when end is earlier. Text that does
	 * not parse throws.
	 */
	public static int daysBetween(String end, String start) {
		return (int) (LocalDate.parse(end).toEpochDay() - LocalDate.parse(start).toEpochDay());
	}

	/**
	 * begin <= date < end.
	 */
	public static boolean dateCompare(String begin, String end, String date) {
		return begin.compareTo(date) <= 0 && date2Compare(date, end);
	}

	/**
	 * date < end.
	 */
	public static boolean date2Compare(String date, String end) {
		return date.compareTo(end) < 0;
	}

	/**
	 * The row's span [rowBegin, rowEnd) overlaps the window [begin, end).
	 */
	public static boolean dateCompare2(String begin, String end, String rowBegin, String rowEnd) {
		return date2Compare(rowBegin, end) && date2Compare(begin, rowEnd);
	}

	/**
	 * The access log's time, e.g. "29/Dec/2013:00:00:00 +0800", as "2013-12-29 00:00:00". The
	 * clock time is kept as written and the offset is not applied.
	 */
	public static String getAccessDateStr(String accessDate) {
		Date date = parse(accessDate.trim().split(" ")[0], new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss", Locale.ENGLISH));
		return dateToString(date, DateStyle.YYYY_MM_DD_HH_MM_SS);
	}

	private static Date parse(String text, SimpleDateFormat format) {
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);
		Date date = text == null ? null : format.parse(text, position);
		if (date == null || position.getIndex() != text.length()) {
			throw new IllegalArgumentException("'" + text + "' is not a date of the form " + format.toPattern());
		}
		return date;
	}

	private static Date add(Date date, int field, int amount) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.add(field, amount);
		return calendar.getTime();
	}
}
