/*
 * Provides shared helpers for an expenses app and is built around one Context and the private
 * "store_values" preferences, which are read on construction and consulted by many methods for
 * date format, time format, currency side and account selection mode. Most date helpers read fixed
 * positions of a "dd/mm/yyyy" string (day 0–2, month 3–5, year 6–10), and time helpers read "hh:mm
 * am" or "hh:mm" strings the same way. Week labels come from getWeekPeriod(String), which
 * getWeekList calls for every day of a year and which getWeekPeriod(int, int) then indexes. Other
 * members build UI pieces, read package and device details, and shape account lists and SQL
 * fragments from the stored selection mode.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterSimpleText;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.models.ModelSimpleText;

/**
 * Holds no state beyond the Context and its preferences, so an instance is cheap to create
 * wherever a Context is at hand.
 */
public class Functions {

    private static final String TAG = "FUNCTIONS";

    /**
     * Read once in the constructor, so every later preference lookup in this instance goes through
     * the same "store_values" file.
     */
    private final SharedPreferences preferences;
    private final Context context;

    /**
     * Values stored under "currency_gravity"; percentDouble puts the sign before the number for
     * GRAVITY_LEFT and after it for any other stored value.
     */
    private static final int GRAVITY_LEFT = 0;
    private static final int GRAVITY_RIGHT = 1;

    /**
     * Values stored under "account_selection"; the account helpers below only check for
     * SELECTION_ALL_ACCOUNTS and treat every other value alike.
     */
    private static final int SELECTION_ONE_ACCOUNT = 1;
    private static final int SELECTION_MULTIPLE = 2;
    private static final int SELECTION_ALL_ACCOUNTS = 3;

    public Functions(Context context) {
        this.context = context;
        // Must follow the context assignment, because getSharedPreferences reads the context
        // field.
        this.preferences = getSharedPreferences();
    }

    /**
     * Null, "" or unparseable text all give 0, so a caller cannot tell a real 0 from a failure;
     * surrounding spaces are trimmed, so " 12 " gives 12, while "1.5" gives 0.
     */
    public int strToInt(String value) {
        int newValue = 0;

        if (!(value == null || value.equals(""))) {
            try {
                newValue = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                Log.e(TAG, "" + e.getMessage());
            }
        }
        return newValue;
    }

    /**
     * The value must not be null, because equals is called on it first; "" returns 0 without
     * parsing.
     */
    public double strToDouble(String value) {
        double newValue = 0;

        if (!value.equals("")) {

            try {
                newValue = Double.parseDouble(value.trim());
            } catch (NumberFormatException e) {
                // Second try for decimal commas: "3,5" fails the first parse, becomes "3.5" and
                // yields 3.5, while "1.234,5" becomes "1.234.5", fails again and leaves 0.
                if (value.contains(",")) {
                    value = value.replace(",", ".");
                    try {
                        newValue = Double.parseDouble(value);
                    } catch (NumberFormatException ee) {
                    }
                }
            }
        }
        return newValue;
    }

