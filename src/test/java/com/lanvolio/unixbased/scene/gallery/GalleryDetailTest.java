package com.lanvolio.unixbased.scene.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Debug;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(AppRunner.class)
@Config(shadows = GalleryDetailTest.ShadowProcessMemory.class)
public class GalleryDetailTest {
    /** Robolectric has no per-process memory info, which the app's image decoding reads (HeapUsage). */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            return new Debug.MemoryInfo[] { new Debug.MemoryInfo() };
        }
    }

    @Test
    public void opensTheSelectedCaptureAndDeletesIt() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // the granted working folder, as FileHandler stores it after the folder permission
        File root = new File(ctx.getFilesDir(), "gallery");
        assertTrue(root.mkdirs());
        Preference.getPreference(ctx).edit().putString("workingDirectory", Uri.fromFile(root).toString()).commit();
        File older = capture(root, "images/2024-03-01/[Cam] ch1_20240301100000.jpg");
        capture(root, "images/2024-03-02/[Cam] ch2_20240302100000.jpg");

        // GalleryList's flat index: the newer date folder comes first
        Intent intent = new Intent(ctx, GalleryDetail.class).putExtra("selectedIndex", 1);
        GalleryDetail detail = Robolectric.buildActivity(GalleryDetail.class, intent).setup().get();
        assertEquals(older.getName(), ((TextView) detail.findViewById(R.id.filename_text)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertEquals(16 * shown.getHeight(), 9 * shown.getWidth());

        detail.findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(older.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertEquals("[Cam] ch2_20240302100000.jpg", ((TextView) detail.findViewById(R.id.filename_text)).getText().toString());

        // deleting the last one left closes the screen
        detail.findViewById(R.id.delete_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(detail.isFinishing());
    }

    /**
     * A JPEG capture where PlayStream's capture puts it: images/<yyyy-MM-dd>/ in the working folder.
     * Written directly: on a plain-file folder FileHandler.saveBitmapToFile creates the file as
     * application/octet-stream, and RawDocumentFile then names it "….jpg.bin".
     */
    private static File capture(File root, String path) throws Exception {
        File file = new File(root, path);
        assertTrue(file.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }
}
