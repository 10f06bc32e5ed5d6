// Stand-in for com.google.android.gms.vision.barcode.Barcode (Google Play services vision), which
// no public Maven registry serves: a detected code and its text.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String rawValue;
}
