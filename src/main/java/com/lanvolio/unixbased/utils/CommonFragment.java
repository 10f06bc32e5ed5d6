/*
 * Base class for the app's fragment screens: it inflates the subclass's layout, wires a shared
 * title bar, and forwards navigation, progress, popup and permission requests to the hosting
 * activity when that activity is a Main or a DSFragmentActivity. Subclasses supply the layout id
 * and initialize(), then may call createHandler() to get a Handler on the calling thread and,
 * optionally, a background HandlerThread. startWorkerTask and startMainTask post messages that
 * arrive in workerProcess or mainProcess. Both handlers share the isDestroyed flag: once
 * onDestroyView or release sets it, queued messages are dropped, and a finish message at the front
 * of the queue stops the worker thread.
 */
package com.lanvolio.unixbased.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.MiscUtils;
import com.lanvolio.unixbased.scene.Main;
import com.lanvolio.unixbased.type.EventInfo;

import java.io.File;

public abstract class CommonFragment extends Fragment {
	private static final String TAG = "3R_Fragment";
	/**
	 * Private message code reserved for shutting the handlers down. Subclass codes passed to
	 * startWorkerTask or startMainTask must differ from it, or their messages are silently
	 * consumed.
	 */
	private static final int EVENT_FINISH_THREAD = 0xD6F;

	protected ViewGroup titleLayer = null;
	protected Handler mainHandler = null, workerHandler = null;
	protected TextView titleText = null;
	protected ImageButton titleLeftButton = null, titleRightButton = null;
	protected CommonFragment nextFragment = null;
	/**
	 * isActivated is kept by onActivated and onInactivated. isDestroyed makes both handlers drop
	 * messages. isIntentRequested blocks a second activity launch until the next onResume.
	 */
	protected boolean isActivated = false, isDestroyed = false, isIntentRequested = false;

	protected abstract int inflateLayout();
	protected abstract void initialize(ViewGroup rootView);

	protected void workerProcess(Message msg) { }
	protected void mainProcess(Message msg) { }

	/**
	 * Marks the fragment destroyed, so both handlers drop any message that arrives afterwards, and
	 * reports true.
	 */
	public boolean release(CommonFragment fragment) {
		isDestroyed = true;
		return true;
	}

	public void onActivated() { isActivated = true; }
	public void onInactivated() { isActivated = false; }

	public void backKeyPressed() { }

	/**
	 * Plain launches go through startActivityForResult with request code -1 so they share the
	 * duplicate-launch guard.
	 */
	public void startActivity(Intent intent) { startActivityForResult(intent, -1); }

