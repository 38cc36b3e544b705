/*
 * Tells whether an Alarms value repeats and gives its repeat period in milliseconds, using fixed
 * average month and year lengths.
 */
package com.belnonor.agile.utils;

import com.belnonor.agile.models.Alarms;

public class AlarmHelperUtilities {

	// constants for defining the time between each recurrence
	public static final long INTERVAL_DAY = 1000 * 60 * 60 * 24;
	public static final long INTERVAL_WEEK = 1000 * 60 * 60 * 24 * 7;
	/**
	 * Average month of 365.25/12 days: 86,400,000 × 30.4375 = 2,629,800,000 ms, computed in double
	 * then truncated.
	 */
	public static final long INTERVAL_MONTH = (long) (1000 * 60 * 60 * 24 * 30.4375);
	public static final long INTERVAL_YEAR = (long) (1000 * 60 * 60 * 24 * 365.25);

	/**
	 * ONCE yields false; NONE and any other value throw.
	 */
	public static boolean isRepeatableAlarmType(Alarms alarm) {
		switch (alarm) {
			case DAILY:
			case MONTHLY:
			case WEEKLY:
			case YEARLY:
				return true;
			case ONCE:
				return false;
			case NONE:
				throw new RuntimeException("not an alarm");
			default:
				throw new RuntimeException("not an alarm");
		}
	}

	/**
	 * ONCE and NONE fall out of the switch and reach the exception.
	 */
	public static long getRepeatingIntervalForAlarmIndex(Alarms alarm) {
		switch (alarm) {
			case DAILY:
				return INTERVAL_DAY;
			case MONTHLY:
				return INTERVAL_MONTH;
			case WEEKLY:
				return INTERVAL_WEEK;
			case YEARLY:
				return INTERVAL_YEAR;
		}
		throw new RuntimeException("something is seriously mangled in AlarmManager.getRepeatingIntervalForAlarmIndex");
	}

}
