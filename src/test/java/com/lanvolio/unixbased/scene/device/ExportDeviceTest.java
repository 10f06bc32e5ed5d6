/*
 * Runs an export of two checked devices from start to finish: export mode from the menu, a file
 * name, the folder grant through the system picker, and the share intent that follows.
 * Robolectric's storage manager is given a primary emulated volume. Its MIME map is emptied while
 * the picker's result is handled, so the file keeps the name the app gives it. The test reads the
 * written file back through ShareDataUtils to check which devices it holds.
 */
package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.press;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMimeTypeMap;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Checked devices exported to a named .pion file in the granted folder, then shared. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ExportDeviceTest {
    @Test
    public void checkedDevicesAreExportedToTheNamedFileAndShared() throws Exception {
        Screens s = new Screens().stored("Shop,192.168.0.10,9000", "Home,home.test,9001", "Barn,barn.test,9002").open(0);
        StorageManager storage = s.host.app.getSystemService(StorageManager.class);
        // The volume list is rebuilt with one primary, emulated, mounted volume at the external
        // storage directory, where the picked folder is created below.
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                "Phone", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        s.menu(R.id.menu_export);
        assertEquals(View.VISIBLE, s.main.findViewById(R.id.filename_input).getVisibility());
        // In export mode a tap checks a row; rows 0 and 2 are Shop and Barn.
        s.tap(s.row(0).findViewById(R.id.slide_cover_layer));
        s.tap(s.row(2).findViewById(R.id.slide_cover_layer));
        ((EditText) s.main.findViewById(R.id.filename_input)).setText("cams");
        s.main.findViewById(R.id.export_btn).performClick();

        // The folder grant: the app explains, then the system's folder picker answers with a folder
        press(AlertDialog.BUTTON_POSITIVE);
        Screens.idle();
        Intent picker = shadowOf(s.host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        File folder = new File(Environment.getExternalStorageDirectory(), "unixbased");
        folder.mkdirs();
        // The folder stands for the granted tree: the storage provider keeps the name the app gives a
        // new file, where Robolectric's MIME map would add ".bin" to an octet-stream file in a plain folder.
        ShadowMimeTypeMap mime = shadowOf(MimeTypeMap.getSingleton());
        mime.clearMappings();
        try {
            // The picker's reply is fed to the main activity with a file uri of the folder as the
            // granted tree.
            shadowOf(s.main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
            Screens.idle();
        } finally {
            // Clearing the shadow's hasClearedMappings field in finally undoes clearMappings even
            // if handling the result throws, so the emptied map does not outlast this step.
            ReflectionHelpers.setField(mime, "hasClearedMappings", false);
        }

        Intent chooser = shadowOf(s.host.app).getNextStartedActivity();
        // The started activity is a chooser that carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared uri goes through the app's provider authority, naming the picked folder and
        // the typed name with .pion added.
        assertEquals("content://com.lanvolio.unixbased.provider/external/unixbased/cams.pion", stream.toString());
        List<String> names = new ArrayList<>();
        // The file is parsed back into devices; only the checked Shop and Barn are there, in list
        // order.
        for (DeviceInfo device : ShareDataUtils.parseJsonString(new String(Files.readAllBytes(new File(folder, "cams.pion").toPath()))))
            names.add(device.name);
        assertEquals(Arrays.asList("Shop", "Barn"), names);
    }
}
