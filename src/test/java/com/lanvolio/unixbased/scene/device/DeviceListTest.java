package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.data.GlobalVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DeviceListTest {
    @Test
    public void liveRowListsStoredDevicesAndATapChoosesOne() {
        Screens s = new Screens().stored("Shop,192.168.0.10,9000", "Home,home.test,9001").open(0);

        assertEquals(Arrays.asList("Shop", "Home"), s.names());
        s.tap(s.row(1).findViewById(com.lanvolio.unixbased.R.id.slide_cover_layer));
        assertEquals("Home", GlobalVariables.currentDevice().name);
    }
}
