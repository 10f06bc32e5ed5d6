/*
 * Activity that serves as the app's home menu. It lists the Live, Playback, Gallery, Setting and
 * Manual sections and shows the installer's contact details from preferences. Choosing a row,
 * having a primary device at start-up, or having pending push data opens Main with a
 * selectedIndex. onCreate may restart the app before anything else is set up. onCreate then starts
 * the native DRA library and DraUtil, which onResume wires to a background listener and onDestroy
 * releases. A first back press only arms a two-second exit window that a handler message later
 * closes.
 */
package com.lanvolio.unixbased.scene;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.adapter.MenuAdapter;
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

public class SelectorList extends DSActivity {
	/**
	 * Message code posted to mainHandler after the first back press; when mainProcess receives it,
	 * the exit window closes.
	 */
	private static final int BACK_KEY_TIMEOUT = 33541376;

	// Variables
	private DraUtil draUtil = null;
	private MenuAdapter adapter = null;
	/**
	 * True only between a first back press and the arrival of BACK_KEY_TIMEOUT; while set, onKeyUp
	 * lets the back key reach super.
	 */
	private boolean isBackPressed = false;
	
	// Variables(Installer Info)
	private TextView installerNameText;
	/**
	 * Value views of the installer panel; updateInstallerInfo fills them and their click listeners
	 * dial, map, mail or browse to the shown text. They stay null until initInstaller runs.
	 */
	private TextView installerPhoneText;
	private TextView installerAddressText;
	private TextView installerEmailText;
	private TextView installerWebSiteText;
	

	// Override Methods <DSActivity>
	@Override
	protected void mainProcess(Message msg) {
		// Only BACK_KEY_TIMEOUT is handled; any other message code is ignored.
		switch( msg.what ) {
			case BACK_KEY_TIMEOUT:
				isBackPressed = false;
				break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_selector_list);
		
		// RequestedOrientation : Portrait
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Change systembar icon color
		CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_light);
		CompatibleUtils.setIndicatorIconDarker(this, false);
		
		// Check StaticValidation
		boolean needRestart = checkStaticInvalidation();
		// Returning here skips draInit, so draUtil stays null and onDestroy skips draUtil.release
		// and draExit for this instance.
		if( needRestart ) {
			restartApplication();
			finish();
			return;
		}
		
		// DRA Initialization
		Dra2JniLib.draInit();

		// Get DraUtil
		draUtil = DraUtil.getInstance(getBaseContext());
		
		// Finish existed intro scene
		if( app != null ) {
			// An Intro screen that is still open is finished, so back from this menu does not
			// return to it.
			Activity curAct = app.getCurrentActivity();
			if( curAct instanceof Intro ) {
				curAct.finish();
			}
		}
		
		// Create & Set Handler
		this.createHandler(false);
		
		// Initialize
		this.initialize();
		
		// Must run before any updateInstallerInfo call, since that method writes into the
		// installer fields bound here.
		initInstaller();
		
		// Move to Main (Live) when a primary device exists
		if( GlobalVariables.primaryDevice() != null ) {
			Intent main = new Intent(getBaseContext(), Main.class);
			main.putExtra("selectedIndex", 1);
			startActivity(main);
			overridePendingTransition(R.anim.stay, R.anim.stay);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The listener is set before checkTokenUpdate starts the background process, so its
		// results reach Database.
		draUtil.setOnBackgroundListener(draListener);
		checkTokenUpdate();
		
		// Reset
		resetAdapter();
		
		// Check pending notification
		checkNotificationAndMovePlayback();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Null only when onCreate returned early for a restart, in which case draInit was never
		// called.
		if( draUtil != null ) {
			// Release DraUtil
			draUtil.release();
			
			// Release dra-Lib
			Dra2JniLib.draExit();
		}
		
		// Release app scene, unless a configuration change recreates it
		if( app != null && !isChangingConfigurations() ) {
			app.release(this);
		}
	}
	
