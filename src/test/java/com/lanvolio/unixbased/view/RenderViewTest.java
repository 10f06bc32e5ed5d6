package com.lanvolio.unixbased.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.view.module.RenderModule;
import com.lanvolio.unixbased.view.module.RenderModuleClassic;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderPTZController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's channel layout: RenderView with the render modules, joined as PlayStream joins them
 * (a double tap opens the channel in the high-res module, the split view comes back as classic).
 */
@RunWith(AppRunner.class)
public class RenderViewTest {
    private final List<String> heard = new ArrayList<>();
    private RenderView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new RenderView(activity, null);
        view.setOnRenderListener(new OnRenderListener(activity) {
            @Override public void onClicked(int x, int y, int count) { heard.add("click " + count); }
            @Override public void onLongClicked(int x, int y, int count) { heard.add("long " + count); }
            @Override public void onDoubleClicked(int x, int y, int count) {
                heard.add("double " + count);
                RenderModule highRes = new RenderModuleHighRes();
                highRes.settingFromModule(view.getRenderModule());
                view.setRenderModule(highRes);
                view.setHighResChannel(count);
            }
            @Override public void onZoomInOut(int state, int count) { heard.add("zoom " + state); }
            @Override public void onPanTilt(int pan, float tilt, int count) { heard.add("pan " + pan + " ch " + count); }
            @Override public void onPtzStopped(int position) { heard.add("stop " + position); }
            @Override public void onFling(boolean consumed) { }
            @Override public void onSortChanged(byte[] ports) { }
            @Override public void onColumnCountChanged(int count) { }
            @Override public void onPageChanged(int view) { heard.add("page " + view); }
            @Override public void onLowResRequested() { }
            @Override public void onHighResRequested() { }
        });
        view.setRenderModule(classic());
        view.layout(0, 0, 1600, 900);
    }

    private static RenderModule classic() {
        RenderModule module = new RenderModuleClassic();
        module.setColumnCount(2);
        return module;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void tap(float x, float y, long idleMs) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMs));
    }

    @Test
    public void tapSelectsDoubleTapOpensAloneAndSwitchKeepsSelection() {
        view.setChannelCount(4);
        // 2x2 tiles of 800x450 fill the view; channel 3 sits bottom right.
        assertEquals(0xF, view.getLowChannelFlag());
        assertEquals(1200, view.videoBySortedIndex(3).destPosX, 0.1f);
        assertEquals(675, view.videoBySortedIndex(3).destPosY, 0.1f);
        assertTrue(heard.contains("page 15"));

        tap(1200, 675, 400);
        assertEquals(3, view.selectedChannel());
        assertTrue(heard.contains("click 3"));

        tap(400, 675, 100);
        tap(400, 675, 400);
        assertTrue(heard.contains("double 2"));
        assertTrue(view.isHighResMode());
        assertEquals(2, view.selectedChannel());
        assertEquals(1 << 2, view.getHighChannelFlag());
        assertEquals(0, view.getLowChannelFlag());

        // Back to the split view as PlayStream's setClassicViewer does it.
        RenderModule module = classic();
        module.settingFromModule(view.getRenderModule());
        view.setRenderModule(module);
        view.setHighResChannel(-1);
        assertEquals(2, view.selectedChannel());
        assertEquals(0, view.getHighChannelFlag());
        assertEquals(0xF, view.getLowChannelFlag());
    }

    @Test
    public void swipeLeftShowsNextPageOfChannels() {
        view.setChannelCount(8);
        touch(MotionEvent.ACTION_DOWN, 1200, 450);
        for (int x = 1100; x >= 800; x -= 100) {
            touch(MotionEvent.ACTION_MOVE, x, 450);
        }
        touch(MotionEvent.ACTION_UP, 800, 450);

        assertEquals(4, view.selectedChannel());
        assertEquals(0xF0, view.getLowChannelFlag());
        assertTrue(heard.contains("page 240"));
    }

    @Test
    public void ptzDragReportsEachDirectionChangeThenStop() {
        view.setChannelCount(4);
        view.setPtzModule(new RenderPTZController());
        view.setPTZmode(true);
        heard.clear();

        touch(MotionEvent.ACTION_DOWN, 400, 225);
        touch(MotionEvent.ACTION_MOVE, 410, 230);
        touch(MotionEvent.ACTION_MOVE, 600, 225);
        touch(MotionEvent.ACTION_MOVE, 620, 225);
        touch(MotionEvent.ACTION_MOVE, 600, 25);
        touch(MotionEvent.ACTION_UP, 600, 25);

        assertEquals(List.of("pan 8 ch 0", "pan 9 ch 0", "stop 0"), heard);
    }
}
