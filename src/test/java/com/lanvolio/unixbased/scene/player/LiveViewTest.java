/*
 * Drives live view end to end with the PlayerSteps helpers. Each test stores a device, opens it
 * from the home menu, and uses awaitFrames to wait until exactly the expected channels show frames
 * of the expected width. It then presses the divide, stretch, pin or back buttons and checks the
 * RenderView layout and the DeviceInfo fields the player saved, read back through stored(). The
 * local gesture helpers aim touches at tile centres taken from each tile's destPosX/destPosY, so
 * taps, drags and swipes follow whatever layout is drawn. The tile widths asserted depend on the
 * 720x360 landscape window set by the Config qualifier.
 */
package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.Fixtures.awaitDialog;
import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderModuleScroll;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Live view jobs, each from the app's start against the DVR stand-in (4 cameras, 32 for "cam32"). */
@RunWith(AppRunner.class)
@Config(qualifiers = "w720dp-h360dp-land")
public class LiveViewTest {
    @Test
    public void liveVideoComesAtOnceAndTheDivideButtonsAndDoubleTapChooseTheLayout() {
        Host host = new Host();
        // The flag is saved before openDevice because the player reads the stored device. It makes
        // the one-division layout ask for the 1280-wide stream that the first press below waits
        // for.
        DeviceInfo device = storeDevice(host, "live-split.test");
        device.useHighRes1Div = true;
        Database.updateDevice(device, true);
        openDevice(host, 0);
        // 0xF sets bits 0 to 3, so the first four slots must each hold a channel. Channels 0 to 3
        // must have 640-wide frames, and no other channel may be streaming.
        awaitFrames(host, 0xF, 640);
        assertTrue(divideButton(host, 2).isSelected());   // 2x2 fits the 4 cameras

        press(divideButton(host, 1));
        awaitFrames(host, 0x1, 1280);   // the single channel comes as the main stream
        // With one tile, the full 720-dp width goes to the single channel.
        assertEquals(720, renderView(host).videoBySortedIndex(0).destWidth, 0.1f);
        press(divideButton(host, 2));
        awaitFrames(host, 0xF, 640);

        // The taps land on the centre of sorted slot 1, so channel 1 becomes the single view. Its
        // bit is 0x2.
        doubleTap(host, 1);
        awaitFrames(host, 0x2, 1280);
        assertEquals(1, renderView(host).selectedChannel());
        assertTrue(divideButton(host, 1).isSelected());
        press(divideButton(host, 2));
        awaitFrames(host, 0xF, 640);
        assertEquals(1, renderView(host).selectedChannel());   // the split view keeps the chosen channel
    }

    @Test
    public void aDeviceWith32CamerasOffersEveryGridUpTo6x6AndUpTo4ScrollColumns() {
        Host host = new Host();
        storeDevice(host, "cam32.test");
        openDevice(host, 0);
        // -1 sets all 32 bits, so every one of the 32 channels must show a frame and the stream
        // flags must cover all of them.
        awaitFrames(host, -1, 640);   // 6x6 fits the 32 cameras
        // 720 / 6 = 120 dp per tile.
        assertLayout(host, 6, 720f / 6);
        ViewGroup buttons = host.top().findViewById(R.id.divide_button_layer);
        assertEquals(7, buttons.getChildCount());   // the scroll toggle, then 1 and 2x2..6x6
        press(divideButton(host, 2));
        awaitFrames(host, 0xF, 640);
        swipe(renderView(host), 1, 0);   // a swipe to the left shows the next four cameras
        // 0xF0 is bits 4 to 7: channels 4 to 7 now fill slots 4 to 7, and the first four have
        // stopped.
        awaitFrames(host, 0xF0, 640);

        press(divideButton(host, 0));   // scroll: 6 columns capped to 4; every camera is laid out
        // In scroll mode the row holds the toggle plus four column buttons, so index 4 below is
        // the 4-column choice.
        assertEquals(5, buttons.getChildCount());
        press(divideButton(host, 4));
        awaitFrames(host, -1, 640);
        // 720 / 4 = 180 dp per tile.
        assertLayout(host, 4, 720f / 4);
        // In scroll mode divideType holds the negative column count. The classic layouts store
        // their division count, as the 1 saved in the next test shows.
        assertEquals(-4, stored("cam32.test").divideType);
    }

    @Test
    public void eachDeviceKeepsItsLayoutForTheNextOpening() {
        Host host = new Host();
        storeDevice(host, "live-keep1.test");
        storeDevice(host, "live-keep2.test");
        openDevice(host, 0);
        awaitFrames(host, 0xF, 640);
        press(divideButton(host, 1));
        awaitFrames(host, 0x1, 640);   // without useHighRes1Div the single channel stays a sub stream
        // The layout is saved on the press itself, before the player is left.
        assertEquals(1, stored("live-keep1.test").divideType);

        // Row 1 is the other device, which still opens in its own 2x2 layout. Reopening row 0 must
        // then bring back that device's single layout.
        reopen(host, 1);
        awaitFrames(host, 0xF, 640);
        reopen(host, 0);
        awaitFrames(host, 0x1, 640);
        assertTrue(renderView(host).isHighResMode());
        assertEquals(1, stored("live-keep1.test").divideType);
    }

