/*
 * Starts from live view and notes the calendar button's date. It then uses the live button to pick
 * a day and hour in the calendar, checks that both the timeline and the first slot's on-screen
 * time reach that hour, and switches back to check that live frames and today's date return.
 */
package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.Fixtures.awaitDialog;
import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertEquals;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The player's live button switches between live and playback. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class PlaybackSwitchTest {
    @Test
    public void liveButtonSwitchesToPlaybackOfAChosenDayAndBackToLive() {
        Host host = new Host();
        storeDevice(host, "switch.test");
        openDevice(host, 0);
        await(() -> showsLive(host));
        // The date text shown in live view is kept so the return to live can be compared against
        // it.
        String today = text(host, R.id.calendar_btn);

        press(host, R.id.live_btn);
        // Picks an hour on the other half of the day from now: 20 before noon, 7 from noon on.
        // This keeps the played time well away from the live time.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? 20 : 7;
        pickDay(awaitDialog(), 1, 3, hour, 30);
        await(() -> playTime(host) > hour * 3600 + 30 * 60);
        // The shown frame's stamp, not just the timeline, must be in the chosen hour.
        await(() -> osdSeconds(host) / 3600 == hour);

        press(host, R.id.control_live_btn);
        await(() -> showsLive(host));
        assertEquals(today, text(host, R.id.calendar_btn));
    }
}
