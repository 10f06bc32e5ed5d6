/*
 * Producers write into the per-channel slots and raise per-channel flags, and the draw pass on the
 * GL thread consumes them. Frame sizes, clock values, names and POS lines are stored under the
 * lock, and dirty flags record which textures are stale. onDrawFrame then walks the sort table in
 * position order, pulling frame pixels from Dra2JniLib only for channels marked dirty. Layout is
 * delegated: a RenderModule must be installed before any tile is drawn, and the modules call back
 * into drawBitmap and the listener relays. Textures belong to the GL context, so onSurfaceCreated
 * forgets them all and marks every slot for re-upload.
 */
package com.lanvolio.unixbased.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.view.data.BufferData;
import com.lanvolio.unixbased.view.data.OsdData;
import com.lanvolio.unixbased.view.data.PosData;
import com.lanvolio.unixbased.view.data.VideoData;
import com.lanvolio.unixbased.view.module.RenderModule;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderPTZController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The player's video surface. It keeps one VideoData, OsdData and PosData per channel slot and a
 * sort table from display position to channel, hands layout and touch to the current RenderModule
 * (and to the RenderPTZController in PTZ mode), and draws the tiles, OSD and POS text with OpenGL
 * ES 2 on the GL thread. Frame callbacks arrive on native threads, touch on the UI thread and
 * drawing on the GL thread, so all of them hold this view's lock.
 */
