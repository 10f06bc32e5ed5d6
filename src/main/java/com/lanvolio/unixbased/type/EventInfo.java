/*
 * Holds one event notification as public fields and moves it to and from an Android Bundle under
 * fixed keys. fromBundle reads the keys toBundle writes, except url, which is neither written nor
 * read; it then normalizes the time text and reports validity through isValid.
 */
package com.lanvolio.unixbased.type;

import android.os.Bundle;

import java.util.Locale;

public class EventInfo {
    public String code = null;
    public String param = null;
    public String url = null;
    public String title = null;
    public String message = null;
    public String time = null;
    public String deviceId = null;
    public int channel = -1;

    public Bundle toBundle(){
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        // The message travels under the key "body", and fromBundle reads it back from the same
        // key.
        bundle.putString("body", message);
        bundle.putString("event_code", code);
        bundle.putString("event_param", param);
        bundle.putString("event_time", time);
        bundle.putString("device_id", deviceId);
        bundle.putInt("channel", channel);
        return bundle;
    }

    /**
     * Overwrites every field but url, so a key missing from the bundle leaves its field null, and
     * leaves channel at 0, the Bundle.getInt default.
     */
    public boolean fromBundle(Bundle bundle){
        title = bundle.getString("title");
        message = bundle.getString("body");
        code = bundle.getString("event_code");
        param = bundle.getString("event_param");
        time = bundle.getString("event_time");

        // Runs before validation, so any non-null time, even an empty one, becomes full-length
        // text, and only a missing time fails isValid.
        timeNormalize();

        deviceId = bundle.getString("device_id");
        channel = bundle.getInt("channel");

        return isValid();
    }

    public boolean isValid(){
        if( null == title || title.isEmpty() )
            return false;
        if( null == message || message.isEmpty() )
            return false;
        if( null == time || time.isEmpty() )
            return false;
        if( null == deviceId || deviceId.isEmpty() )
            return false;
        return true;
    }

    public void timeNormalize() {
        if( null == time ) return;
        // Strips separators so only the digit run is sliced, and each missing trailing field keeps
        // its default; for example, twelve remaining characters give seconds of 00.
        String parts = time.replaceAll("[-: ]", "");
        String yy = "1970";
        String MM = "01";
        String dd = "01";
        String hh = "00";
        String mm = "00";
        String ss = "00";
        if( parts.length() > 3 )
            yy = parts.substring(0, 4);
        if( parts.length() > 5 )
            MM = parts.substring(4, 6);
        if( parts.length() > 7 )
            dd = parts.substring(6, 8);
        if( parts.length() > 9 )
            hh = parts.substring(8, 10);
        if( parts.length() > 11 )
            mm = parts.substring(10, 12);
        if( parts.length() > 13 )
            ss = parts.substring(12, 14);

        time = String.format(Locale.getDefault(), "%s-%s-%s %s:%s:%s", yy, MM, dd, hh, mm, ss);
    }

    public void nullStringToEmpty() {
        if( null == code ) code = "";
        if( null == param ) param = "";
        if( null == url ) url = "";
        if( null == title ) title = "";
        if( null == message ) message = "";
        if( null == time ) time = "";
        if( null == deviceId ) deviceId = "";
    }
}