    @Test
    public void draggingAChannelOntoAnotherSwapsThemAndTheOrderIsKept() {
        Host host = new Host();
        openLive(host, "live-sort.test");

        drag(renderView(host), 0, 3);
        assertEquals(3, renderView(host).videoBySortedIndex(0).channel);
        assertEquals(0, renderView(host).videoBySortedIndex(3).channel);
        byte[] sort = stored("live-sort.test").channelSort;
        // Only the first four entries are compared, as the device has four cameras. Slots 0 and 3
        // are swapped, and the middle two keep their channels.
        assertEquals("[3, 1, 2, 0]", Arrays.toString(Arrays.copyOf(sort, 4)));

        reopen(host, 0);
        awaitFrames(host, 0xF, 640);
        assertEquals(3, renderView(host).videoBySortedIndex(0).channel);
    }

    @Test
    public void stretchFitsOrFillsTheTilesAndTheViewerSwitchesToScrollAndBack() {
        Host host = new Host();
        openLive(host, "live-view.test");
        // The stretch button is found by its tag inside the control layer. It starts selected.
        View stretch = host.top().findViewById(R.id.control_button_layer).findViewWithTag(22);
        assertTrue(stretch.isSelected());
        assertEquals(360, renderView(host).videoBySortedIndex(0).destWidth, 0.1f);   // 720 wide, filled

        // No frame wait is needed after this press, because the tile size changes with the layout
        // itself.
        press(stretch);
        assertFalse(stretch.isSelected());
        assertEquals(320, renderView(host).videoBySortedIndex(0).destWidth, 0.1f);   // 16:9 fitted into 360 high
        press(stretch);
        assertEquals(360, renderView(host).videoBySortedIndex(0).destWidth, 0.1f);

        press(divideButton(host, 0));   // classic -> scroll, one column for 4 cameras
        assertTrue(renderView(host).getRenderModule() instanceof RenderModuleScroll);
        // Four cameras in scroll mode give one column, stored below as -1.
        assertEquals(1, renderView(host).getRenderModule().getColumnCount());
        assertEquals(-1, stored("live-view.test").divideType);
        press(divideButton(host, 0));   // back to classic: one column is the single view
        assertTrue(renderView(host).getRenderModule() instanceof RenderModuleHighRes);
    }

    @Test
    public void pinnedControlsStayShownAndThePinAndOpenStatesAreKept() {
        Host host = new Host();
        openLive(host, "live-pin.test");
        View toggle = host.top().findViewById(R.id.menu_raise_down_btn);
        // Three seconds of main-looper time are enough for unpinned controls to hide themselves.
        idle(3000);
        assertFalse(toggle.isSelected());   // unpinned controls hide by themselves

        press(toggle);
        CheckBox pin = host.top().findViewById(R.id.menu_lock_checkbox);
        press(pin);
        // Five seconds is longer than the wait that hid them above. Pinned, they stay raised.
        idle(5000);
        assertTrue(toggle.isSelected());
        // Closing them while pinned stores pin=true and open=false, and both states come back
        // after the reopen.
        press(toggle);
        assertTrue(Preference.getPreference(host.app).getBoolean("playControlPin", false));
        assertFalse(Preference.getPreference(host.app).getBoolean("playControlOpen", true));

        reopen(host, 0);
        awaitFrames(host, 0xF, 640);
        assertTrue(((CheckBox) host.top().findViewById(R.id.menu_lock_checkbox)).isChecked());
        assertFalse(host.top().findViewById(R.id.menu_raise_down_btn).isSelected());
    }

    @Test
    public void withoutAutoLoginTheEnteredAccountLogsInForThisSessionOnly() {
        Host host = new Host();
        DeviceInfo device = storeDevice(host, "live-login.test");
        device.useAutoLogin = false;
        // The chained assignment clears both the ID and the password, so there is no account to
        // log in with automatically.
        device.id = device.password = "";
        Database.updateDevice(device, true);
        openDevice(host, 0);
        // With auto-login off and no account, opening the device brings up the login dialog.
        AlertDialog login = awaitDialog();
        ((EditText) login.findViewById(R.id.id_input)).setText("guest");
        ((EditText) login.findViewById(R.id.pw_input)).setText("any");   // the stand-in checks no password
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitFrames(host, 0xF, 640);
        // The account entered is used for this session only; the stored ID stays empty.
        assertEquals("", stored("live-login.test").id);
    }

    /** Opens live view of a stored device, first in the device list, and waits for the 2x2 split's frames. */
    private static void openLive(Host host, String address) {
        storeDevice(host, address);
        openDevice(host, 0);
        awaitFrames(host, 0xF, 640);
    }