	public void startActivityForResult(Intent intent, int requestCode) {
		// A second launch before this fragment resumes again, for example from a double tap, is
		// ignored. onResume clears the flag.
		if (isIntentRequested) {
			Log.i(TAG, "Avoid duplicated execute");
			return;
		}
		isIntentRequested = true;
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(inflateLayout(), container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		ViewGroup rootView = (ViewGroup)getView();
		// getView() is null when onCreateView produced no view, and then no setup runs.
		if (rootView == null) return;

		// Title fields are set before initialize() so subclasses can use them there.
		// relocateLayout() runs last, once every view is in place.
		initTitleBar(rootView);
		initialize(rootView);
		relocateLayout();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Resuming means any launched activity has returned, so launches are allowed again.
		this.isIntentRequested = false;

		FragmentActivity activity = getActivity();
		if (activity instanceof Main) {
			((Main)activity).hidePreviousFragment();
		}
		// Reloads the strings when Localization reports them invalid, so later Localization
		// lookups work again.
		if (Localization.isInvalid() && activity != null)
			Localization.loadLocalizationStrings(activity.getApplication());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		ViewGroup rootView = (ViewGroup)getView();
		if (rootView == null) return;
		relocateLayout();
	}

	/**
	 * Hook that runs after initialize() and again on each configuration change while the view
	 * exists. It is empty by default.
	 */
	protected void relocateLayout() {
	}

	public void onDestroyView() {
		super.onDestroyView();
		// Set first so any message already queued on either handler is dropped from now on.
		this.isDestroyed = true;

		FragmentActivity activity = getActivity();
		// Hides an activity-wide progress layer this fragment may have left visible.
		if (activity instanceof DSFragmentActivity) {
			((DSFragmentActivity)activity).hideProgress();
		}
		ViewGroup rootView = (ViewGroup)getView();
		if (rootView != null) rootView.removeAllViews();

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
		// Uses the calling thread's looper, so call this from a thread that has one, normally the
		// main thread, for mainProcess to touch views.
		mainHandler = new Handler(Looper.myLooper(), msg -> {
			// Returning true consumes the message. Returning false after mainProcess also lets the
			// Handler's own handleMessage run.
			if (isDestroyed || msg.what == EVENT_FINISH_THREAD) return true;
			else mainProcess(msg);
			return false;
		});
		if (!isWorkerHandler) return;

		// Each call with isWorkerHandler true starts a new thread named after TAG. getLooper()
		// waits until that thread's looper is ready.
		HandlerThread thread = new HandlerThread(TAG);
		thread.start();
		workerHandler = new Handler(thread.getLooper(), msg -> {
			// The finish message quits the looper, which ends the thread. The message is then
			// consumed by the next check.
			if (msg.what == EVENT_FINISH_THREAD) thread.quit();
			if (isDestroyed || msg.what == EVENT_FINISH_THREAD) return true;
			else workerProcess(msg);
			return false;
		});
	}

	public int getOrientation() { return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; }
	public int getFragmentId() { return 0; }
	public boolean isBlockBackKey() { return false; }
	public void hideSoftKeyboard() { }
	public void networkChanged(int networkType) { }
	public void permissionResult(String permission, boolean granted) { }

	/**
	 * Layouts without a title bar leave these fields null. When the left button is present, it
	 * pops the current fragment.
	 */
	protected void initTitleBar(final ViewGroup rootView) {
		titleLayer = rootView.findViewById(R.id.title_bar);
		titleText = rootView.findViewById(R.id.title_text);
		titleLeftButton = rootView.findViewById(R.id.title_left_btn);
		if (titleLeftButton != null)
			titleLeftButton.setOnClickListener(view -> popFragment());
		titleRightButton = rootView.findViewById(R.id.title_right_btn);
	}

	protected void showTitleBar(boolean isShow) {
		// GONE also frees the bar's space in the layout, unlike INVISIBLE.
		titleLayer.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds the class through its public no-argument constructor and passes it to
	 * Main.setFragment. It returns null if instantiation fails. When the activity is not Main, the
	 * new fragment is returned but not handed over.
	 */
	protected CommonFragment setFragment(Class<? extends CommonFragment> clazz) {
		CommonFragment fragment = null;
		try {
			fragment = clazz.newInstance();
			FragmentActivity activity = getActivity();
			if (activity instanceof Main)
				((Main)activity).setFragment(fragment);
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return fragment;
	}

	/**
	 * Same as setFragment, but passes the new instance to Main.addFragment.
	 */
	protected CommonFragment addFragment(Class<? extends CommonFragment> clazz) {
		CommonFragment fragment = null;
		try {
			fragment = clazz.newInstance();
			FragmentActivity activity = getActivity();
			if (activity instanceof Main)
				((Main)activity).addFragment(fragment);
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return fragment;
	}

	protected void popFragment() {
		FragmentActivity activity = getActivity();
		if (activity instanceof Main)
			((Main)activity).popFragment();
	}

	protected void hideSoftKeypad() {
		FragmentActivity activity = getActivity();
		if (activity != null)
			MiscUtils.hideSoftKeypad(activity);
	}

	protected void checkPermission(String permission, String guide, String preferenceKey) {
		FragmentActivity activity = getActivity();
		if (activity instanceof DSFragmentActivity)
			((DSFragmentActivity)activity).checkPermission(permission, guide, preferenceKey);
	}

	protected void centerToast(String msg, int duration) {
		Context context = getContext();
		if (context != null)
			CommonUtils.centerToast(context, msg, duration);
	}

	/**
	 * Falls back to an empty string when the fragment is detached and has no context.
	 */
	protected String getPackageName() {
		Context context = getContext();
		return (context != null) ? context.getPackageName() : "";
	}

	protected void showProgress(String message) {
		FragmentActivity activity = getActivity();
		if (activity instanceof DSFragmentActivity)
			((DSFragmentActivity)activity).showProgress(message);
	}

	protected void hideProgress() {
		FragmentActivity activity = getActivity();
		if (activity instanceof DSFragmentActivity)
			((DSFragmentActivity)activity).hideProgress();
	}

	protected void moveToPlayback(EventInfo eventInfo) {
		FragmentActivity activity = getActivity();
		if (activity instanceof Main)
			((Main)activity).moveToPlayback(eventInfo);
	}

	protected AlertDialog showSimplePopup(String title, String message) {
		FragmentActivity activity = getActivity();
		if (activity instanceof DSFragmentActivity)
			return ((DSFragmentActivity)activity).showSimplePopup(title, message);
		return null;
	}

	protected void requestMediaScan(String filePath) {
		Context context = getContext();
		if (context == null) return;

		// The path is resolved to a DocumentFile through the app's file handler. No scan is
		// requested when it cannot be resolved.
		DocumentFile file = GlobalVariables.fileHandler(context).getDocumentFile(filePath);
		if (file != null)
			CompatibleUtils.requestMediaScan(context, file);
	}

	/**
	 * Returns null when the fragment is detached.
	 */
	protected File getExternalCacheDir() {
		Context context = getContext();
		return (context != null) ? context.getExternalCacheDir() : null;
	}

	/**
	 * Posts to the worker thread for workerProcess. Arguments are packed into msg.obj: none gives
	 * null, one is stored as is, and more become the Object[] itself. For example,
	 * startWorkerTask(3, path, 5) gives obj = {path, 5}. Without createHandler(true), nothing is
	 * posted and a stack trace is logged.
	 */
	protected void startWorkerTask(int what, Object... args) {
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
	 * Variant that fills arg1 and arg2 as ints and sets obj directly, so workerProcess reads them
	 * without unpacking.
	 */
	protected void startWorkerTaskWithArgs(int what, int arg1, int arg2, Object obj) {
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
	 * Same packing as startWorkerTask, but the message is handled by mainProcess on the thread
	 * that called createHandler.
	 */
	protected void startMainTask(int what, Object... args) {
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
	 * Int-argument variant for mainProcess, mirroring startWorkerTaskWithArgs.
	 */
	protected void startMainTaskWithArgs(int what, int arg1, int arg2, Object obj) {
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
}
