/*
 * Holds the process-wide debug flag that CommonUtils.prepare loads from preferences.
 */
package com.lanvolio.unixbased.libs;

public class DebugUtils {
    public static boolean isDebugMode = false;
}
