package com.lanvolio.unixbased.scene.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared steps of the player tests: a stored device the DVR stand-in reaches, the player opened as a user opens it. */
public final class Player {
    private Player() { }

    /** A device stored as EditDevice stores it, at a loopback address the stand-in answers. */
    public static DeviceInfo storeDevice(Host host, String name, boolean autoLogin) {
        DeviceInfo device = new DeviceInfo();
        device.uuid = "dvr-" + name;
        device.name = name;
        device.userAddr = "127.0.0.1";
        device.userPort = 9000;
        device.id = "admin";
        device.password = "1234";
        device.useAutoLogin = autoLogin;
        device.isDataLoaded = true;
        Database.prepare(host.app);
        Database.updateDevice(device, true);
        return device;
    }

    /** Launch, home menu row (0 live, 1 playback), device list, tap on the device: the player it opens. */
    public static PlayStream open(Host host, int row, String name) {
        host.launch();
        // TODO until the device list is merged: Main on its event log, then the player as DeviceManager adds it
        Main main = (Main) host.start(new android.content.Intent(host.app, Main.class).putExtra("selectedIndex", 3), null);
        for (DeviceInfo device : GlobalVariables.deviceList())
            if (device.name.equals(name)) GlobalVariables.currentDevice(device);
        DeviceInfo d = GlobalVariables.currentDevice(); System.out.println("DBG " + GlobalVariables.deviceList().size() + " " + (d == null ? null : d.name + " " + d.id + " " + d.userAddr + " " + d.useAutoLogin));
        main.addFragment(new PlayStream());
        idle(200);
        return (PlayStream) main.getSupportFragmentManager().findFragmentById(R.id.main_contents_layer);
    }

    /** Runs the main looper (and its clock) until the condition holds; the stand-in answers from its own threads. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle(50);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
