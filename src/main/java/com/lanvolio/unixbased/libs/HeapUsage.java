/*
 * Samples one process's memory through ActivityManager: total is the large memory class in KiB,
 * used is Dalvik plus native PSS, and repeated calculate calls track a peak and a running average
 * until clear.
 */
package com.lanvolio.unixbased.libs;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

public class HeapUsage {

	public long totalKb = 0;
	public long usedKb = 0;
	public long freeKb = 0;
	public long maxKb = 0;
	public long avgKb = 0;

	private int count = 0;

	public void calculate(Context context, int id) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		if (am == null) return;

		Debug.MemoryInfo[] mi = am.getProcessMemoryInfo(new int[] { id });

		totalKb = (long) am.getLargeMemoryClass() << 10;
		usedKb = mi[0].dalvikPss + mi[0].nativePss;
		freeKb = totalKb - usedKb;

		if (maxKb < usedKb) maxKb = usedKb;

		// Because count stops at 100, each later sample weighs 1/100 in the average.
		if (count < 100) count++;
		avgKb = (int) ((avgKb * (count - 1) + usedKb) / count);

	}

	public void clear() {
		maxKb = 0;
		avgKb = 0;
		count = 0;
	}

}
