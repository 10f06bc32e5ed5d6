/*
 * Checks the device list's title for home-menu rows 0 and 1, and the rule that the search bar
 * appears only once twenty devices are stored. The first test stores twenty devices and filters
 * them by name, where "BAR" finds Barn regardless of case, and then by address. A tap on a result
 * makes that device current and opens the player in playback mode. The second test stores nineteen
 * devices and finds no search bar.
 */
package com.lanvolio.unixbased.scene.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.scene.player.PlayStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/** The device list of home-menu rows 1 and 2, its search bar and the choice of a device. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DeviceListTest {
    @Test
    public void searchNarrowsTwentyDevicesAndATapOpensThePlayer() {
        String[] devices = new String[20];
        for (int i = 0; i < 19; i++) devices[i] = "Cam " + i + ",10.0.0." + i + ",9000";
        devices[19] = "Barn,barn.test,9002";
        Screens s = new Screens().stored(devices).open(1);
        assertEquals("Playback", ((TextView) s.main.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, s.main.findViewById(R.id.search_layer).getVisibility());

        ((EditText) s.main.findViewById(R.id.search_input)).setText("BAR");
        assertEquals(Arrays.asList("Barn"), s.names());
        ((EditText) s.main.findViewById(R.id.search_input)).setText("10.0.0.1");   // the address matches too
        assertEquals(10, s.rows().getAdapter().getItemCount());
        assertEquals("Cam 1", s.names().get(0));

        s.tap(s.row(0).findViewById(R.id.slide_cover_layer));
        assertEquals("Cam 1", GlobalVariables.currentDevice().name);
        List<?> shown = ((FragmentActivity) s.main).getSupportFragmentManager().getFragments();
        // The player fragment is the last one added, and because row 1 of the home menu is
        // Playback, it gets isPlayback set.
        assertTrue(shown.get(shown.size() - 1) instanceof PlayStream);
        assertTrue(((PlayStream) shown.get(shown.size() - 1)).getArguments().getBoolean("isPlayback"));
    }

    @Test
    public void searchBarOnlyFromTwentyDevices() {
        String[] devices = new String[19];
        for (int i = 0; i < 19; i++) devices[i] = "Cam " + i + ",10.0.0." + i + ",9000";
        Screens s = new Screens().stored(devices).open(0);
        assertEquals("Live", ((TextView) s.main.findViewById(R.id.title_text)).getText().toString());
        // At one device short of twenty, the search layer is GONE, so it takes no space in the
        // layout.
        assertEquals(View.GONE, s.main.findViewById(R.id.search_layer).getVisibility());
    }
}
