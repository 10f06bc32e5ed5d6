package com.lanvolio.unixbased.scene.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class LiveTest {
    @Test
    public void liveShowsChannels() {
        Host host = new Host();
        Player.storeDevice(host, "Shop", true);
        PlayStream play = Player.open(host, 0, "Shop");
        Player.await(() -> GlobalVariables.currentDevice().liveConnected);
        System.out.println("connected");
    }
}
