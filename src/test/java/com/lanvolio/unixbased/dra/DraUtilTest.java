package com.lanvolio.unixbased.dra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.PushSettingInfo;
import com.lanvolio.unixbased.type.RecordData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * DraUtil's flows against the DVR library stand-in (stubs/dra): it reaches "*.test" hosts and
 * records 06:00-22:00 on every day but the 5th, 10th, ... of a month.
 */
@RunWith(AppRunner.class)
public class DraUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final List<int[]> frames = Collections.synchronizedList(new ArrayList<>());
    private DraUtil dra;
    private int year, month;

    @Before
    public void setUp() {
        final Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        year = lastMonth.get(Calendar.YEAR);
        month = lastMonth.get(Calendar.MONTH) + 1;

        new Host();
        Dra2JniLib.draInit();
        dra = DraUtil.getInstance(RuntimeEnvironment.getApplication());
        // Records each listener call as "name" or "name secondArgument".
        dra.setOnDraListener((OnDraListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { OnDraListener.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
        Dra2JniLib.setStreamListener(new Dra2JniLib.DraStreamListener() {
            public void onLiveAv(long h, int y, int m, int d, int hh, int mm, int ss, int ms, int ch, int w, int ht, boolean full) {
                frames.add(new int[] { y, m, d, hh, mm, ss, ch, w, ht });
            }
            public void onPlayAv(long h, int y, int m, int d, int hh, int mm, int ss, int ms, int ch, int w, int ht, boolean full) {
                frames.add(new int[] { y, m, d, hh, mm, ss, ch, w, ht });
            }
        });
    }

    @After
    public void tearDown() {
        for (final DeviceInfo device : GlobalVariables.deviceList()) {
            Dra2JniLib.draPlayDelete(device.playSession);
            Dra2JniLib.draSearchDelete(device.searchSession);
            Dra2JniLib.draLiveDelete(device.liveSession);
        }
        GlobalVariables.deviceList(null);
        Dra2JniLib.resetStreamListener(null);
        dra.release();
    }

    @Test
    public void liveConnectionNamesTheCamerasStreamsFramesAndDisconnects() {
        final DeviceInfo device = connectLive("dvr1.test");
        assertEquals(4, device.channelCount());
        assertEquals("Camera 2", dra.getChannelName(device, 1));

        dra.startLiveStream(device, 0, 0x3);
        await(() -> frames.size() >= 4);
        final int[] frame = frames.get(0);
        assertTrue(frame[0] >= 2024 && frame[6] < 2 && frame[7] > 0 && frame[8] > 0);

        dra.disconnectDevice(device);
        await(() -> calls.contains("onDisconnected"));
        assertEquals(0, device.liveSession);
    }

    @Test
    public void unreachableDeviceFailsAfterEveryConnectionType() {
        final DeviceInfo device = device("198.51.100.7");
        device.localIp = "192.168.1.20";
        device.localPort = 9000;

        dra.connectDevice(device, true, false);
        await(() -> calls.contains("onConnectFailed"));
        // Tried user data (11), then the local address (3); the stand-in answers a socket timeout.
        assertEquals(3, device.connectionType);
        assertEquals(28, device.draReasonCode);
        assertFalse(device.isLiveConnected() || calls.contains("onConnected"));
    }

    @Test
    public void searchGivesTheRecordedDaysOfAMonthAndTheHoursOfADay() {
        final DeviceInfo device = connectPlayback("dvr2.test");
        final int[] days = new int[32];
        dra.loadSearchMonth(device, year, month, days);
        assertEquals(1, days[3]);
        assertEquals(0, days[5]);

        final RecordData[] timeline = dra.readSearchData(device);
        assertEquals(4, timeline.length);
        final long[] records = timeline[0].getRecords();
        assertEquals(6 * 3600000L, records[0]);
        assertEquals(22 * 3600000L, records[records.length - 1]);
        assertEquals(6 * 3600000L + 10 * 60000L, timeline[0].getEvents()[0]);
    }

    @Test
    public void playbackStartsAtTheChosenTimeAndFollowsTheRate() {
        final DeviceInfo device = connectPlayback("dvr3.test");
        dra.startPlayStream(device, 0, 0x1, new int[] { year, month, 3, 8, 0, 0 }, 1.0);
        await(() -> !frames.isEmpty());
        final int[] first = frames.get(0);
        assertEquals(year * 10000 + month * 100 + 3, first[0] * 10000 + first[1] * 100 + first[2]);
        assertEquals(8 * 60, first[3] * 60 + first[4]);

        // At 32x, twenty seconds of recording pass in well under a second.
        dra.setPlayRate(device, 32.0);
        await(() -> {
            final int[] last = frames.get(frames.size() - 1);
            return last[3] * 3600 + last[4] * 60 + last[5] >= 8 * 3600 + 20;
        });
    }

    @Test
    public void liveRecordingLeavesAClipInTheGivenFolder() throws Exception {
        final DeviceInfo device = connectLive("dvr4.test");
        dra.startLiveStream(device, 0, 0x1);
        final File folder = tmp.newFolder();

        assertTrue(dra.startLiveRecording(device, folder.getPath()));
        await(() -> frames.size() >= 3);
        dra.stopLiveRecording(device);
        await(() -> calls.contains("onRecordStateChanged false"));

        final File[] files = folder.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].length() > 0);
    }

    @Test
    public void pushSettingsWrittenToTheDeviceAreReadBack() {
        final DeviceInfo device = connectLive("dvr5.test");
        final PushSettingInfo setting = new PushSettingInfo(null);
        setting.channelCount = 4;
        setting.pushAlarmFlag = PushSettingInfo.SEND_NOTIFY_TIMER;
        setting.scheduleTo = 7200;
        setting.eventConfigs = new byte[32];
        setting.eventConfigs[2] = PushSettingInfo.EVENT_CONF_MOTION;
        device.pushSettingInfo = setting;

        dra.setPushEventSetting(device);
        await(() -> calls.contains("onPushSendModeChanged true"));
        device.pushSettingInfo = null;
        dra.getPushSendMode(device);
        await(() -> device.pushSettingInfo != null);
        assertEquals(7200, device.pushSettingInfo.scheduleTo);
        assertEquals(PushSettingInfo.EVENT_CONF_MOTION, device.pushSettingInfo.eventConfigs[2]);
    }

    private DeviceInfo device(String address) {
        final DeviceInfo device = new DeviceInfo();
        device.uuid = device.name = device.userAddr = address;
        device.userPort = 9000;
        device.id = "admin";
        device.password = "1234";
        device.isDataLoaded = true;
        GlobalVariables.deviceList().add(device);
        return device;
    }

    private DeviceInfo connectLive(String address) {
        final DeviceInfo device = device(address);
        dra.connectDevice(device, true, false);
        await(() -> calls.contains("onConnected"));
        return device;
    }

    /** Connects search and play, then loads the 3rd of last month as the screens do. */
    private DeviceInfo connectPlayback(String address) {
        final DeviceInfo device = device(address);
        dra.connectDevice(device, false, true);
        await(() -> calls.contains("onConnected"));
        dra.loadSearchData(device);
        await(() -> calls.contains("onSearchDiEnd"));
        dra.loadSearchDate(device, year, month, 3, 0);
        await(() -> calls.contains("onSearchReiEnd"));
        return device;
    }

    /** Runs the main looper, its clock moving on, until the native callbacks have done their work. */
    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(20_000_000L);
        }
        assertTrue(done.getAsBoolean());
    }
}
