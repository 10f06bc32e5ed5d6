/*
 * A month calendar widget: a header with a title and prev/next buttons over a ViewPager whose
 * pages all come from one DSCalendarAdapter. initialize inflates the layout, colours it by the
 * static isDarkTheme flag, and wires the buttons, the adapter and the page listener. The public
 * setters and queries pass straight through to the adapter. Page selection updates the title and
 * button states. A settled scroll to a new page reports its month to the OnCalendarListener, and
 * date taps reach that listener through the adapter callback.
 */
package com.symetec.calendar;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.symetec.calendar.adapter.DSCalendarAdapter;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

public class DSCalendarView extends FrameLayout
{
    public interface OnCalendarListener
    {
        /**
         * month is 1-based here: onPageScrollStateChanged adds one to Calendar.MONTH before
         * calling this.
         */
        void onMonthChanged(int year, int month);
        void onDateSelected(int year, int month, int day);
    }

    /**
     * Read only inside initialize, so it must be set before a view is constructed; views already
     * built keep their colours.
     */
    public static boolean isDarkTheme = false;

    private static final String TAG = "DS_Calendar";

    /**
     * Last page whose month was reported; -1 matches no page, so the first settled page with a
     * date gets reported.
     */
    private int prevPosition = -1;
    private TextView titleText;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ViewPager pager;
    private DSCalendarAdapter adapter;
    private OnCalendarListener calendarListener;
    private PageChangeListener pageListener;
    public DSCalendarView(Context context)
    {
        super(context);
        initialize();
    }

