package com.lanvolio.unixbased.scene.player;

import static com.lanvolio.unixbased.scene.player.PlayerSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.scene.gallery.Gallery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Snapshots and recordings from the player (J29, J30, J43), saved into the gallery's folder. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w640dp-h360dp-land", shadows = Gallery.ShadowProcessMemory.class)
public class CaptureTest {
    @Test
    public void liveSnapshotSavesAJpegOfEachShownChannelWithThumbnailAndMediaScan() {
        Gallery g = new Gallery();
        Host host = g.host;
        storeDevice(host, "cap1.test");
        Activity main = openDevice(host, 0);
        await(() -> renderView(host).getVisibleChannels() != null && renderView(host).getVisibleChannels().length == 4);

        long from = System.currentTimeMillis() / 1000 * 1000;
        control(host, PlayStream.MENU_ID_CAPTURE).performClick();
        keepNames();
        g.pickFolder(main, Activity.RESULT_OK);   // the first time: the folder grant
        File day = today(g.root);
        await(() -> names(day).size() == 4);

        int[] palette = { 0xFFC0392B, 0xFF27AE60, 0xFF2980B9, 0xFFF39C12 };   // the stand-in's colour per channel
        for (int ch = 1; ch <= 4; ch++) {
            String name = names(day).get(ch - 1);
            assertTrue(name, name.matches("\\[cap1\\.test\\] ch" + ch + "_\\d{14}\\.jpg"));
            assertTaken(name, from);
            Bitmap jpeg = BitmapFactory.decodeFile(new File(day, name).getPath());
            assertEquals(palette[ch - 1], jpeg.getPixel(5, 5), 0x0A0A0A);
            assertNotNull(Database.getThumbnail("images/" + day.getName() + "/" + name));
        }
        await(() -> scanned(host).size() == 4);
        for (String name : names(day)) assertTrue(scanned(host).contains(Uri.fromFile(new File(day, name))));
        assertEquals("Image saved.", ShadowToast.getTextOfLatestToast());
    }

    /** The files the app asked the media scanner to add. */
    private static List<Uri> scanned(Host host) {
        List<Uri> files = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents())
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) files.add(intent.getData());
        return files;
    }

    /** The player's control button of that function (live view's strip). */
    private static View control(Host host, int id) {
        ViewGroup strip = host.top().findViewById(R.id.control_button_layer);
        for (int i = 0; i < strip.getChildCount(); i++)
            if (Integer.valueOf(id).equals(strip.getChildAt(i).getTag())) return strip.getChildAt(i);
        throw new AssertionError("no control " + id);
    }

    /** The granted folder stands for a SAF tree, whose provider keeps the name the app gives a new file. */
    private static void keepNames() {
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
    }

    @After
    public void mimeMapBack() {
        ReflectionHelpers.setField(shadowOf(MimeTypeMap.getSingleton()), "hasClearedMappings", false);
    }

    private static File today(File root) {
        return new File(root, "images/" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    /** The name's time stamp (yyyyMMddHHmmss, local time) lies between from and now. */
    private static void assertTaken(String name, long from) {
        try {
            String digits = name.replaceAll(".*_(\\d{14}).*", "$1");
            long at = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(digits).getTime();
            assertTrue(name, from <= at && at <= System.currentTimeMillis());
        } catch (java.text.ParseException e) {
            throw new AssertionError(name, e);
        }
    }

    private static List<String> names(File folder) {
        String[] list = folder.list();
        if (list == null) return new ArrayList<>();
        Arrays.sort(list);
        return Arrays.asList(list);
    }
}
