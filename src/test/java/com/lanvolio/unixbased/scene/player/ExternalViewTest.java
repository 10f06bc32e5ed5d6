/*
 * Starts ExternalView directly with an Intent, after the main app has launched with a stored
 * device, and checks what the player shows. In live mode the extras give the channel index to
 * show. With an event's Bundle, the player turns to playback at the event's time and channel. The
 * live case finds its device through GlobalVariables, while the event case finds it through the
 * device id stored in Database.
 */
package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.view.data.VideoData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** ExternalView: the player as an activity of its own, started with a caller's extras. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class ExternalViewTest {
    @Test
    public void startedLiveItShowsTheSelectedChannelsLiveFrames() {
        Host host = new Host();
        storeDevice(host, "ext-live.test");
        host.launch();
        // The caller has the device to show as the current one, and asks for live of its 2nd channel.
        GlobalVariables.currentDevice(GlobalVariables.getDeviceByUUID("ext-live.test"));
        // selectedIndex 1 picks the second channel; only that channel is shown, and its channel
        // field reads 1.
        Intent intent = new Intent(host.app, ExternalView.class).putExtra("isPlayback", false).putExtra("selectedIndex", 1);
        host.start(intent, null);

        await(() -> renderView(host).getVisibleChannels() != null);
        VideoData[] shown = renderView(host).getVisibleChannels();
        assertEquals(1, shown.length);
        assertEquals(1, shown[0].channel);
        assertTrue(GlobalVariables.currentDevice().liveConnected);
    }

    @Test
    public void startedWithAnEventItPlaysBackTheEventsTime() {
        Host host = new Host();
        DeviceInfo device = storeDevice(host, "ext-event.test");
        // The event finds its device by this id, so the id is written to the database before
        // launch.
        device.deviceId = "ext-event-id";
        Database.updateDevice(device, true);
        host.launch();
        Calendar day = monthsAgo(1);
        EventInfo event = new EventInfo();
        event.title = event.message = "Motion";
        event.deviceId = "ext-event-id";
        event.channel = 2;
        // The event is timed on the 3rd of last month at 10:12:00; Calendar months start at 0,
        // hence the +1.
        event.time = String.format("%04d-%02d-03 10:12:00", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1);
        host.start(new Intent(host.app, ExternalView.class).putExtras(event.toBundle()), null);

        await(() -> playTime(host) > 10 * 3600 + 12 * 60);   // frames from the event's time move the cursor on
        // The play time stays within the minute after 10:12, that is between 36,720 and 36,780
        // seconds of the day.
        assertTrue(playTime(host) < 10 * 3600 + 13 * 60);
        // The calendar button shows the year, a line break, then month and day.
        assertEquals(String.format("%04d\n%02d-03", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1),
                text(host, R.id.calendar_btn));
        // The first visible channel is the event's channel 2.
        assertEquals(2, renderView(host).getVisibleChannels()[0].channel);
    }
}
