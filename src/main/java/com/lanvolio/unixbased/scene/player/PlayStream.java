package com.lanvolio.unixbased.scene.player;
import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.SlideTouchListener;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.utils.AudioReader;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;

public class PlayStream extends CommonFragment
{
	private static final String TAG = "3R_Player";
	private static final int MENU_STATE_LIVE     = 0;
	private static final int MENU_STATE_PLAYBACK = 1;
	private static final int UPDATE_TIMELINE_INTERVAL = 1000 * 10;
	private static final int UPDATE_TIMELINE_INTERVAL_SHORT = 1000;
	private static final int BACK_CHANNEL_SELECT_INTERVAL = 1000;
	private static final int EVENT_TALK_ENABLE = 0x8100;
	private static final int EVENT_BACK_CHANNEL_SELECTABLE = 0x8500;
	private static final int TASK_CAPTURE   = 0xA740;
	private static final int TASK_RECORDING = 0xA741;
	private static final int EVENT_INITIALIZE = 0xE400;
	private static final int EVENT_AUTO_PARTIAL_HIDE = 0xE401;
	private static final int EVENT_AUTO_FULL_HIDE    = 0xE402;
	private static final int EVENT_UPDATE_TIMELINE = 0xE404;
	private static final int EVENT_DRAW_TIMELINE   = 0xE405;
	private static final int EVENT_AUTO_RECONNECT  = 0xE407;
	private static final int EVENT_RETRY_CONNECT   = 0xE406;
	private static final int EVENT_CALENDAR = 0xE40C;
	private static final int EVENT_DISCONNECT = 0xE40D;
	private static final int TALK_FUNCTION_INTERVAL = 3000;
	private static final int AUTO_PARTIAL_HIDE_INTERVAL = 2000;
	private static final int AUTO_FULL_HIDE_INTERVAL = 3000;
	private static final int AUTO_RECONNECT_COUNT = 5;
	private static final int AUTO_RECONNECT_INTERVAL = 500;
	private static final int CONNECT_INTERVAL = 1000;
	private static final int DISCONNECT_INTERVAL = 1000 * 20;

	public static final int MENU_ID_CALENDAR    = 1;
	public static final int MENU_ID_PTZ         = 2;
	public static final int MENU_ID_SPEAKER     = 3;
	public static final int MENU_ID_TALK        = 4;
	public static final int MENU_ID_OSD         = 5;
	public static final int MENU_ID_CAPTURE     = 6;
	public static final int MENU_ID_RECORD      = 7;
	public static final int MENU_ID_IFRAME      = 8;
	public static final int MENU_ID_ALERT       = 9; 
	public static final int MENU_ID_PANIC       = 10;
	public static final int MENU_ID_POS         = 11;
	public static final int MENU_ID_RESET_SORT  = 12;
	public static final int MENU_ID_PTZ_ZOOM    = 13;
	public static final int MENU_ID_PTZ_FOCUS   = 14;
	public static final int MENU_ID_PTZ_IRIS    = 15;
	public static final int MENU_ID_PTZ_SPEED   = 16;
	public static final int MENU_ID_PTZ_PRESET  = 17;
	public static final int MENU_ID_PTZ_ONE_PUSH = 18;
	public static final int MENU_ID_PTZ_MENU   = 19;
	public static final int MENU_ID_PTZ_RETURN = 20;
	public static final int MENU_ID_VIEW_TYPE   = 22;
	public static final int MENU_ID_AUDIO_BACK_CH = 23;
	public static final int AUTO_CHANNEL_DEFAULT = -2;
	private static final int EVENT_TOAST_HIDE = 0xE403;
	private static final int TOAST_HIDE_INTERVAL = 1000;
	private static final int EVENT_RELAY_TIMEOUT = 0x5600;