    private static void assertLayout(Host host, int columns, float tileWidth) {
        assertEquals(columns, renderView(host).getRenderModule().getColumnCount());
        // The tolerance of 0.1 absorbs float rounding in widths such as 720f / 6.
        assertEquals(tileWidth, renderView(host).videoBySortedIndex(0).destWidth, 0.1f);
    }

    private static View divideButton(Host host, int index) {
        // Child 0 is the scroll toggle, so index n is the n-th layout button after it.
        return ((ViewGroup) host.top().findViewById(R.id.divide_button_layer)).getChildAt(index);
    }

    /** Waits until the stand-in's frames of the given size have come for the shown channels, and only those. */
    private static void awaitFrames(Host host, int channels, int width) {
        // Fixtures.await checks the condition repeatedly until it holds.
        await(() -> {
            RenderView view = renderView(host);
            boolean framed = true;
            // For each set bit ch, sorted slot ch must hold a channel and the channel numbered ch
            // must have frames of the given width. For 0xF0, this checks slots 4 to 7 and channels
            // 4 to 7.
            for (int ch = 0; ch < 32; ch++)
                if ((channels >> ch & 1) != 0) framed &= view.videoBySortedIndex(ch).channel >= 0 && frameWidth(view, ch) == width;
            // The union of the main- and sub-stream flags must equal the mask exactly, so a
            // channel streaming outside it fails the wait.
            return framed && (view.getHighChannelFlag() | view.getLowChannelFlag()) == channels;
        });
    }

    private static int frameWidth(RenderView view, int channel) {
        // Scans the first 50 sorted slots for the tile showing the channel. It returns 0 when none
        // does, which fails the width check.
        for (int i = 0; i < 50; i++)
            if (view.videoBySortedIndex(i).channel == channel) return view.videoBySortedIndex(i).videoWidth;
        return 0;
    }

    /** The player's back button, then the device list's row. */
    private static void reopen(Host host, int row) {
        host.top().findViewById(R.id.control_left_btn).performClick();
        // One second of looper time lets the device list come back before its row is tapped.
        idle(1000);
        RecyclerView list = host.top().findViewById(R.id.listview);
        tap(list.getChildAt(row).findViewById(R.id.slide_cover_layer));
    }

    private static void doubleTap(Host host, int position) {
        RenderView view = renderView(host);
        for (int i = 0; i < 2; i++) {
            long down = SystemClock.uptimeMillis();
            // With from equal to to and part 0, both events land on the tile's centre. Each pair
            // shares its down time, and 100 ms separate the two taps.
            finger(view, down, MotionEvent.ACTION_DOWN, position, position, 0);
            finger(view, down, MotionEvent.ACTION_UP, position, position, 0);
            idle(100);
        }
        idle(500);
    }

    /** A long press on one tile, dragged onto another; the GL thread's frames (which move the tile) are run along. */
    private static void drag(RenderView view, int from, int to) {
        long down = SystemClock.uptimeMillis();
        finger(view, down, MotionEvent.ACTION_DOWN, from, from, 0);
        // Holding the finger for 700 ms before moving turns the touch into a long press, which
        // starts the drag.
        idle(700);
        // Four move steps at a quarter, a half, three quarters and all of the way to the target
        // tile.
        for (int i = 1; i <= 4; i++) {
            finger(view, down, MotionEvent.ACTION_MOVE, from, to, i / 4f);
            view.onDrawFrame(null);
        }
        // The finger lifts on the target tile's centre, which drops the dragged tile there.
        finger(view, down, MotionEvent.ACTION_UP, to, to, 0);
        idle(500);
    }

    /** A quick swipe from one tile's middle to another's. */
    private static void swipe(RenderView view, int from, int to) {
        long down = SystemClock.uptimeMillis();
        // Step 0 is the finger going down on the first tile. Steps 1 to 4 move it without any idle
        // in between, so the gesture reads as a swipe rather than a long press.
        for (int i = 0; i <= 4; i++) finger(view, down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, from, to, i / 4f);
        finger(view, down, MotionEvent.ACTION_UP, to, to, 0);
        idle(500);
    }

    /** A finger event part of the way between two tiles' middles, given to the window as the system does. */
    private static void finger(RenderView view, long down, int action, int from, int to, float part) {
        int[] at = new int[2];
        // Tile positions are relative to the view. Adding its window offset gives the window
        // coordinates that the root's dispatchTouchEvent expects.
        view.getLocationInWindow(at);
        // Linear interpolation between the two tile centres: part 0.5 gives the midpoint.
        float x = view.videoBySortedIndex(from).destPosX + (view.videoBySortedIndex(to).destPosX - view.videoBySortedIndex(from).destPosX) * part;
        float y = view.videoBySortedIndex(from).destPosY + (view.videoBySortedIndex(to).destPosY - view.videoBySortedIndex(from).destPosY) * part;
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + x, at[1] + y, 0));
    }
}
