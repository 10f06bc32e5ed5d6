/*
 * Converts device records (DeviceInfo) to and from shareable forms: comma-separated QR payloads
 * and their bitmaps, a versioned JSON export with encrypted fields, and imports from DNS listings,
 * P2P serial lists, CSV text and INI-style CMS exports. The parsers build fresh DeviceInfo
 * objects. saveImportData then gives them sort indexes, skips duplicates found by checkDuplication
 * against GlobalVariables.deviceList(), writes each one through Database and reloads the global
 * list. createJsonString and parseJsonString make a round trip through SecureUtils, while the QR
 * and CMS paths use Dra2JniLib for encrypted values. All members are static and hold no state
 * beyond constants.
 */
package com.lanvolio.unixbased.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.MiscUtils;
import com.lanvolio.unixbased.net.SafeJSONObject;
import com.lanvolio.unixbased.type.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * static helper class for share data, device list import/export...
 */
public class ShareDataUtils
{
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "3R_Share";
    /**
     * The export version is written as major * 100 + minor, so 2 and 0 give 200. parseJsonString
     * splits an incoming number the same way and accepts majors 1 and 2.
     */
    private static final int VERSION_MAJOR = 2;
    private static final int VERSION_MINOR = 0;

    /**
     * Returns true for the private IPv4 ranges by checking only text prefixes: "10.", "192.168.",
     * or "172." with a second octet from 16 to 31. Null gives false. The rest of the address is
     * not validated, so "10.x" also counts.
     */
    public static boolean isLocalIp(@Nullable String address)
    {
        if (address == null) {
            return false;
        }

        if (address.startsWith("10.") ||
            address.startsWith("192.168.")) {

            return true;
        }

        if (address.startsWith("172.")) {

            String[] ips = address.split("\\.");
            if (ips.length == 4) {

                int ip = ConvertUtils.toInteger(ips[1], 0);
                return (15 < ip && ip < 32);
            }
        }

        return false;
    }

