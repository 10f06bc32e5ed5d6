package com.lanvolio.unixbased.data;

import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.SecureUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads devices from older database layouts and turns them into DeviceInfo lists.
 */
public class DBMigration
{
	private static final String		TAG						= "3R_DB";

	private static final String		DB_TABLE_DEVICE			= "DeviceTable";
	private static final String		DB_COL_DEVICE_SORT		= "deviceSort";



	// stores the old devices and returns the one whose reason code matches
	public static DeviceInfo migrateDeviceList(int appUpdateCode, List<DeviceInfo> oldDevices)
	{
		// Null or empty input returns null without touching the database.
		if (oldDevices == null || oldDevices.isEmpty())
			return null;

		// collect all device list
		Database.updateDevices(oldDevices, true);

		// find the device with the matching reason code
		for (DeviceInfo check : oldDevices)
		{
			// The first device whose reason code equals the update code wins; null if none
			// matches.
			if (check.draReasonCode == appUpdateCode)
				return check;
		}

		return null;
	}



	public static List<DeviceInfo> collectMigrationData(SQLiteDatabase oldDb, int oldDbVer)
	{
		// Versions below 5 return null, version 5 is read as plain text, and 6 or later is read
		// with decryption.
		if (oldDbVer < 5)
		{
			Log.w(TAG, "DB version " + oldDbVer + " not support, discard");
			return null;
		}
		else if (oldDbVer < 6) // version no encryption
			return getDeviceListFromNonSecure(oldDb);
		else
			return getDeviceListFromSecured(oldDb);
	}



	private static List<DeviceInfo> getDeviceListFromNonSecure(SQLiteDatabase db)
	{
		List<DeviceInfo> result = new ArrayList<>();

		// Columns are read by position, so this only fits the version 5 column order.
		try (Cursor cursor = db.rawQuery("select * from " + DB_TABLE_DEVICE + " order by " + DB_COL_DEVICE_SORT
				+ " asc", null))
		{
			if (cursor == null) // just shouldn't happen
			{
				new Exception("Failed to select DB. No cursor.").printStackTrace();
				return null;
			}

			// An empty table gives an empty list, not null.
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					DeviceInfo tempServer = new DeviceInfo();

					tempServer.draReasonCode = cursor.getInt(0);
					tempServer.name = cursor.getString(1);
					tempServer.userAddr = cursor.getString(3);
					tempServer.userPort = cursor.getInt(4);
					tempServer.id = cursor.getString(5);
					tempServer.password = cursor.getString(6);
					// Flags are stored as integers; only the value 1 counts as true.
					tempServer.onlyEventRecords = (cursor.getInt(7) == 1);
					tempServer.useEnhancedSearch = (cursor.getInt(8) == 1);
					tempServer.useHighRes1Div = (cursor.getInt(9) == 1);
					tempServer.useAutoLogin = (cursor.getInt(10) == 1);
					tempServer.sortIndex = cursor.getInt(11);
					tempServer.channelSort = cursor.getBlob(12);
					tempServer.isEncrypt = (cursor.getInt(13) == 1);

					tempServer.classicSort2x2 = cursor.getBlob(14);
					tempServer.classicSort3x3 = cursor.getBlob(15);
					tempServer.classicSort4x4 = cursor.getBlob(16);
					tempServer.classicSort5x5 = cursor.getBlob(17);
					tempServer.classicSort6x6 = cursor.getBlob(18);

					// NOTE: this Server is moved from old DB, so it must be valid!
					tempServer.isDataLoaded = true;

					tempServer.nullStringToEmpty();

					result.add(tempServer);
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLException ex) // one way or another, the old DB's no more useful!
		{
			Log.e(TAG, "Failed to read DB");
			ex.printStackTrace();
		}

		return result;
	}



