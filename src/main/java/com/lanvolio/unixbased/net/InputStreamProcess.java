/*
 * Base for response parsers: parsingJsonData reads the whole stream into one string, takes its
 * first JSON value and hands it to parsing, which a subclass overrides to fill result or
 * resultList. A call is refused unless one of those two outputs was supplied, normally through a
 * constructor. stopParsing ends the read early, and the text read so far is still parsed.
 */
package com.lanvolio.unixbased.net;

import android.util.Log;

import com.lanvolio.unixbased.libs.DebugUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONTokener;

public abstract class InputStreamProcess<ITEM> {
	private static final String TAG = "DS_NetProcess";

	public ITEM result = null;
	public ArrayList<ITEM> resultList = null;
	public boolean hasStreamData = false;
	private boolean stopParsing = false;


	@SuppressWarnings("unused")
	public InputStreamProcess() {}

	@SuppressWarnings("unused")
	public InputStreamProcess(ArrayList<ITEM> resultList) {
		this.resultList = resultList;
	}

	@SuppressWarnings("unused")
	public InputStreamProcess(ITEM result) {
		this.result = result;
	}


	public void stopParsing() {
		stopParsing = true;
	}


	/**
	 * @param inputStream InputStream to parse
	 * @param encoding Encoding of InputStream
	 * @return true if success, false if error
	 */
	@SuppressWarnings("unused")
	public boolean process(InputStream inputStream, String encoding) {
		return parsingJsonData(inputStream, encoding);
	}

	/**
	 * @param rootElement Root of JSONTokener
	 * @throws JSONException if error (also user)
	 */
	public void parsing(Object rootElement) throws JSONException {
		// Default throws, so without an override every parse is caught below and reported as
		// failure (false).
		throw new JSONException("Not implemented function for parse JSON");
	}

	/**
	 * @param inputStream InputStream to parse
	 * @param encoding Encoding of InputStream
	 * @return true if success, false if error
	 */
	@SuppressWarnings("WeakerAccess")
	public boolean parsingJsonData(InputStream inputStream, String encoding) {
		if (inputStream == null) {
			(new Exception("Unable to parse JSON. No input stream.")).printStackTrace();
			return false;
		} else if (result == null && resultList == null) {
			(new Exception("Unable to parse JSON. No output data.")).printStackTrace();
			return false;
		}
		// Reset so a stop requested during an earlier call does not cut this one short.
		stopParsing = false;
		try {
			String line;
			StringBuilder buffer = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
			while ((line = reader.readLine()) != null) {
				// Set as soon as one line arrives, even if parsing then stops; nothing here sets
				// it back to false.
				hasStreamData = true;
				if (stopParsing) break;
				// readLine drops the line terminators and none are re-added, so lines are joined
				// directly.
				buffer.append(line);
			}
			JSONTokener jTokener = new JSONTokener(buffer.toString());
			// nextValue reads only the first JSON value; any text after it is ignored.
			parsing(jTokener.nextValue());
        } catch (JSONException | IOException e) {
			Log.e(TAG, "Failed to parsing JSON");
			if (DebugUtils.isDebugMode) e.printStackTrace();
			return false;
        }
		return true;
	}
}
