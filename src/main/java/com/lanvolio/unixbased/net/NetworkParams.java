/*
 * Request parameters kept as strings: the typed put overloads convert with String.valueOf, a
 * subclass encodes the body in writeParams, and toString builds a shortened key=value line for
 * logs.
 */
package com.lanvolio.unixbased.net;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;

@SuppressWarnings("unused")
public abstract class NetworkParams extends HashMap<String, String> {
    public void put(String name, boolean value) {
        put(name, String.valueOf(value));
    }

    public void put(String name, int value) {
        put(name, String.valueOf(value));
    }

    public void put(String name, long value) {
        put(name, String.valueOf(value));
    }

    public void put(String name, float value) {
        put(name, String.valueOf(value));
    }

    public void put(String name, double value) {
        put(name, String.valueOf(value));
    }


    protected abstract void writeParams(OutputStream outputStream, Charset charset) throws IOException;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        for (String key : keySet()) {
            String value = get(key);
            // Separator goes before every entry except the first; order follows HashMap iteration,
            // not insertion.
            if (sb.length() > 0) sb.append("&");
            if (value == null) {
                sb.append(key).append("=");
            } else if (value.length() < 100) {
                sb.append(key).append("=").append(value);
            } else {
                // Longer values keep their first and last 10 characters; a 150-character value
                // shows 10, then "...(130 characters)...", then the last 10.
                sb.append(key).append("=").append(value.substring(0, 10));
                sb.append("...(").append(value.length() - 20).append(" characters)...");
                sb.append(value.substring(value.length() - 10));
            }
        }
        return sb.toString();
    }
}
