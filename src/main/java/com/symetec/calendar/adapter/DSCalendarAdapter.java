/*
 * Feeds a ViewPager with one page per calendar month between a minimum and a maximum date, and
 * holds the date state that the pages read while drawing. Callers set the current, minimum and
 * maximum dates, then call updatePageCount to fix the page count and learn the current month's
 * position. Page positions count months upward from the minimum month. Each page is a
 * DSCalendarPage that is given this adapter, its year and month, and one shared click listener. A
 * tap on a tagged, in-range cell stores the new selection, redraws that page and reports the date
 * to the OnDateSelectListener.
 */
package com.symetec.calendar.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.viewpager.widget.PagerAdapter;

import com.symetec.calendar.DSCalendarPage;
import com.symetec.calendar.R;

import java.util.Calendar;

public class DSCalendarAdapter extends PagerAdapter {

    private static final String TAG = "DS_Calendar";

    private Context context;
    private SelectListener listener;
    private OnDateSelectListener parentListener;

    /** Saved date information for current, selected, minimum, maximum **/
    private int currentYear = 0, currentMonth = 0, currentDate = 0;
    /**
     * Months here are 1-based, and a selectYear of 0 means nothing has been selected yet, which
     * setCurrentDate checks.
     */
    private int selectYear = 0, selectMonth = 0, selectDate = 0;
    /**
     * The default bounds run from 1 January 2001 to 31 December 2100, which gives 1200 pages once
     * updatePageCount runs.
     */
    private int minYear = 2001, minMonth = 1, minDate = 1;
    private int maxYear = 2100, maxMonth = 12, maxDate = 31;

    /** Saved event count information **/
    private int eventYear = 0, eventMonth = 0;
    /**
     * Event counts are held for only one month at a time and are indexed directly by day number;
     * see getEventCount.
     */
    private int[] eventDates;

    /** Saved page information **/
    private int pageCount = 0;

    /** Listener for select date on pager adapter **/
    public interface OnDateSelectListener {
        public void onDateSelected(int year, int month, int date);
    }

    /** Listener for select date on page view **/
    private class SelectListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            int[] date = (int[]) view.getTag();     // 0: year, 1: month, 2: day
            // selected empty item
            if (date == null)
                return;

