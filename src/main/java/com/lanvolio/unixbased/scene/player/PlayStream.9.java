package com.lanvolio.unixbased.scene.player;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import java.util.Locale;

public class PlayStream extends CommonFragment {

    private TimelineView timelineView;

    private RenderView renderView;

    /**
     * -2 means no channel is waiting for auto-focus. Each rendered frame resets it to this.
     */
    private int autoFocusChannel = -2;

    /**
     * 0 renders live frames, 1 renders playback frames. Any other value renders neither.
     */
    private int menuState = -1;

    /**
     * Six fields: [0..2] year, month, day and [3..5] hour, minute, second. Playback frames are
     * checked against it, and it must be set before full frames arrive.
     */
    private int timestamp[] = null;  // YYYYMMDD HHMMSS

    /**
     * At 0 playback frames are dropped before the timestamp check, so the timeline stays frozen
     * too.
     */
    private float playrate = 1.f;

    /**
     * Listener for process audio-video data after receiving packet.
     */
    private class DraListener implements Dra2JniLib.DraStreamListener {
        /**
         * Live Audio-Video rendering callback method.
         * @param lIdx Index used to look up the target live device.
         * @param year YYYY
         * @param month 01~12
         * @param day 01~31
         * @param hour 00~23
         * @param minute 00~59
         * @param second 00~59
         * @param millisec Not used here.
         * @param channel Channel of the frame.
         * @param width Pixel width of given frame.
         * @param height Pixel height of given frame.
         * @param update Not used here.
         */
        @Override
        public void onLiveAv(long lIdx, int year, int month, int day, int hour, int minute, int second, int millisec, int channel, int width, int height, boolean update) {

            DeviceInfo device = GlobalVariables.findLiveDevice(lIdx);
            if (device == null) {
                return;
            }

            // Compare selected device and old instance. If does not matched, disconnect current connection.
            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            // A frame from a device other than the current one is never rendered or thumbnailed. A
            // missing current device or uuid counts as a mismatch.
            if ((currentDevice == null) || (currentDevice.uuid == null) || (!currentDevice.uuid.equals(device.uuid))) {

                // Request the disconnection only if none is reserved yet.
                if (!device.isDisconnectionLiveReserved()) {
                    if (DebugUtils.isDebugMode) {
                        Log.i("3R_Player", "[Live AV] Device not matched, disconnect");
                    }
                    startMainTask(58381, device);
                }

                return;
            }

            // Store a thumbnail of the current device.
            if ((device.thumbnail == null) || (!device.isThumbnailUpdated)) {
                device.isThumbnailUpdated = true;

                // The bitmap takes the size of this frame so captureFrame can fill it for the
                // given channel.
                device.thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Dra2JniLib.captureFrame(device.thumbnail, channel);

                if ((device.uuid != null) && (device.thumbnail != null)) {
                    Database.addDvrImage(device.uuid, device.thumbnail);
                }
            }

            // Render only while the live menu is active.
            if (menuState != 0) {
                return;
            }

            // Rendering a frame clears any pending auto-focus channel back to -2.
            autoFocusChannel = -2;
            renderView.setChannelYUV(channel, width, height);
            renderView.setChannelOSD(channel, hour, minute, second);
            renderView.requestRender(channel);
        }

        /**
         * Playback Audio-Video rendering callback method.
         * @param lIdx Index used to look up the target playback device.
         * @param year YYYY
         * @param month 01~12
         * @param day 01~31
         * @param hour 00~23
         * @param minute 00~59
         * @param second 00~59
         * @param millisec Not used here.
         * @param channel Channel of the frame.
         * @param width Pixel width of given frame.
         * @param height Pixel height of given frame.
         * @param fullFrame Whether the frame's timestamp is checked and used to update the timeline.
         */
        @Override
        public void onPlayAv(long lIdx, int year, int month, int day, int hour, int minute, int second, int millisec, int channel, int width, int height, boolean fullFrame) {
            DeviceInfo device = GlobalVariables.findPlayDevice(lIdx);
            if (device == null) {
                return;
            }

            // Compare selected device and old instance. If does not matched, disconnect current connection.
            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if ((currentDevice == null) || (currentDevice.uuid == null) || (!currentDevice.uuid.equals(device.uuid))) {

                // Request the disconnection only if none is reserved yet.
                if (!device.isDisconnectionPlayReserved()) {
                    if (DebugUtils.isDebugMode) {
                        Log.i("3R_Player", "[Play AV] Device not matched, disconnect");
                    }
                    startMainTask(58381, device);
                }

                return;
            }

            // Keep only for play menu.
            if (menuState != 1) {
                return;
            }

            // Skip rendering when the play rate is zero.
            if (playrate == 0.f) {
                return;
            }

            // Check the frame's date against the selected one and update the timeline.
            if (fullFrame) {
                // Without a selected date, full frames are neither rendered nor used for the
                // timeline.
                if (timestamp == null) {
                    if (DebugUtils.isDebugMode) {
                        Log.w("3R_Player", "Invalid action. timestamp is null.");
                    }
                    return;
                }

                // A frame from another date is dropped entirely, not only kept off the timeline.
                if ((timestamp[0] != year) || (timestamp[1] != month) || (timestamp[2] != day)) {
                    if (DebugUtils.isDebugMode) {
                        Log.w("3R_Player", String.format(Locale.getDefault(), "Invalid action. timestamp not matched: %04d-%02d-%02d vs %04d-%02d-%02d",
                                timestamp[0], timestamp[1], timestamp[2], year, month, day));
                    }
                    return;
                }

                // The timeline moves only when the frame's time differs from the stored one. This
                // code never writes timestamp, so whatever sets it decides how often this fires.
                if ((timestamp[3] != hour) || (timestamp[4] != minute) || (timestamp[5] != second)) {
                    timelineView.setPlayTime(hour, minute, second);
                    startMainTask(58373);
                }
            }

            autoFocusChannel = -2;
            renderView.setChannelYUV(channel, width, height);
            renderView.setChannelOSD(channel, hour, minute, second);
            renderView.requestRender(channel);
        }
    }

    private class OverlayListener implements OverlayButton.OnOverlayListener {
        @Override
        public void onButtonClicked(View view) {
            // Only views tagged with an Integer reach controlFunction. An untagged view is
            // ignored.
            Integer tag = (Integer) view.getTag();
            if (tag != null) {
                controlFunction(tag);
            }
        }

        @Override
        public void onAnimationFinished(boolean visible) {
            // While the overlay is visible, pending hide messages are cancelled so it stays up.
            // Once it is hidden, the auto-hide timer is armed again.
            if (visible) {
                mainHandler.removeMessages(58369);
                mainHandler.removeMessages(58370);
            }
            else {
                resetAutoHideEvent();
            }
        }
    }
}