    /**
     * Mirrors strToDouble's two attempts and returns the opposite sense: false when the text
     * parses directly or after commas become dots, true otherwise, including for "".
     */
    public boolean isNotValidDouble(String value) {
        try {
            Double.parseDouble(value.trim());
            return false;
        } catch (NumberFormatException e) {

            if (value.contains(",")) {

                value = value.replace(",", ".");

                try {
                    Double.parseDouble(value);
                    return false;
                } catch (NumberFormatException ee) {
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * Normalises user text through strToDouble, so "3,50" becomes "3.5" and anything unparseable
     * becomes "0.0".
     */
    public String getFormattedValue(String value) {
        return String.valueOf(strToDouble(value));
    }

    /**
     * Keeps at most two decimals and drops trailing zeros, with a dot separator whatever the
     * locale: 3.456 gives "3.46", 2.0 gives "2" and -1.5 gives "-1.5".
     */
    public String roundDouble(double value) {
        DecimalFormatSymbols punto = new DecimalFormatSymbols();
        punto.setDecimalSeparator('.');
        DecimalFormat formateador = new DecimalFormat("#.##", punto);
        return formateador.format(value);
    }

    /**
     * The side comes from "currency_gravity": with GRAVITY_LEFT 12.5 becomes "% 12.5", otherwise
     * "12.5 %".
     */
    public String percentDouble(double value) {
        int gravity = preferences.getInt("currency_gravity", GRAVITY_LEFT);
        String finalValue;

        String cant = roundDouble(value);
        if (gravity == GRAVITY_LEFT) {
            finalValue = "% " + cant;
        } else {
            finalValue = cant + " %";
        }
        return finalValue;
    }

    public String roundString(String value) {
        return roundDouble(strToDouble(value));
    }

    /**
     * Pads only 0–9 with a leading zero through the lookup table; 7 gives "07", while 12, 123 or
     * -3 come back as their plain decimal text.
     */
    public String doubleDigit(int digit) {
        String c;

        String[] nro = new String[]{"00", "01", "02", "03", "04", "05", "06", "07", "08", "09"};

        c = String.valueOf(digit);

        if ((digit >= 0) && (digit <= 9)) {
            c = nro[digit];
        }

        return c;
    }

    /**
     * Builds a long date from "dd/mm/yyyy" input with the full month name and an unpadded day; an
     * unknown "date_format" keeps the day-month-year order set before the checks, and "mm/dd/yyyy"
     * puts a comma and two spaces before the year.
     */
    public String getCompleteDate(String date) {
        String dateFormat = preferences.getString("date_format", "dd/mm/yyyy");
        String completeDate;

        int day = getDayInteger(date);
        int year = getYearInteger(date);
        String month = getMonthName(date);

        completeDate = day + " " + month + " " + year;

        if (dateFormat.equals("dd/mm/yyyy")) {
            completeDate = day + " " + month + " " + year;
        } else if (dateFormat.equals("mm/dd/yyyy")) {
            completeDate = month + " " + day + ",  " + year;
        } else if (dateFormat.equals("yyyy/mm/dd")) {
            completeDate = year + " " + month + " " + day;
        }

        return completeDate;
    }

    /**
     * Every helper using this calendar works with US week rules, where Sunday is the first day
     * unless a caller overrides it with setFirstDayOfWeek.
     */
    private Calendar getCalendarInstance() {
        return Calendar.getInstance(Locale.US);
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1 before padding, so the result always has the
     * two-digit "dd/mm/yyyy" shape the parsing helpers expect.
     */
    public String getDate() {
        String date;
        Calendar calendar = getCalendarInstance();

        String year = String.valueOf(calendar.get(Calendar.YEAR));
        String month = doubleDigit(calendar.get(Calendar.MONTH) + 1);
        String day = doubleDigit(calendar.get(Calendar.DAY_OF_MONTH));

        date = day + "/" + month + "/" + year;
        return date;
    }

    /**
     * Reads the fixed positions of "dd/mm/yyyy"; the deprecated java.sql.Date constructor wants
     * years counted from 1900 and a zero-based month, which the -1900 and -1 provide.
     */
    public Date strToDate(String date) {
        int d = strToInt(date.substring(0, 2));
        int m = strToInt(date.substring(3, 5)) - 1;
        int a = strToInt(date.substring(6, 10));

        return new Date(a - 1900, m, d);
    }

    /**
     * Any input that is null or not exactly 10 characters returns "" instead of failing on the
     * substring calls below.
     */
    public String getDateToDisplay(String date) {
        String dateToDisplay = "";

        if ((date != null) && (date.length() == 10)) {
            String day = date.substring(0, 2);
            String month = getMonthName(date);
            String year = date.substring(6, 10);

            String dateFormat = preferences.getString("date_format", "dd/mm/yyyy");

            // Shortens the month name to its first three characters, the same rule
            // getShortMonthName uses.
            if (month.length() >= 3) {
                month = month.substring(0, 3);
            }

            // Only the two alternative formats are matched, so any other stored "date_format"
            // shows day/month/year.
            if (dateFormat.equals("yyyy/mm/dd")) {
                dateToDisplay = year + "/" + month + "/" + day;
            } else if (dateFormat.equals("mm/dd/yyyy")) {
                dateToDisplay = month + "/" + day + "/" + year;
            } else {
                dateToDisplay = day + "/" + month + "/" + year;
            }
        }

        return dateToDisplay;
    }

    public int getDayInteger(String date) {
        String day = date.substring(0, 2);
        return strToInt(day);
    }

    public String getDayString(String date) {
        return date.substring(0, 2);
    }

    /**
     * DAY_OF_WEEK runs Sunday=1 to Saturday=7, so week_days is indexed from Sunday. A value
     * outside 1–7 wraps round the week.
     */
    public String getDayName(int day) {
        int d;
        String name = "";

        // The week_days array must list seven names starting with Sunday to match the d - 1 index
        // below.
        String[] dias = context.getResources().getStringArray(R.array.week_days);

        Calendar c = getCalendarInstance();
        c.set(Calendar.DAY_OF_WEEK, day);

        d = c.get(Calendar.DAY_OF_WEEK);

        if ((d > 0) && (d < 8)) {
            name = dias[d - 1];
        }

        return name;
    }

    /**
     * Uses its own English-locale calendar with Monday as first day, separate from
     * getCalendarInstance, so the number can differ from WEEK_OF_YEAR in the US rules used
     * elsewhere.
     */
    public int getWeekInteger(String date) {
        Calendar c = Calendar.getInstance(Locale.ENGLISH);
        int week;

        int year = getYearInteger(date);
        int month = getMonthInteger(date);
        int day = getDayInteger(date);

        c.setFirstDayOfWeek(Calendar.MONDAY);

        // The month is converted back to zero-based here because getMonthInteger returns 1–12.
        c.set(year, (month - 1), day);
        week = c.get(Calendar.WEEK_OF_YEAR);

        // For one fixed year the week number is lowered by one, and getWeekList drops its first
        // label for that same year, keeping the number usable as a 1-based index into that list.
        if (year == 2017) {
            week--;
        }

        if ((year == 2022) && (month == 12) && (week == 1)) {
            week = 52;
        }

        return week;
    }

    /**
     * Uses week as a 1-based position in getWeekList(year); week 1 gives the first label, and any
     * week below 1 or past the list size gives "".
     */
    public String getWeekPeriod(int week, int year) {
        String fecha = "";

        List<String> listWeeks = getWeekList(year);

        int w = week - 1;

        if (w >= 0 && w < listWeeks.size()) {
            Log.i("WEEK_NUMBER", "week: " + week + ", " + listWeeks.get(w) + " (" + listWeeks.size() + ")");
            fecha = listWeeks.get(w);
        }

        return fecha;
    }

    /**
     * Returns a Monday-to-Sunday label for the week holding a "dd/mm/yyyy" date, such as "<Mon> 4
     * to <Mon> 10" with three-letter month names.
     */
    public String getWeekPeriod(String date) {
        String period;

        // getListFromResource returns a fresh ArrayList, which is what allows set() below to
        // replace each month name with its first three characters.
        List<String> months = getListFromResource(R.array.months);

        for (int i = 0; i < months.size(); i++) {
            String month = months.get(i);

            if (month.length() > 3) {
                month = month.substring(0, 3);
            }

            months.set(i, month);
        }


        int d = strToInt(date.substring(0, 2));
        int m = strToInt(date.substring(3, 5)) - 1;
        int a = strToInt(date.substring(6, 10));

        // Two calendars on the same date are needed because one is moved back to Monday and the
        // other forward to Sunday.
        Calendar calendar1 = getCalendarInstance();
        Calendar calendar2 = getCalendarInstance();

        calendar1.setFirstDayOfWeek(Calendar.MONDAY);
        calendar2.setFirstDayOfWeek(Calendar.MONDAY);

        calendar1.set(a, m, d);
        calendar2.set(a, m, d);

        int day1 = calendar1.get(Calendar.DAY_OF_WEEK);
        int day2 = calendar2.get(Calendar.DAY_OF_WEEK);

        int daysBack;
        int daysForward = 0;

        // Week runs from Monday to Sunday
        if (day1 == Calendar.SUNDAY) {
            daysBack = 6;
        } else {
            daysBack = 0;
            // Counts days back to Monday by stepping day1 down; for a Wednesday (4) the loop runs
            // twice, giving daysBack 2, and Monday itself gives 0.
            if (day1 != Calendar.MONDAY) {
                do {
                    daysBack++;
                } while (--day1 > Calendar.MONDAY);
            }

            // Counts days forward to Sunday: a Saturday needs 1; a Wednesday (4) loops while day2
            // rises to Saturday, giving 3, then the extra step makes 4, and a Monday ends with 6.
            if (day2 == Calendar.SATURDAY) {
                daysForward = 1;
            } else {
                do {
                    daysForward++;
                } while (++day2 < Calendar.SATURDAY);

                if (day2 == Calendar.SATURDAY) {
                    daysForward++;
                }
            }
        }

        // DAY_OF_YEAR arithmetic lets the start or end of the week cross into another month or
        // year, and the month for each label is read from the moved calendar.
        calendar1.add(Calendar.DAY_OF_YEAR, -daysBack);
        calendar2.add(Calendar.DAY_OF_YEAR, daysForward);

        String period1;
        String period2;

        // The label order depends on the device language name: "English" puts the month first, any
        // other language puts the day first.
        String language = Locale.getDefault().getDisplayLanguage();

        if (language.equals("English")) {
            period1 = months.get(calendar1.get(Calendar.MONTH)) + "-" + calendar1.get(Calendar.DAY_OF_MONTH);
            period2 = months.get(calendar2.get(Calendar.MONTH)) + "-" + calendar2.get(Calendar.DAY_OF_MONTH);
        } else {
            period1 = calendar1.get(Calendar.DAY_OF_MONTH) + "-" + (months.get(calendar1.get(Calendar.MONTH)));
            period2 = calendar2.get(Calendar.DAY_OF_MONTH) + "-" + months.get(calendar2.get(Calendar.MONTH));
        }

        period = period1 + " " + context.getString(R.string.to) + " " + period2;

        return period;
    }

    /**
     * Builds a "dd/mm/yyyy" string from the calendar after WEEK_OF_YEAR and YEAR are set,
     * formatted with doubleDigit like getDate.
     */
    public String getWeekDate(int week, int year) {
        String weekDate;

        Calendar calendar = getCalendarInstance();
        calendar.set(Calendar.WEEK_OF_YEAR, week);
        calendar.set(Calendar.YEAR, year);
        calendar.setFirstDayOfWeek(Calendar.MONDAY);

        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH) + 1;
        int a = calendar.get(Calendar.YEAR);

        weekDate = doubleDigit(d) + "/" + doubleDigit(m) + "/" + a;
        return weekDate;
    }

    /**
     * Collects the distinct week labels of a year in first-seen order by building a "dd/mm/yyyy"
     * string for each day and passing it to getWeekPeriod.
     */
    public List<String> getWeekList(int year) {
        List<String> list = new ArrayList<>();
        Calendar calendar = getCalendarInstance();

        for (int month = 1; month <= 12; month++) {
            calendar.set(year, month, 1);

            int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            for (int day = 1; day <= lastDay; day++) {
                calendar.set(year, month, day);
                String completeDate = doubleDigit(day) + "/" + doubleDigit(month) + "/" + year;
                String week = getWeekPeriod(completeDate);

                // Consecutive days of one week give the same label, so this check keeps one entry
                // per week; its position plus one is the week number getWeekPeriod(int, int)
                // expects.
                if (!list.contains(week)) {
                    list.add(week);
                }
            }
        }

        // Keeps this list in step with the week adjustment for the same year in getWeekInteger.
        if (year == 2017) {
            list.remove(0);
        }

        return list;
    }

    /**
     * Uses the US calendar rules, so the count follows Sunday-first weeks rather than the
     * Monday-first weeks of getWeekInteger.
     */
    public int getMaxWeeksOfYear(int year) {
        Calendar calendar = getCalendarInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        return calendar.getActualMaximum(Calendar.WEEK_OF_YEAR);
    }

    /**
     * Takes a 1-based month; 2 in a leap year gives 29.
     */
    public int getMaxDayOfMonth(int month, int year) {
        Calendar calendar = getCalendarInstance();
        calendar.set(Calendar.MONTH, month - 1);
        calendar.set(Calendar.YEAR, year);
        // Setting the day to 1 keeps the calendar from rolling into the next month when today's
        // day number is larger than the target month's length, as with a 31st moved to a 30-day
        // month.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // To get the Maximum day
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the length of the month before the given 1-based month; month 3 gives February's 28
     * or 29.
     */
    public int getMaxDayOfPreviewMonth(int month, int year) {
        Calendar calendar = getCalendarInstance();
        int number;

        // January wraps to December of the previous year, so month 1 in year Y gives 31 from
        // December of Y-1.
        if ((month - 1) == 0) {
            number = 12;
            year--;
        } else {
            number = month - 1;
        }
        calendar.set(Calendar.MONTH, number - 1);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        // To get the Maximum day
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public boolean isLeapYear(int year) {
        GregorianCalendar calendar = new GregorianCalendar();
        return calendar.isLeapYear(year);
    }

    /**
     * Numbers half-months 1–24: day 10 of month 3 gives (3-1)*2+1 = 5, and day 20 gives (3-1)*2+2
     * = 6; a day or month that parses to 0 or less gives 0.
     */
    public int getBiweekInteger(String date) {
        int biweek = 0;

        int day = getDayInteger(date);
        int month = getMonthInteger(date);

        if ((day > 0) && (month > 0)) {
            biweek = (month - 1) * 2;

            if (day > 15) {
                biweek += 2;
            } else {
                biweek++;
            }
        }
        return biweek;
    }

    /**
     * Yields two labels per month, first "(1-15)" then "(16-last day)", so index biweek-1 lines up
     * with getBiweekInteger's numbering when the months array holds twelve names.
     */
    public List<String> getBiweekList(int year) {
        String[] months = context.getResources().getStringArray(R.array.months);
        List<String> list = new ArrayList<>();

        Calendar calendar = getCalendarInstance();

        for (int month = 0; month < months.length; month++) {
            calendar.set(year, month, 1);

            int lastDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            list.add(months[month] + " (1-15)");
            list.add(months[month] + " (16-" + lastDay + ")");
        }

        return list;
    }

    /**
     * Returns the month as 1–12 from positions 3–5; text that does not parse gives 0.
     */
    public int getMonthInteger(String date) {
        String month = date.substring(3, 5);
        return strToInt(month);
    }

    /**
     * The zero-based index is clamped to 0–11, so a month of "00" or "13" still returns a name
     * instead of failing on the array.
     */
    public String getMonthName(String date) {
        String[] months = context.getResources().getStringArray(R.array.months);
        int m = strToInt(date.substring(3, 5)) - 1;

        if (m < 0) {
            m = 0;
        } else if (m > 11) {
            m = 11;
        }

        return months[m];
    }

    /**
     * Same clamping as getMonthName, then at most three characters are kept.
     */
    public String getShortMonthName(String date) {
        String[] months = context.getResources().getStringArray(R.array.months);
        int m = strToInt(date.substring(3, 5)) - 1;

        if (m < 0) {
            m = 0;
        } else if (m > 11) {
            m = 11;
        }

        String name = months[m];
        if (name.length() >= 3) {
            name = name.substring(0, 3);
        }

        return name;
    }

    /**
     * Builds the calendar from all three date parts and returns the length of the resulting month.
     */
    public int getLastDayOfMonth(String date) {
        int day = strToInt(date.substring(0, 2));
        int month = strToInt(date.substring(3, 5)) - 1;
        int year = strToInt(date.substring(6, 10));

        Calendar calendar = getCalendarInstance();
        calendar.set(year, month, day);

        // To get the Maximum day
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    /**
     * Only strings of exactly 10 characters are read; any other length gives 0.
     */
    public int getYearInteger(String date) {
        int year = 0;

        if (date.length() == 10) {
            year = strToInt(date.substring(6, 10));
        }

        return year;
    }

    /**
     * Returns the current time as "hh:mm am/pm" built from the 0–11 HOUR field.
     */
    public String getTime() {
        String h;
        String m;
        String amPm = "";
        String time;

        Calendar calendar = getCalendarInstance();

        h = doubleDigit(calendar.get(Calendar.HOUR));
        m = doubleDigit(calendar.get(Calendar.MINUTE));

        if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
            amPm = "am";
        } else if (calendar.get(Calendar.AM_PM) == Calendar.PM) {
            amPm = "pm";
        }

        // HOUR reads 0 just after noon, so this turns "00:15 pm" into "12:15 pm"; just after
        // midnight the hour stays "00".
        if (amPm.equals("pm") && h.equals("00")) {
            h = "12";
        }

        time = h + ":" + m + " " + amPm;

        return time;
    }

    /**
     * Takes a 0–23 hour. In 24-hour mode the hour is kept and the suffix is the "hrs" string;
     * otherwise 15:07 becomes "03:07 pm", 12 stays "12 pm" and 0 stays "00 am".
     */
    public String getTime(int hour, int minute) {
        String h;
        String m;
        String amPm;
        String time;

        if (is24HoursMode()) {
            h = doubleDigit(hour);
            m = doubleDigit(minute);
            amPm = getHrs();
        } else {
            if (hour > 12) {
                amPm = "pm";
                hour -= 12;
            } else if (hour == 12) {
                amPm = "pm";
            } else {
                amPm = "am";
            }

            h = doubleDigit(hour);
            m = doubleDigit(minute);
        }

        time = h + ":" + m + " " + amPm;

        return time;
    }

    /**
     * Any stored "time_format" other than "12:00 pm" counts as 24-hour mode here, while
     * getTimeToDisplay and getTimeApp convert only when the value is exactly "24:00 hrs".
     */
    public boolean is24HoursMode() {
        String timeFormat = preferences.getString("time_format", "12:00 pm");
        return !timeFormat.equals("12:00 pm");
    }

    /**
     * Times are taken in the 12-hour form; only with "24:00 hrs" stored are they converted for
     * display.
     */
    public String getTimeToDisplay(String time) {
        String timeFormat = preferences.getString("time_format", "12:00 pm");

        if (timeFormat.equals("24:00 hrs")) {
            time = time12to24(time);
        }

        return time;
    }

    /**
     * The reverse of getTimeToDisplay: with "24:00 hrs" stored, the shown 24-hour text is turned
     * back into the 12-hour form.
     */
    public String getTimeApp(String time) {
        String timeFormat = preferences.getString("time_format", "12:00 pm");

        if (timeFormat.equals("24:00 hrs")) {
            return time24to12(time);
        } else {
            return time;
        }
    }

    public String getHrs() {
        return context.getString(R.string.hrs);
    }

    /**
     * Reads the hour and minute from positions 0–2 and 3–5 and ignores any suffix; 21:30 gives
     * "09:30 pm", 12 gives "12 pm" and 0 gives "00 am".
     */
    public String time24to12(String time) {
        String amPm;

        int hour = strToInt(time.substring(0, 2));
        int minute = strToInt(time.substring(3, 5));

        if (hour > 12) {
            amPm = "pm";
            hour -= 12;
        } else if (hour == 12) {
            amPm = "pm";
        } else {
            amPm = "am";
        }

        String h = doubleDigit(hour);
        String m = doubleDigit(minute);

        return h + ":" + m + " " + amPm;
    }

    /**
     * Accepts "hh:mm am" or a 7-character "h:mm am", which is padded with a leading zero so the
     * fixed positions below line up.
     */
    public String time12to24(String time) {
        int h;
        String t;

        if (time.length() == 7) {
            t = "0" + time;
        } else {
            t = time;
        }

        int hour = strToInt(t.substring(0, 2));
        int minute = strToInt(t.substring(3, 5));

        String amPm = t.substring(6, 8);

        // 12 am maps to hour 0 and any pm hour except 12 gains 12: "12:15 am" gives "00:15",
        // "09:30 pm" gives "21:30", and the "hrs" suffix is appended.
        if (amPm.equals("am") && hour == 12) {
            h = 0;
        } else {
            h = hour;
        }

        if (amPm.equals("pm") && h != 12) {
            h += 12;
        }

        String hour24 = doubleDigit(h);
        String min = doubleDigit(minute);

        return hour24 + ":" + min + " " + getHrs();
    }

    /**
     * Returns the text before the first colon of a string resource, such as "Total" from "Total:
     * %s"; text without a colon comes back whole.
     */
    public String getHeader(int textID) {
        String text;

        String str = context.getString(textID);

        if (str.indexOf(":") >= 0) {
            text = str.substring(0, str.indexOf(":"));
        } else {
            text = str;
        }

        return text;
    }

    public void toast(int text) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Keeps the button disabled while the field is empty; only afterTextChanged acts, and it reads
     * the field itself rather than the Editable passed in.
     */
    public TextWatcher getWatcher(EditText editText, Button button) {
        TextWatcher mTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (editText.getText().toString().equals("")) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                //nothing to do
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //nothing to do
            }
        };

        return mTextWatcher;
    }

    /**
     * Same rule as the Button overload, applied to a TextView used as a spinner.
     */
    public TextWatcher getWatcher(EditText editText, TextView spinner) {
        TextWatcher mTextWatcher = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (editText.getText().toString().equals("")) {
                    spinner.setEnabled(false);
                } else {
                    spinner.setEnabled(true);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                //nothing to do
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                //nothing to do
            }
        };

        return mTextWatcher;
    }


    /**
     * Copies the resource array into a new ArrayList, so callers may change the list without
     * touching the resource.
     */
    public List<String> getListFromResource(int textArray) {
        String[] itemList = context.getResources().getStringArray(textArray);
        List<String> list = new ArrayList<>();

        Collections.addAll(list, itemList);

        return list;
    }

    /**
     * Marks every item equal to value as selected and scrolls to the first of them; value must not
     * be null, and if it is absent indexOf gives -1.
     */
    public ListView createListToChoose(Dialog dialog, String value, List<String> listText) {
        List<ModelSimpleText> list = new ArrayList<>();
        ListView listView;

        for (String s : listText) {
            if (value.equals(s)) {
                list.add(new ModelSimpleText(s, true));
            } else {
                list.add(new ModelSimpleText(s, false));
            }
        }

        Window window = dialog.getWindow();
        int position = listText.indexOf(value);

        // requireNonNull throws if the dialog has no window, so the dialog must already have one
        // whose content view holds R.id.listView.
        Theme theme = new Theme(context, Objects.requireNonNull(window)
                .getDecorView().findViewById(android.R.id.content));
        listView = theme.setListView(R.id.listView);

        listView.setAdapter(new AdapterSimpleText(dialog.getContext(), list));
        listView.setSelection(position);

        return listView;
    }

    /**
     * Returns the default display width in physical pixels, not dp.
     */
    public int getDisplayWidth(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Scans every installed application for one fixed package name and stops at the first match.
     */
    public boolean existPackageLicence() {
        final PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages;
        packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals("mic.app.gastosdiarios_licencia")) {
                return true;
            }
        }
        return false;
    }

    public boolean isValidDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        String valid = "" + year + doubleDigit(month) + doubleDigit(day);

        return strToInt(valid) <= 20211931;
    }

    /**
     * Returns true only when that package is installed and its versionName equals the argument; a
     * missing package is logged and gives false.
     */
    public boolean licenseVersion(String version) {
        boolean value = false;
        String licenceVersion;
        PackageManager pm = context.getPackageManager();
        try {
            licenceVersion = pm.getPackageInfo("mic.app.gastosdiarios_licencia", 0).versionName;
            if (licenceVersion.equals(version)) {
                value = true;
            }

        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return value;
    }

    /**
     * Order is fixed: edit at position 0, delete at 1 and, when showDetails is true, details at 2.
     */
    public List<ModelImageText> getListActions(boolean showDetails) {
        List<ModelImageText> list = new ArrayList<>();

        list.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.delete));

        if (showDetails) {
            list.add(new ModelImageText(R.drawable.option_details, R.string.detail));
        }

        return list;
    }