	private ViewGroup upperLayer;
	private Button upperLiveButton;
	private TextView upperText;
	private ViewGroup controlLayer;
	private HorizontalScrollView divideScroll;
	private ViewGroup divideLayer;
	private Button panicButton = null;
	private Button posButton;
	private Button alarmButton;
	private Button abcButton;
	private Button osdButton;
	private Button viewTypeButton;
	private Button ptzButton;
	private Button talkButton;
	private ViewGroup ptzFuncLayer;
	private Button ptzZoomButton;
	private Button ptzSpeedButton;
	private Button ptzFocusButton;
	private Button ptzIrisButton;
	private Button ptzPresetButton;
	private Button ptzOnePushButton;
	private Button ptzMenuButton;
	private Button ptzReturnButton;
	private Button speakerButton;
	private Button captureButton;
	private Button recordButton;
	private Button iFrameButton;
	private ViewGroup captureProgress;
	private TextView captureText;
	private ViewGroup recordingProgress;
	private TextView recordingText;
	private Button calendarButton;
	private Button liveButton;
	private AlertDialog recordSelectDialog = null;
	private AlertDialog warnDialog = null;
	private RenderView renderView;
	private final AudioReader audioReader = new AudioReader();
	private TextView toastText;
	private ViewGroup disconnectMessage;
	private SlideTouchListener slideListener;

	private View.OnClickListener abcListener;
	private View.OnClickListener alarmListener;
	private View.OnClickListener classicListener;
	private View.OnClickListener scrollListener;

	private View ptzLayer;
	private View handleLayer;
	private ImageButton anchorButton;
	private ImageButton toggleButton;
	private ViewGroup buttonLayer;

	private CheckBox pinCheckbox;

	private DraUtilListener draUtilListener = null;
	private DraListener draListener = null;
	private DraUtil draUtil = null;
	private OverlayButton overlayButton;
	private ViewGroup functionLayer;
	private ViewGroup timelineLayer;
	private ViewGroup connectionProgress;
	private TimelineView timelineView;
	private ImageButton playPLAY;
	private ImageButton playPAUSE;
	private ImageButton playFF;
	private ImageButton playREW;
	private ImageButton playFR;
	private PlayCalendar calendar = null;

	private int reconnectCount = 0;
	private int autoFocusChannel = AUTO_CHANNEL_DEFAULT;
	private int menuState = -1;
	private int ptzMenuState = -1;
	private int ptzSpeed = 1;
	private int[] timestamp = null;
	private int playRecordIndex = 0;

	private long lastTalkDisabled = 0;
	private long lastAbcSelected = 0;
	private boolean isOverlayVisible = true;
	private boolean isRequestRecord = false;
	private boolean isAlarmSelector = false;
	private boolean isABCSelector = false;
	private boolean isClassicMode = true;
	private boolean isTalkMode = false;
	private boolean isStreamPlayed = false;
	private boolean isInitialized = false;
	private boolean isRelayWarning = true;
	private boolean hasExitFlag = false;
	private boolean showCalendarFlag = false;
	private String recordPath = null;
	private float playrate = 1.0f;

