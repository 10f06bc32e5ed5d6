/*
 * Checks that snapshots and recordings taken in the player end up as files in today's folder under
 * images/ of the gallery root. The files are named by device address, then the channel or REC,
 * then a time stamp. Each test sets up a Gallery for the folder and connects to a device with the
 * PlayerSteps helpers. It then waits with await for the player's toast before reading the folder.
 * Free space is set through the StatFs shadow. keepNames clears the MIME mappings, and the @After
 * method turns them back on once each test ends.
 */
package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.scene.gallery.Gallery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Snapshots and recordings from the player, saved into the gallery's folder. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = Gallery.ShadowProcessMemory.class)
public class CaptureTest {
    @Test
    public void liveSnapshotSavesAJpegOfEachShownChannelWithThumbnailAndMediaScan() {
        Gallery g = new Gallery();
        Host host = g.host;
        storeDevice(host, "cap1.test");
        Activity main = openDevice(host, 0);
        // Waits for a four-channel layout, so that one snapshot gives four files.
        await(() -> renderView(host).getVisibleChannels() != null && renderView(host).getVisibleChannels().length == 4);

        // File names carry whole seconds, so the start is cut to the second: 09:00:00.750 becomes
        // 09:00:00.000, and a name stamped 090000 still counts as taken at or after it.
        long from = System.currentTimeMillis() / 1000 * 1000;
        control(host, PlayStream.MENU_ID_CAPTURE).performClick();
        keepNames();
        // This first snapshot has no folder yet, so it raises the folder picker and saves only
        // once the picker is answered.
        g.pickFolder(main, Activity.RESULT_OK);   // the first time: the folder grant
        await(() -> "Image saved.".equals(ShadowToast.getTextOfLatestToast()));
        File day = today(g.root);
        assertEquals(4, names(day).size());

        int[] palette = { 0xFFC0392B, 0xFF27AE60, 0xFF2980B9, 0xFFF39C12 };   // the stand-in's colour per channel
        // Sorted names put ch1 to ch4 in order, since they first differ at the channel digit.
        for (int ch = 1; ch <= 4; ch++) {
            String name = names(day).get(ch - 1);
            assertTrue(name, name.matches("\\[cap1\\.test\\] ch" + ch + "_\\d{14}\\.jpg"));
            assertTaken(name, from);
            Bitmap jpeg = BitmapFactory.decodeFile(new File(day, name).getPath());
            // The colours are compared as numbers within 0x0A0A0A, leaving room for the colour
            // loss of JPEG.
            assertEquals(palette[ch - 1], jpeg.getPixel(5, 5), 0x0A0A0A);
            // Each file gets its own thumbnail row, keyed by its path under images/.
            assertNotNull(Database.getThumbnail("images/" + day.getName() + "/" + name));
        }
        List<Uri> scanned = new ArrayList<>();
        // Each saved file is announced to the media scanner by a broadcast carrying its file URI,
        // so there are four broadcasts, one per file.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) scanned.add(intent.getData());
        assertEquals(4, scanned.size());
        for (String name : names(day)) assertTrue(scanned.contains(Uri.fromFile(new File(day, name))));
    }

