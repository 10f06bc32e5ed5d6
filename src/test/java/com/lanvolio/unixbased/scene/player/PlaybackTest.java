package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.scene.player.PlaybackSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.lanvolio.unixbased.R;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** Playback jobs J40-J44, each from the app's start against the DVR stand-in. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlaybackTest {
    @Test
    public void playbackByDatePlaysTheChosenDayAndTime() {
        Host host = new Host();
        AlertDialog calendar = openPlayback(host, "pb1.test");
        Calendar day = monthsAgo(1);
        day.set(Calendar.DAY_OF_MONTH, 3);
        pickDay(calendar, 1, 3, 9, 15);
        await(() -> playTime(host) > 9 * 3600 + 15 * 60);

        assertFalse(calendar.isShowing());
        assertEquals(String.format("%04d\n%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, 3),
                text(host, R.id.calendar_btn));
        assertTrue(playTime(host) < 9 * 3600 + 16 * 60);
        assertTrue(renderView(host).getVisibleChannels()[0].videoWidth > 0);
    }

    @Test
    public void draggingTheTimelineCursorPlaysFromThere() {
        Host host = new Host();
        pickDay(openPlayback(host, "pb2.test"), 1, 4, 9, 0);
        await(() -> playTime(host) > 9 * 3600);

        View timeline = host.top().findViewById(R.id.timeline_view);
        float w = timeline.getWidth();
        tap(renderView(host));   // raises the controls, which hid themselves
        touch(timeline, w * 9 / 24, w * 18 / 24);
        int moved = playTime(host);
        assertEquals(18 * 3600, moved, 600);
        await(() -> playTime(host) > moved + 2);   // frames from there move the cursor on
    }
}
