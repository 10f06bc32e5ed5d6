/*
 * Supplies the cells of one month's grid, laid out in whole weeks that start on Sunday. Leading
 * and trailing cells are filled with days from the neighbouring months. setDate must run before
 * the grid reads getCount or getView, since it computes the layout values they use. Each cell asks
 * the DSCalendarAdapter whether its date is in range, selected or has events, and picks colors
 * from the shared DSCalendarView.isDarkTheme flag. Only in-month, in-range cells carry their date
 * as a tag.
 */
package com.symetec.calendar.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.symetec.calendar.DSCalendarView;
import com.symetec.calendar.R;

import java.util.Calendar;

public class DSCalendarPageAdapter extends BaseAdapter {

    private static final String TAG = "DS_Calendar";

    private Context context;
    private DSCalendarAdapter parent;

    private int previousMonthDay = 0;       // last date of previous month
    private int startWeekDay = 0;           // start week day of current page (0~6)
    private int monthDay = 0;               // last date of current page month
    private int pageDayCount = 0;           // total day count of current page
    private int year, month;                // year, month of current page

    public DSCalendarPageAdapter(Context context, DSCalendarAdapter parent) {
        this.context = context;
        this.parent = parent;
    }

    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;

        Calendar calendar = Calendar.getInstance();
        // Month index month-2 is the previous month; leniency turns January's -1 into December of
        // the year before, whose length fills the leading cells.
        calendar.set(year, month - 2, 1);
        previousMonthDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        calendar.set(year, month - 1, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so startWeekDay is the number of leading cells
        // before day 1.
        startWeekDay = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
        monthDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rounds the cell count up to whole weeks: a 31-day month starting on Wednesday (3) gives
        // ceil(34/7) = 5 rows, which is 35 cells.
        pageDayCount = ((int) Math.ceil((monthDay + startWeekDay) / 7.0f)) * 7;
    }

    @Override
    public int getCount() {
        return pageDayCount;
    }

    @Override
    public Object getItem(int position) {
        // Maps a cell position to a day number; leading cells give 0 or negatives and trailing
        // cells exceed the month length, which adjustDate later resolves.
        return position - startWeekDay + 1;
    }

    @Override
    public long getItemId(int position) {
        Calendar calendar = Calendar.getInstance();
        // Out-of-range day numbers roll into the adjacent months through Calendar leniency, so
        // consecutive cells get consecutive days.
        calendar.set(year, month - 1, (position - startWeekDay + 1));
        return calendar.getTimeInMillis();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled cell views are reused, and every displayed property and the tag are reset
        // below, so nothing carries over from a previous cell.
        if (view == null)
            view = View.inflate(context, R.layout.calendar_date, null);

        int[] date = new int[] {
                year, month, (int) getItem(position)             // 0: year, 1: month, 2: day
        };
        adjustDate(date);

        // enabled marks days of the page's own month; neighbouring-month days are still drawn, but
        // disabled.
        boolean enabled = (date[0] == year && date[1] == month);
        boolean valid = this.parent.isValidDate(date[0], date[1], date[2]);
        boolean selected = this.parent.isSelectedDate(date[0], date[1], date[2]);
        int eventCount = this.parent.getEventCount(date[0], date[1], date[2]);

        View selector = view.findViewById(R.id.calendar_selector);
        TextView textView = view.findViewById(R.id.calendar_date_text);
        textView.setText(String.valueOf(date[2]));
        textView.setTextColor(getTextColor(eventCount));
        textView.setEnabled(enabled && valid);
        textView.setSelected(selected);
        selector.setBackgroundResource(getBgColor(eventCount));
        selector.setEnabled(enabled && valid);
        selector.setSelected(selected);

        if (enabled && valid)
            view.setTag(date);
        else
            view.setTag(null);

        return view;
    }

    /**
     * Maps an overflowing day into the neighbouring month. With previousMonthDay 30, day -2
     * becomes the 28th of the previous month, and day 33 of a 31-day month becomes the 2nd of the
     * next. A month of 0 or 13 then wraps into the adjacent year.
     */
    private void adjustDate(int[] date) {
        if (date[2] < 1) {          // less than 1
            date[2] += previousMonthDay;
            date[1]--;
        } else if (date[2] > monthDay) {    // more than monthDay
            date[2] -= monthDay;
            date[1]++;
        }

        if (date[1] < 1) {          // less than 1
            date[1] = 12;
            date[0]--;
        } else if (date[1] > 12) {  // more than 12
            date[1] = 1;
            date[0]++;
        }
    }


    private ColorStateList getTextColor(int eventCount) {
        if (eventCount > 0) {
            // The getColorStateList overload with a Theme argument exists from API 23; older
            // devices use the one-argument form.
            return Build.VERSION.SDK_INT < 23
                    ? context.getResources().getColorStateList(DSCalendarView.isDarkTheme ? R.drawable.calendar_event_text_color_dark : R.drawable.calendar_event_text_color_bright)
                    : context.getResources().getColorStateList(DSCalendarView.isDarkTheme ? R.drawable.calendar_event_text_color_dark : R.drawable.calendar_event_text_color_bright, null);
        }
        return Build.VERSION.SDK_INT < 23
                ? context.getResources().getColorStateList(DSCalendarView.isDarkTheme ? R.drawable.calendar_date_text_color_dark : R.drawable.calendar_date_text_color_bright)
                : context.getResources().getColorStateList(DSCalendarView.isDarkTheme ? R.drawable.calendar_date_text_color_dark : R.drawable.calendar_date_text_color_bright, null);
    }

    /**
     * Returns a drawable resource ID for the cell background, whose enabled and selected states
     * are set in getView.
     */
    private int getBgColor(int eventCount) {
        if (eventCount > 0)
            return DSCalendarView.isDarkTheme ? R.drawable.calendar_selector_event_dark : R.drawable.calendar_selector_event_bright;
        return DSCalendarView.isDarkTheme ? R.drawable.calendar_selector_idle_dark : R.drawable.calendar_selector_idle_bright;
    }
}