    @Test
    public void liveRecordingWith300MiBFreeIsCopiedFromTheCacheToTheDaysFolder() throws Exception {
        // 300 << 20 is 314,572,800 bytes, just enough free space for the recording to start.
        Gallery g = live("cap2.test", 300L << 20);
        Host host = g.host;

        View record = control(host, PlayStream.MENU_ID_RECORD);
        record.performClick();
        assertTrue(record.isSelected());
        File[] temp = host.app.getExternalCacheDir().listFiles();   // externalCacheDir/<ms>/, where the DVR library writes
        assertEquals(1, temp.length);
        // The temporary folder is named by a 13-digit millisecond count.
        assertTrue(temp[0].getName().matches("\\d{13}"));
        stop(record, host);

        File day = today(g.root);
        List<String> names = names(day);
        assertEquals(1, names.size());
        assertTrue(names.get(0), names.get(0).matches("\\[cap2\\.test\\] REC_\\d{8}_\\d{6}\\.avi"));
        byte[] clip = Files.readAllBytes(new File(day, names.get(0)).toPath());
        assertEquals("RIFF", new String(clip, 0, 4, "US-ASCII"));
        // Bytes 4 to 7 hold the RIFF size in little endian, which equals the file length less the
        // 8 header bytes; for example, a 46,688-byte file must hold 46,680.
        assertEquals(clip.length - 8, ByteBuffer.wrap(clip, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());   // closed
        // After the copy the cache file is gone, and the button is off again.
        assertFalse(temp[0].exists());
        assertFalse(record.isSelected());
    }

    @Test
    public void recordingWithLessThan300MiBFreeSaysSoAndRecordsNothing() {
        // This is one 4096-byte block short of 300 MiB: freeSpace registers 76,799 free blocks
        // instead of 76,800, so recording is refused.
        Gallery g = live("cap3.test", (300L << 20) - 4096);
        Host host = g.host;

        View record = control(host, PlayStream.MENU_ID_RECORD);
        record.performClick();
        // Half a second of idle time lets the warning dialog come up.
        idle(500);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Not enough storage space.", ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertFalse(record.isSelected());
        // Nothing was written to the cache, and no file reached today's folder.
        assertEquals(0, host.app.getExternalCacheDir().list().length);
        assertEquals(0, names(today(g.root)).size());
    }

    @Test
    public void playbackSnapshotAndRecordingLandInTheDaysFolder() throws Exception {
        Gallery g = new Gallery().granted();
        Host host = g.host;
        // 1 GiB is 262,144 blocks, well over the 300 MiB that recording needs.
        freeSpace(1L << 30);
        pickDay(openPlayback(host, "cap4.test"), 1, 3, 9, 15);
        // Play time counts seconds of the day: 9*3600 + 15*60 = 33,300, so frames from after 09:15
        // have arrived.
        await(() -> playTime(host) > 9 * 3600 + 15 * 60);
        keepNames();

        overlay(host, PlayStream.MENU_ID_CAPTURE).performClick();
        // The number of channels shown right after the tap is the number of snapshot files to
        // expect.
        int shown = renderView(host).getVisibleChannels().length;
        File day = today(g.root);
        await(() -> "Image saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(shown, names(day).size());
        // Before the recording exists, get(0) is the ch1 picture.
        assertTrue(names(day).get(0), names(day).get(0).matches("\\[cap4\\.test\\] ch1_\\d{14}\\.jpg"));

        overlay(host, PlayStream.MENU_ID_RECORD).performClick();
        stop(overlay(host, PlayStream.MENU_ID_RECORD), host);
        Calendar played = monthsAgo(1);
        // The clip name takes the played time, not the clock: the year and month of one month
        // back, then day 03 and 09:15.
        String clip = String.format(Locale.US, "[cap4.test] REC_%1$tY%1$tm03_0915", played);
        assertEquals(shown + 1, names(day).size());
        // The clip sorts first because the capital R of REC comes before the lowercase c of ch in
        // character order.
        assertTrue(names(day).get(0), names(day).get(0).startsWith(clip));   // recorded from the played time
    }

    /** The folder granted earlier, that much free space, and live view of a stored device with its frames coming. */
    private static Gallery live(String address, long free) {
        // The grant is given up front, so captures here never raise the folder picker.
        Gallery g = new Gallery().granted();
        freeSpace(free);
        storeDevice(g.host, address);
        openDevice(g.host, 0);
        // Returns once the player has laid out its first set of channels.
        await(() -> renderView(g.host).getVisibleChannels() != null);
        keepNames();
        return g;
    }

    /** Lets the recording that the button started run for three of the stand-in's frames, then stops it there until saved. */
    private static void stop(View record, Host host) {
        // The single folder in the cache and the single file inside it are the recording being
        // written.
        File recording = host.app.getExternalCacheDir().listFiles()[0].listFiles()[0];
        // Three frames of 8 + 96*54*3 = 15,560 bytes each make 46,680 bytes.
        await(() -> recording.length() > 3 * (8 + 96 * 54 * 3));
        idle(50);   // the DVR's "recording" answer handled before its "stopped" one comes
        // The second tap stops the recording, and the await then covers the copy to the day's
        // folder.
        record.performClick();
        await(() -> "Recording saved.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Free space on the external storage, as the system's file-system stats report it. */
    private static void freeSpace(long bytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With 4096-byte blocks, 300 MiB gives 76,800 blocks.
        int blocks = (int) (bytes / 4096);
        // Total blocks are twice the free count, and free and available blocks are both the given
        // count.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks * 2, blocks, blocks);
    }

    /** The player's control button of that function (live view's strip). */
    private static View control(Host host, int id) {
        // Control buttons are found by their function id, which is set as the view's tag.
        return host.top().findViewById(R.id.control_button_layer).findViewWithTag(id);
    }

    /** In playback: the "more" button, then the button of that function it raises. */
    private static View overlay(Host host, int id) {
        // In playback the functions sit behind the more button, so it is pressed on every call.
        press(host, R.id.more_btn);
        return host.top().findViewById(R.id.overlay_button).findViewWithTag(id);
    }

    /** The granted folder stands for a SAF tree, whose provider keeps the name the app gives a new file. */
    private static void keepNames() {
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
    }

    @After
    public void mimeMapBack() {
        // Resets the flag that keepNames set on the shared MimeTypeMap shadow, so the next test
        // sees the usual mappings.
        ReflectionHelpers.setField(shadowOf(MimeTypeMap.getSingleton()), "hasClearedMappings", false);
    }

    private static File today(File root) {
        // The run's local date, in yyyy-MM-dd form, names the folder the player writes into.
        return new File(root, "images/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    /** The name's time stamp (yyyyMMddHHmmss, local time) lies between from and now. */
    private static void assertTaken(String name, long from) {
        try {
            // The greedy regex picks the last underscore followed by 14 digits; a name without one
            // stays unchanged, fails to parse and becomes an AssertionError.
            String digits = name.replaceAll(".*_(\\d{14}).*", "$1");
            long at = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(digits).getTime();
            assertTrue(name, from <= at && at <= System.currentTimeMillis());
        } catch (java.text.ParseException e) {
            throw new AssertionError(name, e);
        }
    }

    private static List<String> names(File folder) {
        String[] list = folder.list();
        // A folder that does not exist counts as empty, since list() gives null for it.
        if (list == null) return new ArrayList<>();
        // Sorting gives the tests a fixed order to index files by.
        Arrays.sort(list);
        return Arrays.asList(list);
    }
}
