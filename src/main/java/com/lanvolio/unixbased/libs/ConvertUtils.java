/*
 * Converts between epoch milliseconds and date-time strings or fields, parses booleans, ints,
 * longs and comma lists from loosely formatted strings, and encrypts or decrypts bytes with AES in
 * CBC mode. The TIME_* codes select both the pattern millisToDateString writes and the fixed
 * character positions dateToMillis reads, so a string written with one code parses back with the
 * same code; removeDateFromMillis and removeTimeFromMillis rely on that round trip. Every parser
 * falls back to a default value or an empty result instead of throwing, and logs only when
 * DebugUtils.isDebugMode is set.
 */
package com.lanvolio.unixbased.libs;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ConvertUtils {
    //
    // Constants
    //
    public static final long MILLIS_A_MINUTE = 60 * 1000L;
    public static final long MILLIS_AN_HOUR = MILLIS_A_MINUTE * 60;
    public static final long MILLIS_A_DAY = MILLIS_AN_HOUR * 24;

    /**
     * Format codes shared by millisToDateString and dateToMillis; an unknown code formats with the
     * full yyyy-MM-dd hh:mm:ss pattern but parses to 0.
     */
    public static final int TIME_HH_MM = 0xBA00;
    public static final int TIME_HH_MM_SS = 0xBA01;
    public static final int TIME_YYYY_MM_DD = 0xBA20;
    public static final int TIME_YYYY_MM_DD_HH_MM = 0xBA21;
    public static final int TIME_YYYY_MM_DD_HH_MM_SS = 0xBA22;
    public static final int TIME_YYYYMMDDHHMMSS = 0xBA23;
    public static final int TIME_MM_DD = 0xBA30;

    private static final String TAG = "DS_Convert";

    public static final boolean showStackTrace = false;

    @Nullable
    public static byte[] encryptAES256(byte[] iv, byte[] key, byte[] data) {
        // AES in CBC needs a 16-byte IV and a 16, 24 or 32-byte key; other lengths make init
        // throw, which is caught and turned into a null return.
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");

        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
            // PKCS5 padding rounds up to the next multiple of 16 and always adds at least one
            // byte: 20 input bytes give 32, and 16 give 32.
            byte[] encrypted = cipher.doFinal(data);
            return encrypted;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A wrong key usually surfaces as a padding failure in doFinal, which is caught and returns
     * null.
     */
    @Nullable
    public static byte[] decryptAES256(byte[] iv, byte[] key, byte[] encrypted) {
        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        final SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            byte[] decrypted = cipher.doFinal(encrypted);
            return decrypted;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    //
    // Milli-Second
    //
    public static long removeDateFromMillis(boolean isUtc, long timestamp) {
        // Keeps only the time of day, parsed back onto 1970-01-01 in the same zone; in UTC,
        // 12:34:56 on any day gives 45296000.
        String dateTime = millisToDateString(isUtc, timestamp, TIME_HH_MM_SS);
        return dateToMillis(isUtc, dateTime, TIME_HH_MM_SS);
    }

    /**
     * Round-trips through yyyy-MM-dd, giving midnight of the same calendar day in the chosen zone.
     */
    public static long removeTimeFromMillis(boolean isUtc, long timestamp) {
        String dateTime = millisToDateString(isUtc, timestamp, TIME_YYYY_MM_DD);
        return dateToMillis(isUtc, dateTime, TIME_YYYY_MM_DD);
    }

    public static long timeToMillis(boolean isUtc, int hour, int minute, int sec) {
        return dateToMillis(isUtc, 1970, 1, 1, hour, minute, sec);
    }

    /**
     * Month is 1-based here and shifted to Calendar's 0-based field. Zeroing the calendar first
     * leaves milliseconds at 0, and the modulo drops any remaining sub-second part. Example: UTC
     * 1970, 1, 1, 0, 1, 5 gives 65000.
     */
    public static long dateToMillis(boolean isUtc, int year, int month, int day, int hour, int minute, int sec) {
        Calendar cal;
        if (isUtc) {
            cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        } else {
            // Calendar.getInstance(Locale) uses the default time zone; the locale affects only the
            // calendar type.
            cal = Calendar.getInstance(Locale.getDefault());
        }
        cal.setTimeInMillis(0);
        cal.set(year, month - 1, day, hour, minute, sec);

        long millis = cal.getTimeInMillis();
        millis = millis - (millis % 1000);
        return millis;
    }

    public static long dateToMillis(boolean isUtc, String dateTime, int format) {
        if (dateTime == null) {
            new Exception("Failed to convert date-time to ms. No dateTime.").printStackTrace();
            return 0;
        }
        // Defaults for the fields a format does not carry, so a time-only format lands on
        // 1970-01-01.
        int year = 1970;
        int month = 1;
        int day = 1;
        int hour = 0;
        int minute = 0;
        int sec_s = 0;

        try {
            // Each case reads fixed character positions and never checks separators: for
            // TIME_HH_MM, "12:34" and "12x34" both give hour 12, minute 34.
            switch (format) {
                case TIME_HH_MM:
                    hour = Integer.parseInt(dateTime.substring(0, 2));
                    minute = Integer.parseInt(dateTime.substring(3, 5));
                    break;
                case TIME_HH_MM_SS:
                    sec_s = Integer.parseInt(dateTime.substring(6, 8));
                    hour = Integer.parseInt(dateTime.substring(0, 2));
                    minute = Integer.parseInt(dateTime.substring(3, 5));
                    break;
                case TIME_YYYY_MM_DD:
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(5, 7));
                    day = Integer.parseInt(dateTime.substring(8, 10));
                    break;
                case TIME_YYYY_MM_DD_HH_MM:
                    hour = Integer.parseInt(dateTime.substring(11, 13));
                    minute = Integer.parseInt(dateTime.substring(14, 16));
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(5, 7));
                    day = Integer.parseInt(dateTime.substring(8, 10));
                    break;
                case TIME_YYYY_MM_DD_HH_MM_SS:
                    sec_s = Integer.parseInt(dateTime.substring(17, 19));
                    hour = Integer.parseInt(dateTime.substring(11, 13));
                    minute = Integer.parseInt(dateTime.substring(14, 16));
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(5, 7));
                    day = Integer.parseInt(dateTime.substring(8, 10));
                    break;
                // The date digits are required, but a string of only 8 digits leaves the time at
                // 00:00:00 through the inner catch.
                case TIME_YYYYMMDDHHMMSS:
                    year = Integer.parseInt(dateTime.substring(0, 4));
                    month = Integer.parseInt(dateTime.substring(4, 6));
                    day = Integer.parseInt(dateTime.substring(6, 8));
                    try {
                        hour = Integer.parseInt(dateTime.substring(8, 10));
                        minute = Integer.parseInt(dateTime.substring(10, 12));
                        sec_s = Integer.parseInt(dateTime.substring(12, 14));
                    } catch (IndexOutOfBoundsException | NumberFormatException e) {
                        if (DebugUtils.isDebugMode) {
                            Log.e(TAG, "Invalid data: " + dateTime + " (" + format + ")");
                        }
                    }
                    break;
                // Year stays at the 1970 default.
                case TIME_MM_DD:
                    month = Integer.parseInt(dateTime.substring(0, 2));
                    day = Integer.parseInt(dateTime.substring(3, 5));
                    break;
                default:
                    return 0;
            }
        }
        catch (IndexOutOfBoundsException | NumberFormatException e) {
            // Parsing stops at the first bad field; fields read before it keep their values and
            // the rest stay default. For TIME_YYYY_MM_DD_HH_MM_SS seconds are read first, so a bad
            // seconds field leaves every field at its default.
            if (DebugUtils.isDebugMode) {
                Log.e(TAG, "Invalid data: " + dateTime + " (" + format + ")");
            }
        }
        return dateToMillis(isUtc, year, month, day, hour, minute, sec_s);
    }

    public static String millisToDateString(boolean isUtc, long time, int format) {
        // Fallback pattern, also the one used for TIME_YYYY_MM_DD_HH_MM_SS.
        String dateFormat = "yyyy-MM-dd hh:mm:ss";
        switch (format) {
            case TIME_HH_MM:
                dateFormat = "hh:mm";
                break;
            case TIME_HH_MM_SS:
                dateFormat = "hh:mm:ss";
                break;
            case TIME_YYYY_MM_DD:
                dateFormat = "yyyy-MM-dd";
                break;
            case TIME_YYYY_MM_DD_HH_MM:
                dateFormat = "yyyy-MM-dd hh:mm";
                break;
            case TIME_YYYY_MM_DD_HH_MM_SS:
                break;
            case TIME_YYYYMMDDHHMMSS:
                dateFormat = "yyyyMMddhhmmss";
                break;
            case TIME_MM_DD:
                dateFormat = "MM-dd";
                break;
        }
        return millisToDateString(isUtc, time, dateFormat);
    }

    /**
     * hh is filled from HOUR_OF_DAY, so 14:05 prints as 14, not 02. MMM is replaced before MM so
     * it becomes a month name, and because replace is case-sensitive, MM (month) and mm (minute)
     * stay distinct.
     */
    public static String millisToDateString(boolean isUtc, long millis, String format) {
        if (format != null && !format.isEmpty()) {
            int[] d = millisToSplitDateTime(isUtc, millis);
            // The locale is fixed, so digit formatting does not follow the device locale.
            String yyyy = String.format(Locale.KOREA, "%04d", d[0]);
            String MM = String.format(Locale.KOREA, "%02d", d[1]);
            String dd = String.format(Locale.KOREA, "%02d", d[2]);
            String hh = String.format(Locale.KOREA, "%02d", d[3]);
            String mm = String.format(Locale.KOREA, "%02d", d[4]);
            String ss = String.format(Locale.KOREA, "%02d", d[5]);
            String MMM = convertMonthString(MM);

            return format.replace("yyyy", yyyy)
                    .replace("MMM", MMM)
                    .replace("MM", MM)
                    .replace("dd", dd)
                    .replace("hh", hh)
                    .replace("mm", mm)
                    .replace("ss", ss);
        } else {
            // A null or empty pattern gives an empty string after a printed stack trace.
            new Exception("Failed to convert ms to date-time. No format.").printStackTrace();
            return "";
        }
    }

    /**
     * Maps "01" to "12" onto English month abbreviations; anything else comes back unchanged.
     */
    private static String convertMonthString(String month) {
        switch (month) {
            case "01":
                return "Jan";
            case "02":
                return "Feb";
            case "03":
                return "Mar";
            case "04":
                return "Apr";
            case "05":
                return "May";
            case "06":
                return "Jun";
            case "07":
                return "Jul";
            case "08":
                return "Aug";
            case "09":
                return "Sep";
            case "10":
                return "Oct";
            case "11":
                return "Nov";
            case "12":
                return "Dec";
        }
        return month;
    }

    @SuppressWarnings("WeakerAccess")
    public static int[] millisToSplitDateTime(boolean isUtc, long timestamp) {
        Calendar cal;
        if (isUtc) {
            cal = Calendar.getInstance(TimeZone.getTimeZone("utc"));
        } else {
            cal = Calendar.getInstance(Locale.getDefault());
        }
        cal.setTimeInMillis(timestamp);
        int[] result = {
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                cal.get(Calendar.SECOND),
                cal.get(Calendar.MILLISECOND)
        };
        return result;
    }

    //
    // Primary
    //
    public static boolean toBoolean(String value) {
        return toBoolean(value, false);
    }

    /**
     * Example: " yes " trims to "yes", which is neither word, so toInteger strips it to nothing
     * and returns 0, giving false; "2" or "-1" give true. Whitespace-only input returns
     * defaultValue without the debug log.
     */
    public static boolean toBoolean(String value, boolean defaultValue) {
        if (value != null && !value.isEmpty()) {
            value = value.trim();
            if (value.length() < 1) {
                return defaultValue;
            }
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else if (value.equalsIgnoreCase("false")) {
                return false;
            } else {
                return toInteger(value, 0) != 0;
            }
        } else {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to convert boolean. No value.");
            }
            return defaultValue;
        }
    }

    public static int toInteger(String value) {
        return toInteger(value, -1);
    }

    public static int toInteger(String value, int defaultValue) {
        if (value != null && !value.isEmpty()) {
            value = value.trim();
            // Deletes everything but digits and minus signs: " 1,234 " becomes 1234, "3.7" becomes
            // 37, and "1-2" fails to parse and returns defaultValue.
            value = value.replaceAll("[^0-9-]", "");
            if (value.length() < 1) {
                return defaultValue;
            }
            try {
                // A value beyond int range also throws NumberFormatException and returns
                // defaultValue.
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return defaultValue;
            }
        } else {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to convert integer. No value.");
            }
            return defaultValue;
        }
    }

    /**
     * -1 is the failure value, so a failure looks the same as parsing "-1".
     */
    public static long toLong(String value) {
        return toLong(value, -1L);
    }

    public static long toLong(String value, long defaultValue) {
        if (value != null && !value.isEmpty()) {
            value = value.trim();
            // Same filtering as toInteger, parsed as a long.
            value = value.replaceAll("[^0-9-]", "");
            if (value.length() < 1) {
                return defaultValue;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return defaultValue;
            }
        } else {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to convert long. No value.");
            }
            return defaultValue;
        }
    }

    //
    // List & array convert
    //
    public static List<Integer> toIntArray(String value) {
        return toIntArray(value, ",");
    }

    /**
     * regex goes to String.split as a regular expression, so characters such as . or | need
     * escaping. Blank pieces are skipped but a non-numeric piece adds 0: "1, ,x,3" gives [1, 0,
     * 3].
     */
    public static List<Integer> toIntArray(String value, String regex) {
        ArrayList<Integer> result = new ArrayList<>();

        if (value != null && !value.isEmpty()) {
            if (regex != null && !regex.isEmpty()) {
                value = value.trim();
                String[] data = value.split(regex);
                for (String one : data) {
                    if (one != null && one.trim().length() > 0) {
                        int v = toInteger(one, 0);
                        result.add(v);
                    }
                }
            } else if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to convert string to integer array. No regex.");
            }
        } else {
            if (DebugUtils.isDebugMode) {
                Log.w(TAG, "Failed to convert string to integer array. No value.");
            }
        }
        return result;
    }

    /**
     * A null or empty list gives an empty string; otherwise the same comma join as
     * toString(Integer...).
     */
    public static String intArrToString(List<Integer> list) {
        String result = "";
        if (list != null && !list.isEmpty()) {
            Integer[] temp = new Integer[list.size()];
            list.toArray(temp);
            result = toString(temp);
        } else if (DebugUtils.isDebugMode) {
            Log.w(TAG, "Failed to convert integer array to string. No list.");
        }
        return result;
    }

    /**
     * Joins with commas and no spaces, and a null element appears as null: [1, 2, 3] gives
     * "1,2,3".
     */
    public static String toString(Integer... list) {
        StringBuilder result = new StringBuilder();
        if (list != null && list.length >= 1) {
            for (Integer one : list) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(one);
            }
        } else if (DebugUtils.isDebugMode) {
            Log.w(TAG, "Failed to convert integer array to string. No list.");
        }
        return result.toString();
    }

    /**
     * Same joining rules as the Integer version.
     */
    public static String toString(Long... list) {
        StringBuilder result = new StringBuilder();
        if (list != null && list.length >= 1) {
            for (Long one : list) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(one);
            }
        } else if (DebugUtils.isDebugMode) {
            Log.w(TAG, "Failed to convert long array to string. No list.");
        }
        return result.toString();
    }

    /**
     * Same joining rules; an element holding a comma cannot be split back into the original items.
     */
    public static String toString(String... list) {
        StringBuilder result = new StringBuilder();
        if (list != null && list.length >= 1) {
            for (String one : list) {
                if (result.length() > 0) {
                    result.append(",");
                }
                result.append(one);
            }
        } else if (DebugUtils.isDebugMode) {
            Log.w(TAG, "Failed to convert string array to string. No list.");
        }
        return result.toString();
    }
}
