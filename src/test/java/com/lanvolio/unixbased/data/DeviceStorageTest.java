package com.lanvolio.unixbased.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanvolio.unixbased.AppRunner;
import com.lanvolio.unixbased.Host;
import com.lanvolio.unixbased.type.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(AppRunner.class)
public class DeviceStorageTest {
    private static DeviceInfo device(String name, boolean encrypt) {
        DeviceInfo info = new DeviceInfo();
        info.name = name;
        info.userAddr = "dvr.test";
        info.userPort = 9000;
        info.id = "admin";
        info.password = "secret";
        info.isEncrypt = encrypt;
        info.useAutoLogin = true;
        info.channelSort = new byte[] { 3, 2, 1, 0 };
        info.divideType = 4;
        info.isDataLoaded = true;
        if (encrypt) {
            info.encryptID();
            info.encryptPassword();
        }
        return info;
    }

    private static String storedId(String uuid) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("database.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select id from ConnectTable where uuid=?", new String[] { uuid })) {
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void deviceIsStoredAndReadBack() {
        Database.prepare(new Host().app);
        DeviceInfo plain = device("Shop", false);
        DeviceInfo secret = device("Home", true);
        assertTrue(Database.updateDevices(java.util.Arrays.asList(plain, secret), true));

        secret.name = "Home 2";
        secret.userPort = 9001;
        assertTrue(Database.updateDevice(secret, false));

        List<DeviceInfo> list = GlobalVariables.reloadDeviceList();
        assertEquals(2, list.size());
        DeviceInfo back = GlobalVariables.getDeviceByUUID(secret.uuid);
        assertEquals("Home 2", back.name);
        assertEquals("dvr.test", back.userAddr);
        assertEquals(9001, back.userPort);
        assertFalse(back.isDataLoaded);

        Database.getAdditionalInfo(back);
        assertTrue(back.isDataLoaded && back.isEncrypt && back.useAutoLogin);
        assertEquals("admin", back.decryptID());
        assertNotEquals("admin", back.id);
        assertNotEquals("admin", storedId(secret.uuid));
        assertArrayEquals(new byte[] { 3, 2, 1, 0 }, back.channelSort);
        assertEquals(4, back.divideType);

        DeviceInfo other = GlobalVariables.getDeviceByUUID(plain.uuid);
        Database.getAdditionalInfo(other);
        assertEquals("admin", other.decryptID());
        assertEquals("secret", other.password);
    }

    @Test
    public void connectionRowOfUnloadedDeviceIsNotOverwritten() {
        Database.prepare(new Host().app);
        DeviceInfo info = device("Shop", false);
        assertTrue(Database.updateDevice(info, true));

        DeviceInfo partial = GlobalVariables.reloadDeviceList().get(0);
        partial.id = "";
        assertTrue(Database.updateDevice(partial, true));
        assertFalse(Database.updateConnectionInfo(partial));

        Database.getAdditionalInfo(partial);
        assertEquals("admin", partial.id);
    }
}
