package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/** Steps through the device screens as a user does; shared by the device tests. */
public final class DeviceSteps {
    private DeviceSteps() { }

    /** Launches the app and opens the live device list (home menu row 1). */
    public static Main openDeviceList(Host host) {
        ListView rows = host.launch().findViewById(R.id.listview);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        return (Main) host.settle(null);
    }

    /** Picks an item of the device list's option menu and returns the screen on top then. */
    public static Activity chooseMenu(Host host, Main main, int itemId) {
        main.findViewById(R.id.title_right_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return host.settle(null);
    }

    /** The closed screen's result goes back to the one that started it, which comes back on top. */
    public static void returnResult(Host host, Activity caller, Activity closed) {
        host.settle(null);
        shadowOf(caller).receiveResult(closed.getIntent(), shadowOf(closed).getResultCode(), null);
        host.returnToTop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names the device list shows, laid out as on the screen. */
    public static List<String> listedNames(Main main) {
        RecyclerView list = main.findViewById(R.id.listview);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        return names;
    }

    /** Presses a button of the dialog shown last and lets its handling run. */
    public static AlertDialog press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /** The app's folder, granted earlier (as FileHandler stores the folder permission). */
    public static File appFolder(Context ctx) {
        File folder = new File(ctx.getFilesDir(), "DVR Viewer");
        folder.mkdirs();
        Preference.getPreference(ctx).edit().putString("workingDirectory", Uri.fromFile(folder).toString()).commit();
        return folder;
    }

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
        device.useAutoLogin = true;
        device.id = "admin";
        device.password = "1234";
        device.isDataLoaded = true;
        return device;
    }

    /** A device saved in an earlier run. */
    public static DeviceInfo store(Context ctx, DeviceInfo device) {
        Database.prepare(ctx);
        Database.updateDevice(device, true);
        return device;
    }

    /** Runs the main looper, its clock moving on, until the DVR stand-in's callbacks have done their work. */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            LockSupport.parkNanos(20_000_000L);
        }
        assertTrue(done.getAsBoolean());
    }
}
