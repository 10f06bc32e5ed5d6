package com.lanvolio.unixbased.scene.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

/** A tapped thumbnail opens GalleryDetail: the item full screen, swiping, sharing and deleting it. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = Gallery.ShadowProcessMemory.class)
public class GalleryDetailTest {
    @Test
    public void tapShowsTheItemPlaysAVideoAndSwipesToTheNext() throws Exception {
        Gallery g = new Gallery().granted();
        File video = g.record("2024-03-02 10:00:00", 5_000, Color.GREEN);
        File image = g.capture("2024-03-02 08:00:00", Color.RED);
        g.open().loaded();

        g.touch(0, 0);
        Activity detail = g.host.settle(null);
        assertTrue(detail instanceof GalleryDetail);
        assertEquals(video.getName(), text(detail));
        VideoView player = detail.findViewById(R.id.video_player_layer);
        assertEquals(Uri.fromFile(video).toString(), shadowOf(player).getVideoURIString());
        detail.findViewById(R.id.play_btn).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());
        assertEquals(View.GONE, detail.findViewById(R.id.play_btn).getVisibility());

        swipeLeft(detail);
        assertEquals(image.getName(), text(detail));
        assertEquals(View.GONE, player.getVisibility());
        ImageView shown = detail.findViewById(R.id.image);
        assertEquals(Color.RED, Gallery.color(((BitmapDrawable) shown.getDrawable()).getBitmap()));
    }

    @Test
    public void theShownItemIsSharedOrDeletedAndTheListReloads() throws Exception {
        Gallery g = new Gallery().granted();
        File older = g.capture("2024-03-01 09:00:00", Color.RED);
        File newer = g.capture("2024-03-02 09:00:00", Color.RED);
        g.open().loaded();
        g.touch(0, 0);
        Activity detail = g.host.settle(null);

        detail.findViewById(R.id.share_btn).performClick();
        Intent sent = shadowOf(g.host.app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/jpeg", sent.getType());
        assertEquals(g.provided(newer), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        detail.findViewById(R.id.delete_btn).performClick();
        Gallery.confirm();
        assertFalse(newer.exists());
        assertEquals(older.getName(), text(detail));
        detail.findViewById(R.id.delete_btn).performClick();
        Gallery.confirm();   // the last one: the screen closes
        assertFalse(older.exists());
        assertTrue(detail.isFinishing());

        g.host.settle(null);
        shadowOf(g.main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), null);
        Gallery.until(() -> g.grid.getThumbnailCount() == 0 && "No pictures or videos yet.".equals(
                ((TextView) g.main.findViewById(R.id.message_text)).getText().toString()));
    }

    private static String text(Activity detail) {
        return ((TextView) detail.findViewById(R.id.filename_text)).getText().toString();
    }

    /** A quick finger stroke from right to left. */
    private static void swipeLeft(Activity detail) {
        long t = SystemClock.uptimeMillis();
        detail.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 900, 0));
        detail.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 600, 900, 0));
        detail.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 300, 900, 0));
    }
}
