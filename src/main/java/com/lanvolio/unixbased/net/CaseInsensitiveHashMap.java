/*
 * Stores every key in lower case and lowercases each lookup key, so put and get ignore case; get
 * with a null or non-String key returns null, and getTrim trims the value found.
 */
package com.lanvolio.unixbased.net;

import java.util.HashMap;

public class CaseInsensitiveHashMap extends HashMap<String, String> {
	@Override
	public String put(String key, String value) {
		return super.put(key.toLowerCase(), value);
	}


	@Override
	public String get(Object key) {
		if (key == null || !key.getClass().equals(String.class)) return null;
		return get((String) key);
	}

	public String get(String key) {
		return super.get(key.toLowerCase());
	}

	@SuppressWarnings("unused")
	public String getTrim(String key) {
		final String value = get(key);
		if (value != null) return value.trim();
		return null;
	}
}
