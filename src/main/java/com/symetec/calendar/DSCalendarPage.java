/*
 * A grid page that shows one month. initialize wraps the shared DSCalendarAdapter in a per-page
 * DSCalendarPageAdapter and installs it on the grid. After that, setDate and reloadData pass their
 * calls to that page adapter and ask the grid to redraw, so initialize must run before either of
 * them.
 */
package com.symetec.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

import com.symetec.calendar.adapter.DSCalendarAdapter;
import com.symetec.calendar.adapter.DSCalendarPageAdapter;

public class DSCalendarPage extends GridView
{
    private static final String TAG = "DS_Calendar";
    private DSCalendarPageAdapter adapter;

    public DSCalendarPage(Context context)
    {
        super(context);
    }

    public DSCalendarPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DSCalendarPage(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public DSCalendarPage(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void initialize(DSCalendarAdapter base)
    {
        adapter = new DSCalendarPageAdapter(getContext(), base);
        setAdapter(adapter);
    }



    /**
     * Passes the year and month on, then notifies the grid so its cells rebuild for the new month.
     */
    public void setDate(int year, int month)
    {
        adapter.setDate(year, month);
        adapter.notifyDataSetChanged();
    }

    public void reloadData()
    {
        adapter.notifyDataSetChanged();
    }

}
