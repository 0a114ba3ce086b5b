/*
 * Formats dates as US-locale text, by default year-month-day with 24-hour time, and builds a new
 * formatter on each call.
 */
package com.prirotro.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CalendarUtil
{
	public static String convertDateTimeToString(Date date)
	{
		return convertDateTimeToString(date, "yyyy-MM-dd HH:mm:ss");
	}
	
	public static String convertDateTimeToString(Date date, String pattern)
	{
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
