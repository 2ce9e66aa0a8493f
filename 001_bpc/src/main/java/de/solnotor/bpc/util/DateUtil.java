package de.solnotor.bpc.util;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.Temporal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtil {
	private DateUtil() {
	}

	
	public static Date getDateAddingRelativeValue(String value) {
		if (value == null) {
			throw new IllegalArgumentException("Could not get the date from 'null'.");
		}
		Pattern p = Pattern.compile("(\\d+)\\s+(.*?)s?");
		Matcher m = p.matcher(value);
		
		if (m.matches()) {
			int amount = Integer.parseInt(m.group(1));
			String unit = m.group(2).toLowerCase();
			
			// Map the unit to the Calendar field
			Map<String, Integer> fields = new HashMap<>();
			fields.put("second", Calendar.SECOND);
			fields.put("minute", Calendar.MINUTE);
			fields.put("hour", Calendar.HOUR);
			fields.put("day", Calendar.DATE);
			fields.put("week", Calendar.WEEK_OF_YEAR);
			fields.put("month", Calendar.MONTH);
			fields.put("year", Calendar.YEAR);
			
			if (fields.containsKey(unit)) {
				Integer calendarField = fields.get(unit);
				
				Calendar cal = Calendar.getInstance();
				cal.add(calendarField, amount);
				
				return cal.getTime();
			} else {
				throw new IllegalArgumentException("Invalid unit '" + unit + "' in given relative date value '" + value + "'.");
			}
			
		}
		throw new IllegalArgumentException("Invalid relative date format '" 
				+ value + "'. Must be 'n seconds|minutes|hours|days|weeks|months|years");
	}
	
	public static Date getDateForRelativeValue(String value) throws IllegalArgumentException {
		if (value == null) {
			throw new IllegalArgumentException("Could not get the date from 'null'.");
		}
		Pattern p = Pattern.compile("(\\d+)\\s+(.*?)s? ago");
		Matcher m = p.matcher(value);
		if (m.matches()) {
			int amount = Integer.parseInt(m.group(1));
			String unit = m.group(2).toLowerCase();
			
			// Map the unit to the Calendar field
			Map<String, Integer> fields = new HashMap<>();
			fields.put("second", Calendar.SECOND);
			fields.put("minute", Calendar.MINUTE);
			fields.put("hour", Calendar.HOUR);
			fields.put("day", Calendar.DATE);
			fields.put("week", Calendar.WEEK_OF_YEAR);
			fields.put("month", Calendar.MONTH);
			fields.put("year", Calendar.YEAR);
			
			if (fields.containsKey(unit)) {
				Integer calendarField = fields.get(unit);
				
				Calendar cal = Calendar.getInstance();
				cal.add(calendarField, -amount);
				return cal.getTime();
			} else {
				throw new IllegalArgumentException("Invalid unit '" + unit + "' in given relative date value '" + value + "'.");
			}
		}
		throw new IllegalArgumentException("Invalid relative date format '" + value + "'. Must be 'n seconds|minutes|hours|days|weeks|months|years ago");
	}
	
	/**
	 * 
	 * @param value must match 'value unit' (value is number, unit is second, minute, hour, day, week, month, year)
	 * @param localDateTime
	 * @return
	 */
	public static LocalDateTime addRelativeValue(String value, LocalDateTime localDateTime) {
		if (value == null) {
			return localDateTime;
		}
		return (LocalDateTime) addRelativeValue(value, (Temporal)localDateTime);
	}
	
	/**
	 * 
	 * @param value must match 'value unit' (value is number, unit is second, minute, hour, day, week, month, year)
	 * @param localDateTime
	 * @return
	 */
	public static Temporal addRelativeValue(String value, Temporal localDateTime) {
		if (value == null) {
			return localDateTime;
		}
		Pattern p = Pattern.compile("(\\d+)\\s+(.*?)s?");
		Matcher m = p.matcher(value);
		if (m.matches()) {
			long amount = Long.parseLong(m.group(1));
			String unit = m.group(2).toLowerCase();
			
			// Map the unit to the ChronoUnit
			Map<String, ChronoUnit> fields = new HashMap<>();
			fields.put("second", ChronoUnit.SECONDS);
			fields.put("minute", ChronoUnit.MINUTES);
			fields.put("hour", ChronoUnit.HOURS);
			fields.put("day", ChronoUnit.DAYS);
			fields.put("week", ChronoUnit.WEEKS);
			fields.put("month", ChronoUnit.MONTHS);
			fields.put("year", ChronoUnit.YEARS);
			
			if (fields.containsKey(unit)) {
				return localDateTime.plus(amount, fields.get(unit));
			} else {
				throw new IllegalArgumentException("Invalid unit '" + unit + "' in given relative date value '" + value + "'.");
			}
			
		}
		throw new IllegalArgumentException("Invalid relative date format '" 
				+ value + "'. Must be 'n seconds|minutes|hours|days|weeks|months|years");
	}
	
	/**
	 * Add the given days to the given timestamp value. 
	 * The resulting timestamp will have the same nanos as the provided timestamp.
	 * See the JavaDoc of {@link Timestamp}: "...However, we do provide the version of the equals method that takes a Timestamp argument. 
	 * That version of the method compares both the millis and the nanos of the two Timestamp objects and returns true if and only if they are equal..."
	 * 
	 * @param days
	 * @param timestamp
	 * @return
	 * @see #addDurationToTimestamp(int, int, Timestamp)
	 */
	public static Timestamp addDaysToTimestamp(int days, Timestamp timestamp) {
		return addDurationToTimestamp(Calendar.DATE, days, timestamp);
	}
	
	/**
	 * Add the given duration to the given timestamp value. 
	 * The resulting timestamp will have the same nanos as the provided timestamp, unless the duration field is
	 * milliseconds.
	 * See the JavaDoc of {@link Timestamp}: "...However, we do provide the version of the equals method that takes a Timestamp argument. 
	 * That version of the method compares both the millis and the nanos of the two Timestamp objects and returns true if and only if they are equal..."
	 * 
	 * @param durationField
	 * @param duration
	 * @param timestamp
	 * @return
	 */
	public static Timestamp addDurationToTimestamp(int durationField, int duration, Timestamp timestamp) {

		Calendar cal = Calendar.getInstance();
		cal.setTime(timestamp);
		cal.add(durationField, duration);
		Timestamp result = new Timestamp(cal.getTimeInMillis());

		// Keep the nanos unless milliseconds were added
		if( durationField!=Calendar.MILLISECOND ) {
			result.setNanos(timestamp.getNanos());
		}
		
		return result;
	}
	
	/**
	 * Clones the provided timestamp by keeping and adding the nanos from the provided timestamp! If no nanos are required to be stored, use {@link Timestamp#Timestamp(long)} instead!
	 * 
	 * @param timestamp
	 * @return
	 */
	public static Timestamp cloneTimestampWithNanos(Timestamp timestamp) {
		final Timestamp result = new Timestamp(timestamp.getTime());
		result.setNanos(timestamp.getNanos());
		return result;
	}
	
	/**
	 * Clones the provided timestamp by maximizing the nanos: if the nanos contain milliseconds, the milliseconds are
	 * kept and the remaining six digits are set to 999999. Otherwise the nanos are set to 999999.
	 * 
	 * @param timestamp
	 * @return
	 */
	public static Timestamp cloneTimestampAndMaximizeNanos(Timestamp timestamp) {
		String nanosString = Integer.toString(timestamp.getNanos());
		String s = "";
		if (nanosString.length() == 9) {
			s = nanosString.substring(0, 3) + "999999";
		} else if (nanosString.length() == 8) {
			s = nanosString.substring(0, 2) + "999999";
		} else if (nanosString.length() == 7) {
			s = nanosString.substring(0, 1) + "999999";
		} else {
			s = "999999";
		}
		final Timestamp result = new Timestamp(timestamp.getTime());
		result.setNanos(Integer.valueOf(s));
		return result;
	}

	public static Calendar getCalendar(String timeZoneId) {
		if( !StringUtil.isNullOrEmpty(timeZoneId) ) {
			TimeZone timeZone = TimeZone.getTimeZone(timeZoneId);
			return Calendar.getInstance(timeZone);
		} else {
			return null;
		}
	}

	
}
