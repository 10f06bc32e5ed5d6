package com.lanvolio.unixbased.dra;

import static com.lanvolio.unixbased.Fixtures.awaitIdle;
import static com.lanvolio.unixbased.Fixtures.deliverToken;
import static com.lanvolio.unixbased.Fixtures.storeDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;

/** DraUtil's background upkeep of auto-login devices, started by the home menu, against the DVR stand-in. */
@RunWith(AppRunner.class)
public class BackgroundWorkTest {
    private final Host host = new Host();

    @Test
    public void newTokenIsRegisteredOnTheDvrByTheBackgroundWork() {
        DeviceInfo shop = storeDevice(host.app, "Shop", "shop.test", "null");
        shop.isPushSupport = true;
        shop.tokenSetTime = 1;   // push support known, no token on the DVR yet
        Database.updateDevice(shop, false);
        deliverToken("token-3");

        host.launch();
        host.start(new Intent(host.app, Main.class).putExtra("selectedIndex", 3), null);
        awaitIdle();

        DeviceInfo saved = stored("Shop");
        // tokenSetTime was seeded as 1, so any larger value means the token was written to the DVR
        // after launch.
        assertTrue(saved.tokenSetTime > 1);
        assertEquals(16, saved.deviceId.length());   // the key the DVR gave for its pushes
    }

    @Test
    public void backgroundUpkeepChecksTheFirmwareOfAutoLoginDevicesOnly() {
        storeDevice(host.app, "Shop", "shop.test", "null");
        DeviceInfo home = storeDevice(host.app, "Home", "home.test", "null");
        home.useAutoLogin = false;
        Database.updateDevice(home, true);

        host.launch();
        awaitIdle();

        // The expected stamp comes from the current time through the same ConvertUtils call. Home,
        // with auto login turned off, keeps the 0 it was stored with.
        assertEquals(ConvertUtils.removeTimeFromMillis(false, System.currentTimeMillis()), stored("Shop").checkFwUpdateTime);
        assertEquals(0, stored("Home").checkFwUpdateTime);
    }

    /**
     * Reads the database rather than GlobalVariables, so the assertions see what the background
     * work saved. A name with no match fails with that name as the message.
     */
    private static DeviceInfo stored(String name) {
        for (DeviceInfo device : Database.getDeviceList())
            if (device.name.equals(name)) return device;
        throw new AssertionError(name);
    }
}