    /**
     * A position at or past the end gives ""; a negative position is not guarded and makes get
     * throw.
     */
    public String getElementFromResource(int position, int textArray) {
        String value = "";

        List<String> list = getListFromResource(textArray);
        if (position < list.size()) {
            value = list.get(position);
        }

        return value;
    }

    /**
     * The constructor caches this result, and every preference key read in this class lives in
     * this private file.
     */
    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    /**
     * Builds a sortable key "yyyyMMddHHmmss" from a "dd/mm/yyyy" date and a time string.
     */
    public String getDateIdx(String date, String time) {
        String idx;
        String amPm;
        int second;

        int day = getDayInteger(date);
        int month = getMonthInteger(date);
        int year = getYearInteger(date);

        Calendar calendar = getCalendarInstance();

        int hour = strToInt(time.substring(0, 2));
        int minute = strToInt(time.substring(3, 5));

        // A 12-hour time is turned into 24-hour form and, since it has no seconds, takes the
        // current clock's second; "02:30 pm" adds "1430" plus that second.
        if (time.contains("am") || time.contains("pm")) {
            second = calendar.get(Calendar.SECOND);
            amPm = time.substring(6, 8);

            if (amPm.equals("am") && hour == 12) {
                hour = 0;
            } else if (amPm.equals("pm") && hour != 12) {
                hour += 12;
            }
        } else {
            // A time without am or pm must carry seconds at positions 6–8, as in "hh:mm:ss".
            second = strToInt(time.substring(6, 8));
        }

        idx = year + doubleDigit(month) + doubleDigit(day)
                + doubleDigit(hour) + doubleDigit(minute)
                + doubleDigit(second);

        return idx;
    }

