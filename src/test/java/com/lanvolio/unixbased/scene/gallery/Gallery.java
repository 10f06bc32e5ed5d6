package com.lanvolio.unixbased.scene.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.scene.player.PlayerSteps;
import com.lanvolio.unixbased.view.GalleryTableView;
import com.lanvolio.unixbased.view.data.SectionData;
import com.lanvolio.unixbased.view.data.ThumbData;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The gallery's folder filled as the player fills it, and the user's way from the app's start to the grid. */
public class Gallery {
    /** Robolectric has no per-process memory info, which the app's image decoding reads (HeapUsage). */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // One zeroed entry per call, which is enough for the single pid the app asks about.
            return new Debug.MemoryInfo[] { new Debug.MemoryInfo() };
        }
    }

    /**
     * The system's documents provider of the primary storage volume, over external storage: what the tree URIs
     * of the system's folder picker reach (document ids "primary:" and "primary:<path>"). A plain provider, as
     * Robolectric's resolver asks in the form DocumentsProvider refuses.
     */
    public static class StorageDocuments extends ContentProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        /** The picker's answer when the user picks the storage root. */
        public static final Uri ROOT = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:");
        private static final String[] COLUMNS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_SIZE, Document.COLUMN_FLAGS };

        /** A document's row, or its children's rows for a .../children URI; null when it does not exist. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = DocumentsContract.getDocumentId(uri);
            File file = file(id);
            // A missing document gives null rather than an empty cursor.
            if (!file.exists()) return null;
            // A null projection means every column this provider knows.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            if (!uri.getPath().endsWith("/children")) add(cursor, id);
            else for (String name : file.list()) add(cursor, (id.endsWith(":") ? id : id + "/") + name);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // parseMode turns the resolver's "r", "w" or "rw" into the descriptor's open flags.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return type(file(DocumentsContract.getDocumentId(uri)));
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Writes through the resolver change nothing: insert gives null, delete and update give 0.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        private static File file(String documentId) {
            // The text after the first colon is the path under external storage. "primary:" gives
            // an empty path, which is the storage root itself.
            return new File(Environment.getExternalStorageDirectory(), documentId.substring(documentId.indexOf(':') + 1));
        }

        private static String type(File file) {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            // Directories are checked first. A file with an unknown extension gets the generic
            // binary type.
            return file.isDirectory() ? Document.MIME_TYPE_DIR : type != null ? type : "application/octet-stream";
        }

        private static void add(MatrixCursor cursor, String documentId) {
            File file = file(documentId);
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, type(file))
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                    .add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE
                            | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE));
        }
    }

    public final Host host = new Host();
    /** The folder the user grants, the app's own in external storage, as FileProvider's paths expect. */
    public final File root = new File(Environment.getExternalStorageDirectory(), host.app.getString(R.string.folder_name));
    Main main;
    GalleryTableView grid;

    public Gallery() {
        root.mkdirs();
        // Registered before any screen opens, since the grant's tree URIs are resolved through it.
        Robolectric.setupContentProvider(StorageDocuments.class, StorageDocuments.AUTHORITY);
        // a new process reads FileProvider's roots afresh (each test has its own external storage)
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** The grant as FileHandler.parseResult keeps it, from an earlier visit. */
    public Gallery granted() {
        // commit writes synchronously, so the value is stored before the app reads it.
        Preference.getPreference(host.app).edit().putString("workingDirectory", Uri.fromFile(root).toString()).commit();
        return this;
    }

    /**
     * A snapshot as PlayStream saves it: JPEG in images/<date>/, named after device, channel and time. Written
     * here, as FileHandler's octet-stream createFile on a file: folder at API 35 names it "….jpg.bin" (a
     * device's SAF folder keeps the name; file: folders are only used below Android Q).
     */
    File capture(String time, int color) throws Exception {
        File file = file(time, ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame(color).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return stamp(file, time);
    }

    /** A recording as PlayStream copies it there; the media framework reports its length and frame. */
    File record(String time, long millis, int color) throws Exception {
        File file = file(time, ".avi");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only a header is written. The length and the frame come from the shadow retriever,
            // keyed by this exact file: URI string.
            out.write("RIFF\0\0\0\0AVI LIST".getBytes());
        }
        String uri = Uri.fromFile(file).toString();
        ShadowMediaMetadataRetriever.addMetadata(uri, 9 /* METADATA_KEY_DURATION */, String.valueOf(millis));
        // The frame is registered at 1,000,000 µs, that is 1 s into the recording.
        ShadowMediaMetadataRetriever.addFrame(uri, 1_000_000, frame(color));
        return stamp(file, time);
    }

    private File file(String time, String extension) {
        // "2024-03-01 10:20:00" gives images/2024-03-01/[Shop] ch1_20240301102000.jpg. The time
        // must start with yyyy-MM-dd.
        File file = new File(root, "images/" + time.substring(0, 10) + "/[Shop] ch1_" + time.replaceAll("\\D", "") + extension);
        file.getParentFile().mkdirs();
        return file;
    }

    private static File stamp(File file, String time) throws Exception {
        // The file time follows the name's time in the default time zone. setLastModified returns
        // false on failure, hence the assert.
        assertTrue(file.setLastModified(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime()));
        return file;
    }

    static Bitmap frame(int color) {
        Bitmap bitmap = Bitmap.createBitmap(480, 270, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Launches the app and taps the home menu's "Gallery" row. */
    Gallery open() {
        ListView menu = host.launch().findViewById(R.id.listview);
        // Row 2 of the home menu is the gallery.
        menu.performItemClick(menu.getChildAt(2), 2, menu.getItemIdAtPosition(2));
        main = (Main) host.settle(null);
        grid = main.findViewById(R.id.gallery_view);
        return this;
    }

    /** Lets the app's threads run until the grid has loaded and shown its thumbnails. */
    Gallery loaded() {
        // The message goes away once the folder has been read.
        until(() -> main.findViewById(R.id.message_text).getVisibility() == View.GONE);
        // A thumbnail that failed to decode counts as done, so a broken file cannot stall the
        // wait.
        until(() -> thumbs().stream().allMatch(t -> t.isLoaded() || t.isBroken));
        return this;
    }

    /** Runs the main looper while the app's worker threads go on, until done (at most 30 s). */
    static void until(BooleanSupplier done) {
        // The deadline is wall-clock time, because the workers are real threads. The 5 ms sleep
        // gives them time between looper steps.
        for (long end = System.currentTimeMillis() + 30_000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try { Thread.sleep(5); } catch (InterruptedException ignored) { }
        }
        // When the deadline passes first, the test fails here.
        assertTrue(done.getAsBoolean());
    }

    /** The text shown over the grid. */
    String message() {
        return ((TextView) main.findViewById(R.id.message_text)).getText().toString();
    }

    List<ThumbData> thumbs() {
        return ReflectionHelpers.getField(grid, "thumbnailList");
    }

    /** Each section's name followed by its items' file names. */
    List<String> shown() {
        List<String> names = new ArrayList<>();
        for (SectionData section : ReflectionHelpers.<List<SectionData>>getField(grid, "sectionList")) {
            names.add(section.name);
            // Only the file name is kept, the part after the last '/'.
            for (ThumbData data : section.datas) names.add(data.path.substring(data.path.lastIndexOf('/') + 1));
        }
        return names;
    }

    /** Agrees to the screen's folder rationale and answers the system's folder picker with the root folder (or a cancel). */
    public void pickFolder(Activity screen, int result) {
        pickFolder(screen, result, Uri.fromFile(root));
    }

    /** As {@link #pickFolder(Activity, int)}, the picker answering with the given folder. */
    void pickFolder(Activity screen, int result, Uri folder) {
        // A primary volume is registered so the picker's tree URI maps to a mounted volume.
        shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", Environment.getExternalStorageDirectory(), "Internal", UserHandle.of(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).setIsEmulated(true).build());
        // The rationale dialog must be accepted before the picker is started.
        confirm();
        Intent picker = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A cancel comes back with no data intent.
        shadowOf(screen).receiveResult(picker, result, result == Activity.RESULT_OK ? new Intent().setData(folder) : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the dialog on screen with its positive button. */
    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The item's thumbnail colour, as {@link #color(Bitmap)}. */
    int color(int i) {
        return color(thumbs().get(i).thumbnail);
    }

    /** A picture's colour with each channel rounded to off or full, as JPEG changes it a little. */
    static int color(Bitmap bitmap) {
        // The pixel at (5, 5) is sampled. Each of R, G and B becomes 0 or 0xFF, and alpha is
        // always full, so 0xFFF30A02 gives 0xFFFF0000.
        int p = bitmap.getPixel(5, 5), c = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) if ((p >> shift & 0xFF) > 127) c |= 0xFF << shift;
        return c;
    }

    /** What the app handed to the share chooser; Main comes back once it closes. */
    Intent shared() {
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Main comes back to the top before the chooser's inner intent is read.
        host.returnToTop();
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** A file's address as the app's FileProvider gives it to other apps. */
    Uri provided(File file) {
        // The authority must match the provider the app declares, its package name plus
        // ".provider".
        return FileProvider.getUriForFile(host.app, host.app.getPackageName() + ".provider", file);
    }

    /** Two fingers on the grid, moved from one gap to another and lifted. */
    void pinch(float from, float to) {
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, from));
        // The second finger's pointer index 1 goes in the action's index bits.
        grid.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, from));
        // i runs from 0 to 20 inclusive, so the first move is at exactly from and the last at
        // exactly to.
        for (int i = 0; i <= 20; i++) grid.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 2, from + (to - from) * i / 20));
        grid.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, to));
        grid.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_UP, 1, to));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** One or two fingers across the grid's middle, gap px apart. */
    private MotionEvent fingers(long t, int action, int count, float gap) {
        // Both fingers sit on the grid's vertical midline, centred horizontally and gap px apart.
        return PlayerSteps.fingers(t, action, count, grid.getWidth() / 2f - gap / 2, grid.getHeight() / 2f, gap, 0);
    }

    /** A finger's tap (or press held for the given time) on item i of the grid. */
    void touch(int i, long holdMillis) {
        ThumbData data = thumbs().get(i);
        // The middle of the item's drawn rectangle, in grid coordinates.
        float x = data.x + data.width / 2, y = data.y + data.height / 2;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper advances while the finger is down, so a hold long enough fires the long-press
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
    }
}
