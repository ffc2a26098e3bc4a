/*
 * Creates a spinner progress dialog and shows platform date and time pickers for a page.
 * showPicker chooses the picker kind from param.type and seeds it from initial, which tries three
 * patterns in turn. The date_time kind chains a date picker into a time picker and reports both
 * through OnDateTimeSetListener, while the plain date and time kinds report through the platform
 * listeners passed in.
 */
package com.pelronor;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

import com.pelronor.hybird.md.engine.entity.UIDatePickerParam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The progress dialog and the date/time pickers of the pages.
 */
public class DialogUtil {

    public interface OnButtonClickListener {
        void onClick(int pos);
    }

    /**
     * month is 0-based, as in Calendar.
     */
    public interface OnDateTimeSetListener {
        void onDateTimeSet(int year, int month, int day, int hour, int minute);
    }

    /**
     * Only created and given the spinner style; its message and showing are left to the caller.
     */
    public static ProgressDialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return dialog;
    }

    /**
     * type "date", "time" or "date_time" (a date, then a time); date is the initial value as
     * yyyy-MM-dd HH:mm, yyyy-MM-dd or HH:mm, else now.
     */
    public static void showPicker(UIDatePickerParam param, final Context context,
                                  DatePickerDialog.OnDateSetListener dateListener,
                                  TimePickerDialog.OnTimeSetListener timeListener,
                                  final OnDateTimeSetListener dateTimeListener) {
        // A null param or type falls back to the date picker, and so does any type other than time
        // or date_time.
        String type = param == null || param.type == null ? "date" : param.type;
        final Calendar initial = initial(param == null ? null : param.date);
        if ("time".equals(type)) {
            // The final true selects a 24-hour clock.
            new TimePickerDialog(context, timeListener, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), true).show();
        } else if ("date_time".equals(type)) {
            // The chosen date waits in the captured finals until the time picker answers;
            // cancelling the time picker means the date-time listener is never called.
            new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                    new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(android.widget.TimePicker view, int hour, int minute) {
                            dateTimeListener.onDateTimeSet(year, month, day, hour, minute);
                        }
                    }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), true).show();
                }
            }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)).show();
        } else {
            new DatePickerDialog(context, dateListener, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)).show();
        }
    }

    private static Calendar initial(String date) {
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            // Patterns are tried longest first, so a bare time fails both date patterns. For
            // 08:30, today's date is kept with hour 8 and minute 30.
            for (String pattern : new String[]{"yyyy-MM-dd HH:mm", "yyyy-MM-dd", "HH:mm"}) {
                try {
                    Calendar parsed = Calendar.getInstance();
                    // Locale.US keeps the digits and separators the parser expects, whatever the
                    // device locale.
                    parsed.setTime(new SimpleDateFormat(pattern, Locale.US).parse(date));
                    // Parsing HH:mm alone yields a time on the epoch day, so only hour and minute
                    // are copied onto the current date.
                    if (pattern.equals("HH:mm")) {
                        calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
                        calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
                        return calendar;
                    }
                    // A full or date-only match replaces the current moment entirely; a date-only
                    // value gives midnight of that day.
                    return parsed;
                } catch (ParseException e) {
                    // the next pattern
                }
            }
        }
        // Null input, or input that matches no pattern, gives the current moment.
        return calendar;
    }
}
