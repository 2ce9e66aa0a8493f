package de.solnotor.bpc.core.utils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {

	private DateUtil() {
		// nothing here
	}

	/**
	 * returns the $quantity seconds, minutes, hours, weeks, months, years ago as date
	 *
	 * @param value to parse
	 * @throws IllegalArgumentException
	 */
	public static Date getDateForRelativeValue(String value) throws IllegalArgumentException {
		if (value == null) {
			throw new IllegalArgumentException("Could not get the date from 'null'.");
		}

		// Accepts input like "3 days ago" or "1 day ago". The lazy group drops a trailing s, so
		// the unit is looked up in singular form. Only the unit is matched case-insensitively.
		Pattern p = Pattern.compile("(\\d+)\\s+(.*?)s? ago");
		Matcher m = p.matcher(value);
		if (m.matches()) {
			// if matches -> we have an integer followed by a whitespace and the unit
			int amount = Integer.parseInt(m.group(1));
			String unit = m.group(2).toLowerCase();

			Map<String, Integer> fields = new HashMap<>();
			fields.put("second", Calendar.SECOND);
			fields.put("minute", Calendar.MINUTE);
			fields.put("hour", Calendar.HOUR);
			fields.put("day", Calendar.DAY_OF_MONTH);
			fields.put("week", Calendar.WEEK_OF_YEAR);
			fields.put("month", Calendar.MONTH);
			fields.put("year", Calendar.YEAR);

			if (fields.containsKey(unit)) {
				Integer calendarField = fields.get(unit);

				// Counts back from now in the default time zone. "1 month ago" on 31 March gives
				// the last day of February.
				Calendar cal = Calendar.getInstance();
				cal.add(calendarField, -1 * amount);

				return cal.getTime();
			} else {
				throw new IllegalArgumentException("Invalid unit '" + unit + "' in given relative date value '" + value + "'.");
			}
		} else {
			throw new IllegalArgumentException("Invalid relative date format '" + value + "'. Must be 'n seconds|minutes|hours|days|weeks|months|years ago");
		}
	}
	
	/**
	 * adds the value to the local date time
	 * 
	 * @param value
	 * @param localDateTime
	 * @return local date time
	 */
	public static LocalDateTime addRelativeValue(String value, LocalDateTime localDateTime) {
		if (value == null) {
			return localDateTime;
		}

		// The cast holds because plus on a LocalDateTime returns a LocalDateTime.
		return (LocalDateTime) DateUtil.addRelativeValue(value, (Temporal) localDateTime);
	}

    /**
     * adds an offset like "5 months" or "3 days" to the passed Temporal - if the offset is null the temporal is returned unmodified
	 *
     * @param value     offset string
     * @param temporal  date to add offset to
     * @return          temporal with the offset added
     */
	public static Temporal addRelativeValue(String value, Temporal temporal) {
        if (value == null) {
            return temporal;
        }

		// Same format as above without " ago". The amount is added, so "5 days" moves forward, and
		// no sign is accepted.
		Pattern p = Pattern.compile("(\\d+)\\s+(.*?)s?");
		Matcher m = p.matcher(value);
		if (m.matches()) {
			// if matches -> we have an integer followed by a whitespace and the unit
			long amount = Long.parseLong(m.group(1));
			String unit = m.group(2).toLowerCase();

			Map<String, ChronoUnit> fields = new HashMap<>();
			fields.put("second", ChronoUnit.SECONDS);
			fields.put("minute", ChronoUnit.MINUTES);
			fields.put("hour", ChronoUnit.HOURS);
			fields.put("day", ChronoUnit.DAYS);
			fields.put("week", ChronoUnit.WEEKS);
			fields.put("month", ChronoUnit.MONTHS);
			fields.put("year", ChronoUnit.YEARS);

			if (fields.containsKey(unit)) {
				// Throws if the temporal lacks the unit, for example hours on a LocalDate.
				return temporal.plus(amount, fields.get(unit));
			} else {
				throw new IllegalArgumentException("Invalid unit '" + unit + "' in given relative date value '" + value + "'.");
			}
		} else {
			throw new IllegalArgumentException("Invalid relative date format '" + value + "'. Must be 'n seconds|minutes|hours|days|weeks|months|years");
		}
	}

	public static Timestamp addDaysToTimestamp(int days, Timestamp timestamp) {
		return addDurationToTimestamp(Calendar.DATE, days, timestamp);
	}

    /**
     * adds the duration to the timestamp
     *
     * @param durationField Calendar field
	 * @param duration unit to add
     * @param timestamp datetime to add duration to
     *
     * @return              datetime of timestamp + duration
     */
	public static Timestamp addDurationToTimestamp(int durationField, int duration, Timestamp timestamp) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(timestamp);
		cal.add(durationField, duration);

		Timestamp result = new Timestamp(cal.getTimeInMillis());
		// Calendar works in milliseconds, so without this the sub-millisecond nanos would be lost.
		// For a millisecond shift, the computed value is kept.
		if (durationField != Calendar.MILLISECOND) {
			// note: keep the nanos of the original timestamp
			result.setNanos(timestamp.getNanos());
		}

		return result;
	}

	/**
	 * clones the timestamp including its nanos
	 *
	 * @param timestamp
	 * @return cloned timestamp with nanos
	 */
	public static Timestamp cloneTimestampWithNanos(Timestamp timestamp) {
		// A Timestamp built from getTime holds only milliseconds, so the nanos are copied
		// separately.
		Timestamp result = new Timestamp(timestamp.getTime());
		result.setNanos(timestamp.getNanos());

		return result;
	}

    /**
     * clones the timestamp and sets the nanos below the millisecond to 999999
	 *
     * @param timestamp
     */
	public static Timestamp cloneTimestampAndMaximizeNanos(Timestamp timestamp) {
		// Keeps the millisecond digits and fills the rest with 9s. 123456789 becomes 123999999,
		// and 1234567 becomes 1999999. Values of six digits or fewer become 999999.
		String nanosString = Integer.toString(timestamp.getNanos());

		String s;
		if (nanosString.length() == 9) {
			s = nanosString.substring(0, 3) + "999999";
		} else if (nanosString.length() == 8) {
			s = nanosString.substring(0, 2) + "999999";
		} else if (nanosString.length() == 7) {
			s = nanosString.substring(0, 1) + "999999";
		} else {
			s = "999999";
		}

		Timestamp result = new Timestamp(timestamp.getTime());
		result.setNanos(Integer.valueOf(s));

		return result;
	}

}
