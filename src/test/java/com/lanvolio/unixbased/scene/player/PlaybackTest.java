/*
 * Playback tests that open a device through menu row 1, pick a day and time in the calendar
 * dialog, and wait on the timeline's play time. Each test then checks one thing: the calendar's
 * recorded-day marks and the date button, seeking by dragging the timeline cursor, pause and rate
 * changes with their toast labels, or the pause that comes when the day's recording ends.
 */
package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.lanvolio.unixbased.R;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.symetec.calendar.DSCalendarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Playback jobs, each from the app's start against the DVR stand-in. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlaybackTest {
    /** In portrait, where the upper bar is hidden, the calendar and live buttons stay on screen in playback. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void playbackByDatePlaysTheChosenDayAndTime() {
        Host host = new Host();
        AlertDialog calendar = openPlayback(host, "pb1.test");
        // One month back and day 3 match the pickDay call below, so the same year and month are
        // used for the calendar assertions.
        Calendar day = monthsAgo(1);
        day.set(Calendar.DAY_OF_MONTH, 3);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 20 : 7;   // away from now, so live differs
        pickDay(calendar, 1, 3, hour, 15);
        // 20:15, for example, must be passed: frames from the chosen start are moving the cursor.
        await(() -> playTime(host) > hour * 3600 + 15 * 60);

        // The month paged to marks its recorded days (all but the 5th, 10th, ...) in the event colours.
        DSCalendarView picker = calendar.findViewById(R.id.datepicker);
        int y = day.get(Calendar.YEAR), m = day.get(Calendar.MONTH) + 1;
        // The 3rd has one event and the 5th has none.
        assertEquals(Arrays.asList(1, 0), Arrays.asList(picker.getEventCount(y, m, 3), picker.getEventCount(y, m, 5)));
        TextView third = dayCell(picker, m, 3).findViewById(com.symetec.calendar.R.id.calendar_date_text);
        TextView fifth = dayCell(picker, m, 5).findViewById(com.symetec.calendar.R.id.calendar_date_text);
        assertNotEquals(fifth.getTextColors().getDefaultColor(), third.getTextColors().getDefaultColor());

        assertFalse(calendar.isShowing());
        // The button shows the four-digit year, then the zero-padded month and day on a new line.
        assertEquals(String.format("%04d\n%02d-%02d", y, m, 3), text(host, R.id.calendar_btn));
        // Playback is still within the first minute after the chosen time, so it started there.
        assertTrue(playTime(host) < hour * 3600 + 16 * 60);
        assertTrue(renderView(host).getVisibleChannels()[0].videoWidth > 0);

        tap(renderView(host));   // raises the controls, which hid themselves
        tap(host.top().findViewById(R.id.calendar_btn));
        // Waits for a dialog other than the first calendar, which the calendar button opens, and
        // then cancels it.
        await(() -> ShadowDialog.getLatestDialog() != calendar && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        tap(renderView(host));
        tap(host.top().findViewById(R.id.live_btn));
        await(() -> showsLive(host));
    }

    @Test
    public void draggingTheTimelineCursorPlaysFromThere() {
        Host host = new Host();
        pickDay(openPlayback(host, "pb2.test"), 1, 4, 9, 0);
        await(() -> playTime(host) > 9 * 3600);

        View timeline = host.top().findViewById(R.id.timeline_view);
        // The day's bars: recorded 06:00-22:00, the first event at 06:10
        long[] records = ((long[][]) ReflectionHelpers.getField(timeline, "recordData"))[0];
        assertEquals(Arrays.asList(6 * 3600000L, 22 * 3600000L), Arrays.asList(records[0], records[records.length - 1]));
        assertEquals(6 * 3600000L + 10 * 60000L, ((long[][]) ReflectionHelpers.getField(timeline, "eventData"))[0][0]);
        float w = timeline.getWidth();
        tap(renderView(host));   // raises the controls, which hid themselves
        // Playback is at 09:00, which sits at 9/24 of the width when the day spans the whole
        // timeline. The finger drags from there to 18/24.
        touch(timeline, w * 9 / 24, w * 18 / 24);
        assertEquals(0f, ReflectionHelpers.getField(timeline, "velocity"), 0f);   // the cursor moved, the day does not coast
        int moved = playTime(host);
        // The cursor's new spot must map to 18:00, give or take ten minutes.
        assertEquals(18 * 3600, moved, 600);
        await(() -> playTime(host) > moved + 2);   // frames from there move the cursor on
    }

    @Test
    public void pausePlayFastAndRewindSpeedsMoveThePlayback() {
        Host host = new Host();
        pickDay(openPlayback(host, "pb3.test"), 1, 4, 12, 0);
        await(() -> playTime(host) > 12 * 3600);

        press(host, R.id.pause_btn);
        int paused = playTime(host);
        idle(1000);
        // With playback paused, one second of looper time leaves the play time exactly where it
        // was.
        assertEquals(paused, playTime(host));
        assertTrue(host.top().findViewById(R.id.pause_btn).isSelected());

        press(host, R.id.play_btn);
        press(host, R.id.fast_forward_btn);
        // Two presses take the rate from 1x to 2x and then 4x.
        press(host, R.id.fast_forward_btn);
        assertEquals("4x", text(host, R.id.toast_text));
        int fast = playTime(host);
        await(() -> playTime(host) >= fast + 8);   // 4 s of recording a real second

        press(host, R.id.rewind_btn);
        assertEquals("-1x", text(host, R.id.toast_text));
        int back = playTime(host);
        // At -1x the play time goes down.
        await(() -> playTime(host) < back - 1);
    }

    @Test
    public void rateStepsDoubleUpToThirtyTwoAndTheRecordingsEndPausesPlayback() {
        Host host = new Host();
        // 21:59 is one minute before the 22:00 end of the day's recording.
        pickDay(openPlayback(host, "pb4.test"), 1, 4, 21, 59);
        await(() -> playTime(host) > (21 * 60 + 59) * 60);

        List<String> steps = new ArrayList<>();
        // Rewind first jumps to -1x. Each fast rewind doubles the rate up to -32x, where it stays.
        // Fast forward from -32x then jumps straight to 2x and doubles up to 32x, where it also
        // stays.
        int[] buttons = { R.id.rewind_btn, R.id.fast_rewind_btn, R.id.fast_rewind_btn, R.id.fast_rewind_btn,
                R.id.fast_rewind_btn, R.id.fast_rewind_btn, R.id.fast_rewind_btn, R.id.fast_forward_btn,
                R.id.fast_forward_btn, R.id.fast_forward_btn, R.id.fast_forward_btn, R.id.fast_forward_btn, R.id.fast_forward_btn };
        for (int id : buttons) {
            press(host, id);
            steps.add(text(host, R.id.toast_text));
        }
        assertEquals(Arrays.asList("-1x", "-2x", "-4x", "-8x", "-16x", "-32x", "-32x", "2x", "4x", "8x", "16x", "32x", "32x"), steps);

        // At 32x the day's recording ends soon after: playback stops and says so.
        await(() -> "Playback finished.".equals(ShadowToast.getTextOfLatestToast()));
        // The finished playback is left paused.
        assertTrue(host.top().findViewById(R.id.pause_btn).isSelected());
    }
}