    /**
     * Same key layout as getDateIdx but ends with a random number instead of seconds.
     */
    public String getDateIdxRandom(String date, String time) {
        String idx;
        String amPm;

        int day = getDayInteger(date);
        int month = getMonthInteger(date);
        int year = getYearInteger(date);

        int hour = strToInt(time.substring(0, 2));
        int minute = strToInt(time.substring(3, 5));

        if (time.contains("am") || time.contains("pm")) {
            amPm = time.substring(6, 8);

            if (amPm.equals("am") && hour == 12) {
                hour = 0;
            } else if (amPm.equals("pm") && hour != 12) {
                hour += 12;
            }
        }

        // The random suffix is 0–99 and is not zero-padded, so keys end with one or two extra
        // characters.
        idx = year + doubleDigit(month) + doubleDigit(day)
                + doubleDigit(hour) + doubleDigit(minute)
                + getRandomCode2();

        return idx;
    }

    /**
     * nextInt(100) gives 0–99.
     */
    private int getRandomCode2() {
        Random rn = new Random();
        return rn.nextInt(100) + 0;
    }

    /**
     * nextInt(9000) + 1000 gives a value in 1000–9999, always four digits.
     */
    private int getRandomCode4() {
        Random rn = new Random();
        return rn.nextInt(9000) + 1000;
    }

