/*
 * Edits stored devices through the edit screen opened from a row's edit button, then checks the
 * list, the primaryDeviceID preference and the database. The first test renames a device, marks it
 * primary and saves an encrypted auto-login, then decrypts the stored ID and password to compare
 * them with what was typed. The second test starts from an already encrypted login. It shows that
 * editing the cipher-text password wipes the field and that turning encryption off keeps a freshly
 * typed password but clears a stored encrypted one. It also shows that unchecking primary removes
 * the preference.
 */
package com.lanvolio.unixbased.scene.device;

import static com.lanvolio.unixbased.scene.device.AddDeviceTest.check;
import static com.lanvolio.unixbased.scene.device.AddDeviceTest.dialogMessage;
import static com.lanvolio.unixbased.scene.device.AddDeviceTest.save;
import static com.lanvolio.unixbased.scene.device.QrDeviceTest.input;
import static com.lanvolio.unixbased.scene.device.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Editing a saved device, with its primary, auto-login and encryption options. */
@RunWith(AppRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EditDeviceTest {
    @Test
    public void editedDeviceIsSavedAsPrimaryWithEncryptedLogin() {
        Screens s = new Screens().stored("Shop,192.168.0.10,9000", "Home,home.test,9001").open(0);
        // Row 1 is Home, so the edit screen opens filled with home.test.
        s.row(1).findViewById(R.id.edit_btn).performClick();
        Activity edit = s.next();
        assertEquals("Edit Device", ((TextView) edit.findViewById(R.id.title_text)).getText().toString());
        assertEquals("home.test", input(edit, R.id.address_layer));

        type(edit.findViewById(R.id.device_name_layer), "Home 2");
        // The option section stays collapsed until its header text is tapped; the primary,
        // auto-login and encryption boxes sit inside it.
        edit.findViewById(R.id.option_section_text).performClick();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.option_section_layer).getVisibility());
        check(edit, R.id.primary_device_layer, true);
        check(edit, R.id.auto_login_layer, true);
        type(edit.findViewById(R.id.id_layer), "admin");
        type(edit.findViewById(R.id.password_layer), "pw1");
        check(edit, R.id.crypto_layer, true);
        save(edit);
        s.back();

        // The primary device's name carries the suffix in the list, and the preference holds that
        // device's uuid, here dvr-1.
        assertEquals(Arrays.asList("Shop", "Home 2 (Primary)"), s.names());
        assertEquals("dvr-1", Preference.getPreference(s.host.app).getString("primaryDeviceID", null));
        DeviceInfo saved = loaded(1);
        assertTrue(saved.isEncrypt && saved.useAutoLogin);
        // Stored encrypted, the id differs from the typed admin; decryptID gives it back, and
        // Dra2JniLib.decryptString does the same for the password.
        assertNotEquals("admin", saved.id);
        assertEquals("admin", saved.decryptID());
        assertEquals("pw1", Dra2JniLib.decryptString(saved.password));
    }

    @Test
    public void encryptedPasswordIsNeverEditedAndEncryptionOffStoresPlainLogin() {
        Screens s = new Screens().stored("Shop,192.168.0.10,9000");
        // getAdditionalInfo loads the fields beyond those in the list before they are changed and
        // written back with updateDevice.
        DeviceInfo shop = GlobalVariables.reloadDeviceList().get(0);
        Database.getAdditionalInfo(shop);
        shop.useAutoLogin = shop.isEncrypt = shop.isDataLoaded = true;
        shop.id = "admin";
        shop.password = "pw1";
        // After these calls shop.id and shop.password hold cipher text, which is what the edit
        // screen shows and what the test appends to below.
        shop.encryptID();
        shop.encryptPassword();
        Database.updateDevice(shop, true);
        s.open(0);
        // Set after the list opens, this preference makes Shop primary when the edit screen reads
        // it, so unchecking the box later has something to remove.
        Preference.getPreference(s.host.app).edit().putString("primaryDeviceID", shop.uuid).commit();
        s.row(0).findViewById(R.id.edit_btn).performClick();
        Activity edit = s.next();

        // The ID shows as typed; the password field holds the cipher text, which a change wipes
        assertEquals("admin", input(edit, R.id.id_layer));
        // Appending a character to the cipher text counts as an edit, which empties the field and
        // asks for the password again.
        type(edit.findViewById(R.id.password_layer), shop.password + "x");
        assertEquals("", input(edit, R.id.password_layer));
        assertEquals("The password is encrypted. Please enter it again.", dialogMessage());

        type(edit.findViewById(R.id.password_layer), "pw2");
        // Turning encryption off here keeps pw2, because it was typed in this session rather than
        // loaded encrypted.
        check(edit, R.id.crypto_layer, false);
        assertEquals("pw2", input(edit, R.id.password_layer));   // a typed password stays
        check(edit, R.id.primary_device_layer, false);
        save(edit);
        s.back();

        assertEquals(Arrays.asList("Shop"), s.names());
        // With primary unchecked, the key is removed instead of being left pointing at Shop.
        assertNull(Preference.getPreference(s.host.app).getString("primaryDeviceID", null));
        DeviceInfo saved = loaded(0);
        assertFalse(saved.isEncrypt);
        assertEquals("admin", saved.id);
        assertEquals("pw2", saved.password);

        // Turning encryption off on a stored encrypted password clears it
        s.row(0).findViewById(R.id.edit_btn).performClick();
        edit = s.next();
        // Saving once with encryption on stores pw2 as cipher text, so reopening the screen and
        // unchecking the box meets a stored encrypted password.
        check(edit, R.id.crypto_layer, true);
        save(edit);
        s.back();
        s.row(0).findViewById(R.id.edit_btn).performClick();
        edit = s.next();
        check(edit, R.id.crypto_layer, false);
        assertEquals("", input(edit, R.id.password_layer));
        assertEquals("Encryption was turned off. Please enter the password again.", dialogMessage());
    }

    /**
     * Takes the device at that list position and loads its extra fields, such as login and
     * encryption, from the Database.
     */
    private static DeviceInfo loaded(int index) {
        DeviceInfo device = GlobalVariables.deviceList().get(index);
        Database.getAdditionalInfo(device);
        return device;
    }
}
