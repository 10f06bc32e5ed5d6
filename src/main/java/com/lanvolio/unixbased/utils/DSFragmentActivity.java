/*
 * Base activity that screens extend to share a lifecycle, a touch lock and a message-driven
 * permission flow. onCreate registers the activity with the DSApplication counter, onDestroy
 * balances it, and onResume restarts the whole app through an alarm to Intro when the application
 * reports an invalid state. Starting another activity sets isTouchDisabled, which drops touches
 * and repeat launches until a result arrives or this activity resumes. checkPermission, the
 * rationale dialogs and moveToAppSetting pass their work through startMainTask to the Handler
 * built by createHandler, so a subclass must call createHandler before using them; its own message
 * codes reach mainProcess.
 */
package com.lanvolio.unixbased.utils;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.scene.Intro;

@SuppressWarnings({"unused", "SameReturnValue"})
public abstract class DSFragmentActivity extends FragmentActivity {
	private static final String TAG = "DS_Activity";
	
	
	// Stays null if getApplication is not a DSApplication, which is why onResume, onDestroy and
	// restartApplication check it before use.
	protected DSApplication app;
	// Created only by createHandler; while it is null, startMainTask prints a stack trace and
	// drops the message.
	protected Handler mainHandler;
	
	// Posted in onDestroy and swallowed by the callback; a subclass code equal to 3439 would be
	// swallowed the same way.
	private static final int EVENT_FINISH_THREAD = 3439;
	// This code and REQUEST_MOVETO_SETTING are handled by the base callback itself, so subclasses
	// must use other codes for mainProcess.
	protected static final int REQUEST_PERMISSION = 18;
	protected static final int REQUEST_MOVETO_SETTING = 19;
	
	
	// Set only by the positive button of the permanent rationale popup and read in its dismiss
	// listener, because dismiss fires for every way the dialog closes.
	private boolean isMoveToSettingRequested;
	// Keeps restartApplication from scheduling a second restart when both onCreate and onResume
	// call it in the same run; it is never reset.
	private boolean isRestarting;
	
	// True while a launched activity is pending; cleared in onActivityResult and onResume.
	protected boolean isTouchDisabled;
	
	public DSFragmentActivity() {
		app = null;
		mainHandler = null;
		
		isMoveToSettingRequested = false;
		isRestarting = false;
		isTouchDisabled = false;
	}
	
	
	public void onNotificationClicked() {
		finish();
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Permission
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Only results for request code 214 are forwarded to permissionResult; other codes are
		// left to the superclass.
		if(requestCode == 214) {
			String permission;
			int permissionResult;
			// Bounded by the shorter array, so an empty result, as from a cancelled request,
			// forwards nothing.
			for(int i = 0, end = Math.min(permissions.length, grantResults.length); i < end; ++i) {
				permission = permissions[i];
				permissionResult = grantResults[i];
				if(DebugUtils.isDebugMode) {
					Log.i(TAG, permission + " permission " + ((permissionResult == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
				}
				permissionResult(permission, permissionResult == PackageManager.PERMISSION_GRANTED);
			}
		}
	}	// end of onRequestPermissionsResult
	
	
	// Hook called once per permission, either from the loop above or directly by checkPermission
	// when the permission is already granted.
	protected void permissionResult(String permission, boolean isGranted) {}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Call controller
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Returning true consumes the event, so no view gets touches while a launch is pending.
		if(isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			return true;
		}
		// Any exception thrown while dispatching is swallowed and the event is reported as
		// consumed.
		try {
			return super.dispatchTouchEvent(e);
		}
		catch(Exception exception) {
			return true;
		}
	}	// end of dispatchTouchEvent
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Activity
	///////////////////////////////////////////////////////////////////////////////
	@Override
	public void startActivity(Intent intent) {
		// Passes -1 so plain launches also go through the touch lock below.
		startActivityForResult(intent, -1);
	}
	
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A second launch while the lock is set is dropped, so a repeated tap cannot open the same
		// screen twice.
		if(isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}
		
		isTouchDisabled = true;
		super.startActivityForResult(intent, requestCode);
	}	// end of startActivityForResult
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Releases the lock for launches made with a request code; launches with -1 get no result
		// callback and rely on onResume instead.
		isTouchDisabled = false;
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			app = (DSApplication)getApplication();
			// A false return from increase is treated as an invalid application state and triggers
			// a full restart.
			if(!app.increase()) {
				Log.e(TAG, "Invalid state!!");
				restartApplication();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			CommonUtils.prepare(getApplicationContext());
		}
	}	// end of onCreate
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clears the launch lock on every return to this screen, covering launches that never get
		// onActivityResult.
		isTouchDisabled = false;
		
