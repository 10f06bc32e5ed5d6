package com.lanvolio.unixbased;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanvolio.unixbased.data.Extra;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.scene.Intro;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.DSActivity;
import com.lanvolio.unixbased.utils.DSApplication;
import com.lanvolio.unixbased.utils.DSFragmentActivity;

/**
 * Trampoline activity launched from a notification tap: it clears notifications, routes the tap to
 * a live activity or to Intro, then finishes at once.
 */
public class NotiStarter extends Activity
{
	private static final String	TAG	= "3R_NotiStarter";



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (DebugUtils.isDebugMode)
		{
			Log.i(TAG, "Notification event received!");
		}

		// remove all notification (this just play safe!)
		NotificationManager notiMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (notiMgr != null)
		{
			// Every notification of this app is removed, not only the one tapped.
			notiMgr.cancelAll();
		}

		// parse intent
		Intent notiIntent = getIntent();
		// A true close flag means the tap only dismisses; nothing is opened or forwarded.
		if (!notiIntent.getBooleanExtra(Extra.NOTIFICATION_CLOSE_BOOL, false))
		{
			parseIntent(notiIntent);
		}

		// Always finishes, so this activity never stays on the back stack.
		finish();
	}



	private void parseIntent(Intent notiIntent)
	{
		Bundle pushData = notiIntent.getBundleExtra(Extra.PUSH_DATA_BUNDLE);

		// check if any activity is alive
		Activity curActive;
		// Any failure to get the current activity is treated as none alive, which falls back to
		// starting Intro.
		try
		{
			curActive = ((DSApplication)getApplication()).getCurrentActivity();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			curActive = null;
		}

		if (curActive == null) // if not, create new activity
		{
			// With no live activity the app is started from Intro, and the push bundle is passed
			// along only when present.
			Intent gotoIntro = new Intent(getBaseContext(), Intro.class);
			if (pushData != null)
			{
				gotoIntro.putExtra(Extra.PUSH_DATA_BUNDLE, pushData);
			}
			startActivity(gotoIntro);
		}
		else // existing activity found!
		{
			if (pushData != null) // push notification with data
			{
				// Only DSActivity and DSFragmentActivity are told about the click; they read the push
				// data from GlobalVariables, as after a cold start through Intro.
				EventInfo eventInfo = new EventInfo();
				if (eventInfo.fromBundle(pushData))
				{
					GlobalVariables.eventPushData(eventInfo);
				}
				if (curActive instanceof DSActivity)
				{
					((DSActivity)curActive).onNotificationClicked();
				}
				else if (curActive instanceof DSFragmentActivity)
				{
					((DSFragmentActivity)curActive).onNotificationClicked();
				}
				// NOTE: otherwise ignore this noti click event!
			}
			else
			// notification without data
			{
				if (DebugUtils.isDebugMode)
				{
					Log.w(TAG, "Fuck! I can't handle this! But it has no bundle, ignore.");
				}
			}
		}
	}



	/**
	 * Only logs; the new intent is not parsed.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (DebugUtils.isDebugMode)
		{
			Log.w(TAG, "Here comes new notification event!");
		}
	}
}