    /**
     * Turns an 8-character "hh:mm am" time into "HH:mm:ss" with the current second; "07:05 pm"
     * gives "19:05:" and the second.
     */
    public String getTimeIdx(String time) {
        String idx;
        String amPm;

        if (time.length() == 8) {
            Calendar calendar = getCalendarInstance();

            int hour = strToInt(time.substring(0, 2));
            int minute = strToInt(time.substring(3, 5));
            int second = calendar.get(Calendar.SECOND);

            amPm = time.substring(6, 8);

            if (amPm.equals("am") && hour == 12) {
                hour = 0;
            } else if (amPm.equals("pm") && hour != 12) {
                hour += 12;
            }

            idx = doubleDigit(hour) + ":" + doubleDigit(minute) + ":" + doubleDigit(second);
        } else {
            // Any other length falls back to a fixed noon value.
            idx = "12:00:00";
        }

        return idx;
    }

    /**
     * The flag is stored as the strings "si" and "no"; only "si" counts as true, and a missing key
     * reads as "no".
     */
    public boolean isScreenPRO() {
        String exist = preferences.getString("is_screen_pro", "no");
        return exist.equals("si");
    }

    public void setScreenPRO(boolean value) {
        String exist = value ? "si" : "no";
        preferences.edit().putString("is_screen_pro", exist).apply();
    }

