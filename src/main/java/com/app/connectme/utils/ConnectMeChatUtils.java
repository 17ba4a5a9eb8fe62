/*
 * Static helpers that convert between date strings, Date objects and epoch milliseconds with
 * SimpleDateFormat patterns in the default time zone and locale, plus a Deflater-based byte
 * compressor. Each method builds its own formatter, so no formatter is shared between calls or
 * threads. Parse failures are printed and give "" or null instead of throwing. The class extends
 * Activity and keeps a static Context that one constructor sets.
 */
package com.app.connectme.utils;

import android.app.Activity;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.Deflater;

public class ConnectMeChatUtils extends Activity {
	/**
	 * Static, so each new instance made with a Context replaces the value for all users of the
	 * class.
	 */
	public static Context context;

	public ConnectMeChatUtils(Context ctx) {
		context = ctx;

	}

	public ConnectMeChatUtils() {
	}

	/**
	 * Reparses a string into another pattern, for example "14:05" with "HH:mm" to "h:mm a" gives
	 * "2:05 PM" in an English locale.
	 */
	public static String convertDateTime(String inFormat, String outFormat,
			String inDate) {
		SimpleDateFormat originalFormat;
		SimpleDateFormat targetFormat;
		Date date;
		String outDate = "";

		try {
			originalFormat = new SimpleDateFormat(inFormat);
			targetFormat = new SimpleDateFormat(outFormat);

			date = originalFormat.parse(inDate);
			outDate = targetFormat.format(date);

		} catch (Exception e) {
			// Catches Exception, so an invalid pattern as well as an unparseable string returns
			// "".
			e.printStackTrace();

		}
		return outDate;

	}

	/**
	 * Formats the millis and parses them back with the same pattern, so fields the pattern omits
	 * are reset: with "HH:mm" only hour and minute survive. An invalid pattern throws
	 * IllegalArgumentException, which is not caught here.
	 */
	public static Date convertMillisToDate(long millis, String outFormat) {
		Date outDate = null;
		try {

			SimpleDateFormat sdf = new SimpleDateFormat(outFormat);
			// The calendar uses the default time zone, the same one SimpleDateFormat uses, so
			// formatting introduces no shift.
			Calendar calendar = new GregorianCalendar();
			TimeZone timeZone = calendar.getTimeZone();
			GregorianCalendar gregorian_calendar = new GregorianCalendar(
					timeZone);
			gregorian_calendar.setTimeInMillis(millis);

			String date = sdf.format(gregorian_calendar.getTime());
			SimpleDateFormat targetFormat = new SimpleDateFormat(outFormat);
			outDate = targetFormat.parse(date);

		} catch (ParseException e) {
			e.printStackTrace();

		}
		return outDate;

	}

	/**
	 * No try block, so an invalid pattern throws to the caller.
	 */
	public static String convertMillisToDateString(long millis, String outFormat) {
		Date date = new Date(millis);
		DateFormat formatter = new SimpleDateFormat(outFormat);
		String dateFormatted = formatter.format(date);
		return dateFormatted;

	}

	public static String getCurrentDateTime(String outFormat) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(outFormat);
		Date date = new Date();
		return dateFormat.format(date);
	}

	/**
	 * Returns null when the string does not match the pattern; callers must check for it.
	 */
	public static Date getDatefromString(String dateString, String inFormat) {
		Date date = null;
		SimpleDateFormat formatter = new SimpleDateFormat(inFormat);
		try {
			date = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;

	}

	/**
	 * Produces a zlib stream at the default level; finish() is called first so the loop drains all
	 * output 1024 bytes at a time until finished() is true. An empty array still yields a short,
	 * non-empty stream.
	 */
	public static byte[] compress(byte[] data) throws IOException {
		Deflater deflater = new Deflater();
		deflater.setInput(data);
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
				data.length);
		deflater.finish();
		byte[] buffer = new byte[1024];
		while (!deflater.finished()) {
			int count = deflater.deflate(buffer);
			outputStream.write(buffer, 0, count);
		}
		outputStream.close();
		byte[] output = outputStream.toByteArray();
		return output;
	}

}
