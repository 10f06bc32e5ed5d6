/*
 * Base class for the app's activities. It ties each activity to the DSApplication and restarts the
 * app when shared static state is found invalid. It also guards against double launches by
 * disabling touch until the launched activity returns or this one resumes. createHandler() builds
 * a Handler on the calling thread and an optional worker HandlerThread; these feed mainProcess and
 * workerProcess, and a finish message is posted on destroy. The main handler also serves
 * REQUEST_PERMISSION and REQUEST_MOVETO_SETTING, which checkPermission and its rationale popups
 * post, and results come back through permissionResult. It also shows and hides a shared progress
 * layer and simple popups.
 */
package com.lanvolio.unixbased.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.scene.Intro;

@SuppressWarnings("unused")
public abstract class DSActivity extends Activity {
	private static final String TAG = "DS_Activity";
	private static final int EVENT_FINISH_THREAD = 0xD6F;
	/**
	 * Reserved main-handler codes. Subclass codes passed to startMainTask must avoid these values,
	 * or the messages are handled here instead of in mainProcess.
	 */
	protected static final int REQUEST_PERMISSION = 0x10;
	protected static final int REQUEST_MOVETO_SETTING = REQUEST_PERMISSION + 1;

	protected void workerProcess(Message msg) { }
	protected void mainProcess(Message msg) { }
	protected void permissionResult(String permission, boolean granted) { }

	protected DSApplication app = null;
	protected Handler mainHandler = null, workerHandler = null;
	/**
	 * isMoveToSettingRequested records which button closed the permanent-denial popup.
	 * isRestarting blocks repeat restarts and makes checkStaticInvalidation report true once a
	 * restart is under way.
	 */
	private boolean isMoveToSettingRequested = false, isRestarting = false;
	/**
	 * Blocks all touch input. It also serves as the in-flight flag for startActivityForResult.
	 */
	protected boolean isTouchDisabled = false;
	/**
	 * Time of the last setting change this activity has applied, compared with the global time in
	 * onResume.
	 */
	protected long lastSettingStateMs = 0;

	/**
	 * Overrides should call super so the stored time advances; otherwise every onResume calls this
	 * again.
	 */
	public void onSettingStateChanged() {
		lastSettingStateMs = GlobalVariables.getLatestSettingStateChangedTime();
	}

