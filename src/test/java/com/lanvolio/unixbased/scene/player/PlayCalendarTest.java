package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.viewpager.widget.ViewPager;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.dra.OnDraListener;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.symetec.calendar.DSCalendarPage;
import com.symetec.calendar.DSCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** The playback calendar's month and day data, from the DVR stand-in's search answers. */
@RunWith(AppRunner.class)
public class PlayCalendarTest {
    @Test
    public void monthPagesMarkTheRecordedDaysAndTheChosenDayCarriesItsCount() {
        Host host = new Host();
        DeviceInfo device = connectSearch(host);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        int y = last.get(Calendar.YEAR), m = last.get(Calendar.MONTH) + 1;

        List<int[]> chosen = new ArrayList<>();
        new PlayCalendar(activity, new int[] { y, m, 3, 8, 30, 0 }, new PlayCalendar.OnDateSelectListener() {
            public void onDateSelected(int[] dateTime, int count) {
                chosen.add(dateTime);
                chosen.add(new int[] { count });
            }
            public void onCancelled() {}
        });
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        DSCalendarView picker = dialog.findViewById(R.id.datepicker);

        // Recorded: every day but the 5th, 10th, ...; those days show in the event colours.
        assertEquals(1, picker.getEventCount(y, m, 3));
        assertEquals(0, picker.getEventCount(y, m, 5));
        TextView third = dayCell(picker, m, 3).findViewById(com.symetec.calendar.R.id.calendar_date_text);
        TextView fifth = dayCell(picker, m, 5).findViewById(com.symetec.calendar.R.id.calendar_date_text);
        assertTrue(third.isSelected() && !fifth.isSelected());
        assertFalse(third.getTextColors().equals(fifth.getTextColors()));

        // The previous month's page loads that month's days once its scroll settles.
        picker.findViewById(com.symetec.calendar.R.id.calendar_prev_btn).performClick();
        settle(dialog);
        last.add(Calendar.MONTH, -1);
        int py = last.get(Calendar.YEAR), pm = last.get(Calendar.MONTH) + 1;
        assertEquals(1, picker.getEventCount(py, pm, 4));
        assertEquals(0, picker.getEventCount(py, pm, 10));

        // A day chosen there and a time go to the listener with the day's count.
        View fourth = dayCell(picker, pm, 4);
        DSCalendarPage page = (DSCalendarPage) fourth.getParent();
        page.performItemClick(fourth, page.indexOfChild(fourth), 0);
        ((TimePicker) dialog.findViewById(R.id.timepicker)).setHour(21);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertArrayEquals(new int[] { py, pm, 4, 21, 30, 0 }, chosen.get(0));
        assertEquals(1, chosen.get(1)[0]);
    }

    /** The cell of a day of the given month, on the page showing that month. */
    private static View dayCell(DSCalendarView picker, int month, int day) {
        ViewPager pager = picker.findViewById(com.symetec.calendar.R.id.calendar_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            DSCalendarPage page = (DSCalendarPage) pager.getChildAt(i);
            for (int c = 0; c < page.getChildCount(); c++) {
                int[] date = (int[]) page.getChildAt(c).getTag();
                if (date != null && date[1] == month && date[2] == day) return page.getChildAt(c);
            }
        }
        throw new AssertionError("no cell for day " + day);
    }

    private static DeviceInfo connectSearch(Host host) {
        Dra2JniLib.draInit();
        DraUtil dra = DraUtil.getInstance(host.app);
        DeviceInfo device = new DeviceInfo();
        device.uuid = device.name = device.userAddr = "cal.test";
        device.userPort = 9000;
        device.id = "admin";
        device.isDataLoaded = true;
        GlobalVariables.deviceList().add(device);
        GlobalVariables.currentDevice(device);
        dra.connectDevice(device, false, true);
        await(() -> device.playConnected);
        return device;
    }

    /** Draws the dialog frame by frame, as the system does, so page scrolls run to their end. */
    private static void settle(AlertDialog dialog) {
        View root = dialog.getWindow().getDecorView();
        android.graphics.Bitmap frame = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new android.graphics.Canvas(frame));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(20_000_000L);
        }
        assertTrue(done.getAsBoolean());
    }
}
