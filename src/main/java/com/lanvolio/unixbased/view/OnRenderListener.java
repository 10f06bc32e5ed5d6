/*
 * Adapts gesture and layout events into abstract callbacks that always run on the UI thread of a
 * given Activity. Each package-private dispatch method packs its arguments into a DataRunnable and
 * hands it to Activity.runOnUiThread, which runs it at once when already on the UI thread and
 * otherwise posts it. The runnable then calls the matching abstract on* method with the stored
 * values. Subclasses supply every abstract callback, including ones that no dispatch method here
 * invokes.
 */
package com.lanvolio.unixbased.view;

import android.app.Activity;

import com.lanvolio.unixbased.libs.DataRunnable;

public abstract class OnRenderListener {

    /**
     * Activity whose UI thread receives the callbacks; when it is null, every dispatch method
     * silently drops its event.
     */
    Activity parent;

    public OnRenderListener(Activity parent) {
        this.parent = parent;
    }

    /**
     * Coordinates are cast to int, which truncates toward zero; for example, (12.7f, 40.2f, 1)
     * reaches onClicked as (12, 40, 1).
     */
    void clicked(float x, float y, int count) {
        if (parent != null) {
            parent.runOnUiThread(new DataRunnable<Integer>(new Integer[] { (int) x, (int) y, count }) {
                @Override
                public void run() {
                    OnRenderListener.this.onClicked(this.datas[0], this.datas[1], this.datas[2]);
                }
            });
        }
    }

    /**
     * Same conversion and threading as clicked, but the event ends in onLongClicked.
     */
    void longClicked(float x, float y, int count) {
        if (parent != null) {
            parent.runOnUiThread(new DataRunnable<Integer>(new Integer[] { (int) x, (int) y, count }) {
                @Override
                public void run() {
                    OnRenderListener.this.onLongClicked(this.datas[0], this.datas[1], this.datas[2]);
                }
            });
        }
    }

    /**
     * Same conversion and threading as clicked, but the event ends in onDoubleClicked.
     */
    void doubleClicked(float x, float y, int count) {
        if (parent != null) {
            parent.runOnUiThread(new DataRunnable<Integer>(new Integer[] { (int) x, (int) y, count }) {
                @Override
                public void run() {
                    OnRenderListener.this.onDoubleClicked(this.datas[0], this.datas[1], this.datas[2]);
                }
            });
        }
    }

    /**
     * Only the single boolean is carried, and the callback reads it through the runnable's data
     * field rather than the datas array.
     */
    void fling(boolean consumed) {
        if (parent != null) {
            parent.runOnUiThread(new DataRunnable<Boolean>(consumed) {
                @Override
                public void run() {
                    OnRenderListener.this.onFling(this.data);
                }
            });
        }
    }

    /**
     * The byte array is handed to DataRunnable as given and reaches onSortChanged on the UI
     * thread.
     */
    void sortChanged(byte[] ports) {
        if (parent != null) {
            parent.runOnUiThread(new DataRunnable<byte[]>(ports) {
                @Override
                public void run() {
                    OnRenderListener.this.onSortChanged(this.data);
                }
            });
        }
    }

    /**
     * The single count is autoboxed into the runnable and unboxed again when onColumnCountChanged
     * is invoked.
     */
    void columnCountChanged(int count) {
        if (parent != null) {
            parent.runOnUiThread(new DataRunnable<Integer>(count) {
                @Override
                public void run() {
                    OnRenderListener.this.onColumnCountChanged(this.data);
                }
            });
        }
    }

    /**
     * The callbacks reached through the dispatch methods above always run on the parent Activity's
     * UI thread.
     */
    public abstract void onClicked(int x, int y, int count);
    public abstract void onLongClicked(int x, int y, int count);
    public abstract void onDoubleClicked(int x, int y, int count);
    public abstract void onZoomInOut(int state, int count);
    public abstract void onPanTilt(int pan, float tilt, int count);
    public abstract void onPtzStopped(int position);
    public abstract void onFling(boolean consumed);
    public abstract void onSortChanged(byte[] ports);
    public abstract void onColumnCountChanged(int count);
    public abstract void onPageChanged(int view);
    public abstract void onLowResRequested();
    public abstract void onHighResRequested();
}