	@Override
	protected int inflateLayout()
	{
		return R.layout.fragment_play;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if( !isActivated )
			return;

		renderView.onResume();

		if( isOverlayVisible )
			timelineView.invalidate();

		// Cancels the delayed disconnect queued by onPause, so a quick return to this screen keeps
		// the existing device connection.
		mainHandler.removeMessages( EVENT_DISCONNECT );

		if( isInitialized && checkNetworkForConnection() )
		{
			this.reconnectCount = 0;
			// timestamp decides the mode: null means live, any value means playback at that time.
			// reconnectCount is reset so a resumed screen gets its full set of automatic retries.
			checkNetworkAndConnection( GlobalVariables.currentDevice(), timestamp == null, timestamp != null );
		}
		else
		{
			connectionProgress.setVisibility( View.GONE );
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if( !isActivated )
			return;

		renderView.onPause();

		if( timestamp != null )
			this.timelineView.getPlayTimestamp( timestamp );

		if( recordPath != null )
			stopRecording();

		if( this.warnDialog != null )
		{
			this.warnDialog.dismiss();
			this.warnDialog = null;
		}

		DeviceInfo device = GlobalVariables.currentDevice();
		if( device != null )
		{
			if( device.audioChannel > -1 )
				this.setSpeaker( -1 );

			Message msg = Message.obtain();
			msg.what = EVENT_DISCONNECT;
			msg.obj = device;
			// The device is not dropped at once; the disconnect runs after DISCONNECT_INTERVAL (20
			// s) so a short pause such as a screen lock does not force a full reconnect. onResume
			// cancels it.
			mainHandler.sendMessageDelayed( msg, DISCONNECT_INTERVAL );
		}

		if( this.draUtil != null )
		{
			this.setPtzControl(false);
			this.setTalkMode(false);
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		DeviceInfo device = GlobalVariables.currentDevice();

		if( device != null )
		{
			// Temporary credentials and the foreground flag are cleared when the view goes away,
			// and the device is disconnected right away instead of through the delayed message.
			device.tempId = null;
			device.tempPw = null;
			device.hasForegroundFlag = false;
			this.reconnectCount = 0;
			if( this.draUtil != null )
				this.draUtil.disconnectDevice( device );
		}

		if( this.calendar != null )
			this.calendar.release( getActivity() );

		if( this.draUtil != null )
		{
			// Both listeners are removed so callbacks no longer reach this fragment after its view
			// is destroyed.
			this.draUtil.resetOnDraListener( this.draUtilListener );
			Dra2JniLib.resetStreamListener( this.draListener );
		}
	}

	@Override
	public void backKeyPressed()
	{
		// The back key closes one layer at a time: calendar, overlay menu, PTZ mode, then
		// recording. The order must match isBlockBackKey so the key is blocked exactly while one
		// of these is open.
		if( this.calendar != null )
			this.calendar.release( getActivity() );
		else if( this.overlayButton.getVisibility() == View.VISIBLE )
			this.overlayButton.hide();
		else if( renderView.isPTZmode() )
			setPtzControl(false);
		else if( this.recordPath != null )
		{
			// hasExitFlag marks that leaving was requested, so the screen can be left once
			// stopRecording has finished.
			this.hasExitFlag = true;
			stopRecording();
		}
	}

	@Override
	public boolean isBlockBackKey()
	{
		// Same conditions, in the same order, as backKeyPressed.
		return( this.calendar != null
				|| this.overlayButton.getVisibility() == View.VISIBLE
				|| renderView.isPTZmode()
				|| this.recordPath != null
				);
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		switch( requestCode )
		{
			case 54959:
				Context context = getContext();
				if( context == null )
					break;

				if( GlobalVariables.fileHandler( context ).parseResult( context, requestCode, resultCode, data ) )
				{
					// isRequestRecord records whether the storage request came from recording or
					// from capture, so the granted result resumes the right action.
					if( this.isRequestRecord )
					{
						startRecording();
					}
					else
					{
						this.captureText.setText( Localization.string( "l10n_save_capture_file" ) );
						this.captureProgress.setVisibility( View.VISIBLE );
						// The capture runs on the worker thread with the list of channels visible
						// at the moment of the request.
						startWorkerTaskWithArgs( TASK_CAPTURE, 0, 0, renderView.getVisibleChannels() );
					}
				}
				else
				{
					CommonUtils.centerToast( context, Localization.string( "l10n_permission_denied" ), Toast.LENGTH_SHORT );
					Log.w(TAG, "Write external storage permission denied" );
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void permissionResult( String permission, boolean isGranted )
	{
		if( Manifest.permission.WRITE_EXTERNAL_STORAGE.equals( permission ) )
		{
			if( isGranted )
			{
				if( this.isRequestRecord )
				{
					startRecording();
				}
				else
				{
					this.captureText.setText( Localization.string( "l10n_save_capture_file" ) );
					this.captureProgress.setVisibility( View.VISIBLE );
					startWorkerTaskWithArgs( TASK_CAPTURE, 0, 0, renderView.getVisibleChannels() );
				}
			}
			else Log.w(TAG, "Write external storage permission denied" );
		}
		if( Manifest.permission.RECORD_AUDIO.equals( permission ) )
		{
			if( isGranted )
				this.setTalkMode(true);
			else Log.w(TAG, "Record audio permission denied" );
		}
	}

	@Override
	protected void mainProcess( Message msg )
	{
		// Messages that arrive after release() set isDestroyed are dropped so no view is touched
		// after teardown.
		if( isDestroyed )
			return;

		final DeviceInfo device = GlobalVariables.currentDevice();

		switch( msg.what )
		{
			case EVENT_AUTO_RECONNECT:
				// Each automatic reconnect spends one attempt from reconnectCount before retrying;
				// the shared retry below then reconnects in the same mode (live when timestamp is
				// null, playback otherwise).
				this.reconnectCount--;
				// falls through to retry the connection
			case EVENT_RETRY_CONNECT:
				checkNetworkAndConnection( device, timestamp == null, timestamp != null );
				break;

			case TASK_RECORDING:
				recordingTaskMain( msg );
				break;

			case TASK_CAPTURE:
				captureTaskMain( msg );
				break;

			case EVENT_RELAY_TIMEOUT:
				showRelayTimeoutPopup();
				break;
			case EVENT_BACK_CHANNEL_SELECTABLE:
				// Back channel buttons are only enabled while the selector is open and the device
				// reports at least one audio back channel.
				if( this.isABCSelector && device!= null && device.availableAudioBackChannel != 0 )
					this.updateAudioBackChannelButtons(true);
				break;
			case EVENT_TALK_ENABLE:
				if( device != null )
					updateButtonState(device.liveConnected);
				break;
			case EVENT_UPDATE_TIMELINE:
				draUtil.loadSearchData(device);
				break;
			case EVENT_DRAW_TIMELINE:
				timelineView.invalidate();
				break;
			case EVENT_CALENDAR:
				showCalendar();
				break;

			case EVENT_DISCONNECT:
				try{
					DeviceInfo deviceInfo = (DeviceInfo)msg.obj;
					// The device travels in msg.obj and may differ from the current one; a device
					// whose disconnection is reserved is skipped here. Any failure, including a
					// bad cast, is only printed so the handler keeps running.
					if( deviceInfo != null && !deviceInfo.isDisconnectionReserved() )
					{
						reconnectCount = 0;
						draUtil.disconnectDevice(deviceInfo);
					}
				}catch(Exception exp){ exp.printStackTrace(); }
				break;

			case EVENT_INITIALIZE:
				if( device != null )
				{
					if( DebugUtils.isDebugMode )
						Log.v(TAG, "Show current DVR live");

					reconnectCount = 0;
					checkNetworkAndConnection( device, timestamp == null, timestamp != null );
				}
				else
				{
					if( DebugUtils.isDebugMode )
						Log.e(TAG, "No selected device");
					if( this.warnDialog != null )
						this.warnDialog.dismiss();
					this.warnDialog = showSimplePopup( Localization.string( "l10n_info" ), Localization.string( "l10n_no_device" ) );
				}

				// Set in both branches, so networkChanged and onResume start acting only after the
				// first initialization attempt, even with no device selected.
				isInitialized = true;
				break;

			case EVENT_TOAST_HIDE:
				this.showToastText(null);
				break;
			case EVENT_AUTO_PARTIAL_HIDE:
				// A pinned overlay is never hidden automatically.
				if( pinCheckbox.isSelected() != true )
					this.showOverlayMenu( false );
				break;

			case EVENT_AUTO_FULL_HIDE:
				this.setOverlayMenuVisibility(false);
				break;

			default:
				break;
		}
	}

	@Override
	protected void workerProcess( Message msg )
	{
		// Only capture and recording have a worker part; each finishes in the matching *TaskMain
		// on the main thread.
		switch( msg.what )
		{
			case TASK_RECORDING:
				recordingTaskWorker( msg );
				break;
			case TASK_CAPTURE:
				captureTaskWorker( msg );
				break;
			default:
				break;
		}
	}

	@Override
	protected void relocateLayout()
	{
		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
		{
			this.showTitleBar( false );
			this.upperLayer.setVisibility( View.VISIBLE );
			CompatibleUtils.setIndicatorVisibility( getActivity(), false );
		}
		else
		{
			this.showTitleBar( true );
			this.upperLayer.setVisibility( View.INVISIBLE );
			CompatibleUtils.setIndicatorVisibility( getActivity(), true );
		}

		// After a rotation the overlay menu is hidden and the controls are shown again, so they
		// match the new layout.
		this.overlayButton.hide();
		this.setOverlayMenuVisibility(true);
	}

	@Override
	public void networkChanged( int state )
	{
		// Network changes before the first initialization are ignored; EVENT_INITIALIZE makes the
		// first connection.
		if( !isInitialized )
			return;

		DeviceInfo device = GlobalVariables.currentDevice();

		// 54799: network disconnected
		if( state == 54799 )
		{
			this.showDisconnectMessage();
			this.draUtil.disconnectDevice(device);
		}
		else
		{
			this.hideConnectMessages();
			Message msg = Message.obtain();
			msg.what = EVENT_RETRY_CONNECT;
			msg.obj = device;
			// The reconnect waits CONNECT_INTERVAL (1 s) so the network can settle before
			// connecting.
			mainHandler.sendMessageDelayed( msg, CONNECT_INTERVAL );
		}
	}

	@Override
	protected void initialize( ViewGroup baseView )
	{
		// The handlers must exist before the init steps, which may post messages such as the auto
		// hide event.
		createHandler( true );

		initRenderer( baseView );
		initTimeline( baseView );
		initDivideButton( baseView );
		initControlButton( baseView );
		initMessages( baseView );
		initPlaybackControl( baseView );
		initOverlayButtons( baseView );
		initSelector( baseView );
		localization( baseView );

		//NOTE: Initialize OverlayButtons
		updateOverlayButtons();

		//NOTE: Initialize auto hide event
		resetAutoHideEvent();

		Bundle args = getArguments();
		if( args != null )
		{
			boolean isPlayback = args.getBoolean("isPlayback");
			EventInfo eventInfo = new EventInfo();

			if( eventInfo.fromBundle(args) )
			{
				// Arguments describing an event take priority over the playback flag. The event
				// names a device and a channel, and it selects that device globally before the
				// connection is made.
				DeviceInfo eventDevice = GlobalVariables.getDeviceByDeviceID( eventInfo.deviceId );

				if( eventDevice == null )
				{
					centerToast( Localization.string( "l10n_device_not_found" ), Toast.LENGTH_SHORT );
					// An event for a device that is no longer known closes the screen, and no
					// listeners are set up.
					popFragment();
					return;
				}

				GlobalVariables.currentDevice( eventDevice );

				autoFocusChannel = eventInfo.channel;

				if( eventInfo.time != null )
				{
					// The event time is split into date and time fields; indexes 3 to 5 hold the
					// hour, minute and second that position the timeline.
					this.timestamp = ConvertUtils.millisToSplitDateTime( false, ConvertUtils.dateToMillis( false, eventInfo.time, 47650 ) );
					this.timelineView.setInitialTime( timestamp[3], timestamp[4], timestamp[5] );
				}
				else
				{
					this.timestamp = null;
				}

				updateCalendar();
			}
			else if( isPlayback )
			{
				this.timestamp = args.getIntArray( "dateTime" );
				if( this.timestamp == null )
				{
					// Playback with no given date starts at the current time and opens the
					// calendar so the user can pick a date.
					this.timestamp = ConvertUtils.millisToSplitDateTime( false, System.currentTimeMillis() );
					this.showCalendarFlag = true;
				}

				this.timelineView.setInitialTime( timestamp[3], timestamp[4], timestamp[5] );
			}
			else
			{
				// Live mode has no timeline, so both timeline views are removed from the layout.
				this.timelineLayer.setVisibility( View.GONE );
				this.timelineView.setVisibility( View.GONE );
				this.showOverlayMenu( this.isOverlayVisible );
			}
		}
		else
		{
			this.timelineLayer.setVisibility( View.GONE );
			this.timelineView.setVisibility( View.GONE );
			this.showOverlayMenu( this.isOverlayVisible );
		}

		draUtilListener = new DraUtilListener();
		draUtil = DraUtil.getInstance( getContext() );
		draUtil.setOnDraListener( draUtilListener );
		// Background processing of the shared DraUtil instance is stopped while this screen
		// streams.
		draUtil.stopBackgroundProcess();

		draListener = new DraListener();
		Dra2JniLib.setStreamListener( draListener );

		DeviceInfo device = GlobalVariables.currentDevice();
		if( device != null )
		{
			// Flags the device as shown in the foreground, and loads extra device data once if it
			// is not yet loaded.
			device.hasForegroundFlag = true;
			if( !device.isDataLoaded )
				Database.getAdditionalInfo(device);
		}
		// The first connection is posted 200 ms later, after the view setup above, instead of
		// running inline.
		mainHandler.sendEmptyMessageDelayed( EVENT_INITIALIZE, 200 );
	}

	@Override
	public boolean release( CommonFragment nextFragment )
	{
		if( this.calendar != null )
			this.calendar.release( getActivity() );

		if( recordPath != null )
		{
			hasExitFlag = true;
			this.nextFragment = nextFragment;
			stopRecording();
			return false;
		}

		// After this flag is set, mainProcess ignores every message that is still queued.
		isDestroyed = true;
		this.getContext();
		return true;
	}

	private void localization( ViewGroup baseView )
	{
		upperText.setText( Localization.string( "l10n_contents_title_player" ) );
		this.titleText.setText( Localization.string( "l10n_contents_title_player" ) );
		((Button)baseView.findViewById( R.id.reconnect_button )).setText( Localization.string( "l10n_reconnect" ) );
	}
}
