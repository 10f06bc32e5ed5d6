/*
 * Tracks a weak reference to the current activity and a live-activity count, and keeps objects
 * reachable by listing them in the Application. prepare stores the result of CommonUtils.prepare
 * unless the list already exists; increase refuses to count while the list is null. When decrease
 * leaves the count below one, release empties the list, calls CommonUtils.clear and exits the
 * process.
 */
package com.lanvolio.unixbased.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.lanvolio.unixbased.libs.CommonUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class DSApplication extends Application {
	private static final String TAG = "DS_App";
	
	private ArrayList<Object> staticObjects;    // prevent clear static instance
	/**
	 * Weak, so a destroyed activity is never kept from collection here.
	 */
	private WeakReference<Activity> currentActivity = null;
	private int activityCount = 0;
	
	
	/* ========	Overrided methods	=================================================================================================== */
	public DSApplication() {
		staticObjects = null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		prepare();
	}
	
	
	
	/* ========	Instances Management	=============================================================================================== */
	public void prepare() {
		// Once the list exists, later prepare calls do nothing.
		if(staticObjects == null) {
			protectStatic(CommonUtils.prepare(this));
		}
	}
	
	public void setCurrentActivity(Activity act) {
		currentActivity = (act != null) ? new WeakReference<Activity>(act) : null;
	}
	public Activity getCurrentActivity() {
		return (currentActivity != null) ? currentActivity.get() : null;
	}
	
	
	public boolean increase() {
		if(staticObjects == null) {
			Log.wtf(TAG, "Invalid start: application data cleared by system with some unknown reason!");
			new Exception().printStackTrace();
			return false;
		}
		activityCount++;
		return true;
	}
	
	// An activity recreated for a configuration change is destroyed before its new instance is
	// created, so the count is checked once that has run.
	public void decrease() {
		activityCount--;
		new Handler(Looper.getMainLooper()).post(() -> {
			if(activityCount < 1) {
				release(null);
			}
		});
	}
	
	
	// all activity will finish
	public void release(Activity activity) {
		// decrease passes null, so no activities are finished on that path.
		if(activity != null) {
			ActivityCompat.finishAffinity(activity);
		}
		
		activityCount = 0;
		currentActivity = null;
		
		clearStatic();
		CommonUtils.clear();
		
		// System.exit does not return, so execution continues past here only if exit throws a
		// SecurityException.
		try {
			//noinspection CallToSystemExit
			System.exit(0);
		}
		catch(SecurityException e) {
			e.printStackTrace();
		}
	}
	
	
	
	/* ========	Common Methods	=================================================================================================== */
	public boolean isActivated() {
		return(currentActivity != null && currentActivity.get() != null);
	}
	
	
	public void protectStatic(Object static_instance) {
		if(staticObjects == null) {
			staticObjects = new ArrayList<>();
		}
		// Removing first keeps each object (by equals) listed once; protecting A twice leaves a
		// single A at the end.
		staticObjects.remove(static_instance);
		staticObjects.add(static_instance);
	}
	public void removeStatic(Object static_instance) {
		if(staticObjects != null) {
			staticObjects.remove(static_instance);
		}
	}
	
	public void clearStatic() {
		if(staticObjects != null) {
			staticObjects.clear();
			staticObjects = null;
		}
	}
	
	/**
	 * True before prepare and after clearStatic or release.
	 */
	public boolean isInvalid() {
		return(staticObjects == null);
	}
}