	@Override
	public void onSettingStateChanged() {
		super.onSettingStateChanged();
		
		// Update Installer Info
		updateInstallerInfo();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The first press is consumed and shows a toast. A second press inside the window falls
		// through to super, which performs the normal back action.
		if( keyCode == KeyEvent.KEYCODE_BACK && !isBackPressed ) {
			// When press back key
			this.isBackPressed = true;
			
			// Show exit toast
			CommonUtils.centerToast(getBaseContext() , Localization.string("l10n_press_back_for_exit"), Toast.LENGTH_SHORT);
			
			// Send back-press message
			mainHandler.sendEmptyMessageDelayed(BACK_KEY_TIMEOUT, 2000);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public void onNotificationClicked() {
		// Handle EventPush
		checkNotificationAndMovePlayback();
	}
	
	// Initialize
	private void initialize() {
		TextView title = findViewById(R.id.title_text);
		title.setText(Localization.string("l10n_selector_title"));
		
		// Filled by initAdapter before it is attached, so the list never starts empty.
		adapter = new MenuAdapter(getBaseContext());
		this.initAdapter();
		
		ListView listView = findViewById(R.id.listview);
		listView.setAdapter(adapter);
		// l, the row id the adapter reports, is cast to int and sent to Main as selectedIndex.
		listView.setOnItemClickListener((adapterView, view, i, l) -> {
			Intent main = new Intent(getBaseContext(), Main.class);
            main.putExtra("selectedIndex", (int) l);
            startActivity(main);
        });
	}
	
	// Open banner web page on browser
	@SuppressWarnings("unused")
	private void openBannerLink(View view) {
		// The URL comes from a string resource, so it cannot be changed at runtime.
		Intent browser = new Intent(Intent.ACTION_VIEW);
		browser.setData(Uri.parse(getString(R.string.banner_link)));
		browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(browser);
	}
	
	// Open dialer with banner phone number
	@SuppressWarnings("unused")
	private void dialBannerPhone(View view) {
		// The "tel:" scheme makes ACTION_DIAL open the dialer with the number filled in, without
		// placing the call.
		String banner_phone = "tel:" + getString(R.string.banner_phone_number);

		Intent dial = new Intent(Intent.ACTION_DIAL);
		dial.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		dial.setData(Uri.parse(banner_phone));
		startActivity(dial);
	}
	
	// ------------------------------------------------------------
	
	// Layout - Initialize
	private void initInstaller() {
		// Set Hint Text
		TextView hint = findViewById(R.id.installer_info_hint);
		hint.setText(Localization.string("l10n_installer_info"));
		
		hint = findViewById(R.id.name_hint);
		hint.setText(Localization.string("l10n_name_hint"));
		installerNameText = findViewById(R.id.name_text);
		
		hint = findViewById(R.id.phone_hint);
		hint.setText(Localization.string("l10n_phone_hint"));
		installerPhoneText = findViewById(R.id.phone_text);
		// The number dialed is whatever text the view currently shows.
		installerPhoneText.setOnClickListener((textView) -> {
			String phoneNumber = ((TextView) textView).getText().toString();
			dialTo(phoneNumber);
		});
		
		hint = findViewById(R.id.address_hint);
		hint.setText(Localization.string("l10n_address_hint"));
		installerAddressText = findViewById(R.id.address_text);
		installerAddressText.setOnClickListener((textView) -> {
			// Reads the field rather than the click parameter; both refer to the same view.
			String addressStr = installerAddressText.getText().toString();
			showGoogleMap(addressStr);
		});
		
		hint = findViewById(R.id.email_hint);
		hint.setText(Localization.string("l10n_email_hint"));
		installerEmailText = findViewById(R.id.email_text);
		installerEmailText.setOnClickListener((textView) -> {
			String mailAddress = ((TextView) textView).getText().toString();
			mailTo(mailAddress);
		});
		
		hint = findViewById(R.id.website_hint);
		hint.setText(Localization.string("l10n_website_hint"));
		installerWebSiteText = findViewById(R.id.website_text);
		installerWebSiteText.setOnClickListener((textView) -> {
			String webUrl = ((TextView) textView).getText().toString();
			webTo(webUrl);
		});
		
		// Update Info
		updateInstallerInfo();
	}
	
	/**
	 * Each MenuItem's constructor value identifies its section. Live (1) and Playback (2) match
	 * the selectedIndex values this class sends to Main directly.
	 */
	private void initAdapter() {
		// Clear Adapter
		adapter.clear();
		
		// Add - Live
		MenuAdapter.MenuItem item = new MenuAdapter.MenuItem(1);
		item.name =  Localization.string("l10n_selector_live_menu");
		item.desc =  Localization.string("l10n_selector_live_desc");
		item.iconId = R.drawable.selection_live_image;
		adapter.add(item);
		
		// Add - Playback
		item = new MenuAdapter.MenuItem(2);
		item.name =  Localization.string("l10n_selector_playback_menu");
		item.desc =  Localization.string("l10n_selector_playback_desc");
		item.iconId = R.drawable.selection_playback_image;
		adapter.add(item);
		
		// Add - Gallery
		item = new MenuAdapter.MenuItem(4);
		item.name =  Localization.string("l10n_selector_gallery_menu");
		item.desc =  Localization.string("l10n_selector_gallery_desc");
		item.iconId = R.drawable.selection_gallery_image;
		adapter.add(item);
		
		// Add - Setting
		item = new MenuAdapter.MenuItem(5);
		item.name =  Localization.string("l10n_selector_setting_menu");
		item.desc =  Localization.string("l10n_selector_setting_desc");
		item.iconId = R.drawable.selection_setting_image;
		adapter.add(item);
		
		// Add - Manual
		item = new MenuAdapter.MenuItem(6);
		item.name =  Localization.string("l10n_selector_manual_menu");
		item.desc =  Localization.string("l10n_selector_manual_desc");
		item.iconId = R.drawable.selection_manual_image;
		adapter.add(item);
	}
	
	/**
	 * Each of the five preference keys controls one row, which is shown only when its value is
	 * non-null and non-empty. The whole panel is hidden when no row is shown. Example: with only
	 * installerPhone saved, the phone row and the panel are visible and the other four rows are
	 * GONE. With nothing saved, the panel is GONE.
	 */
	private void updateInstallerInfo() {
		SharedPreferences pref = Preference.getPreference(getBaseContext());
		String nameStr = pref.getString("installerName", null);
		String phoneStr = pref.getString("installerPhone", null);
		String addressStr = pref.getString("installerAddress", null);
		String mailStr = pref.getString("installerEmail", null);
		String webUrlStr = pref.getString("installerWebSite", null);
		
		// For Visibility
		boolean isShow = false;
		
		// Name
		ViewGroup nameLayer = findViewById(R.id.name_layer);
		if( nameStr != null && !nameStr.isEmpty() ) {
			isShow = true;
			
			nameLayer.setVisibility(View.VISIBLE);
			this.installerNameText.setText(nameStr);
		} else {
			nameLayer.setVisibility(View.GONE);
		}
		
		// Phone
		ViewGroup phoneLayer = findViewById(R.id.phone_layer);
		if( phoneStr != null && !phoneStr.isEmpty() ) {
			isShow = true;
			
			phoneLayer.setVisibility(View.VISIBLE);
			this.installerPhoneText.setText(phoneStr);
		} else {
			phoneLayer.setVisibility(View.GONE);
		}
		
		// Address
		ViewGroup addressLayer = findViewById(R.id.address_layer);
		if( addressStr != null && !addressStr.isEmpty() ) {
			isShow = true;
			
			addressLayer.setVisibility(View.VISIBLE);
			this.installerAddressText.setText(addressStr);
		} else {
			addressLayer.setVisibility(View.GONE);
		}
		
		// Email
		ViewGroup emailLayer = findViewById(R.id.email_layer);
		if( mailStr != null && !mailStr.isEmpty() ) {
			isShow = true;
			
			emailLayer.setVisibility(View.VISIBLE);
			this.installerEmailText.setText(mailStr);
		} else {
			emailLayer.setVisibility(View.GONE);
		}
		
		// WebSite
		ViewGroup webLayer = findViewById(R.id.website_layer);
		if( webUrlStr != null && !webUrlStr.isEmpty() ) {
			isShow = true;
			
			webLayer.setVisibility(View.VISIBLE);
			this.installerWebSiteText.setText(webUrlStr);
		} else {
			webLayer.setVisibility(View.GONE);
		}
		
		// For Visibility
		ViewGroup parent = findViewById(R.id.installer_info_layer);
		if( isShow ) {
			parent.setVisibility(View.VISIBLE);
		} else {
			parent.setVisibility(View.GONE);
		}
	}
	
	// Support Function
	private void resetAdapter() {
		adapter.clear();
		
		// Initialize ListView
		this.initAdapter();
		// Without this the ListView keeps drawing its old rows after the rebuild.
		adapter.notifyDataSetChanged();
	}
	
	private void checkTokenUpdate() {
		SharedPreferences pref = Preference.getPreference(getBaseContext());
		// 0 when no token change time has ever been stored.
		long fcmTokenChangedTime = pref.getLong("fcmTokenChangedTime", 0);
		draUtil.setTokenUpdateFlag(fcmTokenChangedTime);
		draUtil.startBackgroundProcess();
	}
	
	private void dialTo(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + phoneNumber));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// startActivity throws when no app can handle the intent. The exception is only logged, so
		// the click does nothing.
		try {
			startActivity(intent);
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	private void webTo(String url) {
		if( !url.startsWith("http") ) {
			url = "http://" + url;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(intent);
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	private void mailTo(String address) {
		String scheme = "mailto";
		// Uri.fromParts encodes the address as the scheme-specific part, so characters like spaces
		// do not break the URI.
		Uri uri = Uri.fromParts(scheme, address, null);
		
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(intent);
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	private void showGoogleMap(String address) {
		// updateInstallerInfo only shows the address row for non-empty text, so this mainly guards
		// a cleared view.
		if( address.isEmpty() ) {
			return;
		}
		
		// The 0,0 coordinates are a placeholder and the q parameter carries the search. Uri.encode
		// turns "1 Main St" into "1%20Main%20St".
		String uriStr = "geo:0,0?q=" + Uri.encode(address);
        Uri uri = Uri.parse(uriStr);
		
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Limits the intent to the named maps package. If that package is missing, startActivity
		// throws and the catch below logs it.
		intent.setPackage("com.google.android.apps.maps");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			startActivity(intent);
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}
	
	private void checkNotificationAndMovePlayback() {
		// Push data is not cleared here, so each onResume opens Playback again until other code
		// clears it.
		if( GlobalVariables.eventPushData() == null ) {
			return;
		}
		
		// Move Main + Playback
		Intent main = new Intent(getBaseContext(), Main.class);
		// Value 2 matches the Playback menu item.
		main.putExtra("selectedIndex", 2);
		startActivity(main);
		overridePendingTransition(R.anim.stay, R.anim.stay);
	}
	
	// Listener
	private final DraUtil.OnBackgroundListener draListener = new DraUtil.OnBackgroundListener() {
		@Override
		public void onTokenUpdated(DeviceInfo deviceInfo) {
			Database.updateDevice(deviceInfo, false);
		}

		@Override
		public void onFirmwareVersion(DeviceInfo deviceInfo) {
			Database.updateDevice(deviceInfo, false);
		}
	};
}
