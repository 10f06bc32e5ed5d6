package com.lanvolio.unixbased;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.scene.device.DeviceSteps;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** What the push, background and player tests share: a stored device, a delivered push, waiting on the DVR stand-in. */
public class Fixtures {
    /** A device saved as EditDevice saves it, with auto login; deviceId is the key its DVR gave for pushes. */
    public static DeviceInfo storeDevice(Context ctx, String name, String address, String deviceId) {
        DeviceInfo device = DeviceSteps.device(name, address, 9000);
        device.deviceId = deviceId;
        return DeviceSteps.store(ctx, device);
    }

    /** A push data message as a DVR sends it through the push service, keys and values in pairs. */
    public static void deliverPush(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Keys and values alternate, so an odd count throws on the last key; a repeated key keeps
        // its last value.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        // The notification id is the current millisecond: pushes come at least 2 ms apart.
        LockSupport.parkNanos(2_000_000L);
        FirebaseMessaging.getInstance().deliver(service(), new RemoteMessage(data));
    }

    public static void deliverToken(String token) {
        FirebaseMessaging.getInstance().deliverToken(service(), token);
    }

    private static FcmMessagingService service() {
        // Every delivery builds and creates a new service instance.
        return Robolectric.buildService(FcmMessagingService.class).create().get();
    }

    /** Runs the main looper, its clock moving on, until the DVR stand-in's callbacks have done their work. */
    public static void await(BooleanSupplier done) {
        // At 50 ms a round, the looper's clock can move on by up to 15 s over the 300 rounds.
        await(Duration.ofMillis(50), done);
    }

    /** The same, the looper's clock moving on by step each round (held where step is zero). */
    public static void await(Duration step, BooleanSupplier done) {
        // At most 300 rounds. With the 20 ms real pause each, that is at least 6 s of wall time
        // before giving up.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            // A real pause as well as the looper's clock, so work off the main thread can go on.
            LockSupport.parkNanos(20_000_000L);
        }
        // Fails the test if done never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /** Until a dialog shows: that dialog. */
    public static AlertDialog awaitDialog() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The latest dialog must be an AlertDialog, or the cast throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Until the background upkeep has let go of every device. */
    public static void awaitIdle() {
        // && binds before ||: wait while a device is auto-login and still flagged, or while any
        // device holds a live session.
        await(() -> GlobalVariables.deviceList().stream().noneMatch(d -> d.useAutoLogin && d.hasBackgroundProcessFlag || d.liveSession != 0));
    }
}
