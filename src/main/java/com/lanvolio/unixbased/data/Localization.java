/*
 * Loads key/value text strings into one static map and answers lookups from it.
 * loadLocalizationStrings clears the map and merges files in a fixed order, so later files
 * overwrite earlier keys. The string methods then read the map, falling back to the key itself or
 * to an empty string. isInvalid reports true until a load puts at least one entry in.
 */
package com.lanvolio.unixbased.data;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.utils.DSApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

public class Localization {
    private static final String TAG = "3R_Localize";
    private static final String DEFAULT_LANGUAGE = "en";

    private static final HashMap<String, String> localizeData = new HashMap<>();

    public static boolean isInvalid() {
        return localizeData.isEmpty();
    }

    public static void loadLocalizationStrings(Application app) {
        final Locale locale;

        // Below API 24 the single configuration locale is used; from API 24 the first entry of the
        // locale list is used.
        if (Build.VERSION.SDK_INT < 24) {
            locale = app.getResources().getConfiguration().locale;
        } else {
            locale = app.getResources().getConfiguration().getLocales().get(0);
        }

        String language = locale.getLanguage();
        String country = locale.getCountry();

        if (DebugUtils.isDebugMode) {
            Log.i(TAG, "Current locale: " + language + "-" + country);
        }

        localizeData.clear();

        // The load order is internal default "en" (skipped when the language is already en),
        // internal language-country, internal language, then the external files in the same two
        // forms. For a key found in every file, the external language-only value wins.
        if (!language.equals(DEFAULT_LANGUAGE)) {
            loadInternalStringFile(app, DEFAULT_LANGUAGE);
        }

        loadInternalStringFile(app, language + "-" + country);
        loadInternalStringFile(app, language);

        loadExternalStringFile(app, language + "-" + country);
        loadExternalStringFile(app, language);

        if (app instanceof DSApplication) {
            DSApplication dsApp = (DSApplication) app;
            // If app is not a DSApplication, only a warning is logged; the map still holds what
            // was loaded.
            dsApp.protectStatic(localizeData);
        } else {
            Log.w(TAG, "Failed to set localization data");
        }
    }

    private static void loadInternalStringFile(Context context, String fileName) {
        int id = context.getResources().getIdentifier(fileName, "raw", context.getPackageName());

        // An id of 0 means there is no raw resource by that name, and the file is skipped.
        if (id != 0) {
            try {
                InputStream is = context.getResources().openRawResource(id);
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder builder = new StringBuilder();
                String data;

                while ((data = reader.readLine()) != null) {
                    if (builder.length() > 0) {
                        builder.append("\n");
                    }

                    builder.append(data);
                }

                reader.close();
                is.close();

                parseLocalizationData(builder.toString());

                if (DebugUtils.isDebugMode) {
                    Log.v(TAG, "Load internal string: " + fileName);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void loadExternalStringFile(Context context, String fileName) {
        // The file is looked up in the app's external files directory as name plus ".strings", for
        // example ko-KR.strings. When the loader returns null, nothing is parsed.
        String text = IOUtils.loadStringFromFile(context.getExternalFilesDir(".") + File.separator + fileName + ".strings", StandardCharsets.UTF_8.displayName());

        if (text != null) {
            parseLocalizationData(text);

            if (DebugUtils.isDebugMode) {
                Log.v(TAG, "Load external string: " + fileName);
            }
        }
    }

    private static void parseLocalizationData(String data) {
        String[] split = data.split("\n");
        int count = 0;

        for (String part : split) {
            // Empty lines, lines starting with //, and lines without '=' are skipped. Splitting at
            // the first '=' only lets values contain '='.
            if (!part.isEmpty() && part.startsWith("//") == false) {
                String[] set = part.split("=", 2);

                if (set.length >= 2) {
                    String key = set[0].trim();
                    String value = set[1].trim().replaceAll("\\\\n", "\n");

                    if (!value.endsWith(";")) {
                        Log.e(TAG, "Semi-colon missed with " + key);
                    }

                    // Strips one character from each end of the key and the first character and
                    // last two characters of the value, so "ok" = "Done"; is stored as ok -> Done.
                    // Without the semicolon, the value still loses two trailing characters. A
                    // literal backslash-n in the value has already become a newline.
                    localizeData.put(key.substring(1, key.length() - 1), value.substring(1, value.length() - 2));
                    count++;
                }
            }
        }

        if (DebugUtils.isDebugMode) {
            Log.v(TAG, "Parse " + count + " strings from localization file");
        }
    }

    public static String string(String key) {
        String value = localizeData.get(key);

        // A missing key returns the key itself.
        return (value != null) ? value : key;
    }

    public static String string(String key, Object... arg) {
        String value = localizeData.get(key);

        if (value != null) {
            // Formats using the default locale. Unlike the one-argument form, a missing key gives
            // an empty string rather than the key.
            return String.format(value, arg);
        }

        return "";
    }
}
