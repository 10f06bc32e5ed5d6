/*
 * Shows a modal dialog for picking a date and time, with days of the displayed month marked by
 * event counts that DraUtil loads for the current device. The constructor builds and shows the
 * dialog at once and locks the activity to portrait, so the owner must later call release to
 * dismiss it and free the orientation. Paging to another month, or calling update, refills the
 * shared events buffer through updateEvent and passes it to the calendar view. Pressing OK reports
 * the selected day, hour, minute and that day's event count to the listener without closing the
 * dialog, while Cancel calls onCancelled and closes it.
 */
package com.lanvolio.unixbased.scene.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.View;
import android.widget.TimePicker;

import com.symetec.calendar.DSCalendarView;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.OEMSetting;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.ConvertUtils;

import java.util.Arrays;
import java.util.Calendar;

public class PlayCalendar {

    private OnDateSelectListener listener;
    private AlertDialog dialog;
    private final DraUtil draUtil;

    private final DSCalendarView datePicker;
    private final TimePicker timePicker;
    /**
     * Scratch buffer reused for every month's per-day counts; updateEvent zeroes it before each
     * load so counts from a previously shown month never carry over.
     */
    private final int[] events = new int[32];

    public interface OnDateSelectListener{
        /**
         * dateTime holds year, 1-based month, day, hour and minute in slots 0 to 4; eventCount is
         * the calendar's count for that day.
         */
        void onDateSelected(int[] dateTime, int eventCount);
        void onCancelled();
    }

    /**
     * Only month paging matters here; a tapped day is read later from the calendar when OK is
     * pressed.
     */
    private class Listener implements DSCalendarView.OnCalendarListener {
        @Override
        public void onDateSelected(int y, int m, int d) {
        }
        @Override
        public void onMonthChanged(int y, int m) {
            updateEvent(y, m);
        }
    }

    public PlayCalendar(Activity activity, int[] currentDate, OnDateSelectListener listener) {
        boolean is24h = Preference.getPreference(activity.getBaseContext()).getBoolean("show24hForCalendar", true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        draUtil = DraUtil.getInstance(activity);
        this.listener = listener;
        
        int[] today = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
        // A caller's currentDate must use the same layout as the ConvertUtils result: year,
        // 1-based month and day in slots 0 to 2, hour and minute in slots 3 and 4.
        if(currentDate == null){
            currentDate = today;
        }

        DSCalendarView.isDarkTheme = false;
        View layout = View.inflate(activity, R.layout.popup_calendar, null);
        datePicker = layout.findViewById(R.id.datepicker);

        datePicker.setMinDate(OEMSetting.CALENDAR_MIN_YEAR, OEMSetting.CALENDAR_MIN_MONTH, OEMSetting.CALENDAR_MIN_DATE);
        // The upper bound is ten years ahead on the same month and day, so a current year Y allows
        // picking up to year Y + 10.
        datePicker.setMaxDate(today[0] + 10, today[1], today[2]);
        datePicker.setCurrentDate(currentDate[0], currentDate[1], currentDate[2]);
        datePicker.applyDateRange();
        datePicker.setOnCalendarListener(new Listener());

        timePicker = layout.findViewById(R.id.timepicker);
        timePicker.setIs24HourView(is24h);
        timePicker.setOnTimeChangedListener((view, hour, minute) -> { });

        // TimePicker's setHour and getHour exist only from API 23, so older releases use the
        // deprecated current-hour methods.
        if(Build.VERSION.SDK_INT < 23){
            timePicker.setCurrentHour(currentDate[3]);
            timePicker.setCurrentMinute(currentDate[4]);
        }else{
            timePicker.setHour(currentDate[3]);
            timePicker.setMinute(currentDate[4]);
        }

        // Loads markers for the starting month before the dialog shows, since the listener only
        // reacts to later month changes.
        updateEvent(currentDate[0], currentDate[1]);
        dialog = (new AlertDialog.Builder(activity))
                .setView(layout)
                .setPositiveButton(Localization.string("l10n_okay"), null)
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> {
                    if(this.listener != null) this.listener.onCancelled();
                }).setCancelable(false).show();
        // Replacing the OK handler after show() keeps the dialog open when OK is pressed; only
        // release dismisses it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> selectCurrentDay());
    }

    /**
     * Calendar.MONTH is zero-based, so adding 1 gives the 1-based month that updateEvent and
     * DraUtil use, e.g. Calendar.MONTH 0 becomes month 1.
     */
    public void update(){
        Calendar calendar = datePicker.getCurrentPageDate();
        updateEvent(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
    }

    /**
     * Sets FULL_USER rather than restoring any earlier orientation, and clears the listener so
     * later clicks report nothing.
     */
    public void release(Activity activity){
        if(dialog != null) dialog.dismiss();
        dialog = null;
        listener = null;
        if(activity != null){
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    private void updateEvent(int year, int month){
        Arrays.fill(events, 0);
        draUtil.loadSearchMonth(GlobalVariables.currentDevice(), year, month, events);
        datePicker.setMonthlyEvent(year, month, events);
    }

    private void selectCurrentDay(){
        int[] dateTime = new int[6];
        Calendar calendar = datePicker.getSelectedDate();
        dateTime[0] = calendar.get(Calendar.YEAR);
        dateTime[1] = calendar.get(Calendar.MONTH) + 1;
        dateTime[2] = calendar.get(Calendar.DAY_OF_MONTH);

        if(Build.VERSION.SDK_INT < 23){
            dateTime[3] = timePicker.getCurrentHour();
            dateTime[4] = timePicker.getCurrentMinute();
        }else{
            dateTime[3] = timePicker.getHour();
            dateTime[4] = timePicker.getMinute();
        }
        // The count is looked up from the marks set by the most recent updateEvent call.
        int eventCount = datePicker.getEventCount(dateTime[0], dateTime[1], dateTime[2]);
        // The listener is null after release, so the selection is dropped in that case.
        if(listener != null) listener.onDateSelected(dateTime, eventCount);
    }
}
