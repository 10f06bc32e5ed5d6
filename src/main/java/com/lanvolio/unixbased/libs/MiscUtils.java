/*
 * Small helpers: hiding the on-screen keyboard for whichever view in an activity holds focus, and
 * collecting regex capture groups into an array.
 */
package com.lanvolio.unixbased.libs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class MiscUtils {
    public static void hideSoftKeypad(Activity activity) {
        final View v = activity.getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
    /**
     * With isMatching, the whole string must match; otherwise a full match or a find starts the
     * scan, and every later find appends its groups in order. A group that did not take part adds
     * null, and a bad pattern returns null. Example: "(\\w+)=(\\d+)" on "x=1" with isMatching
     * gives ["x", "1"].
     */
    public static String[] findStringRegex(String pattern, String strToMatch, boolean isMatching) {
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(strToMatch);

            boolean isMatch = m.matches();
            if (isMatching && !isMatch) return null;
            else if (!isMatch && !m.find()) return null;

            ArrayList<String> outputList = new ArrayList<>();

            do {
                for (int i = 1; i <= m.groupCount(); i++) {
                    try {
                        outputList.add(m.group(i));
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } while (m.find());
            return outputList.toArray(new String[outputList.size()]);
        } catch (PatternSyntaxException e) {
            return null;
        }
    }

}