            // The range is checked again before the selection changes, so a tap outside it leaves
            // all state untouched.
            if (isValidDate(date[0], date[1], date[2])) {
                // The selection fields are updated before the reload so the redrawn page
                // highlights the new date; only the tapped page is redrawn here.
                selectYear = date[0];
                selectMonth = date[1];
                selectDate = date[2];

                ((DSCalendarPage) parent).reloadData();
                parentListener.onDateSelected(selectYear, selectMonth, selectDate);
            }
        }
    }

    public DSCalendarAdapter(Context context, OnDateSelectListener parentListener) {
        this.context = context;
        this.parentListener = parentListener;
        this.listener = new SelectListener();
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A position past the last month yields null, so the page falls back to the current month
        // instead of failing.
        int[] yearMonth = getYearMonth(position);
        if (yearMonth == null)
            yearMonth = new int[] { currentYear, currentMonth };

        DSCalendarPage page = (DSCalendarPage) View.inflate(context, R.layout.calendar_page, null);
        // The page is given this adapter first, then its month, and is redrawn only after both are
        // set.
        page.initialize(this);
        page.setDate(yearMonth[0], yearMonth[1]);
        page.setOnItemClickListener(listener);
        page.reloadData();
        container.addView(page);

        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the ViewPager discard and re-create every page on
        // notifyDataSetChanged, so changes to the range or selection show up.
        return PagerAdapter.POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    /**
     * Walks the months from the minimum month upward, counting pages until the count reaches
     * position. With the minimum at November 2001, position 0 is 2001-11 and position 2 is 2002-1.
     * Returns null when position is past the maximum month.
     */
    private int[] getYearMonth(int position) {
        for (int y = minYear, count = 0; y <= maxYear; y++) {
            int startMonth = (y == minYear) ? minMonth : 1;
            int lastMonth = (y == maxYear) ? maxMonth : 12;

            for (int m = startMonth; m <= lastMonth; m++) {
                if (position == count)
                    return (new int[] { y, m });
                count++;
            }
        }

        return null;
    }

    public void setCurrentDate(int year, int month, int date) {
        // Calendar is lenient, so out-of-range parts roll over: (2024, 2, 30) becomes 1 March
        // 2024, and the fields store that normalized date.
        Calendar calendar = adjustDate(year, month, date);
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        currentDate = calendar.get(Calendar.DATE);

        // Only the first call seeds the selection; later calls keep whatever the user picked.
        if (selectYear == 0) {
            selectYear = currentYear;
            selectMonth = currentMonth;
            selectDate = currentDate;
        }
    }

    public void setMinDate(int year, int month, int date) {
        Calendar calendar = adjustDate(year, month, date);
        minYear = calendar.get(Calendar.YEAR);
        minMonth = calendar.get(Calendar.MONTH) + 1;
        minDate = calendar.get(Calendar.DATE);
    }

    public void setMaxDate(int year, int month, int date) {
        Calendar calendar = adjustDate(year, month, date);
        maxYear = calendar.get(Calendar.YEAR);
        maxMonth = calendar.get(Calendar.MONTH) + 1;
        maxDate = calendar.get(Calendar.DATE);
    }

    /**
     * Must run after the range and current date are set and before the pager reads getCount, since
     * pageCount stays 0 until then. Returns the current month's position, or 0 when that month
     * lies outside the range.
     */
    public int updatePageCount() {
        pageCount = 0;
        int currentPosition = 0;

        for (int y = minYear; y <= maxYear; y++) {
            int startMonth = (y == minYear) ? minMonth : 1;
            int lastMonth = (y == maxYear) ? maxMonth : 12;

            for (int m = startMonth; m <= lastMonth; m++) {
                if (y == currentYear && m == currentMonth)
                    currentPosition = pageCount;
                pageCount++;
            }
        }

        return currentPosition;
    }

    /**
     * Replaces the event data for one month; counts for any other month read as 0.
     */
    public void setMonthlyEvent(int year, int month, int[] days) {
        eventYear = year;
        eventMonth = month;
        eventDates = days;
    }

    private Calendar adjustDate(int year, int month, int date) {
        Calendar calendar = Calendar.getInstance();
        // Converts the month to Calendar's 0-based form; the time-of-day fields keep the values
        // from getInstance.
        calendar.set(year, month - 1, date);
        return calendar;
    }

    /**
     * Uses the same month walk as getYearMonth, but returns a Calendar set to the first day of
     * that month, or null past the range.
     */
    public Calendar getPageYearMonth(int position) {
        for (int y = minYear, count = 0; y <= maxYear; y++) {
            int startMonth = (y == minYear) ? minMonth : 1;
            int lastMonth = (y == maxYear) ? maxMonth : 12;

            for (int m = startMonth; m <= lastMonth; m++) {
                if (count == position) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(y, m - 1, 1);
                    return calendar;
                }
                count++;
            }
        }

        return null;
    }

    public Calendar getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(currentYear, currentMonth - 1, currentDate);
        return calendar;
    }

    public Calendar getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(selectYear, selectMonth - 1, selectDate);
        return calendar;
    }

    /**
     * The day number indexes eventDates directly, so for the stored month the array needs at least
     * date+1 entries.
     */
    public int getEventCount(int year, int month, int date) {
        if (eventYear != year)
            return 0;
        if (eventMonth != month)
            return 0;

        return eventDates[date];
    }

    /**
     * Compares the year, then the month, then the day against both bounds. The day is checked only
     * when its month equals the bound month, and both bound days are inclusive.
     */
    public boolean isValidDate(int year, int month, int date) {
        if (year < minYear || year > maxYear)
            return false;
        if (year == minYear && month < minMonth)
            return false;
        if (year == minYear && month == minMonth && date < minDate)
            return false;
        if (year == maxYear && month > maxMonth)
            return false;
        if (year == maxYear && month == maxMonth && date > maxDate)
            return false;

        return true;
    }

    public boolean isCurrentDate(int year, int month, int date) {
        return year == currentYear && month == currentMonth && date == currentDate;
    }

    public boolean isSelectedDate(int year, int month, int date) {
        return year == selectYear && month == selectMonth && date == selectDate;
    }
}