		if(app != null) {
			// Returning early skips setCurrentActivity, so a screen that is restarting the app is
			// not registered as current.
			if(app.isInvalid()) {
				Log.e(TAG, "Static variable may removed, forced restart app!");
				restartApplication();
				return;
			}
			app.setCurrentActivity(this);
		}
		// Reloads localized strings when they are reported invalid, so the Localization.string
		// calls in the popups have data.
		if(Localization.isInvalid()) {
			Localization.loadLocalizationStrings(getApplication());
		}
	}	// end of onResume
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(app != null) {
			app.decrease();
		}
		
		// Sent to the front of the queue and consumed by the callback; after destruction
		// isDestroyed also makes the callback drop every message still queued.
		if(mainHandler != null) {
			Message msg = Message.obtain();
			msg.what = EVENT_FINISH_THREAD;
			mainHandler.sendMessageAtFrontOfQueue(msg);
		}
	}	// end of onDestroy
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Handler
	///////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("deprecation")
	@SuppressLint("HandlerLeak")
	protected void createHandler() {
		// Bound to the calling thread's looper, so messages from startMainTask run on the thread
		// that called createHandler.
		mainHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(@NonNull Message msg) {
				// Returning true marks the message handled without work, so no subclass code runs
				// after the activity is destroyed.
				if(isDestroyed() || msg.what == EVENT_FINISH_THREAD) {
					return true;
				}
				
				switch(msg.what) {
					case REQUEST_PERMISSION:
						try {
							// msg.obj is cast to one String, so REQUEST_PERMISSION must be posted
							// with exactly one argument, which startMainTask stores unwrapped.
							CompatibleUtils.requestPermissions(DSFragmentActivity.this, (String)msg.obj);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						break;
					
					case REQUEST_MOVETO_SETTING:
						moveToAppSetting();
						break;
					
					default:
						mainProcess(msg);
						break;
				}
				// Returning false lets the Handler's own handleMessage also run, which does
				// nothing for a plain Handler.
				return false;
			}	// end of handleMessage
		});
	}	// end of createhandler
	
	
	// Receives every message whose code is not one of the base codes; the default does nothing.
	protected void mainProcess(Message msg) {}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// General
	///////////////////////////////////////////////////////////////////////////////
	public void checkPermission(String permission, String contentString, String prefString) {
		boolean requested;
		SharedPreferences pref;
		int permissionResult;
		
		pref = Preference.getPreference(getBaseContext());
		// The flag stored under prefString records that the system request was made once, so a
		// first call goes straight to the system dialog.
		requested = pref.getBoolean(prefString, false);
		permissionResult = CompatibleUtils.checkPermission(DSFragmentActivity.this, permission);
		
		// permission result will return
		if(permissionResult == PackageManager.PERMISSION_GRANTED) {
			permissionResult(permission, true);
		}
		
		// check not requested: oldapk, new install
		else if(!requested) {
			// Written before the request, so any later call for this permission falls through to
			// one of the rationale popups.
			pref.edit().putBoolean(prefString, true).apply();
			startMainTask(REQUEST_PERMISSION, permission);  // request permission
		}
		
		// request detail rationale
		else if(permissionResult == 1) {
			showRationaleDetailPopup(permission, contentString);
		}
		
		// request permanent rationale
		else {
			// Reached when the permission was requested before and CompatibleUtils.checkPermission
			// returned neither granted nor 1; this popup only offers the settings screen.
			showRationalePermanentPopup(permission, contentString);
		}
	}	// end of checkPermission
	
	
	private void showRationaleDetailPopup(final String permission, String message) {
		DialogInterface.OnDismissListener onDismissListener;
		
		// permission result will return
		onDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				startMainTask(REQUEST_PERMISSION, permission);  // request permission
			}
		};
		
		// The request runs on dismiss, not in the button, so closing the dialog any way, including
		// back, still asks the system again.
		new AlertDialog.Builder(DSFragmentActivity.this)
			.setTitle(Localization.string("l10n_permission_title"))
			.setMessage(message)
			.setPositiveButton(Localization.string("l10n_okay"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setOnDismissListener(onDismissListener)
			.show();
	}	// end of ShowRationaleDetailPopup
	
	
	private void showRationalePermanentPopup(final String permission, String message) {
		DialogInterface.OnDismissListener onDismissListener;
		
		// Reset each time the popup opens, so cancel or back leaves it false and the dismiss
		// listener does nothing.
		isMoveToSettingRequested = false;
		
		onDismissListener = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(isMoveToSettingRequested) {
					startMainTask(REQUEST_MOVETO_SETTING, permission);  // move to app setting
				}
			}
		};
		
		new AlertDialog.Builder(DSFragmentActivity.this)
			.setTitle(Localization.string("l10n_permission_title"))
			.setMessage(message)
			.setPositiveButton(Localization.string("l10n_to_setting"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isMoveToSettingRequested = true;
					dialog.dismiss();
				}
			})
			.setNegativeButton(Localization.string("l10n_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setOnDismissListener(onDismissListener)
			.show();
	}	// end of ShowRationalePermanentPopup
	
	
	
	public void restartApplication() {
		if(isRestarting) {
			return;
		}
		
		isRestarting = true;
		if(DebugUtils.isDebugMode) {
			Log.w(TAG, "Forced restart application!");
		}
		
		Context appContext;
		PendingIntent intent;
		AlarmManager am;
		
		appContext = getApplicationContext();
		// FLAG_CANCEL_CURRENT replaces any pending restart intent with the same request code
		// before the new alarm is set.
		intent = PendingIntent.getActivity(appContext, 14, new Intent(appContext, Intro.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am = (AlarmManager)getSystemService(ALARM_SERVICE);
		
		// If the alarm service is unavailable nothing is scheduled, and isRestarting stays true so
		// later calls return at once.
		if(am != null) {
			// Intro is launched about 500 ms later, after app.release(this) runs or, with no app,
			// after System.exit ends the process.
			am.set(AlarmManager.RTC, System.currentTimeMillis() + 500, intent);
			if(app != null) {
				app.release(this);
			}
			else {
				//noinspection CallToSystemExit
				System.exit(0);
			}
		}
	}
	
	
	public void moveToAppSetting() {
		Intent intent;
		
		intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.parse("package:" + getPackageName()));
		// These flags open the settings screen outside this task and keep it out of history and
		// recents.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// Goes through the overridden startActivity, so touches stay locked until this activity
		// resumes.
		startActivity(intent);
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Design
	///////////////////////////////////////////////////////////////////////////////
	public void showProgress(String title) {
		View progress;
		TextView progressText;
		
		// Needs a layout containing progress_layer; without it the call only prints a stack trace.
		progress = findViewById(R.id.progress_layer);
		if(progress == null) {
			new Exception("Progress view not found").printStackTrace();
			return;
		}
		progressText = progress.findViewById(R.id.progress_text);
		if(progressText == null) {
			new Exception("Progress text not found").printStackTrace();
		}
		else {
			progressText.setText((title == null) ? "" : title);
		}
		
		// The listener consumes every touch on the overlay, so views beneath it cannot be tapped
		// while it shows.
		progress.setOnTouchListener((v, event) -> true);
		progress.bringToFront();
		progress.setVisibility(View.VISIBLE);
	}
	
	public void hideProgress() {
		View progress;
		
		progress = findViewById(R.id.progress_layer);
		if(progress == null) {
			new Exception("Progress view not found").printStackTrace();
			return;
		}
		
		progress.setVisibility(View.GONE);
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Controller
	///////////////////////////////////////////////////////////////////////////////
	public boolean isProgressVisible() {
		View progress;
		
		progress = findViewById(R.id.progress_layer);
		return(progress != null && progress.getVisibility() == View.VISIBLE);
	}
	
	
	public void startMainTask(int code, Object ... objs) {
		if(mainHandler == null) {
			new Exception("No main handler").printStackTrace();
			return;
		}
		
		Message msg;
		
		// Obtaining the message from mainHandler sets its target, so sendToTarget delivers it to
		// the callback built in createHandler.
		msg = Message.obtain(mainHandler);
		msg.what = code;
		// No arguments give a null obj, one argument is stored as itself and two or more as the
		// array; for example startMainTask(5, a, b) posts obj {a, b}.
		if(objs == null || objs.length < 1) {
			msg.obj = null;
		}
		else if(objs.length == 1) {
			msg.obj = objs[0];
		}
		else {
			msg.obj = objs;
		}
		msg.sendToTarget();
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////
	// Custom Popup
	///////////////////////////////////////////////////////////////////////////////
	public AlertDialog showSimplePopup(String title, String message) {
		AlertDialog popup;
		DialogInterface.OnClickListener listener;
		
		listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
		
		// Shows the dialog at once and returns it so callers can dismiss or track it.
		popup = new AlertDialog.Builder(DSFragmentActivity.this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(Localization.string("l10n_okay"), listener)
			.show();
		
		return popup;
	}
}
