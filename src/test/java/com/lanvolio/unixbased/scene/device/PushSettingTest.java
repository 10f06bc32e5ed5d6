/*
 * Edits the push settings of a device whose DVR supports push, saves them, and then connects to
 * the same DVR as a separate client to read back what it stored. Along the way the test sets the
 * scheduled mode with a start time, an interval and the HDD box. It also picks event types per
 * channel in the event screen, whose results come back to the edit screen through settle and
 * returnToTop. The phone's push token is delivered first, so the save has a token to send. A
 * second device without push support shows that its save finishes at once without showing the
 * progress layer.
 */
package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.PushSettingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** A device's push settings edited in EditDevice and EditDevicePush, then sent to the DVR (stand-in) on save. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PushSettingTest {
    @Test
    public void scheduledModeAndEventTypesAreSentToTheDvrOnSave() {
        Screens s = new Screens();
        DeviceInfo shop = device("Shop", "push1.test", 9000);
        shop.isPushSupport = true;
        DeviceSteps.store(s.host.app, shop);
        DeviceInfo old = device("Old", "push3.test", 9000);
        old.sortIndex = 1;
        DeviceSteps.store(s.host.app, old);
        s.open(0);
        // The token reaches the app through FcmMessagingService before any editing starts.
        FirebaseMessaging.getInstance().deliverToken(Robolectric.setupService(FcmMessagingService.class), "phone-token-1");

        s.names();
        s.row(0).findViewById(R.id.edit_btn).performClick();
        EditDevice edit = (EditDevice) s.next();
        Spinner mode = edit.findViewById(R.id.push_noti_type_layer).findViewById(R.id.data_spinner);
        Spinner interval = edit.findViewById(R.id.push_noti_interval_layer).findViewById(R.id.data_spinner);
        View progress = edit.findViewById(R.id.progress_layer);
        // The DVR's settings are read on opening: it notifies always, at its interval.
        await(() -> mode.getSelectedItemPosition() == PushSettingInfo.SEND_NOTIFY_ALWAYS && progress.getVisibility() != View.VISIBLE);
        // Besides setting the mode, reading the DVR's settings places the interval spinner on
        // position 1.
        assertEquals(1, interval.getSelectedItemPosition());

        // Selecting timer mode and then idling lets the screen react to the spinner before the
        // start-time row is tapped.
        mode.setSelection(PushSettingInfo.SEND_NOTIFY_TIMER);
        Screens.idle();
        edit.findViewById(R.id.push_noti_start_time_layer).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 22:00 comes back at the end as scheduleFrom in seconds of the day: 22 * 3600 = 79200.
        picker.updateTime(22, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idle();
        TextView start = edit.findViewById(R.id.push_noti_start_time_layer).findViewById(R.id.meta_text);
        assertEquals("22 : 00", start.getText().toString());
        // Interval position 5 comes back from the DVR as an eventInterval of 300.
        interval.setSelection(5);
        ((CheckBox) edit.findViewById(R.id.push_noti_hdd_layer).findViewById(R.id.checkbox)).setChecked(true);

        edit.findViewById(R.id.push_noti_sensor_layer).performClick();
        Activity events = s.next();
        ListView channels = events.findViewById(R.id.listview);
        channels.getChildAt(0).findViewById(R.id.third_check).performClick();   // channel 1: sensor and motion together
        // The title's left button closes the event screen; settle and returnToTop then bring the
        // edit screen back on top before the next row is tapped.
        events.findViewById(R.id.title_left_btn).performClick();
        s.host.settle(null);
        s.host.returnToTop();
        // A video column checked for all channels through its header keeps each channel's sensor bits.
        edit.findViewById(R.id.push_noti_video_layer).performClick();
        events = s.next();
        // The video screen hides the third column, so only the first two checks apply there.
        assertEquals(View.GONE, events.findViewById(R.id.third_check).getVisibility());
        events.findViewById(R.id.second_check).performClick();   // header: video out on every channel
        events.findViewById(R.id.title_left_btn).performClick();
        s.host.settle(null);
        s.host.returnToTop();

        edit.findViewById(R.id.save_btn).performClick();
        // Saving talks to the DVR first, so the finish is awaited instead of being checked right
        // after the click.
        await(edit::isFinishing);
        s.back();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("Notifications: by schedule", ShadowToast.getTextOfLatestToast());   // the DVR took the setting

        DeviceInfo held = connect(device("Shop", "push1.test", 9000));
        // getPushSendMode fills pushSettingInfo later, so the next line polls until it is set.
        DraUtil.getInstance(null).getPushSendMode(held);
        await(() -> held.pushSettingInfo != null);
        // The fields are, in order: the mode, the start time in seconds, the interval, the lowest
        // bit of systemConfig set by the HDD box, and the event configs of the first two channels.
        assertEquals(Arrays.asList(PushSettingInfo.SEND_NOTIFY_TIMER, 22 * 3600, 300, 1, 0x0C, 0x0B),
                Arrays.asList(held.pushSettingInfo.pushAlarmFlag, held.pushSettingInfo.scheduleFrom,
                        held.pushSettingInfo.eventInterval, held.pushSettingInfo.systemConfig & 0x1,
                        (int) held.pushSettingInfo.eventConfigs[0], (int) held.pushSettingInfo.eventConfigs[1]));
        DeviceInfo saved = GlobalVariables.deviceList().get(0);
        Database.getAdditionalInfo(saved);
        assertEquals(16, saved.deviceId.length());   // the phone's token went to the DVR, which gave its key for pushes

        // A device whose DVR has no push is saved without connecting.
        s.row(1).findViewById(R.id.edit_btn).performClick();
        edit = (EditDevice) s.next();
        edit.findViewById(R.id.save_btn).performClick();
        // No await is needed here, because without push the save has finished by the time the
        // click returns.
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals(View.GONE, edit.findViewById(R.id.progress_layer).getVisibility());
    }

    /** Logs into the DVR stand-in as another client does, to see what it holds. */
    static DeviceInfo connect(DeviceInfo probe) {
        // The probe gets its own uuid and is added to the global list before connecting; the login
        // completes later, so isLiveConnected is awaited.
        probe.uuid = "probe-" + probe.userAddr;
        GlobalVariables.deviceList().add(probe);
        DraUtil.getInstance(null).connectDevice(probe, true, false);
        await(probe::isLiveConnected);
        return probe;
    }
}
