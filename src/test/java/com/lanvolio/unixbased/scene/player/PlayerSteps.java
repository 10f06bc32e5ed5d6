package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.Fixtures.awaitDialog;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.scene.device.DeviceSteps;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.data.OsdData;
import com.symetec.calendar.DSCalendarPage;
import com.symetec.calendar.DSCalendarView;

import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** What a user does on the way to the player (live or playback), and what the tests read off the player. */
public final class PlayerSteps {
    /**
     * Static steps only; never instantiated.
     */
    private PlayerSteps() {}

    /**
     * A device saved earlier (as EditDevice stores it) that the stand-in reaches, its firmware checked
     * today, so the home menu's background upkeep leaves it to the player.
     */
    public static DeviceInfo storeDevice(Host host, String address) {
        // The address doubles as the name and as the uuid, so a test can find the stored row again
        // by the same string through stored().
        DeviceInfo device = DeviceSteps.device(address, address, 9000);
        device.uuid = address;
        // The time of day is cut off, so the check counts for the whole of the current day.
        device.checkFwUpdateTime = ConvertUtils.removeTimeFromMillis(false, System.currentTimeMillis());
        return DeviceSteps.store(host.app, device);
    }

    /** Launcher → home menu row → the device list → the first device's row. */
    public static Activity openDevice(Host host, int menuRow) {
        // The launcher's menu is a ListView, so the row is clicked through the adapter, with the
        // id the list itself reports.
        ListView menu = host.launch().findViewById(R.id.listview);
        menu.performItemClick(menu.getChildAt(menuRow), menuRow, menu.getItemIdAtPosition(menuRow));
        Activity main = host.settle(null);
        RecyclerView list = main.findViewById(R.id.listview);
        // RecyclerView has no item click, so the first row is reached by a real tap on its cover
        // layer. Row 0 of the home menu leads to the live player here and row 1 to playback.
        tap(list.getChildAt(0).findViewById(R.id.slide_cover_layer));
        return main;
    }

    /** Opens playback of the stored device and waits for its calendar. */
    public static AlertDialog openPlayback(Host host, String address) {
        storeDevice(host, address);
        openDevice(host, 1);
        // Playback opens on its calendar dialog, which may show only after background work, hence
        // the wait.
        return awaitDialog();
    }

