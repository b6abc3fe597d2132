/*
 * Converts between epoch times, Date objects and text in the default time zone. getFormatter
 * builds three SimpleDateFormat instances on first use and keeps them in static fields, so every
 * format and parse through it reuses one shared object per pattern. The seconds-based helpers go
 * through toDate before formatting.
 */
package com.torleto.platform.libs;

import com.torleto.platform.tools.AppLogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	private static SimpleDateFormat dateTimeFormat;
	private static SimpleDateFormat shortDateTimeFormat;
	private static SimpleDateFormat dateFormat;
	
	/**
	 * Equal inputs count as the same day, even when zero or negative. Otherwise any non-positive
	 * time gives false before year, month and day are compared.
	 */
	public static boolean isSameDayInSeconds(long d1Sec,long d2Sec) {
		if(d1Sec==d2Sec) {
			return true;
		}
		if(d1Sec<=0 || d2Sec<=0) {
			return false;
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(d1Sec*1000);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(d2Sec*1000);
		boolean sameYear = c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR);
		boolean sameDate = sameYear && c1.get(Calendar.MONTH)==c2.get(Calendar.MONTH);
		
		return sameDate && c1.get(Calendar.DAY_OF_MONTH)==c2.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Follows the same rules as isSameDayInSeconds, but takes milliseconds.
	 */
	public static boolean isSameDayInMillis(long d1_Millis,long d2_Millis) {
		if(d1_Millis==d2_Millis) {
			return true;
		}
		if(d1_Millis<=0 || d2_Millis<=0) {
			return false;
		}
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(d1_Millis);
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(d2_Millis);
		boolean sameYear = c1.get(Calendar.YEAR)==c2.get(Calendar.YEAR);
		boolean sameDate = sameYear && c1.get(Calendar.MONTH)==c2.get(Calendar.MONTH);
		
		return sameDate && c1.get(Calendar.DAY_OF_MONTH)==c2.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Type 1 is the short pattern, 2 is date-only, and any other value is the full date-time
	 * pattern.
	 */
	private static SimpleDateFormat getFormatter(int type) {
		switch(type) {
		case 1:
			if(shortDateTimeFormat==null) {
				shortDateTimeFormat = new SimpleDateFormat("yy/M/d H:m");
			}
			return shortDateTimeFormat;
		case 2:
			if(dateFormat==null) {
				dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			}
			return dateFormat;
		default:
			if(dateTimeFormat==null) {
				dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			}
			return dateTimeFormat;
		}
	}
	
	public static String formatNow() {
		return formatDateTime(new Date());
	}
	
	public static String formatDateTime(Date date) {
		if(date==null) {
			return "";
		}
		return getFormatter(0).format(date);
	}
	
	public static long currentTimeMillis() {
		Date date = new Date();
		return date.getTime();
	}
	
	public static long currentTimeSeconds() {
		return currentTimeMillis()/1000;
	}
	
	public static Date parseDateTime(String dateTimeStr) {
		if(dateTimeStr==null) return null;
		try {
			return getFormatter(0).parse(dateTimeStr);
		}
		catch(ParseException e) {
			return null;
		}
	}
	
	public static Date toDate(long seconds) {
		try {
			SimpleDateFormat sdf = getFormatter(0);
			// Formatting to the second-precision pattern and parsing back yields the Date for
			// seconds*1000; any exception gives null.
			return sdf.parse(sdf.format(Long.valueOf(seconds * 1000)));
        } catch (Exception e) {
            return null;
        }
	}
	
	public static String formatDate(Date date) {
		if(date==null) {
			return "";
		}
		return getFormatter(2).format(date);
	}
	
	public static String formatDateFromSeconds(long seconds) {
		// Non-positive seconds and a failed conversion both give an empty string.
		if(seconds<=0) {
			return "";
		}
		Date date = toDate(seconds);
		if(date!=null) {
			try {
				return getFormatter(2).format(date);
			}
			catch(Exception ex) {
				AppLogs.logException(ex);
			}
		}
		return "";
	}
	
	public static String formatRelativeSeconds(long seconds) {
		return formatRelativeDate(toDate(seconds));
	}
	
	public static String formatRelativeDate(Date date) {
		Date now = new Date();
		if(date!=null) {
			// A future date makes this negative, so it lands in the first branch.
			int purpleSeconds = (int)((now.getTime() - date.getTime())/1000);
			// Under a minute shows 刚刚 (just now); under an hour shows whole minutes, so 150
			// seconds gives 2分钟前.
			if(purpleSeconds<60) {
				return "刚刚";
			}
			if(purpleSeconds<3600) {
				int minutes = purpleSeconds/60;
				return minutes+"分钟前";
			}
			String formatStr = "HH:mm";
			String relativeStr = "";
			// Within 24 hours, a matching day-of-month keeps plain HH:mm; otherwise the time gets
			// the 昨天 (yesterday) prefix.
			if(purpleSeconds<24*3600) {
				if(date.getDate()==now.getDate()) {
					formatStr = "HH:mm";
				}
				else {
					relativeStr = "昨天 ";
				}
			}
			else if(isSameYear(now, date)) {
				// Between one and two days old in the same year, 昨天 is used if the date falls on
				// the calendar day of now minus 24 hours, else 前天 (day before yesterday). Older
				// dates this year show MM-dd, and other years show yyyy-MM-dd.
				if(purpleSeconds<24*3600*2) {
					relativeStr = isSameDayInMillis(date.getTime(), now.getTime()-24*3600*1000L) ? "昨天 " : "前天 ";
				}
				else {
					formatStr = "MM-dd";
				}
			}
			else {
				formatStr = "yyyy-MM-dd";
			}
			return relativeStr + new SimpleDateFormat(formatStr).format(date);
		}
		return "";
	}
	
	private static boolean isSameYear(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return cal1.get(Calendar.YEAR)==cal2.get(Calendar.YEAR);
	}
	
	public static long daysBetween(String beginDateStr, String endDateStr) {
		if(beginDateStr==null||beginDateStr.equals("")) {
			return 0;
		}
		if(endDateStr==null||endDateStr.equals("")) {
			return 0;
		}
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
        Date beginDate = null;
        Date endDate = null;
        try {
        	beginDate = sdf.parse(beginDateStr);
        	endDate = sdf.parse(endDateStr);
        }
        catch(Exception ex) {
        	AppLogs.logException(ex);
        	return 0;
        }
        
        // Gives begin minus end, truncated to whole days: a begin three days after the end gives
        // 3, and the reverse gives -3. Blank or unparsable input gives 0.
        return (beginDate.getTime()-endDate.getTime())/(24*60*60*1000); 
    }
	
	public static String addDays(Date date,int days) {
		Calendar cd = Calendar.getInstance();
		cd.setTime(date);
		// The lenient Calendar rolls past month ends, so day 30 plus 5 in a 31-day month becomes
		// day 4 of the next month; negative days count back.
		cd.set(Calendar.DATE, cd.get(Calendar.DATE) + days);
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd");
        return time.format(cd.getTime());
	}
}