    /**
     * Builds the comma-separated payload "P2P,addr,id,pw,name,flag" when userPort is 0, or
     * "DDNS,addr,port,id,pw,name,flag" otherwise, and parseQrCodeData reads the same layout. The
     * flag is 2 when isEncrypt is set and 0 otherwise.
     */
    public static String generateQrCodeData(@NonNull DeviceInfo data)
    {
        // nullStringToEmpty is called on the caller's own object before its fields are read for
        // concatenation.
        data.nullStringToEmpty();

        String address = data.userAddr;
        String userPort = String.valueOf(data.userPort);
        String name = data.name;

        // A comma would be read as a field separator, so the name's commas become spaces. The
        // parser relies on the name staying a single field.
        if (name != null) {
            name = name.replace(',', ' ');
        }

        // On the encrypted path the address, port and name are each encrypted. The id and password
        // are written unchanged in both branches.
        if (data.isEncrypt) {

            // it's already encoded in DRA2, do not encode to URL again
            address = Dra2JniLib.encryptString(0, address);
            userPort = Dra2JniLib.encryptString(0, userPort);
            name = Dra2JniLib.encryptString(0, name);

        } else {

            try {
                // URLEncoder turns spaces into "+", and the replace turns them back into spaces. A
                // literal "+" was already escaped as %2B, so it is untouched, and URLDecoder in
                // parseQrCodeData restores the rest.
                address = URLEncoder.encode(address, StandardCharsets.UTF_8.displayName());
                address = address.replaceAll("\\+", " ");

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // code support: P2P, DDNS
        if (data.userPort == 0) {
            return "P2P," + address + "," + data.id + "," + data.password + "," + name + "," + (data.isEncrypt ? 2 : 0);
        }
        else {
            return "DDNS," + address + "," + userPort + "," + data.id + "," + data.password + "," + name + "," + (data.isEncrypt ? 2 : 0);
        }
    }

    /**
     * Parses a payload from generateQrCodeData back into a DeviceInfo. Returns null for null,
     * empty or unknown-type input. The first field picks the layout, and missing trailing fields
     * stay null or 0.
     */
    public static DeviceInfo parseQrCodeData(@Nullable String code)
    {
        if (code == null || code.isEmpty()) {
            Log.w(TAG, "No QR data");
            return null;
        }

        String[] values = code.split(",");

        String address = null;
        String userPort = null;
        String id = null;
        String password = null;
        String name = null;
        int isEncrypt = 0;

        // String.split drops trailing empty strings, so input such as "," gives an empty array and
        // is rejected here.
        if (values.length < 1) {

            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Not support type of QR code: " + code);
            }
            return null;
        }

        // A password may hold commas, which split it over several fields. The name (its commas
        // replaced) and the flag stay the last two fields, so the surplus goes back to the password.
        int passwordIndex = values[0].equals("DDNS") ? 4 : 3;
        // Worked example for P2P, where the password is at index 3 and six fields are expected:
        // "P2P,h,u,p,q,n,0" splits into seven values. The first six are copied, index 3 becomes
        // "p,q", index 4 "n" and index 5 "0".
        if (values.length > passwordIndex + 3) {
            String[] fields = Arrays.copyOf(values, passwordIndex + 3);
            fields[passwordIndex] = TextUtils.join(",", Arrays.copyOfRange(values, passwordIndex, values.length - 2));
            fields[passwordIndex + 1] = values[values.length - 2];
            fields[passwordIndex + 2] = values[values.length - 1];
            values = fields;
        }

        // code support: P2P, DDNS
        if (values[0].equals("P2P")) {

            if (values.length > 1) address = values[1];
            if (values.length > 2) id = values[2];
            if (values.length > 3) password = values[3];
            if (values.length > 4) name = values[4];
            if (values.length > 5) isEncrypt = ConvertUtils.toInteger(values[5], 0);
        }
        else if (values[0].equals("DDNS")) {

            if (values.length > 1) address = values[1];
            if (values.length > 2) userPort = values[2];
            if (values.length > 3) id = values[3];
            if (values.length > 4) password = values[4];
            if (values.length > 5) name = values[5];
            if (values.length > 6) isEncrypt = ConvertUtils.toInteger(values[6], 0);
        }

        // The address stays null when the type is neither P2P nor DDNS or the payload holds only
        // the type field, so such codes are rejected.
        if (address == null) {

            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Not support type of QR code: " + code);
            }
            return null;
        }

        DeviceInfo info = new DeviceInfo();

        info.isEncrypt = (isEncrypt > 0);

        // Flag values above 1 mean the fields were DRA2-encrypted, and they are decrypted here. A
        // flag of 1 still sets isEncrypt but takes the URL-decode path. A P2P payload carries no
        // port, so its port becomes 0.
        if (isEncrypt > 1) {

            address = Dra2JniLib.decryptString(address);
            int port = (userPort != null) ? ConvertUtils.toInteger(Dra2JniLib.decryptString(userPort)) : 0;

            info.name = Dra2JniLib.decryptString(name);

            info.userAddr = address;
            info.userPort = port;
        }
        else {

            try {
                address = URLDecoder.decode(address, StandardCharsets.UTF_8.displayName());

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // userPort is null for P2P payloads. The call passes 0 as the fallback, the same value
            // generateQrCodeData uses to pick the P2P layout.
            int nPort = ConvertUtils.toInteger(userPort, 0);

            info.name = name;

            info.userAddr = address;
            info.userPort = nPort;
        }

        info.id = id;
        info.password = password;
        // Auto login is turned on only when the payload carried a non-empty id.
        info.useAutoLogin = !(id == null || id.isEmpty());

        info.nullStringToEmpty();

        return info;
    }

    /**
     * Renders text as a QR code bitmap of width by height pixels through ZXing, with UTF-8 as the
     * character set. Returns null for empty text or when encoding throws WriterException.
     */
    public static Bitmap generateQrCodeImage(
        @NonNull String text,
        int width,
        int height,
        boolean blackWhite)
    {
        if (text.isEmpty()) {
            return null;
        }

        // blackWhite inverts the image: set modules become opaque white on an opaque black
        // background. Otherwise modules are black on white.
        int colorBlack = blackWhite ? 0xFFFFFFFF : 0xFF000000;
        int colorWhite = blackWhite ? 0xFF000000 : 0xFFFFFFFF;

        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.displayName());

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(text, BarcodeFormat.QR_CODE, width, height, hints);

            // pixels to bitmap
            final int[] pixels = new int[width * height];

            int offset, y;
            for (y = 0; y < height; y++) {

                // Pixels are stored row by row, so row y starts at y * width. For example, with
                // width 200, pixel (5, 3) lands at index 605.
                offset = y * width;

                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? colorBlack : colorWhite;
                }
            }