    /**
     * True only when the isTablet resource is true and the current orientation is landscape.
     */
    public boolean isTabletLandscape() {
        boolean value = false;

        int currentOrientation = context.getResources().getConfiguration().orientation;
        boolean isTablet = context.getResources().getBoolean(R.bool.isTablet);
        boolean isLandscape = (currentOrientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE);

        if (isTablet && isLandscape) {
            value = true;
        }

        return value;
    }

    public boolean isTablet() {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Full-width, wrap-height parameters whose margins are given in dp and converted through
     * getPix.
     */
    public LinearLayout.LayoutParams getLayoutParams(int left, int top, int right, int bottom) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layout.setMargins(getPix(left), getPix(top), getPix(right), getPix(bottom));
        return layout;
    }

    /**
     * The cast truncates: 8 dp is 16 px at density 2.0 and 12 px at 1.5, and 3 dp at 1.5 is 4 px.
     */
    public int getPix(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Removes trailing spaces only, not tabs or other whitespace; "" stays "", and a string made
     * only of spaces comes back unchanged because no other character is found.
     */
    public String trimEnd(String cad) {
        String subCad = cad;

        for (int i = cad.length() - 1; i >= 0; i--) {
            if (cad.charAt(i) != ' ') {
                subCad = cad.substring(0, i + 1);
                break;
            } else {
                Log.i("INFORMATION", "..." );
            }
        }
        return subCad;
    }

    /**
     * Falls back to "?" when the package info cannot be read.
     */
    public String getAppVersion() {
        String versionName;
        PackageManager pm = context.getPackageManager();
        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Error: " + e.getMessage());
            versionName = "?";
        }
        return versionName;
    }

