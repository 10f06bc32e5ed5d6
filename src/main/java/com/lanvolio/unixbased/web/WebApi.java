/*
 * Queries two notification-server endpoints, passing null for the other two arguments. Each hands
 * NetworkConnection a parsing callback that writes into the caller's NetworkResult. Each method
 * returns true when the stored response code is below 400. The callback's success, resultCode and
 * message describe the payload.
 */
package com.lanvolio.unixbased.web;

import android.util.Log;

import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.net.InputStreamProcess;
import com.lanvolio.unixbased.net.NetworkConnection;
import com.lanvolio.unixbased.net.SafeJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApi {
    private static final String TAG = "Vendor_WebApi";

    /**
     * Fills result from the server_status field. The boolean return reflects only the HTTP code,
     * so a 200 reply reporting NG still returns true with result.success false.
     */
    public static boolean getServerStatus(final NetworkConnection.NetworkResult result) {
        final String API_URL = "http://notification.example:9000/Notification/GetServerStatus";
        if (DebugUtils.isDebugMode) Log.i(TAG, API_URL);

        result.responseCode = NetworkConnection.processResponseFromServer(API_URL, null, null, new InputStreamProcess<NetworkConnection.NetworkResult>(result) {
            @Override
            public void parsing(Object response) throws JSONException {
                SafeJSONObject json = new SafeJSONObject((JSONObject) response);
                if (DebugUtils.isDebugMode) Log.v(TAG, response.toString());

                result.message = json.getString("server_status");
                // Only a case-insensitive "NG" marks failure (-1). A missing status or any other
                // text, such as "ok", yields 0 and success true.
                if (result.message == null) {
                    result.resultCode = 0;
                } else {
                    result.resultCode = result.message.equalsIgnoreCase("NG") ? -1 : 0;
                }

                result.success = result.resultCode == 0;
            }
        });

        return (result.responseCode < 400);
    }

    public static boolean getServerNotification(final NetworkConnection.NetworkResult result) {
        final String API_URL = "http://notification.example:9000/Notification/GetServerNotification";
        if (DebugUtils.isDebugMode) Log.i(TAG, API_URL);

        result.responseCode = NetworkConnection.processResponseFromServer(API_URL, null, null, new InputStreamProcess<NetworkConnection.NetworkResult>(result) {
            @Override
            public void parsing(Object response) throws JSONException {
                SafeJSONObject json = new SafeJSONObject((JSONObject) response);
                if (DebugUtils.isDebugMode) Log.v(TAG, response.toString());

                // valid_date arrives in seconds and is scaled to milliseconds, so 1500 becomes
                // 1500000. Success therefore means the expiry time is still ahead of the device
                // clock.
                long valid_date = json.getLong("valid_date") * 1000L;
                result.success = valid_date > System.currentTimeMillis();
                result.resultCode = json.getInt("Message id");
                // A missing message defaults to empty, and each <br> tag becomes a newline.
                result.message = json.getString("message", "").replaceAll("<br>", "\n");
            }
        });

        return (result.responseCode < 400);
    }
}
