/*
 * Stores device records with their connection and channel settings, cached thumbnails, per-device
 * images and an event log in a local SQLite database, behind a process-wide singleton made by
 * prepare. Most operations are pairs: a static wrapper that fetches the singleton and returns
 * null, false, zero or nothing when prepare has not run, and an exec method that reopens the
 * database on demand and runs the SQL. Device data spans three tables keyed by uuid and is read
 * back by column position. Schema upgrades run when the helper first opens the database and may
 * leave devices in the migration field.
 */
package com.lanvolio.unixbased.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.SecureUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Database {
  private static final String TAG = "3R_DB";

  private static final String DATABASE_NAME = "database.db";
  /**
   * Raising this number makes SQLiteOpenHelper call onUpgrade with the old number on the next
   * open, so each new step in onUpgrade must be gated on curVer below the new value.
   */
  private static final int DATABASE_VERSION = 17;

  private static final String DB_TABLE_DEVICE = "DeviceTable";
  private static final String DB_COL_UUID = "uuid";
  private static final String DB_COL_NAME = "devName";
  private static final String DB_COL_USER_ADDR = "address";
  private static final String DB_COL_USER_PORT = "port";
  private static final String DB_COL_DEVICE_SORT = "deviceSort";
  private static final String DB_COL_SET_TOKEN_TIME = "setToken";
  private static final String DB_COL_SUPPORT_FCM = "supportFcm";
  private static final String DB_COL_DEVICE_ID = "deviceId";
  private static final String DB_COL_RELEASE_NOTE = "fwReleaseNote";
  private static final String DB_COL_FW_CHECK_TIME = "fwUpdateCheck";

  private static final String DB_TABLE_CONNECT = "ConnectTable";
  private static final String DB_COL_ID = "id";
  private static final String DB_COL_PASSWORD = "password";
  private static final String DB_COL_ADDRESS_1 = "address1";
  private static final String DB_COL_ADDRESS_2 = "address2";
  private static final String DB_COL_ADDRESS_3 = "address3";
  private static final String DB_COL_PORT_2 = "port2";
  private static final String DB_COL_PORT_3 = "port3";
  private static final String DB_COL_EVENT_ONLY = "eventOnly";
  private static final String DB_COL_ADV_SEARCH = "advSearch";
  private static final String DB_COL_HIGHRES_1DIV = "highres1Div";
  private static final String DB_COL_AUTO_LOGIN = "autoLogin";
  private static final String DB_COL_ENCRYPTED = "encrypted";
  private static final String DB_COL_CONNECTION_TYPE = "connectionType";
  private static final String DB_COL_LAST_UPDATE = "lastUpdate";
  private static final String DB_COL_RELAY_WARNING = "showRelayWarning";

  private static final String DB_TABLE_CHANNEL = "ChannelTable";
  private static final String DB_COL_CHANNEL = "channel";
  private static final String DB_COL_CHANNEL_SORT = "channelSort";
  private static final String DB_COL_CLASSIC_SORT_2x2 = "classicSort2x2";
  private static final String DB_COL_CLASSIC_SORT_3x3 = "classicSort3x3";
  private static final String DB_COL_CLASSIC_SORT_4x4 = "classicSort4x4";
  private static final String DB_COL_CLASSIC_SORT_5x5 = "classicSort5x5";
  private static final String DB_COL_CLASSIC_SORT_6x6 = "classicSort6x6";
  private static final String DB_COL_PTZ_SPEED = "ptzSpeed";
  private static final String DB_COL_SHOW_POS = "showPos";
  private static final String DB_COL_LATEST_DIV = "latestDiv";

  private static final String DB_TABLE_THUMB = "ThumbTable";
  private static final String DB_COL_FILENAME = "filename";
  private static final String DB_COL_THUMBNAIL = "thumbnail";

  private static final String DB_TABLE_DVR_IMAGE = "DvrImageTable";
  private static final String DB_COL_IMAGE_URL = "imageUrl";

  private static final String DB_TABLE_EVENT = "EventTable";
  private static final String DB_COL_TITLE = "title";
  private static final String DB_COL_MESSAGE = "message";
  private static final String DB_COL_TIMESTAMP = "dateTime";
  private static final String DB_COL_EVENT_CODE = "eventCode";
  private static final String DB_COL_EVENT_PARAM = "eventParam";

  /**
   * Number of columns in the device and connection tables as created below; the joined queries use
   * them as offsets to find where each table's columns start in a "select *" row, so they must
   * change together with the create statements and the bind placeholders.
   */
  private static final int COLUMN_COUNT_DEVICE = 10;
  private static final int COLUMN_COUNT_CONNECT = 16;

  /**
   * Set once by prepare and never cleared; every static wrapper reads it through getDB and treats
   * null as "not prepared".
   */
  private static Database singleton;

  private final DatabaseHelper database;
  /**
   * Opened in the constructor and reopened lazily by invalidDB if it is null or closed; every exec
   * method goes through that check first.
   */
  private SQLiteDatabase db;

  /**
   * Filled by onUpgrade, which runs inside getWritableDatabase during construction, so it is ready
   * as soon as prepare returns; consumed once by migrateDeviceList.
   */
  private List<DeviceInfo> migration = null;

  /**
   * An open failure here is only printed; the instance is still created with db left null, and
   * invalidDB will retry the open on the first operation.
   */
  private Database(Context context) {
    Log.i(TAG, "DB prepare: version " + DATABASE_VERSION);
    database = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
    try {
      this.db = database.getWritableDatabase();
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  private static Database getDB() {
    return singleton;
  }

  /**
   * Only the first call builds the instance, so the context passed on later calls is ignored.
   */
  public static Database prepare(Context context) {
    if (singleton == null) {
      singleton = new Database(context);
    }

    return singleton;
  }

  /**
   * Reports only whether prepare has run; a singleton whose database failed to open still counts
   * as valid here.
   */
  public static boolean isInvalid() {
    return getDB() == null;
  }

  public List<DeviceInfo> getMigrationList() {
    Database holder = getDB();
    // An empty list is reported as null, so callers only need one check to see whether there is
    // anything to migrate.
    return (holder == null || holder.migration == null || holder.migration.isEmpty()) ? null : holder.migration;
  }

  /**
   * Hands the list to DBMigration to pick the device at listIndex, then clears and drops the list
   * so the migration offer is one-shot and later getMigrationList calls return null.
   */
  public DeviceInfo migrateDeviceList(int listIndex) {
    DeviceInfo device = DBMigration.migrateDeviceList(listIndex, migration);

    if (migration != null) {
      migration.clear();
      migration = null;
    }

    return device;
  }

  /**
   * Returns true when no usable database can be had. A closed or missing handle triggers one
   * reopen attempt through the helper, which may also run onCreate or onUpgrade; only if the
   * handle is still unusable after that does the caller abort.
   */
  private boolean invalidDB() {
    if (db == null || !db.isOpen()) {
      try {
        db = database.getWritableDatabase();
      } catch (Exception e) {
        e.printStackTrace();
      }

      if (db == null || !db.isOpen()) {
        new Exception("Failed to open writable DB").printStackTrace();
        return true;
      }
    }

    return false;
  }

  public static boolean updateDevice(DeviceInfo device, boolean isFullUpdate) {
    Database holder = getDB();

    return holder != null && holder.execUpdateDevices(isFullUpdate, device);
  }

  public static boolean updateDevices(List<DeviceInfo> deviceList, boolean isFullUpdate) {
    Database holder = getDB();

    // The list is copied into an array so both entry points share the varargs batch writer.
    return holder != null && holder.execUpdateDevices(isFullUpdate, deviceList.toArray(new DeviceInfo[deviceList.size()]));
  }

  /**
   * Writes every device in one transaction. Devices flagged isDiscardDevice are skipped; a missing
   * uuid is replaced by a random one on the caller's object, so the caller sees the key that was
   * stored. Connection and channel rows are written only for a full update of a device whose data
   * was loaded.
   */
  public boolean execUpdateDevices(boolean isFullUpdate, DeviceInfo... deviceList) {
    if (invalidDB()) {
      return false;
    }

    try {
      db.beginTransaction();

      for (DeviceInfo info : deviceList) {
        if (info.isDiscardDevice) {
          continue;
        }

        info.nullStringToEmpty();
        if (info.uuid == null || info.uuid.isEmpty()) {
          info.uuid = UUID.randomUUID().toString();
        }

        // The per-row writers catch their own exceptions and return false, and their results are
        // not read here, so a failed row does not stop the batch; only an exception raised in this
        // loop itself skips setTransactionSuccessful and rolls everything back.
        execUpdateDevice(info);

        if (isFullUpdate && info.isDataLoaded) {
          execUpdateConnectionInfo(info);
          execUpdateChannelInfo(info);
        }
      }

      db.setTransactionSuccessful();
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for update");
      e.printStackTrace();
      return false;
    } finally {
      // If beginTransaction itself threw, there is no open transaction to end, hence the check.
      if (db.inTransaction()) {
        db.endTransaction();
      }
    }
  }

  /**
   * Insert-or-replace keyed on uuid replaces the whole device row, so every column is rebound on
   * each save. The ten placeholders follow the createDeviceTable column order.
   */
  private boolean execUpdateDevice(DeviceInfo info) {
    if (invalidDB()) {
      return false;
    }

    try {
      SQLiteStatement statement = db.compileStatement("insert or replace into " + DB_TABLE_DEVICE + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      statement.clearBindings();
      statement.bindString(1, info.uuid);
      statement.bindString(2, SecureUtils.encrypt(info.name));
      statement.bindString(3, SecureUtils.encrypt(info.userAddr));
      statement.bindLong(4, info.userPort);
      statement.bindLong(5, info.sortIndex);
      statement.bindLong(6, info.tokenSetTime);
      statement.bindLong(7, info.isPushSupport ? 1 : 0);
      statement.bindString(8, info.deviceId);

      // The release note is stored only while a newer firmware is known; otherwise an empty string
      // is saved, which parseDeviceInfo reads back as hasNewFirmware false.
      if (info.isVersionUpdate && info.hasNewFirmware && info.releaseNote != null) {
        statement.bindString(9, info.releaseNote);
      } else {
        statement.bindString(9, "");
      }

      statement.bindLong(10, info.checkFwUpdateTime);
      statement.executeInsert();
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for update");
      e.printStackTrace();
      return false;
    }
  }

  public static boolean updateConnectionInfo(DeviceInfo info) {
    Database holder = getDB();

    return holder != null && holder.execUpdateConnectionInfo(info);
  }

  /**
   * Refuses to write unless isDataLoaded is set, so a device whose connection details were never
   * read cannot overwrite the stored row with default values. Bound in createConnectionTable
   * column order, sixteen values.
   */
  public boolean execUpdateConnectionInfo(DeviceInfo info) {
    if (invalidDB()) {
      return false;
    }

    if (!info.isDataLoaded) {
      return false;
    }

    info.nullStringToEmpty();

    try {
      // bindString throws IllegalArgumentException for a null value, which ends up in the catch
      // below and makes this return false.
      SQLiteStatement statement = db.compileStatement("insert or replace into " + DB_TABLE_CONNECT + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      statement.clearBindings();
      statement.bindString(1, info.uuid);
      statement.bindString(2, SecureUtils.encrypt(info.id));
      statement.bindString(3, SecureUtils.encrypt(info.password));
      statement.bindString(4, SecureUtils.encrypt(info.magicIp));
      statement.bindString(5, SecureUtils.encrypt(info.publicIp));
      statement.bindString(6, SecureUtils.encrypt(info.localIp));
      statement.bindLong(7, info.publicPort);
      statement.bindLong(8, info.localPort);
      statement.bindLong(9, info.onlyEventRecords ? 1 : 0);
      statement.bindLong(10, info.useEnhancedSearch ? 1 : 0);
      statement.bindLong(11, info.useHighRes1Div ? 1 : 0);
      statement.bindLong(12, info.useAutoLogin ? 1 : 0);
      statement.bindLong(13, info.isEncrypt ? 1 : 0);
      statement.bindLong(14, info.connectionType);
      statement.bindString(15, info.lastUpdate);
      statement.bindLong(16, info.isRelayWarning ? 1 : 0);
      statement.executeInsert();
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for update");
      e.printStackTrace();
      return false;
    }
  }

  public static boolean updateChannelInfo(DeviceInfo info) {
    Database holder = getDB();

    return holder != null && holder.execUpdateChannelInfo(info);
  }

  /**
   * Same guard as the connection writer. Values go into the ten channel-table columns; divideType
   * is stored in the latestDiv column.
   */
  public boolean execUpdateChannelInfo(DeviceInfo info) {
    if (invalidDB()) {
      return false;
    }

    if (!info.isDataLoaded) {
      return false;
    }

    info.nullStringToEmpty();

    try {
      SQLiteStatement statement = db.compileStatement("insert or replace into " + DB_TABLE_CHANNEL + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

      statement.clearBindings();
      statement.bindString(1, info.uuid);
      statement.bindBlob(2, info.channelSort);
      statement.bindBlob(3, info.classicSort2x2);
      statement.bindBlob(4, info.classicSort3x3);
      statement.bindBlob(5, info.classicSort4x4);
      statement.bindBlob(6, info.classicSort5x5);
      statement.bindBlob(7, info.classicSort6x6);
      statement.bindBlob(8, info.ptzSpeed);
      statement.bindLong(9, info.isShowPos ? 1 : 0);
      statement.bindLong(10, info.divideType);
      statement.executeInsert();
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for update");
      e.printStackTrace();
      return false;
    }
  }

  /**
   * Reads the device-table columns from positions 0 to 9 in create order, so it only works on
   * cursors whose row starts with the device table, as in "select *" on DeviceTable or a join with
   * DeviceTable first.
   */
  private static DeviceInfo parseDeviceInfo(Cursor cursor) {
    DeviceInfo info = new DeviceInfo();

    int index = 0;
    info.uuid = cursor.getString(index++);
    info.name = SecureUtils.decrypt(cursor.getString(index++));
    info.userAddr = SecureUtils.decrypt(cursor.getString(index++));
    info.userPort = (int) cursor.getLong(index++);
    info.sortIndex = cursor.getInt(index++);
    info.tokenSetTime = cursor.getLong(index++);
    info.isPushSupport = cursor.getLong(index++) == 1;
    info.deviceId = cursor.getString(index++);
    info.releaseNote = cursor.getString(index++);
    info.checkFwUpdateTime = cursor.getLong(index);

    // An empty note, as written by execUpdateDevice, or the literal text "null" both mean no
    // pending firmware.
    if (info.releaseNote == null || info.releaseNote.isEmpty() || info.releaseNote.equals("null")) {
      info.releaseNote = null;
      info.hasNewFirmware = false;
    } else {
      info.hasNewFirmware = true;
    }

    // Push-capable devices use the new server only when OEMSetting provides its URL; all others
    // use the old server. The two flags are always opposites.
    if (info.isPushSupport) {
      info.useNewP2pServer = OEMSetting.NEW_P2P_SERVER_URL != null;
      info.useOldP2pServer = !info.useNewP2pServer;
    } else {
      info.useOldP2pServer = true;
      info.useNewP2pServer = !info.useOldP2pServer;
    }

    info.nullStringToEmpty();
    return info;
  }

  /**
   * index is where the connection table's uuid column sits in the row; reading starts at index + 1
   * so the uuid is skipped. For the DeviceTable join, index is 10 and id comes from column 11.
   * isDataLoaded is set so that a later save may write these values back.
   */
  private static void parseConnectionInfo(Cursor cursor, int index, DeviceInfo info) {
    info.id = SecureUtils.decrypt(cursor.getString(index + 1));
    info.password = SecureUtils.decrypt(cursor.getString(index + 2));
    info.magicIp = SecureUtils.decrypt(cursor.getString(index + 3));
    info.publicIp = SecureUtils.decrypt(cursor.getString(index + 4));
    info.localIp = SecureUtils.decrypt(cursor.getString(index + 5));

    info.publicPort = (int) cursor.getLong(index + 6);
    info.localPort = (int) cursor.getLong(index + 7);

    info.onlyEventRecords = cursor.getInt(index + 8) == 1;
    info.useEnhancedSearch = cursor.getInt(index + 9) == 1;
    info.useHighRes1Div = cursor.getInt(index + 10) == 1;
    info.useAutoLogin = cursor.getInt(index + 11) == 1;
    info.isEncrypt = cursor.getInt(index + 12) == 1;
    info.connectionType = cursor.getInt(index + 13);
    info.lastUpdate = cursor.getString(index + 14);
    info.isRelayWarning = cursor.getInt(index + 15) == 1;

    info.isDataLoaded = true;
  }

  /**
   * Like parseConnectionInfo, index points at the channel table's uuid column. In the
   * connection-channel join index is 16, so channelSort is column 17 and ptzSpeed column 23.
   */
  private static void parseChannelInfo(Cursor cursor, int index, DeviceInfo info) {
    info.channelSort = cursor.getBlob(index + 1);
    info.classicSort2x2 = cursor.getBlob(index + 2);
    info.classicSort3x3 = cursor.getBlob(index + 3);
    info.classicSort4x4 = cursor.getBlob(index + 4);
    info.classicSort5x5 = cursor.getBlob(index + 5);
    info.classicSort6x6 = cursor.getBlob(index + 6);
    info.isShowPos = cursor.getInt(index + 8) == 1;

    info.divideType = cursor.getInt(index + 9);

    // Only accept stored PTZ speeds of the expected size
    byte[] ptzSpeed = cursor.getBlob(index + 7);
    // Any other stored length leaves the field on info as it was.
    if (ptzSpeed != null && ptzSpeed.length == 32) {
      info.ptzSpeed = ptzSpeed;
    }
  }

  public static List<DeviceInfo> getDeviceList() {
    Database holder = getDB();

    return holder == null ? null : holder.execGetDeviceList();
  }

  /**
   * Returns null when the database is unusable or no cursor comes back, but an empty or partly
   * filled list when a read fails midway, since the catch only logs. Only device-table columns are
   * parsed; connection and channel data need execGetAdditionalInfo.
   */
  public List<DeviceInfo> execGetDeviceList() {
    if (invalidDB()) {
      return null;
    }

    List<DeviceInfo> deviceList = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.rawQuery("select * from " + DB_TABLE_DEVICE
        + " order by " + DB_COL_DEVICE_SORT + " asc", null);

      if (cursor == null) {
        new Exception("Failed to select DB. No cursor.").printStackTrace();
        return null;
      }

      if (cursor.moveToFirst()) {
        do {
          deviceList.add(parseDeviceInfo(cursor));
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to read DB");
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return deviceList;
  }

  public static void getAdditionalInfo(DeviceInfo device) {
    Database holder = getDB();

    if (holder != null) {
      holder.execGetAdditionalInfo(device);
    }
  }

  /**
   * Fills the connection and channel fields of an already-listed device. The query joins
   * ConnectTable to ChannelTable on uuid, giving 16 connection columns at positions 0 to 15 and
   * the channel columns from 16, which is why COLUMN_COUNT_CONNECT is used as the second offset.
   * Without a connection row the device is left unchanged and isDataLoaded stays as it was.
   */
  public void execGetAdditionalInfo(DeviceInfo device) {
    if (invalidDB()) {
      return;
    }

    if (device.uuid == null) {
      Log.w(TAG, "Device has no uuid, skip to get additional info");
      return;
    }

    Cursor cursor = null;
    String query = "select * from " + DB_TABLE_CONNECT
      + " left join " + DB_TABLE_CHANNEL
      + " on " + DB_TABLE_CONNECT + "." + DB_COL_UUID + "=" + DB_TABLE_CHANNEL + "." + DB_COL_UUID
      + " where " + DB_TABLE_CONNECT + "." + DB_COL_UUID + "=?";

    try {
      cursor = db.rawQuery(query, new String[] { device.uuid });

      if (cursor == null) {
        new Exception("Failed to select DB. No cursor.").printStackTrace();
        return;
      }

      if (cursor.moveToFirst()) {
        parseConnectionInfo(cursor, 0, device);
        parseChannelInfo(cursor, COLUMN_COUNT_CONNECT, device);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to read DB");
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  public static List<DeviceInfo> getDeviceByDevId(String deviceId) {
    Database holder = getDB();

    return holder == null ? null : holder.execGetDeviceByDevId(deviceId);
  }

  public List<DeviceInfo> execGetDeviceByDevId(String deviceId) {
    if (invalidDB()) {
      return null;
    }

    // A null id is searched as the empty string because rawQuery selection arguments must not be
    // null.
    if (deviceId == null) {
      deviceId = "";
    }

    List<DeviceInfo> deviceList = new ArrayList<>();
    Cursor cursor = null;
    int index;

    // The row layout is device columns 0 to 9, connection columns 10 to 25, then channel columns
    // 26 to 35; the parse offsets below rely on this join order.
    String query = "select * from " + DB_TABLE_DEVICE
      + " left join " + DB_TABLE_CONNECT + " on "
      + DB_TABLE_DEVICE + "." + DB_COL_UUID + "=" + DB_TABLE_CONNECT + "." + DB_COL_UUID
      + " left join " + DB_TABLE_CHANNEL + " on "
      + DB_TABLE_DEVICE + "." + DB_COL_UUID + "=" + DB_TABLE_CHANNEL + "." + DB_COL_UUID
      + " where " + DB_TABLE_DEVICE + "." + DB_COL_DEVICE_ID + "=?";

    try {
      cursor = db.rawQuery(query, new String[] { deviceId });

      if (cursor == null) {
        new Exception("Failed to select DB. No cursor.").printStackTrace();
        return null;
      }

      if (cursor.moveToFirst()) {
        do {
          DeviceInfo info = parseDeviceInfo(cursor);
          // Offsets come from the column counts: connection starts at 10, channel at 10 + 16 = 26.
          index = COLUMN_COUNT_DEVICE;

          parseConnectionInfo(cursor, index, info);
          parseChannelInfo(cursor, index + COLUMN_COUNT_CONNECT, info);

          deviceList.add(info);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to read DB");
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return deviceList;
  }

  public static void removeDevice(DeviceInfo device) {
    Database holder = getDB();

    if (holder != null) {
      holder.execRemoveDevice(device);
    }
  }

  /**
   * Deletes each device's rows from the device, connection and channel tables together in one
   * transaction; thumbnails and the per-device image table are not touched. A null uuid becomes
   * the text "null" through String.valueOf and matches no normal uuid.
   */
  public void execRemoveDevice(DeviceInfo... deviceList) {
    if (invalidDB()) {
      return;
    }

    try {
      db.beginTransaction();

      for (DeviceInfo info : deviceList) {
        Object[] args = new Object[] { String.valueOf(info.uuid) };
        db.execSQL("delete from " + DB_TABLE_DEVICE + " where " + DB_COL_UUID + "=?", args);
        db.execSQL("delete from " + DB_TABLE_CONNECT + " where " + DB_COL_UUID + "=?", args);
        db.execSQL("delete from " + DB_TABLE_CHANNEL + " where " + DB_COL_UUID + "=?", args);
      }

      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for clean");
      e.printStackTrace();
    } finally {
      if (db.inTransaction()) {
        db.endTransaction();
      }
    }
  }

  /**
   * The image is always stored as PNG; PNG is lossless, so the quality argument 0 is ignored by
   * compress. Exceptions from compressing, such as a null bitmap, are caught and the save is
   * skipped.
   */
  public static void addThumbnail(String filename, Bitmap bitmap) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

      Database holder = getDB();

      if (holder != null) {
        holder.execAddThumbnail(filename, stream.toByteArray());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void execAddThumbnail(String filename, byte[] thumbnail) {
    if (invalidDB()) {
      return;
    }

    try {
      // Filename is the primary key, so saving again under the same name replaces the previous
      // image.
      SQLiteStatement statement = db.compileStatement("insert or replace into " + DB_TABLE_THUMB + " values (?,?)");
      statement.clearBindings();
      statement.bindString(1, filename);
      statement.bindBlob(2, thumbnail);
      statement.executeInsert();
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for add thumbnail");
      e.printStackTrace();
    }
  }

  public static Bitmap getThumbnail(String filename) {
    Database holder = getDB();

    return holder != null ? holder.execGetThumbnail(filename) : null;
  }

  /**
   * Returns the decoded image for the first matching row, or null when the file has no entry, the
   * blob is null, or BitmapFactory cannot decode the bytes.
   */
  public Bitmap execGetThumbnail(String filename) {
    if (invalidDB()) {
      return null;
    }

    Bitmap bitmap = null;
    Cursor cursor = null;

    String query = "select " + DB_COL_THUMBNAIL
      + " from " + DB_TABLE_THUMB
      + " where " + DB_COL_FILENAME + "=?";

    try {
      cursor = db.rawQuery(query, new String[] { String.valueOf(filename) });

      if (cursor == null) {
        if (DebugUtils.isDebugMode) {
          Log.v(TAG, "Failed to get thumbnail: " + filename);
        }
        return null;
      }

      if (cursor.moveToFirst()) {
        byte[] data = cursor.getBlob(0);

        if (data != null) {
          bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to read DB");
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return bitmap;
  }

  public static void removeThumbnail(String filename) {
    Database holder = getDB();

    if (holder != null) {
      holder.execRemoveThumbnail(filename);
    }
  }

  /**
   * All given names are deleted in one transaction; a name with no entry is a no-op.
   */
  public void execRemoveThumbnail(String... filenames) {
    if (invalidDB()) {
      return;
    }

    try {
      db.beginTransaction();

      for (String filename : filenames) {
        db.execSQL("delete from " + DB_TABLE_THUMB + " where " + DB_COL_FILENAME + "=?",
          new Object[] { String.valueOf(filename) });
      }

      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for remove thumbnail");
      e.printStackTrace();
    } finally {
      if (db.inTransaction()) {
        db.endTransaction();
      }
    }
  }

  public static List<String> getThumbnailList() {
    Database holder = getDB();

    return holder != null ? holder.execGetThumbnailList() : null;

  }

  /**
   * Lists stored thumbnail filenames in no particular order, since the query has no order by. A
   * read failure midway returns what was gathered so far.
   */
  public List<String> execGetThumbnailList() {
    if (invalidDB()) {
      return null;
    }

    List<String> fileList = new ArrayList<>();
    Cursor cursor = null;

    try {
      cursor = db.rawQuery("select " + DB_COL_FILENAME + " from " + DB_TABLE_THUMB, null);

      if (cursor == null) {
        if (DebugUtils.isDebugMode) {
          Log.v(TAG, "Failed to get thumbnail list");
        }
        return null;
      }

      if (cursor.moveToFirst()) {
        do {
          fileList.add(cursor.getString(0));
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to read DB");
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return fileList;
  }

  public static int getThumbnailCount() {
    Database holder = getDB();

    return holder != null ? holder.execGetThumbnailCount() : 0;

  }

  /**
   * count(filename) skips null names; the primary key is declared not null, so this equals the row
   * count. Returns 0 when the database cannot be opened.
   */
  public int execGetThumbnailCount() {
    if (invalidDB()) {
      return 0;
    }

    int count = 0;
    Cursor cursor = null;

    try {
      cursor = db.rawQuery("select count(" + DB_COL_FILENAME + ") from " + DB_TABLE_THUMB, null);

      if (cursor == null) {
        new Exception("Failed to select DB. No cursor.").printStackTrace();
        return 0;
      }

      if (cursor.moveToFirst()) {
        count = cursor.getInt(0);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to read DB");
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return count;
  }

  public static void addDvrImage(String deviceId, Bitmap bitmap) {
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);

      Database holder = getDB();

      if (holder != null) {
        holder.execAddDvrImage(deviceId, stream.toByteArray());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Keyed by the uuid column, which here holds the deviceId passed in; a second save for the same
   * id replaces the first image.
   */
  private void execAddDvrImage(String deviceId, byte[] image) {
    if (invalidDB()) {
      return;
    }

    try {
      SQLiteStatement statement = db.compileStatement("insert or replace into " + DB_TABLE_DVR_IMAGE + " values (?,?)");
      statement.clearBindings();
      statement.bindString(1, deviceId);
      statement.bindBlob(2, image);
      statement.executeInsert();
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for add DVR image");
      e.printStackTrace();
    }
  }

  /**
   * A null id short-circuits to null without touching the database.
   */
  public static Bitmap getDvrImage(String deviceId) {
    Database holder = null;

    if (deviceId != null) {
      holder = getDB();
    }

    return holder != null ? holder.execGetDvrImage(deviceId) : null;
  }

  public Bitmap execGetDvrImage(String deviceId) {
    if (invalidDB()) {
      return null;
    }

    Bitmap bitmap = null;
    Cursor cursor = null;

    // The image blob lives in a column named thumbnail, shared with the thumbnail table's layout.
    String query = "select " + DB_COL_THUMBNAIL
      + " from " + DB_TABLE_DVR_IMAGE
      + " where " + DB_COL_UUID + "=?";

    try {
      cursor = db.rawQuery(query, new String[] { String.valueOf(deviceId) });

      if (cursor == null) {
        if (DebugUtils.isDebugMode) {
          Log.v(TAG, "Failed to get DVR image: " + deviceId);
        }
        return null;
      }

      if (cursor.moveToFirst()) {
        byte[] data = cursor.getBlob(0);

        if (data != null) {
          bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to read DB");
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return bitmap;
  }

  /**
   * As with getDvrImage, a null id does nothing.
   */
  public static void removeDvrImage(String deviceId) {
    Database holder = null;

    if (deviceId != null) {
      holder = getDB();
    }

    if (holder != null) {
      holder.execRemoveDvrImage(deviceId);
    }
  }

  public void execRemoveDvrImage(String... deviceList) {
    if (invalidDB()) {
      return;
    }

    try {
      db.beginTransaction();

      for (String deviceId : deviceList) {
        db.execSQL("delete from " + DB_TABLE_DVR_IMAGE + " where " + DB_COL_UUID + "=?",
          new Object[] { String.valueOf(deviceId) });
      }

      db.setTransactionSuccessful();
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for remove DVR image");
      e.printStackTrace();
    } finally {
      if (db.inTransaction()) {
        db.endTransaction();
      }
    }
  }

  /**
   * Plain insert with no key, so the same event added twice gives two rows. The eight values
   * follow createEventLogTable order: title, message, time, device id, channel, code, param and
   * image URL. Not wrapped in a static helper, so callers need the instance from prepare.
   */
  public void addEvent(EventInfo event) {
    if (invalidDB()) {
      return;
    }

    event.nullStringToEmpty();

    try {
      SQLiteStatement statement = db.compileStatement("insert into " + DB_TABLE_EVENT + " values (?,?,?,?,?,?,?,?)");

      statement.clearBindings();
      statement.bindString(1, event.title);
      statement.bindString(2, event.message);
      statement.bindString(3, event.time);
      statement.bindString(4, event.deviceId);
      statement.bindLong(5, event.channel);
      statement.bindString(6, event.code);
      statement.bindString(7, event.param);
      statement.bindString(8, event.url);
      statement.executeInsert();
    } catch (Exception e) {
      Log.e(TAG, "Failed to write DB for add event info");
      e.printStackTrace();
    }
  }

  public static List<EventInfo> getEventList(int index, int pageSize) {
    Database holder = getDB();

    return holder != null ? holder.execGetEventList(index, pageSize) : null;
  }

  /**
   * Returns one page, newest first, ordered by the text in dateTime. index is a zero-based page
   * number: index 2 with pageSize 20 gives "limit 20 offset 40", rows 41 to 60. An empty list
   * means the page is past the end.
   */
  public List<EventInfo> execGetEventList(int index, int pageSize) {
    if (invalidDB()) {
      return null;
    }

    List<EventInfo> eventList = new ArrayList<>();
    Cursor cursor = null;

    String query = "select * from " + DB_TABLE_EVENT
      + " order by " + DB_COL_TIMESTAMP + " desc"
      + " limit " + pageSize + " offset " + (index * pageSize);

    try {
      cursor = db.rawQuery(query, null);

      if (cursor == null) {
        new Exception("Failed to select DB. No cursor.").printStackTrace();
        return null;
      }

      if (cursor.moveToFirst()) {
        do {
          EventInfo event = new EventInfo();
          event.title = cursor.getString(0);
          event.message = cursor.getString(1);
          event.time = cursor.getString(2);
          event.deviceId = cursor.getString(3);
          event.channel = cursor.getInt(4);
          event.code = cursor.getString(5);
          event.param = cursor.getString(6);
          event.url = cursor.getString(7);
          eventList.add(event);
        } while (cursor.moveToNext());
      }
    } catch (Exception e) {
      // Failures are printed but not logged under TAG, and whatever rows were read before the
      // failure are returned.
      e.printStackTrace();
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return eventList;
  }

  /**
   * Inner, non-static class so that onUpgrade can store its results in the enclosing instance's
   * migration field.
   */
  private class DatabaseHelper extends SQLiteOpenHelper {
    DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      createDeviceTable(db);
      createConnectionTable(db);
      createChannelTable(db);
      createThumbnailTable(db);
      createDvrImageTable(db);
      createEventLogTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int curVer, int newVer) {
      Log.i(TAG, "Upgrade DB: version " + curVer + " to " + newVer);

      if (curVer < 10) {
        createDvrImageTable(db);
      }

      if (curVer < 11) {
        createEventLogTable(db);
      }

      boolean isMigrationDone = false;

      if (curVer < 13) {
        // Device data is read before the old table is dropped and is handed back through the
        // migration field for the app to restore after opening.
        migration = DBMigration.collectMigrationData(db, curVer);

        if (DebugUtils.isDebugMode) {
          if (migration != null) {
            Log.v(TAG, migration.size() + " device(s) from previous DB");
          } else {
            Log.v(TAG, "No device found from previous DB");
          }
        }

        simpleQuery(db, "drop table " + DB_TABLE_DEVICE);
        createDeviceTable(db);
        createConnectionTable(db);
        createChannelTable(db);

        isMigrationDone = true;
      } else if (curVer < 14) {
        String alterQuery = "alter table " + DB_TABLE_CONNECT + " add column "
          + DB_COL_RELAY_WARNING + " integer default 1;";
        simpleQuery(db, alterQuery);
      }

      if (curVer < 15 && !isMigrationDone) {
        String alterQuery = "alter table " + DB_TABLE_DEVICE + " add column "
          + DB_COL_RELEASE_NOTE + " text;";
        simpleQuery(db, alterQuery);
      }

      if (curVer < 16 && !isMigrationDone) {
        String alterQuery = "alter table " + DB_TABLE_DEVICE + " add column "
          + DB_COL_FW_CHECK_TIME + " integer default 0;";
        simpleQuery(db, alterQuery);
      }

      if (curVer < 17 && !isMigrationDone) {
        // When DBMigration returns devices, the device table is rebuilt empty at the current
        // schema and the devices wait in migration to be written back; a null result leaves the
        // table as it is.
        migration = DBMigration.removeInvalidColumn(db);

        if (migration != null) {
          if (DebugUtils.isDebugMode) {
            Log.v(TAG, migration.size() + " device(s) from previous DB");
          }

          simpleQuery(db, "drop table " + DB_TABLE_DEVICE);
          createDeviceTable(db);
        }
      }
    }

    /**
     * Column order here defines the positional reads in parseDeviceInfo and the placeholder order
     * in execUpdateDevice; the port column is declared text, while the code binds and reads it as
     * a number.
     */
    private void createDeviceTable(SQLiteDatabase db) {
      String createQuery = "create table if not exists " + DB_TABLE_DEVICE + "(";
      createQuery += DB_COL_UUID + " text not null primary key, ";
      createQuery += DB_COL_NAME + " text, ";
      createQuery += DB_COL_USER_ADDR + " text, ";
      createQuery += DB_COL_USER_PORT + " text, ";
      createQuery += DB_COL_DEVICE_SORT + " integer, ";
      createQuery += DB_COL_SET_TOKEN_TIME + " integer, ";
      createQuery += DB_COL_SUPPORT_FCM + " integer, ";
      createQuery += DB_COL_DEVICE_ID + " text, ";
      createQuery += DB_COL_RELEASE_NOTE + " text, ";
      createQuery += DB_COL_FW_CHECK_TIME + " integer";
      createQuery += ");";
      simpleQuery(db, createQuery);
    }

    /**
     * Sixteen columns, matching COLUMN_COUNT_CONNECT and the positions read by
     * parseConnectionInfo.
     */
    private void createConnectionTable(SQLiteDatabase db) {
      String createQuery = "create table if not exists " + DB_TABLE_CONNECT + "(";
      createQuery += DB_COL_UUID + " text not null primary key, ";
      createQuery += DB_COL_ID + " text, ";
      createQuery += DB_COL_PASSWORD + " text, ";
      createQuery += DB_COL_ADDRESS_1 + " text, ";
      createQuery += DB_COL_ADDRESS_2 + " text, ";
      createQuery += DB_COL_ADDRESS_3 + " text, ";
      createQuery += DB_COL_PORT_2 + " integer, ";
      createQuery += DB_COL_PORT_3 + " integer, ";
      createQuery += DB_COL_EVENT_ONLY + " integer, ";
      createQuery += DB_COL_ADV_SEARCH + " integer, ";
      createQuery += DB_COL_HIGHRES_1DIV + " integer, ";
      createQuery += DB_COL_AUTO_LOGIN + " integer, ";
      createQuery += DB_COL_ENCRYPTED + " integer, ";
      createQuery += DB_COL_CONNECTION_TYPE + " integer, ";
      createQuery += DB_COL_LAST_UPDATE + " text, ";
      createQuery += DB_COL_RELAY_WARNING + " integer";
      createQuery += ");";
      simpleQuery(db, createQuery);
    }

    private void createChannelTable(SQLiteDatabase db) {
      String createQuery = "create table if not exists " + DB_TABLE_CHANNEL + "(";
      createQuery += DB_COL_UUID + " text not null primary key, ";
      createQuery += DB_COL_CHANNEL_SORT + " blob, ";
      createQuery += DB_COL_CLASSIC_SORT_2x2 + " blob, ";
      createQuery += DB_COL_CLASSIC_SORT_3x3 + " blob, ";
      createQuery += DB_COL_CLASSIC_SORT_4x4 + " blob, ";
      createQuery += DB_COL_CLASSIC_SORT_5x5 + " blob, ";
      createQuery += DB_COL_CLASSIC_SORT_6x6 + " blob, ";
      createQuery += DB_COL_PTZ_SPEED + " blob, ";
      createQuery += DB_COL_SHOW_POS + " integer, ";
      createQuery += DB_COL_LATEST_DIV + " integer";
      createQuery += ");";
      simpleQuery(db, createQuery);
    }

    private void createThumbnailTable(SQLiteDatabase db) {
      String query = "create table if not exists " + DB_TABLE_THUMB + "(";
      query += DB_COL_FILENAME + " text not null primary key, ";
      query += DB_COL_THUMBNAIL + " blob";
      query += ");";
      simpleQuery(db, query);
    }

    private void createDvrImageTable(SQLiteDatabase db) {
      String query = "create table if not exists " + DB_TABLE_DVR_IMAGE + "(";
      query += DB_COL_UUID + " text not null primary key, ";
      query += DB_COL_THUMBNAIL + " blob";
      query += ");";
      simpleQuery(db, query);
    }

    private void createEventLogTable(SQLiteDatabase db) {
      // Title, message, time and device id are declared not null, so addEvent normalises nulls
      // before binding.
      String query = "create table if not exists " + DB_TABLE_EVENT + "(";
      query += DB_COL_TITLE + " text not null, ";
      query += DB_COL_MESSAGE + " text not null, ";
      query += DB_COL_TIMESTAMP + " text not null, ";
      query += DB_COL_DEVICE_ID + " text not null, ";
      query += DB_COL_CHANNEL + " integer, ";
      query += DB_COL_EVENT_CODE + " text, ";
      query += DB_COL_EVENT_PARAM + " text, ";
      query += DB_COL_IMAGE_URL + " text";
      query += ");";
      simpleQuery(db, query);
    }

    /**
     * Errors are logged and swallowed, so a failing create, drop or alter does not stop the
     * remaining upgrade steps or the open.
     */
    private void simpleQuery(SQLiteDatabase db, String query) {
      try {
        if (DebugUtils.isDebugMode) {
          Log.v(TAG, "SQLite: " + query);
        }
        db.execSQL(query);
      } catch (Exception e) {
        Log.e(TAG, "Failed to write DB: " + query);
        e.printStackTrace();
      }
    }
  }

  /**
   * Static delegate that needs no prepared singleton; the reading is done by DBMigration from the
   * given file path.
   */
  public static ArrayList<DeviceInfo> getDeviceListFromOldDB(String dbPath) {
    return DBMigration.getDeviceListFromOldDB(dbPath);
  }
}
