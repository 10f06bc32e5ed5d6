package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.DeviceSteps.appFolder;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.device;
import static com.lanvolio.unixbased.scene.device.DeviceSteps.write;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.utils.ShareDataUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17: devices imported from a file in the app's folder through ImportDevice. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ImportDeviceTest {
    @Test
    public void importsTheDevicesOfAFileInTheAppFolder() throws Exception {
        Host host = new Host();
        File folder = appFolder(host.app);
        write(folder, "shop.pion", ShareDataUtils.createJsonString(Arrays.asList(
                device("Front door", "10.0.0.5", 9000), device("Yard", "10.0.0.6", 9001))));
        Main main = DeviceSteps.openDeviceList(host);

        Activity importer = DeviceSteps.chooseMenu(host, main, R.id.menu_import);
        ListView files = importer.findViewById(R.id.listview);
        assertEquals(Arrays.asList("DVR Viewer", "shop.pion"), texts(files));
        files.performItemClick(files.getChildAt(1), 1, 1);
        AlertDialog ask = DeviceSteps.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("2 devices can be imported. Import them?", shadowOf(ask).getMessage().toString());

        assertEquals("2 devices imported.", ShadowToast.getTextOfLatestToast());
        DeviceSteps.returnResult(host, main, importer);
        assertEquals(Arrays.asList("Front door", "Yard"), listedNames(main));
    }

    static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }

    static List<String> listedNames(Main main) {
        RecyclerView list = main.findViewById(R.id.listview);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name_text)).getText().toString());
        return names;
    }
}
