package com.lanvolio.unixbased.scene.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Steps through the device screens as a user does; shared by the device tests. */
public final class DeviceSteps {
    /**
     * Holds static steps only.
     */
    private DeviceSteps() { }

    /** As Android does: the closed screen's result goes back first, then it is destroyed and the starter comes back on top. */
    public static void returnResult(Host host, Activity caller, Activity closed) {
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), null);
        host.settle(null);
        host.returnToTop();
        // Runs what the caller posted while handling the result, so the caller can assert at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the dialog shown last and lets its handling run. */
    public static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Lets the click handler, and anything it posts to the main looper, run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The app's folder, granted earlier (as FileHandler stores the folder permission). */
    public static File appFolder(Context ctx) {
        // The import screen lists this folder name as its first row.
        File folder = new File(ctx.getFilesDir(), "DVR Viewer");
        folder.mkdirs();
        // commit writes synchronously, so the grant is stored before any screen reads it.
        Preference.getPreference(ctx).edit().putString("workingDirectory", Uri.fromFile(folder).toString()).commit();
        return folder;
    }

    /**
     * Writes the text as UTF-8, replacing any file of that name.
     */
    public static File write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    public static DeviceInfo device(String name, String address, int port) {
        DeviceInfo device = new DeviceInfo();
        device.name = name;
        device.userAddr = address;
        device.userPort = port;
        // Every device built here logs in automatically as admin with password 1234.
        device.useAutoLogin = true;
        device.id = "admin";
        device.password = "1234";
        device.isDataLoaded = true;
        return device;
    }

    /** A device saved in an earlier run. */
    public static DeviceInfo store(Context ctx, DeviceInfo device) {
        // Called before a screen opens, so the device is read as one saved in an earlier run.
        Database.prepare(ctx);
        Database.updateDevice(device, true);
        return device;
    }
}
