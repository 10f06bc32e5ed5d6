/*
 * Fills the event table with 21 motion events one minute apart. It then opens Main at menu index 3
 * as PlaybackMain, so the event log shows without a player starting. The test checks the title,
 * checks that the first page holds 20 rows with the newest on top, and checks that reaching the
 * last loaded row reads the 21st event. It also checks that tapping a row hands that event to
 * moveToPlayback.
 */
package com.lanvolio.unixbased.scene.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.type.EventInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppRunner.class)
public class EventLogTest {
    /** Main whose playback is only recorded, so the player itself is not started here. */
    public static class PlaybackMain extends Main {
        /**
         * Stays null until a row is tapped, then holds the tapped event.
         */
        EventInfo playback;

        @Override
        public void moveToPlayback(EventInfo data) {
            playback = data;
        }
    }

    @Test
    public void menu3ListsStoredEventsNewestFirstPageByPageAndTapOpensPlayback() {
        Context ctx = RuntimeEnvironment.getApplication();
        Database db = Database.prepare(ctx);
        // one more than a page, so the last one is only read after scrolling to the end
        for (int i = 0; i < 21; i++) {
            EventInfo event = new EventInfo();
            event.title = "Motion";
            event.message = "Motion on channel " + (i % 4);
            // Minute i gives times 10:00 through 10:20, so event i=20 is the newest and should be
            // the first row.
            event.time = String.format("2024-03-01 10:%02d:00", i);
            event.deviceId = "DVR-1";
            event.channel = i % 4;
            db.addEvent(event);
        }

        Intent intent = new Intent(ctx, PlaybackMain.class).putExtra("selectedIndex", 3);
        PlaybackMain main = Robolectric.buildActivity(PlaybackMain.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Event Log", ((TextView) main.findViewById(R.id.title_text)).getText().toString());
        ListView list = main.findViewById(R.id.listview);
        // Only the first page is read at the start, so the adapter holds 20 of the 21 events.
        assertEquals(20, list.getAdapter().getCount());
        TextView date = list.getChildAt(0).findViewById(R.id.log_date_text);
        assertEquals("2024-03-01 10:20:00", date.getText().toString());

        // Scrolling to position 19, the last loaded row, makes the list read the next page.
        list.setSelection(19);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21, list.getAdapter().getCount());

        // Position 1 is the second newest, i=19, with time 10:19 and channel 19 % 4 = 3.
        list.performItemClick(null, 1, 1);
        assertEquals("2024-03-01 10:19:00", main.playback.time);
        assertEquals("DVR-1", main.playback.deviceId);
        assertEquals(3, main.playback.channel);
    }
}
