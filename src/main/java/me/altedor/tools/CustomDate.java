/*
 * Wraps a Calendar and locale-specific DateFormatSymbols to give day, month and weekday values
 * plus day-count arithmetic. Constructors build the calendar from day, month and year parsed
 * through a "yyyy.M.d" formatter, from a Date, from epoch milliseconds, or from the current time.
 * Months are returned 1-based and weekdays 0-based with Sunday as 0, and names are looked up by
 * converting back to Calendar's own indexes.
 */
package me.altedor.tools;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CustomDate {
    private Calendar cal;
    private DateFormatSymbols symbols;

    /**
     * The parts are joined as year.month.day and parsed with the formatter's own calendar, so the
     * time is midnight in the default zone. SimpleDateFormat is lenient by default, so day 32 of
     * month 1 rolls over to the first of month 2. Any parse failure becomes a bare
     * RuntimeException.
     */
    public CustomDate(int day, int month, int year, Locale locale) {
        symbols = DateFormatSymbols.getInstance(locale);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.M.d");
        try {
            cal = simpleDateFormat.getCalendar();
            cal.setTime(simpleDateFormat.parse(year + "." + month + "." + day));
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public CustomDate(int day, int month, int year) {
        this(day, month, year, Locale.getDefault());
    }

    /**
     * Same parse as the date-only constructor, then hour (0–23) and minute are overwritten;
     * seconds stay zero from the midnight parse.
     */
    public CustomDate(int day, int month, int year, int hour, int min, Locale locale) {
        symbols = DateFormatSymbols.getInstance(locale);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.M.d");
        try {
            cal = simpleDateFormat.getCalendar();
            cal.setTime(simpleDateFormat.parse(year + "." + month + "." + day));
            cal.set(Calendar.HOUR_OF_DAY, hour);
            cal.set(Calendar.MINUTE, min);
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public CustomDate(int day, int month, int year, int hour, int min) {
        this(day, month, year, hour, min, Locale.getDefault());
    }

    public int getHour() {return cal.get(Calendar.HOUR_OF_DAY);}
    public int getMinute() {return cal.get(Calendar.MINUTE);}

    public CustomDate(Date date) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.M.d");
        cal = simpleDateFormat.getCalendar();
        cal.setTime(date);
        symbols = DateFormatSymbols.getInstance(Locale.getDefault());
    }

    /**
     * time is unboxed, so it must not be null; the locale picks both the calendar and the names.
     */
    public CustomDate(Long time, Locale locale) {
        cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(time);
        symbols = DateFormatSymbols.getInstance(locale);
    }

    public int getMonthDaysCount() {return cal.getActualMaximum(Calendar.DAY_OF_MONTH);}
    public int getDay() {return cal.get(Calendar.DAY_OF_MONTH);}
    /**
     * DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, matching the indexes of getWeekdays(),
     * whose slot 0 is unused.
     */
    public String getDayOfWeekString() {return symbols.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)];}
    /**
     * Shifts to 0–6, so Sunday gives 0 and Saturday gives 6.
     */
    public int getDayOfWeek() {return cal.get(Calendar.DAY_OF_WEEK) - 1;}
    /**
     * Builds a day-1 CustomDate only when this one is not already on the first of the month.
     */
    public int getStartOfMonthWeekDay() {
        return getDay() == 1 ? getDayOfWeek() : getDateOfDay(1).getDayOfWeek();
    }

    public String getStartOfMonthWeekDayString() {
        // Adds 1 back to map the 0-based weekday onto the getWeekdays() index.
        return symbols.getWeekdays()[getStartOfMonthWeekDay() + 1];
    }

    public int getYear() {return cal.get(Calendar.YEAR);}
    public int getMonth() {return cal.get(Calendar.MONTH) + 1;}
    public String getMonthString() {
        return symbols.getMonths()[cal.get(Calendar.MONTH)];
    }

    /**
     * The calendar is taken as is, so the locale only affects names.
     */
    private CustomDate(Calendar calendar, Locale locale) {
        cal = calendar;
        symbols = DateFormatSymbols.getInstance(locale);
    }

    public static CustomDate getNow(Locale locale) {
        return new CustomDate(Calendar.getInstance(), locale);
    }

    public static CustomDate getNow() {
        return CustomDate.getNow(Locale.getDefault());
    }

    public CustomDate getDateOfDay(int day) {
        // Uses the lenient parse, so day 0 gives the last day of the previous month.
        return new CustomDate(day, getMonth(), getYear());
    }

    public int getDayOfYear() {return cal.get(Calendar.DAY_OF_YEAR);}

    /**
     * Reads the day of year of December's last day (31), so a leap year gives 366 and others 365.
     */
    public static int getDaysCountOfYear(int year) {
        return new CustomDate(
                new CustomDate(1, 12, year)
                        .getMonthDaysCount(), 12, year)
                .getDayOfYear();
    }

    public long getTimeInMillis() {return cal.getTimeInMillis();}

    public int getDaysCountTill(int day, int month, int year) {
        return getDaysCountTill(new CustomDate(day, month, year));
    }

    public int getDaysCountTill(CustomDate other) {
        // Divides the millisecond difference by 86,400,000 and truncates toward zero: 36 hours
        // ahead gives 1, 36 hours behind gives -1.
        return ((int) ((other.getTimeInMillis() - getTimeInMillis()) / (24 * 60 * 60 * 1000)));
    }

    public long compareTo(CustomDate other) {
        // Positive when other is later, negative when earlier, zero when equal.
        return (other.getTimeInMillis() - getTimeInMillis());
    }

    /**
     * Counts from this date to now, so past dates give positive counts.
     */
    public int getDaysCountTillNow() {return getDaysCountTill(CustomDate.getNow());}
}
