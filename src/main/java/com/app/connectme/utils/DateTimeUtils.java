/*
 * Static clock helpers: the current wall time formatted as "h:mm a" for notifications, and the
 * current epoch milliseconds as a double, also printed to standard output.
 */
package com.app.connectme.utils;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimeUtils {
	Context context;


	public static String getCurrentTimeNotification(){
	    // A time of 14:05 gives "2:05 PM" in an English locale.
	    DateFormat df = new SimpleDateFormat("h:mm a");
	    String time = df.format(Calendar.getInstance().getTime());
	    return time;
	}
	
	
	public DateTimeUtils(Context context) {
		this.context = context;
	}

	/**
	 * getCurrentDate and getCurrentTime return the same full epoch milliseconds; a double holds
	 * this value exactly because it is far below 2^53.
	 */
	public static double getCurrentDate() {
		Calendar c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTimeInMillis());
		return c.getTimeInMillis();
	}

	public static double getCurrentTime() {
		Calendar c = Calendar.getInstance();
		System.out.println("Current time => " + c.getTimeInMillis());
		return c.getTimeInMillis();
	}
}