    public DSCalendarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initialize();
    }

    public DSCalendarView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initialize();
    }

    public DSCalendarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize();
    }

    private void initialize ()
    {
        View view = inflate(getContext(), R.layout.calendar_layout, this);
        view.setBackgroundResource(isDarkTheme ? R.color.calendar_dark_background : R.color.calendar_bright_background);
        View splitLine = view.findViewById(R.id.split_line);
        splitLine.setBackgroundResource(isDarkTheme ? R.color.calendar_dark_split_line : R.color.calendar_bright_split_line);

        setWeekdayText();

        int id = isDarkTheme ? R.color.calendar_dark_title_text : R.color.calendar_bright_title_text;
        titleText = findViewById(R.id.calendar_title_text);
        titleText.setTextColor(getColor(id));

        id = isDarkTheme ? R.drawable.calendar_prev_button_white : R.drawable.calendar_prev_button_black;
        prevButton = findViewById(R.id.calendar_prev_btn);
        prevButton.setImageResource(id);
        // The click handlers read pager and adapter only when clicked, which is after initialize
        // has assigned both further down.
        prevButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int position = pager.getCurrentItem();
                if( position > 0 )
                    pager.setCurrentItem(position - 1, true);
            }
        });

        id = isDarkTheme ? R.drawable.calendar_next_button_white : R.drawable.calendar_next_button_black;
        nextButton = findViewById(R.id.calendar_next_btn);
        nextButton.setImageResource(id);
        nextButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int position = pager.getCurrentItem();
                if( position < adapter.getCount() - 1 )
                    pager.setCurrentItem(position + 1, true);
            }
        });

        // Selections made on a page reach the outer listener only if one has been set; with a null
        // listener they are dropped.
        adapter = new DSCalendarAdapter(getContext(), new DSCalendarAdapter.OnDateSelectListener()
        {
            @Override
            public void onDateSelected(int year, int month, int day)
            {
                if( calendarListener != null )
                    calendarListener.onDateSelected(year, month, day);
            }
        });
        // updatePageCount returns the page to open first, which is then shown without animation.
        int position = adapter.updatePageCount();

        pageListener = new PageChangeListener();
        pager = findViewById(R.id.calendar_viewpager);
        pager.setAdapter(adapter);
        pager.setCurrentItem(position, false);
        // The listener is added after the first setCurrentItem, so that first jump updates neither
        // the title nor the buttons; they change on the first page selection or on applyDateRange.
        pager.addOnPageChangeListener(pageListener);
    }

    private void setWeekdayText()
    {
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        // getShortWeekdays is indexed by the Calendar day constants, 1 for Sunday through 7 for
        // Saturday, so index 0 is never read.
        String weekText[] = symbols.getShortWeekdays();

        // Sunday uses the holiday colour, Monday to Friday share the weekday colour, and Saturday
        // uses the weekend colour.
        int id = isDarkTheme ? R.color.calendar_dark_holiday_text : R.color.calendar_bright_holiday_text;
        TextView sun = findViewById(R.id.calendar_sun);
        sun.setTextColor(getColor(id));
        sun.setText(weekText[1]);

        id = isDarkTheme ? R.color.calendar_dark_weekday_text : R.color.calendar_bright_weekday_text;
        TextView mon = findViewById(R.id.calendar_mon);
        mon.setTextColor(getColor(id));
        mon.setText(weekText[2]);

        TextView tue = findViewById(R.id.calendar_tue);
        tue.setTextColor(getColor(id));
        tue.setText(weekText[3]);

        TextView wed = findViewById(R.id.calendar_wed);
        wed.setTextColor(getColor(id));
        wed.setText(weekText[4]);

        TextView thu = findViewById(R.id.calendar_thu);
        thu.setTextColor(getColor(id));
        thu.setText(weekText[5]);

        TextView fri = findViewById(R.id.calendar_fri);
        fri.setTextColor(getColor(id));
        fri.setText(weekText[6]);

        id = isDarkTheme ? R.color.calendar_dark_weekend_text : R.color.calendar_bright_weekend_text;
        TextView sat = findViewById(R.id.calendar_sat);
        sat.setTextColor(getColor(id));
        sat.setText(weekText[7]);
    }

    /**
     * The Theme-taking getColor exists only from API 23 (M); older releases have only the
     * one-argument form, so the call is chosen by SDK level.
     */
    private int getColor(int color)
    {
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
            return getResources().getColor(color);

        return getResources().getColor(color, null);
    }

    public void setOnCalendarListener(OnCalendarListener listener)
    {
        calendarListener = listener;
    }

    public void setCurrentDate(int year, int month, int day)
    {
        adapter.setCurrentDate(year, month, day);
    }

    public void setMinDate(int year, int month, int day)
    {
        // Only forwards to the adapter; nothing here recounts pages or notifies the pager, which
        // applyDateRange does.
        adapter.setMinDate(year, month, day);
    }

    public void setMaxDate(int year, int month, int day)
    {
        adapter.setMaxDate(year, month, day);
    }

    public void setMonthlyEvent(int year, int month, int[] days)
    {
        adapter.setMonthlyEvent(year, month, days);
        // Only pages currently held as pager children are reloaded; the cast requires each child
        // to be a DSCalendarPage.
        for (int i = 0; i < pager.getChildCount(); ++i)
        {
            DSCalendarPage calendar = (DSCalendarPage)pager.getChildAt(i);
            calendar.reloadData();
        }
    }

    public void applyDateRange()
    {
        // Recounts pages for the current limits, refreshes the pager and jumps to the returned
        // page. onPageSelected is then called directly because setCurrentItem raises no selection
        // event when the index is unchanged, which would leave the title and buttons stale.
        int position = adapter.updatePageCount();

        adapter.notifyDataSetChanged();
        pager.setCurrentItem(position, false);
        pageListener.onPageSelected(position);
    }

    public boolean isCurrentDate(int year, int month, int day)
    {
        return adapter.isCurrentDate(year, month, day);
    }
    public boolean isSelectedDate(int year, int month, int day)
    {
        return adapter.isSelectedDate(year, month, day);
    }
    public boolean isValidDate(int year, int month, int day)
    {
        return adapter.isValidDate(year, month, day);
    }
    public int getEventCount(int year, int month, int day)
    {
        return adapter.getEventCount(year, month, day);
    }

    public Calendar getCurrentDate()
    {
        return adapter.getCurrentDate();
    }

    public Calendar getSelectedDate()
    {
        return adapter.getSelectedDate();
    }

    public Calendar getCurrentPageDate()
    {
        // Maps the visible page index to its year and month through the adapter; the result can be
        // null, as the listener's checks allow.
        int position = pager.getCurrentItem();
        return adapter.getPageYearMonth(position);
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageScrolled(int i, float v, int i1)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            Calendar date = adapter.getPageYearMonth(position);
            if( date == null )
                return;

            int year = date.get(Calendar.YEAR);
            String month = date.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
            // calendar_format receives the year as a number and the month as its full localized
            // name, for example 2024 and "March".
            String text = getResources().getString(R.string.calendar_format, year, month);
            titleText.setText(text);

            // Buttons are disabled on the first and last pages, matching the bounds checks in
            // their click handlers.
            prevButton.setEnabled(position > 0);
            nextButton.setEnabled(position < adapter.getCount() - 1);
        }

        @Override
        public void onPageScrollStateChanged(int i)
        {
            // Months are reported only once scrolling settles, and only for a page other than the
            // last one reported, so a drag back to the same page stays silent.
            if( i != ViewPager.SCROLL_STATE_IDLE )
                return;

            int position = pager.getCurrentItem();
            if( prevPosition == position )
                return;

            Calendar date = adapter.getPageYearMonth(position);
            if( date == null )
                return;

            prevPosition = position;
            int year = date.get(Calendar.YEAR);
            // Calendar.MONTH is 0-based, so March (2) is reported as 3.
            int month = date.get(Calendar.MONTH) + 1;
            if( calendarListener != null )
                calendarListener.onMonthChanged(year, month);
        }
    }
}
