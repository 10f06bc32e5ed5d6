package com.lanvolio.unixbased.scene.setting;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.scene.Main;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings tests' steps as a user takes them: home menu rows, list rows, dialogs, touches. */
public final class Screens {
    private Screens() { }

    /** Launches the app and opens the home menu row with this name in Main. */
    public static Main open(Host host, String menuRow) {
        // Launching shows the home menu, whose rows carry their names in name_text.
        tap(host.launch(), R.id.name_text, menuRow);
        return (Main) host.settle(null);
    }

    /** Taps the row of the screen's list whose text view {@code textId} shows {@code text}. */
    public static void tap(Activity screen, int textId, String text) {
        ListView list = screen.findViewById(R.id.listview);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh from the adapter, so rows off screen are found too.
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(textId);
            // contentEquals compares text held in any CharSequence, styled or not.
            if (label != null && text.contentEquals(label.getText())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("No row " + text);
    }

    /**
     * Gives the shown Setting screen a row the build leaves out (time format 4, firmware check 6,
     * notification 7, installer 8), so its tap runs through the screen's own click switch.
     */
    public static void addRow(Main main, int menuId, String name) {
        Setting setting = ReflectionHelpers.getField(main, "contents");
        SettingAdapter adapter = ReflectionHelpers.getField(setting, "adapter");
        SettingAdapter.SettingItem item = new SettingAdapter.SettingItem(menuId);
        item.name = name;
        adapter.add(item);
        // Idling after the change lets the list lay out the new row before a tap looks for it.
        adapter.notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the Setting row with this label and returns the popup it opens. */
    static View popup(Main main, String row) {
        tap(main, R.id.label_text, row);
        return dialog().getWindow().getDecorView();
    }

    static AlertDialog dialog() {
        // Only the most recent dialog is seen; an earlier one still open is not.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the click posts, such as the dialog closing and the screen updating.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View view, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Only a down is sent, in the view's own coordinates; the pickers act on it alone.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    /** Picks a time (hour -1: the one it opens at) in the dialog the button opens. */
    public static void pick(Activity screen, int button, int hour, int minute) {
        screen.findViewById(button).performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // With a negative hour the dialog keeps the time it opened at.
        if (hour >= 0) dialog.updateTime(hour, minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static SharedPreferences pref(Host host) {
        return Preference.getPreference(host.app);
    }
}
