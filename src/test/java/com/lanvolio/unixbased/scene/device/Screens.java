package com.lanvolio.unixbased.scene.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.unixbased.Fixtures;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.libs.SwipeTouchListener;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** What a user does on the device screens, for the device tests: from the home menu to the list and back. */
final class Screens {
    final Host host = new Host();
    Activity main;

    Screens() {
        // The row swipe locks are statics: a new process starts with them off
        SwipeTouchListener.isLockSwipe = SwipeTouchListener.isIgnoreTouch = false;
        SwipeTouchListener.prevView = null;
    }

    /** Devices saved earlier, in list order. */
    Screens stored(String... nameAddrPort) {
        Database.prepare(host.app);
        for (int i = 0; i < nameAddrPort.length; i++) {
            String[] f = nameAddrPort[i].split(",");
            DeviceInfo device = new DeviceInfo();
            device.uuid = "dvr-" + i;
            device.name = f[0];
            device.userAddr = f[1];
            device.userPort = Integer.parseInt(f[2]);
            device.sortIndex = i + 1;
            // Fills the unset strings before the row is written.
            device.nullStringToEmpty();
            Database.updateDevice(device, false);
        }
        return this;
    }

    /** Launches the app and taps home-menu row {@code row} (0 live, 1 playback): Main shows the device list. */
    Screens open(int row) {
        ListView menu = host.launch().findViewById(R.id.listview);
        // getChildAt(row) needs the menu to be laid out already, or the row view is null.
        menu.performItemClick(menu.getChildAt(row), row, menu.getItemIdAtPosition(row));
        main = host.settle(null);
        idle();
        return this;
    }

    RecyclerView rows() {
        return main.findViewById(R.id.listview);
    }

    View row(int i) {
        // i is a child index, not an adapter position. The two agree while every row fits on the
        // 640dp screen.
        return rows().getChildAt(i);
    }

    /** The names the list shows, top down. */
    List<String> names() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // row animations end
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rows().getChildCount(); i++)
            names.add(((TextView) row(i).findViewById(R.id.name_text)).getText().toString());
        return names;
    }

    /** Picks an entry of the title bar's option menu. */
    void menu(int id) {
        main.findViewById(R.id.title_right_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // performIdentifierAction returns false for a missing or disabled entry. The test fails
        // here rather than at a later, less clear step.
        if (!popup.getMenu().performIdentifierAction(id, 0)) throw new AssertionError("menu entry off");
        idle();
    }

    /** A finger tap (down, up, no move) on the view, as the row's swipe listener sees it. */
    void tap(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down with no move, so the swipe listener sees a tap, not a long
        // press or a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static void type(View layer, String text) {
        ((EditText) layer.findViewById(R.id.input)).setText(text);
    }

    /** Opens what the list started; returns the new top activity. */
    Activity next() {
        return host.settle(null);
    }

    /** The top activity has finished: it closes and its result goes back to Main, which shows again. */
    void back() {
        Activity done = host.top();
        Fixtures.await(done::isFinishing);   // a save may first talk to the DVR
        // Only after the screen is finishing does its result go back to Main.
        DeviceSteps.returnResult(host, main, done);
        idle();
    }

    /** A finger held on the view past the long-press time. */
    void longPress(View view) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down 800 ms on the looper clock, well past the long-press timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Drags row {@code from} by its handle down by {@code dy} pixels, in list coordinates, and drops it. */
    void drag(int from, float dy) {
        RecyclerView list = rows();
        View handle = row(from).findViewById(R.id.drag_handle);
        // The handle's top is relative to the row, so adding the row's top gives list coordinates.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = row(from).getTop() + handle.getTop() + handle.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten steps of dy / 10, idling after each, so the list can swap rows during the drag. With
        // dy = 160 each step moves 16 px.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
            idle();
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
    }

    /** A finger moving dx pixels sideways over the view. */
    void swipe(View view, float dx) {
        long t = SystemClock.uptimeMillis();
        // Starting at 80% of the width leaves room for a leftward dx. On a 360 px row with dx =
        // -200, the finger goes from 288 to 88.
        float x = view.getWidth() * 0.8f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
