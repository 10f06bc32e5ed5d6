package com.lanvolio.unixbased.scene;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.net.NetworkState;
import com.lanvolio.unixbased.scene.device.DeviceManager;
import com.lanvolio.unixbased.scene.event.EventLog;
import com.lanvolio.unixbased.scene.gallery.GalleryList;
import com.lanvolio.unixbased.scene.player.PlayStream;
import com.lanvolio.unixbased.scene.setting.Manual;
import com.lanvolio.unixbased.scene.setting.Setting;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.AppUtils;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.utils.DSFragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Main View class
 * Switch working screen by fragment
 */
@SuppressWarnings({"PointlessBooleanExpression", "unused", "DuplicatedCode"})
public class Main extends DSFragmentActivity
{
	private static final String TAG = "3R_Main";

	private NetworkState networkState = null;
	private CommonFragment contents = null;
	private final ArrayList<CommonFragment> fragmentStack = new ArrayList<>();
	private DraUtil draUtil = null;

	/**
	 * Override disable touch function
	 * @param event event
	 * @return return value
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		//Check global variables
		if (isTouchDisabled)
		{
			Log.i(TAG, "Touch disabled");
			// Returning true marks the touch as consumed, so no view below the activity receives
			// it while touch is disabled.
			return true;		//Discard event
		}

		//Check have progressbar
		if (isProgressVisible())
		{
			Log.i(TAG, "Progressing, touch disabled");
			// A visible progress indicator also blocks touches, so the user cannot start a second
			// action while one is running.
			return true;		//Discard event
		}

		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Results are forwarded only to the current top fragment; with no fragment yet, or below
		// API 23, they are dropped and only logged in debug mode.
		if (contents == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			if (DebugUtils.isDebugMode)
				Log.w(TAG, "Request permission result ignored");
		} else {
			contents.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Delegate for click menu item event
	 * @param keyCode keyCode
	 * @param event KeyEvent
	 * @return suppress default event
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// A fragment that blocks the back key handles it itself; otherwise back pops one
			// layer, and popping the last layer finishes the activity.
			if (contents != null && contents.isBlockBackKey())
				contents.backKeyPressed();
			else
				popFragment();
			// The back key is always consumed here, so the default handling never runs.
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}
	
	/** 
	 * Notification clicked callback
	 */
	@Override
	public void onNotificationClicked()
	{
		checkNotificationAndMovePlayback();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		//Indicator color
		CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);

		//Create main handler
		createHandler();
		// The handler must exist before it is given to NetworkState, because network change
		// messages arrive through mainHandler.
		networkState = NetworkState.prepare(this);
		networkState.setHandler(mainHandler);

