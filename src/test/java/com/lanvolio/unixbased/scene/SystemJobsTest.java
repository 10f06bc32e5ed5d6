/*
 * Tests work that reacts to the system rather than to a screen of its own. It covers a
 * connectivity broadcast reporting no network, a strings file placed in the app's external files
 * folder, and the debug-mode preference read when a process starts. Each test builds its own Host,
 * so the app's static state starts empty. The debug-mode test ends the process itself and
 * afterwards resets DebugUtils.isDebugMode, a static flag that outlives the Host.
 */
package com.lanvolio.unixbased.scene;

import static com.lanvolio.unixbased.Fixtures.await;
import static com.lanvolio.unixbased.Fixtures.deliverPush;
import static com.lanvolio.unixbased.Fixtures.deliverToken;
import static com.lanvolio.unixbased.Fixtures.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.DSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs with no screen of their own: network changes, string overrides, debug mode. */
@RunWith(AppRunner.class)
public class SystemJobsTest {
    private final Host host = new Host();

    @Test
    public void lostNetworkIsToastedAndStopsTheDevicesConnections() {
        storeDevice(host.app, "Shop", "shop.test", "null");
        Preference.getPreference(host.app).edit().putBoolean("checkFwUpdateBackground", false).commit();
        host.launch();
        host.start(new Intent(host.app, Main.class).putExtra("selectedIndex", 3), null);
        DeviceInfo shop = GlobalVariables.deviceList().get(0);
        DraUtil.getInstance(host.app).connectDevice(shop, true, false);   // as the player does
        await(shop::isLiveConnected);

        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the loss.
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        // Clearing the active network and then broadcasting CONNECTIVITY_ACTION is what tells the
        // app's receiver that the network is gone.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // liveSession returns to 0 once the live connection has been torn down.
        await(() -> shop.liveSession == 0);
        assertEquals("The network is disconnected.", ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(online);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle(null);
        // One toast in all: getting the network back adds no toast of its own.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void stringsFileInTheAppsFilesFolderOverridesABuiltInString() throws Exception {
        File strings = new File(host.app.getExternalFilesDir("."), "en.strings");
        // A line in the form "key" = "value"; replaces the built-in text for that key once the app
        // loads its strings.
        Files.write(strings.toPath(), "\"l10n_selector_title\" = \"Home\";\n".getBytes(StandardCharsets.UTF_8));

        Activity menu = host.launch();
        assertEquals("Home", ((TextView) menu.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void debugModeFromThePreferencesKeepsTokenAndPushesInFiles() {
        Preference.getPreference(host.app).edit().putBoolean("debugMode", true).commit();
        ((DSApplication) host.app).release(null);   // the process ends; the next one reads the preference
        try {
            // Because the process has ended, this Host creates the application again, and the new
            // process reads the stored preference.
            new Host();
            deliverToken("token-4");
            // This push names no device, yet in debug mode it is still written to a file under
            // fcm.
            deliverPush("title", "Motion", "body", "Motion");

            File files = host.app.getExternalFilesDir(".");
            assertEquals("token-4", new String(read(new File(files, "token.txt")), StandardCharsets.UTF_8).trim());
            File[] pushes = host.app.getExternalFilesDir("fcm").listFiles();
            assertEquals(1, pushes.length);
            assertTrue(new String(read(pushes[0]), StandardCharsets.UTF_8).contains("body: Motion"));
        } finally {
            // The flag is static, so it is cleared even when an assertion fails, and later tests
            // in the same JVM do not start in debug mode.
            DebugUtils.isDebugMode = false;
        }
    }

    /**
     * Turns any read failure into an AssertionError, so callers need no checked-exception
     * handling.
     */
    private static byte[] read(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
