package com.lanvolio.unixbased.scene;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.DSActivity;

/**
 * Main view class
 * Show selector grid
 */
@SuppressWarnings("DuplicatedCode")
public class SelectorGrid extends DSActivity
{
	/**
	 * Used only as a Message.what code for the back key timer, not as a duration.
	 */
	private static final int BACK_KEY_TIMEOUT = 33541376;
	private static final int[] buttonIds = {R.id.selector_grid_btn_11, R.id.selector_grid_btn_12,
			R.id.selector_grid_btn_21, R.id.selector_grid_btn_22, R.id.selector_grid_btn_31, R.id.selector_grid_btn_32 };

	private int resIdIndex = 0;
	private boolean isBackPressed = false;

	private DraUtil draUtil = null;

	/**
	 * Menu selected listener method
	 */
	private final View.OnClickListener listener = v -> {

		// The tag holds the menu ID set by setMenuButton and becomes Main's "selectedIndex".
		int selectedIndex = (int)v.getTag();
		Intent intent = new Intent(getBaseContext(), Main.class);
		intent.putExtra("selectedIndex", selectedIndex);
		startActivity(intent);
	};

	/**
	 * Background process listener
	 */
	private final DraUtil.OnBackgroundListener draListener = new DraUtil.OnBackgroundListener()
	{
		/** Token updated */
		public void onTokenUpdated(DeviceInfo device)
		{
			// Background DRA updates are saved with false as the second flag, in both callbacks.
			Database.updateDevice(device, false);
		}

		/** New firmware version detected */
		public void onFirmwareVersion(DeviceInfo device)
		{
			Database.updateDevice(device, false);
		}
	};

	/**
	 * Main process
	 * @param msg Message object
	 */
	@Override
	protected void mainProcess(Message msg)
	{
		if (msg.what == BACK_KEY_TIMEOUT)
			isBackPressed = false;
	}

	/**
	 * Notification clicked callback
	 */
	@Override
	public void onNotificationClicked()
	{
		checkNotificationAndMovePlayback();
	}

	/**
	 * Create view
	 * @param savedInstanceState Bundle object
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_selector_grid);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//Indicator color
		CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
		CompatibleUtils.setIndicatorIconDarker(this, false);

		//Check global variables invalidation
		if (checkStaticInvalidation())
		{
			// When static state is invalid, the app restarts and this instance stops before DRA is
			// initialized; onDestroy checks draUtil for that case.
			restartApplication();
			finish();
			return;
		}

		//DRA initialize
		Dra2JniLib.draInit();
		draUtil = DraUtil.getInstance(getBaseContext());

		//Release intro activity
		if (app != null)
		{
			// The intro activity is finished only if it is still the current activity when the
			// grid opens.
			Activity intro = app.getCurrentActivity();
			if (intro instanceof Intro)
				intro.finish();
		}

		//Create main handler
		super.createHandler(false);

		//Initialize UI
		initialize();

		//Direct move from my page button
		if (GlobalVariables.primaryDevice() != null)
		{
			//Start Main Activity
			Intent intent = new Intent(getBaseContext(), Main.class);
			// When coming from the my page button, Main opens straight on the device list, and the
			// stay animation hides the grid in between.
			intent.putExtra("selectedIndex", 1);
			startActivity(intent);
			
			//Skip selector grid view
			overridePendingTransition(R.anim.stay, R.anim.stay);
		}
	}

	/**
	 * Check DRA when resume
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		//Set background process listener
		draUtil.setOnBackgroundListener(draListener);
		checkTokenUpdate();

		//Update menu
		initMenu();

		//Make playback from notification
		checkNotificationAndMovePlayback();
	}

	/**
	 * Release objects
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		//DRA is not initialized when onCreate returned early
		if (draUtil != null)
		{
			// DraUtil is released before the native DRA exits, the reverse of the order used in
			// onCreate.
			draUtil.release();
			Dra2JniLib.draExit();
		}

		// A configuration change recreates the menu, so the app goes on.
		if (app != null && !isChangingConfigurations())
			app.release(this);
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
			// The first back press only arms a 2 second window and shows a toast; a second press
			// inside that window falls through to the default handling, which exits.
			if (!isBackPressed)
			{
				//Start timer
				isBackPressed = true;
				CommonUtils.centerToast(getBaseContext(), Localization.string("l10n_press_back_for_exit"), Toast.LENGTH_SHORT);

				//Messaging
				mainHandler.sendEmptyMessageDelayed(BACK_KEY_TIMEOUT, 2000);

				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Initialize UI
	 */
	private void initialize()
	{
		//Title text
		TextView titleText = findViewById(R.id.title_text);
		titleText.setText(Localization.string("l10n_selector_title"));
		
		//Init menu
		initMenu();
	}

