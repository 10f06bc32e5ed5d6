/*
 * Holds app-wide mutable state in one lazily created instance, reached through static accessors:
 * the in-memory device list, the current, primary and temporary devices, push token and event
 * data, change flags, a shared FileHandler and optional fake images. reloadDeviceList pulls the
 * list from Database, carries connection state over from the previous in-memory entries by uuid,
 * and stores the list in sortIndex order. The lookups by uuid, device id and session id then
 * search that stored list. loadFakeImages reads PNG triples through the FileHandler and keeps them
 * for later getFakeImages calls.
 */
package com.lanvolio.unixbased.data;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.FileHandler;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GlobalVariables {
    private static final String TAG = "3R_GlobalVar";
    private static GlobalVariables singleton = null;

    /**
     * Creates the instance on the first call. Every static accessor goes through here, so calling
     * any accessor also creates it.
     */
    public static GlobalVariables get() {
        if (singleton == null) {
            singleton = new GlobalVariables();
        }

        return singleton;
    }

    /**
     * True only until something first calls get(). It never creates the instance itself.
     */
    public static boolean isInvalid() {
        return (singleton == null);
    }

    // 기기 목록 관련
    private final List<DeviceInfo> deviceList = new ArrayList<>();
    // 현재 연결된 기기
    private DeviceInfo currentDevice;
    private DeviceInfo primaryDevice;
    private DeviceInfo temporaryDevice;

    // FCM 토큰
    private String fcmToken;
    /**
     * Holds the previous fcmToken value, set by fcmToken(String) just before it overwrites the
     * token.
     */
    private String oldToken;
    private EventInfo pushData;

    /**
     * Wall-clock milliseconds from the last setSettingStateChanged call; 0 until then.
     */
    private long latestSettingStateChangedTime;
    private boolean isDeviceInfoChanged;
    private boolean isNotificationAllowed;

    /**
     * Bitmaps in y, u, v order for each index, so the length is a multiple of three. Stays null
     * until loadFakeImages finds at least one full set.
     */
    private Bitmap[] fakeRenderImages;
    /**
     * Created lazily by fileHandler(Context).
     */
    private FileHandler saf;

    public static List<DeviceInfo> reloadDeviceList() {
        return reloadDeviceList(false);
    }

    /**
     * Returns the database list. When Database gives null, it returns null and leaves the
     * in-memory list as it was.
     */
    public static List<DeviceInfo> reloadDeviceList(boolean isSorted) {
        List<DeviceInfo> deviceInfoList = Database.getDeviceList();

        if (deviceInfoList == null) {
            return null;
        }

        // With isSorted, names are compared lower-cased, with null treated as empty, and sortIndex
        // is then renumbered 0..n-1 in that order. For example, names "b", null, "A" sort to null,
        // "A", "b" with indices 0, 1, 2.
        if (isSorted == true && deviceInfoList.size() > 1) {
            Collections.sort(deviceInfoList, (arg1, arg2) -> {
                String left = (arg1.name != null) ? arg1.name : "";
                String right = (arg2.name != null) ? arg2.name : "";
                return left.toLowerCase().compareTo(right.toLowerCase());
            });

            for (int i = 0; i < deviceInfoList.size(); i++) {
                deviceInfoList.get(i).sortIndex = i;
            }
        }

        // 연결 상태 값 복사용 루틴
        for (final DeviceInfo info : deviceInfoList) {
            // Each database entry takes connection state from the old in-memory entry with the
            // same non-null uuid. The matched old entry is removed, so a later entry with the same
            // uuid cannot take that state again.
            for (int i = 0; i < get().deviceList.size(); i++) {
                DeviceInfo compare = get().deviceList.get(i);

                if (info.uuid != null && info.uuid.equals(compare.uuid)) {
                    info.setConnectionState(compare);
                    get().deviceList.remove(i);
                    break;
                }
            }
        }

        get().deviceList.clear();
        get().deviceList.addAll(deviceInfoList);
        // The stored list ends up in sortIndex order. The returned list keeps database order, or
        // name order when sorted.
        sortBySortIndex();

        return deviceInfoList;
    }

    public static void sortBySortIndex() {
        Collections.sort(get().deviceList, (arg1, arg2) -> arg1.sortIndex - arg2.sortIndex);
    }

    public static void deviceList(List<DeviceInfo> list) {
        get().deviceList.clear();

        if (list != null) {
            get().deviceList.addAll(list);
        }

        // Re-points currentDevice to the object with the same uuid in the new list. It becomes
        // null when no entry matches or when its uuid is null.
        if (currentDevice() != null) {
            get().currentDevice = getDeviceByUUID(currentDevice().uuid);
        }
    }

    public static List<DeviceInfo> deviceList() {
        return get().deviceList;
    }

    /**
     * Entries with a null uuid never match, so a null argument returns null. getDeviceByDeviceID
     * works the same way on deviceId.
     */
    public static DeviceInfo getDeviceByUUID(String uuid) {
        for (final DeviceInfo info : get().deviceList) {
            if (info.uuid != null && info.uuid.equals(uuid)) {
                return info;
            }
        }

        return null;
    }

    public static DeviceInfo getDeviceByDeviceID(String deviceID) {
        for (final DeviceInfo info : get().deviceList) {
            if (info.deviceId != null && info.deviceId.equals(deviceID)) {
                return info;
            }
        }

        return null;
    }

    public static void currentDevice(DeviceInfo info) {
        get().currentDevice = info;
    }

    public static DeviceInfo currentDevice() {
        return get().currentDevice;
    }

    public static void primaryDevice(DeviceInfo info) {
        get().primaryDevice = info;
    }

    public static DeviceInfo primaryDevice() {
        return get().primaryDevice;
    }

    public static void temporaryDevice(DeviceInfo info) {
        get().temporaryDevice = info;
    }

    public static DeviceInfo temporaryDevice() {
        return get().temporaryDevice;
    }

    /**
     * Returns the largest sortIndex, never below 0. An empty list or all-negative indices give 0;
     * indices 0, 3, 1 give 3.
     */
    public static int getLastSortIndex() {
        int largeIndex = 0;
        final List<DeviceInfo> infoList = get().deviceList;

        for (DeviceInfo info : infoList) {
            if (largeIndex < info.sortIndex) {
                largeIndex = info.sortIndex;
            }
        }

        return largeIndex;
    }

    public static DeviceInfo findLiveDevice(long sessionId) {
        // Only the low 31 bits are compared, so 0x80000005 and 5 select the same device.
        // currentDevice is checked before the list, so it wins when several entries share a
        // session.
        final long sid = (sessionId & 0x7FFFFFFFL);
        final DeviceInfo current = currentDevice();

        if (current != null && (current.liveSession & 0x7FFFFFFFL) == sid) {
            return current;
        }

        for (DeviceInfo info : get().deviceList) {
            if ((info.liveSession & 0x7FFFFFFFL) == sid) {
                return info;
            }
        }

        return null;
    }

    public static DeviceInfo findSearchDevice(long sessionId) {
        // Same lookup as findLiveDevice, using searchSession.
        final long sid = (sessionId & 0x7FFFFFFFL);
        final DeviceInfo current = currentDevice();

        if (current != null && (current.searchSession & 0x7FFFFFFFL) == sid) {
            return current;
        }

        for (DeviceInfo info : get().deviceList) {
            if ((info.searchSession & 0x7FFFFFFFL) == sid) {
                return info;
            }
        }

        return null;
    }

    public static DeviceInfo findPlayDevice(long sessionId) {
        // Same lookup as findLiveDevice, using playSession.
        final long sid = (sessionId & 0x7FFFFFFFL);
        final DeviceInfo current = currentDevice();

        if (current != null && (current.playSession & 0x7FFFFFFFL) == sid) {
            return current;
        }

        for (DeviceInfo info : get().deviceList) {
            if ((info.playSession & 0x7FFFFFFFL) == sid) {
                return info;
            }
        }

        return null;
    }

    /**
     * Calls with A and then B leave oldToken as A and fcmToken as B. Setting the same value twice
     * makes the two equal.
     */
    public static void fcmToken(String token) {
        get().oldToken = get().fcmToken;
        get().fcmToken = token;
    }

    public static String fcmToken() {
        return get().fcmToken;
    }

    public static String oldToken() {
        return get().oldToken;
    }

    public static void eventPushData(EventInfo info) {
        get().pushData = info;
    }

    public static EventInfo eventPushData() {
        return get().pushData;
    }

    public static void setDeviceInfoChanged(boolean set) {
        get().isDeviceInfoChanged = set;
    }

    public static boolean isDeviceInfoChanged() {
        return get().isDeviceInfoChanged;
    }

    public static void setNotificationAllowed(boolean set) {
        get().isNotificationAllowed = set;
    }

    public static boolean isNotificationAllowed() {
        return get().isNotificationAllowed;
    }

    public static void setSettingStateChanged() {
        get().latestSettingStateChangedTime = System.currentTimeMillis();
    }

    public static long getLatestSettingStateChangedTime() {
        return get().latestSettingStateChangedTime;
    }

    /**
     * The Context from the first call builds the handler. Later calls return that handler and
     * ignore their argument.
     */
    public static FileHandler fileHandler(Context context) {
        FileHandler handler = get().saf;

        if (handler == null) {
            handler = new FileHandler(context);
            get().saf = handler;
        }

        return handler;
    }

    public static Bitmap[] getFakeImages() {
        return get().fakeRenderImages;
    }

    /**
     * Returns without changing anything when there is no ContentResolver.
     */
    public static void loadFakeImages(Context context) {
        final ContentResolver contentSvc = context.getContentResolver();

        if (contentSvc == null) {
            return;
        }

        final ArrayList<Bitmap> bitmaps = new ArrayList<>();
        final FileHandler handler = fileHandler(context);

        Log.i(TAG, "Try to load fake images");

        // For index i the names are fake/NNy.png, fake/NNu.png and fake/NNv.png, where NN is i+1
        // in two digits (i=0 gives fake/01y.png), for at most 32 sets. The loop ends at any file
        // that is missing, fails to open or decode, or yields a recycled bitmap, and a set is
        // added only when all three load. For example, if 01y, 01u, 01v, 02y and 02u exist, the
        // missing 02v stops the loop and three bitmaps are kept.
        for (int i = 0; i < 32; i++) {
            String urlY = String.format(Locale.getDefault(), "fake/%02dy.png", i + 1);
            Bitmap bitY = null;

            DocumentFile docY = handler.getDocumentFile(urlY);

            if (null != docY && docY.exists()) {
                try {
                    InputStream inY = contentSvc.openInputStream(docY.getUri());

                    if (inY != null) {
                        bitY = MediaUtils.loadBitmapFromStream(new BufferedInputStream(inY));
                    } else {
                        throw new Exception("No input stream");
                    }

                } catch (Exception e) {
                    // A failure leaves bitY null, which the check below treats as not found; the
                    // same holds for u and v.
                    e.printStackTrace();
                }
            }

            if (null == bitY || bitY.isRecycled()) {
                Log.v(TAG, urlY + " not found, stop sequence");
                break;
            }

            String urlU = String.format(Locale.getDefault(), "fake/%02du.png", i + 1);
            Bitmap bitU = null;

            DocumentFile docU = handler.getDocumentFile(urlU);

            if (null != docU && docU.exists()) {
                try {
                    InputStream inU = contentSvc.openInputStream(docU.getUri());

                    if (inU != null) {
                        bitU = MediaUtils.loadBitmapFromStream(new BufferedInputStream(inU));
                    } else {
                        throw new Exception("No input stream");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (null == bitU || bitU.isRecycled()) {
                Log.v(TAG, urlU + " not found, stop sequence");
                break;
            }

            String urlV = String.format(Locale.getDefault(), "fake/%02dv.png", i + 1);
            Bitmap bitV = null;

            DocumentFile docV = handler.getDocumentFile(urlV);

            if (null != docV && docV.exists()) {
                try {
                    InputStream inV = contentSvc.openInputStream(docV.getUri());

                    if (inV != null) {
                        bitV = MediaUtils.loadBitmapFromStream(new BufferedInputStream(inV));
                    } else {
                        throw new Exception("No input stream");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (null == bitV || bitV.isRecycled()) {
                Log.v(TAG, urlV + " not found, stop sequence");
                break;
            }

            Log.v(TAG, (i + 1) + "ch fake image found");

            bitmaps.add(bitY);
            bitmaps.add(bitU);
            bitmaps.add(bitV);
        }

        // With no complete set, any earlier array stays in place.
        if (!bitmaps.isEmpty()) {
            Bitmap[] arrays = new Bitmap[bitmaps.size()];
            get().fakeRenderImages = bitmaps.toArray(arrays);
        }
    }
}