    /** In the open calendar: the day of a month shown (paging back from the start month) and a time, then OK. */
    public static void pickDay(AlertDialog calendar, int monthsBack, int day, int hour, int minute) {
        DSCalendarView picker = calendar.findViewById(R.id.datepicker);
        for (int i = 0; i < monthsBack; i++) {
            // Each step back runs the pager's scroll to its end, so the cells of the new page
            // exist before the next step or the lookup.
            picker.findViewById(com.symetec.calendar.R.id.calendar_prev_btn).performClick();
            draw(calendar.getWindow().getDecorView());
        }
        // Calendar.MONTH counts from 0 while the cells' tags count months from 1: March is MONTH 2
        // and tag month 3.
        View cell = dayCell(picker, picker.getCurrentPageDate().get(Calendar.MONTH) + 1, day);
        DSCalendarPage page = (DSCalendarPage) cell.getParent();
        // The click goes through the page itself, so the calendar's own day selection runs.
        page.performItemClick(cell, page.indexOfChild(cell), 0);
        TimePicker time = calendar.findViewById(R.id.timepicker);
        time.setHour(hour);
        time.setMinute(minute);
        calendar.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The cell of a day of the given month, on the calendar page showing that month. */
    public static View dayCell(DSCalendarView picker, int month, int day) {
        ViewPager pager = picker.findViewById(com.symetec.calendar.R.id.calendar_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            DSCalendarPage page = (DSCalendarPage) pager.getChildAt(i);
            for (int c = 0; c < page.getChildCount(); c++) {
                // A cell's tag is an int array with the month (from 1) at index 1 and the day at
                // index 2. Cells without a tag are skipped. Days of the neighbouring months on the
                // same page differ in month and never match.
                int[] date = (int[]) page.getChildAt(c).getTag();
                if (date != null && date[1] == month && date[2] == day) return page.getChildAt(c);
            }
        }
        // Reached when no page the pager holds shows that day of that month.
        throw new AssertionError("no cell for day " + day);
    }

    /** The calendar's first date: a month back from today, so its days are all recorded but the 5th, 10th, ... */
    public static Calendar monthsAgo(int months) {
        Calendar date = Calendar.getInstance();
        date.add(Calendar.MONTH, -months);
        return date;
    }

    /** The player's timeline position, in seconds of the day. */
    public static int playTime(Host host) {
        // The timeline fills the array; only indices 3 to 5 (hour, minute, second) are read.
        int[] time = new int[6];
        ((TimelineView) host.top().findViewById(R.id.timeline_view)).getPlayTimestamp(time);
        // For example 13:05:30 gives 13 * 3600 + 5 * 60 + 30 = 47130.
        return time[3] * 3600 + time[4] * 60 + time[5];
    }

    public static RenderView renderView(Host host) {
        return host.top().findViewById(R.id.renderview);
    }

    /** The time the frame shown in the first slot is stamped with, as its on-screen display shows it. */
    public static int osdSeconds(Host host) {
        // Reads the render view's private array of on-screen displays; slot 0 is the first one.
        OsdData osd = ReflectionHelpers.<OsdData[]>getField(renderView(host), "osds")[0];
        return osd.hh * 3600 + osd.mm * 60 + osd.ss;
    }

    /** The frame shown is a live one: stamped with the time now. */
    public static boolean showsLive(Host host) {
        Calendar now = Calendar.getInstance();
        int seconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        // Within a minute of the clock counts as live. Both times are seconds of the day and the
        // difference is taken as is, without wrapping past midnight.
        return Math.abs(osdSeconds(host) - seconds) < 60;
    }

    public static String text(Host host, int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    /** A press on one of the player's buttons. */
    public static void press(Host host, int id) {
        press(host.top().findViewById(id));
    }

    public static void press(View button) {
        button.performClick();
        // Lets work the click posts with a short delay run before the test reads the screen.
        idle(50);
    }

    /** The labels of the player's control buttons, in order. */
    public static List<String> toolbar(Host host) {
        ViewGroup bar = host.top().findViewById(R.id.control_button_layer);
        List<String> labels = new ArrayList<>();
        // Every child of the control bar has to be a TextView, or the cast fails.
        for (int i = 0; i < bar.getChildCount(); i++) labels.add(((TextView) bar.getChildAt(i)).getText().toString());
        return labels;
    }

    /** The channel settings the player stored for the device. */
    public static DeviceInfo stored(String uuid) {
        // Only the uuid is set; the database lookup is keyed on it and fills in the rest.
        DeviceInfo device = new DeviceInfo();
        device.uuid = uuid;
        Database.getAdditionalInfo(device);
        return device;
    }

    public static void idle(int millis) {
        // Moves the main looper's clock on by millis and runs everything due by then, not only
        // what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger's tap on the view's middle. */
    public static void tap(View view) {
        // With the same start and end x no move events are sent: the tap is a down and an up only.
        touch(view, view.getWidth() / 2f, view.getWidth() / 2f);
        // A full second lets anything the tap posts with a delay, such as a new screen starting,
        // run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** A finger put down at x and lifted at toX, across the view's middle. */
    public static void touch(View view, float x, float toX) {
        int[] at = new int[2];
        // Events go to the root view, so x and y are turned into window coordinates.
        view.getLocationInWindow(at);
        View root = view.getRootView();
        long down = SystemClock.uptimeMillis();
        float y = at[1] + view.getHeight() / 2f;
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + x, y, 0));
        // Four moves at quarter steps, 20 ms apart: from x 0 to 100 they fall at 25, 50, 75 and
        // 100, at 20, 40, 60 and 80 ms. The lift follows at 100 ms.
        for (int i = 1; i <= 4 && toX != x; i++)
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i, MotionEvent.ACTION_MOVE, at[0] + x + (toX - x) * i / 4, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, at[0] + toX, y, 0));
    }

    /** A touch event of count fingers at time t, finger i at (x + i * dx, y + i * dy). */
    public static MotionEvent fingers(long t, int action, int count, float x, float y, float dx, float dy) {
        // Pointer ids run 0 to count - 1. For a second finger down or up the action has to carry
        // the pointer index itself.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = x + i * dx;
            at[i].y = y + i * dy;
        }
        // No meta or button state, precision 1, device 0, no edge flags, source or flags. Two
        // fingers at x 100 with dx 50 sit at 100 and 150.
        return MotionEvent.obtain(t, t, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Draws the window frame by frame, as the system does, so scrolls run to their end. */
    public static void draw(View root) {
        // The root has to be laid out already: a zero width or height makes createBitmap throw.
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // 60 frames of 16 ms, close to a second of animation time.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(new Canvas(frame));
        }
    }
}