	/**
	 * Open banner link
	 * @param v button view
	 */
	@SuppressWarnings("unused")
	private void openBannerLink(View v)
	{
		//Set link to open web / market
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getString(R.string.banner_link)));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		//Start activity to open link
		startActivity(intent);
	}

	/**
	 * Dial to banner phone number
	 * @param v button view
	 */
	@SuppressWarnings("unused")
	private void dialBannerPhone(View v)
	{
		String url = "tel:" + getString(R.string.banner_phone_number);
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));

		startActivity(intent);
	}

	/**
	 * Init main menu buttons
	 */
	private void initMenu()
	{
		// The index is reset on each call, since initMenu runs both in onCreate and in every
		// onResume.
		resIdIndex = 0;

		//Set menu buttons
		setMenuButton(R.drawable.selection_live_image, 1, "l10n_selector_live_menu", "l10n_selector_live_desc");
		setMenuButton(R.drawable.selection_playback_image, 2, "l10n_selector_playback_menu", "l10n_selector_playback_desc");
		setMenuButton(R.drawable.selection_gallery_image, 4, "l10n_selector_gallery_menu", "l10n_selector_gallery_desc");
		setMenuButton(R.drawable.selection_manual_image, 6, "l10n_selector_manual_menu", "l10n_selector_manual_desc");
		// The order of these calls sets the grid position, row by row: two slots per row across
		// three rows.
		setMenuButton(R.drawable.selection_setting_image, 5, "l10n_selector_setting_menu", "l10n_selector_setting_desc");

		//Default hidden for others
		while (resIdIndex < buttonIds.length)
			setMenuButton(0, 0, "", "").setVisibility(View.INVISIBLE);
	}

	/**
	 * Set menu button
	 * @param icon menu icon ID
	 * @param menuId menu ID
	 * @param name localized name
	 * @param desc localized description
	 */
	private View setMenuButton(int icon, int menuId, String name, String desc)
	{
		// Each call takes the next slot; calling it more than six times before a reset runs past
		// buttonIds.
		View button = findViewById(buttonIds[resIdIndex++]);
		button.setTag(menuId);
		button.setOnClickListener(listener);
		button.setVisibility(View.VISIBLE);

		//Set layout values
		ImageView imageView = button.findViewById(R.id.icon_image);
		imageView.setImageResource(icon);
		TextView nameText = button.findViewById(R.id.name_text);
		nameText.setText(Localization.string(name));
		TextView descText = button.findViewById(R.id.desc_text);
		descText.setText(Localization.string(desc));
		
		return button;
	}

	/**
	 * Check DRA token update
	 */
	private void checkTokenUpdate()
	{
		//Check updated time
		long timeMillis = Preference.getPreference(getBaseContext()).getLong("fcmTokenChangedTime", 0);

		//Set flag
		draUtil.setTokenUpdateFlag(timeMillis);

		//Execute thread
		draUtil.startBackgroundProcess();
	}

	/**
	 * Check push event and move to Playback
	 */
	private void checkNotificationAndMovePlayback()
	{
		//Check event data exists
		if (GlobalVariables.eventPushData() == null)
			return;

		Intent intent = new Intent(getBaseContext(), Main.class);
		// Menu 2 is the one that makes Main read the pushed event data and open playback.
		intent.putExtra("selectedIndex", 2);
		startActivity(intent);

		//Hide transition animation
		SelectorGrid.this.overridePendingTransition(R.anim.stay, R.anim.stay);
	}
}
