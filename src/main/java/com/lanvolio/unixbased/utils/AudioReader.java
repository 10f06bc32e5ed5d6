/*
 * Captures mono 16-bit PCM on a background thread and delivers it to a Listener in fixed-size
 * blocks of little-endian bytes. startReader builds the AudioRecord and two block buffers, then
 * starts the thread. readerRun fills the current buffer, switches buffers when one is full and
 * hands the bytes to the listener on the reader thread. stopReader clears the running flag, joins
 * the thread and releases the recorder.
 */
package com.lanvolio.unixbased.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.lanvolio.unixbased.libs.DebugUtils;

public class AudioReader {
    private static final String TAG = "3R_AudioReader";

    private AudioRecord audioInput = null;
    private short[][] inputBuffer = null;
    private int inputBufferWhich = 0;
    private int inputBufferIndex = 0;
    private int inputBlockSize = 0;
    private Listener inputListener = null;
    private boolean running = false;

    private Thread readerThread = null;

    /**
     * Callbacks run on the reader thread, and errors arrive as code 1 when initialization fails or
     * code 2 when a read fails.
     */
    public abstract static class Listener {
        private final static int ERR_OK = 0;
        private final static int ERR_INIT_FAILED = 1;
        private final static int ERR_READ_FAILED = 2;

        public abstract void onReadComplete(byte[] data, int size);

        public abstract void onReadError(int err);
    }

    public void startReader(int sampleRate, int blockSize, Listener listener) {
        if( DebugUtils.isDebugMode ) Log.i(TAG, "Reader: Start Thread");

        synchronized (this) {
            // Requests twice the platform minimum buffer size for this rate and format.
            int minSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2;
            audioInput = new AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    minSize
            );

            inputBlockSize = blockSize;
            // blockSize counts samples, so each delivered block holds twice as many bytes.
            inputBuffer = new short[2][inputBlockSize];
            inputBufferWhich = 0;
            inputBufferIndex = 0;

            inputListener = listener;

            running = true;

            readerThread = new Thread(this::readerRun, "Audio Reader");
            readerThread.start();
        }
    }

    /**
     * Blocks until the reader thread exits, so it must not be called from a Listener callback;
     * those run on that same thread, which would then wait on itself.
     */
    public void stopReader() {
        if( DebugUtils.isDebugMode ) Log.i(TAG, "Reader: Signal Stop");

        synchronized (this) {
            running = false;
        }

        /* Wait for reader thread to stop */
        try {
            if( readerThread != null)
                readerThread.join();
        } catch ( InterruptedException ignored ) {
        } finally {
            readerThread = null;
        }

        synchronized (this) {
            if( audioInput != null ) {
                audioInput.release();
                audioInput = null;
            }
        }

        if( DebugUtils.isDebugMode ) Log.i(TAG, "Reader: Thread Stopped");
    }

    private void readerRun() {
        /* Wait up to 200msec if AudioRecord is not yet in the initialized state */
        try {
            // Polls four times at 50 ms intervals for the recorder to reach the initialized state.
            for (int count = 200; count > 0; count -= 50) {
                if (audioInput.getState() == AudioRecord.STATE_INITIALIZED)
                    break;

                Thread.sleep(50);
            }
        } catch (InterruptedException ignored) {
        }

        if (audioInput.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.e(TAG, "Audio reader failed to initialize");
            readError(Listener.ERR_INIT_FAILED);
            // The thread ends here, but the recorder stays allocated until stopReader releases it.
            running = false;
            return;
        }

        try {
            if( DebugUtils.isDebugMode ) Log.i(TAG, "Reader: Start Recording");

            audioInput.startRecording();

            while( running ) {
                // Reads only what is left of the current block, so a short read continues at
                // inputBufferIndex on the next pass.
                int size = inputBlockSize - inputBufferIndex;
                if( size > inputBlockSize )
                    size = inputBlockSize;

                short[] buf = inputBuffer[inputBufferWhich];
                synchronized (buf) {
                    int actual = audioInput.read(buf, inputBufferIndex, size);

                    // A stop requested during the blocking read discards that read's data.
                    if( !running )
                        break;

                    if( actual < 0) {
                        Log.e(TAG, "Audio read failed: error " + actual);
                        readError(Listener.ERR_READ_FAILED);
                        running = false;
                        return;
                    }

                    inputBufferIndex += actual;
                    if( inputBufferIndex >= inputBlockSize ) {
                        inputBufferWhich = (inputBufferWhich + 1) & 1;
                        inputBufferIndex = 0;

                        byte[] pcmBytes = short2byte(buf);

                        readDone(pcmBytes, pcmBytes.length);
                    }
                }
            }
        } finally {
            if( DebugUtils.isDebugMode ) Log.i(TAG, "Reader: Stop Recording");

            if( audioInput.getState() == AudioRecord.RECORDSTATE_RECORDING)
                audioInput.stop();
        }
    }

    /**
     * Writes the low byte, then the high byte, of each sample, so 0x1234 becomes 0x34, 0x12. It
     * also zeros the source so the buffer starts clean for reuse.
     */
    private byte[] short2byte(short[] sData){
        int length = sData.length;
        byte[] bData = new byte[length * 2];
        for (int i = 0; i < length; i++){
            bData[i << 1] = (byte)(sData[i] & 0xff);
            bData[(i << 1) + 1] = (byte)(sData[i] >> 8);
            sData[i] = 0;
        }
        return bData;
    }

    private void readDone(byte[] data, int size) {
        inputListener.onReadComplete(data, size);
    }

    private void readError(int err) {
        inputListener.onReadError(err);
    }
}
