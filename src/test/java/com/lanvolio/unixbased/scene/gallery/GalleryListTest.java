/*
 * Drives the gallery screen through the Gallery helper, which builds day folders under images/,
 * opens the screen and reads back what the grid shows. Each test first creates files with capture
 * or record. It then opens the screen either by answering the folder picker or with a grant
 * already given, and waits with loaded or until. Finally it checks the grid, the thumbnail table
 * in Database and the values kept in Preference. Database must be prepared before a thumbnail is
 * stored by hand, and the helper at the bottom opens the screen before it answers the picker.
 */
package com.lanvolio.unixbased.scene.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.view.View;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Home menu "Gallery": the grid of snapshots and recordings, its columns, sharing and deleting. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Gallery.ShadowProcessMemory.class)
public class GalleryListTest {
    @Test
    public void menu4AsksForTheFolderThenShowsDatesNewestFirstWithThumbnails() throws Exception {
        Gallery g = new Gallery();
        g.capture("2024-03-01 09:00:00", Color.RED);
        g.capture("2024-03-02 08:00:00", Color.RED);
        Database.prepare(g.host.app);   // the player stored this one's thumbnail when it took it
        // The stored thumbnail is blue while the picture itself is red, so the blue seen at
        // position 2 below shows that a stored thumbnail is used instead of one made from the
        // file.
        Database.addThumbnail("images/2024-03-02/[Shop] ch1_20240302080000.jpg", Gallery.frame(Color.BLUE));
        // A 65,000 ms clip: 65 s is one minute and five seconds, which is why its play time is
        // expected as 00:01:05.
        g.record("2024-03-02 10:00:00", 65_000, Color.GREEN);
        // Files come by time: this one was saved last. Other files and folders are not shown.
        File early = g.capture("2024-03-02 07:00:00", Color.RED);
        // Dating this file 60 s after its folder makes it the newest by modification time, so it
        // leads its day although its name says 07:00.
        assertTrue(early.setLastModified(new File(g.root, "images/2024-03-02").lastModified() + 60_000));
        // A non-picture file, a day folder with nothing in it and a picture lying directly in
        // images/ all stay out of the list.
        new File(g.root, "images/2024-03-02/notes.txt").createNewFile();
        new File(g.root, "images/2024-03-05").mkdirs();   // nothing in it
        new File(g.root, "images/loose.jpg").createNewFile();

        pickFolder(g, Activity.RESULT_OK);
        g.loaded();
        // Headings come newest day first, and under each heading the files come newest first:
        // early, then the clip, then the 08:00 picture.
        assertEquals(Arrays.asList("2024-03-02", early.getName(), "[Shop] ch1_20240302100000.avi", "[Shop] ch1_20240302080000.jpg",
                "2024-03-01", "[Shop] ch1_20240301090000.jpg"), g.shown());
        // The colours follow that order, and only the 08:00 picture is blue, because its thumbnail
        // came from the table.
        assertEquals(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE, Color.RED), Arrays.asList(g.color(0), g.color(1), g.color(2), g.color(3)));
        assertEquals("00:01:05", g.thumbs().get(1).playtime);
        // Only clips carry a play time; a picture's is null.
        assertNull(g.thumbs().get(3).playtime);
        // thumbnails made on the fly are kept for the next time
        assertEquals(4, Database.getThumbnailCount());
        // Four thumbnail rows means the one stored by hand plus three made while loading; the
        // chosen folder itself is saved as workingDirectory in the form of its file URI.
        assertEquals(Uri.fromFile(g.root).toString(), Preference.getPreference(g.host.app).getString("workingDirectory", null));
    }

    @Test
    public void pickingTheStorageRootShowsThePicturesInTheAppsFolderThere() throws Exception {
        Gallery g = new Gallery();
        g.capture("2024-03-01 09:00:00", Color.RED);
        // The storage root is picked instead of the app's own folder, yet the pictures shown are
        // those in the app's folder there.
        g.open().pickFolder(g.main, Activity.RESULT_OK, Gallery.StorageDocuments.ROOT);
        g.loaded();
        assertEquals(Arrays.asList("2024-03-01", "[Shop] ch1_20240301090000.jpg"), g.shown());
        assertEquals(Color.RED, g.color(0));
        // The saved value is a tree document URI for "primary:" followed by the folder's name, not
        // the root that was picked.
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(Gallery.StorageDocuments.ROOT, "primary:" + g.root.getName()).toString(),
                Preference.getPreference(g.host.app).getString("workingDirectory", null));
    }

    @Test
    public void pinchChangesTheColumnCountAndItIsKept() throws Exception {
        Gallery g = new Gallery().granted();
        g.capture("2024-03-02 08:00:00", Color.RED);
        g.capture("2024-03-02 09:00:00", Color.RED);
        g.open().loaded();
        // With no column count saved the grid starts at three columns, so each thumbnail is a
        // third of the grid's width.
        assertEquals(g.grid.getWidth() / 3f, g.thumbs().get(0).destWidth, 0.01f);

        g.pinch(200, 600);   // fingers apart: larger thumbnails, fewer columns
        // From three columns, one outward pinch leaves two, and the count is already in the
        // preferences right after the gesture.
        assertEquals(2, Preference.getPreference(g.host.app).getInt("galleryColumnCount", 0));
        assertEquals(g.grid.getWidth() / 2f, g.thumbs().get(0).destWidth, 0.01f);

        Gallery next = new Gallery().open().loaded();   // the app started again
        assertEquals(next.grid.getWidth() / 2f, next.thumbs().get(1).destWidth, 0.01f);
        // Two thumbnails sharing one y means they sit side by side on one row.
        assertEquals(next.thumbs().get(0).destY, next.thumbs().get(1).destY, 0.01f);

        // Five inward pinches from two would reach seven; the count stops at six.
        for (int i = 0; i < 5; i++) next.pinch(900, 200);   // no more than six columns
        assertEquals(6, Preference.getPreference(next.host.app).getInt("galleryColumnCount", 0));
        // Six outward pinches from six would reach zero; at one column a thumbnail spans the whole
        // grid width.
        for (int i = 0; i < 6; i++) next.pinch(200, 900);   // no fewer than one
        assertEquals(next.grid.getWidth(), next.thumbs().get(0).destWidth, 0.01f);
    }

    @Test
    public void selectedItemsAreSharedThroughTheFileProvider() throws Exception {
        Gallery g = new Gallery().granted();
        File older = g.capture("2024-03-01 09:00:00", Color.RED);
        File newer = g.capture("2024-03-02 09:00:00", Color.RED);
        g.open().loaded();

        // The edit button enters selection mode, where sharing with nothing ticked only shows a
        // toast.
        g.main.findViewById(R.id.edit_btn).performClick();
        g.main.findViewById(R.id.share_btn).performClick();
        assertEquals("Nothing selected.", ShadowToast.getTextOfLatestToast());
        // Position 0 is the newer file and 1 the older one, matching the order of the stream list
        // checked below.
        g.touch(0, 0);
        g.touch(1, 0);
        g.main.findViewById(R.id.share_btn).performClick();
        Intent several = g.shared();
        // Two items go out as one ACTION_SEND_MULTIPLE, whose stream list keeps the grid's order.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals(Arrays.asList(g.provided(newer), g.provided(older)), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        g.touch(0, 0);   // unchecked again
        g.main.findViewById(R.id.share_btn).performClick();
        // With one item left the intent becomes a plain ACTION_SEND that carries that item's MIME
        // type.
        Intent one = g.shared();
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals("image/jpeg", one.getType());
        assertEquals(g.provided(older), one.getParcelableExtra(Intent.EXTRA_STREAM));
        // Opening the provided URI through the content resolver must reach the very file, so the
        // reported size equals the file's length.
        try (ParcelFileDescriptor read = g.host.app.getContentResolver().openFileDescriptor(g.provided(older), "r")) {
            assertEquals(older.length(), read.getStatSize());
        }
    }

    @Test
    public void selectedItemsAreDeletedWithTheirThumbnails() throws Exception {
        Gallery g = new Gallery().granted();
        File kept = g.capture("2024-03-01 09:00:00", Color.RED);
        File first = g.capture("2024-03-01 10:00:00", Color.RED);
        File second = g.record("2024-03-02 10:00:00", 5_000, Color.GREEN);
        g.open().loaded();
        // Loading made one thumbnail row per file, three in all.
        assertEquals(3, Database.getThumbnailCount());

        g.touch(1, 600);   // a long press starts the choice with this item
        g.touch(0, 0);
        // Deleting asks first; confirm answers the dialog, and loaded waits for the list to be
        // rebuilt.
        g.main.findViewById(R.id.delete_btn).performClick();
        Gallery.confirm();
        g.loaded();
        // Only the kept picture and its day remain; the other day's heading goes along with its
        // last file.
        assertEquals(Arrays.asList("2024-03-01", kept.getName()), g.shown());
        assertFalse(first.exists() || second.exists());
        // The thumbnail rows of the deleted files are removed too, leaving only the row keyed by
        // the kept file's path under images/.
        assertEquals(Arrays.asList("images/2024-03-01/" + kept.getName()), Database.getThumbnailList());
        // The edit button shows again after the delete.
        assertEquals(View.VISIBLE, g.main.findViewById(R.id.edit_btn).getVisibility());
    }

    @Test
    public void withoutAFolderOrFilesTheGallerySaysItIsEmpty() throws Exception {
        Gallery g = new Gallery();
        // Cancelling the folder picker leaves no folder, which gives a toast and the empty
        // message.
        pickFolder(g, Activity.RESULT_CANCELED);
        assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
        assertEquals("No pictures or videos yet.", g.message());

        Gallery granted = new Gallery().granted().open();   // a folder with no images in it
        // until repeats the check until the message appears, instead of assuming the load is done
        // when open returns.
        Gallery.until(() -> granted.message().equals("No pictures or videos yet."));
        assertEquals(0, granted.grid.getThumbnailCount());
    }

    @Test
    public void thumbnailsOfFilesRemovedElsewhereAreDroppedOnLoad() throws Exception {
        Gallery g = new Gallery().granted();
        File kept = g.capture("2024-03-02 08:00:00", Color.RED);
        File gone = g.capture("2024-03-01 08:00:00", Color.RED);
        g.open().loaded();
        assertEquals(2, Database.getThumbnailCount());
        assertTrue(gone.delete());   // by a file manager, while the app was away

        // A fresh Gallery loads the same folder again, and the row for the file that is no longer
        // there must go.
        Gallery next = new Gallery().open().loaded();
        // The row is not gone when loaded returns, so the count is polled until it drops to 1.
        Gallery.until(() -> Database.getThumbnailCount() == 1);
        assertEquals(Arrays.asList("images/2024-03-02/" + kept.getName()), Database.getThumbnailList());
    }

    /** Opens the gallery without a folder grant, agrees to choose one and answers the system's folder picker. */
    private static void pickFolder(Gallery g, int result) {
        // open comes first so that g.main exists when the picker's answer is handed to it.
        g.open();
        g.pickFolder(g.main, result);
    }
}
