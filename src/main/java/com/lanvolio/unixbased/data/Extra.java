package com.lanvolio.unixbased.data;

// keys for passing values to activities
public class Extra
{
	public static final String	EVENT_DATA_BUNDLE		= "eventData";

	// for notification
	public static final String	NOTIFICATION_CLOSE_BOOL	= "notiClose";

	// for push
	public static final String	PUSH_DATA_BUNDLE		= "pushData";

	public static final String	PLAYBACK_BOOL			= "isPlayback";

	public static final String	DATE_TIME_INT_ARR		= "dateTime";



	public static final String	SELECTED_INDEX			= "selectedIndex";
}