public class RenderView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /**
     * Sizes every per-channel array and the sort table; channel numbers index these arrays
     * directly, so they must stay below this, and the byte sort entries can hold them.
     */
    private static final int SLOT_COUNT = 50;

    /**
     * Vertices are in screen pixels and are mapped to clip space by uMatrix, which
     * onSurfaceChanged sets; the texture coordinate passes through unchanged.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aUv;\n" +
            "varying vec2 vUv;\n" +
            "void main() { gl_Position = uMatrix * aPosition; vUv = aUv; }\n";
    // Mode 0 draws a bitmap with its alpha, 1 joins Y, U and V plane bitmaps, 2 draws an opaque frame.
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D uTex0;\n" +
            "uniform sampler2D uTex1;\n" +
            "uniform sampler2D uTex2;\n" +
            "uniform int uMode;\n" +
            "uniform vec4 uColor;\n" +
            "varying vec2 vUv;\n" +
            "void main() {\n" +
            "  vec4 c = texture2D(uTex0, vUv);\n" +
            "  if (uMode == 1) {\n" +
            "    float u = texture2D(uTex1, vUv).r - 0.5;\n" +
            "    float v = texture2D(uTex2, vUv).r - 0.5;\n" +
            "    c = vec4(c.r + 1.402 * v, c.r - 0.344 * u - 0.714 * v, c.r + 1.772 * u, 1.0);\n" +
            "  } else if (uMode == 2) {\n" +
            "    c.a = 1.0;\n" +
            "  }\n" +
            "  gl_FragColor = c * uColor;\n" +
            "}\n";

    public OnRenderListener listener = null;
    /**
     * A display position in the sort table, not a channel number; selectedChannel turns it into
     * one.
     */
    public int selectedIndex = 0;
    public boolean isDrawOSD = true;
    public boolean isEnablePOS = false;
    public boolean is24hTimestamp = true;
    /**
     * Y, U and V plane bitmaps per channel, used in place of the decoded frames when set.
     */
    public Bitmap[] fakeRenderYUVs = null;

    /**
     * Indexed by channel number, not by display position.
     */
    private final VideoData[] videos = new VideoData[SLOT_COUNT];
    private final OsdData[] osds = new OsdData[SLOT_COUNT];
    private final PosData[] poses = new PosData[SLOT_COUNT];
    /**
     * Maps display position to channel number; starts as the identity order.
     */
    private final byte[] sort = new byte[SLOT_COUNT];
    private final GestureDetector gestureDetector;

    private RenderModule module = null;
    private RenderPTZController ptz = null;
    /**
     * Drawn after all other tiles so it stays on top while being dragged; onDrawFrame clears it
     * once the module leaves edit mode.
     */
    private VideoData floating = null;
    private int channelCount = 0;
    private int scaleType = 0;
    private int backgroundColor = Color.BLACK;
    private int osdColor = Color.WHITE;
    private int posColor = Color.WHITE;
    private boolean isPTZmode = false;
    /**
     * Where the single PTZ finger went down; moves are measured from here.
     */
    private float ptzTouchX = 0;
    private float ptzTouchY = 0;
    /**
     * Finger distance when the second finger went down; zoom is measured as the change from this.
     */
    private float ptzPinch = 0;

    // GL thread state: per channel textures 0-2 (frame or Y/U/V), 3 (name) and 4 (POS)
    private final int[][] textures = new int[SLOT_COUNT][5];
    /**
     * Raised under the lock by producer threads and cleared on the GL thread once the texture is
     * re-uploaded.
     */
    private final boolean[] frameDirty = new boolean[SLOT_COUNT];
    private final boolean[] nameDirty = new boolean[SLOT_COUNT];
    private final boolean[] posDirty = new boolean[SLOT_COUNT];
    /**
     * Consumed by onDrawFrame, which calls Dra2JniLib.resetTexture for the channel on the GL
     * thread.
     */
    private final boolean[] textureReset = new boolean[SLOT_COUNT];
    /**
     * Texture cache for drawBitmap; emptied in onSurfaceCreated because a new context has none of
     * these names.
     */
    private final HashMap<Bitmap, Integer> bitmapTextures = new HashMap<>();
    private final float[] matrix = new float[16];
    private int program = 0;
    private int digitTexture = 0;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Reused across channels and frames while the frame size stays the same; decodedFrame
     * reallocates it only on a size change.
     */
    private Bitmap frame = null;
    private int[] pixels = null;

    public RenderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Each slot carries its own channel number, so a VideoData found through the sort table
        // still knows which arrays it belongs to.
        for (int i = 0; i < SLOT_COUNT; i++) {
            videos[i] = new VideoData();
            videos[i].channel = i;
            osds[i] = new OsdData();
            osds[i].channel = i;
            poses[i] = new PosData();
            poses[i].channel = i;
            sort[i] = (byte) i;
        }

        gestureDetector = new GestureDetector(context, new Gestures());
        // GLSurfaceView needs the client version set before setRenderer; with
        // RENDERMODE_WHEN_DIRTY nothing is drawn until requestRender is called.
        setEGLContextClientVersion(2);
        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    //
    // Configuration
    //
    public synchronized void setRenderModule(RenderModule module) {
        // The module gets its renderer and bounds before prepareRender, so the layout it computes
        // uses the current view size; a drag from the old module is dropped.
        this.module = module;
        floating = null;
        module.setRenderer(this);
        module.setDrawBound(getWidth(), getHeight());
        module.allowTouch();
        module.prepareRender(true, true);
        columnCountChanged(module.getColumnCount());
        requestRender();
    }

    public RenderModule getRenderModule() {
        return module;
    }

    /**
     * Not synchronized; set it before PTZ mode is entered, since ptzTouch uses it without a null
     * check.
     */
    public void setPtzModule(RenderPTZController ptz) {
        this.ptz = ptz;
        ptz.setRenderView(this);
    }

    public synchronized void setScaleType(int scaleType) {
        this.scaleType = scaleType;
        if (module != null) {
            module.prepareRender(true, false);
        }
        requestRender();
    }

    public int scaleType() {
        return scaleType;
    }

    /**
     * A background drawable would cover the GL surface, so the colour is kept as the clear colour.
     */
    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        requestRender();
    }

    public void setOsdColor(int color) {
        osdColor = color;
    }

    public void setPosColor(int color) {
        posColor = color;
    }

    public synchronized void setPosSize(int percent) {
        for (PosData pos : poses) {
            pos.setFontSize(percent);
        }
    }

    public void setOnRenderListener(OnRenderListener listener) {
        this.listener = listener;
    }

    //
    // Channels, sorting and selection
    //
    public synchronized void setChannelCount(int count) {
        // Slots at or above this count are skipped by drawChannel and by both stream flag methods.
        channelCount = count;
        if (module != null) {
            module.prepareRender(true, false);
        }
        requestRender();
    }

    public int getChannelCount() {
        return channelCount;
    }

    public VideoData videoBySortedIndex(int index) {
        // Out-of-range positions give null, which selectedChannel turns into -1.
        if (index < 0 || index >= SLOT_COUNT) {
            return null;
        }
        return videos[sort[index]];
    }

    public int selectedChannel() {
        VideoData video = videoBySortedIndex(selectedIndex);
        return video == null ? -1 : video.channel;
    }

    public int lastSelectableIndex() {
        // Highest display position holding a real channel, or 0 if none does. For example, with 4
        // channels and channel 2 moved to position 10, the result is 10.
        int last = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (videoBySortedIndex(i).channel < channelCount) {
                last = i;
            }
        }
        return last;
    }

    public void swapSortIndex(int a, int b) {
        // Swaps the table only; call sortChanged afterwards so the listener hears of it.
        byte tmp = sort[a];
        sort[a] = sort[b];
        sort[b] = tmp;
    }

    public void sortChanged() {
        floating = null;
        if (listener != null) {
            // A copy is passed, so the listener cannot change the live table.
            listener.sortChanged(sort.clone());
        }
    }

    /**
     * Takes the device's saved order; positions it does not cover keep their channel.
     */
    public synchronized void setSort(DeviceInfo device) {
        // Resetting first means positions past the saved array keep their own channel; a saved
        // order of 8 entries leaves positions 8 to 49 as they are.
        resetSort();
        if (device.channelSort != null) {
            System.arraycopy(device.channelSort, 0, sort, 0, Math.min(device.channelSort.length, SLOT_COUNT));
        }
    }

    public synchronized void getSort(DeviceInfo device) {
        device.channelSort = sort.clone();
    }

    public synchronized void resetSort() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            sort[i] = (byte) i;
        }
    }

    public void setFloatingChannel(VideoData video) {
        floating = video;
    }

    /**
     * A channel of 0 or more selects that channel for the high-res view, a negative one keeps the
     * selection for the split view; the current module is laid out again either way.
     */
    public synchronized void setHighResChannel(int channel) {
        // The loop condition stops at once for a negative channel. An unknown channel leaves
        // selectedIndex as it was.
        for (int i = 0; i < SLOT_COUNT && channel > -1; i++) {
            if (videoBySortedIndex(i).channel == channel) {
                selectedIndex = i;
            }
        }
        if (module != null) {
            module.prepareRender(true, true);
        }
    }

    public boolean isHighResMode() {
        return module instanceof RenderModuleHighRes;
    }

    /**
     * Main stream: the selected channel in the high-res view, one bit per channel.
     */
    public int getHighChannelFlag() {
        // For example, selected channel 3 gives 1 << 3 = 8; the split view gives 0.
        return isHighResMode() && selectedChannel() > -1 ? 1 << selectedChannel() : 0;
    }

    /**
     * Sub streams: the real channels the split view has laid out on screen.
     */
    public synchronized int getLowChannelFlag() {
        if (isHighResMode()) {
            return 0;
        }
        int flag = 0;
        for (int i = 0; i < SLOT_COUNT; i++) {
            VideoData video = videos[i];
            // A tile with destWidth above 0 is one the module has laid out. Keeping the channel
            // below Integer.SIZE keeps the shift inside the int. Channels 0 and 2 on screen give
            // 0b101 = 5.
            if (video.channel < channelCount && video.channel < Integer.SIZE && video.destWidth > 0) {
                flag |= 1 << video.channel;
            }
        }
        return flag;
    }

    /**
     * The streamed channels that have a frame, or null when none has.
     */
    public synchronized VideoData[] getVisibleChannels() {
        // The union of both streams; videos[i] is channel i, so each bit is tested against its own
        // slot, and only slots with a known frame size are kept.
        int flag = getHighChannelFlag() | getLowChannelFlag();
        ArrayList<VideoData> list = new ArrayList<>();
        for (int i = 0; i < channelCount && i < Integer.SIZE; i++) {
            if ((flag & (1 << i)) != 0 && videos[i].videoWidth > 0 && videos[i].videoHeight > 0) {
                list.add(videos[i]);
            }
        }
        return list.isEmpty() ? null : list.toArray(new VideoData[0]);
    }

    public synchronized void resetChannelInfo() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            resetChannelInfo(i);
        }
    }

    public synchronized void resetChannelInfo(int channel) {
        videos[channel].videoWidth = 0;
        videos[channel].videoHeight = 0;
        // An hour of -1 stops drawChannel from drawing the clock until a new time arrives.
        osds[channel].hh = osds[channel].mm = osds[channel].ss = -1;
        poses[channel].clear();
        textureReset[channel] = true;
        requestRender();
    }

    public synchronized void setChannelName(int channel, String name) {
        osds[channel].name = name;
        // The OSD bitmap is rebuilt here; nameDirty makes the GL thread copy it into texture slot
        // 3 on the next draw.
        osds[channel].updateTexture();
        nameDirty[channel] = true;
    }

    //
    // Frames, OSD and POS from the native stream threads
    //
    public synchronized void setChannelYUV(int channel, int width, int height) {
        // Only the size is stored here; decodedFrame pulls the pixels from native code when this
        // channel is next drawn.
        videos[channel].videoWidth = width;
        videos[channel].videoHeight = height;
        frameDirty[channel] = true;
    }

    public synchronized void setChannelOSD(int channel, int hour, int minute, int second) {
        // No dirty flag is needed, because the clock is drawn from the shared digit texture on
        // every frame.
        osds[channel].hh = hour;
        osds[channel].mm = minute;
        osds[channel].ss = second;
    }

    public void requestRender(int channel) {
        // The channel is ignored; the whole surface is redrawn.
        requestRender();
    }

    public synchronized void setChannelPOS(int channel, String text) {
        poses[channel].addPosText(text);
        poses[channel].updateTexture();
        posDirty[channel] = true;
        requestRender();
    }

    public synchronized void resetPosString() {
        for (PosData pos : poses) {
            pos.clear();
        }
        requestRender();
    }

    //
    // PTZ
    //
    public synchronized void setPTZmode(boolean enable) {
        isPTZmode = enable;
        // Leaving PTZ mode resets the controller so its drawn state does not carry over.
        if (!enable && ptz != null) {
            ptz.reset();
        }
        requestRender();
    }

    public boolean isPTZmode() {
        return isPTZmode;
    }

    public synchronized void setToMinScale() {
        // Lays the module out again with both flags set, the same call setRenderModule makes.
        if (module != null) {
            module.prepareRender(true, true);
        }
        requestRender();
    }

    //
    // Calls from the modules and the PTZ controller
    //
    public void columnCountChanged(int count) {
        if (listener != null) {
            listener.columnCountChanged(count);
        }
    }

    public void doubleClicked(MotionEvent e, VideoData video) {
        if (listener != null) {
            listener.doubleClicked(e.getX(), e.getY(), video.channel);
        }
    }

    public void requestHighRes() {
        if (listener != null) {
            listener.onHighResRequested();
        }
    }

    public void requestLowRes() {
        if (listener != null) {
            listener.onLowResRequested();
        }
    }

    /**
     * GL thread only: draws the bitmap into the given quad, uploading it once.
     */
    public void drawBitmap(Bitmap bitmap, BufferData fb, float x, float y, float width, float height) {
        // Bitmaps are uploaded once and cached as keys. Must run on the GL thread during a draw,
        // because it uses the linked program. The white colour leaves the bitmap's colours and
        // alpha unchanged.
        Integer texture = bitmapTextures.get(bitmap);
        if (texture == null) {
            texture = upload(0, bitmap);
            bitmapTextures.put(bitmap, texture);
        }
        bind(0, texture);
        fb.updateVertex(x, y, x + width, y + height);
        drawQuad(fb, 0, Color.WHITE);
    }

    //
    // Layout and touch (UI thread)
    //
    @Override
    protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Bounds go to the module before it lays out again, so tiles match the new size.
        if (module != null) {
            module.setDrawBound(w, h);
            module.prepareRender(false, true);
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent e) {
        // In PTZ mode every touch drives the camera, and taps, drags and pans are not seen by the
        // module.
        if (isPTZmode) {
            ptzTouch(e);
        } else if (module != null) {
            // The detector sees each event first so taps and long presses are recognised; in edit
            // mode the same stream then drags a tile, ending the drag on up or cancel.
            gestureDetector.onTouchEvent(e);
            if (module.isEditMode()) {
                int action = e.getActionMasked();
                module.gestureLongPress(e, action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
            } else {
                module.gesturePan(e);
            }
        }
        requestRender();
        // Returning true keeps the view receiving the rest of the gesture after the down event.
        return true;
    }

    /**
     * One finger pans and tilts by its offset from where it went down, two fingers zoom by the
     * change of their distance. The listener hears each change of direction and the stop.
     */
    private void ptzTouch(MotionEvent e) {
        // The direction is read before the new event is applied, so a change can be detected and
        // reported only once.
        int last = ptz.ptzDirection;
        int channel = selectedChannel();
        ptz.updatePosition(e);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                ptzTouchX = e.getX();
                ptzTouchY = e.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Two pointers exist from this action on, so distance can read both.
                ptzPinch = distance(e);
                break;

            case MotionEvent.ACTION_MOVE:
                // With two fingers the change in their distance decides zoom. For example, 200 px
                // apart at the second down and 260 px now passes 60.
                int direction = e.getPointerCount() > 1 ? ptz.updateZoomInOut(distance(e) - ptzPinch)
                        : ptz.updateMoveDirection(e.getX() - ptzTouchX, e.getY() - ptzTouchY);
                if (direction == last || listener == null) {
                    break;
                }
                if (direction == RenderPTZController.PTZ_STOP) {
                    listener.onPtzStopped(channel);
                } else if (direction >= RenderPTZController.PTZ_ZOOM_IN) {
                    listener.onZoomInOut(direction, channel);
                } else {
                    listener.onPanTilt(direction, 0, channel);
                }
                break;

            default:
                // Up, cancel and pointer-up end the gesture; a stop is sent only if the camera was
                // still moving.
                if (last != RenderPTZController.PTZ_STOP && listener != null) {
                    listener.onPtzStopped(channel);
                }
                break;
        }
    }

    private static float distance(MotionEvent e) {
        return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private class Gestures extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // GestureDetector delivers confirmed taps and long presses later from its handler,
            // outside onTouchEvent's lock, so these callbacks take the lock themselves.
            synchronized (RenderView.this) {
                if (module == null) {
                    return false;
                }
                module.gestureTap(e);
                if (listener != null) {
                    listener.clicked(e.getX(), e.getY(), selectedChannel());
                }
            }
            requestRender();
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Called from within onTouchEvent, which already holds the lock and has checked that a
            // module is set.
            module.gestureDoubleTap(e);
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            synchronized (RenderView.this) {
                if (module == null) {
                    return;
                }
                module.gestureLongPressStart(e.getX(), e.getY());
                // The long press may switch the module into edit mode; the listener hears it only
                // when it did not.
                if (!module.isEditMode() && listener != null) {
                    listener.longClicked(e.getX(), e.getY(), selectedChannel());
                }
            }
            requestRender();
        }
    }

    //
    // Drawing (GL thread)
    //
    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);
        // Sampler uTex0 to uTex2 read from texture units 0 to 2, matching the units bind uses.
        for (int i = 0; i < 3; i++) {
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTex" + i), i);
        }
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(program, "aPosition"));
        GLES20.glEnableVertexAttribArray(GLES20.glGetAttribLocation(program, "aUv"));
        // Blending lets the alpha of the OSD and POS bitmaps show the tile beneath.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // A new context has none of the old textures.
        synchronized (this) {
            for (int i = 0; i < SLOT_COUNT; i++) {
                // A zero name makes upload generate a new texture, and the raised flags make every
                // frame, name and POS bitmap upload again.
                Arrays.fill(textures[i], 0);
                frameDirty[i] = nameDirty[i] = posDirty[i] = true;
            }
            bitmapTextures.clear();
        }
        digitTexture = upload(0, digitBitmap());
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        GLES20.glViewport(0, 0, width, height);
        // Screen pixels, y downwards, as the modules lay the tiles out.
        Matrix.orthoM(matrix, 0, 0, width, height, 0, -1, 1);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
    }

    @Override
    public synchronized void onDrawFrame(GL10 unused) {
        // Alpha is forced to 1, so the surface stays opaque whatever alpha the colour has.
        GLES20.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
                Color.blue(backgroundColor) / 255f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        for (int i = 0; i < SLOT_COUNT; i++) {
            // Runs before the module check, so pending resets are handled even with no module set.
            if (textureReset[i]) {
                textureReset[i] = false;
                Dra2JniLib.resetTexture(i);
            }
        }

        if (module == null) {
            return;
        }

        module.updateFrame();
        if (!module.isEditMode()) {
            floating = null;
        }

        // Tiles are drawn in display order; the floating one is skipped here and drawn last.
        for (int i = 0; i < SLOT_COUNT; i++) {
            VideoData video = videoBySortedIndex(i);
            if (video != floating) {
                drawChannel(video);
            }
        }
        if (floating != null) {
            drawChannel(floating);
        }

        if (isPTZmode && ptz != null) {
            ptz.draw(videoBySortedIndex(selectedIndex), surfaceWidth, surfaceHeight, false);
        }

        // With render-when-dirty, an animating module needs another frame requested after each
        // one.
        if (module.isAnimated()) {
            requestRender();
        }
    }

    private void drawChannel(VideoData video) {
        int channel = video.channel;
        // Slots past the channel count and tiles the module marks invalid are not drawn.
        if (channel >= channelCount || !video.isValid()) {
            return;
        }

        int[] texture = textures[channel];
        // Fake planes need three bitmaps per channel. Channel 2 uses entries 6, 7 and 8, so the
        // array must hold at least 9.
        boolean fake = fakeRenderYUVs != null && channel * 3 + 2 < fakeRenderYUVs.length;
        // Fake planes are uploaded only once, while slot 0 has no texture yet; real frames are
        // pulled only when a new one was signalled.
        if (fake && texture[0] == 0) {
            for (int p = 0; p < 3; p++) {
                texture[p] = upload(texture[p], fakeRenderYUVs[channel * 3 + p]);
            }
        } else if (!fake && frameDirty[channel]) {
            texture[0] = upload(texture[0], decodedFrame(video));
        }
        frameDirty[channel] = false;
        // All three units are bound. Mode 1 joins the planes; mode 2 samples only unit 0 and
        // ignores the rest.
        for (int p = 0; p < 3; p++) {
            bind(p, texture[p]);
        }
        drawQuad(video.fb, fake ? 1 : 2, Color.WHITE);

        float waitRatio = module.getOsdOffsetRate();
        OsdData osd = osds[channel];
        if (isDrawOSD && osd.getTexture() != null) {
            if (nameDirty[channel]) {
                nameDirty[channel] = false;
                texture[3] = upload(texture[3], osd.getTexture());
            }
            bind(0, texture[3]);
            osd.updateChannelVertex(video, waitRatio);
            osd.updateChannelUV();
            drawQuad(osd.fb, 0, osdColor);
        }
        if (isDrawOSD && osd.hh > -1) {
            // Twelve-hour clock: hour 0 becomes 12, 13 becomes 1, and 12 stays 12.
            int hour = is24hTimestamp ? osd.hh : (osd.hh + 11) % 12 + 1;
            // Eight glyph places, with -1 in the two separator places. For example, 9:05:07 gives
            // {0, 9, -1, 0, 5, -1, 0, 7}.
            int[] digits = { hour / 10, hour % 10, -1, osd.mm / 10, osd.mm % 10, -1, osd.ss / 10, osd.ss % 10 };
            bind(0, digitTexture);
            for (int i = 0; i < digits.length; i++) {
                osd.updateTimeVertex(video, i, waitRatio);
                osd.updateTimeUV(digits[i]);
                drawQuad(osd.fb, 0, osdColor);
            }
        }

        PosData pos = poses[channel];
        if (isEnablePOS && pos.getTexture() != null) {
            // The POS bitmap is copied to texture slot 4 only after setChannelPOS changed it.
            if (posDirty[channel]) {
                posDirty[channel] = false;
                texture[4] = upload(texture[4], pos.getTexture());
            }
            bind(0, texture[4]);
            pos.updateVertex(video, 0);
            drawQuad(pos.fb, 0, posColor);
        }
    }

    /**
     * The native side writes the channel's latest frame into the pixel array and returns the part
     * of the texture it fills as left, top, right, bottom.
     */
    private Bitmap decodedFrame(VideoData video) {
        int width = video.videoWidth;
        int height = video.videoHeight;
        // The bitmap and pixel array are reallocated only when the size changes. A 1920 x 1080
        // frame needs 2,073,600 ints.
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
        }
        // A null or short result keeps the previous texture coordinates.
        float[] uv = Dra2JniLib.updateTexture(video.channel, width, height, pixels);
        if (uv != null && uv.length > 3) {
            video.fb.updateUv(uv[0], uv[1], uv[2], uv[3]);
        }
        // The shared bitmap is safe to reuse across channels because drawChannel uploads it before
        // the next channel is decoded.
        frame.setPixels(pixels, 0, width, 0, 0, width, height);
        return frame;
    }

    /**
     * The OSD clock glyphs: digits 0 to 9 and a colon in column 10 of 16 equal columns.
     */
    private static Bitmap digitBitmap() {
        // Each glyph i is centred at column * (i + 0.5) on a baseline at 0.8 of the height.
        Bitmap bitmap = Bitmap.createBitmap(OsdData.TEX_SIZE_WIDTH, OsdData.TEX_SIZE_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaint fill = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.WHITE);
        fill.setTextSize(OsdData.TEX_SIZE_HEIGHT * 0.8f);
        fill.setTextAlign(Paint.Align.CENTER);
        TextPaint stroke = new TextPaint(fill);
        stroke.setColor(Color.BLACK);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(5);
        float column = OsdData.TEX_SIZE_WIDTH / 16f;
        String glyphs = "0123456789:";
        for (int i = 0; i < glyphs.length(); i++) {
            String glyph = glyphs.substring(i, i + 1);
            canvas.drawText(glyph, column * (i + 0.5f), OsdData.TEX_SIZE_HEIGHT * 0.8f, stroke);
            // The black stroke is drawn first and the white fill over it, giving an outlined
            // glyph.
            canvas.drawText(glyph, column * (i + 0.5f), OsdData.TEX_SIZE_HEIGHT * 0.8f, fill);
        }
        return bitmap;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    private static int upload(int texture, Bitmap bitmap) {
        // Zero means no texture yet: a new one is made with linear filtering and clamped edges. An
        // existing one is refilled with the bitmap's current size and pixels.
        if (texture == 0) {
            int[] id = new int[1];
            GLES20.glGenTextures(1, id, 0);
            texture = id[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        // Leaves the texture bound on whichever unit is active; callers bind afterwards for
        // drawing.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return texture;
    }

    private static void bind(int unit, int texture) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
    }

    private void drawQuad(BufferData fb, int mode, int color) {
        // The fragment is multiplied by uColor, so white leaves a texture as it is and other
        // colours tint white glyphs.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uMode"), mode);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uColor"), Color.red(color) / 255f,
                Color.green(color) / 255f, Color.blue(color) / 255f, Color.alpha(color) / 255f);
        // Three floats per vertex and two per texture coordinate, four vertices drawn as a
        // triangle strip.
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(program, "aPosition"), 3, GLES20.GL_FLOAT, false, 0, fb.vertex());
        GLES20.glVertexAttribPointer(GLES20.glGetAttribLocation(program, "aUv"), 2, GLES20.GL_FLOAT, false, 0, fb.uv());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