	private static List<DeviceInfo> getDeviceListFromSecured(SQLiteDatabase db)
	{
		List<DeviceInfo> result = new ArrayList<>();

		String selectStr = "select * from " + DB_TABLE_DEVICE + " order by " + DB_COL_DEVICE_SORT + " asc";

		// Rows come sorted by deviceSort ascending, so the list keeps the stored order.
		try (Cursor cursor = db.rawQuery(selectStr, null))
		{
			if (cursor == null) // just shouldn't happen
			{
				new Exception("Failed to select DB. No cursor.").printStackTrace();
				return null;
			}

			if (cursor.moveToFirst())
			{
				do
				{
					DeviceInfo temp = new DeviceInfo();

					// set status
					temp.uuid = cursor.getString(0);
					// Text fields are stored encrypted here, while uuid, port, flags and blobs are
					// plain.
					temp.name = SecureUtils.decrypt(cursor.getString(1));
					temp.userAddr = SecureUtils.decrypt(cursor.getString(4));
					temp.userPort = cursor.getInt(5);
					temp.id = SecureUtils.decrypt(cursor.getString(6));
					temp.password = SecureUtils.decrypt(cursor.getString(7));
					temp.onlyEventRecords = (cursor.getInt(8) == 1);
					temp.useEnhancedSearch = (cursor.getInt(9) == 1);
					temp.useHighRes1Div = (cursor.getInt(10) == 1);
					temp.useAutoLogin = (cursor.getInt(11) == 1);
					temp.sortIndex = cursor.getInt(12);
					temp.isEncrypt = (cursor.getInt(13) == 1);
					temp.channelSort = cursor.getBlob(14);
					temp.classicSort2x2 = cursor.getBlob(15);
					temp.classicSort3x3 = cursor.getBlob(16);
					temp.classicSort4x4 = cursor.getBlob(17);
					temp.classicSort5x5 = cursor.getBlob(18);
					temp.classicSort6x6 = cursor.getBlob(19);
					temp.lastUpdate = SecureUtils.decrypt(cursor.getString(20));

					// mark as fully loaded
					temp.isDataLoaded = true;

					// for PTZ
					int colCount = cursor.getColumnCount();
					if (colCount > 21)
					{
						byte[] ptzSpeedData = cursor.getBlob(21);
						// should always be this!
						if (ptzSpeedData != null && ptzSpeedData.length == 32)
						{
							temp.ptzSpeed = ptzSpeedData;
						}
					}

					// for Position
					if (colCount > 22)
					{
						temp.isShowPos = (cursor.getInt(22) == 1);
					}

					// for divide type
					if (colCount > 23)
					{
						temp.divideType = cursor.getInt(23);
					}

					// for Mobile Relayer
					if (colCount > 29)
					{
						// INHOUSE
						String inHouseAddrData = cursor.getString(24);
						int inHousePort = cursor.getInt(25);
						if (inHouseAddrData != null && !inHouseAddrData.isEmpty())
						{
							String inHouseAddr = SecureUtils.decrypt(inHouseAddrData);
							// IMPORTANT: all of these 4 column can be NULL!!! so we must check if InHouse exists!!
							if (temp.userAddr == null || temp.userAddr.isEmpty())
							{
								temp.userAddr = inHouseAddr;
								temp.userPort = inHousePort;
							}
						}

						// INTERNET MODEM
						String interAddrData = cursor.getString(26);
						int interPort = cursor.getInt(27);
						if (interAddrData != null && !interAddrData.isEmpty())
						{
							String interAddr = SecureUtils.decrypt(interAddrData);
							// only used when no address is set yet
							if (temp.userAddr == null || temp.userAddr.isEmpty())
							{
								temp.userAddr = interAddr;
								temp.userPort = interPort;
							}
						}

						// IP DEVICE ID
						temp.deviceId = cursor.getString(28);

						// CORRESPONDING TOKEN SET TIME
						temp.tokenSetTime = cursor.getLong(29);
					}

					// push support flag
					if (colCount > 31)
					{
						temp.isPushSupport = cursor.getLong(30) == 1;
						temp.connectionType = cursor.getInt(31);

						// push supported and have server id ? assume only NEW server is supported
						if (temp.isPushSupport)
						{
							temp.useNewP2pServer = OEMSetting.NEW_P2P_SERVER_URL != null;
							temp.useOldP2pServer = !temp.useNewP2pServer;
						}
						else
						{
							temp.useOldP2pServer = true;
							temp.useNewP2pServer = !temp.useOldP2pServer;
						}
					}

					result.add(temp);
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLException ex) // one way or another, the old DB's no more useful!
		{
			Log.e(TAG, "Failed to read DB");
			ex.printStackTrace();
		}

		return result;
	}



	// NOTE: returns null if the fwUpdateCheck column exists without the fwUpdateCheckinteger column
	public static List<DeviceInfo> removeInvalidColumn(SQLiteDatabase db)
	{
		boolean hasfwUpdateCheck = false;
		boolean infwUpdateCheckinteger = false;

		try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + DB_TABLE_DEVICE + ");", null))
		{
			if (cursor == null) // just shouldn't happen
			{
				new Exception("Failed to select DB. No cursor.").printStackTrace();
				return null;
			}

			if (cursor.moveToFirst())
			{
				do
				{
					String strColName = cursor.getString(cursor.getColumnIndex("name"));

					if (strColName.equals("fwUpdateCheckinteger"))
						infwUpdateCheckinteger = true;
					else if (strColName.equals("fwUpdateCheck"))
						hasfwUpdateCheck = true;
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLException ex) // one way or another, the old DB's no more useful!
		{
			Log.e(TAG, "Failed to read DB");
			ex.printStackTrace();
		}

		// A table with only fwUpdateCheck gives null; every other mix goes on to be read.
		if ((hasfwUpdateCheck && !infwUpdateCheckinteger))
		{
			return null;
		}

		return getDeviceListFromInvalidColumn(db, hasfwUpdateCheck, infwUpdateCheckinteger);
	}



	private static List<DeviceInfo> getDeviceListFromInvalidColumn(SQLiteDatabase db, boolean hasfwUpdateCheck,
			boolean infwUpdateCheckinteger)
	{
		List<DeviceInfo> result = new ArrayList<>();

		String selectStr = "select * from " + DB_TABLE_DEVICE + " order by " + DB_COL_DEVICE_SORT + " asc";

		try (Cursor cursor = db.rawQuery(selectStr, null))
		{
			if (cursor == null) // just shouldn't happen
			{
				new Exception("Failed to select DB. No cursor.").printStackTrace();
				return null;
			}

			if (cursor.moveToFirst())
			{
				do
				{
					DeviceInfo temp = new DeviceInfo();

					// 0.mUUID(String), 1.Name(String), 2.Addr(String), 3.Port(int), 4.sort, 5.lastToken, 6.isPushSupport, 7.deviceId, 8.releaseNote

					// set status
					temp.uuid = cursor.getString(0);
					temp.name = SecureUtils.decrypt(cursor.getString(1));
					temp.userAddr = SecureUtils.decrypt(cursor.getString(2));
					// Read as long and narrowed to int.
					temp.userPort = (int)cursor.getLong(3);
					temp.sortIndex = cursor.getInt(4);
					temp.tokenSetTime = cursor.getLong(5);
					temp.isPushSupport = cursor.getLong(6) == 1L;
					temp.deviceId = cursor.getString(7);
					temp.releaseNote = cursor.getString(8);
					// An empty value or the text "null" counts as no release note, which also
					// clears hasNewFirmware.
					if (temp.releaseNote == null || temp.releaseNote.isEmpty() || temp.releaseNote.equals("null"))
					{
						temp.releaseNote = null;
						temp.hasNewFirmware = false;
					}
					else
					{
						temp.hasNewFirmware = true;
					}

					// push supported and have server id ? assume only NEW server is supported
					if (temp.isPushSupport)
					{
						temp.useNewP2pServer = OEMSetting.NEW_P2P_SERVER_URL != null;
						temp.useOldP2pServer = !temp.useNewP2pServer;
					}
					else
					{
						temp.useOldP2pServer = true;
						temp.useNewP2pServer = !temp.useOldP2pServer;
					}

					// fwUpdateCheck wins when both columns exist; with neither, checkFwUpdateTime
					// keeps its default.
					if (hasfwUpdateCheck)
					{
						temp.checkFwUpdateTime = cursor.getLong(cursor.getColumnIndex("fwUpdateCheck"));
					}
					else
					{
						if (infwUpdateCheckinteger)
						{
							temp.checkFwUpdateTime = cursor.getLong(cursor.getColumnIndex("fwUpdateCheckinteger"));
						}
					}
					temp.nullStringToEmpty();

					result.add(temp);
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLException ex) // one way or another, the old DB's no more useful!
		{
			Log.e(TAG, "Failed to read DB");
			ex.printStackTrace();
		}

		return result;
	}



	// ATTENTION: always read on background!
	public static ArrayList<DeviceInfo> getDeviceListFromOldDB(String oldDBPath)
	{
		// ignore corruption of the old DB
		DatabaseErrorHandler dummyHandler = corruptDb -> {
		};

		ArrayList<DeviceInfo> result = null;
		try (SQLiteDatabase oldDB = SQLiteDatabase.openDatabase(oldDBPath, null, SQLiteDatabase.OPEN_READONLY,
				dummyHandler))
		{
			if (oldDB == null || !oldDB.isOpen())
			{
				Log.i(TAG, "Failed to open readable old DB");
				return null;
			}

			// just fix the Select* statement, as long as the original Database.java doesn't change!
			Cursor cursor = oldDB.rawQuery("select * from Server", null);
			if (cursor == null)
			{
				Log.i(TAG, "Failed to select old DB");
				return null;
			}

			// Null means the file could not be opened or read; a list means the table was read.
			result = new ArrayList<>();

			if (cursor.getCount() > 0)
				cursor.moveToFirst();

			do
			{
				DeviceInfo tempServer = new DeviceInfo();

				// old structure: "Name, IP, Port, ID, Password, 1st, AutoLogin, Enhanced, HighResImg, OnlyEvent"
				tempServer.name = cursor.getString(0);
				tempServer.userAddr = cursor.getString(1);
				// Port is stored as text in this table and converted here.
				tempServer.userPort = ConvertUtils.toInteger(cursor.getString(2)); // this is String in old DB LOL
				tempServer.id = cursor.getString(3);
				tempServer.password = cursor.getString(4);
				// ignore #5 (1st)
				tempServer.useAutoLogin = (cursor.getInt(6) == 1);
				tempServer.useEnhancedSearch = (cursor.getInt(7) == 1);
				tempServer.useHighRes1Div = (cursor.getInt(8) == 1);
				tempServer.onlyEventRecords = (cursor.getInt(9) == 1);

				// NOTE: this Server is moved from old DB, so it must be valid!
				tempServer.isDataLoaded = true;

				tempServer.nullStringToEmpty();

				result.add(tempServer);
			}
			while (cursor.moveToNext());

			cursor.close();
		}
		catch (Exception ex) // one way or another, the old DB's no more useful!
		{
			Log.e(TAG, "Failed to read old DB: " + ex.getMessage());
			// intentionally NOT print for ANY exceptions
		}

		return result;
	}
}