            // RGB_565 has no alpha channel, which the opaque colors above do not need. setPixels
            // reads the row-major array with a stride equal to width.
            final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;

        } catch (WriterException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null or empty input returns "" without calling SecureUtils, so a missing JSON value decrypts
     * to an empty string.
     */
    private static String decrypt(String value)
    {
        return ((value != null) && !value.isEmpty()) ? SecureUtils.decrypt(value) : "";
    }

    /**
     * Same guard as decrypt, but through Dra2JniLib. Used for values from CMS export version 1.
     */
    private static String decryptDRA(String value)
    {
        return ((value != null) && !value.isEmpty()) ? Dra2JniLib.decryptString(value) : "";
    }

    /**
     * Replaces backslash-x escape sequences found in value, and turns null or empty input into "".
     * A null result from findStringRegex counts as no match, and the value is returned unchanged.
     */
    private static String unescapeString(String value)
    {
        if (((value == null) || value.isEmpty())) {
            return "";
        }

        // "\x48\x45\x4c\x4c\x4f" = "HELLO"
        // "서울" = "\xec\x84\x9c\xec\x9a\xb8"
        // "Seöula": => "\x53\x65\xc3\xb6\x75\x6c\x61"

        String[] patterns = MiscUtils.findStringRegex("(\\\\x[0-9a-fA-F]{2,})", value, false);
        if (patterns == null) { // no escaped string pattern
            return value;
        }

        int chr, length;
        String replace;

        for (String pattern : patterns) {

            // The first two hex digits after the backslash-x pick the case. For example, "\x41"
            // gives 65, below 128, so it is replaced with 'A'.
            chr = Integer.parseInt(pattern.substring(2, 4), 16);

            if (chr < 128) { // ascii char

                replace = String.valueOf((char)chr);
            }
            else { // multi byte char

                // For a byte of 128 or more, the loop counts its leading 1 bits and adds two hex
                // digits per bit, starting from 2, with a minimum of 6. For example, 0xc0 has two
                // leading 1 bits, giving length 6, so the digits at positions 2 to 5 are parsed as
                // one hex number and cast to a char.
                length = 2;
                for (int k = 7; k > -1 && (chr & (1 << k)) != 0;) {

                    k--;
                    length += 2;
                }

                if (length < 6) {
                    length = 6;
                }

                // When the match holds fewer hex digits than that length, it is left in the string
                // as it is.
                if (length > pattern.length()) {
                    continue; // broken pattern or too long string(over 5 byte)
                }

                replace = String.valueOf((char)Integer.parseInt(pattern.substring(2, length), 16));
            }

            // String.replace swaps every occurrence of the match, so a repeated match later in the
            // array finds nothing left to replace.
            value = value.replace(pattern, replace);
        }

        return value;
    }

    /**
     * parse JSON data from string
     */
    @Nullable
    public static List<DeviceInfo> parseJsonString(String value)
    {
        JSONTokener tokener = new JSONTokener(value);
        DeviceInfo devInfo;

        try {
            // Any exception is caught below and makes the whole result null. This covers a
            // top-level value that is not a JSON object (the cast fails) and a single malformed
            // item.
            SafeJSONObject json = new SafeJSONObject((JSONObject)tokener.nextValue());

            // The version holds major * 100 + minor, so 101 is 1.1 and 200 is 2.0. Major 1 items
            // go to parseJsonVer101 and major 2 items to parseJsonVer200.
            int version = json.getInt("version");
            int versionMajor = version / 100;
            int versionMinor = version % 100;

            if (DebugUtils.isDebugMode) {

                Log.v(TAG, "Device info JSON version " + versionMajor + "." + versionMinor);
                Log.v(TAG, "Support json version " + VERSION_MAJOR + "." + VERSION_MINOR);
            }

            if (versionMajor < 1 || versionMajor > 2) {

                Log.w(TAG, "Not support version");
                return null;
            }

            JSONArray deviceArray = json.getJSONArray("device_list");
            // A null array ends the import with null rather than an empty list.
            if (deviceArray == null) {
                return null;
            }

            ArrayList<DeviceInfo> devices = new ArrayList<>();

            for (int i = 0; i < deviceArray.length(); i++) {

                SafeJSONObject item = new SafeJSONObject(deviceArray.getJSONObject(i));

                if (versionMajor < 2) {
                    devInfo = parseJsonVer101(item);
                }
                else {
                    devInfo = parseJsonVer200(item);
                }

                devInfo.nullStringToEmpty();

                devices.add(devInfo);
            }

            return devices;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * convert device JSON data to JSON string
     */
    public static String createJsonString(@NonNull List<DeviceInfo> devices)
    {
        // Writes, by hand, the JSON that parseJsonString reads as version 200, using the keys
        // parseJsonVer200 reads. String values and the port go through secureValue, while flags
        // are written as bare true or false literals. Each item is passed to nullStringToEmpty
        // first.
        int number = 0;
        StringBuilder buffer = new StringBuilder();

        buffer.append("{\"version\":");
        buffer.append(String.valueOf(VERSION_MAJOR * 100 + VERSION_MINOR));
        buffer.append(",\"device_list\":[\n");

        for (DeviceInfo item: devices) {

            item.nullStringToEmpty();

            // The separator goes before every item except the first, which keeps the array valid.
            // An empty list gives an empty device_list array.
            if (number > 0) {
                buffer.append(",\n");
            }

            buffer.append("{\"name\":\"");
            buffer.append(secureValue(item.name));

            buffer.append("\",\"addr\":\"");
            buffer.append(secureValue(item.userAddr));

            buffer.append("\",\"port\":\"");
            // The port is encrypted as a string, so the reader decrypts it and then parses the
            // number with fallback 0.
            buffer.append(secureValue(item.userPort));

            buffer.append("\",\"umi\":");
            // umi is true for port 0, the value that marks P2P devices elsewhere in this class.
            buffer.append(item.userPort == 0);

            buffer.append(",\"id\":\"");
            buffer.append(secureValue(item.id));

            buffer.append("\",\"pw\":\"");
            buffer.append(secureValue(item.password));

            buffer.append("\",\"ero\":");
            buffer.append(item.onlyEventRecords);

            buffer.append(",\"ues\":");
            buffer.append(item.useEnhancedSearch);

            buffer.append(",\"uh1\":");
            buffer.append(item.useHighRes1Div);

            buffer.append(",\"ual\":");
            buffer.append(item.useAutoLogin);

            buffer.append(",\"enc\":");
            buffer.append(item.isEncrypt);

            buffer.append("}");

            number++;
        }

        buffer.append("\n]}");
        return buffer.toString();
    }

    /**
     * Encrypts with SecureUtils. A null input is first mapped to "" and a null result to "", so
     * the JSON never gets the text null from this helper.
     */
    private static String secureValue(String value)
    {
        String encrpted = SecureUtils.encrypt(value != null ? value : "");
        return (encrpted != null) ? encrpted : "";
    }

    /**
     * Overload for the numeric port, which is encrypted as its decimal text.
     */
    private static String secureValue(int value)
    {
        String encrpted = SecureUtils.encrypt(String.valueOf(value));
        return (encrpted != null) ? encrpted : "";
    }

    /**
     * save import data into database
     */
    public static int saveImportData(@NonNull List<DeviceInfo> deviceList)
    {
        // Imported devices are placed after the current last sort index. For example, with last
        // index 9 and three items of which one is a duplicate, the two saved devices get 10 and
        // 11, and 2 is returned.
        int sortIndex = (GlobalVariables.getLastSortIndex() + 1);
        int counter = 0;

        for (DeviceInfo item: deviceList) {

            // if device list is smaller than 1000, check duplication
            if ((deviceList.size() < 1000) &&
                (checkDuplication(item, true) != null)) {

                continue;
            }

            counter++;

            item.sortIndex = (sortIndex++);
            // Each device is marked loaded and passed to nullStringToEmpty before it is written.
            item.isDataLoaded = true;
            item.nullStringToEmpty();

            Database.updateDevice(item, true);
        }

        // update global variable
        GlobalVariables.reloadDeviceList();
        return counter;
    }

    /**
     * check duplication
     */
    @Nullable
    public static DeviceInfo checkDuplication(@NonNull DeviceInfo find, boolean checkAddress)
    {
        // only check duplication if device list is not larger than 1000
        if (GlobalVariables.deviceList().size() > 1000) {
            return null;
        }

        String address = find.userAddr;

        for (DeviceInfo item : GlobalVariables.deviceList()) {

            // check uuid first (same item - current update item)
            if ((item.uuid == null) || !item.uuid.equals(find.uuid)) {

                // check address (same address, port)
                if ((item.userAddr != null) && item.userAddr.equals(address) &&
                    (item.userPort == find.userPort)) {

                    // check name
                    if (!checkAddress || ((item.name != null) && item.name.equals(find.name))) {
                        return item;
                    }
                }
            }
        }

        return null;
    }

    /**
     * parse devices from DNS entries
     */
    @Nullable
    public static List<DeviceInfo> parseFromDNS(String bSerial, String data)
    {
        DeviceInfo device;

        ArrayList<DeviceInfo> devices = new ArrayList<>();
        String[] lines = data.split("\n");

        for (String line : lines) {

            try {
                // Each line is trimmed, and the whole line must match. Any other line is skipped
                // silently.
                Pattern pattern = Pattern.compile("^([0-9A-Fa-f]+)\\s+1\\s+A\\s+([0-9.]+)$");
                Matcher matcher = pattern.matcher(line.trim());

                if (matcher.matches()) {
                    device = new DeviceInfo();

                    try {
                        device.name = "DNS - " + matcher.group(2);
                        device.userAddr = matcher.group(1) + "." + bSerial;

                        device.userPort = 8000;
                        device.isDataLoaded = true;
                        device.nullStringToEmpty();

                        devices.add(device);

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

            } catch (PatternSyntaxException e) {
                e.printStackTrace();
            }
        }

        return devices.isEmpty() ? null : devices;
    }

    /**
     * parse devices from P2P devices
     */
    @Nullable
    public static List<DeviceInfo> parseFromP2P(String bSerial, String data)
    {
        // Each non-blank line, with double quotes removed and trimmed, becomes a P2P device: the
        // serial is its address, its port is 0, and its name is bSerial + " - " + serial. Returns
        // null when no line gives a device.
        DeviceInfo device;

        ArrayList<DeviceInfo> devices = new ArrayList<>();
        String[] lines = data.split("\n");

        for (String line : lines) {

            String serial = line.replaceAll("\"", "").trim();

            if (!serial.isEmpty()) {
                device = new DeviceInfo();
                device.name = bSerial + " - " + serial;
                device.userAddr = serial;
                device.userPort = 0;
                device.isDataLoaded = true;

                devices.add(device);
            }
        }

        return devices.isEmpty() ? null : devices;
    }

    /**
     * parse CSV file text, format: name - magic - address - public ip - public port - local ip - local port
     */
    @Nullable
    public static List<DeviceInfo> parseFromCSV(String data)
    {
        DeviceInfo device;

        ArrayList<DeviceInfo> devices = new ArrayList<>();
        String[] lines = data.split("\n");

        for (String line : lines) {

            // Only lines that are empty or start with "#" are skipped here. Other lines are not
            // trimmed first.
            if (line.isEmpty() || line.startsWith("#")) {
                continue; // comment or empty line
            }

            // Columns are split on commas or tabs. Rows with fewer than two columns are skipped,
            // and missing trailing columns become empty strings through the length checks below.
            String[] columns = line.split("[,\t]");
            if (columns.length < 2) {
                continue;
            }

            String name       = columns[0].trim();
            String magicIp    = columns[1].trim();
            String address    = (columns.length > 2) ? columns[2].trim() : "";
            String publicIp   = (columns.length > 3) ? columns[3].trim() : "";
            String publicPort = (columns.length > 4) ? columns[4].trim() : "";
            String localIp    = (columns.length > 5) ? columns[5].trim() : "";
            String localPort  = (columns.length > 6) ? columns[6].trim() : "";

            // address may include the port (address:port)
            String[] ips;
            if (address.contains(":")) {
                // Limit -1 keeps a trailing empty part, so ips[1] always exists. "host:9000" gives
                // address "host" and public port "9000". "host:" gives an empty port, which is
                // later passed to toInteger with fallback 8000.
                ips = address.split(":", -1);
                address = ips[0].trim();
                publicPort = ips[1].trim();
            }

            // An empty name takes the last non-empty value of magic IP, address, public IP and
            // local IP, checked in that order. So the local IP wins over the public IP, which wins
            // over the address, which wins over the magic IP.
            if (name.isEmpty()) {

                if (!magicIp.isEmpty()) {
                    name = magicIp;
                }
                if (!address.isEmpty()) {
                    name = address;
                }
                if (!publicIp.isEmpty()) {
                    name = publicIp;
                }
                if (!localIp.isEmpty()) {
                    name = localIp;
                }
            }

            // A row whose name and address columns are all empty is dropped.
            if (!name.isEmpty()) {

                device = new DeviceInfo();
                device.name = name;
                device.userAddr = address; // maybe public ip.
                // The user port and the public port both come from publicPort, which the
                // "address:port" split above may have replaced.
                device.userPort = ConvertUtils.toInteger(publicPort, 8000);
                device.magicIp = magicIp;
                device.publicIp = publicIp;
                device.publicPort = ConvertUtils.toInteger(publicPort, 8000);
                device.localIp = localIp;
                device.localPort = ConvertUtils.toInteger(localPort, 8000);
                device.isDataLoaded = true;

                // The device is added before the address fallback below. The list holds the same
                // object, so those changes still reach the result.
                devices.add(device);

                // set address priority, if empty
                if (!device.hasUserAddr()) {

                    if (device.hasMagicIp()) {

                        device.userAddr = device.magicIp;
                        device.userPort = 0;
                    }
                    else if (device.hasPublicIp()) {

                        device.userAddr = device.publicIp;
                        device.userPort = device.publicPort;
                    }
                    else {

                        device.userAddr = device.localIp;
                        device.userPort = device.localPort;
                    }
                }
            }
        }

        return devices.isEmpty() ? null : devices;
    }

    @Nullable
    public static List<DeviceInfo> parseCMSExport(String data)
    {
        // Reads an INI-style export. An [export] section gives "file%20version", and
        // [Device%20Information] gives "count" and turns on device parsing. Each section whose
        // name starts with Device opens a new device, whose key=value lines go to parseCmsVer0 or
        // parseCmsVer1 by file version. Returns null without a Device Information section or for a
        // file version other than 0 or 1.
        String[] lines = data.split("\n");

        DeviceInfo device = null;
        ArrayList<DeviceInfo> devices = new ArrayList<>();

        boolean hasDeviceInfo = false;
        boolean isDeviceList = false;
        boolean isExportFlag = false;

        int fileVersion = 0;
        int count = 0;

        String section;

        for (String line : lines) {

            line = line.trim();

            if (line.isEmpty()) {
                continue;
            }

            if (line.startsWith("[")) {

                // Section names are compared after all brackets are removed.
                // "Device%20Information" is tested before the startsWith("Device") branch, since
                // that branch would otherwise open a device for it.
                section = line.replaceAll("[\\[\\]]", "");

                if (section.equals("export")) {

                    isDeviceList = false;
                    isExportFlag = true;
                }
                else if (section.equals("Device%20Information")) {

                    hasDeviceInfo = true;
                    isDeviceList = true;
                    isExportFlag = false;
                }
                else if (section.startsWith("Device")) {

                    // Starting a new device section flushes the device being filled. The last
                    // device is flushed after the loop.
                    if (device != null) {

                        device.isDataLoaded = true;
                        device.nullStringToEmpty();

                        devices.add(device);
                    }

                    device = new DeviceInfo();
                }
                else { // other

                    // Any other section flushes the current device and stops key parsing until a
                    // known section starts again.
                    if (device != null) {

                        device.isDataLoaded = true;
                        device.nullStringToEmpty();

                        devices.add(device);
                    }

                    isDeviceList = false;
                    isExportFlag = false;
                    device = null;
                }
            }
            else if (isDeviceList || isExportFlag) {

                // Splitting at the first "=" only keeps any "=" inside the value. Keys are
                // lowercased, so matching ignores case. Lines without "=" are ignored.
                String[] values = line.split("=",2);
                if (values.length >= 2) {

                    String name = values[0].trim().toLowerCase();
                    String value = values[1].trim();

                    if (isExportFlag == true) { // export flag

                        if (name.equals("file%20version")) {
                            fileVersion = ConvertUtils.toInteger(value);
                        }
                        continue;
                    }

                    // Until the first device section opens, the only key read in the device list
                    // is "count".
                    if (device == null) { // device count

                        if (name.equals("count")) {
                            count = ConvertUtils.toInteger(value);
                        }
                        continue;
                    }

                    // fileVersion starts at 0, so a file with no [export] section is read with the
                    // plain-text format.
                    if (fileVersion == 0) {
                        parseCmsVer0(name, value, device);
                    }
                    else if (fileVersion == 1) {
                        parseCmsVer1(name, value, device);
                    }
                    else {
                        Log.w(TAG, "Not support CMS export version: " + fileVersion);
                        return null;
                    }
                }
            }
        }

        // last one
        if (device != null) {

            device.isDataLoaded = true;
            device.nullStringToEmpty();

            devices.add(device);
        }

        // if real number of devices are not equal to count, just log. it does not matter
        if (devices.size() != count) {
            Log.w(TAG, "Import device list not matched: " + devices.size() + " / " + count);
        }

        // The devices are returned, possibly as an empty list, only when a Device Information
        // section was seen.
        return hasDeviceInfo ? devices : null;
    }

    /**
     * Copies one key of a version 0 device section into device as plain text. The name is
     * unescaped, the port falls back to 0, and unknown keys are ignored.
     */
    private static void parseCmsVer0(String name, String value, DeviceInfo device)
    {
        switch (name.toLowerCase()) {

            case "ip":
                device.userAddr = value;
                break;

            case "name":
                device.name = unescapeString(value);
                break;

            case "port":
                device.userPort = ConvertUtils.toInteger(value, 0);
                break;

            case "id":
                device.id = value;
                break;

            case "password":
                device.password = value;
                break;
        }
    }

    /**
     * Version 1 stores ip, port, id and password DRA2-encrypted, so they pass through decryptDRA,
     * where empty values become "". The name is only unescaped, and "encryption" sets isEncrypt.
     * Unknown keys are ignored.
     */
    private static void parseCmsVer1(String name, String value, DeviceInfo device)
    {
        switch (name.toLowerCase()) {

            case "ip":
                device.userAddr = decryptDRA(value);
                break;

            case "name":
                device.name = unescapeString(value);
                break;

            case "port":
                device.userPort = ConvertUtils.toInteger(decryptDRA(value), 0);
                break;

            case "id":
                device.id = decryptDRA(value);
                break;

            case "password":
                device.password = decryptDRA(value);
                break;

            case "encryption":
                device.isEncrypt = ConvertUtils.toBoolean(value);
                break;
        }
    }

    /**
     * Reads a version 1.x item with descriptive key names. Only the password is encrypted
     * (SecureUtils), and isEncrypt defaults to false when absent. Any JSONException propagates to
     * parseJsonString, which then returns null for the whole list.
     */
    private static DeviceInfo parseJsonVer101(SafeJSONObject json) throws JSONException
    {
        DeviceInfo device = new DeviceInfo();

        device.name = json.getString("name");
        device.userAddr = json.getString("address");
        device.userPort = json.getInt("port");

        device.id = json.getString("id");
        device.password = decrypt(json.getString("password"));

        device.onlyEventRecords = json.getBoolean("onlyEventRecords");
        device.useEnhancedSearch = json.getBoolean("useEnhancedSearch");

        device.useHighRes1Div = json.getBoolean("useHighres1Div");
        device.useAutoLogin = json.getBoolean("useAutoLogin");

        device.isEncrypt = json.getBoolean("isEncrypt", false);
        device.isDataLoaded = true;

        return device;
    }

    /**
     * Reads items in the layout createJsonString writes, using the same short keys. Every string
     * field is decrypted with SecureUtils, and the port is decrypted and then parsed with fallback
     * 0. isEncrypt defaults to false when "enc" is missing.
     */
    private static DeviceInfo parseJsonVer200(SafeJSONObject json) throws JSONException
    {
        DeviceInfo device = new DeviceInfo();

        device.name = decrypt(json.getString("name"));
        device.userAddr = decrypt(json.getString("addr"));
        device.userPort = ConvertUtils.toInteger(decrypt(json.getString("port")), 0);

        device.id = decrypt(json.getString("id"));
        device.password = decrypt(json.getString("pw"));

        device.onlyEventRecords = json.getBoolean("ero");
        device.useEnhancedSearch = json.getBoolean("ues");

        device.useHighRes1Div = json.getBoolean("uh1");
        device.useAutoLogin = json.getBoolean("ual");

        device.isEncrypt = json.getBoolean("enc", false);
        device.isDataLoaded = true;

        return device;
    }
}