	public void onNotificationClicked() {
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only results for request code 214 are forwarded.
		if (requestCode != 214) return;

		// Walks the shorter of the two arrays, so a length mismatch cannot index past either one.
		// Each entry is reported separately to permissionResult.
		for (int i = 0, size = Math.min(permissions.length, grantResults.length); i < size; i++) {
			final String permission = permissions[i];
			int result = grantResults[i] ;
			if (DebugUtils.isDebugMode)
				Log.i(TAG, permission + " permission " + ((result == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied"));
			permissionResult(permission, result == PackageManager.PERMISSION_GRANTED);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While disabled, every event is reported as consumed, so no view receives it.
		if (isTouchDisabled) {
			Log.i(TAG, "Touch disabled");
			return true;
		}
		// Exceptions thrown during dispatch are swallowed, and the event is treated as consumed
		// instead of the exception propagating.
		try {
			return super.dispatchTouchEvent(ev);
		} catch (Exception ignored) {
			return true;
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// Plain launches go through startActivityForResult with code -1, sharing its double-launch
		// guard.
		startActivityForResult(intent, -1);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// After one launch, touch stays disabled until onActivityResult or onResume, so a repeated
		// tap in between is ignored.
		if (isTouchDisabled) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}
		isTouchDisabled = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		isTouchDisabled = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// The cast throws if the application is not a DSApplication. The catch then prepares
			// CommonUtils with the application context, and app stays null.
			app = (DSApplication)getApplication();
			// When increase() reports false, the app is restarted through restartApplication.
			if (!app.increase()) {
				Log.e(TAG, "Invalid state!!");
				restartApplication();
			}
		} catch (Exception e) {
			e.printStackTrace();
			CommonUtils.prepare(getApplicationContext());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back to this activity ends any pending launch, so touch works again.
		isTouchDisabled = false;
		if (app != null) {
			// An invalid application state skips the rest of resume and schedules a restart.
			if (app.isInvalid()) {
				Log.e(TAG, "Static variable may removed, forced restart app!");
				restartApplication();
				return;
			}
			app.setCurrentActivity(this);
		}
		if (Localization.isInvalid())
			Localization.loadLocalizationStrings(getApplication());
		// Catches up on setting changes made while this activity was not in front.
		if (GlobalVariables.getLatestSettingStateChangedTime() > lastSettingStateMs)
			onSettingStateChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Balances the app.increase() call made in onCreate.
		if (app != null) app.decrease();

		Message msg;
		if (workerHandler != null) {
			msg = Message.obtain();
			msg.what = EVENT_FINISH_THREAD;
			// Placed at the front so the worker thread quits before handling pending tasks. The
			// looper's quit discards the rest of its queue.
			workerHandler.sendMessageAtFrontOfQueue(msg);
		}
		if (mainHandler != null) {
			msg = Message.obtain();
			msg.what = EVENT_FINISH_THREAD;
			mainHandler.sendMessageAtFrontOfQueue(msg);
		}
	}

	protected void createHandler(boolean isWorkerHandler) {
		// Built on the calling thread's looper, so call this from the main thread when mainProcess
		// or the permission dialogs touch UI.
		mainHandler = new Handler(Looper.myLooper(), msg -> {
			if (isDestroyed() || msg.what == EVENT_FINISH_THREAD) return true;
			else {
				switch (msg.what) {
					case REQUEST_PERMISSION:
						try {
							// msg.obj carries the single permission name posted by checkPermission
							// or the rationale popup.
							CompatibleUtils.requestPermissions(DSActivity.this, (String) msg.obj);
						} catch (Exception e) {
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
			}
			return false;
		});
		if (!isWorkerHandler) return;

		final HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		workerHandler = new Handler(thread.getLooper(), msg -> {
			// The finish message quits the looper, which ends the thread. The message is then
			// consumed by the next check.
			if (msg.what == EVENT_FINISH_THREAD) thread.quit();
			if (isDestroyed() || msg.what == EVENT_FINISH_THREAD) return true;
			else workerProcess(msg);
			return false;
		});
	}

	/**
	 * Decides how to ask for a permission. If it is granted, true is reported at once. If it was
	 * never requested, the flag is stored under preferenceKey and REQUEST_PERMISSION is posted.
	 * Otherwise, state 1 shows the guide before asking again, and any other state offers the
	 * settings page. createHandler() must have been called first, since requests go through the
	 * main handler.
	 */
	public void checkPermission(String permission, String guide, String preferenceKey) {
		SharedPreferences sharedPref = Preference.getPreference(getBaseContext());
		boolean isPermissionRequested = sharedPref.getBoolean(preferenceKey, false);
		// 0: granted, 1: denied but rationale can be shown, otherwise: permanently denied
		int permissionState = CompatibleUtils.checkPermission(this, permission);
		if (permissionState == 0) {
			permissionResult(permission, true);
		} else if (!isPermissionRequested) {
			sharedPref.edit().putBoolean(preferenceKey,true).apply();
			startMainTask(REQUEST_PERMISSION,  permission);
		} else if (permissionState == 1) {
			showRationaleDetailPopup(permission, guide);
		} else {
			showRationalePermanentPopup(permission, guide);
		}
	}

	/**
	 * Dismissing the dialog by any means, by the button or by back, asks for the permission again
	 * through the main handler.
	 */
	private void showRationaleDetailPopup(final String permission, final String guide) {
		new AlertDialog.Builder(this)
				.setTitle(Localization.string("l10n_permission_title"))
				.setMessage(guide)
				.setPositiveButton(Localization.string("l10n_okay"), (dialogInterface, i) -> dialogInterface.dismiss())
				.setOnDismissListener(dialogInterface -> startMainTask(REQUEST_PERMISSION, permission))
				.show();
	}

	/**
	 * Reset so that only the positive button leads to the settings page when the dialog is
	 * dismissed; cancel or back leaves the flag false.
	 */
	private void showRationalePermanentPopup(final String permission, final String guide) {
		isMoveToSettingRequested = false;
		new AlertDialog.Builder(this)
				.setTitle(Localization.string("l10n_permission_title"))
				.setMessage(guide)
				.setPositiveButton(Localization.string("l10n_to_setting"), (dialogInterface, i) -> {
					isMoveToSettingRequested = true;
					dialogInterface.dismiss();
				})
				.setNegativeButton(Localization.string("l10n_cancel"), (dialogInterface, i) -> dialogInterface.dismiss())
				.setOnDismissListener(dialogInterface -> {
					if (isMoveToSettingRequested)
						startMainTask(REQUEST_MOVETO_SETTING, permission);
				})
				.show();
	}

	/**
	 * Reports true while a restart is pending, or when Database or GlobalVariables report invalid
	 * state. It only logs and does not restart by itself.
	 */
	protected boolean checkStaticInvalidation() {
		if (isRestarting) return true;
		else if (Database.isInvalid() || GlobalVariables.isInvalid()) {
			if (DebugUtils.isDebugMode)
				new Exception("Invalid static variable").printStackTrace();
			else Log.e(TAG, "Static variable may removed!");
			return true;
		}
		return false;
	}

	public void restartApplication() {
		// Runs at most once per activity instance.
		if (isRestarting) return;
		isRestarting = true;

		if (DebugUtils.isDebugMode)
			Log.w(TAG, "Forced restart application!");

		final Intent i = new Intent(getApplicationContext(), Intro.class);
		@SuppressLint("UnspecifiedImmutableFlag")
		final int flag = PendingIntent.FLAG_CANCEL_CURRENT | Intent.FLAG_ACTIVITY_CLEAR_TOP;
		// Request code 0xE identifies this PendingIntent, and FLAG_CANCEL_CURRENT replaces any
		// earlier one made with the same code.
		final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0xE, i, flag);
		final AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		if (mgr != null) {
			// Launches Intro 500 ms from now on the wall clock, a time set to outlive the shutdown
			// that follows.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pendingIntent);
			// With a DSApplication, shutdown is left to app.release; otherwise the process is
			// ended here.
			if (app != null)
				app.release(this);
			else
				//noinspection CallToSystemExit
				System.exit(0);
		}
	}

	public void moveToAppSetting() {
		// Opens this app's system details page in a separate task, kept out of history and
		// recents. It goes through the guarded startActivity, so touch stays disabled until this
		// activity resumes.
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.setData(Uri.parse("package:" + getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		startActivity(intent);
	}

	public void moveToNotificationSetting() {
		// Opens the app-level notification settings, identifying the app by the APP_PACKAGE extra
		// rather than by a data URI.
		Intent intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
		startActivity(intent);
	}

	public void moveToChannelNotiSetting() {
		// Like the page above, but for the single channel whose id AppUtils.notificationChannelID
		// returns.
		Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
		intent.putExtra("android.provider.extra.CHANNEL_ID", AppUtils.notificationChannelID(getBaseContext()));
		startActivity(intent);
	}

	public void showProgress(String message) {
		// Requires the current layout to contain progress_layer; otherwise it logs a stack trace
		// and returns.
		final View progressLayer = findViewById(R.id.progress_layer);
		if (progressLayer == null) {
			new Exception("Progress view not found").printStackTrace();
			return;
		}
		final TextView progressText = progressLayer.findViewById(R.id.progress_text);
		if (progressText == null) new Exception("Progress text not found").printStackTrace();
		else progressText.setText(message == null ? "" : message);
		// The layer consumes every touch, so views under it cannot be used while progress shows.
		// bringToFront raises it above its siblings.
		progressLayer.setOnTouchListener((view, motionEvent) -> true);
		progressLayer.bringToFront();
		progressLayer.setVisibility(View.VISIBLE);
	}

	public void hideProgress() {
		final View progressLayer = findViewById(R.id.progress_layer);
		if (progressLayer == null) {
			new Exception("Progress view not found").printStackTrace();
			return;
		}
		// Only hides the layer. The text and touch listener stay until the next showProgress.
		progressLayer.setVisibility(View.GONE);
	}

	/**
	 * Posts to the worker thread for workerProcess. None gives obj = null, one argument is stored
	 * as is, and several become an Object[]. For example, startWorkerTask(7, uri) gives obj = uri.
	 * Without createHandler(true), nothing is posted.
	 */
	public void startWorkerTask(int what, Object... args) {
		if (workerHandler == null) {
			new Exception("No worker handler").printStackTrace();
			return;
		}
		final Message msg = Message.obtain(workerHandler);
		msg.what = what;
		if (args == null || args.length < 1) msg.obj = null;
		else if (args.length == 1) msg.obj = args[0];
		else msg.obj = args;
		msg.sendToTarget();
	}

	/**
	 * Variant that fills arg1, arg2 and obj directly, with no packing.
	 */
	public void startWorkerTaskWithArgs(int what, int arg1, int arg2, Object obj) {
		if (workerHandler == null) {
			new Exception("No worker handler").printStackTrace();
			return;
		}
		final Message msg = Message.obtain(workerHandler);
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * Same packing as startWorkerTask, handled on the main handler. Codes 0x10 and 0x11 are taken
	 * by the reserved permission cases.
	 */
	public void startMainTask(int what, Object... args) {
		if (mainHandler == null) {
			new Exception("No main handler").printStackTrace();
			return;
		}
		final Message msg = Message.obtain(mainHandler);
		msg.what = what;
		if (args == null || args.length < 1) msg.obj = null;
		else if (args.length == 1) msg.obj = args[0];
		else msg.obj = args;
		msg.sendToTarget();
	}

	/**
	 * Int-argument variant for the main handler; the same reserved codes apply.
	 */
	public void startMainTaskWithArgs(int what, int arg1, int arg2, Object obj) {
		if (mainHandler == null) {
			new Exception("No main handler").printStackTrace();
			return;
		}
		final Message msg = Message.obtain(mainHandler);
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		msg.obj = obj;
		msg.sendToTarget();
	}

	/**
	 * Shows a one-button dialog and returns it, so callers can dismiss it themselves.
	 */
	public AlertDialog showSimplePopup(String title, String message) {
		return new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> dialog.dismiss())
				.show();
	}
}