    /**
     * Joins the app_folder_old string and the version with one space, using the same "?" fallback
     * as getAppVersion.
     */
    public String getAppNameAndVersion() {
        String versionName;
        String app;

        app = context.getString(R.string.app_folder_old);
        PackageManager pm = context.getPackageManager();

        try {
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Error: " + e.getMessage());
            versionName = "?";
        }
        return app + " " + versionName;
    }

    public String getDeviceInfo() {
        TelephonyManager tm;
        // Either of the two preference flags selects the second package name for the report.
        boolean isExcluded = preferences.getBoolean("daily_expenses_license", false) ||
                preferences.getBoolean("is_pro", false);

        String packageName = !isExcluded ? "mic.app.gastosdiarios" : "mic.app.gastosdiarios_licencia";
        String info;
        String country;

        // The SIM country is used by default, but on tablets it is replaced by the configured
        // locale's country.
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            country = tm.getSimCountryIso();
        } else {
            country = "";
        }

        if (context.getResources().getBoolean(R.bool.isTablet)) {
            country = context.getResources().getConfiguration().locale.getCountry();
        }

        info = "Device: " + Build.DEVICE +
                "\nModel: " + Build.MODEL +
                "\nID: " + Build.ID +
                "\nDisplay: " + Build.DISPLAY +
                "\nAndroid: " + Build.VERSION.RELEASE +
                "\nCountry: " + country +
                "\nPackage: " + packageName;

