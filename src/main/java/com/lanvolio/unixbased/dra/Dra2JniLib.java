/*
 * Bridges Java to two native libraries loaded at class initialisation. Public static native
 * methods expose the library's calls. The private on* methods pass incoming stream and event
 * notifications to one stream listener and one event listener held in static fields, and drop them
 * when no listener is set. Event descriptions arrive as bytes and are decoded as UTF-8 only when a
 * listener will receive them. Helper methods convert between Java strings and byte arrays, adding
 * a zero byte for text passed as bytes, and wrap the native string encryption with fixed 512-byte
 * output buffers.
 */
package com.lanvolio.unixbased.dra;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class Dra2JniLib {
    /**
     * Holds at most one stream listener for the whole process, shared by every user of the class.
     * setStreamListener replaces it, and onLiveAv and onPlayAv read it again on each report.
     */
    private static DraStreamListener streamListener;
    /**
     * Holds at most one event listener for the whole process. Each of the five event dispatch
     * methods reads it afresh on every call, so a listener change takes effect from the next event
     * on.
     */
    private static DraEventListener eventListener;

    public interface DraStreamListener {
        /**
         * Receives each report passed to the private onLiveAv, with every argument forwarded
         * unchanged and in the same order.
         */
        void onLiveAv(long nWork, int channel, int type, int width, int height, int rate, int pts, int size, int presion, int keyFlag, int size2, boolean priorityFrame);
        /**
         * Receives each report passed to the private onPlayAv, with every argument forwarded
         * unchanged and in the same order.
         */
        void onPlayAv(long nWork, int channel, int type, int width, int height, int rate, int pts, int size, int presion, int keyFlag, int size2, boolean priorityFrame);
    }

    /**
     * The onCb* methods carry their two ints exactly as passed in. onLiveEvent and onPlayEvent
     * also get a description decoded from UTF-8 bytes, which is null when the bytes were null.
     */
    public interface DraEventListener {
        void onCbLive(long nWork, int param1, int param2);
        void onCbSearch(long nWork, int param1, int param2);
        void onCbPlay(long nWork, int param1, int param2);
        void onLiveEvent(long nWork, int param1, int param2, String description);
        void onPlayEvent(long nWork, int param1, int param2, String description);
    }

    static {
        // Both loads share one try, so if loading "dra" fails, "dra2jni" is not attempted at all.
        try {
            System.loadLibrary("dra");
            System.loadLibrary("dra2jni");
        } catch (UnsatisfiedLinkError e) {
            // A load failure is only printed and the class still initialises. The first call to
            // any native method afterwards then throws UnsatisfiedLinkError.
            e.printStackTrace();
        }
        // Static fields already default to null, so these two assignments only restate the
        // starting state of no listeners.
        streamListener = null;
        eventListener = null;
    }

    /**
     * Takes an int id, the same parameter type and name as captureFrame and updateTexture.
     */
    public native static void resetTexture(int id);
    /**
     * Replaces whatever listener was set before. Passing null stops delivery, just as
     * resetStreamListener(null) does.
     */
    public static void setStreamListener(DraStreamListener listener) {
        streamListener = listener;
    }
    /**
     * Replaces the event listener outright, without comparing it to the one already set. Use
     * resetEventListener to remove only your own.
     */
    public static void setEventListener(DraEventListener listener) {
        eventListener = listener;
    }
    /**
     * Clears the listener only if it is the very object passed in (compared with ==), or in every
     * case when null is passed. Example: A registers, then B registers. A later
     * resetStreamListener(a) leaves B in place because a != B, while resetStreamListener(null)
     * clears B.
     */
    public static void resetStreamListener(DraStreamListener listener) {
        if (streamListener == listener || listener == null)
            streamListener = null;
    }
    /**
     * Same rule as resetStreamListener, applied to the event listener: a reference match clears
     * it, a mismatch leaves it, and null always clears.
     */
    public static void resetEventListener(DraEventListener listener) {
        if (eventListener == listener || listener == null)
            eventListener = null;
    }
    /**
     * Forwards one live report to the stream listener. The report is dropped silently when no
     * listener is set.
     */
    private static void onLiveAv(long nWork, int channel, int type, int width, int height, int rate, int pts, int size, int presion, int keyFlag, int size2, boolean priorityFrame) {
        // Reads the shared field once into a local so the null check and the call use the same
        // reference. A reset on another thread between them therefore cannot cause a
        // NullPointerException here.
        DraStreamListener listener = Dra2JniLib.streamListener;
        if (listener != null)
            listener.onLiveAv(nWork, channel, type, width, height, rate, pts, size, presion, keyFlag, size2, priorityFrame);
    }
    /**
     * Same pattern as onLiveAv, delivered to the listener's onPlayAv instead.
     */
    private static void onPlayAv(long nWork, int channel, int type, int width, int height, int rate, int pts, int size, int presion, int keyFlag, int size2, boolean priorityFrame) {
        DraStreamListener listener = Dra2JniLib.streamListener;
        if (listener != null)
            listener.onPlayAv(nWork, channel, type, width, height, rate, pts, size, presion, keyFlag, size2, priorityFrame);
    }
    /**
     * Forwards both ints unchanged to the event listener's onCbLive, reading the field once into a
     * local as the stream methods do.
     */
    private static void onCbLive(long nWork, int param1, int param2) {
        DraEventListener listener = Dra2JniLib.eventListener;
        if (listener != null)
            listener.onCbLive(nWork, param1, param2);
    }
    /**
     * Same forwarding as onCbLive, delivered to onCbSearch.
     */
    private static void onCbSearch(long nWork, int param1, int param2) {
        DraEventListener listener = Dra2JniLib.eventListener;
        if (listener != null)
            listener.onCbSearch(nWork, param1, param2);
    }
    /**
     * Same forwarding as onCbLive, delivered to onCbPlay.
     */
    private static void onCbPlay(long nWork, int param1, int param2) {
        DraEventListener listener = Dra2JniLib.eventListener;
        if (listener != null)
            listener.onCbPlay(nWork, param1, param2);
    }
    /**
     * Takes the description as raw bytes. It is decoded only inside the null check, so no String
     * is built when nobody listens.
     */
    private static void onLiveEvent(long nWork, int param1, int param2, byte[] description) {
        DraEventListener listener = Dra2JniLib.eventListener;
        if (listener != null) {
            // UTF-8 decoding through byteArrToString. A null array gives a null description, which
            // the listener must accept.
            String value = byteArrToString(description);
            listener.onLiveEvent(nWork, param1, param2, value);
        }
    }
    /**
     * Same as onLiveEvent, including the deferred decoding, but delivered to onPlayEvent.
     */
    private static void onPlayEvent(long nWork, int param1, int param2, byte[] description) {
        DraEventListener listener = Dra2JniLib.eventListener;
        if (listener != null) {
            String value = byteArrToString(description);
            listener.onPlayEvent(nWork, param1, param2, value);
        }
    }

    /**
     * Decodes bytes as UTF-8, and null input gives null. The String(byte[], Charset) constructor
     * replaces malformed sequences with the replacement character instead of throwing, so invalid
     * bytes still yield a string. Zero bytes in the array stay in the result as characters and are
     * not treated as a terminator.
     */
    public static String byteArrToString(byte[] data) {
        try {
            return data != null ? new String(data, StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception was caught and printed. Callers then get null, just as
        // for null input.
        return null;
    }

    /* appends a terminating zero byte for the native side */
    public static byte[] stringToByteArr(String data) {
        // Null becomes an empty array, so the result is then a single zero byte. getBytes() uses
        // the platform default charset (UTF-8 on Android), whereas byteArrToString names UTF-8
        // explicitly.
        byte[] arr = (data == null) ? new byte[0] : data.getBytes();
        // copyOf fills the one extra slot with zero. Example: "ab" gives the bytes 0x61, 0x62 and
        // a final 0, length 3.
        return Arrays.copyOf(arr, arr.length + 1);
    }

    /**
     * Encrypts text through the native call in the caller's mode and returns the output bytes as a
     * String. Null text gives an empty string without any native call.
     */
    public static String encryptString(int crypt, String text) {
        if (text == null) return "";
        // Converts with stringToByteArr, so the array handed to the native side always ends in a
        // zero byte.
        byte[] szText = stringToByteArr(text);
        // Fixed 512-byte output buffer. Its size goes to the native call as bufSize, so the limit
        // is known on both sides.
        byte[] szEnc  = new byte[512];
        // The length passed is the encoded byte count of the text. The terminating zero
        // added by stringToByteArr is not counted in it.
        int len = draEncryptString(crypt, szText, szText.length - 1, szEnc, 512);
        // Only the first len bytes are decoded, with the default charset. A negative len, or one
        // above 512, makes this constructor throw IndexOutOfBoundsException.
        return new String(szEnc, 0, len);
    }

    /**
     * Reverses the native string encoding with mode 0 and the same 512-byte output limit. Null
     * text gives an empty string without a native call.
     */
    public static String decryptString(String text) {
        if (text == null) return "";
        byte[] szText = stringToByteArr(text);
        byte[] szDec  = new byte[512];
        int len = draDecryptString(0, szText, text.length(), szDec, 512);
        // Same decoding and the same bounds rule as in encryptString: len must lie between 0 and
        // 512.
        return new String(szDec, 0, len);
    }

    /**
     * Package-private, so code outside this package can't refer to it. Its constants come in the
     * order NONE, 2X, 4X, with ordinals 0 to 2.
     */
    enum DRA_SKIP_MODE_T {
        DRA_SKIP_MODE_NONE,
        DRA_SKIP_MODE_2X,
        DRA_SKIP_MODE_4X,
    }

    /**
     * The values skip 9 and 13 to 19. DRA_LET_TEXTIN_CHANNEL (22) is declared after
     * DRA_LET_ABC_CHANNEL (23), so compare against the named constants rather than by declaration
     * position.
     */
    public static final int DRA_LET_NONE             = 0;
    public static final int DRA_LET_SENSOR           = 1;
    public static final int DRA_LET_MOTION           = 2;
    public static final int DRA_LET_TEXTIN           = 3;
    public static final int DRA_LET_VLOSS            = 4;
    public static final int DRA_LET_RECORD           = 5;
    public static final int DRA_LET_CAMOFF           = 6;
    public static final int DRA_LET_COVERT           = 7;
    public static final int DRA_LET_ALARM            = 8;

    public static final int DRA_LET_SYSTEM           = 10;
    public static final int DRA_LET_TAMPER           = 11;
    public static final int DRA_LET_SENSOR_N_MOTION  = 12;

    public static final int DRA_LET_SENSOR_CHANNEL   = 20;
    public static final int DRA_LET_MOTION_CHANNEL   = 21;
    public static final int DRA_LET_ABC_CHANNEL      = 23;
    public static final int DRA_LET_TEXTIN_CHANNEL   = 22;

    /**
     * A separate code family from DRA_LET_*. DRA_PET_TEXTIN is 1, the same number as
     * DRA_LET_SENSOR, so an int's meaning depends on which family it is read as.
     */
    public static final int DRA_PET_NONE             = 0;
    public static final int DRA_PET_TEXTIN           = 1;

    /**
     * Single-bit masks: SETUP 1, SEARCH 2, BACKUP 4, PTZ 8, NETWORK 16. Combine them with | and
     * test with &, for example (mask & DRA_AUTH_PTZ) != 0.
     */
    public static final int DRA_AUTH_SETUP      = (1 << 0);
    public static final int DRA_AUTH_SEARCH     = (1 << 1);
    public static final int DRA_AUTH_BACKUP     = (1 << 2);
    public static final int DRA_AUTH_PTZ        = (1 << 3);
    public static final int DRA_AUTH_NETWORK    = (1 << 4);
    /**
     * Union of all five bits: 1+2+4+8+16 = 31 (0x1F). (mask & DRA_AUTH_FULL) == DRA_AUTH_FULL
     * holds only when every one of the five bits is set.
     */
    public static final int DRA_AUTH_FULL       = (DRA_AUTH_SETUP | DRA_AUTH_SEARCH | DRA_AUTH_BACKUP | DRA_AUTH_PTZ | DRA_AUTH_NETWORK);

    public static final int DRA_CONNECT_AUTO    = 0;
    public static final int DRA_CONNECT_P2P     = 1;
    public static final int DRA_CONNECT_RELAY   = 2;

    /**
     * Callback codes are grouped by base. Each base is a multiple of 0x10000 and every offset in
     * this class is below 0x100. So code >> 16 gives the group (1 here, 2 search, 3 play, 7 live)
     * and code & 0xFFFF gives the offset. Example: CB_DRA_EXIT = 0x10000 + 2 = 65538.
     */
    public static final int CB_DRA_BASE           = 0x10000;
    public static final int CB_DRA_CONNECT        = (CB_DRA_BASE + 1);
    public static final int CB_DRA_EXIT           = (CB_DRA_BASE + 2);

    /**
     * Example: CB_SEARCH_REI_MIN = 0x20000 + 20 = 0x20014 (131092). No offsets from 4 to 16 are
     * defined in this group, and the REI codes start at 17.
     */
    public static final int CB_SEARCH_BASE             = 0x20000;
    public static final int CB_SEARCH_DI_START         = (CB_SEARCH_BASE + 1);
    public static final int CB_SEARCH_DI_RUNNING       = (CB_SEARCH_BASE + 2);
    public static final int CB_SEARCH_DI_END           = (CB_SEARCH_BASE + 3);

    public static final int CB_SEARCH_REI_START        = (CB_SEARCH_BASE + 17);
    public static final int CB_SEARCH_REI_RUNNING      = (CB_SEARCH_BASE + 18);
    public static final int CB_SEARCH_REI_END          = (CB_SEARCH_BASE + 19);
    public static final int CB_SEARCH_REI_MIN          = (CB_SEARCH_BASE + 20);

    /**
     * Play group codes run from 0x30001 to 0x30006, in declaration order.
     */
    public static final int CB_PLAY_BASE          = 0x30000;
    public static final int CB_PLAY_RATE          = (CB_PLAY_BASE + 1);
    public static final int CB_PLAY_TIME          = (CB_PLAY_BASE + 2);
    public static final int CB_PLAY_NODATA        = (CB_PLAY_BASE + 3);
    public static final int CB_PLAY_EOF           = (CB_PLAY_BASE + 4);
    public static final int CB_PLAY_BACKUP_START  = (CB_PLAY_BASE + 5);
    public static final int CB_PLAY_BACKUP_STOP   = (CB_PLAY_BASE + 6);

    /**
     * Live offsets fall in blocks: 1-3, 16-18, 32, 34, 40, 48-53, 64, 96-97, 112, 128-136, 144-148
     * and 160-165. They don't always follow declaration order: PANIC_RECORD is 40 but SENCAM,
     * declared after it, is 34. Example: CB_LIVE_ABC_SUPPORT = 0x70000 + 160 = 0x700A0.
     */
    public static final int CB_LIVE_BASE           = 0x70000;
    public static final int CB_LIVE_PORT_SEARCH    = (CB_LIVE_BASE + 1);
    public static final int CB_LIVE_PORT_SETUP     = (CB_LIVE_BASE + 2);
    public static final int CB_LIVE_PORT_WEB       = (CB_LIVE_BASE + 3);
    public static final int CB_LIVE_SD_INFO        = (CB_LIVE_BASE + 16);
    public static final int CB_LIVE_HEALTH_INFO    = (CB_LIVE_BASE + 17);
    public static final int CB_LIVE_DVRTIME        = (CB_LIVE_BASE + 18);

    public static final int CB_LIVE_COLOR           = (CB_LIVE_BASE + 32);
    public static final int CB_LIVE_PANIC_RECORD    = (CB_LIVE_BASE + 40);
    public static final int CB_LIVE_SENCAM          = (CB_LIVE_BASE + 34);

    public static final int CB_LIVE_BACKUP_START            = (CB_LIVE_BASE + 48);
    public static final int CB_LIVE_BACKUP_STOP             = (CB_LIVE_BASE + 49);
    public static final int CB_LIVE_BACKUP_PROG             = (CB_LIVE_BASE + 50);
    public static final int CB_LIVE_DOWNLOAD_BACKUP_PLAYER  = (CB_LIVE_BASE + 51);
    public static final int CB_LIVE_ALARM_NAME              = (CB_LIVE_BASE + 52);

    public static final int CB_LIVE_DVR_NAME       = (CB_LIVE_BASE + 53);

    public static final int CB_LIVE_ABC_SUPPORT    = (CB_LIVE_BASE + 160);
    public static final int CB_LIVE_ABC_GETCHANNEL = (CB_LIVE_BASE + 161);
    public static final int CB_LIVE_ABC_GET        = (CB_LIVE_BASE + 162);
    public static final int CB_LIVE_ABC_SET        = (CB_LIVE_BASE + 163);
    public static final int CB_LIVE_ABC_GETLIST    = (CB_LIVE_BASE + 164);
    public static final int CB_LIVE_ABC_DEL        = (CB_LIVE_BASE + 165);

    public static final int CB_LIVE_LOG            = (CB_LIVE_BASE + 64);

    public static final int CB_LIVE_PUNCHTHROUGH_FAILED = (CB_LIVE_BASE + 112);

    public static final int CB_LIVE_SG_GET_MODE        = (CB_LIVE_BASE + 96);
    public static final int CB_LIVE_SG_SET_MODE        = (CB_LIVE_BASE + 97);

    public static final int CB_LIVE_PUSHALARM_MODE_CHANGED  = (CB_LIVE_BASE + 128);
    public static final int CB_LIVE_PUSHALARM_PUSHKEY_COUNT = (CB_LIVE_BASE + 129);
    public static final int CB_LIVE_PUSHALARM_DVRNAME       = (CB_LIVE_BASE + 130);
    public static final int CB_LIVE_PUSHALARM_GETUSERMODE   = (CB_LIVE_BASE + 131);
    public static final int CB_LIVE_PUSHALARM_SUPPORT       = (CB_LIVE_BASE + 132);
    public static final int CB_LIVE_PUSHALARM_DELKEY        = (CB_LIVE_BASE + 133);
    public static final int CB_LIVE_PUSHALARM_SETUSERMODE   = (CB_LIVE_BASE + 134);
    public static final int CB_LIVE_PUSHALARM_GETUSERCONFIG = (CB_LIVE_BASE + 135);
    public static final int CB_LIVE_PUSHALARM_SETUSERCONFIG = (CB_LIVE_BASE + 136);

    public static final int CB_LIVE_UPDATE_CHECK          = (CB_LIVE_BASE + 144);
    public static final int CB_LIVE_UPDATE_GETDEVICEINFO  = (CB_LIVE_BASE + 145);
    public static final int CB_LIVE_UPDATE_GETUPDATEINFO  = (CB_LIVE_BASE + 146);
    public static final int CB_LIVE_UPDATE_GETRELEASENOTE = (CB_LIVE_BASE + 147);
    public static final int CB_LIVE_UPDATE_SUPPORT        = (CB_LIVE_BASE + 148);

    /**
     * Reason codes: 0 is success and nonzero values name failures. They run consecutively from 0
     * to 103, and then a P2P range lies between 110 and 139 with gaps.
     */
    public static final int DRA_REASON_SUCCESS                   = 0;
    public static final int DRA_REASON_ERROR                     = 1;
    public static final int DRA_REASON_STRING                    = 2;
    public static final int DRA_REASON_SOCKET_FAIL               = 3;
    public static final int DRA_REASON_GET_HOST_BY_NAME_FAIL     = 4;  /* address error */
    public static final int DRA_REASON_WSA_NOTINITIALISED        = 5;  /* wsastartup error */
    public static final int DRA_REASON_WSA_ENETDOWN              = 6;
    public static final int DRA_REASON_WSA_HOST_NOT_FOUND        = 7;
    public static final int DRA_REASON_WSA_TRY_AGAIN             = 8;
    public static final int DRA_REASON_WSA_NO_RECOVERY           = 9;
    public static final int DRA_REASON_WSA_NO_DATA               = 10;
    public static final int DRA_REASON_WSA_EINPROGRESS           = 11;  /* socket connect timeout */
    public static final int DRA_REASON_WSA_EFAULT                = 12;
    public static final int DRA_REASON_WSA_EINTR                 = 13;
    public static final int DRA_REASON_WSA_ERROR                 = 14;
    public static final int DRA_REASON_INVALID_IP_PORT           = 15;
    public static final int DRA_REASON_NETWORK_SEND_ERROR        = 16;
    public static final int DRA_REASON_NETWORK_SEND_RETRY_ERROR  = 17;
    public static final int DRA_REASON_NETWORK_RECV_ERROR        = 18;
    public static final int DRA_REASON_NETWORK_RECV_SYNC_ERROR   = 19;
    public static final int DRA_REASON_NETWORK_MALLOC_FAIL       = 20;
    public static final int DRA_REASON_SOCKET_READ_FAIL          = 21;
    public static final int DRA_REASON_INVALID_MODEL             = 22;
    public static final int DRA_REASON_TOO_OLD_VERSION           = 23;
    public static final int DRA_REASON_LOGIN_FAIL                = 24;
    public static final int DRA_REASON_INVALID_ID                = 25;
    public static final int DRA_REASON_INVALID_PASSWORD          = 26;
    public static final int DRA_REASON_NO_AUTHORITY              = 27;
    public static final int DRA_REASON_SOCKET_TIMEOUT            = 28;
    public static final int DRA_REASON_FILE_OPEN_FAIL            = 29;
    public static final int DRA_REASON_DVR_FILE_OPEN_FAIL        = 30;
    public static final int DRA_REASON_PROGRESS_CALLBACK_FAIL    = 31;
    public static final int DRA_REASON_DVR_FILE_GET_INFO_FAIL    = 32;
    public static final int DRA_REASON_EXCESSIVE_NUMBER_OF_CONNECTION    = 33;
    public static final int DRA_REASON_KILL                      = 34;  /* stop by user */
    public static final int DRA_REASON_NET_ERR_NODB              = 35;  /* can't create instance */
    public static final int DRA_REASON_NET_ERR_INVALID_PORT      = 36;
    public static final int DRA_REASON_NET_ERR_INVALID_PARAM     = 37;
    public static final int DRA_REASON_INVALID_PARAM             = 38;
    public static final int DRA_REASON_INVALID_BACKUP_RANGE      = 39;  /* input time range is over file. */
    public static final int DRA_REASON_NO_CAMERA_SELECT          = 40;
    public static final int DRA_REASON_UNZIP_BACKUP_ERROR        = 41;
    public static final int DRA_REASON_NO_BACKUP_DATA            = 42;
    public static final int DRA_REASON_STOP_BY_USER              = 43;
    public static final int DRA_REASON_STOP_BY_DVR               = 44;
    public static final int DRA_REASON_BACKUP_RANGE_ERROR        = 45;
    public static final int DRA_REASON_ESTIMATE_NOT_SUPPORT      = 46;
    public static final int DRA_REASON_NET_ERROR                 = 47;
    public static final int DRA_REASON_BACKUP_ESTIMATE_START_ERROR      = 48;
    public static final int DRA_REASON_NODB                      = 49;
    public static final int DRA_REASON_DB_VERSION_MISMATCH       = 50;
    public static final int DRA_REASON_DB_STRUCT_INFO_SIZE_MISMATCH       = 51;
    public static final int DRA_REASON_DB_STRUCT_DAY_SIZE_MISMATCH      = 52;
    public static final int DRA_REASON_DB_STRUCT_ITEM_SIZE_MISMATCH    = 53;
    public static final int DRA_REASON_EXIT                      = 54;  /* exit recv. thread */
    public static final int DRA_REASON_NO_DATA                   = 55;
    public static final int DRA_REASON_STOP_BY_DVR_FILE_CHANGE   = 56;  /* stop the dra because of recording or full */
    public static final int DRA_REASON_RA_NEW_FAIL               = 57;
    public static final int DRA_REASON_DISCONNECTED              = 58;
    public static final int DRA_REASON_ONLY_SUPPORT_AVI_OR_AUTO  = 59;
    public static final int DRA_REASON_ONLY_SUPPORT_EXE_OR_AUTO  = 60;
    public static final int DRA_REASON_ERROR_FIRMWARE_VERSION    = 61;
    public static final int DRA_REASON_CB_DRA_CONNECT_ERROR    = 62;
    public static final int DRA_REASON_NO_BACKUP_AUTHORITY       = 63;
    public static final int DRA_REASON_DB_VERSION_NOT_SUPPORT             = 64;
    public static final int DRA_REASON_FILE_NOT_EXIST                   = 65;  /* invalid file */
    public static final int DRA_REASON_INVALID_FILE_NAME                = 66;
    public static final int DRA_REASON_UPGRADE_START_ALREADY            = 67;
    public static final int DRA_REASON_FIRMWARE_FILE_ERROR              = 68;
    public static final int DRA_REASON_FIRMWARE_CHECKSUM_ERROR              = 69;
    public static final int DRA_REASON_NOTIFY_CB_DRA_CONNECT_FAIL              = 70;
    public static final int DRA_REASON_NOT_SUPPORTED_MODEL              = 71;
    public static final int DRA_REASON_H264_DECODER_OPEN_FAIL           = 72;
    public static final int DRA_REASON_NONL                              = 73;

    public static final int DRA_REASON_INVALID_PORT                      = 74;
    public static final int DRA_REASON_DNPC_WATCH_START_FAIL             = 75;
    public static final int DRA_REASON_BACKUPBUSY                        = 76;
    public static final int DRA_REASON_MPEG4_DECODER_OPEN_FAIL           = 77;
    public static final int DRA_REASON_NO_PLAY_AUTHORITY                 = 78;
    public static final int DRA_REASON_NOMEM                             = 79;

    public static final int DRA_REASON_OPEN_FAILED                       = 80;
    public static final int DRA_REASON_NO_SEARCH_AUTHORITY               = 81;
    public static final int DRA_REASON_WINDOW_HANDLE_NULL                = 82;
    public static final int DRA_REASON_DNPC_RS_CAPS_PACKET_ERROR         = 83;
    public static final int DRA_REASON_DNPC_RS_CAPS_FILTER_ERROR         = 84;
    public static final int DRA_REASON_DNPC_RS_CAPS_PARSE_ERROR         = 85;
    public static final int DRA_REASON_DNPC_RS_START_FAIL         = 86;
    public static final int DRA_REASON_LOAD_LIBRARY_FAIL = 87;


    public static final int DRA_REASON_NEW_IN_NOT_FOUND     = 88;
    public static final int DRA_REASON_DELETE_IN_NOT_FOUND  = 89;
    public static final int DRA_REASON_SETLOGIN_IN_NOT_FOUND= 90;
    public static final int DRA_REASON_SETCFG2_IN_NOT_FOUND = 91;
    public static final int DRA_REASON_DOMODEL_IN_NOT_FOUND = 92;
    public static final int DRA_REASON_EXIT_IN_NOT_FOUND    = 93;
    public static final int DRA_REASON_INIT_IN_NOT_FOUND    = 94;
    public static final int DRA_REASON_NEW_IN_FAIL          = 95;
    public static final int DRA_REASON_SETCFG_IN_NOT_FOUND  = 96;
    public static final int DRA_REASON_SETLANG_IN_NOT_FOUND = 97;
    public static final int DRA_REASON_DLL_PATH_NOT_INITIALIZE = 98;
    public static final int DRA_REASON_FILE_NOT_FOUND       = 99;
    public static final int DRA_REASON_CREATE_IN_FAIL       = 100;
    public static final int DRA_REASON_NO_SETUP_AUTHORITY   = 101;
    public static final int DRA_REASON_GET_UBOX_INFO_FAIL   = 102;
    public static final int DRA_REASON_TOO_MANY_USERS   = 103;
    public static final int DRA_REASON_P2P_MS_JOIN = 112;
    public static final int DRA_REASON_P2P_MS_TIMEOUT = 111;
    public static final int DRA_REASON_P2P_MS = 110;
    public static final int DRA_REASON_P2P_MS_NOTFOUND = 113;
    public static final int DRA_REASON_P2P_MS_NOTCONN = 114;
    public static final int DRA_REASON_P2P_MS_PSNOTFOUND = 115;
    public static final int DRA_REASON_P2P_MS_INITFAIL = 116;
    public static final int DRA_REASON_P2P_MS_HTTP_ERROR = 117;
    public static final int DRA_REASON_P2P_MS_HTTP_404 = 118;
    public static final int DRA_REASON_P2P_MS_HTTP_500 = 119;
    public static final int DRA_REASON_P2P_MS_UNKNOWN = 120;
    public static final int DRA_REASON_P2P_MS_INVALID_VALUE = 121;
    public static final int DRA_REASON_P2P_MS_NOT_EXISTANCE_SERVER_VER = 122;
    public static final int DRA_REASON_P2P_MS_INVALID_DVR_NAME = 123;
    public static final int DRA_REASON_P2P_MS_SUCCESS_LEGACY_DVR_NAME = 124;
    public static final int DRA_REASON_P2P_PS_DISCONNECTED = 123;
    public static final int DRA_REASON_P2P_PS_PGUPDATE = 124;
    public static final int DRA_REASON_P2P_PS_INITFAIL = 125;
    public static final int DRA_REASON_P2P_PS = 120;
    public static final int DRA_REASON_P2P_PS_TIMEOUT = 121;
    public static final int DRA_REASON_P2P_PS_JOIN = 122;
    public static final int DRA_REASON_P2P_PS_PUNCHTHROUGH_CONNECTED = 138;
    public static final int DRA_REASON_P2P_PS_NOTCONN = 137;
    public static final int DRA_REASON_P2P_PS_UDPPROXY_CONNECTED = 139;
    public static final int DRA_REASON_P2P_TIMEOUT = 130;

    /**
     * Takes no arguments, as draExit does, unlike most calls here, which take a long handle as
     * their first argument.
     */
    public native static void draInit();
    public native static void captureFrame(Bitmap bitmap, int id);
    public native static boolean sessionValidation(long nWork);
    /**
     * The int arrays let the native side read or write values in place, because Java passes
     * primitives by value. The item is keyed by the szKey string.
     */
    public native static int draSetData(long nWork, String szKey, int[] pData);
    public native static int draGetData(long nWork, String szKey, int[] pDev);
    /**
     * Name getters return raw bytes rather than String. byteArrToString turns such arrays into
     * UTF-8 strings and maps null to null.
     */
    public native static byte[] draGetCamName(long nWork, int nNo);
    public native static byte[] draGetPtzDriver(long nWork, int nNo);
    public native static int draGetAuthority(long nWork);
    public native static int draGetConnectType(long nWork);

    public native static int draNumCam(long nWork);
    public native static int draNumAlarm(long nWork);
    public native static int draNumAudio(long nWork);
    public native static int draNumSensor(long nWork);
    public native static int draNumTextin(long nWork);
    public native static byte[] draGetDvrName(long nWork);
    public native static byte[] draGetOem(long nWork);
    public native static byte[] draGetModel(long nWork);
    public native static int draClientId(long nWork);
    public native static int  draCamValid(long nWork, int nChannel);
    public native static void draSetP2PMaster(long nWork, String szUrl, int nPort, String szRname);
    public native static void draSetP2PConnectType(long nWork, int nConnectType);
    public native static int draSetCb(long nWork, int nMode);
    public native static int draDelCb(long nWork);
    public native static void draExit();
    public native static int  draConnected(long nWork);
    /**
     * StringBuffer is mutable, so the native side can write text into the caller's own object.
     * nBufSize is passed separately as the size limit.
     */
    public native static int draGetReason(long nWork, StringBuffer szYour, int nBufSize);
    public native static byte[] getHealthData();
    public native static byte[] getDeviceUniqueKey();
    public native static byte[] getReleaseNote();
    public native static float[] updateTexture(int id, int width, int height, int[] rgb24);
    /**
     * Output goes into szEnc, limited to bufSize. encryptString uses the returned int as the count
     * of bytes to decode from szEnc.
     */
    public native static int draEncryptString(int mode, byte[] szText, int nLen, byte[] szEnc, int bufSize);
    /**
     * The counterpart that decryptString calls with mode 0 and a 512-byte output buffer.
     */
    public native static int draDecryptString(int mode, byte[] szEnc, int nLen, byte[] szText, int bufSize);

    /* Live Interface */
    public native static long draLiveNew(int nMode, int nRange);
    /**
     * draLiveNew returns a long. The draLive* methods take a long nLive as their first argument,
     * and this one takes it alone.
     */
    public native static void draLiveDelete(long nLive);
    public native static int draLiveGetBlind(long nLive, int nCh);
    public native static int draLiveSetBlind(long nLive, int nCh, int nOn);
    public native static int draLiveSetBlindType(long nLive, int nCh, int nType);
    public native static int draLiveShow(long nLive, int nCh);
    public native static int draLiveShowEx(long nLive, int nCh, int nType, int nMode);
    public native static int draLiveMultiView(long nLive, int nMode, int nPage);
    public native static int draLivePtz(long nLive, int nCh, int nCmd, int nNum);
    public native static int draLiveStart(long nLive);
    public native static int draLiveStop(long nLive);
    public native static int draLiveSetEventCb(long nLive);
    public native static int draLiveSetAvCb(long nLive);
    public native static int draLiveApplyColor(long nLive, int nCh);
    public native static int draLiveRebootDvr(long nLive);
    public native static int draLiveAlarm(long nLive, int nCh, int nOnOff);
    public native static int draLiveAudio(long nLive, int nCh);
    public native static int draLiveAudioEx(long nLive, int nCh, int nMode);
    public native static int draLiveAudioLink(long nLive, int nCh);
    /**
     * The array and its length are separate arguments, so nLen is not tied to pData.length by
     * anything in Java.
     */
    public native static int draLiveSendSound(long nLive, int nCh, int nType, int nLen, byte[] pData);
    public native static int draLivePanicRecord(long nLive, int nOn);
    public native static byte[] draLiveGetAlarmName(long nLive, int nMode);
    public native static void draLiveDecodeInstance(long nLive, int nThread, int nMode);
    public native static int draLiveSetDecMode(long nLive, int nMode);
    public native static int draLiveSetSkipp(long nLive, int ich, int nSkip);
    public native static int draLiveSetMaxFps(long nLive, int nFps);
    public native static int draLiveSetBuffering(long nLive, int nMode);
    public native static int draLiveNetworkBroken(long nLive, int nTimeout);
    public native static int draLiveGetSetupType(long nLive);
    public native static int draLiveSgGetMode(long nLive);
    /**
     * Takes the password as a Java String, unlike draSetLoginCrypted, which takes its login and
     * password as byte arrays.
     */
    public native static int draLiveSgSetMode(long nLive, int nId, String szPasswd);


    /* search */
    public native static long draSearchNew(int nRange);
    /**
     * draSearchNew returns a long. The draSearch* methods that follow take a long nSearch as their
     * first argument.
     */
    public native static void draSearchDelete(long nSearch);
    public native static int draSearchNumList(long nSearch);
    public native static int draSearchShow(long nSearch, int nId);
    public native static int draSearchNumMonth(long nSearch);
    public native static int draSearchSetMode(long nSearch, int nMode);
    public native static int draSearchSetRange(long nSearch, int nStart, int nEnd);

    /* search play interface */
    public native static long draPlayNew(int nRange);
    /**
     * draPlayNew returns a long. The draPlay* methods take a long nPlay as their first argument.
     */
    public native static void draPlayDelete(long nPlay);
    public native static int draPlayStartBackup(long nPlay, int nType);
    public native static int draPlayStopBackup(long nPlay);
    public native static int draPlayStep(long nPlay, int nNum);
    public native static int draPlayStart(long nPlay, long nPtr);
    public native static int draPlayStop(long nPlay);
    public native static int draPlaySetEventCb(long nPlay);
    public native static int draPlaySetAvCb(long nPlay);
    public native static int draPlayPos(long nPlay, double dblPos);
    public native static int draPlayRate(long nPlay, double dblRate);
    public native static int draPlayShow(long nPlay, int nId);
    public native static int draPlayShowEx(long nPlay, int nId, int nType);
    public native static int draPlayGetBlind(long nPlay, int nId);
    public native static void draPlayBufferingTime(long nPlay, long context);
    /**
     * These getters write their result into an array the caller supplies, since a native method
     * can't return through a primitive argument.
     */
    public native static int draPlayGetRate(long nPlay, double[] dblRate);
    public native static int draPlayGetNodata(long nPlay, int[] nIndex);
    public native static int draPlayGetTime(long nPlay, int[] nTime);
    public native static int draPlaySetDate(long nPlay, int nDateId);
    public native static void draPlayMemoryManagement(long nPlay, int nMode);
    public native static int draPlaySetBackupName(long nPlay, String szPath, String szPrefix);
    public native static int draPlayNetworkBroken(long nPlay, int nTimeout);
    public native static int draPlaySetBlind(long nPlay, int nId, int nOn);
    public native static int draPlaySetBlindType(long nPlay, int nId, int nType);
    public native static int draPlayAudio(long nPlay, int nEnable);
    public native static int draPlaySetSkipMode(long nPlay, int nSkipMode);
    public native static int draPlaySetErecOnly(long nPlay, int nOnly);
    public native static void draPlayDecodeInstance(long nPlay, int nThread);
    public native static int draPlaySetDecMode(long nPlay, int nMode);
    public native static int draPlaySetSkipp(long nPlay, int ich, int nSkip);
    public native static int draPlaySetFramePerSpeed(long nLive, double speed);

    /* call back */
    public native static int draSearchLoadDataInfo(long nSearch);
    /**
     * pBuffer comes from the caller, and the ints nNum and nSize travel beside it as separate
     * arguments.
     */
    public native static int draSearchGetList(long nSearch, int nNum, int nSize, byte[] pBuffer);
    /**
     * Three int arrays give the native side places to write month, update date and date difference
     * values back to the caller.
     */
    public native static int draSearchGetMonth(long nSearch, int ch, int[] pMonth, int[] updateDate, int[] dateDiff);
    public native static int draSearchConnect(long nSearch);
    public native static int draSearchDisconnect(long nSearch);
    public native static int draSearchGetDateId(long nSearch, int[] nDateId);
    public native static int draSetOem(long nWork, String szOem);
    /**
     * Login and password go as byte arrays here, while draSetLogin below takes Strings.
     * stringToByteArr produces zero-terminated arrays of this type.
     */
    public native static int draSetLoginCrypted(long nWork, String szIp, int nPort, byte[] uLogin, byte[] uPwd, int rtimeout);
    public native static int draSetLogin(long nWork, String szIp, int nPort, String uLogin, String uPwd, int rtimeout);

    /* search functions */
    public native static int draSearchLoadRei(long nSearch, int nYear, int nMon, int nDay, int nHour);
    public native static int draSearchGetLastDate(long nSearch, int[] pYear, int[] pMonth, int[] pDay);
    public native static int draSearchMonthIndex(long nSearch, int nYear, int nMon);
    /**
     * Java char is an unsigned 16-bit value, so the char arrays can carry values from 0 to 65535.
     */
    public native static int draSearchGetReiHour(long nSearch, int nYear, int nMon,  char[] pAli, char[] pAlo);
    public native static int draSearchGetReiMin(long nSearch, int nYear, int nMon,  int nDay, char[] pAli, char[] pAlo);
    public native static int draSearchLoadReiMin(long nSearch, int nYear, int nMon);
    public native static int draSearchSetFilterRei(long nSearch, int nFlag);
    public native static int draSearchSetFilterType(long nSearch, int nCh, int nModel, int ndi, int nai, int nbi, int ne);

    /* live backup interface */
    public native static void draLiveRequestDVRTALKProtocol(long nLive, int bWaitSend, byte[] pData, int nLen);

    public native static int draLiveSetBackupName(long nLive, String szPath, String szPrefix);
    public native static int draLiveStartBackup(long nLive, int nType);
    public native static int draLiveSetDvrName(long nLive, String szName);
    public native static int draLiveStopBackup(long nLive);
    /**
     * Progress comes back through a double array, and the start and end values through int arrays.
     */
    public native static int draLiveGetBackupInfo(long nLive, double[] dblProgress, int[] pStart, int[] pEnd);
    public native static int draLiveDownloadBackupPlayer(long nLive, String szRoot);
    public native static int draLiveCheckAlarmName(long nLive);
    public native static byte[] draLiveGetSenCamValue(long nLive, int nMode);
    public native static int draLiveRequestSenCam(long nLive);

    public native static int draGetVersion(String szVersion, int nLen);

    /**
     * The get and set pair both pass colour values in an int array: the getter for the native side
     * to fill, the setter for it to read.
     */
    public native static int draLiveGetColor(long nLive, int nCh, int[] nColor);
    public native static int draLiveSetColor(long nLive, int nCh,  int[] nColor);

    /**
     * Status values come back through the caller's int array rather than as the return value.
     */
    public native static int draLiveGetAlarmStatus(long nLive, int[] nStatus);

    public native static int draLiveCheckSdInfo(long nLive);
    public native static int draLiveCheckHealth(long nLive);
    public native static int draLiveCheckColor(long nLive);

    /* ABC functions */
    public native static int draLiveGetABCSupport(long nLive);
    /**
     * Each ABC call takes the live handle plus at most one int, and returns an int.
     */
    public native static int draLiveGetABC(long nLive, int nMode);
    public native static int draLiveSetABC(long nLive, int nId);
    public native static int draLiveRemoveABC(long nLive, int nId);
    public native static int draLiveGetABCChannelList(long nLive);
    public native static int draLiveGetABCChannel(long nLive);

    /* Push functions */
    public native static int draLiveCheckPushSupport(long nLive);
    public native static int draLiveGetPushSendMode(long nLive);
    public native static int draLiveSetPushSendMode(long nLive, int nEnable, int nTimeStart, int nTimeEnd);
    /**
     * nEventType is a Java byte, which is signed, so its values run from -128 to 127. szServerId
     * is passed as a byte array rather than a String.
     */
    public native static int draLiveSetPushEventSetting(long nLive, int nEnablePush, int nEnableEvent, int nEnableThumb, int nThumbType, int nThumbSize, byte[] szServerId, byte nEventType, int nTimeout);
    /**
     * Returns an int array and takes no handle, unlike draLiveGetPushSendMode, which takes nLive.
     */
    public native static int[] getPushSendMode();

    public native static int draLiveGetPushTokenCount(long nLive);
    /**
     * Takes both names as Java Strings, unlike the byte-array form used by draSetLoginCrypted.
     */
    public native static int draLiveRegisterPushToken(long nLive, String szRname, String szToken);
    public native static int draLiveRemovePushToken(long nLive, String szToken);


    /* firmware update */
    public native static int draLiveCheckUpdateSupport(long nLive);
    /**
     * Firmware-update calls take only the live handle and return an int.
     */
    public native static int draLiveCheckFwVersionUpdate(long nLive);
    public native static int draLiveGetUpdateServerInfo(long nLive);
    public native static int draLiveGetUpdateDeviceInfo(long nLive);
    public native static int draLiveGetUpdateReleaseNote(long nLive);
}
