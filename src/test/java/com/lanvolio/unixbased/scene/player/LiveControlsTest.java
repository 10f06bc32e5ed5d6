package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Live view's control buttons (J25-J28, J31-J34), each tapped in the player against the DVR stand-in. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land")
public class LiveControlsTest {
    @Test
    public void ptzModeTurnsTheToolbarIntoPtzControlsAndADragPansTheCamera() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-ptz.test");
        tapControl(host, "PTZ");

        assertTrue(control(host, "PTZ").isSelected());
        assertEquals(Arrays.asList("PTZ", "Zoom", "Focus", "Iris", "Speed", "Preset", "One push", "Menu", "Return"), toolbar(host));
        View video = renderView(host);
        drag(video, true);   // a finger held right of where it went down
        assertEquals(1, device.lastPtzCmd);   // the DVR took "pan right"
        drag(video, false);
        assertEquals(100, device.lastPtzCmd);   // and "stop" once it is lifted

        tapControl(host, "PTZ");
        assertFalse(control(host, "PTZ").isSelected());
        assertEquals("Speaker", toolbar(host).get(1));
    }

    @Test
    public void ptzSpeedIsSavedForTheChannelAndPansAtThatSpeed() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-ptz-speed.test");
        tapControl(host, "PTZ");
        tapControl(host, "Speed");
        SeekBar speed = host.top().findViewById(R.id.ptz_speed_seeker);
        speed.setProgress(4);

        assertEquals("Speed 5", text(host, R.id.ptz_speed_text));
        assertEquals(5, stored(device).ptzSpeed[renderView(host).selectedChannel()]);
        drag(renderView(host), true);
        assertEquals(5, device.lastPtzSpd);
    }

    @Test
    public void speakerPlaysTheSelectedChannelsSoundUntilTappedAgain() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-speaker.test");
        tapControl(host, "Speaker");
        assertTrue(control(host, "Speaker").isSelected());
        assertEquals(renderView(host).selectedChannel(), device.audioChannel);

        tapControl(host, "Speaker");
        assertFalse(control(host, "Speaker").isSelected());
    }

    @Test
    public void talkAsksForTheMicrophoneThenSendsItsSound() {
        Host host = new Host();
        live(host, "live-talk.test");
        tapControl(host, "Talk");
        Activity main = host.top();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(control(host, "Talk").isSelected());

        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[] { Manifest.permission.RECORD_AUDIO }, new int[] { PackageManager.PERMISSION_GRANTED });
        idle(50);
        assertTrue(control(host, "Talk").isSelected());

        tapControl(host, "Talk");
        assertFalse(control(host, "Talk").isSelected());
    }

    @Test
    public void osdStepsThroughLetterBoxAndOffAndKeepsTheLetterBoxChoice() {
        Host host = new Host();
        live(host, "live-osd.test");
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tapControl(host, "OSD");
            steps.add(control(host, "OSD").isSelected() + " " + renderView(host).isDrawOSD + " "
                    + Preference.getPreference(host.app).getBoolean("viewerOsdLetterBox", false));
        }
        assertEquals(Arrays.asList("true true true", "false false false", "true true false"), steps);
    }

    @Test
    public void iFrameOnlyIsSwitchedOnAndOff() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-iframe.test");
        tapControl(host, "I-Frame");
        assertTrue(control(host, "I-Frame").isSelected());
        assertTrue(device.isIFrameMode);

        tapControl(host, "I-Frame");
        assertFalse(control(host, "I-Frame").isSelected());
    }

    @Test
    public void alarmSwitchesTheDvrsOutput() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-alarm.test");
        tapControl(host, "Alarm");
        await(() -> control(host, "Alarm").isSelected());
        assertArrayEquals(new int[] { 1 }, alarmOutputs(device));

        tapControl(host, "Alarm");
        await(() -> !control(host, "Alarm").isSelected());
        assertArrayEquals(new int[] { 0 }, alarmOutputs(device));
    }

    @Test
    public void panicStartsAndStopsTheDvrsRecording() {
        Host host = new Host();
        live(host, "live-panic.test");
        tapControl(host, "Panic");
        idle(500);
        assertTrue(control(host, "Panic").isSelected());

        tapControl(host, "Panic");
        idle(500);
        assertFalse(control(host, "Panic").isSelected());
    }

    @Test
    public void posTextOverlayIsShownAndKeptForTheDevice() {
        Host host = new Host();
        DeviceInfo device = live(host, "live-pos.test");
        tapControl(host, "POS");
        assertTrue(control(host, "POS").isSelected());
        assertTrue(renderView(host).isEnablePOS);
        assertTrue(stored(device).isShowPos);
    }

    /** Opens live view of a new device and waits until its controls are enabled. */
    private static DeviceInfo live(Host host, String address) {
        storeDevice(host, address);
        openDevice(host, 0);
        await(() -> GlobalVariables.currentDevice() != null && GlobalVariables.currentDevice().liveConnected
                && control(host, "PTZ").isEnabled());
        return GlobalVariables.currentDevice();
    }

    private static TextView control(Host host, String label) {
        ViewGroup bar = host.top().findViewById(R.id.control_button_layer);
        for (int i = 0; i < bar.getChildCount(); i++)
            if (label.contentEquals(((TextView) bar.getChildAt(i)).getText())) return (TextView) bar.getChildAt(i);
        throw new AssertionError(label + " not in " + toolbar(host));
    }

    private static void tapControl(Host host, String label) {
        control(host, label).performClick();
        idle(100);
    }

    private static List<String> toolbar(Host host) {
        ViewGroup bar = host.top().findViewById(R.id.control_button_layer);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) labels.add(((TextView) bar.getChildAt(i)).getText().toString());
        return labels;
    }

    /** A finger put down on the video's middle and moved 100 px right (held), or lifted there. */
    private static void drag(View view, boolean hold) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        if (hold) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 100, y, 0));
        } else {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 100, y, 0));
        }
        idle(50);
    }

    /** The device's rows as the app stored them. */
    private static DeviceInfo stored(DeviceInfo device) {
        DeviceInfo row = new DeviceInfo();
        row.uuid = device.uuid;
        Database.getAdditionalInfo(row);
        return row;
    }

    /** What the DVR keeps for its alarm outputs. */
    private static int[] alarmOutputs(DeviceInfo device) {
        int[] outputs = new int[device.alarmCount];
        Dra2JniLib.draLiveGetAlarmStatus(device.liveSession, outputs);
        return outputs;
    }
}
