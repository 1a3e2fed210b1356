/*
 * Formats the current instant in UTC with a literal Z. It builds a new SimpleDateFormat on every
 * call, because that class holds mutable state, and uses Locale.US so the digits never follow the
 * device's locale.
 */
package common.util.time.format;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the time for the GPX time element.
 */
public class TimeFormatter {

	/**
	 * Returns the current time in UTC as ISO 8601, e.g. "2026-12-16T01:51:05Z".
	 */
	public static String currentTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}
}
