/*
 * Static helpers that check user-entered strings and turn epoch times into display text. The
 * methods share only the compiled EMAIL pattern and keep no other state.
 */
package com.quademex.tripshow.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * String checks and date formatting.
 */
public class StringUtils {
	private static final Pattern EMAIL = Pattern
			.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * True for an address like "name@host.com". Null gives false.
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * True for null, "" or blanks only.
	 */
	public static boolean isEmpty(String input) {
		return input == null || input.trim().length() == 0;
	}

	/**
	 * Formats a time in milliseconds since the epoch with a SimpleDateFormat pattern, e.g.
	 * "yyyyMMddHHmmss", in the default time zone.
	 */
	public static String toFormatDate(long millis, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(millis));
	}

	/**
	 * Formats a time in seconds since the epoch (as MediaStore's DATE_ADDED holds it).
	 */
	public static String toFormatDate(int seconds, String pattern) {
		// The 1000L makes the multiply run in long, so a value such as 2000000000 seconds does not
		// overflow int before it reaches the millisecond overload.
		return toFormatDate(seconds * 1000L, pattern);
	}
}
