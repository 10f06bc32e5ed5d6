package com.lanvolio.unixbased.net;

import android.util.Log;

import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.DebugUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class NetworkConnection {
    private static final String TAG = "DS_NetConnect";

	//region Internal constants
	private static final int CONNECTION_TIMEOUT = 3000;
	private static final int SOCKET_TIMEOUT = 3000;
	//endregion

	//region Variables
    private static HttpCookie savedCookie = null;
	//endregion

    @SuppressWarnings("unused")
	public static void prepare() {
    	// Force to close all connection
        System.setProperty("http.keepAlive", "false");
        resetCookie();
    }

	//region Cookies manage
    private static void saveCookie(URLConnection connection) {
        final List<String> cookieHeaders = connection.getHeaderFields().get("Set-Cookie");
        // Only the first Set-Cookie header and its first cookie are kept, replacing any earlier
        // one; no header leaves the saved cookie as it was.
        if (cookieHeaders != null && !cookieHeaders.isEmpty()) savedCookie = HttpCookie.parse(cookieHeaders.get(0)).get(0);

        if (DebugUtils.isDebugMode) Log.v(TAG, "Save cookie: " + ((savedCookie != null)? savedCookie.getName() : "no cookie"));
    }

    private static void setCookie(URLConnection connection) {
        if (DebugUtils.isDebugMode) Log.v(TAG, "Set cookie: " + ((savedCookie != null)? savedCookie.getName() : "no cookie"));
        if (savedCookie != null) {
            connection.setRequestProperty("Cookie", savedCookie.toString());
        }
    }

    public static void resetCookie() {
        savedCookie = null;
        if (DebugUtils.isDebugMode) Log.i(TAG, "Cookie removed");
    }
	//endregion

    //region processRequestFromServer
	@SuppressWarnings("unused")
	public static int processResponseFromServer(String url,
                                                NetworkParams params, String charsetStr,
                                                InputStreamProcess<?> dsProcess) {
		return processResponseFromServer(url, params, charsetStr, dsProcess, false);
	}

	/**
	 * Send network request
	 * @param url URL to connect
	 * @param params Params to send
	 * @param charsetStr String of Charset
	 * @param dsProcess Process response data from server
	 * @param storeCookie true to save cookie
	 * @return HttpURLConnection response code
	 */
	public static int processResponseFromServer(String url,
												NetworkParams params, String charsetStr,
												InputStreamProcess<?> dsProcess, boolean storeCookie) {
		// Returned when a network exception is thrown, so callers can tell it apart from an HTTP
		// status.
		int resultCode = 54798;
    	try {
			int responseCode = processResponseFromServer(url, params, charsetStr, dsProcess, storeCookie, false);
			// Codes of 400 and above are logged and returned as they are; lower codes return at
			// once.
			if (responseCode >= 400) {
				if (DebugUtils.isDebugMode) Log.w(TAG, "HTTP response has error: " + responseCode + " (" + url + ")");
			} else {
				return responseCode;
			}
			resultCode = responseCode;
		} catch (UnknownHostException e) {
		    // Host name could not be resolved
			if (DebugUtils.isDebugMode) e.printStackTrace();
			else Log.w(TAG, "UnknownHostException");
		} catch (TimeoutException te) {
			if (DebugUtils.isDebugMode) te.printStackTrace();
			else Log.w(TAG, "TimeoutException");
		} catch (IOException e) {
			if (DebugUtils.isDebugMode) e.printStackTrace();
			else Log.w(TAG, "Network exception occur");
		}
		return resultCode;
	}
	//endregion

	//region Operations
	/**
	 * Send network request
	 * @param url URL to connect
	 * @param params Params to send
	 * @param charsetStr String of Charset
	 * @param dsProcess Process response data from server
	 * @param storeCookie true to save cookie
	 * @return HttpURLConnection response code
     * @throws IOException Service unavailable
	 */
	@SuppressWarnings({"SameParameterValue", "ConditionCoveredByFurtherCondition"})
	private static int processResponseFromServer(String url, NetworkParams params, String charsetStr,
												 InputStreamProcess<?> dsProcess, boolean storeCookie,
												 boolean hazAuth) throws IOException, TimeoutException {
        // Relies on the cached state from NetworkState; it is not re-read here, so it is stale if
        // prepare or onReceive has not run.
        if (NetworkState.isOffline()) {
			Log.w(TAG, "Network not available...");
            // The offline constant goes back to the caller like a response code.
            return NetworkState.OFFLINE;
        }

		// Start processing
		Log.d(TAG, "START!");

		// Prepare main data
        if (charsetStr == null) charsetStr = StandardCharsets.UTF_8.displayName();
        Charset charset = Charset.forName(charsetStr);
        if (DebugUtils.isDebugMode) Log.v(TAG, url);
        int responseCode;

        // Initialize connection
		//region Pre-request
        HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();

        // Declare JSON content with the request charset
        connection.setRequestProperty("Content-Type", "application/json;charset=" + charset.name());

        // The cookie is sent and saved only when storeCookie is set, so plain calls neither use
        // nor change it.
        if (storeCookie && savedCookie != null) {
            setCookie(connection);
        }

        connection.setConnectTimeout(CONNECTION_TIMEOUT); // Optional
        connection.setReadTimeout(SOCKET_TIMEOUT); // Optional
        connection.setDoInput(true);
        connection.setUseCaches(false);

        // Non-null params, even empty ones, make the request a POST with a body.
        if (params != null) {  // If params are null, use GET method
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			// Opening the output stream sends the request, so all headers and the method must be
			// set before this line.
			params.writeParams(connection.getOutputStream(), charset);
		} else {
			connection.setDoOutput(false);
			connection.setRequestMethod("GET");
		}
		//endregion

		responseCode = connection.getResponseCode();
		// A body is read only for status codes below 400, and the cookie is saved only then.
		if (responseCode < 400) {
	        InputStream inputStream = connection.getInputStream();

	        // Connection success
	        if (storeCookie) saveCookie(connection);

	        //region Process data from Server
	        if (dsProcess != null && !dsProcess.process(inputStream, charset.name())) {
				// Error on parsing
				if (inputStream != null) inputStream.close();
				connection.disconnect();
				return responseCode;
			}
			//endregion

			// Close connection
			if (inputStream != null) inputStream.close();
		}
        connection.disconnect();
		return responseCode;
	}
	//endregion

	@SuppressWarnings("WeakerAccess")
	public static class NetworkResult {
		public boolean success = false;
		public int responseCode = 0;
		public int resultCode = 0;
		public String message = null;
		public Object obj = null;


		public void checkErrorCode() {
			// A localized text with the key l10n_server_error_ plus the code replaces the message;
			// a lookup that returns the key itself or empty counts as missing.
			if (message == null || message.isEmpty()) message = "Unknown error: " + resultCode;
			final String id = "l10n_server_error_" + resultCode;
			final String txt = Localization.string(id);
			if (!txt.isEmpty() && !txt.equals(id)) message = txt;
		}
	}
}
