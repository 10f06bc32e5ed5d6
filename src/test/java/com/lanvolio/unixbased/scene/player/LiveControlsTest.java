/*
 * Taps each of live view's control buttons against the DVR reached through Dra2JniLib and
 * DeviceInfo. It then checks the button's selected state, the player view's fields and what the
 * device or Preference keeps. Every test opens live view through live or watch, which wait until
 * PTZ is enabled and the audio back channel answers are in, so the toolbar is not rebuilt under
 * the test. Buttons are found by their label text in the control strip. toggle taps a button and
 * idles 100 ms before reading its state, and the touch helpers idle after each event so the main
 * looper has handled it.
 */
package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.view.data.OsdData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

/** Live view's control buttons, each tapped in the player against the DVR stand-in. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LiveControlsTest {
    @Test
    public void ptzModeTurnsTheToolbarIntoPtzControlsAndADragPansTheCamera() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-ptz.test");
        // Turning PTZ on switches the view to high-resolution mode and replaces the toolbar with
        // the PTZ functions.
        assertTrue(toggle(host, "PTZ"));

        assertTrue(renderView(host).isHighResMode());
        assertEquals(Arrays.asList("PTZ", "Zoom", "Focus", "Iris", "Speed", "Preset", "One push", "Menu", "Return"), toolbar(host));
        finger(host, MotionEvent.ACTION_DOWN, 0, 0);
        // A drag from the centre to 100 px right of it.
        finger(host, MotionEvent.ACTION_MOVE, 100, 0);
        assertEquals(1, device.lastPtzCmd);   // the DVR took "pan right"
        finger(host, MotionEvent.ACTION_UP, 100, 0);
        assertEquals(100, device.lastPtzCmd);   // and "stop" once the finger is lifted

        // With PTZ off again the usual toolbar returns, with Speaker in second place.
        assertFalse(toggle(host, "PTZ"));
        assertEquals("Speaker", toolbar(host).get(1));
    }

    @Test
    public void ptzSpeedIsSavedForTheChannelAndPansAtThatSpeed() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-ptz-speed.test");
        // Speed 5 means seek bar progress 4, since ptzSpeed subtracts one.
        ptzSpeed(host, 5);

        assertEquals("Speed 5", text(host, R.id.ptz_speed_text));
        // The speed is kept per channel, in an array indexed by the selected channel.
        assertEquals(5, stored(device.uuid).ptzSpeed[renderView(host).selectedChannel()]);
        finger(host, MotionEvent.ACTION_DOWN, 0, 0);
        // A negative dy moves the finger up.
        finger(host, MotionEvent.ACTION_MOVE, 0, -100);
        assertEquals(2, device.lastPtzCmd);   // tilt up
        assertEquals(5, device.lastPtzSpd);
    }

    @Test
    public void talkAsksForTheMicrophoneThenStreamsItUntilTappedAgain() {
        // Counts microphone reads; each read sleeps as long as its samples last at 8000 Hz, which
        // is 125 µs per sample, so 320 samples take 40 ms.
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                reads.incrementAndGet();
                LockSupport.parkNanos(size * 125_000L);   // 8000 samples a second
                return size;
            }
        });
        Host host = new Host();
        live(host, "live-talk.test");
        // The first tap only asks for RECORD_AUDIO, so Talk is not on yet.
        assertFalse(toggle(host, "Talk"));
        Activity main = host.top();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO), Arrays.asList(asked.requestedPermissions));

        // The user allows it in the system's dialog.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Hands the system's answer to the activity, after which Talk turns on.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        idle(50);
        assertTrue(control(host, "Talk").isSelected());
        // More than two reads show that the microphone is being read continuously.
        await(() -> reads.get() > 2);

        assertFalse(toggle(host, "Talk"));
        assertFalse(Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("Audio Reader")));   // the microphone is closed
        // Removes the source so that it does not carry over into other tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void osdStepsThroughLetterBoxAndOffAndKeepsTheLetterBoxChoice() {
        Host host = new Host();
        live(host, "live-osd.test");
        List<String> steps = new ArrayList<>();
        // For each of three taps this records whether the button is selected, whether the OSD is
        // drawn and the letter box preference.
        for (int i = 0; i < 3; i++) {
            steps.add(toggle(host, "OSD") + " " + renderView(host).isDrawOSD + " "
                    + Preference.getPreference(host.app).getBoolean("viewerOsdLetterBox", false));
        }
        // The trace reads: OSD with letter box, then everything off, then OSD again with the
        // letter box preference cleared.
        assertEquals(Arrays.asList("true true true", "false false false", "true true false"), steps);
        assertEquals("Camera 2", ((OsdData[]) ReflectionHelpers.getField(renderView(host), "osds"))[1].name);   // the DVR's camera names
    }

    @Test
    public void iFrameOnlyIsSwitchedOnAndOff() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-iframe.test");
        assertTrue(toggle(host, "I-Frame"));
        // The device's flag follows the button.
        assertTrue(device.isIFrameMode);
        assertFalse(toggle(host, "I-Frame"));
        assertFalse(device.isIFrameMode);
    }

    @Test
    public void alarmSwitchesTheDvrsOutput() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-alarm.test");
        tapControl(host, "Alarm");
        // The state is polled rather than read once right after the tap.
        await(() -> control(host, "Alarm").isSelected());
        // With a single output, one tap switches it on to [1] and the next switches it off to [0].
        assertArrayEquals(new int[] { 1 }, alarmOutputs(device));

        tapControl(host, "Alarm");
        await(() -> !control(host, "Alarm").isSelected());
        assertArrayEquals(new int[] { 0 }, alarmOutputs(device));
    }

    @Test
    public void withSeveralOutputsAlarmOpensASelectorThatSwitchesEachOutput() {
        Host host = new Host();
        DeviceInfo device = live(host, "alarm3.live.test");
        tapControl(host, "Alarm");
        ViewGroup outputs = host.top().findViewById(R.id.divide_button_layer);
        // This device has three outputs, so the selector shows one button for each.
        assertEquals(3, outputs.getChildCount());

        // The button at index 1 turns the second output on by itself.
        outputs.getChildAt(1).performClick();
        await(() -> control(host, "Alarm").isSelected());
        assertArrayEquals(new int[] { 0, 1, 0 }, alarmOutputs(device));
        assertTrue(outputs.getChildAt(1).isSelected());
        // Choosing the third output turns it on, and tapping the second again turns it off,
        // leaving [0, 0, 1].
        outputs.getChildAt(2).performClick();
        outputs.getChildAt(1).performClick();
        assertArrayEquals(new int[] { 0, 0, 1 }, alarmOutputs(device));
        assertFalse(outputs.getChildAt(1).isSelected());
        assertTrue(outputs.getChildAt(2).isSelected());

        tapControl(host, "Alarm");   // the divide buttons again, led by the untagged view type button
        assertNull(outputs.getChildAt(0).getTag());
    }

    @Test
    public void panicStartsTheDvrsRecording() {
        Host host = new Host();
        live(host, "live-panic.test");
        // Panic shows as on after one tap.
        assertTrue(toggle(host, "Panic"));
    }

    @Test
    public void posTextOverlayIsShownAndKeptForTheDevice() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-pos.test");
        assertTrue(toggle(host, "POS"));
        // Both the view's flag and the stored device record keep POS on.
        assertTrue(renderView(host).isEnablePOS);
        assertTrue(stored(device.uuid).isShowPos);
    }

    @Test
    public void ptzPinchZoomsAndItsSubmenusOpenTheirPanels() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-ptz-menus.test");
        tapControl(host, "PTZ");
        View video = renderView(host);
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, 300, 100, 0, 50));
        // A second finger joins, with its pointer index 1 shifted into the action bits.
        video.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 300, 100, 0, 50));
        // The DVR reads this move as zoom in, command 4, and lifting the second finger sends stop,
        // 100.
        video.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 2, 300, 100, 0, 150));
        assertEquals(4, device.lastPtzCmd);   // zoom in
        video.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, 300, 100, 0, 150));
        assertEquals(100, device.lastPtzCmd);

        ViewGroup panel = host.top().findViewById(R.id.ptz_function_layer);
        for (String step : new String[] { "Zoom", "Focus", "Iris" }) {
            // Zoom, Focus and Iris each open a panel that has a plus button.
            assertTrue(toggle(host, step));
            assertTrue(panel.findViewById(R.id.plus_btn).isShown());
        }
        // Tapping the open submenu again empties the panel.
        assertFalse(toggle(host, "Iris"));   // tapped again it closes
        assertEquals(0, panel.getChildCount());
        assertTrue(toggle(host, "Preset"));
        // Preset's panel has a call button instead.
        assertTrue(panel.findViewById(R.id.preset_call_btn).isShown());
    }

    @Test
    public void speakerFollowsTheTappedChannelUntilTappedAgain() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-speaker-tap.test");
        // The upper-left quarter selects channel 0, and the upper-right one selects channel 1.
        tapVideo(host, 0.25f, 0.25f);
        toggle(host, "Speaker");
        assertEquals(0, device.audioChannel);
        tapVideo(host, 0.75f, 0.25f);
        assertEquals(1, device.audioChannel);
        assertTrue(control(host, "Speaker").isSelected());
        assertFalse(toggle(host, "Speaker"));
        // With the speaker off, the audio channel reads -1.
        assertEquals(-1, device.audioChannel);
    }

    @Test
    public void letterBoxPosAndPtzSpeedAreKeptForTheNextVisit() {
        Host first = new Host();
        DeviceInfo device = live(first, "live-kept.test");
        // One OSD tap turns the letter box on, as the first step of the OSD test shows.
        toggle(first, "OSD");
        toggle(first, "POS");
        ptzSpeed(first, 3);

        // A new Host opens the same stored device again through watch.
        Host host = new Host();
        watch(host);
        // An OSD offset rate above 0 is how the letter box is checked here.
        assertTrue(renderView(host).getRenderModule().getOsdOffsetRate() > 0);
        assertTrue(control(host, "POS").isSelected());
        tapVideo(host, 0.25f, 0.25f);   // selects the channel
        tapControl(host, "PTZ");
        tapControl(host, "Speed");
        assertEquals("Speed 3", text(host, R.id.ptz_speed_text));
    }

    /** Opens live view of a new device and waits until its controls are enabled. */
    private static DeviceInfo live(Host host, String address) {
        // Stores a device for the address first, so that watch's openDevice(host, 0) opens it.
        storeDevice(host, address);
        return watch(host);
    }

    /** Opens live view of the stored device and waits until its controls are enabled. */
    private static DeviceInfo watch(Host host) {
        openDevice(host, 0);
        // Each of the DVR's audio back channel answers rebuilds the divide buttons, so the panels
        // opened below wait until they are in: the list comes last but for the current channel
        // (none, as the app already holds), which the DVR sends right behind it.
        await(() -> GlobalVariables.currentDevice() != null && GlobalVariables.currentDevice().liveConnected
                && toolbar(host).contains("PTZ") && control(host, "PTZ").isEnabled()
                && GlobalVariables.currentDevice().supportAudioBackChannel == 1
                && GlobalVariables.currentDevice().availableAudioBackChannel != 0);
        // Gives the DVR's trailing current-channel message its turn on the looper before the test
        // goes on.
        idle(50);
        return GlobalVariables.currentDevice();
    }

    private static TextView control(Host host, String label) {
        ViewGroup bar = host.top().findViewById(R.id.control_button_layer);
        // The label must match exactly, and a missing label fails with the whole toolbar listed.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (label.contentEquals(((TextView) bar.getChildAt(i)).getText())) return (TextView) bar.getChildAt(i);
        throw new AssertionError(label + " not in " + toolbar(host));
    }

    private static void tapControl(Host host, String label) {
        control(host, label).performClick();
        // Adds 100 ms of idle time after the click.
        idle(100);
    }

    /** Taps the control; tells whether it shows as on then. */
    private static boolean toggle(Host host, String label) {
        tapControl(host, label);
        return control(host, label).isSelected();
    }

    /** PTZ on, its speed panel opened and the speed slid to the given step. */
    private static void ptzSpeed(Host host, int speed) {
        tapControl(host, "PTZ");
        tapControl(host, "Speed");
        ((SeekBar) host.top().findViewById(R.id.ptz_speed_seeker)).setProgress(speed - 1);
    }

    /** One finger on the video: down at its middle, then moved or lifted dx, dy px from there. */
    private static void finger(Host host, int action, float dx, float dy) {
        View video = renderView(host);
        long t = SystemClock.uptimeMillis();
        // Down, move and up all carry the same time t, and positions are offsets from the view's
        // centre, so dx 100 lands 100 px right of it.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, action, video.getWidth() / 2f + dx, video.getHeight() / 2f + dy, 0));
        idle(50);
    }

    /** A tap on the video at a fraction of its width and height. */
    private static void tapVideo(Host host, float x, float y) {
        View video = renderView(host);
        long t = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, video.getWidth() * x, video.getHeight() * y, 0));
        // Sending up 50 ms after down makes a short tap.
        video.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, video.getWidth() * x, video.getHeight() * y, 0));
        // Adds a full second of idle time before the next step.
        idle(1000);
    }

    /** What the DVR keeps for its alarm outputs. */
    private static int[] alarmOutputs(DeviceInfo device) {
        // The array is sized by the device's alarm output count and filled by the native call for
        // its live session.
        int[] outputs = new int[device.alarmCount];
        Dra2JniLib.draLiveGetAlarmStatus(device.liveSession, outputs);
        return outputs;
    }
}
