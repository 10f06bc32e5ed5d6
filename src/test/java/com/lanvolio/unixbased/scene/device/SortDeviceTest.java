/*
 * Drives the device list through Screens on a 360x640 dp screen. Each test stores devices first,
 * opens the list from the live row, then reorders it by a long press and drag or sorts it by name
 * through the title menu. The names shown are checked, and so is the order Database returns
 * afterwards, which is what a later start lists.
 */
package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.AddDeviceTest.dialogMessage;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.press;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reorder by drag, or sort by name. The order is stored for the next start. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SortDeviceTest {
    @Test
    public void rowDraggedDownKeepsItsPlaceInTheStoredOrder() {
        // Sort indexes 1 to 3 make the list start Shop, Home, Barn.
        Screens s = new Screens().stored("Shop,192.168.0.10,9000", "Home,home.test,9001", "Barn,barn.test,9002").open(0);
        // A long press on the cover layer starts reorder mode, which shows the drag handles and
        // the cancel button.
        s.longPress(s.row(0).findViewById(R.id.slide_cover_layer));
        assertEquals(View.VISIBLE, s.row(0).findViewById(R.id.drag_handle).getVisibility());
        assertEquals(View.VISIBLE, s.main.findViewById(R.id.cancel_btn).getVisibility());
        // Moving 1.6 row heights takes Shop past Home but not past Barn, and cancel then ends the
        // mode with the new order kept.
        s.drag(0, 1.6f * s.row(0).getHeight());
        s.main.findViewById(R.id.cancel_btn).performClick();

        assertEquals(Arrays.asList("Home", "Shop", "Barn"), s.names());
        assertEquals(Arrays.asList("Home", "Shop", "Barn"), stored());
    }

    @Test
    public void sortByNameAfterTheWarningIsSaved() {
        // The lowercase "home" checks that the sort ignores case. A case-sensitive sort would give
        // Barn, Shop, home.
        Screens s = new Screens().stored("Shop,192.168.0.10,9000", "home,home.test,9001", "Barn,barn.test,9002").open(0);
        s.menu(R.id.menu_sort_by_name);
        assertEquals("Sort all devices by name? The current order will be lost.", dialogMessage());
        // Declining the warning leaves the list as it was.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList("Shop", "home", "Barn"), s.names());

        s.menu(R.id.menu_sort_by_name);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Barn", "home", "Shop"), s.names());
        assertEquals(Arrays.asList("Barn", "home", "Shop"), stored());
    }

    /** The names in stored order, as the next start lists them. */
    private static List<String> stored() {
        List<String> names = new ArrayList<>();
        for (DeviceInfo device : Database.getDeviceList()) names.add(device.name);
        return names;
    }
}