        return info;
    }

    /**
     * Reads every R.string field by reflection, resolves its text in the current locale, and
     * returns the distinct values in sorted order.
     */
    public List<String> getListStrings() {
        Field[] fields = R.string.class.getDeclaredFields();
        List<String> list = new ArrayList<>();
        List<String> listExceptions = getListExceptions();
        String name;
        String value;

        try {
            for (Field field : fields) {
                name = field.getName();

                // These name prefixes skip resource strings that come from libraries, not from the
                // app.
                if (!name.isEmpty()) {
                    if (!(
                            name.startsWith("abc_") ||
                                    name.startsWith("appbar") ||
                                    name.startsWith("android") ||
                                    name.startsWith("bottom") ||
                                    name.startsWith("character") ||
                                    name.startsWith("common") ||
                                    name.startsWith("fui") ||
                                    name.startsWith("generic") ||
                                    name.startsWith("google") ||
                                    name.startsWith("m3_") ||
                                    name.startsWith("material_") ||
                                    name.startsWith("mtrl_")
                    )) {
                        // R.string fields are static ints, so the object passed to getInt is not
                        // used to read them.
                        value = context.getString(field.getInt(R.string.class));

                        // Drops values that are empty, listed in getListExceptions, or that
                        // begin with one of the listed prefixes. It also drops any value that
                        // contains a 3 or a 4 anywhere, not only at the start.
                        if (!value.isEmpty() && !listExceptions.contains(value) &&
                                !(value.startsWith("%1") ||
                                        value.startsWith("+") ||
                                        value.startsWith("0") ||
                                        value.startsWith("1") ||
                                        value.startsWith("2") ||
                                        value.contains("3") ||
                                        value.contains("4") ||
                                        value.startsWith("5") ||
                                        value.startsWith("6") ||
                                        value.startsWith("5251") ||
                                        value.startsWith("999") ||
                                        value.startsWith(":") ||
                                        value.startsWith("Alza")
                                )) {
                            Log.i(TAG, name);
                            list.add(value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan early, but the values gathered so far are still sorted
            // and returned.
            Log.e(TAG, "error: " + e.getMessage());
        }

        // Passing through a HashSet drops duplicate texts that several resource names share;
        // sorting afterwards fixes the order the set loses.
        HashSet<String> set = new HashSet<>(list);
        list.clear();
        list.addAll(set);

        Collections.sort(list);

        return list;
    }

    /**
     * Values that getListStrings leaves out even when they pass its prefix checks, resolved in the
     * current locale.
     */
    private List<String> getListExceptions() {
        List<String> list = new ArrayList<>();
        list.add(context.getString(R.string.text_empty));
        list.add(context.getString(R.string.language));
        list.add(context.getString(R.string.date_picker_text));
        list.add(context.getString(R.string.time_picker_text));
        list.add(context.getString(R.string.edit_amount));
        list.add(context.getString(R.string.support_email));
        list.add(context.getString(R.string.website));
        list.add(context.getString(R.string.number));
        list.add(context.getString(R.string.contact_translation_01));
        list.add(context.getString(R.string.contact_translation_02));
        list.add(context.getString(R.string.contact_translation_03));
        list.add(context.getString(R.string.contact_translation_04));
        list.add(context.getString(R.string.contact_translation_05));
        list.add(context.getString(R.string.contact_translation_06));
        list.add(context.getString(R.string.contact_translation_07));
        list.add(context.getString(R.string.contact_translation_08));
        list.add(context.getString(R.string.contact_translation_09));
        list.add(context.getString(R.string.contact_translation_10));

        return list;
    }

    /**
     * Builds the URL from the website string plus a language-specific path chosen from the
     * "language" string resource.
     */
    public void openFAQ() {
        try {
            String language = context.getString(R.string.language);
            String website = context.getString(R.string.website);
            String complement;

            // Only "spanish" and "portuguese" get their own paths; every other language value uses
            // the English page.
            if (language.equals("spanish")) {
                complement = "preguntas-frecuentes/";
            } else if (language.equals("portuguese")) {
                complement = "perguntas-frequentes/?lang=pt-br";
            } else {
                complement = "frequent-asked-questions/?lang=en";
            }

            String url = "https://" + website + "/" + complement;

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Starting from a plain Context may need FLAG_ACTIVITY_NEW_TASK on some platform
            // versions; here only a missing browser is caught, and it shows a toast.
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    /**
     * Same pattern as openFAQ with manual paths per language.
     */
    public void openManual() {
        try {
            String language = context.getString(R.string.language);
            String website = context.getString(R.string.website);
            String complement;

            if (language.equals("spanish")) {
                complement = "gastos-diarios-2/manual/";
            } else if (language.equals("portuguese")) {
                complement = "gastos-diarios-2/manual/?lang=pt-br";
            } else {
                complement = "daily-expenses-2/manual/?lang=en";
            }

            String url = "https://" + website + "/" + complement;

            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.message_attention_35, Toast.LENGTH_LONG).show();
            Log.i(TAG, "Error: " + e.getMessage());
        }
    }

    public int getAnimationDelay() {
        return context.getResources().getInteger(R.integer.animation_delete_delay);
    }

    /**
     * Gets the rows from the database and, in all-accounts mode, marks only the row whose name
     * equals the account_all string as selected, changing the returned models in place.
     */
    public List<ModelAccounts> getListRowAccounts(Database database) {
        int selection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);
        List<ModelAccounts> list = database.getListRowAccounts(true, true);

        if (selection == Functions.SELECTION_ALL_ACCOUNTS) {
            if (!list.isEmpty()) {
                for (int i = 0; i < list.size(); i++) {
                    ModelAccounts accounts = list.get(i);

                    if (accounts.getAccount().equals(context.getString(R.string.account_all))) {
                        accounts.setSelected(true);
                    } else {
                        accounts.setSelected(false);
                    }
                }
            }
        }

        return list;
    }

    /**
     * In all-accounts mode the database's own selection is ignored and the account_all label is
     * returned.
     */
    public String getSelectedAccounts(Database database) {
        String selected = database.getSelectedAccounts();
        int accountSelection = preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT);

        if (accountSelection == SELECTION_ALL_ACCOUNTS) {
            selected = context.getString(R.string.account_all);
        }
        return selected;
    }

    /**
     * Gives a clause to append to a query: transfers are excluded in all-accounts mode or when the
     * boolean under key is false (missing keys count as true); otherwise "" adds nothing.
     */
    public String getSqlTransfer(String key) {
        String sql;

        if (preferences.getInt("account_selection", SELECTION_ONE_ACCOUNT) == SELECTION_ALL_ACCOUNTS
                || !preferences.getBoolean(key, true)) {
            sql = "AND transfer='0'";
        } else {
            sql = "";
        }

        return sql;
    }

    /**
     * Draws 15 characters from a 62-symbol alphanumeric alphabet with SecureRandom, so each code
     * is 15 characters long.
     */
    public String createCode() {
        char[] chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        StringBuilder sb = new StringBuilder(15);
        Random random = new SecureRandom();

        for (int i = 0; i < 15; i++) {
            char c = chars[random.nextInt(chars.length)];
            sb.append(c);
        }

        return sb.toString();
    }

    public int getMaxLength() {
        return context.getResources().getInteger(R.integer.max_char);
    }

    /**
     * Joins with commas and no spaces; an empty list gives "".
     */
    public String listToString(List<String> list) {
        StringBuilder values = new StringBuilder();

        for (String s : list) {
            values.append(s).append(",");
        }

        // Removes the trailing comma added after the last element.
        if (values.length() > 0) {
            values = new StringBuilder(values.substring(0, values.length() - 1));
        }

        return values.toString();
    }

    /**
     * Null and "" both give an empty list, and the result is always a fresh, modifiable ArrayList.
     */
    public List<String> stringToList(String values) {
        List<String> list;

        if (values != null) {
            if (values.isEmpty()) {
                list = new ArrayList<>();
            } else {
                // split drops trailing empty strings, so "a,," gives [a], and an element that held
                // a comma comes back as two elements.
                list = new ArrayList<>(Arrays.asList(values.split(",")));
            }
        } else {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Returns degrees to rotate an image from its EXIF orientation; an image that cannot be read
     * gives 0.
     */
    public int getRotation(String path) {
        int rotate = 0;
        ExifInterface ei;
        try {
            ei = new ExifInterface(path);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    // Without a rotation tag, a landscape image (width greater than length) is
                    // given 90; missing size tags parse to 0, which gives 0.
                    int imageLength = strToInt(ei.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                    int imageWidth = strToInt(ei.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));

                    if (imageWidth > imageLength) {
                        rotate = 90;
                    } else {
                        rotate = 0;
                    }
            }
        } catch (IOException e) {
            Log.i(TAG, "Error: " + e.getMessage());
        }

        return rotate;
    }

    /**
     * On API 23 and above FLAG_IMMUTABLE is added to the caller's flags; request code 0 is always
     * used, so intents that compare as equal map to the same PendingIntent.
     */
    public PendingIntent getPendingIntent(Intent intent, int flag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = flag | PendingIntent.FLAG_IMMUTABLE;  //Set FLAG_IMMUTABLE
        }
        return PendingIntent.getActivity(context, 0, intent, flag);
    }

    /**
     * Calendar.AM (0) for hours 0–11 and Calendar.PM (1) for 12–23.
     */
    public int getAmPm(int hour) {
        return (hour >= 12) ? Calendar.PM : Calendar.AM;
    }

    /**
     * A store query fragment for this app's own package id.
     */
    public String getPackageApp() {
        return "details?id=mic.app.gastosdiarios_clasico";
    }

    public String getPackageLicense() {
        return "details?id=mic.app.gastosdiarios_licencia";
    }
}
