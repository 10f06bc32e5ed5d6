package com.lanvolio.unixbased.scene;

import android.content.Intent;
import android.os.Bundle;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.Extra;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.OEMSetting;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.fcm.FcmMessagingService;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.DSActivity;

/**
 * Launcher activity: prepares the static state (strings, database, device list) and opens the home
 * menu. It stays until the menu finishes it, so the activity count never drops to 0 in between.
 */
public class Intro extends DSActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);

		CompatibleUtils.setIndicatorColorRes(this, R.color.indicator_color_intro);
		CompatibleUtils.setIndicatorIconDarker(this, false);

		// Static state the other screens rely on
		Localization.loadLocalizationStrings(getApplication());
		Database db = Database.prepare(getBaseContext());
		GlobalVariables.reloadDeviceList();
		// Only registered when app is set; the strings, database and device list load either way.
		if (app != null) {
			app.protectStatic(db);
			app.protectStatic(GlobalVariables.get());
		}

		// The push token kept by FcmMessagingService.onNewToken, and the channel its pushes use
		// (AppUtils.checkNotificationAllowed needs the channel before a token is registered)
		GlobalVariables.fcmToken(Preference.getPreference(getBaseContext()).getString(Preference.FCM_TOKEN_STR, null));
		FcmMessagingService.initNotificationChannel(getApplicationContext());

		// A tapped push opens its playback; otherwise the primary device opens live view.
		Bundle pushData = getIntent().getBundleExtra(Extra.PUSH_DATA_BUNDLE);
		EventInfo eventInfo = new EventInfo();
		// A push bundle that does not parse as an event is treated like no push, so the primary
		// device opens instead.
		if (pushData != null && eventInfo.fromBundle(pushData)) {
			GlobalVariables.eventPushData(eventInfo);
		} else {
			String primaryID = Preference.getPreference(getBaseContext()).getString(Preference.PRIMARY_DEVICE_ID_STR, null);
			GlobalVariables.primaryDevice(GlobalVariables.getDeviceByUUID(primaryID));
		}

		// The grid or list selector is fixed by OEMSetting.SELECTOR_TYPE_GRID. There is no
		// finish() here, because the menu closes this activity.
		startActivity(new Intent(getBaseContext(), OEMSetting.SELECTOR_TYPE_GRID ? SelectorGrid.class : SelectorList.class));
	}
}