		draUtil = DraUtil.getInstance(getBaseContext());
	}

	/**
	 * Check before show main contents
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		//Permission allowed
		GlobalVariables.setNotificationAllowed(AppUtils.checkNotificationAllowed(getBaseContext()));

		//Make playback from notification
		checkNotificationAndMovePlayback();

		//Set default fragment for first start
		if (contents == null)
			setDefaultFragment();
	}

	/**
	 * Release resources
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (networkState != null)
			networkState.clear(this);
	}

	/**
	 * Main process
	 * @param msg Message object 
	 */
	@Override
	protected void mainProcess(Message msg)
	{
		// Network state changed message
		if (msg.what == 54784)
		{
			// When offline, only a toast is shown and the fragment is not told; in both cases the
			// DRA stop flags are still refreshed below.
			if (NetworkState.isOffline())
				CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_network_disconnect"), Toast.LENGTH_LONG);
			else
			{
				//Update fragment
				if (contents != null)
					contents.networkChanged(NetworkState.networkState);
			}

			if (DebugUtils.isDebugMode)
				Log.v(TAG, "Network state changed to " + NetworkState.getNetworkStatusText());

			//Set DRA flag for connection type
			setDraStopFlag();
		}
	}

	/**
	 * Call by permission
	 * @param permission permission type
	 * @param result "true" if allowed
	 */
	@Override
	protected void permissionResult(String permission, boolean result)
	{
		if (contents != null)
			contents.permissionResult(permission, result);
	}

	/**
	 * Check default fragment
	 */
	private void setDefaultFragment()
	{
		//Main fragment selection argument
		Intent parentIntent = getIntent();
		// With no extra, selectedIndex is -1, which setFragmentByMenuId rejects by finishing the
		// activity.
		int selectedIndex = parentIntent.getIntExtra("selectedIndex", -1);
		setFragmentByMenuId(selectedIndex);

		//Check device list or push notification bundle
		if (selectedIndex == 2)
		{
			// Menu 2 opens the device list, and when event data came with the intent, playback is
			// pushed on top of it and the primary device step is skipped.
			Bundle bundle = parentIntent.getBundleExtra("eventData");
			if (bundle != null)
			{
				PlayStream playStream = new PlayStream();
				playStream.setArguments(bundle);

				//Add playback stream fragment
				addFragment(playStream);
				return;
			}
		}

		//Move to live from secondary page
		DeviceInfo device = GlobalVariables.primaryDevice();
		if (device != null)
		{
			// The primary device is used once: it becomes the current device and is cleared, so a
			// later resume does not push live playback again.
			GlobalVariables.currentDevice(device);
			GlobalVariables.primaryDevice(null);

			//Just add fragment;
			PlayStream playStream = new PlayStream();
			addFragment(playStream);
		}
	}

	/**
	 * Set current fragment by menu ID
	 * @param menuId menu ID
	 */
	public void setFragmentByMenuId(int menuId)
	{
		Class<? extends CommonFragment> fragmentType = null;

		// Menus 1 and 2 both open DeviceManager; the fragment tells them apart by the
		// "selectedIndex" argument.
		switch (menuId)
		{
			case 1 :
			case 2 :
				fragmentType = DeviceManager.class;
				break;

			case 3 :
				fragmentType = EventLog.class;
				break;

			case 4 :
				fragmentType = GalleryList.class;
				break;

			case 5 :
				fragmentType = Setting.class;
				break;

			case 6 :
				// The manual always opens on its first tab from this menu.
				Manual.defaultTabIndex = 0;
				fragmentType = Manual.class;
				break;
		}
		
		//Validation
		if (fragmentType == null)
		{
			Log.e(TAG, "Invalid menu ID: " + menuId);
			// An unknown menu ID closes the activity instead of leaving it without content.
			finish();
			return;
		}
		
		//Fragment arguments
		Bundle args = new Bundle();
		args.putInt("selectedIndex", menuId);

		//Create and exchange fragment
		try
		{
			// Each fragment type needs a public no-argument constructor; if creation fails, only
			// the stack trace is printed and the current content is kept.
			CommonFragment fragment = fragmentType.newInstance();
			fragment.setArguments(args);
			setFragment(fragment);

		} catch (InstantiationException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Order to update
	 */
	public void updateDeviceList()
	{
		if (contents instanceof DeviceManager)
		{
			DeviceManager manager = (DeviceManager)contents;
			manager.updateDeviceList();
		}
	}

	/**
	 * Present fragment changer for single layer
	 * @param fragment Fragment 
	 */
	public void setFragment(CommonFragment fragment)
	{
		// Replacing the base layer first pops every stacked layer, and it stops early if the
		// current fragment refuses release for the new one.
		if (contents != null)
		{
			//Same fragment
			if (contents.getFragmentId() == fragment.getFragmentId())
				return;

			//Pop all fragments
			while (!fragmentStack.isEmpty())
				popFragment();

			//Check release flag if same layer fragment added
			if (!contents.release(fragment))
				return;
		}

		CompatibleUtils.setIndicatorVisibility(this, true);
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.main_contents_layer, fragment)
			.commitAllowingStateLoss();
		
		// The transaction is committed asynchronously, but contents is updated at once so that
		// back keys and messages go to the new fragment.
		contents = fragment;
		contents.onActivated();

		//Set layout orientation
		setRequestedOrientation(contents.getOrientation());
	}

	/**
	 * Present fragment changer for multiple layer
	 * @param fragment Fragment
	 */
	public void addFragment(CommonFragment fragment)
	{
		//Check same fragment
		if (contents != null && contents.getFragmentId() == fragment.getFragmentId())
			return;

		//Add current fragment to stack
		if (contents != null)
		{
			//Hide keyboard when fragment changed
			contents.hideSoftKeyboard();
			contents.onInactivated();
			// The covered fragment stays attached underneath; it is only marked inactive and kept
			// on the stack for popFragment.
			fragmentStack.add(contents);
		}

		CompatibleUtils.setIndicatorVisibility(this, true);
		getSupportFragmentManager().beginTransaction()
			.add(R.id.main_contents_layer, fragment)
			.commitAllowingStateLoss();
		
		contents = fragment;
		contents.onActivated();

		//Set layout orientation
		setRequestedOrientation(contents.getOrientation());
	}

	/**
	 * Return to parent fragment for single layer
	 */
	public void popFragment()
	{
		//Check acceptable return
		if (contents != null && contents.release(null))
		{
			//Finish activity when last fragment
			if (fragmentStack.isEmpty())
				finish();
			else
			{
				CompatibleUtils.setIndicatorVisibility(this, true);
				getSupportFragmentManager().beginTransaction().remove(contents).commitAllowingStateLoss();
				
				//Reactive last fragment
				contents = fragmentStack.remove(fragmentStack.size() - 1);
				contents.onActivated();

				//Show last fragment
				View fragmentView = contents.getView();
				// Shows the fragment again in case hidePreviousFragment made it invisible.
				if (fragmentView != null)
					fragmentView.setVisibility(View.VISIBLE);

				//Set layout orientation
				setRequestedOrientation(contents.getOrientation());
			}
		}
	}

	/**
	 * Hide parent fragment for overlay dialog
	 */
	public void hidePreviousFragment()
	{
		//Check valid parent
		if (fragmentStack.isEmpty())
			return;

		// Hides only the nearest lower layer; popFragment makes it visible again.
		View fragmentView = fragmentStack.get(fragmentStack.size() - 1).getView();
		if (fragmentView != null)
			fragmentView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Move to playback stream by push data
	 * @param data event data
	 */
	public void moveToPlayback(EventInfo data)
	{
		PlayStream fragment = new PlayStream();
		Bundle args = data.toBundle();
		fragment.setArguments(args);

		addFragment(fragment);
	}

	/**
	 * Check push event and move to Playback
	 */
	private void checkNotificationAndMovePlayback()
	{
		EventInfo eventInfo = GlobalVariables.eventPushData();
		if (eventInfo != null)
		{
			//Clear global variables
			GlobalVariables.eventPushData(null);

			//Move to playback
			moveToPlayback(eventInfo);
		}
	}

	/**
	 * Set DRA STOP flag for device network change
	 */
	private void setDraStopFlag()
	{
		List<DeviceInfo> deviceList = GlobalVariables.deviceList();
		// Nothing to update when no devices are registered.
		if (deviceList.isEmpty())
			return;

		//Get network type (2: local, 1: online, 0: offline)
		int networkType;
		// Local access takes priority over online, so a device reachable on the LAN is reported as
		// 2 even while internet is also up.
		if (NetworkState.isLocalAccessible())
			networkType = 2;
		else if (NetworkState.isOnline())
			networkType = 1;
		else
			networkType = 0;

		//Set stopFlag
		for (DeviceInfo device : deviceList)
			draUtil.setDraStopFlag(device, networkType);
	}
}
