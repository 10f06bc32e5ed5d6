/*
 * Shows one recorder's live or recorded video on a single screen, with a top bar, a sliding bottom
 * control bar, an overlay button popup, and a timeline plus calendar for playback. User actions
 * come in through the toolbar, overlay and divide-strip listeners, and most of them go through
 * controlFunction. Connection events arrive through DraUtilListener, and decoded frames arrive
 * through DraListener from the native stream library. Three fields carry most of the shared state:
 * timestamp (null for live, otherwise the playback date and time), recordPath (non-null while
 * recording) and menuState (which set of controls and frames is active). The order at startup is
 * fixed: initialize builds the views, posts EVENT_INITIALIZE 200 ms later to connect, and
 * onConnected configures the viewer and starts the stream through startPlayByTimestamp. Capture
 * and recording files are saved on the worker handler, which posts progress and completion
 * messages back to the main handler.
 */
package com.lanvolio.unixbased.scene.player;
import android.Manifest;
import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.OEMSetting;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.dra.OnDraListener;
import com.lanvolio.unixbased.libs.CommonUtils;
import com.lanvolio.unixbased.libs.CompatibleUtils;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.libs.SlideTouchListener;
import com.lanvolio.unixbased.net.NetworkState;
import com.lanvolio.unixbased.scene.setting.Manual;
import com.lanvolio.unixbased.scene.setting.SettingToolbarButton;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.EventInfo;
import com.lanvolio.unixbased.type.MenuItem;
import com.lanvolio.unixbased.type.PushSettingInfo;
import com.lanvolio.unixbased.type.RecordData;
import com.lanvolio.unixbased.utils.AudioReader;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.utils.MenuSortUtils;
import com.lanvolio.unixbased.utils.ShareDataUtils;
import com.lanvolio.unixbased.view.OnRenderListener;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.data.VideoData;
import com.lanvolio.unixbased.view.module.RenderModule;
import com.lanvolio.unixbased.view.module.RenderModuleClassic;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderModuleScroll;
import com.lanvolio.unixbased.view.module.RenderPTZController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlayStream extends CommonFragment
{
	private static final String TAG = "3R_Player";
	/**
	 * Values for menuState; setMenuOptions is called with the literals 0 and 1 rather than these
	 * names.
	 */
	private static final int MENU_STATE_LIVE     = 0;
	private static final int MENU_STATE_PLAYBACK = 1;
	/**
	 * Delay before the timeline search data is reloaded again while the shown date is today (10
	 * 000 ms); it is scheduled from onSearchReiEnd.
	 */
	private static final int UPDATE_TIMELINE_INTERVAL = 1000 * 10;
	/**
	 * Shorter 1000 ms delay for the first timeline reload after a playback connection succeeds.
	 */
	private static final int UPDATE_TIMELINE_INTERVAL_SHORT = 1000;
	/**
	 * Protection window after an audio back channel is chosen; abcListener adds 100 ms grace, so a
	 * tap 900 ms or less after the last one is refused and a tap at 901 ms is accepted.
	 */
	private static final int BACK_CHANNEL_SELECT_INTERVAL = 1000;
	/**
	 * Handled in mainProcess by refreshing every toolbar button from the device's live connection
	 * flag.
	 */
	private static final int EVENT_TALK_ENABLE = 0x8100;
	private static final int EVENT_BACK_CHANNEL_SELECTABLE = 0x8500;
	/**
	 * Each TASK_ code is used both as a worker message (the saving work) and as a main message
	 * (progress and completion UI).
	 */
	private static final int TASK_CAPTURE   = 0xA740;
	private static final int TASK_RECORDING = 0xA741;
	/**
	 * Posted once from initialize with a 200 ms delay; its handler starts the first connection and
	 * sets isInitialized.
	 */
	private static final int EVENT_INITIALIZE = 0xE400;
	private static final int EVENT_AUTO_PARTIAL_HIDE = 0xE401;
	private static final int EVENT_AUTO_FULL_HIDE    = 0xE402;
	private static final int EVENT_UPDATE_TIMELINE = 0xE404;
	private static final int EVENT_DRAW_TIMELINE   = 0xE405;
	/**
	 * EVENT_AUTO_RECONNECT spends one retry from reconnectCount before falling through to the same
	 * connection code as EVENT_RETRY_CONNECT.
	 */
	private static final int EVENT_AUTO_RECONNECT  = 0xE407;
	private static final int EVENT_RETRY_CONNECT   = 0xE406;
	private static final int EVENT_CALENDAR = 0xE40C;
	private static final int EVENT_DISCONNECT = 0xE40D;
	private static final int TALK_FUNCTION_INTERVAL = 3000;
	private static final int AUTO_PARTIAL_HIDE_INTERVAL = 2000;
	private static final int AUTO_FULL_HIDE_INTERVAL = 3000;
	/**
	 * Retry budget granted by each successful connection; failures and error disconnects post
	 * EVENT_AUTO_RECONNECT only while reconnectCount is above 0.
	 */
	private static final int AUTO_RECONNECT_COUNT = 5;
	private static final int AUTO_RECONNECT_INTERVAL = 500;
	private static final int CONNECT_INTERVAL = 1000;
	/**
	 * Delay between leaving the screen (onPause) and disconnecting the device, so a resume within
	 * 20 s keeps the connection, since onResume removes the pending message.
	 */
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
	/**
	 * Sentinel for autoFocusChannel meaning "no channel to focus"; startPlayByTimestamp focuses a
	 * channel only when the value is greater than -2.
	 */
	public static final int AUTO_CHANNEL_DEFAULT = -2;
	private static final int EVENT_TOAST_HIDE = 0xE403;
	private static final int TOAST_HIDE_INTERVAL = 1000;
	/**
	 * Posted after a relay connection is made; when it fires, showRelayTimeoutPopup disconnects
	 * the device and offers to close the screen.
	 */
	private static final int EVENT_RELAY_TIMEOUT = 0x5600;

	private ViewGroup upperLayer; //상단 메뉴그룹
	private Button upperLiveButton;
	private TextView upperText;
	private ViewGroup controlLayer; //하단 메뉴그룹
	private HorizontalScrollView divideScroll;
	private ViewGroup divideLayer;
	private Button panicButton = null;
	private Button posButton;
	private Button alarmButton;
	private Button abcButton;
	private Button osdButton;
	private Button viewTypeButton; //보기방법 버튼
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
	private Button recordButton; //녹화하기 버튼 (Rec)
	private Button iFrameButton;
	private ViewGroup captureProgress; //캡처 저장시 진행원
	private TextView captureText; //캡처 저장시 안내글씨
	private ViewGroup recordingProgress; //녹화 저장시 진행원
	private TextView recordingText; //녹화 저장시 안내글씨
	private Button calendarButton;
	private Button liveButton;
	/**
	 * List dialog for picking one of several recordings on a date; onSearchReiEnd does not
	 * auto-start playback while it is open.
	 */
	private AlertDialog recordSelectDialog = null;
	/**
	 * Most recent info or warning dialog; several paths dismiss the old one before assigning a new
	 * one, and onPause dismisses and clears it.
	 */
	private AlertDialog warnDialog = null;
	private RenderView renderView; //렌더링 뷰
	/**
	 * Microphone reader used only in talk mode; setTalkMode starts and stops it.
	 */
	private final AudioReader audioReader = new AudioReader();
	private TextView toastText; //개인 토스트 메시지
	private ViewGroup disconnectMessage;
	/**
	 * Lets the bottom control layer be dragged; its travel limit is reset whenever the control
	 * layer changes size.
	 */
	private SlideTouchListener slideListener;

	// multi-audio back channel divide listener
	private View.OnClickListener abcListener;
	private View.OnClickListener alarmListener;
	// single or classic divide listener
	private View.OnClickListener classicListener;
	// single or scroll divide listener
	private View.OnClickListener scrollListener;

	private View ptzLayer;
	private View handleLayer; //메뉴 여닫기 핸들 레이아웃
	private ImageButton anchorButton;
	private ImageButton toggleButton; //메뉴 켜기/ 끄기 버튼
	private ViewGroup buttonLayer;

	private CheckBox pinCheckbox; //메뉴 고정 버튼 (Pin)

	/**
	 * Both listeners are created in initialize and detached in onDestroyView, so callbacks stop
	 * reaching this screen once its view is gone.
	 */
	private DraUtilListener draUtilListener = null;
	private DraListener draListener = null;
	private DraUtil draUtil = null;
	private OverlayButton overlayButton; //오버레이 버튼
	private ViewGroup functionLayer;
	private ViewGroup timelineLayer; //타임라인 그룹
	private ViewGroup connectionProgress;
	private TimelineView timelineView; //타임라인 뷰
	private ImageButton playPLAY;
	private ImageButton playPAUSE;
	private ImageButton playFF;
	private ImageButton playREW;
	private ImageButton playFR;
	/**
	 * Non-null only while the date picker is open; it also makes the back key close the picker
	 * first and prevents a second picker from opening.
	 */
	private PlayCalendar calendar = null;

	/**
	 * Remaining automatic reconnect attempts; 0 means the next failure is shown to the user
	 * instead of retried.
	 */
	private int reconnectCount = 0;
	/**
	 * Channel to show in single high-resolution view when a stream starts, taken from an event
	 * bundle; cleared to -2 by double taps and by the first rendered frame.
	 */
	private int autoFocusChannel = AUTO_CHANNEL_DEFAULT;
	/**
	 * Changed through setMenuOptions; DraListener renders live frames only while this is 0 and
	 * playback frames only while it is 1.
	 */
	private int menuState = -1; // 0 live options state, otherwise play options state
	private int ptzMenuState = -1; //value : -1==none ,13==ZOOM , 14==FOCUS, 15==IRIS, 16==SPEED, 17==PRESET //PTZ 메뉴 상태
	/**
	 * One-based PTZ speed; the speed seek bar stores progress + 1 here, and a copy is kept per
	 * channel as a byte in device.ptzSpeed.
	 */
	private int ptzSpeed = 1; //PTZ 속도
	/**
	 * Null means live view. Otherwise indices 0..2 hold the playback date, compared field by field
	 * against today's date in isToday().
	 * Six fields: [0..2] year, month, day and [3..5] hour, minute, second. Playback frames are
	 * checked against it, and it must be set before full frames arrive.
	 */
	private int[] timestamp = null; //재생 날짜의 타임스탬프 // YYYYMMDD HHMMSS
	/**
	 * Zero-based index of the recording to play when the chosen date holds more than one;
	 * onSearchDiEnd passes it to loadSearchDate.
	 */
	private int playRecordIndex = 0; //재생할 녹화파일 인덱스

	private long lastTalkDisabled = 0;
	/**
	 * Time of the last accepted audio back channel selection, used for the 1000 ms protection
	 * window.
	 */
	private long lastAbcSelected = 0;
	private boolean isOverlayVisible = true; //오버레이 메뉴가 표시된 상태
	/**
	 * Tells the storage permission callbacks whether a grant should continue into recording (true)
	 * or capture (false).
	 */
	private boolean isRequestRecord = false;
	/**
	 * isAlarmSelector and isABCSelector record which button set the divide strip currently shows;
	 * updateDivideButtons clears both.
	 */
	private boolean isAlarmSelector = false;
	private boolean isABCSelector = false;
	/**
	 * Whether split views use the fixed grid (classic) or the scrolling layout; setHighResViewer
	 * uses it to choose the layout when returning from a single channel.
	 */
	private boolean isClassicMode = true; //클래식 모드에서 구동 중
	private boolean isTalkMode = false;
	/**
	 * Set once any stream starts; after that, cancelling the calendar returns to the stream
	 * instead of closing the screen.
	 */
	private boolean isStreamPlayed = false;
	/**
	 * Set by EVENT_INITIALIZE; until then onResume does not reconnect and networkChanged ignores
	 * changes.
	 */
	private boolean isInitialized = false;
	/**
	 * Starts true and is cleared the first time the relay warning is shown, so the dialog appears
	 * at most once per screen instance, while the EVENT_RELAY_TIMEOUT re-check keeps being rescheduled.
	 */
	private boolean isRelayWarning = true; //중계서버 접속 경고문을 아직 띄울지 여부
	/**
	 * When set, recordingTaskMain closes the screen after the recording has been saved.
	 */
	private boolean hasExitFlag = false; //본 화면을 종료시키려는 이용자 의사
	/**
	 * Makes the next onConnected open the calendar instead of starting a stream, for playback
	 * requests without a chosen date.
	 */
	private boolean showCalendarFlag = false;
	/**
	 * Non-null path doubles as the recording flag that function 7 toggles on.
	 * Non-null only while a recording is in progress; the worker copies every file in this folder,
	 * then deletes the folder, and the main-thread completion step sets it back to null.
	 */
	private String recordPath = null; //if null -> no recording, not null -> recording in progress //녹화 저장 폴더 경로
	/**
	 * Signed playback speed: negative plays backwards, 0 is paused, 1 is normal, and the fast
	 * buttons step through ±2, ±4, ±8, ±16 and ±32.
	 */
	private float playrate = 1.0f;

	@Override
	protected int inflateLayout()
	{
		return R.layout.fragment_play;
	}

	@Override
	public void onResume()
	{
		// Everything below depends on views built in initialize, so nothing runs while the
		// fragment is not activated.
		super.onResume();

		if( !isActivated )
			return;

		renderView.onResume();

		if( isOverlayVisible )
			timelineView.invalidate();

		// Cancels the delayed disconnect that onPause scheduled, so returning within 20 s reuses
		// the existing connection.
		mainHandler.removeMessages( EVENT_DISCONNECT );

		// Reconnects only after the first EVENT_INITIALIZE has run; a null timestamp requests the
		// live connection and a non-null one the playback connection, each with a fresh retry
		// count of 0.
		if( isInitialized && checkNetworkForConnection() )
		{
			this.reconnectCount = 0;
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

		// Keeps the current playback position in timestamp so onResume reconnects to the same
		// point.
		if( timestamp != null )
			this.timelineView.getPlayTimestamp( timestamp );

		// A recording cannot continue across a pause, so it is stopped and saved now.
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
			// Audio is turned off only if a speaker channel is active (-1 means off).
			if( device.audioChannel > -1 )
				this.setSpeaker( -1 );

			// The device travels in msg.obj, so the delayed disconnect targets the device that was
			// current at pause time even if another device becomes current later.
			Message msg = Message.obtain();
			msg.what = EVENT_DISCONNECT;
			msg.obj = device;
			mainHandler.sendMessageDelayed( msg, DISCONNECT_INTERVAL );
		}

		// draUtil is null if initialize has not run, and both calls below need it.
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
		// Clears the temporary login entered through showLoginMenu, so it is never reused after
		// this screen is gone.
		DeviceInfo device = GlobalVariables.currentDevice();

		if( device != null )
		{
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
			// Detaches both listeners so late connection and frame callbacks no longer reach this
			// destroyed view.
			this.draUtil.resetOnDraListener( this.draUtilListener );
			Dra2JniLib.resetStreamListener( this.draListener );
		}
	}

	@Override
	public void backKeyPressed()
	{
		// Undoes one state per back press, in the same priority order isBlockBackKey checks:
		// calendar, overlay popup, PTZ mode, then an active recording, which sets hasExitFlag so
		// the screen closes once the file is saved.
		if( this.calendar != null )
			this.calendar.release( getActivity() );
		else if( this.overlayButton.getVisibility() == View.VISIBLE )
			this.overlayButton.hide();
		else if( renderView.isPTZmode() )
			setPtzControl(false);
		else if( this.recordPath != null )
		{
			this.hasExitFlag = true;
			stopRecording();
		}
	}

	@Override
	public boolean isBlockBackKey()
	{
		// True while any of the four states handled by backKeyPressed exists, so the back key is
		// consumed rather than closing the screen.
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

		// Only the storage-access request is handled; on success the action that asked for it
		// resumes: recording when isRequestRecord is set, otherwise a capture of the visible
		// channels.
		switch( requestCode )
		{
			case FileHandler.REQUEST_SAF_PRIMARY:
				Context context = getContext();
				if( context == null )
					break;

				if( GlobalVariables.fileHandler( context ).parseResult( context, requestCode, resultCode, data ) )
				{
					if( this.isRequestRecord )
					{
						startRecording();
					}
					else
					{
						this.captureText.setText( Localization.string( "l10n_save_capture_file" ) );
						this.captureProgress.setVisibility( View.VISIBLE );
						// The progress layer is shown before the worker starts, because the worker
						// only reports file-by-file progress and a final count.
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
		// For Android versions below 29 (see tryToCapture and tryToRecording), the storage grant
		// continues the same action as onActivityResult does.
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
		// tryToTalk asks for RECORD_AUDIO; a grant turns talk mode on at once.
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
		// Messages still queued after release marked the screen destroyed are dropped.
		if( isDestroyed )
			return;

		final DeviceInfo device = GlobalVariables.currentDevice();

		switch( msg.what )
		{
			case EVENT_AUTO_RECONNECT:
				// Example: after a success reconnectCount is 5; each retry lowers it by one, so
				// five retries run and the failure that sees 0 shows the popup instead.
				this.reconnectCount--;
				// falls through to retry the connection
			case EVENT_RETRY_CONNECT:
				checkNetworkAndConnection( device, timestamp == null, timestamp != null );
				break;

			// Main-thread half of the save tasks: progress text or completion, posted by the
			// worker methods.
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
				// Rebuilds the back channel buttons once the protection window has passed,
				// re-enabling them, but only if that selector is still on screen.
				if( this.isABCSelector && device!= null && device.availableAudioBackChannel != 0 )
					this.updateAudioBackChannelButtons(true);
				break;
			case EVENT_TALK_ENABLE:
				if( device != null )
					updateButtonState(device.liveConnected);
				break;
			case EVENT_UPDATE_TIMELINE:
				// Periodic reload of search data for the timeline; onSearchReiEnd schedules the
				// next one while the date is today.
				draUtil.loadSearchData(device);
				break;
			case EVENT_DRAW_TIMELINE:
				timelineView.invalidate();
				break;
			case EVENT_CALENDAR:
				showCalendar();
				break;

			case EVENT_DISCONNECT:
				// The cast is guarded because msg.obj is set by several senders; a device whose
				// disconnection is already reserved is left alone.
				try{
					DeviceInfo deviceInfo = (DeviceInfo)msg.obj;
					if( deviceInfo != null && !deviceInfo.isDisconnectionReserved() )
					{
						reconnectCount = 0;
						draUtil.disconnectDevice(deviceInfo);
					}
				}catch(Exception exp){ exp.printStackTrace(); }
				break;

			case EVENT_INITIALIZE:
				// Without a current device there is nothing to connect to, so the user is told
				// instead.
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

				// Set in both branches so later resume and network events are handled even when no
				// device was selected.
				isInitialized = true;
				break;

			case EVENT_TOAST_HIDE:
				this.showToastText(null);
				break;
			// Partial hide slides the menu down to its handle through showOverlayMenu(false).
			case EVENT_AUTO_PARTIAL_HIDE:
				if( pinCheckbox.isSelected() != true )
					this.showOverlayMenu( false );
				break;

			case EVENT_AUTO_FULL_HIDE:
				// Full hide fades the control bar; setOverlayMenuVisibility does this only in
				// landscape.
				this.setOverlayMenuVisibility(false);
				break;

			default:
				break;
		}
	}

	@Override
	protected void workerProcess( Message msg )
	{
		// Worker-thread half of capture and recording, where files are written; completion is
		// reported back through main messages.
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
		// Landscape shows this screen's own top bar in place of the title bar and system
		// indicators; portrait does the reverse.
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

		// The overlay popup is closed and the menu shown again after each relayout so positions
		// computed for the old size are not kept.
		this.overlayButton.hide();
		this.setOverlayMenuVisibility(true);
	}

	@Override
	public void networkChanged( int state )
	{
		// Changes before EVENT_INITIALIZE are ignored because the views and draUtil may not be
		// ready.
		if( !isInitialized )
			return;

		DeviceInfo device = GlobalVariables.currentDevice();

		// 54799: network disconnected
		if( state == 54799 )
		{
			// Shows the reconnect message and drops the current connection at once.
			this.showDisconnectMessage();
			this.draUtil.disconnectDevice(device);
		}
		else
		{
			// Other states reconnect after CONNECT_INTERVAL (1000 ms) through EVENT_RETRY_CONNECT.
			this.hideConnectMessages();
			Message msg = Message.obtain();
			msg.what = EVENT_RETRY_CONNECT;
			msg.obj = device;
			mainHandler.sendMessageDelayed( msg, CONNECT_INTERVAL );
		}
	}

	@Override
	protected void initialize( ViewGroup baseView )
	{
		// Order matters: the handler must exist before resetAutoHideEvent posts to it, renderView
		// must exist before initDivideButton reads its render module, and pinCheckbox (created in
		// initSelector) must exist before resetAutoHideEvent reads it.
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
		// Three start modes: an event bundle (device, channel and time of the event), a playback
		// request (date given or today), or live view when neither applies.
		if( args != null )
		{
			boolean isPlayback = args.getBoolean("isPlayback");
			EventInfo eventInfo = new EventInfo();

			if( eventInfo.fromBundle(args) )
			{
				DeviceInfo eventDevice = GlobalVariables.getDeviceByDeviceID( eventInfo.deviceId );

				// An event for a device that is no longer known closes the screen; the render
				// listener is removed first so no callbacks reach the closing view.
				if( eventDevice == null )
				{
					centerToast( Localization.string( "l10n_device_not_found" ), Toast.LENGTH_SHORT );
					this.renderView.setOnRenderListener( null );
					popFragment();
					return;
				}

				GlobalVariables.currentDevice( eventDevice );

				// The event's channel is shown alone once the stream starts (see
				// startPlayByTimestamp).
				autoFocusChannel = eventInfo.channel;

				if( eventInfo.time != null )
				{
					// The event time text is parsed to milliseconds and split into the six-field
					// timestamp, and the timeline cursor starts at its hour, minute and second.
					this.timestamp = ConvertUtils.millisToSplitDateTime( false, ConvertUtils.dateToMillis( false, eventInfo.time, ConvertUtils.TIME_YYYY_MM_DD_HH_MM_SS ) );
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
				// A playback request without a date plays today and opens the calendar once the
				// playback connection succeeds.
				if( this.timestamp == null )
				{
					this.timestamp = ConvertUtils.millisToSplitDateTime( false, System.currentTimeMillis() );
					this.showCalendarFlag = true;
				}

				this.timelineView.setInitialTime( timestamp[3], timestamp[4], timestamp[5] );
			}
			else
			{
				// Live view needs no timeline, so both timeline views are removed from the layout.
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

		// The listeners are registered only after all views exist, because their callbacks update
		// those views.
		draUtilListener = new DraUtilListener();
		draUtil = DraUtil.getInstance( getContext() );
		draUtil.setOnDraListener( draUtilListener );
		draUtil.stopBackgroundProcess();

		draListener = new DraListener();
		Dra2JniLib.setStreamListener( draListener );

		DeviceInfo device = GlobalVariables.currentDevice();
		if( device != null )
		{
			device.hasForegroundFlag = true;
			// Channel and viewer details are loaded from the database if this device has not
			// loaded them yet.
			if( !device.isDataLoaded )
				Database.getAdditionalInfo(device);
		}
		// The first connection starts 200 ms later through EVENT_INITIALIZE rather than inside
		// initialize.
		mainHandler.sendEmptyMessageDelayed( EVENT_INITIALIZE, 200 );
	}

	@Override
	public boolean release( CommonFragment nextFragment )
	{
		// Returning false keeps this screen while a recording is saved; nextFragment is stored so
		// recordingTaskMain can move there afterwards.
		if( this.calendar != null )
			this.calendar.release( getActivity() );

		if( recordPath != null )
		{
			hasExitFlag = true;
			this.nextFragment = nextFragment;
			stopRecording();
			return false;
		}

		// Marks the screen destroyed so handler messages and connection callbacks already queued
		// are ignored.
		isDestroyed = true;
		this.getContext();
		return true;
	}

	private void localization( ViewGroup baseView )
	{
		// Applies localized titles to both the landscape top bar and the portrait title bar.
		upperText.setText( Localization.string( "l10n_contents_title_player" ) );
		this.titleText.setText( Localization.string( "l10n_contents_title_player" ) );
		((Button)baseView.findViewById( R.id.reconnect_button )).setText( Localization.string( "l10n_reconnect" ) );
	}

    @Override
    public int getFragmentId() {
        return 2;
    }

    @Override
    public int getOrientation() {
        // Follows the sensor unless the user has locked rotation.
        return ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
    }

    private void initRenderer(ViewGroup root) {
        Context context = getContext();
        if (context == null) return;

        SharedPreferences pref = Preference.getPreference(context);
        // Default scale type 3 is the one the stretch button shows as selected.
        int scaleType = pref.getInt("viewerScaleType", 3);
        int backgroundColor = pref.getInt("viewerBackgroundColor", OEMSetting.DEFAULT_BACKGROUND_COLOR);
        int osdColor = pref.getInt("viewerOsdColor", OEMSetting.DEFAULT_OSD_COLOR);
        int posColor = pref.getInt("viewerPosColor", OEMSetting.DEFAULT_OSD_COLOR);
        int posSize = pref.getInt("viewerPosSize", 70);
        boolean letterBox = pref.getBoolean("viewerOsdLetterBox", false);
        boolean is24hCalendar = pref.getBoolean("show24hForCalendar", true);

        // The viewer starts with the classic grid; onConnected switches to the layout saved for
        // the device.
        RenderModule renderModule = new RenderModuleClassic();
        renderModule.setOsdLetterBox(letterBox);

        renderView = root.findViewById(R.id.renderview);
        renderView.setRenderModule(renderModule);
        renderView.setScaleType(scaleType);
        renderView.setBackgroundColor(backgroundColor);
        renderView.setOsdColor(osdColor);
        renderView.setPosColor(posColor);
        renderView.setPosSize(posSize);
        renderView.is24hTimestamp = is24hCalendar;
        renderView.setOnRenderListener(new OnRenderListener(getActivity()) {
            @Override
            public void onClicked(int x, int y, int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                int audioChannel = deviceInfo != null ? deviceInfo.audioChannel : -1;
                if (sortedIndex > -1 && audioChannel > -1 && audioChannel != sortedIndex) {
                    draUtil.setAudioChannel(deviceInfo, sortedIndex);
                }

                loadPtzSpeed(sortedIndex);

                if (pinCheckbox.isChecked())
                    setOverlayMenuVisibility(true);
                else
                    showOverlayMenu(true);
            }

            @Override
            public void onDoubleClicked(int x, int y, int videoIndex) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "Double clicked, change view: " + videoIndex);
                autoFocusChannel = -2;
                if (renderView.isHighResMode()) {
                    setHighResViewer(-1, true);
                } else {
                    setHighResViewer(videoIndex, true);
                }
                updateStream();
            }

            @Override
            public void onLongClicked(int x, int y, int sortedIndex) {
                showOverlayMenu(!isOverlayVisible);
            }

            @Override
            public void onFling(boolean isNext) {
                if (recordPath != null) stopRecording();

                if (renderView == null) {
                    Log.e("3R_Player", "Fling, no renderView: ASSERT!");
                    return;
                }

                if (renderView.isHighResMode()) {
                    // The index wraps: with 8 channels, next from 7 gives 8 which becomes 0, and
                    // previous from 0 gives -1 which becomes 7.
                    int nextIndex = renderView.selectedIndex + (isNext ? 1 : -1);

                    if (nextIndex < 0) {
                        nextIndex = renderView.getChannelCount() - 1;
                    } else if (nextIndex >= renderView.getChannelCount()) {
                        nextIndex = 0;
                    }

                    // An empty slot in the sort order leaves the selection unchanged.
                    if (renderView.videoBySortedIndex(nextIndex) == null) {
                        return;
                    }

                    renderView.selectedIndex = nextIndex;

                    DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                    int audioChannel = deviceInfo != null ? deviceInfo.audioChannel : -1;
                    int sortedChannel = renderView.selectedChannel();
                    if (sortedChannel > -1 && audioChannel > -1 && audioChannel != sortedChannel) {
                        draUtil.setAudioChannel(deviceInfo, sortedChannel);
                    }

                    loadPtzSpeed(sortedChannel);
                    setHighResViewer(sortedChannel, true);
                    updateStream();
                    if (DebugUtils.isDebugMode) Log.v("3R_Player", "Fling, change channel");
                }
            }

            @Override
            public void onPageChanged(int visibleChannelBits) {
                // Bit masks of channels: if the timeline's channels were 0x0F and the new page
                // shows 0xF0, the AND is 0, so none of the recorded channels remain and recording
                // stops.
                if (recordPath != null) {
                    if ((timelineView.visibleChannel & visibleChannelBits) == 0) {
                        stopRecording();
                    }
                }
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                int audioChannel = deviceInfo != null ? deviceInfo.audioChannel : -1;
                int sortedChannel = renderView.selectedChannel();
                if (sortedChannel > -1 && audioChannel > -1 && audioChannel != sortedChannel) {
                    draUtil.setAudioChannel(deviceInfo, sortedChannel);
                }
                // The device is told which channels the new page needs, then the timeline is
                // redrawn for the same mask.
                draUtil.setVisibleChannel(deviceInfo, 0, visibleChannelBits);

                timelineView.visibleChannel = visibleChannelBits;
                // EVENT_DRAW_TIMELINE is started after the timeline mask is updated, so it sees the new
                // visible channels.
                startMainTask(EVENT_DRAW_TIMELINE);
            }

            @Override
            public void onHighResRequested() {
                setHighResViewer(renderView.selectedChannel(), true);
                updateStream();
            }

            @Override
            public void onLowResRequested() {
                // Leaving high resolution returns to a 2 × 2 classic grid.
                setClassicViewer(2);
                updateStream();
            }

            @Override
            public void onSortChanged(byte[] sort) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                if (deviceInfo == null) return;
                renderView.getSort(deviceInfo);
                Database.updateChannelInfo(deviceInfo);
            }

            @Override
            public void onColumnCountChanged(int resource) {
                updateDivideButtons();

                // Only a layout shown for the connected device is stored; the screen's first
                // layout pass comes before the connection and must not overwrite the saved one.
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                if (deviceInfo == null || !deviceInfo.liveConnected && !deviceInfo.playConnected) return;

                RenderModule renderModule = renderView.getRenderModule();
                // divideType encodes the layout: 1 is single high resolution, a value above 1 is
                // the classic column count, and a negative value is the scroll column count, so
                // scroll with 3 columns is stored as -3; onConnected decodes the same values.
                int divideType = resource;

                if (renderModule instanceof RenderModuleScroll) {
                    divideType = -divideType;
                }
                if (renderModule instanceof RenderModuleHighRes) {
                    divideType = 1;
                }
                if (divideType == deviceInfo.divideType) return;

                deviceInfo.divideType = divideType;
                Database.updateChannelInfo(deviceInfo);
            }

            @Override
            public void onPanTilt(int action, float gradientX, int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                switch (action) {
                    case RenderPTZController.PTZ_UP:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_TILT_UP, ptzSpeed);
                        break;
                    case RenderPTZController.PTZ_DOWN:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_TILT_DOWN, ptzSpeed);
                        break;
                    case RenderPTZController.PTZ_LEFT:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_PAN_LEFT, ptzSpeed);
                        break;
                    case RenderPTZController.PTZ_UP_LEFT:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_PANTILT_UPLEFT, ptzSpeed);
                        break;
                    case RenderPTZController.PTZ_DOWN_LEFT:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_PANTILT_DOWNLEFT, ptzSpeed);
                        break;
                    case RenderPTZController.PTZ_RIGHT:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_PAN_RIGHT, ptzSpeed);
                        break;
                    case RenderPTZController.PTZ_UP_RIGHT:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_PANTILT_UPRIGHT, ptzSpeed);
                        break;
                    case RenderPTZController.PTZ_DOWN_RIGHT:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_PANTILT_DOWNRIGHT, ptzSpeed);
                        break;
                    default:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_STOP, 0);
                }
            }

            @Override
            public void onZoomInOut(int action, int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                switch (action) {
                    case RenderPTZController.PTZ_ZOOM_IN:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_ZOOM_IN, 1);
                        break;
                    case RenderPTZController.PTZ_ZOOM_OUT:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_ZOOM_OUT, 1);
                        break;
                    default:
                        draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_STOP, 0);
                }
            }
            @Override
            public void onPtzStopped(int sortedIndex) {
                DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                draUtil.ptzControl(deviceInfo, sortedIndex, DraUtil.PTZ_STOP, 0);
            }
        });

        RenderPTZController ptzModule = new RenderPTZController();
        ptzModule.prepare(context);
        renderView.setPtzModule(ptzModule);

        renderView.fakeRenderYUVs = GlobalVariables.getFakeImages();

        // The saved states are read now: setting up the screen shows the menu, which stores
        // "playControlOpen" again before the first layout.
        boolean isPinned = pref.getBoolean("playControlPin", false);
        boolean isOpened = pref.getBoolean("playControlOpen", true);
        // Runs on every layout pass of the whole screen but acts only when the control layer's
        // size changes, resetting the drag limit to the part of the bar above the handle.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastWidth = 0;
            int lastHeight = 0;
            boolean firstPin = true;

            @Override
            public void onGlobalLayout() {
                if (lastWidth != controlLayer.getWidth() || lastHeight != controlLayer.getHeight()) {
                    if (slideListener != null) {
                        slideListener.setTranslateBoundary(controlLayer.getHeight() - handleLayer.getHeight());
                    }
                    lastWidth = controlLayer.getWidth();
                    lastHeight = controlLayer.getHeight();
                    renderView.requestRender();

                    if (firstPin) {
                        firstPin = false;
                        // Restores a pinned, closed menu once: the first layout shows the menu, so
                        // if the saved state was pinned and closed it is hidden again.
                        if (isPinned && !isOpened && isOverlayVisible) {
                            showOverlayMenu(false);
                        }
                    }
                }
            }
        });
    }

    private void initSelector(ViewGroup root) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        SharedPreferences pref = Preference.getPreference(activity);
        // The same two settings are read here for the initial toggle and pin states.
        boolean isPinned = pref.getBoolean("playControlPin", false);
        boolean isOpened = pref.getBoolean("playControlOpen", true);

        toggleButton = root.findViewById(R.id.menu_raise_down_btn);
        toggleButton.setSelected(isOpened);
        toggleButton.setOnClickListener(view -> showOverlayMenu(!isOverlayVisible));

        pinCheckbox = root.findViewById(R.id.menu_lock_checkbox);
        pinCheckbox.setChecked(isPinned);
        // Each pin change is saved at once and the auto-hide timers restart under the new rule
        // (see resetAutoHideEvent).
        pinCheckbox.setOnCheckedChangeListener((compoundButton, pined) -> {
            pref.edit().putBoolean("playControlPin", pined).apply();
            resetAutoHideEvent();
        });

        upperLayer = root.findViewById(R.id.upper_control_layer);
        controlLayer = root.findViewById(R.id.bottom_control_layer);
        // The hidden position depends on the control layer's height, so a height change recomputes
        // positions and reapplies the current visibility.
        controlLayer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int height = 0;
            @Override
            public void onGlobalLayout() {
                if (height != controlLayer.getHeight()) {
                    height = controlLayer.getHeight();
                    relocateOverlayMenu();
                    showOverlayMenu(isOverlayVisible);
                }
            }
        });

        slideListener = new SlideTouchListener(activity);
        slideListener.setSlideDirection(true);
        slideListener.setSlideTarget(controlLayer);
        slideListener.setOnSlideListener(new SlideTouchListener.OnSlideListener() {
            @Override
            public void onClicked(boolean isToUp) {if (!isToUp) resetAutoHideEvent();}
            @Override
            public void onStarted() {timelineView.invalidate();}
        });

        handleLayer = root.findViewById(R.id.bottom_menu_handle_layer);
    }

    /**
     * Divide-strip buttons are inflated again on every rebuild, so four shared listeners are
     * created here once; each button's tag carries a column count or a channel index.
     */
    private void initDivideButton(ViewGroup root) {
        divideScroll = root.findViewById(R.id.divide_scroll_view);
        // setOnScrollChangeListener exists from API 23, so older devices skip the auto-hide reset
        // on scroll.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            divideScroll.setOnScrollChangeListener((v, x, y, ox, oy) -> resetAutoHideEvent());
        }
        divideLayer = root.findViewById(R.id.divide_button_layer);
        ptzFuncLayer = root.findViewById(R.id.ptz_function_layer);

        classicListener = view -> {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            // Layout changes need a live or playback connection and are ignored in PTZ mode.
            if (deviceInfo == null || !(deviceInfo.liveConnected || deviceInfo.playConnected)) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            int columns = (int) view.getTag();
            resetAutoHideEvent();
            if (renderView.isPTZmode()) return;

            // A recording is stopped before the layout changes.
            if (recordPath != null) stopRecording();

            RenderModule renderModule = renderView.getRenderModule();
            if (renderModule == null) return;

            int currentDivide = renderModule.getColumnCount();
            boolean isHighResMode = renderModule instanceof RenderModuleHighRes;
            // Tag 1 means a single channel, shown at high resolution for the selected tile; larger
            // tags become a classic grid with that many columns.
            if (columns == 1) {
                setHighResViewer(renderView.selectedChannel(), true);
            } else {
                setClassicViewer(columns);
            }
            updateStream();
        };

        scrollListener = view -> {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !(deviceInfo.liveConnected || deviceInfo.playConnected)) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            int columns = (int) view.getTag();
            resetAutoHideEvent();
            if (renderView.isPTZmode()) return;

            RenderModule renderModule = renderView.getRenderModule();
            if (renderModule == null) return;

            int currentDivide = renderModule.getColumnCount();
            boolean isHighResMode = renderModule instanceof RenderModuleHighRes;
            // Pressing the button for the current layout does nothing; high resolution counts as 1
            // column.
            if ((isHighResMode ? 1 : currentDivide) == columns) return;

            setScrollViewer(columns);
            updateStream();
        };

        alarmListener = view -> {
            int channel = (int) view.getTag();
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();

            if (deviceInfo == null || !deviceInfo.liveConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // Example for channel 2: on is 4; with alarmFlag 0b0001 the bit is clear, so the
            // output is turned on and the flag becomes 0b0101; a second press finds the bit set,
            // turns it off, and XOR clears it back to 0b0001.
            int on = 1 << channel;
            int currentOn = deviceInfo.alarmFlag & on;
            draUtil.setAlarm(deviceInfo, on, currentOn == 0);

            if (currentOn == 0) {
                deviceInfo.alarmFlag|= on;
            } else {
                deviceInfo.alarmFlag^= on;
            }

            updateAlarmButtons(isAlarmSelector);
        };

        abcListener = view -> {
            int channel = (int) view.getTag();
            resetAutoHideEvent();

            // Taps inside the protection window are refused before any device call is made.
            if (System.currentTimeMillis() - lastAbcSelected + 100 <= BACK_CHANNEL_SELECT_INTERVAL) {
                Log.v("3R_Player", "Audio back channel select protected");
                return;
            }

            DeviceInfo deviceInfo = GlobalVariables.currentDevice();

            if (deviceInfo == null || !deviceInfo.liveConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // The time is recorded before the rebuild so the new buttons are created disabled;
            // EVENT_BACK_CHANNEL_SELECTABLE rebuilds them enabled later.
            lastAbcSelected = System.currentTimeMillis();
            updateAudioBackChannelButtons(isABCSelector && deviceInfo.availableAudioBackChannel != 0);
            // EVENT_BACK_CHANNEL_SELECTABLE is posted 1000 ms after an accepted selection, which matches the
            // protection window checked above.
            mainHandler.sendEmptyMessageDelayed(EVENT_BACK_CHANNEL_SELECTABLE, BACK_CHANNEL_SELECT_INTERVAL);

            // Choosing the active channel removes it; choosing another one switches to it.
            if (deviceInfo.currentAudioBackChannel != channel)
                draUtil.setAudioBackChannel(deviceInfo, channel);
            else
                draUtil.removeAudioBackChannel(deviceInfo, channel);
        };
        updateDivideButtons();
    }

    /**
     * Builds each toolbar button once; updateControlButtons later decides which are attached and
     * in what order, and all but OSD dispatch their tag to controlFunction.
     */
    private void initControlButton(ViewGroup v) {
        HorizontalScrollView hScroll = v.findViewById(R.id.scroll_view);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hScroll.setOnScrollChangeListener((view, i, i1, i2, i3) -> {
                resetAutoHideEvent();
            });
        }

        functionLayer = v.findViewById(R.id.function_layer);
        buttonLayer = v.findViewById(R.id.control_button_layer);
        buttonLayer.setOnTouchListener((v1, event) -> {
            resetAutoHideEvent();
            return false;
        });

        View.OnClickListener listener = v1 -> {
            Integer id = (Integer)v1.getTag();
            // Buttons without a tag are ignored.
            if (id != null) {
                controlFunction(id);
            }
        };

        ImageButton btn;
        btn = v.findViewById(R.id.control_left_btn);
        btn.setOnClickListener(v1 -> {
            popFragment();
        });

        Context context = getContext();
        // Without a context the buttons below are not created and their fields stay unassigned.
        if (context == null) {
            return;
        }

        upperText = v.findViewById(R.id.control_text);

        ptzButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_ptz, 0, 0);
        ptzButton.setText(Localization.string("l10n_ptz_control"));
        ptzButton.setOnClickListener(listener);
        ptzButton.setTag(MENU_ID_PTZ);

        captureButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        captureButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_capture, 0, 0);
        captureButton.setText(Localization.string("l10n_capture"));
        captureButton.setOnClickListener(listener);
        captureButton.setTag(MENU_ID_CAPTURE);

        recordButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_record, 0, 0);
        recordButton.setText(Localization.string("l10n_record"));
        recordButton.setOnClickListener(listener);
        recordButton.setTag(MENU_ID_RECORD);

        alarmButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        alarmButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_alert, 0, 0);
        alarmButton.setText(Localization.string("l10n_alarm"));
        alarmButton.setOnClickListener(listener);
        alarmButton.setTag(MENU_ID_ALERT);

        talkButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        talkButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_talk, 0, 0);
        talkButton.setText(Localization.string("l10n_talk"));
        talkButton.setOnClickListener(listener);
        talkButton.setTag(MENU_ID_TALK);

        speakerButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_speaker, 0, 0);
        speakerButton.setText(Localization.string("l10n_speaker"));
        speakerButton.setOnClickListener(listener);
        speakerButton.setTag(MENU_ID_SPEAKER);

        panicButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        panicButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_panic, 0, 0);
        panicButton.setText(Localization.string("l10n_panic"));
        panicButton.setOnClickListener(listener);
        panicButton.setTag(MENU_ID_PANIC);

        iFrameButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        iFrameButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_iframe, 0, 0);
        iFrameButton.setText(Localization.string("l10n_iframe"));
        iFrameButton.setOnClickListener(listener);
        iFrameButton.setTag(MENU_ID_IFRAME);

        viewTypeButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        viewTypeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_scale, 0, 0);
        viewTypeButton.setText(Localization.string("l10n_stretch"));
        viewTypeButton.setOnClickListener(listener);
        viewTypeButton.setTag(MENU_ID_VIEW_TYPE);

        posButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        posButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_pos, 0, 0);
        posButton.setText(Localization.string("l10n_pos"));
        posButton.setOnClickListener(listener);
        posButton.setTag(MENU_ID_POS);

        osdButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        osdButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_control_osd, 0, 0);
        osdButton.setText(Localization.string("l10n_osd"));
        // Cycles the OSD: while it is drawn and the module's OSD offset rate is 0, letterbox is
        // turned on; while it is drawn otherwise, letterbox and the OSD are turned off; when it is
        // off, it is turned back on. Only the letterbox choice is saved.
        osdButton.setOnClickListener(v1 -> {
            SharedPreferences prefs = Preference.getPreference(context);
            RenderModule renderModule = renderView.getRenderModule();
            if (renderView.isDrawOSD) {
                if (renderModule != null && renderModule.getOsdOffsetRate() == 0.0f) {
                    renderModule.setOsdLetterBox(true);
                    renderModule.prepareRender(true, false);
                    prefs.edit().putBoolean("viewerOsdLetterBox", true).apply();
                } else if (renderModule != null) {
                    renderModule.setOsdLetterBox(false);
                    renderModule.prepareRender(true, false);
                    renderView.isDrawOSD = false;
                    prefs.edit().putBoolean("viewerOsdLetterBox", false).apply();
                }
            } else {
                renderView.isDrawOSD = true;
            }
            renderView.requestRender();

            osdButton.setSelected(renderView.isDrawOSD);
            overlayButton.selectUpperButton(MENU_ID_OSD, renderView.isDrawOSD);

            resetAutoHideEvent();
        });

        calendarButton = v.findViewById(R.id.calendar_btn);
        calendarButton.setOnClickListener(listener);
        calendarButton.setTag(MENU_ID_CALENDAR);

        // Switches between live and playback; recording, speaker, talk and the running stream are
        // all stopped first because they belong to the mode being left.
        View.OnClickListener btnListener = v1 -> {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null) {
                Log.v("3R_Player", "No device info");
                return;
            }

            if (!checkNetworkForConnection()) {
                Log.v("3R_Player", "No network connection");
                return;
            }

            if (DebugUtils.isDebugMode) {
                Log.v("3R_Player", (timestamp == null ? "Play" : "Live") + " button activated");
            }

            if (recordPath != null) {
                stopRecording();
            }

            setSpeaker(-1);
            setTalkMode(false);

            draUtil.stopStream(deviceInfo);
            reconnectCount = 0;
            // Live to playback opens the calendar: at once if playback is already connected,
            // otherwise after the playback connection succeeds through showCalendarFlag.
            if (timestamp == null) { // Live -> Play
                if (!deviceInfo.playConnected) {
                    showCalendarFlag = true;
                    checkNetworkAndConnection(deviceInfo, false, true);
                } else {
                    showCalendar();
                }
            } else { // Play -> Live
                // changePlaybackDate runs while timestamp still holds the old date, so it resets
                // the timeline and search data for a past date before the switch to live.
                if (!isToday()) {
                    changePlaybackDate();
                }
                // timestamp is cleared before either branch so both start the live stream.
                timestamp = null;
                if (!deviceInfo.liveConnected) {
                    checkNetworkAndConnection(deviceInfo, true, false);
                } else {
                    startPlayByTimestamp();
                }
            }
        };

        upperLiveButton = v.findViewById(R.id.control_live_btn);
        upperLiveButton.setOnClickListener(btnListener);

        liveButton = v.findViewById(R.id.live_btn);
        liveButton.setOnClickListener(btnListener);

        ptzZoomButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzZoomButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_zoom, 0, 0);
        ptzZoomButton.setText(Localization.string("l10n_ptz_zoom"));
        ptzZoomButton.setOnClickListener(listener);
        ptzZoomButton.setTag(MENU_ID_PTZ_ZOOM);

        ptzFocusButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzFocusButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_focus, 0, 0);
        ptzFocusButton.setText(Localization.string("l10n_ptz_focus"));
        ptzFocusButton.setOnClickListener(listener);
        ptzFocusButton.setTag(MENU_ID_PTZ_FOCUS);

        ptzIrisButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzIrisButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_iris, 0, 0);
        ptzIrisButton.setText(Localization.string("l10n_ptz_iris"));
        ptzIrisButton.setOnClickListener(listener);
        ptzIrisButton.setTag(MENU_ID_PTZ_IRIS);

        ptzSpeedButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzSpeedButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_speed, 0, 0);
        ptzSpeedButton.setText(Localization.string("l10n_ptz_speed"));
        ptzSpeedButton.setOnClickListener(listener);
        ptzSpeedButton.setTag(MENU_ID_PTZ_SPEED);

        ptzPresetButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzPresetButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_preset, 0, 0);
        ptzPresetButton.setText(Localization.string("l10n_ptz_preset"));
        ptzPresetButton.setOnClickListener(listener);
        ptzPresetButton.setTag(MENU_ID_PTZ_PRESET);

        ptzOnePushButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzOnePushButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_onepush, 0, 0);
        ptzOnePushButton.setText(Localization.string("l10n_ptz_one_push"));
        ptzOnePushButton.setOnClickListener(listener);
        ptzOnePushButton.setTag(MENU_ID_PTZ_ONE_PUSH);

        ptzMenuButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzMenuButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_menu, 0, 0);
        ptzMenuButton.setText(Localization.string("l10n_ptz_menu"));
        ptzMenuButton.setOnClickListener(listener);
        ptzMenuButton.setTag(MENU_ID_PTZ_MENU);

        ptzReturnButton = (Button)View.inflate(context, R.layout.item_control_button, null);
        ptzReturnButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ptz_control_return, 0, 0);
        ptzReturnButton.setText(Localization.string("l10n_ptz_return"));
        ptzReturnButton.setOnClickListener(listener);
        ptzReturnButton.setTag(MENU_ID_PTZ_RETURN);
    }

    private void initMessages(ViewGroup v) {
        disconnectMessage = v.findViewById(R.id.disconnect_message_layer);
        TextView text = disconnectMessage.findViewById(R.id.disconnect_message_text);
        text.setText(Localization.string("l10n_device_disconnected"));

        Button btn = disconnectMessage.findViewById(R.id.reconnect_button);
        // A manual reconnect shows the relay warning again and starts with 0 retries, so a failure
        // is shown rather than retried.
        btn.setOnClickListener(v1 -> {
            isRelayWarning = true;
            reconnectCount = 0;
            hideConnectMessages();
            checkNetworkAndConnection(GlobalVariables.currentDevice(),
                    timestamp == null, timestamp != null);
        });

        connectionProgress = v.findViewById(R.id.connection_progress_layer);
        text = connectionProgress.findViewById(R.id.progress_message);
        // All progress and message texts are localized once here.
        text.setText(Localization.string("l10n_connect_to_device"));

        recordingProgress = v.findViewById(R.id.recording_progress_layer);
        recordingText = recordingProgress.findViewById(R.id.progress_rec_message);
        recordingText.setText(Localization.string("l10n_save_record_file"));

        captureProgress = v.findViewById(R.id.capture_progress_layer);
        captureText = captureProgress.findViewById(R.id.progress_capture_message);
        captureText.setText(Localization.string("l10n_save_capture_file"));
    }

    private void initPlaybackControl(ViewGroup v) {
        playFR = v.findViewById(R.id.fast_rewind_btn);
        playFR.setOnClickListener(v1 -> {
            resetAutoHideEvent();

            // Reverse playback is refused while recording, matching startRecording, which switches
            // reverse to normal play before recording.
            if (recordPath != null) {
                centerToast(Localization.string("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
                return;
            }
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // Any rate above -2 jumps to -2; after that each press doubles it: -2, -4, -8, -16,
            // -32, then it stays at -32.
            if (playrate > -2.0f) {
                playrate = -2.0f;
            }
            else if (playrate > -32.0f) {
                playrate *= 2.0f;
            }
            // The toast shows the rate without decimals, for example "-4x".
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);
            updatePlayControlButton();
        });
        playREW = v.findViewById(R.id.rewind_btn);
        playREW.setOnClickListener(v1 -> {
            resetAutoHideEvent();

            if (recordPath != null) {
                centerToast(Localization.string("l10n_rec_not_support_rew"), Toast.LENGTH_SHORT);
                return;
            }
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // Single-speed reverse.
            playrate = -1.0f;
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        playPAUSE = v.findViewById(R.id.pause_btn);
        playPAUSE.setOnClickListener(v1 -> {
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            playrate = 0.0f;
            showToastText("❚❚");
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        playPLAY = v.findViewById(R.id.play_btn);
        playPLAY.setOnClickListener(v1 -> {
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            playrate = 1.0f;
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        playFF = v.findViewById(R.id.fast_forward_btn);
        playFF.setOnClickListener(v1 -> {
            resetAutoHideEvent();
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            if (deviceInfo == null || !deviceInfo.playConnected) {
                Log.v("3R_Player", "Device not connected");
                return;
            }

            // Mirror of fast rewind: any rate below 2 jumps to 2, then 4, 8, 16 and 32, where it
            // stops.
            if (playrate < 2.0f) {
                playrate = 2.0f;
            }
            else if (playrate < 32.0f) {
                playrate *= 2.0f;
            }
            showToastText(String.format(Locale.getDefault(), "%.0fx", playrate));
            draUtil.setPlayRate(deviceInfo, playrate);

            updatePlayControlButton();
        });

        toastText = v.findViewById(R.id.toast_text);

        ptzLayer = v.findViewById(R.id.ptz_control_layer);
    }

    private void initOverlayButtons(ViewGroup rootView) {
        final Context context = getContext();
        if (context == null) return;

        final SharedPreferences pref = Preference.getPreference(context);
        // The overlay popup uses the playback toolbar settings, since it is shown only in playback
        // (startPlayback shows its anchor).
        final List<Integer> sortOrder = SettingToolbarButton.getPlayOptionSortOrder(pref);
        final int hideCount = SettingToolbarButton.getPlayOptionHideCount(pref);

        anchorButton = rootView.findViewById(R.id.more_btn);
        anchorButton.setOnClickListener(viewTmp -> {
            overlayButton.show();
            resetAutoHideEvent();
        });

        OverlayListener listener = new OverlayListener();
        overlayButton = rootView.findViewById(R.id.overlay_button);
        overlayButton.setAnchor(anchorButton);
        overlayButton.setOnOverlayListener(listener);
        overlayButton.setIndentOffsetDp(-100);

        Button speakerButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button osdButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button captureButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button recordButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button iframeButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button scaleButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        Button posButton = (Button) View.inflate(context, R.layout.item_overlay_button, null);
        // The icon is placed on the right side for popup buttons, unlike toolbar buttons, which
        // have it on top.
        speakerButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_speaker, 0);
        osdButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_osd, 0);

        captureButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_capture, 0);
        recordButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_record, 0);
        iframeButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_iframe, 0);
        scaleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_scale, 0);
        posButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.play_control_pos, 0);

        speakerButton.setText(Localization.string("l10n_speaker"));
        osdButton.setText(Localization.string("l10n_osd"));
        captureButton.setText(Localization.string("l10n_capture"));
        recordButton.setText(Localization.string("l10n_record"));
        iframeButton.setText(Localization.string("l10n_iframe"));
        scaleButton.setText(Localization.string("l10n_stretch"));
        posButton.setText(Localization.string("l10n_pos"));

        speakerButton.setTag(MENU_ID_SPEAKER);
        osdButton.setTag(MENU_ID_OSD);
        captureButton.setTag(MENU_ID_CAPTURE);
        recordButton.setTag(MENU_ID_RECORD);
        iframeButton.setTag(MENU_ID_IFRAME);
        scaleButton.setTag(MENU_ID_VIEW_TYPE);
        posButton.setTag(MENU_ID_POS);

        List<Button> defaultItems = new ArrayList<>();
        defaultItems.add(posButton);
        defaultItems.add(scaleButton);
        defaultItems.add(iframeButton);
        defaultItems.add(recordButton);
        defaultItems.add(captureButton);
        defaultItems.add(osdButton);
        defaultItems.add(speakerButton);

        // the first hideCount entries of the sort order are hidden
        for (int i = 0; i < hideCount; i++) {
            // The first hideCount entries of the saved order are hidden; for example, order [POS,
            // OSD, …] with hideCount 2 removes the POS and OSD buttons.
            switch (sortOrder.get(i)) {
                case MENU_ID_POS:
                    defaultItems.remove(posButton);
                    break;
                case MENU_ID_VIEW_TYPE:
                    defaultItems.remove(scaleButton);
                    break;
                case MENU_ID_IFRAME:
                    defaultItems.remove(iframeButton);
                    break;
                case MENU_ID_RECORD:
                    defaultItems.remove(recordButton);
                    break;
                case MENU_ID_CAPTURE:
                    defaultItems.remove(captureButton);
                    break;
                case MENU_ID_OSD:
                    defaultItems.remove(osdButton);
                    break;
                case MENU_ID_SPEAKER:
                    defaultItems.remove(speakerButton);
                    break;
            }
        }

        Button[] buttons = defaultItems.toArray(new Button[defaultItems.size()]);
        // With every button hidden, the anchor that opens the popup is removed.
        if (defaultItems.isEmpty())
            anchorButton.setVisibility(View.GONE);
        else
            overlayButton.setUpperButtons(buttons);
    }

    private void initTimeline(ViewGroup rootView) {
        final Context context = getContext();
        if (context == null) return;

        final SharedPreferences prefs = Preference.getPreference(context);
        final boolean is24Hour = prefs.getBoolean("show24hForCalendar", true);

        timelineLayer = rootView.findViewById(R.id.timeline_control_layer);
        timelineView = rootView.findViewById(R.id.timeline_view);
        // The timeline uses the same 12/24-hour choice as the calendar.
        timelineView.setTimestampType(is24Hour);
        timelineView.setHandlingType(false);
        timelineView.setOnTimelineListener(new TimelineView.OnTimelineListener() {
            @Override
            public void onCursorMoved(int i) {
                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null || !device.playConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                if (DebugUtils.isDebugMode)
                    Log.v("3R_Player", "play stream " + i + " position");
                movePlaybackTimestamp(i);
            }

            @Override
            public void onCursorHandling(int i) {
                DeviceInfo device = GlobalVariables.currentDevice();
                if (device == null || !device.playConnected) {
                    Log.v("3R_Player", "Device not connected");
                    return;
                }

                int hour, min, sec;
                // Example: 3725 s gives 1 h, leaving 125 s, which gives 2 min and 5 s, shown as
                // 01:02:05.
                hour = i / 3600;
                i -= hour * 3600;
                min = i / 60;
                i -= min * 60;
                sec = i;

                showTimestampText(hour, min, sec);
            }

            @Override
            public void onTouched(boolean b) {
                // Auto-hide is suspended while the timeline is touched and restarts on release.
                if (b) {
                    mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
                    mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);
                } else
                    resetAutoHideEvent();
            }

            @Override
            public void onTouchDenied(MotionEvent motionEvent) {
                // Touches are refused while recording (startRecording disables search), and the
                // reason is shown once per press.
                int action = motionEvent.getAction();
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN))
                    centerToast(Localization.string("l10n_rec_not_support_search"), Toast.LENGTH_SHORT);
            }
        });
    }

    private void controlFunction(int function) {
        // Central dispatcher for toolbar and overlay buttons; every function needs a live or
        // playback connection, and every handled tag restarts auto-hide at the end.
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.liveConnected && !device.playConnected) {
            Log.v("3R_Player", "Device not connected");
            return;
        }

        switch (function) {
            case MENU_ID_POS:
                setVisiblePos(!renderView.isEnablePOS);
                break;
            case MENU_ID_VIEW_TYPE:
                toggleViewType();
                break;
            case MENU_ID_IFRAME:
                setIFrame(!device.isIFrameMode);
                break;
            case MENU_ID_RECORD:
                if (recordPath != null)
                    stopRecording();
                else
                    tryToRecording();
                break;
            case MENU_ID_CAPTURE:
                tryToCapture();
                break;
            case MENU_ID_OSD:
                osdButton.performClick();
                break;
            case MENU_ID_SPEAKER:
                setSpeaker(renderView.selectedChannel());
                break;
            case MENU_ID_TALK:
                if (isTalkMode)
                    setTalkMode(false);
                else
                    tryToTalk();
                break;
            case MENU_ID_CALENDAR:
                showCalendar();
                break;
            case MENU_ID_PTZ:
                setPtzControl(!renderView.isPTZmode());
                break;
            case MENU_ID_PTZ_ZOOM:
            case MENU_ID_PTZ_FOCUS:
            case MENU_ID_PTZ_IRIS:
            case MENU_ID_PTZ_SPEED:
            case MENU_ID_PTZ_PRESET:
                updatePtzButtons(function);
                break;
            case MENU_ID_PANIC:
                setPanic(!device.isPanicRecord);
                break;
            case MENU_ID_ALERT:
                // With several alarm outputs the strip toggles between alarm buttons and divide
                // buttons; with one, output bit 1 is turned on if all outputs are off and off
                // otherwise.
                if (device.alarmCount > 1) {
                    if (isAlarmSelector)
                        updateDivideButtons();
                    else
                        updateAlarmButtons(true);
                } else
                    draUtil.setAlarm(device, 1, device.alarmFlag == 0);
                break;
            case MENU_ID_RESET_SORT: {
                // Restores the default channel order and stores it for the device.
                renderView.resetSort();
                renderView.getSort(device);
                Database.updateChannelInfo(device);
            }
            break;
            case MENU_ID_PTZ_ONE_PUSH:
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_ONEPUSH, 1);
                break;
            case MENU_ID_PTZ_MENU:
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_MENU, 0);
                break;
            case MENU_ID_PTZ_RETURN:
                draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_ENTER, 0);
                break;
            case MENU_ID_AUDIO_BACK_CH:
                updateAudioBackChannelButtons(!isABCSelector && device.availableAudioBackChannel != 0);
                break;
        }

        resetAutoHideEvent();
    }

    void numberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    // The picker's wheel paint is a private field, so it is reached by reflection;
                    // any failure is printed and the picker keeps its default color.
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    Paint paint = (Paint) selectorWheelPaintField.get(numberPicker);
                    if (paint != null)
                        paint.setColor(color);
                    ((EditText) child).setTextColor(color);
                    numberPicker.invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setPtzUiTypePreset() {
        final Context context = getContext();
        if (context == null) return;

        final ViewGroup rootView = (ViewGroup) View.inflate(context, R.layout.layer_ptz_preset, null);
        ptzFuncLayer.addView(rootView);

        NumberPicker numInput1 = rootView.findViewById(R.id.preset_num_1_input);
        NumberPicker numInput2 = rootView.findViewById(R.id.preset_num_2_input);
        NumberPicker numInput3 = rootView.findViewById(R.id.preset_num_3_input);
        numInput1.setMinValue(0);
        numInput2.setMinValue(0);
        numInput3.setMinValue(0);
        // Three digit pickers form a preset number; the first picker runs 0 to 5 but shows the
        // labels 0, 1, 2, 0, 1, 2.
        numInput1.setMaxValue(5);
        numInput2.setMaxValue(9);
        numInput3.setMaxValue(9);
        int defaultColor = CompatibleUtils.getColor(context, R.color.play_control_text_idle);
        numberPickerTextColor(numInput1, defaultColor);
        numberPickerTextColor(numInput2, defaultColor);
        numberPickerTextColor(numInput3, defaultColor);

        final String[] numbers = {"0", "1", "2", "0", "1", "2"};
        numInput1.setDisplayedValues(numbers);

        Button presetSetButton = rootView.findViewById(R.id.preset_set_btn);
        presetSetButton.setText(Localization.string("l10n_ptz_set"));
        presetSetButton.setOnClickListener(v -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            // Example: the first picker at 4 shows 1 and gives 1; with 2 and 3 on the other
            // pickers the number is 123 - 1 = 122.
            int val1 = numInput1.getValue() % 3;//picker display values: 0, 1, 2, 0, 1, 2
            int val2 = numInput2.getValue();
            int val3 = numInput3.getValue();

            // The shown number is one-based and the command takes it zero-based, so "000" gives -1
            // and is refused; the largest value is 299 - 1 = 298.
            int num = val1 * 100 + val2 * 10 + val3 - 1;
            if (num < 0) return;

            draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_PRESET_SET, num);
        });

        Button presetDelButton = rootView.findViewById(R.id.preset_del_btn);
        presetDelButton.setText(Localization.string("l10n_ptz_delete"));
        presetDelButton.setOnClickListener(v -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            int val1 = numInput1.getValue() % 3;//picker display values: 0, 1, 2, 0, 1, 2
            int val2 = numInput2.getValue();
            int val3 = numInput3.getValue();

            int num = val1 * 100 + val2 * 10 + val3 - 1;
            if (num < 0) return;

            draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_PRESET_CLEAR, num);
        });

        Button presetCallButton = rootView.findViewById(R.id.preset_call_btn);
        presetCallButton.setText(Localization.string("l10n_ptz_call"));
        presetCallButton.setOnClickListener(v -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return;

            int val1 = numInput1.getValue() % 3;//picker display values: 0, 1, 2, 0, 1, 2
            int val2 = numInput2.getValue();
            int val3 = numInput3.getValue();

            int num = val1 * 100 + val2 * 10 + val3 - 1;
            if (num < 0) return;

            draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_PRESET_GOTO, num);
        });
    }

    private void setPtzUiTypeStep() {
        final Context context = getContext();
        if (context == null) return;

        final ViewGroup rootView = (ViewGroup) View.inflate(context, R.layout.layer_ptz_plus_minus, null);
        ptzFuncLayer.addView(rootView);

        ImageButton plusButton = rootView.findViewById(R.id.plus_btn);
        plusButton.setOnTouchListener((v, motionEvent) -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return false;

            // Press and hold: a press sends the in or out command for the open PTZ menu at
            // ptzSpeed, and a release or cancel sends stop; events are consumed so the release
            // always reaches this listener.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS: {
                    // +1 selects the in direction and -1 the out direction in getPtzMenuCmd.
                    final int ptzOpt = getPtzMenuCmd(ptzMenuState, 1);
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), ptzOpt, ptzSpeed);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE: {
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_STOP, 0);
                    return true;
                }
            }
            return true;
        });
        ImageButton minusButton = rootView.findViewById(R.id.minus_btn);
        minusButton.setOnTouchListener((v, motionEvent) -> {
            DeviceInfo device = GlobalVariables.currentDevice();
            if (device == null || !device.liveConnected) return false;

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_BUTTON_PRESS: {
                    final int ptzOpt = getPtzMenuCmd(ptzMenuState, -1);
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), ptzOpt, ptzSpeed);
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_BUTTON_RELEASE: {
                    draUtil.ptzControlOpt(device, renderView.selectedChannel(), DraUtil.PTZ_STOP, 0);
                    return true;
                }
            }
            return true;
        });
    }

    private void setPtzUiTypeSpeed() {
        final Context context = getContext();
        if (context == null) return;

        final ViewGroup rootView = (ViewGroup) View.inflate(context, R.layout.layer_ptz_speed, null);
        ptzFuncLayer.addView(rootView);

        final TextView text = rootView.findViewById(R.id.ptz_speed_text);
        text.setText(Localization.string("l10n_ptz_speed_text", ptzSpeed));

        SeekBar seeker = rootView.findViewById(R.id.ptz_speed_seeker);
        // The seek bar is zero-based and the speed one-based, so speed 1 shows as progress 0.
        seeker.setProgress(ptzSpeed - 1);
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Every change is saved for the selected channel at once, not only when the drag
                // ends.
                ptzSpeed = progress + 1;
                text.setText(Localization.string("l10n_ptz_speed_text", ptzSpeed));

                savePtzSpeed();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // keep the surrounding scroll view from stealing the drag while the seek bar is touched
        seeker.setOnTouchListener((v, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    divideScroll.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Dragging the bar inside the horizontal divide strip would otherwise scroll
                    // the strip; interception is blocked from press to release.
                    divideScroll.requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return v.onTouchEvent(motionEvent);
        });
    }

    private void updatePtzButtons(int value) {
        // Pressing the open PTZ function again closes it: Zoom (13) while Zoom is open becomes -1,
        // which clears all selections and restores the divide buttons.
        if (value == ptzMenuState)
            value = -1;
        ptzZoomButton.setSelected(value == MENU_ID_PTZ_ZOOM);
        ptzFocusButton.setSelected(value == MENU_ID_PTZ_FOCUS);
        ptzIrisButton.setSelected(value == MENU_ID_PTZ_IRIS);
        ptzSpeedButton.setSelected(value == MENU_ID_PTZ_SPEED);
        ptzPresetButton.setSelected(value == MENU_ID_PTZ_PRESET);

        if (value < 0) {
            updateDivideButtons();
            return;
        }

        DeviceInfo device = GlobalVariables.currentDevice();
        // The panels below need a live connection; without one only the button highlights change.
        if (device == null || !device.liveConnected) return;
        isAlarmSelector = false;

        ptzMenuState = value;
        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();
        // Preset and speed have their own panels; zoom, focus and iris share the plus/minus panel,
        // which reads ptzMenuState.
        if (value == MENU_ID_PTZ_PRESET)
            setPtzUiTypePreset();
        else if (value == MENU_ID_PTZ_SPEED)
            setPtzUiTypeSpeed();
        else
            setPtzUiTypeStep();
    }

    /**
     * Maps the open PTZ menu and a direction to a device command; any other menu, including none,
     * gives stop.
     */
    private int getPtzMenuCmd(int key, int ptzCommand) {
        switch (key) {
            case MENU_ID_PTZ_ZOOM:
                return ptzCommand > 0 ? DraUtil.PTZ_ZOOM_IN : DraUtil.PTZ_ZOOM_OUT;
            case MENU_ID_PTZ_FOCUS:
                return ptzCommand > 0 ? DraUtil.PTZ_FOCUS_IN : DraUtil.PTZ_FOCUS_OUT;
            case MENU_ID_PTZ_IRIS:
                return ptzCommand > 0 ? DraUtil.PTZ_IRIS_IN : DraUtil.PTZ_IRIS_OUT;
            default:
                return DraUtil.PTZ_STOP;

        }
    }

    private void updateAlarmButtons(boolean isShow) {
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null || !device.liveConnected) return;

        // At most 16 alarm buttons are created because there are 16 icons.
        final int alarmCount = device.alarmCount > 16 ? 16 : device.alarmCount;
        // If the selector is already shown only the highlights are refreshed; with the selector
        // closed and isShow false nothing happens.
        if (!isAlarmSelector) {
            if (!isShow) return;

            final int[] icons = {R.drawable.play_control_alarm_1, R.drawable.play_control_alarm_2, R.drawable.play_control_alarm_3,
                    R.drawable.play_control_alarm_4, R.drawable.play_control_alarm_5, R.drawable.play_control_alarm_6, R.drawable.play_control_alarm_7,
                    R.drawable.play_control_alarm_8, R.drawable.play_control_alarm_9, R.drawable.play_control_alarm_10, R.drawable.play_control_alarm_11,
                    R.drawable.play_control_alarm_12, R.drawable.play_control_alarm_13, R.drawable.play_control_alarm_14, R.drawable.play_control_alarm_15,
                    R.drawable.play_control_alarm_16};
            isAlarmSelector = true;
            isABCSelector = false;

            ptzMenuState = -1;
            divideLayer.removeAllViews();
            ptzFuncLayer.removeAllViews();

            final Context context = getContext();
            if (context == null) return;

            // Each button's tag is its output index, which alarmListener turns into a bit.
            for (int i = 0; i < alarmCount; i++) {
                ImageButton alarmButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
                alarmButton.setImageResource(icons[i]);
                alarmButton.setOnClickListener(alarmListener);
                alarmButton.setTag(Integer.valueOf(i));
                divideLayer.addView(alarmButton);
            }
        }

        // bit i of alarmFlag marks alarm output i as active
        for (int i = 0; i < alarmCount; i++)
            divideLayer.getChildAt(i).setSelected((device.alarmFlag & (1 << i)) != 0);

    }

    private void updateAudioBackChannelButtons(boolean showSelector) {
        final DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        if (deviceInfo == null || !deviceInfo.liveConnected) {
            return;
        }

        // Closing the selector restores the divide buttons.
        if (!showSelector) {
            updateDivideButtons();
            return;
        }

        final int[] drawableIds = {
                R.drawable.play_control_alarm_1,
                R.drawable.play_control_alarm_2,
                R.drawable.play_control_alarm_3,
                R.drawable.play_control_alarm_4,
                R.drawable.play_control_alarm_5,
                R.drawable.play_control_alarm_6,
                R.drawable.play_control_alarm_7,
                R.drawable.play_control_alarm_8,
                R.drawable.play_control_alarm_9,
                R.drawable.play_control_alarm_10,
                R.drawable.play_control_alarm_11,
                R.drawable.play_control_alarm_12,
                R.drawable.play_control_alarm_13,
                R.drawable.play_control_alarm_14,
                R.drawable.play_control_alarm_15,
                R.drawable.play_control_alarm_16,
                R.drawable.play_control_alarm_17,
                R.drawable.play_control_alarm_18,
                R.drawable.play_control_alarm_19,
                R.drawable.play_control_alarm_20,
                R.drawable.play_control_alarm_21,
                R.drawable.play_control_alarm_22,
                R.drawable.play_control_alarm_23,
                R.drawable.play_control_alarm_24,
                R.drawable.play_control_alarm_25,
                R.drawable.play_control_alarm_26,
                R.drawable.play_control_alarm_27,
                R.drawable.play_control_alarm_28,
                R.drawable.play_control_alarm_29,
                R.drawable.play_control_alarm_30,
                R.drawable.play_control_alarm_31,
                R.drawable.play_control_alarm_32,
        };

        // Opening this selector closes the alarm selector and any PTZ panel, since they share the
        // strip.
        isAlarmSelector = false;
        isABCSelector = true;
        ptzMenuState = -1;

        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Buttons built inside the protection window are created disabled;
        // EVENT_BACK_CHANNEL_SELECTABLE rebuilds them enabled.
        boolean enabled = System.currentTimeMillis() - lastAbcSelected + 100 > BACK_CHANNEL_SELECT_INTERVAL;
        for (int channel = 0; channel < deviceInfo.channelCount(); channel++) {
            // Only channels whose bit is set in availableAudioBackChannel get a button; with mask
            // 0b1010, channels 1 and 3 get buttons.
            if ((deviceInfo.availableAudioBackChannel & (1 << channel)) == 0) {
                continue;
            }

            ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
            imageButton.setImageResource(drawableIds[channel]);
            imageButton.setOnClickListener(abcListener);
            imageButton.setEnabled(enabled);
            imageButton.setTag(channel);
            divideLayer.addView(imageButton);
        }

        // The loop index is a child position, not a channel, so the channel is read back from each
        // tag before comparing with the active channel.
        for (int channel = 0; channel < divideLayer.getChildCount(); channel++) {
            ImageButton imageButton = (ImageButton) divideLayer.getChildAt(channel);
            int position = (int) imageButton.getTag();
            imageButton.setSelected(position == deviceInfo.currentAudioBackChannel);
        }
    }

    private void updateDivideButtons() {
        RenderModule module = renderView.getRenderModule();
        if (module == null) {
            return;
        }

        // Rebuilding the divide strip always closes the alarm and back channel selectors and any
        // PTZ panel.
        isAlarmSelector = false;
        isABCSelector = false;
        ptzMenuState = -1;

        divideLayer.removeAllViews();
        ptzFuncLayer.removeAllViews();

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        // The strip stays empty when nothing is connected.
        if (deviceInfo == null || (!deviceInfo.liveConnected && !deviceInfo.playConnected)) {
            return;
        }

        Context context = getContext();
        if (context == null) {
            return;
        }

        // 1. classic <-> scroll mode toggle button
        ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
        // The first button switches layout type; its icon shows the current type.
        if (isClassicMode) {
            imageButton.setImageResource(R.drawable.view_classic_light);
            imageButton.setOnClickListener(view -> {
                RenderModule renderModule = renderView.getRenderModule();
                if (renderModule == null) {
                    return;
                }

                if (renderView.isPTZmode()) {
                    return;
                }

                int columnIndex = renderModule.getColumnCount();
                if (renderModule instanceof RenderModuleHighRes) {
                    columnIndex = 1;
                }

                // Caps scroll columns by channel count: 17 or more gives 4, 10 to 16 gives 3, 5 to
                // 9 gives 2 and 1 to 4 gives 1; for example a 5-column classic grid with 12
                // channels becomes 3 scroll columns.
                int value = 0;
                if (deviceInfo.channelCount() > 16) {
                    value = 4;
                } else if (deviceInfo.channelCount() > 9) {
                    value = 3;
                } else if (deviceInfo.channelCount() > 4) {
                    value = 2;
                } else if (deviceInfo.channelCount() > 0) {
                    value = 1;
                }

                if (columnIndex > value) {
                    columnIndex = value;
                }

                setScrollViewer(columnIndex);
                updateStream();
            });
        } else {
            imageButton.setImageResource(R.drawable.view_scroll_light);
            imageButton.setOnClickListener(view -> {
                RenderModule renderModule = renderView.getRenderModule();
                if (renderModule == null) {
                    return;
                }

                if (renderView.isPTZmode()) {
                    return;
                }

                // Switching back to classic keeps the current column count.
                setClassicViewer(renderModule.getColumnCount());
                updateStream();
            });
        }
        divideLayer.addView(imageButton);

        // The remaining buttons depend on the module now in use.
        if (module instanceof RenderModuleScroll) {
            updateDivideScrollView(module, deviceInfo);
        } else {
            updateDivideClassicView(module, deviceInfo);
        }
    }

    private void updateDivideClassicView(RenderModule module, DeviceInfo deviceInfo) {
        boolean classicMode = module instanceof RenderModuleClassic;
        // Zero-based index of the current column count, compared with button positions below.
        int columnIndex = module.getColumnCount() - 1;

        // functional divide buttons
        int count;
        // More channels offer larger grids: 26 or more channels give 6 buttons, 17 to 25 give 5,
        // 10 to 16 give 4, 5 to 9 give 3 and 1 to 4 give 2.
        if (deviceInfo.channelCount() > 25) {
            count = 6;
        } else if (deviceInfo.channelCount() > 16) {
            count = 5;
        } else if (deviceInfo.channelCount() > 9) {
            count = 4;
        } else if (deviceInfo.channelCount() > 4) {
            count = 3;
        } else if (deviceInfo.channelCount() > 0) {
            count = 2;
        } else {
            count = 0;
        }

        final int[] drawableIds = {
                R.drawable.play_control_div_1,
                R.drawable.play_control_div_2,
                R.drawable.play_control_div_3,
                R.drawable.play_control_div_4,
                R.drawable.play_control_div_5,
                R.drawable.play_control_div_6
        };

        Context context = getContext();
        if (context == null) {
            return;
        }

        for (int index = 0; index < count; index++) {
            ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
            imageButton.setImageResource(drawableIds[index]);
            imageButton.setOnClickListener(classicListener);
            imageButton.setTag(index + 1);
            divideLayer.addView(imageButton);

            // Button 0 (tag 1) means a single channel and is highlighted in high-resolution mode;
            // the others are highlighted when the classic grid has that many columns.
            if (index == 0) {
                imageButton.setSelected(module instanceof RenderModuleHighRes);
            } else {
                imageButton.setSelected(index == columnIndex && classicMode);
            }
        }
    }

    private void updateDivideScrollView(RenderModule module, DeviceInfo deviceInfo) {
        // Zero-based current column count, so 3 scroll columns highlight the third button.
        int currentIndex = module.getColumnCount() - 1;

        // functional divide buttons
        int count;
        // Scroll mode offers at most 4 columns, using the same channel-count thresholds as the
        // classic/scroll toggle.
        if (deviceInfo.channelCount() > 16) {
            count = 4;
        } else if (deviceInfo.channelCount() > 9) {
            count = 3;
        } else if (deviceInfo.channelCount() > 4) {
            count = 2;
        } else if (deviceInfo.channelCount() > 0) {
            count = 1;
        } else {
            count = 0;
        }

        final int[] drawableIds = { R.drawable.play_control_col_1, R.drawable.play_control_col_2, R.drawable.play_control_col_3, R.drawable.play_control_col_4 };

        Context context = getContext();
        if (context == null) {
            return;
        }

        for (int index = 0; index < count; index++) {
            ImageButton imageButton = (ImageButton) View.inflate(context, R.layout.item_control_imagebutton, null);
            imageButton.setImageResource(drawableIds[index]);
            imageButton.setOnClickListener(scrollListener);
            imageButton.setTag(index + 1);
            imageButton.setSelected(index == currentIndex);
            divideLayer.addView(imageButton);
        }
    }

    private void setChannelOsdTypeName(int channelCount) {
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        for (int channel = 0; channel < channelCount; channel++) {
            String channelName = draUtil.getChannelName(deviceInfo, channel);
            // Channels without a name from the device are labelled one-based, so channel 0 becomes
            // "CH 1".
            if (channelName == null || channelName.isEmpty()) {
                channelName = "CH " + String.valueOf(channel + 1);
            }
            renderView.setChannelName(channel, channelName);
        }
    }

    private void updateStream() {
        // Restarts the stream with the high- and low-resolution channel masks the render view
        // needs after a layout change.
        if (timestamp == null) {
            startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else {
            startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        }
    }

    private void startPlayByTimestamp() {
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        // Nothing starts while either of these device flags is set.
        if (deviceInfo == null || deviceInfo.playLive || deviceInfo.playSearch) {
            return;
        }

        if (recordPath != null) {
            stopRecording();
        }

        // Only the connection matching the mode is used: live needs liveConnected, playback needs
        // playConnected.
        if (timestamp == null) {
            if (deviceInfo.liveConnected) {
                int channelCount = deviceInfo.channelCount();
                setChannelOsdTypeName(channelCount);

                renderView.setSort(deviceInfo);
                renderView.setChannelCount(channelCount);
                timelineView.setChannelCount(channelCount);

                // A channel from an event bundle is shown alone without keeping the matrix.
                if (autoFocusChannel > -2) {
                    setHighResViewer(autoFocusChannel, false);
                }

                startLiveStream(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
            }
        } else {
            if (deviceInfo.playConnected) {
                int channelCount = deviceInfo.channelCount();
                setChannelOsdTypeName(channelCount);

                renderView.setSort(deviceInfo);
                renderView.setChannelCount(channelCount);
                timelineView.setChannelCount(channelCount);
                timelineView.invalidate();

                if (autoFocusChannel > -2) {
                    setHighResViewer(autoFocusChannel, false);
                }

                startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
            }
        }
    }

    private void startLiveStream(int highFlag, int lowFlag) {
        if (DebugUtils.isDebugMode) {
            Log.v("3R_Player", "Start live stream: " + highFlag + ", " + lowFlag);
        }
        // Starting live also clears timestamp, which switches every timestamp-based check in this
        // screen to live.
        isStreamPlayed = true;
        timestamp = null;

        updateCalendar();

        setMenuOptions(0);
        updateButtonState(true);

        // The timeline tracks the union of high- and low-resolution channels.
        timelineView.visibleChannel = highFlag | lowFlag;
        // 24:00:00 places the cursor at the end of the day for live.
        timelineView.setInitialTime(24, 0, 0);
        anchorButton.setVisibility(View.GONE);
        functionLayer.setVisibility(View.VISIBLE);
        ptzLayer.setVisibility(View.GONE);

        upperLiveButton.setText(Localization.string("l10n_playback"));
        liveButton.setText(Localization.string("l10n_playback"));

        showOverlayMenu(isOverlayVisible);

        // start live stream
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        draUtil.startLiveStream(deviceInfo, highFlag, lowFlag);

        // "LIVE" appears only when some channel streams at low resolution, that is, in split
        // views.
        if (lowFlag != 0) {
            showToastText("LIVE");
        }
    }

    private void startPlayback(int highFlag, int lowFlag) {
        if (recordPath != null) {
            stopRecording();
        }
        isStreamPlayed = true;

        // Playback turns off PTZ and talk, which setPtzControl and the live-only menu also limit
        // to live.
        updatePlayControlButton();
        setPtzControl(false);
        setTalkMode(false);
        setMenuOptions(1);
        updateButtonState(true);

        timelineLayer.setVisibility(View.VISIBLE);
        timelineView.setVisibility(View.VISIBLE);
        timelineView.visibleChannel = highFlag | lowFlag;
        // timestamp must be set here; its hour, minute and second place the timeline cursor and
        // the stream start.
        timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
        timelineView.invalidate();
        // The overlay popup anchor is shown only if some popup buttons survived the hide settings.
        if (overlayButton.size() > 0) {
            anchorButton.setVisibility(View.VISIBLE);
        }
        functionLayer.setVisibility(View.GONE);
        ptzLayer.setVisibility(View.GONE);

        upperLiveButton.setText(Localization.string("l10n_live"));
        liveButton.setText(Localization.string("l10n_live"));

        showOverlayMenu(isOverlayVisible);

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        draUtil.startPlayStream(deviceInfo, highFlag, lowFlag, timestamp, playrate);
        if (lowFlag > 0) {
            showTimestampText(timestamp[3], timestamp[4], timestamp[5]);
        }
    }

    private void changePlaybackDate() {
        boolean isLive = timestamp == null;
        // Clears the old date's record marks before new search data arrives.
        timelineView.clear();

        if (isLive) {
            timelineView.setInitialTime(24, 0, 0);
            timelineView.invalidate();

            if (DebugUtils.isDebugMode) {
                Log.v("3R_Player", "Change playback date, live");
                Log.i("3R_Player", "timeline set to 24h");
            }
        } else {
            timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
            timelineView.invalidate();

            if (DebugUtils.isDebugMode) {
                Log.v("3R_Player", "Change playback date: " + timestamp[0] + "-" + timestamp[1] + "-" + timestamp[2]);
                Log.i("3R_Player", "timeline set to " + timestamp[3] + ":" + timestamp[4] + ":" + timestamp[5]);
            }
        }

        updateButtonState(true);
        if (isLive) {
            upperLiveButton.setText(Localization.string("l10n_playback"));
            liveButton.setText(Localization.string("l10n_playback"));
        } else {
            upperLiveButton.setText(Localization.string("l10n_live"));
            liveButton.setText(Localization.string("l10n_live"));
        }

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        // A pending timeline reload for the previous date is dropped before the new search starts;
        // search results come back through onSearchDiEnd and onSearchReiEnd.
        mainHandler.removeMessages(EVENT_UPDATE_TIMELINE);
        draUtil.stopStream(deviceInfo);
        draUtil.loadSearchData(deviceInfo);
        if (!isLive) {
            // For a past date the device is also moved to the chosen time.
            draUtil.setPlayPos(deviceInfo, timestamp);
        }
        updateCalendar();
    }

    private void movePlaybackTimestamp(int seconds) {
        boolean isLive = timestamp == null;
        // Moving the cursor during live switches to playback of today at the chosen time.
        if (isLive) {
            timestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
        }

        int pos = seconds;
        // Example: 45296 s gives 12 h, leaving 2096 s, which gives 34 min and 56 s, so timestamp
        // becomes 12:34:56.
        timestamp[3] = pos / 3600;
        pos -= timestamp[3] * 3600;
        timestamp[4] = pos / 60;
        pos -= timestamp[4] * 60;
        timestamp[5] = pos;
        showTimestampText(timestamp[3], timestamp[4], timestamp[5]);

        renderView.resetPosString();

        if (isLive) {
            // A paused rate resumes at normal speed, since a new position should start playing.
            if (playrate == 0) {
                playrate = 1;
                updatePlayControlButton();
            }
            startPlayback(renderView.getHighChannelFlag(), renderView.getLowChannelFlag());
        } else {
            DeviceInfo deviceInfo = GlobalVariables.currentDevice();
            draUtil.setPlayPos(deviceInfo, timestamp);

            timelineView.setInitialTime(timestamp[3], timestamp[4], timestamp[5]);
            timelineView.invalidate();
            if (playrate == 0) {
                playrate = 1;
                draUtil.setPlayRate(deviceInfo, playrate);
                updatePlayControlButton();
            }
        }
    }

    private void showSafRationale() {
        new AlertDialog.Builder(getActivity())
                .setTitle(Localization.string("l10n_permission_title"))
                .setMessage(Localization.string("l10n_permission_saf"))
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }
                    // The file handler's request result comes back to onActivityResult as
                    // REQUEST_SAF_PRIMARY.
                    GlobalVariables.fileHandler(context).requestPermission(this);
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    private void tryToCapture() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        // getVisibleChannels returns null when there is no frame to capture.
        VideoData[] frames = renderView.getVisibleChannels();
        if (frames == null) {
            Log.w("3R_Player", "No frame for capture");
            centerToast(Localization.string("l10n_no_frame_data"), Toast.LENGTH_SHORT);
            return;
        }

        isRequestRecord = false;
        // Below API 29 the storage runtime permission is asked and permissionResult continues;
        // from 29 the file handler's own grant is checked and a missing grant goes through the
        // rationale dialog to onActivityResult.
        if (Build.VERSION.SDK_INT < 29) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Localization.string("l10n_permission_desc_capture"), "permissionStorage");
        } else {
            if (fileHandler.isPermitted()) {
                captureText.setText(Localization.string("l10n_save_capture_file"));
                captureProgress.setVisibility(View.VISIBLE);
                startWorkerTaskWithArgs(TASK_CAPTURE, 0, 0, frames);
            } else {
                showSafRationale();
            }
        }
    }

    private void tryToTalk() {
        checkPermission(Manifest.permission.RECORD_AUDIO, Localization.string("l10n_permission_desc_audio"), "permissionAudio");
    }

    private void tryToRecording() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        FileHandler fileHandler = GlobalVariables.fileHandler(context);
        isRequestRecord = true;
        if (Build.VERSION.SDK_INT < 29) {
            checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Localization.string("l10n_permission_desc_recording"), "permissionStorage");
        } else {
            if (fileHandler.isPermitted()) {
                startRecording();
            } else {
                showSafRationale();
            }
        }
    }

    private void startRecording() {
        // 300 MB, that is 1024 × 1024 × 300 = 314 572 800 bytes, must be free before recording
        // starts.
        long maxMemorySize = 1024 * 1024 * 300;
        long availableMemorySize = IOUtils.getAvailableExternalStorage();

        if (availableMemorySize < maxMemorySize) {
            Log.w("3R_Player", "Not enough space for recording: " + availableMemorySize + " byte(s)");

            if (warnDialog != null) {
                warnDialog.dismiss();
            }
            warnDialog = showSimplePopup(Localization.string("l10n_warning"), Localization.string("l10n_not_enough_space"));

            return;
        }

        // Raw files go to a temporary folder in the external cache first; recordingTaskWorker
        // copies them to the media folder afterwards.
        File folder = getExternalCacheDir();
        if (folder == null || !folder.exists()) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // The folder is named after the current time in milliseconds, so each recording gets its
        // own folder.
        recordPath = folder.getAbsolutePath() + File.separator + String.valueOf(currentTime);

        File savePathFolder = new File(recordPath);
        if (!savePathFolder.exists()) {
            if (savePathFolder.mkdirs()) {
                if (DebugUtils.isDebugMode) {
                    Log.v("3R_Player", "Create new save folder");
                }
            } else {
                Log.e("3R_Player", "Failed to create save folder");
                recordPath = null;
                return;
            }
        }

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();

        boolean success = false;
        if (timestamp == null) {
            success = draUtil.startLiveRecording(deviceInfo, recordPath);
        } else {
            // Reverse playback is switched to normal play through the play button before
            // recording.
            if (playrate < 0) {
                playPLAY.performClick();
            }
            success = draUtil.startPlaybackRecording(deviceInfo, recordPath);
        }

        if (success) {
            recordButton.setSelected(true);
            overlayButton.selectUpperButton(MENU_ID_RECORD, true);
        } else {
            // A failed start clears recordPath so the screen does not believe it is recording.
            recordPath = null;
            recordButton.setSelected(false);
            overlayButton.selectUpperButton(MENU_ID_RECORD, false);
        }
        // Timeline seeking is disabled while recording and re-enabled in recordingTaskMain.
        timelineView.isAllowSearch = recordPath == null;
    }

    private void stopRecording() {
        if (recordPath == null) {
            return;
        }
        recordingText.setText(Localization.string("l10n_save_record_file"));
        recordingProgress.setVisibility(View.VISIBLE);

        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        // The save starts later, in onRecordStateChanged, when the device reports that recording
        // has ended; recordPath stays set until recordingTaskMain finishes.
        if (timestamp == null) {
            draUtil.stopLiveRecording(deviceInfo);
        } else {
            draUtil.stopPlaybackRecording(deviceInfo);
        }
    }

    private void setPtzControl(boolean enable) {
        // PTZ is possible only in live; a playback request always ends with PTZ off.
        renderView.setPTZmode(timestamp == null && enable);
        ptzMenuState = -1;

        // PTZ works on one camera, so a split view is first replaced with the selected channel at
        // high resolution.
        if (renderView.isPTZmode()) {
            if (!renderView.isHighResMode()) {
                setHighResViewer(renderView.selectedChannel(), true);
                updateStream();
            }
            renderView.setToMinScale();
            // The PTZ control hint appears fully and fades out over 2 s.
            ptzLayer.setAlpha(1);
            ptzLayer.setVisibility(View.VISIBLE);
            ptzLayer.animate()
                    .setDuration(2000L)
                    .setInterpolator(new AccelerateInterpolator())
                    .alpha(0)
                    .start();
        } else {
            DeviceInfo device = GlobalVariables.currentDevice();
            // Leaving PTZ sends stop so a camera that is moving does not keep moving.
            draUtil.ptzControl(device, renderView.selectedChannel(), DraUtil.PTZ_STOP, 0);
            ptzLayer.setVisibility(View.GONE);
        }
        // The divide strip and toolbar are rebuilt because controlButtonList offers a different
        // set in PTZ mode.
        updatePtzButtons(-1);
        updateDivideButtons();
        updateControlButtons();
        ptzButton.setSelected(renderView.isPTZmode());
        renderView.requestRender();
    }

    private void setVisiblePos(boolean visibility) {
        renderView.isEnablePOS = visibility;
        renderView.requestRender();
        posButton.setSelected(visibility);
        overlayButton.selectUpperButton(MENU_ID_POS, visibility);
        DeviceInfo deviceInfo = GlobalVariables.currentDevice();
        if (deviceInfo != null) {
            // The POS choice is stored per device, and onConnecting restores it.
            deviceInfo.isShowPos = visibility;
            Database.updateChannelInfo(deviceInfo);
        }
    }

    private void setTalkMode(boolean enable) {
        isTalkMode = enable;
        if (enable) {
            updateDivideButtons();
            // Each block the reader delivers is sent straight to the selected channel's talk
            // channel.
            audioReader.startReader(8000, 1024, new AudioReader.Listener() {
                @Override
                public void onReadError(int errorCode) {
                    Log.e("3R_Player", "Audio read error: "+errorCode);
                }

                @Override
                public void onReadComplete(byte[] audio, int length) {
                    DeviceInfo deviceInfo = GlobalVariables.currentDevice();
                    draUtil.sendTalkProtocolData(deviceInfo, renderView.selectedChannel(), audio, length);
                }
            });
        } else {
            audioReader.stopReader();
        }
        talkButton.setSelected(isTalkMode);
        // Back channel selection is unavailable while talking, see isAbcEnabled.
        if (abcButton != null) {
            abcButton.setEnabled(isAbcEnabled(true));
        }
    }

    private void setSpeaker(int channel) {
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) {
            return;
        }

        draUtil.setAudioChannel(device, channel);
        // The speaker state is read back from the device after the call, with -1 meaning off.
        boolean toggle = device.audioChannel > -1;
        speakerButton.setSelected(toggle);
        overlayButton.selectUpperButton(MENU_ID_SPEAKER, toggle);
    }

    private void setPanic(boolean enable) {
        DeviceInfo device = GlobalVariables.currentDevice();
        // Panic recording is requested here; the button highlight follows the request, and
        // onPanicStateChanged later stores what the device reports.
        draUtil.setPanicRecord(device, enable);
        if (panicButton != null) {
            panicButton.setSelected(enable);
        }
    }

    private void setIFrame(boolean enable) {
        DeviceInfo device = GlobalVariables.currentDevice();
        draUtil.setIFrame(device, enable);
        iFrameButton.setSelected(enable);
        overlayButton.selectUpperButton(MENU_ID_IFRAME, enable);
    }

    private void showCalendar() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Only one calendar may be open.
        if (calendar != null) {
            // A calendar is already open.
            return;
        }
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device != null && device.playConnected) {
            // The calendar opens on the playback date, or on today during live.
            int[] startTimestamp = timestamp;
            if (startTimestamp != null) {
                timelineView.getPlayTimestamp(startTimestamp);
            }
            if (startTimestamp == null) {
                startTimestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            }

            // The stream stops while the date is chosen, and so does recording and PTZ.
            if (recordPath != null) {
                stopRecording();
            }
            draUtil.stopStream(device);
            setPtzControl(false);

            calendar = new PlayCalendar(activity, startTimestamp, new PlayCalendar.OnDateSelectListener() {
                @Override
                public void onDateSelected(int[] timestamps, final int count) {
                    if (isDestroyed) {
                        calendar.release(null);
                        calendar = null;
                        return;
                    }
                    // Dates without recordings keep the calendar open and show a toast.
                    if (count < 1) {
                        centerToast(Localization.string("l10n_no_record_data"), Toast.LENGTH_SHORT);
                        return;
                    }
                    // A null timestamps array restarts the current stream instead of changing the
                    // date; more than one recording on the date asks which one to play.
                    if (timestamps != null) {
                        timestamp = timestamps;
                        playRecordIndex = 0;
                        playrate = 1f;

                        if (count > 1) {
                            showRecordSelectPopup(count);
                        } else {
                            changePlaybackDate();
                        }
                    } else {
                        startPlayByTimestamp();
                    }

                    final DeviceInfo currentDevice = GlobalVariables.currentDevice();
                    // Relay connections restart the relay timer and may warn; direct connections
                    // drop a pending relay timeout.
                    if (currentDevice != null && currentDevice.isRelayConnected()) {
                        showRelayConnectionWarning();
                    } else {
                        // Without a relay connection, any pending EVENT_RELAY_TIMEOUT is dropped.
                        mainHandler.removeMessages(EVENT_RELAY_TIMEOUT);
                    }
                    calendar.release(getActivity());
                    calendar = null;
                }

                @Override
                public void onCancelled() {
                    // After release, the calendar is closed without an activity and nothing else
                    // is done.
                    if (isDestroyed) {
                        calendar.release(null);
                        calendar = null;
                        return;
                    }
                    // Cancelling before any stream has played leaves the screen, since there is
                    // nothing to show.
                    if (!isStreamPlayed) {
                        popFragment();
                    } else {
                        startPlayByTimestamp();
                        calendar.release(getActivity());
                        calendar = null;
                    }
                }
            });
        } else {
            Log.v("3R_Player", "Device not connected?");
        }
    }

    private void updateCalendar() {
        String selectedDate;
        // The calendar button shows the four-digit year, a line break, then month and day, for the
        // playback date or for today in live.
        if (timestamp == null) {
            int[] date = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            selectedDate= String.format(Locale.getDefault(), "%04d\n%02d-%02d", date[0], date[1], date[2]);
        } else {
            selectedDate = String.format(Locale.getDefault(), "%04d\n%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);
        }
        calendarButton.setText(selectedDate);
    }

    private boolean checkNetworkForConnection() {
        if (NetworkState.isOffline()) {
            centerToast(Localization.string("l10n_network_disconnected"), Toast.LENGTH_SHORT);
            showDisconnectMessage();
            return false;
        }
        return true;
    }

    private void checkNetworkAndConnection(DeviceInfo info, boolean initLiveStream, boolean initPlayStream) {
        if (checkNetworkForConnection()) {
            hideConnectMessages();
            DeviceInfo current = GlobalVariables.currentDevice();
            // Connecting a different device first disconnects the one currently selected.
            if (current != null &&
                    info != null &&
                    current.uuid != null &&
                    !current.uuid.equals(info.uuid)) {
                reconnectCount = 0;
                draUtil.disconnectDevice(current);
            }
            if (info == null) {
                return;
            }
            // Only requested parts that are not yet connected are connected; for example, asking
            // for live while live is already up does nothing.
            if (((initLiveStream && !info.liveConnected) || (initPlayStream && !info.playConnected))) {
                if (!info.isDataLoaded)
                    Database.getAdditionalInfo(info);
                draUtil.connectDevice(info, initLiveStream, initPlayStream);
            }
        }
    }

    private void showLoginMenu(DeviceInfo info) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        View contentView = View.inflate(context, R.layout.popup_login, null);
        final EditText id = contentView.findViewById(R.id.id_input);
        final EditText pw = contentView.findViewById(R.id.pw_input);
        id.setHint(Localization.string("l10n_id"));
        pw.setHint(Localization.string("l10n_password"));

        if (warnDialog != null) {
            warnDialog.dismiss();
        }
        warnDialog = new AlertDialog.Builder(getActivity())
                .setTitle(info.name)
                .setMessage(Localization.string("l10n_input_id_and_password"))
                .setView(contentView)
                .setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
                    // The entered ID and password are kept only as temporary values on the device
                    // and are cleared after a final failure or when the screen is destroyed.
                    info.tempId = id.getText().toString();
                    info.tempPw = pw.getText().toString();
                    // Devices marked for encryption get the temporary values encrypted before
                    // connecting.
                    if (info.isEncrypt) {
                        info.encryptTemporaryIdPass();
                    }
                    reconnectCount = 0;

                    // Connect live stream without a playback timestamp, playback stream otherwise.
                    int[] playTimestamp = timestamp;
                    checkNetworkAndConnection(info, playTimestamp == null, playTimestamp != null);
                    dialog.dismiss();
                })
                .setNegativeButton(Localization.string("l10n_cancel"), (dialog, which) -> {
                    showDisconnectMessage();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }

    private void showDisconnectMessage() {
        // A channel count of 0 clears the video tiles and the timeline rows.
        renderView.setChannelCount(0);
        timelineView.setChannelCount(0);
        timelineView.clear();
        timelineView.invalidate();
        disconnectMessage.setVisibility(View.VISIBLE);
    }

    private void hideConnectMessages() {
        disconnectMessage.setVisibility(View.GONE);
    }

    private List<MenuItem> controlButtonList() {
        List<MenuItem> buttonList = new ArrayList<>();
        DeviceInfo info = GlobalVariables.currentDevice();
        if (info == null) {
            Log.v("3R_Player", "No device info");
        } else if (renderView.isPTZmode()) {
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_control"), MENU_ID_PTZ, renderView.isPTZmode()));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_zoom"), MENU_ID_PTZ_ZOOM));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_focus"), MENU_ID_PTZ_FOCUS));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_iris"), MENU_ID_PTZ_IRIS));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_speed"), MENU_ID_PTZ_SPEED));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_preset"), MENU_ID_PTZ_PRESET));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_one_push"), MENU_ID_PTZ_ONE_PUSH));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_menu"), MENU_ID_PTZ_MENU));
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_return"), MENU_ID_PTZ_RETURN));
        } else if (menuState == 0) {
            buttonList.add(new MenuItem(Localization.string("l10n_ptz_control"), MENU_ID_PTZ, renderView.isPTZmode()));
            buttonList.add(new MenuItem(Localization.string("l10n_speaker"), MENU_ID_SPEAKER));
            buttonList.add(new MenuItem(Localization.string("l10n_talk"), MENU_ID_TALK));
            buttonList.add(new MenuItem(Localization.string("l10n_osd"), MENU_ID_OSD));
            buttonList.add(new MenuItem(Localization.string("l10n_capture"), MENU_ID_CAPTURE));
            buttonList.add(new MenuItem(Localization.string("l10n_record"), MENU_ID_RECORD, recordPath != null));
            buttonList.add(new MenuItem(Localization.string("l10n_iframe"), MENU_ID_IFRAME, info.isIFrameMode));
            buttonList.add(new MenuItem(Localization.string("l10n_alarm"), MENU_ID_ALERT, info.alarmFlag != 0));
            buttonList.add(new MenuItem(Localization.string("l10n_stretch"), MENU_ID_VIEW_TYPE, renderView.scaleType() == 3));
            buttonList.add(new MenuItem(Localization.string("l10n_panic"), MENU_ID_PANIC, info.isPanicRecord));
            buttonList.add(new MenuItem(Localization.string("l10n_pos"), MENU_ID_POS, renderView.isEnablePOS));
        } else if (menuState == 1) {
            buttonList.add(new MenuItem(Localization.string("l10n_speaker"), MENU_ID_SPEAKER));
            buttonList.add(new MenuItem(Localization.string("l10n_osd"), MENU_ID_OSD));
            buttonList.add(new MenuItem(Localization.string("l10n_capture"), MENU_ID_CAPTURE));
            buttonList.add(new MenuItem(Localization.string("l10n_stretch"), MENU_ID_VIEW_TYPE, renderView.scaleType() == 3));
            buttonList.add(new MenuItem(Localization.string("l10n_iframe"), MENU_ID_IFRAME, info.isIFrameMode));
            buttonList.add(new MenuItem(Localization.string("l10n_pos"), MENU_ID_POS, renderView.isEnablePOS));
        }
        return buttonList;
    }

    private void updateControlButtons() {
        Context context = getContext();
        if (context == null) {
            return;
        }
        SharedPreferences preference = Preference.getPreference(context);
        List<Integer> order;
        int hideCount;
        String title;
        // Live and playback each have their own saved order and hide count.
        if (menuState == 0) {
            order = SettingToolbarButton.getLiveOptionSortOrder(preference);
            hideCount = SettingToolbarButton.getLiveOptionHideCount(preference);
            title = "liveOption";
        } else {
            order = SettingToolbarButton.getPlayOptionSortOrder(preference);
            hideCount = SettingToolbarButton.getPlayOptionHideCount(preference);
            title = "playOption";
        }

        // MenuSortUtils applies the saved order and hide count to the candidate list and reports
        // which IDs remain visible.
        MenuSortUtils menuSortUtils = new MenuSortUtils(title);
        menuSortUtils.setList(controlButtonList());
        menuSortUtils.sort(order, hideCount);

        List<Integer> visibleIds = menuSortUtils.getVisibleIds();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // All buttons are detached and reattached in the sorted order; IDs without a mapped
        // button, or whose button field is null, are skipped.
        buttonLayer.removeAllViews();
        for (int menuId : visibleIds) {
            Button item = null;
            switch (menuId) {
                case MENU_ID_PTZ:
                    item = ptzButton;
                    break;
                case MENU_ID_SPEAKER:
                    item = speakerButton;
                    break;
                case MENU_ID_TALK:
                    item = talkButton;
                    break;
                case MENU_ID_OSD:
                    item = osdButton;
                    break;
                case MENU_ID_CAPTURE:
                    item = captureButton;
                    break;
                case MENU_ID_RECORD:
                    item = recordButton;
                    break;
                case MENU_ID_IFRAME:
                    item = iFrameButton;
                    break;
                case MENU_ID_PANIC:
                    item = panicButton;
                    break;
                case MENU_ID_POS:
                    item = posButton;
                    break;
                case MENU_ID_ALERT:
                    item = alarmButton;
                    break;
                case MENU_ID_VIEW_TYPE:
                    item = viewTypeButton;
                    break;
                case MENU_ID_AUDIO_BACK_CH:
                    item = abcButton;
                    break;
                case MENU_ID_PTZ_MENU:
                    item = ptzMenuButton;
                    break;
                case MENU_ID_PTZ_RETURN:
                    item = ptzReturnButton;
                    break;
                case MENU_ID_PTZ_ZOOM:
                    item = ptzZoomButton;
                    break;
                case MENU_ID_PTZ_FOCUS:
                    item = ptzFocusButton;
                    break;
                case MENU_ID_PTZ_IRIS:
                    item = ptzIrisButton;
                    break;
                case MENU_ID_PTZ_SPEED:
                    item = ptzSpeedButton;
                    break;
                case MENU_ID_PTZ_PRESET:
                    item = ptzPresetButton;
                    break;
                case MENU_ID_PTZ_ONE_PUSH:
                    item = ptzOnePushButton;
                    break;
            }
            if (item != null) {
                buttonLayer.addView(item, params);
            }
        }
    }

    private boolean isAbcEnabled(boolean deviceConnected) {
        DeviceInfo device = GlobalVariables.currentDevice();
        if (device == null) {
            return false;
        }
        // Back channel selection needs a connection, no active talk, support on the device and at
        // least one available channel.
        return deviceConnected && !isTalkMode && device.supportAudioBackChannel > 0 && device.availableAudioBackChannel != 0;
    }

    private void updateButtonState(boolean deviceConnected) {
        DeviceInfo device = GlobalVariables.currentDevice();

        // Refreshes every toolbar button: enabled follows deviceConnected and selected follows the
        // current device and view state.
        ptzButton.setSelected(renderView.isPTZmode());
        ptzButton.setEnabled(deviceConnected);

        captureButton.setEnabled(deviceConnected);

        recordButton.setSelected(recordPath != null);
        recordButton.setEnabled(deviceConnected);

        alarmButton.setSelected(device != null && device.alarmFlag != 0);
        alarmButton.setEnabled(deviceConnected);

        viewTypeButton.setSelected(renderView.scaleType() == 3);
        viewTypeButton.setEnabled(deviceConnected);

        // Talk stays disabled for a while after it was turned off.
        boolean dropTalk = System.currentTimeMillis() - lastTalkDisabled + 100 > 3000L;
        // Example: 2900 ms after talk was turned off, 2900 + 100 = 3000 is not above 3000, so talk
        // stays disabled; at 2901 ms it is enabled again.
        talkButton.setSelected(isTalkMode);
        talkButton.setEnabled(deviceConnected && dropTalk);

        if (abcButton != null) {
            abcButton.setSelected(device != null && device.isAudioBackChannelActivated());
            abcButton.setEnabled(isAbcEnabled(deviceConnected));
        }

        speakerButton.setSelected(device != null && device.audioChannel > -1);
        speakerButton.setEnabled(deviceConnected);

        if (panicButton != null) {
            panicButton.setSelected(device != null && device.isPanicRecord);
            panicButton.setEnabled(deviceConnected);
        }

        iFrameButton.setSelected(device != null && device.isIFrameMode);
        iFrameButton.setEnabled(deviceConnected);

        posButton.setSelected(renderView.isEnablePOS);
        posButton.setEnabled(deviceConnected);

        osdButton.setSelected(renderView.isDrawOSD);
        osdButton.setEnabled(deviceConnected);

        calendarButton.setEnabled(deviceConnected);
        updateOverlayButtons();
    }

    private void updateOverlayButtons() {
        // Copies toolbar highlights into the overlay popup so both show the same states.
        overlayButton.selectUpperButton(MENU_ID_SPEAKER, speakerButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_OSD, osdButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_CAPTURE, captureButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_IFRAME, iFrameButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_VIEW_TYPE, viewTypeButton.isSelected());
        overlayButton.selectUpperButton(MENU_ID_POS, posButton.isSelected());
    }

    private void updatePlayControlButton() {
        // Exactly one button is highlighted for each rate the buttons can set: -32 to -2 fast
        // rewind, -1 rewind, 0 pause, 1 play, 2 to 32 fast forward.
        playFR.setSelected(playrate < -1);
        playREW.setSelected(playrate == -1);
        playPAUSE.setSelected(playrate == 0);
        playPLAY.setSelected(playrate == 1);
        playFF.setSelected(playrate > 1);
    }

    private void resetButtons() {
        // Used after an error disconnect: leaves PTZ and talk and disables the toolbar.
        setPtzControl(false);
        setTalkMode(false);
        updateButtonState(false);
    }

    private void setMenuOptions(int position) {
        // Rebuilds the toolbar for the new state and closes the overlay popup.
        menuState = position;
        updateControlButtons();
        overlayButton.hide();
    }

    private void relocateOverlayMenu() {
        // Places the menu at once, without animation, after a size change, cancelling any running
        // slide.
        upperLayer.animate().cancel();
        controlLayer.animate().cancel();
        if (isOverlayVisible) {
            float padding = 0;
            // In live the timeline is hidden, so the control bar is pushed down by the timeline's
            // height.
            if (timestamp == null) {
                padding = timelineLayer.getHeight();
            }
            upperLayer.setTranslationY(0);
            controlLayer.setTranslationY(padding);
        } else {
            // Hidden: the top bar sits just above the screen and the bottom bar shows only its
            // handle.
            upperLayer.setTranslationY(-upperLayer.getHeight());
            controlLayer.setTranslationY(controlLayer.getHeight() - handleLayer.getHeight());
        }
    }

	//녹화 파일 선택 팝업
	private void showRecordSelectPopup(int length) {
		// Offers recordings one-based ("1", "2", …) while playRecordIndex is zero-based; both
		// choosing and cancelling reload the date through changePlaybackDate, and cancelling uses
		// the first recording.
		Context context = getContext();
		FragmentActivity activity = getActivity();
		if (context == null || activity == null) {
			return;
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_simple_text);
		for(int i = 0; i < length; i++) {
			adapter.add(Localization.string("l10n_record_index") + " " + (i + 1));
		}

		ListView listView = new ListView(activity);
		listView.setAdapter(adapter);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setSelector(R.color.list_selector);
		listView.setOnItemClickListener((parent, view, position, id) -> {
			playRecordIndex = position;
			changePlaybackDate();
			recordSelectDialog.dismiss();
			recordSelectDialog = null;
		});

		recordSelectDialog = new AlertDialog.Builder(activity)
				.setView(listView)
				.setOnCancelListener(dialog -> {
					// The reload uses playRecordIndex through onSearchDiEnd.
					playRecordIndex = 0; //기본값은 첫번째 레코드
					changePlaybackDate();
					recordSelectDialog.dismiss();
					recordSelectDialog = null;
				})
				.setCancelable(true)
				.show();
	}

	private void setOverlayMenuVisibility(boolean isShown) {
		// A pending EVENT_AUTO_FULL_HIDE would hide the menu again right after this call, so it is dropped before
		// the new state is applied.
		mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE); //메뉴 즉시 숨김 요청 취소

		// A pinned menu is faded back in place; an unpinned menu slides in through
		// showOverlayMenu.
		if(isShown) {
			if(pinCheckbox.isChecked()) {
				controlLayer.animate()
						.alpha(1.0f)
						.setDuration(150)
						.start();
			} else {
				showOverlayMenu(true);
			}
		} else {
			// Fading out applies only in landscape; in portrait the bar stays visible.
			if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				return; //가로 모드에서만 숨긴다.
			}
			controlLayer.animate()
					.alpha(0.0f)
					.setDuration(150)
					.start();
		}
	}

	private void showOverlayMenu(boolean isShown)
    {
		//남아있는 작업을 다 없앤다.
		mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
		mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);

		//설정값 초기화
		isOverlayVisible = isShown;
		// The open state is saved so the next screen starts with the same menu state.
		toggleButton.setSelected(isShown);

    	//오버레이 메뉴의 표시 여부를 설정에 기록한다.
		Context context = getContext();
		if(context != null) {
			Preference.getPreference(context).edit().putBoolean("playControlOpen", isShown).apply();
		}

		//메뉴가 다 표시되면 레이아웃을 다시 계산하고, 다 가려지면 자동 숨김을 예약한다.
		Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				//do nothing
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// After a show animation the layers are laid out again; after a hide,
				// EVENT_AUTO_FULL_HIDE fades the bar 3 s later.
				if(isOverlayVisible) {
					//메뉴 다 출력시 레이아웃을 다시 계산한다.
					upperLayer.requestLayout();
					controlLayer.requestLayout();
				} else {
					//자동으로 메뉴 가리는거 기다림
					mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_FULL_HIDE, AUTO_FULL_HIDE_INTERVAL);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				//do nothing
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				//do nothing
			}
		};

		//버튼을 표시하거나 가린다.
		if(isShown) {
			//상단 부위 효과 적용
			upperLayer.animate()
					.translationY(0)
					.setDuration(150)
					.setInterpolator(new DecelerateInterpolator())
					.start();

			//하단 부위 효과 적용
			float translation = timestamp == null ? timelineLayer.getHeight() : 0;
			controlLayer.animate()
					.alpha(1.0f)
					.translationY(translation)
					.setDuration(150)
					.setInterpolator(new DecelerateInterpolator())
					.setListener(animationListener)
					.start();

			if(DebugUtils.isDebugMode) {
				Log.i("3R_Player", "timeline resume by overlay menu");
			}

			//타임라인을 다시 그리고 자동 숨김 타이머를 재설정한다.
			timelineView.invalidate();
			// A shown menu restarts the auto-hide timer.
			resetAutoHideEvent();
		} else {
			//상단 부위 숨김 효과 적용
			upperLayer.animate()
					.translationY(-upperLayer.getHeight())
					.setDuration(150)
					.setInterpolator(new AccelerateInterpolator())
					.start();

			//하단 부위 숨김 효과 적용
			controlLayer.animate()
					.translationY(controlLayer.getHeight() - handleLayer.getHeight()) //핸들바 높이 만큼은 제외함
					.setDuration(150)
					.setInterpolator(new AccelerateInterpolator())
					.setListener(animationListener)
					.start();
		}
    }

    private void showTimestampText(int hour, int minute, int second) {
        String message;

        // 12-hour example: hour 13 is shown as PM 1, hour 0 as AM 12 and hour 12 as PM 12.
        if(renderView.is24hTimestamp) {
			String timeFormat = "%02d:%02d:%02d";
            message = String.format(Locale.getDefault(), timeFormat, hour, minute, second);
        } else {
			String timeFormat = "%s %02d:%02d:%02d";
			boolean isAfternoon = hour > 11;
			if(isAfternoon) { hour -= 12; }
			if(hour == 0) { hour = 12; }

			message = String.format(Locale.getDefault(), timeFormat, isAfternoon ? "PM" : "AM", hour, minute, second);
        }

        showToastText(message);
    }

    private void showToastText(String text) {
		// A null text means fade out. Any other value shows the text at once, and EVENT_TOAST_HIDE later
		// sends the matching hide request.
		if(text == null) { //글자를 서서히 숨긴다.
			// Fades out over 200 ms and then makes the text invisible.
			toastText.animate()
					.alpha(0.0f)
					.setDuration(200)
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							//do nothing
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							toastText.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {
							//do nothing
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
							//do nothing
						}
					})
					.start();
		} else {
			// A running fade is cancelled so the new text appears at full opacity.
			toastText.animate().cancel();
			toastText.setAlpha(1.0f);
			toastText.setText(text);
			toastText.setVisibility(View.VISIBLE);

			//잠시 뒤에 글자가 사라지도록 처리한다.
			mainHandler.removeMessages(EVENT_TOAST_HIDE);
			// Any earlier hide request is replaced, so the text stays 1000 ms after the last
			// message.
			mainHandler.sendEmptyMessageDelayed(EVENT_TOAST_HIDE, TOAST_HIDE_INTERVAL);
		}
	}

    private void resetAutoHideEvent() {
    	mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
		mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);

    	//딜레이를 설정한다.
    	if(!pinCheckbox.isChecked()) { //메뉴 고정 버튼 비활성 상태인 경우
			// Unpinned: slide to the handle after 2 s. Pinned and already hidden: fade after 3 s.
			// Pinned and shown: no timer.
			mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_PARTIAL_HIDE, AUTO_PARTIAL_HIDE_INTERVAL);
		} else if(!isOverlayVisible) { //메뉴 고정된 상태에서 메뉴가 가려져 있는 경우
			mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_FULL_HIDE, AUTO_FULL_HIDE_INTERVAL);
		}
    }

    private boolean isToday() {
    	// Live always counts as today.
    	if(timestamp == null) {
    		return true;
		} else {
    		int[] currentTimestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
			return (currentTimestamp[0] == timestamp[0] &&
					currentTimestamp[1] == timestamp[1] &&
					currentTimestamp[2] == timestamp[2]);
		}
	}

	/**
	 * 고화질 채널을 설정한다. (분할 화면은 channel에 음수 입력)
	 * @param channel 설정할 화질 채널
	 * @param keepMatrix 기존 분할 화면 매트릭스를 유지할지 여부
	 */
	private void setHighResViewer(int channel, boolean keepMatrix) {
    	//녹화가 진행 중이면, 녹화 상태를 정지 상태로 돌린다.
    	if(recordPath != null) {
			stopRecording();
		}

        //타임라인 시간을 저장한다.
        if(timestamp != null) {
			timelineView.getPlayTimestamp(timestamp);
		}

    	// A negative channel returns to the split view; otherwise the selected channel is shown
    	// alone at high resolution.
    	DeviceInfo device = GlobalVariables.currentDevice();
		if(device == null) {
			return; //화질을 설정할 장치가 없음
		}

		RenderModule renderModule = renderView.getRenderModule();
		if(channel < 0) { //분할화면은 채널을 따로 설정하지 않음
			int matrixSize;

			if(!keepMatrix || renderModule == null) {
				// Without keepMatrix, or without a current module, the grid size is computed from
				// the channel count.
				matrixSize = RenderModule.getFitMatrix(device.channelCount());
			} else { //기존 매트릭스 유지
				matrixSize = renderModule.getColumnCount();
			}

			//분할화면을 실행한다.
			if(isClassicMode) {
				setClassicViewer(matrixSize);
			} else {
				setScrollViewer(matrixSize);
			}
		} else {
			//고해상도 모드로 변경하고, 고해상도 채널을 재설정한다.
			if(!(renderModule instanceof RenderModuleHighRes)) {
				// Settings from the old module are copied into the new high-resolution module.
				RenderModule highResModule = new RenderModuleHighRes();

				if(renderModule != null) {
					highResModule.settingFromModule(renderModule);
				}

				renderView.setRenderModule(highResModule);
				highResModule.prepareRender(true, true);
			}

			//설정을 반영하고 렌더뷰를 갱신한다.
			renderView.setHighResChannel(channel);
			renderView.requestRender();

			//스피커가 다른 채널에 켜져 있으면 선택한 채널로 옮긴다.
			int audioChannel = device.audioChannel;
			// A speaker that is on for another channel follows the newly selected channel.
			if(audioChannel > -1 && audioChannel != channel) {
				setSpeaker(channel);
			}
		}
	}

	private void setClassicViewer(int matrixSize) {
    	//매트릭스가 너무 작은 경우 고해상도 모드로 전환
		RenderModule renderModule = renderView.getRenderModule();
		// isClassicMode is set even when the matrix is too small and high resolution is used, so a
		// later split view returns to the classic grid.
		isClassicMode = true;

		// A matrix under 2 columns is shown as a single channel at high resolution.
		if(matrixSize < 2) {
			setHighResViewer(renderView.selectedChannel(), true);
		} else {
			//클래식 모드로 변경하고, 매트릭스를 바꾼다.
			if(renderModule instanceof RenderModuleClassic) { //기존 모듈을 재사용한다.
				// An existing classic module is reused and only its column count changes.
				renderModule.setColumnCount(matrixSize);
				renderModule.prepareRender(true, false);
			} else {
				RenderModule classicModule = new RenderModuleClassic();

				if(renderModule != null) {
					classicModule.settingFromModule(renderModule);
				}

				classicModule.setColumnCount(matrixSize);
				renderView.setRenderModule(classicModule);
			}

			renderView.setHighResChannel(-1);
			renderView.requestRender();
		}
	}

	private void setScrollViewer(int matrixSize) {
		RenderModule renderModule = renderView.getRenderModule();
		// Marks scroll mode so a return from high resolution uses the scroll layout.
		isClassicMode = false;

		//매트릭스 스크롤뷰로 전환
		if(renderModule instanceof RenderModuleScroll) { //기존 모듈을 재사용한다.
			renderModule.setColumnCount(matrixSize);
			renderModule.prepareRender(true, false);
		} else {
			RenderModule scrollModule = new RenderModuleScroll();

			if(renderModule != null) {
				scrollModule.settingFromModule(renderModule);
			}

			// A column count of 0 or less keeps whatever count the new module has after copying
			// settings.
			if(matrixSize > 0) {
				scrollModule.setColumnCount(matrixSize);
			}

			renderView.setRenderModule(scrollModule);
		}

		renderView.setHighResChannel(-1);
		renderView.requestRender();
	}

    private void toggleViewType() {
		if(renderView.scaleType() == 3) { //스케일 타입 3이면 기본 타입(0)으로 되돌린다.
			// Switches between scale types 3 and 0; the choice is not saved.
			renderView.setScaleType(0);
			overlayButton.selectUpperButton(MENU_ID_VIEW_TYPE, false);
			viewTypeButton.setSelected(false);
		} else {
			renderView.setScaleType(3);
			overlayButton.selectUpperButton(MENU_ID_VIEW_TYPE, true);
			viewTypeButton.setSelected(true);
		}
	}

	//장치별 PTZ 속도 저장함수
	private void savePtzSpeed() {
		// Speed is stored per channel as a byte; channels outside device.ptzSpeed are not stored.
		DeviceInfo device = GlobalVariables.currentDevice();

		if(device == null) {
			return;
		}

		int currentChannel = renderView.selectedChannel();
		if(currentChannel >= 0 && currentChannel < device.ptzSpeed.length) {
			device.ptzSpeed[currentChannel] = (byte) ptzSpeed;
			Database.updateChannelInfo(device);
		}
	}

	//장치별 PTZ 속도 불러옴함수
	private void loadPtzSpeed(int currentChannel) {
    	// Loads the selected channel's stored speed; an open speed panel is rebuilt so the bar
    	// shows it.
    	DeviceInfo device = GlobalVariables.currentDevice();

		if(device == null) {
			return;
		}

		if(currentChannel >= 0 && currentChannel < device.ptzSpeed.length) {
			ptzSpeed = device.ptzSpeed[currentChannel];

			if (ptzMenuState == MENU_ID_PTZ_SPEED) { //속도 메뉴가 열려 있으면 갱신
				ptzFuncLayer.removeAllViews();
				setPtzUiTypeSpeed();
			}
		}
	}

    private void showConnectionInfoPopup(DeviceInfo device) {
		// Chooses the failure message: P2P connections only log, reason code 15 gets advice based
		// on whether the address is local, codes 24 to 26 get the login message, and others use
		// the device's reason text or a generic one.
		int runAsCode = device.draReasonCode;

		if (device.isP2PConnectionType()) {
			Log.v("3R_Player", "Relay connection failed");
		} else if (runAsCode == 15) {
			// For a local address the advice depends on whether the local network can be reached.
			if (ShareDataUtils.isLocalIp(device.connectAddress())) {
				if (NetworkState.isLocalAccessible()) { //로컬 네트워크에 접근할 수 있는데 장치를 찾지 못함
					warnDialog = showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_warning_local_not_found"));
				} else { //로컬 네트워크에 접근할 수 없는 상태임
					warnDialog = showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_warning_local_with_lte"));
				}
			} else {
				warnDialog = new AlertDialog.Builder(getActivity())
						.setTitle(Localization.string("l10n_info"))
						.setMessage(Localization.string("l10n_warning_public_failed"))
						.setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
							dialog.dismiss(); warnDialog = null;
						})
						.setNegativeButton(Localization.string("l10n_help"), (dialog, which) -> {
							dialog.dismiss();
							warnDialog = null;
							// The help button opens the manual on its tab index 1.
							Manual.defaultTabIndex = 1;
							setFragment(Manual.class);
						})
						.show();
			}
			return;
		}

		String message = device.draReasonText;

		if(device.draReasonCode == 24 || device.draReasonCode == 25 || device.draReasonCode == 26) {
			message = Localization.string("l10n_failed_to_connect_login");
		} else if(message == null || message.isEmpty()) {
			message = Localization.string("l10n_failed_to_connect_device");
		}

		warnDialog = showSimplePopup(Localization.string("l10n_info"), message);
	}

	private void showRelayTimeoutPopup() {
    	//중계 연결 시간 초과 시 장치 연결을 끊고 경고창을 띄운 뒤 화면을 닫는다.
		DeviceInfo device = GlobalVariables.currentDevice();

		//중계 연결된 장치가 없으면 종료
		if(device == null || !device.isRelayConnected()) {
			// Only a device that is still relay-connected is timed out.
			return;
		}

		//장치와 접속을 끊는다.
		device.timeout = true;
		// The timeout flag makes onDisconnected return early, so no reconnect message or retry
		// follows.
		draUtil.disconnectDevice(device);

		//경고창을 만든다.
		warnDialog = new AlertDialog.Builder(getActivity())
				.setTitle(Localization.string("l10n_warning"))
				.setMessage(Localization.string("l10n_warning_relay_timeout"))
				.setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
					// Any way the dialog closes also closes the screen, through the dismiss
					// listener.
					dialog.dismiss(); warnDialog = null;
				})
				.setOnDismissListener(dialog -> popFragment())
				.setCancelable(false)
				.show();
	}

	private void showRelayConnectionWarning() {
		// Each call restarts the relay timer from now.
		mainHandler.removeMessages(EVENT_RELAY_TIMEOUT);
		mainHandler.sendEmptyMessageDelayed(EVENT_RELAY_TIMEOUT, OEMSetting.RELAY_CONNECTION_TIMEOUT_MS);

		if(!isRelayWarning) {
			return;
		}
		// Cleared before the dialog so later calls only restart the timer.
		isRelayWarning = false;

		//한번만 띄우고, 다음 번부터는 띄우지 않음
		warnDialog = new AlertDialog.Builder(getActivity())
				.setTitle(Localization.string("l10n_info"))
				.setMessage(Localization.string("l10n_warning_relay"))
				.setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> dialog.dismiss())
				.setCancelable(false)
				.show();
	}

	private void captureTaskWorker(Message message) {
		// Runs on the worker handler; it reports each saved file to the main handler and always
		// ends with a count in arg1.
		Context context = getContext();
		if (context == null) {
			return;
		}

		DeviceInfo device = GlobalVariables.currentDevice();
		if (device == null) {
			Log.w("3R_Player", "Failed to capture frame: no device");
			// The main side receives no obj, so captureTaskMain takes the completion branch and
			// hides the progress.
			startMainTask(TASK_CAPTURE); //캡쳐 종료 요청
			return;
		}

		VideoData[] frameArray;
		//input object
		try {
			frameArray = (VideoData[]) message.obj;
		} catch (Exception e) {
			e.printStackTrace();
			frameArray = null;
		}

		//frame 입력 확인
		if(frameArray == null) {
			Log.w("3R_Player", "Failed to capture frame: no frame");
			startMainTask(TASK_CAPTURE); //캡쳐 종료 요청
			return;
		}

		int scanCount = 0;
		int arrayLength = frameArray.length;
		FileHandler fileHandler = GlobalVariables.fileHandler(context);

		//frame 정보 읽기
		for (VideoData frameData : frameArray) {
			// Frames whose size is unknown are skipped but still count toward the total shown in
			// progress.
			if (frameData.videoWidth < 1 || frameData.videoHeight < 1) {
				continue; //해상도를 알 수 없으면 진행하지 않음
			}

			// An ARGB bitmap of the frame's size is filled from the native decoder for that
			// channel.
			Bitmap captureBitmap = Bitmap.createBitmap(frameData.videoWidth, frameData.videoHeight, Bitmap.Config.ARGB_8888);
			if (captureBitmap == null) {
				continue;
			}
			Dra2JniLib.captureFrame(captureBitmap, frameData.channel);

			//파일경로 생성
			int[] timestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
			// Channels are labelled one-based, so channel 0 becomes "ch1".
			String channelTitle = "ch" + (frameData.channel + 1);
			String dateTitle = String.format(Locale.getDefault(), "%04d-%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);
			String timestampText = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d",
					timestamp[0], timestamp[1], timestamp[2], timestamp[3], timestamp[4], timestamp[5]);
			String filePath = "images/" + dateTitle + File.separator;
			// Files are grouped by date under images/, and the name joins the device name, channel
			// and full time, with characters cleaned for file names.
			String fileTitle = IOUtils.getValidFilename("[" + device.name + "] " + channelTitle + "_" + timestampText + ".jpg");
			String filename = filePath + fileTitle;

			//이미지 저장
			if (!fileHandler.saveBitmapToFile(context, captureBitmap, filename)) {
				continue;
			}

			//스캔 진행도 갱신
			scanCount++;

			//화면에 캡쳐 안내 표시
			String formDescription = arrayLength < 2 ? "" : " (" + scanCount + " / " + arrayLength + ")";
			// Progress shows "(n / total)" only when several frames are saved; for example the
			// second of four saved frames shows " (2 / 4)".
			startMainTask(TASK_CAPTURE, filename, formDescription);

			//섬네일 생성
			Bitmap thumbnail = MediaUtils.getScaledImage(captureBitmap, 480, 270, MediaUtils.RESIZE_IMAGE_STRETCH);
			// A 480 × 270 thumbnail is stored for the gallery and its bitmap released at once.
			if (thumbnail != null) {
				Database.addThumbnail(filename, thumbnail);
				thumbnail.recycle();
			}

			//비트맵 작업 데이터 해제
			captureBitmap.recycle();
		}

		//완료 결과 전송함수
		int result = scanCount;
		// The final message carries the number of saved files; captureTaskMain treats more than 0
		// as success.
		startMainTaskWithArgs(TASK_CAPTURE, result, 0, null);
	}

	private void captureTaskMain(Message message) {
		//캡처 완료 동작 처리
		if (isDestroyed) {
			return;
		}

		Object[] data;
		//input object
		try {
			// Two message forms arrive: an array of path and progress suffix, or null for
			// completion with the count in arg1.
			data = (Object[]) message.obj;
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}

		//캡처 파일 안내 받음
		if(data != null) {
			// Each saved file is handed to the media scanner and named in the progress text; the
			// progress layer stays up.
			String path = (String) data[0];
			String filename = Localization.string("l10n_save_capture_file") + data[1];

			//미디어 스캔 요청
			requestMediaScan(path);

			//텍스트 갱신
			captureText.setText(filename);
			return; //진행 상황만 갱신함
		}

		// Completion hides progress and reports success if at least one file was saved.
		captureProgress.setVisibility(View.GONE);
		if(message.arg1 > 0) { //1장 이상 저장 성공함
			centerToast(Localization.string("l10n_image_save_succeed"), Toast.LENGTH_SHORT);
		} else {
			centerToast(Localization.string("l10n_image_save_failed"), Toast.LENGTH_SHORT);
		}
	}

	private void recordingTaskWorker(Message message) {
		Context context = getContext();
		// Nothing is saved if recording was not started from this screen.
		if (context == null || recordPath == null) {
			return;
		}

		DeviceInfo device = (DeviceInfo) message.obj;
		String deviceTitle = device == null ? "" : "[" + device.name + "] ";
		String fileNameResult, resultFolder;

		// Recordings are saved under the same date folder scheme as captures.
		int[] timestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
		resultFolder = "images/" + String.format(Locale.getDefault(), "%04d-%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);

		FileHandler fileHandler = GlobalVariables.fileHandler(context);
		// Every file the device wrote into the temporary folder is a candidate; empty files are
		// skipped.
		File[] fileArray = new File(recordPath).listFiles();
		int result = 0;

		if(fileArray != null) {
			int scanCount = 0;
			int length = fileArray.length;

			for(File tempFile : fileArray) {
				if(!tempFile.exists() || tempFile.length() <= 0) {
					continue; //빈 파일 무시
				}

				//파일 경로 생성
				fileNameResult = IOUtils.getValidFilename(deviceTitle + MediaUtils.getFileName(tempFile.getAbsolutePath()));
				// The device name is prefixed to the recorded file's name.
				fileNameResult = resultFolder + File.separator + fileNameResult;

				//녹화파일을 일반 경로로 옮김
				if(!fileHandler.copyLegacyToSAF(context, tempFile, fileNameResult)) {
					// Files that could not be copied are skipped and not counted.
					continue;
				}

				//진행 카운트 증가
				scanCount++;

				//저장된 녹화본 파일에 대한 안내 표시
				String formDescription = length < 2 ? "" : " (" + scanCount + " / " + length + ")";
				startMainTask(TASK_RECORDING, fileNameResult, formDescription);

				//녹화본 섬네일 생성
				Bitmap thumbnail = MediaUtils.createVideoThumbnail(tempFile);
				// A file without a thumbnail is still counted as saved.
				if(thumbnail == null) {
					Log.w("3R_Player", "Failed to load thumbnail from file: " + resultFolder);
					continue;
				}

				thumbnail = MediaUtils.getScaledImage(thumbnail, 480, 270, MediaUtils.RESIZE_IMAGE_STRETCH);
				if(thumbnail == null) {
					Log.w("3R_Player", "Failed to scale thumbnail");
					continue;
				}
				Database.addThumbnail(fileNameResult, thumbnail);
			}

			//완료 결과 전송함수
			result = scanCount;
		}

		//녹화본 디렉터리 제거
		IOUtils.deleteDirectory(recordPath);

		// The temporary folder is deleted before the result is sent, whether the copies succeeded
		// or not.
		startMainTaskWithArgs(TASK_RECORDING, result, 0, null);
	}

	private void recordingTaskMain(Message message) {
		//녹화 완료 동작 처리
		if (isDestroyed) {
			return;
		}

		Object[] data;
		//input object
		try {
			data = (Object[]) message.obj;
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}

		//현재 녹화 데이터 안내 받음
		if(data != null) {
			String path = (String) data[0];
			String filename = Localization.string("l10n_save_record_file") + data[1];

			//미디어 스캔 요청
			requestMediaScan(path);

			//텍스트 갱신
			recordingText.setText(filename);
			return; //진행 상황만 갱신함
		}

		// Completion clears recording state in the UI and re-enables timeline seeking.
		recordingProgress.setVisibility(View.GONE);
		recordButton.setSelected(false);
		overlayButton.selectUpperButton(MENU_ID_RECORD, false);
		timelineView.isAllowSearch = true;

		if(message.arg1 > 0) { //1개 이상 저장 성공함
			centerToast(Localization.string("l10n_succeed_to_record"), Toast.LENGTH_SHORT);
		} else {
			centerToast(Localization.string("l10n_failed_to_record"), Toast.LENGTH_SHORT);
		}

		//녹화 종료 확인
		recordPath = null;
		// recordPath is cleared first, then a navigation kept by release or an exit requested with
		// the back key is carried out.
		if(nextFragment != null) { //예약된 이동이 있을 경우 진행
			setFragment(nextFragment.getClass());
		} else if(hasExitFlag) { //예약된 이동이 없고, 나가기 옵션을 눌렀다면 그냥 종료
			popFragment();
		}
	}

    private class DraUtilListener implements OnDraListener {
        @Override
        public void onConnecting(final DeviceInfo device) {
            // Connection details are logged only in debug builds.
            if(DebugUtils.isDebugMode) {
                Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device connecting");
                Log.v("3R_Player", " - User addr: " + device.userAddr + " : " + device.userPort);
                Log.v("3R_Player", " - Magic IP : " + device.magicIp);
                Log.v("3R_Player", " - Public IP: " + device.publicIp + " : " + device.publicPort);
                Log.v("3R_Player", " - Local IP : " + device.localIp + " : " + device.localPort);
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            // Most callbacks in this listener start by checking the reporting device's uuid
            // against the current device and ignore other devices.
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Connecting] Device not matched, ignore");
                return;
            }

            // A new connection starts at normal speed and with disabled buttons until onConnected.
            playrate = 1.0f;
            updateDivideButtons();
            updatePlayControlButton();
            // The callback's DeviceInfo instance becomes the current device.
            GlobalVariables.currentDevice(device);
            connectionProgress.setVisibility(View.VISIBLE);
            // Restores the per-device POS setting saved by setVisiblePos.
            renderView.isEnablePOS = device.isShowPos;
            updateButtonState(false);
            hideConnectMessages();
            upperText.setText(device.name);
            titleText.setText(device.name);
        }

        @Override
        public void onConnected(final DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device connected");
            // Late callbacks after release are ignored.
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Connected] Device not matched, ignore");
                return;
            }

            connectionProgress.setVisibility(View.GONE);
            // A successful connection refills the retry budget that the failure and disconnect
            // paths test before posting EVENT_AUTO_RECONNECT.
            reconnectCount = AUTO_RECONNECT_COUNT;
            // Successful connection details are stored for this device.
            Database.updateConnectionInfo(device);

            // setup viewer
            if (device.divideType == 0) device.divideType = RenderModule.getFitMatrix(device.channelCount());
            // A divideType of 0 means none was saved, so one is computed from the channel count;
            // the value is then decoded as described for onColumnCountChanged.
            if (device.divideType == 1) {
                setHighResViewer(renderView.selectedChannel(), true);
            } else if (device.divideType > 1) {
                setClassicViewer(device.divideType);
            } else {
                setScrollViewer(-device.divideType);
            }
            updateDivideButtons();

            // A pending calendar request opens the calendar instead of starting a stream.
            if(showCalendarFlag) {
                showCalendarFlag = false;
                startMainTask(EVENT_CALENDAR);
            } else {
                // A non-null timestamp means playback of recorded video, so EVENT_UPDATE_TIMELINE is
                // rescheduled one second out; removing it first keeps only one pending.
                if(timestamp != null) {
                    mainHandler.removeMessages(EVENT_UPDATE_TIMELINE);
                    mainHandler.sendEmptyMessageDelayed(EVENT_UPDATE_TIMELINE, UPDATE_TIMELINE_INTERVAL_SHORT);
                }
                setMenuOptions(menuState);
                updateButtonState(true);
                startPlayByTimestamp();

                // Relay connections show a warning; direct connections drop any pending
                // EVENT_RELAY_TIMEOUT.
                if (device.isRelayConnected()) showRelayConnectionWarning();
                else mainHandler.removeMessages(EVENT_RELAY_TIMEOUT);

                // Debug builds show the connection type in the title.
                if (DebugUtils.isDebugMode) {
                    titleText.setText(device.currentConnectTypeString());
                }
            }
        }

        @Override
        public void onConnectFailed(DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device connect failed");
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Connect failed] Device not matched, ignore");
                return;
            }

            connectionProgress.setVisibility(View.GONE);
            // A failure while in the playback menu makes the next successful connection open the
            // calendar.
            showCalendarFlag = (menuState == 1);

            // While retries remain, EVENT_AUTO_RECONNECT is posted after 500 ms; only once reconnectCount
            // reaches 0 is the failure shown to the user.
            if(reconnectCount > 0) {
                // Retries are spaced AUTO_RECONNECT_INTERVAL (500 ms) apart.
                mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_RECONNECT, AUTO_RECONNECT_INTERVAL);
            } else {
                // The failure dialog is shown only when the phone is online; the disconnect
                // message is shown either way.
                if(NetworkState.isOnline()) {
                    if (warnDialog != null) warnDialog.dismiss();
                    showConnectionInfoPopup(device);
                }
                updateButtonState(false);
                showDisconnectMessage();

                // Temporary login values are dropped so the next attempt asks again.
                device.tempId = null;
                device.tempPw = null;
            }
        }

        @Override
        public void onDisconnecting(DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device disconnecting");

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Disconnecting] Device not matched, ignore");
                return;
            }

            // Clears the divide strip; a recording is stopped before the stream ends.
            updateDivideButtons();
            if(recordPath != null) stopRecording();

            // Channel count 0 empties the viewer and timeline.
            renderView.setChannelCount(0);
            timelineView.setChannelCount(0);
            timelineView.clear();
            timelineView.invalidate();

            if(renderView.isPTZmode()) setPtzControl(false);
            if(isTalkMode) {
                setTalkMode(false);
            }

            alarmButton.setSelected(false);
            overlayButton.selectUpperButton(MENU_ID_ALERT, false);
            updateButtonState(false);
        }

        @Override
        public void onDisconnected(DeviceInfo device) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device disconnected");
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Disconnected] Device not matched, ignore");
                return;
            }

            // A relay timeout already handled the disconnect and closes the screen.
            if(device.timeout) return;

            // Partial disconnects, where live or playback remains, are handled like a new
            // connection.
            if(!device.liveConnected && !device.playConnected) {
                if(!checkNetworkForConnection()) {
                    connectionProgress.setVisibility(View.GONE);
                } else {
                    // A reserved disconnection, such as the one after leaving the screen, shows no
                    // message and does not retry.
                    if(!device.isDisconnectionReserved()) {
                        showDisconnectMessage();
                        connectionProgress.setVisibility(View.GONE);
                        // Retries run only while the budget from the last success remains.
                        if (reconnectCount > 0) {
                            mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_RECONNECT, AUTO_RECONNECT_INTERVAL);
                        }
                    }
                }
            } else {
                // One connection is still up, so the screen reconfigures itself for it.
                Log.w("3R_Player", "[CONN - VIEW] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
            }
        }

        @Override
        public void onDisconnectByError(DeviceInfo device, int code) {
            if(DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device disconnected by error: " + code);
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Disconnect by error] Device not matched, ignore");
                return;
            }

            // A full error disconnect also resets channel info and the toolbar state, then may
            // retry.
            if(!device.liveConnected && !device.playConnected) {
                renderView.resetChannelInfo();
                resetButtons();
                connectionProgress.setVisibility(View.GONE);
                showDisconnectMessage();

                if(reconnectCount > 0) {
                    mainHandler.sendEmptyMessageDelayed(EVENT_AUTO_RECONNECT, AUTO_RECONNECT_INTERVAL);
                }
            } else {
                Log.w("3R_Player", "[CONN - VIEW] Partial connection: " + (device.liveConnected ? "live" : "play") + " only");
                onConnected(device);
            }
        }

        @Override
        public void onConnectInfoRequested(DeviceInfo device) {
            if (DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " device has no connection info, requested");
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Request connect info] Device not matched, ignore");
                return;
            }

            // The device needs credentials, so the login dialog is shown instead of retrying.
            connectionProgress.setVisibility(View.GONE);
            updateButtonState(false);
            showLoginMenu(device);
        }

        @Override
        public void onAlarmStateChanged(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Alarm] Device not matched, ignore");
                return;
            }

            // Refreshes the alarm highlights without opening the selector.
            updateAlarmButtons(false);
            updateButtonState(true);
        }

        @Override
        public void onPanicStateChanged(DeviceInfo device, boolean isRecording) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if (currentDevice == null || currentDevice.uuid == null || !currentDevice.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Panic] Device not matched, ignore");
                return;
            }

            // Stores the state the device reports, overriding the request made by setPanic.
            device.isPanicRecord = isRecording;
            updateButtonState(true);
        }

        @Override
        public void onEndOfStream(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[End of stream] Device not matched, ignore");
                return;
            }

            // The end of recorded video pauses playback and ends any recording.
            playrate = 0.0f;   // stop
            updatePlayControlButton();
            centerToast(Localization.string("l10n_finish_to_play"), Toast.LENGTH_SHORT);
            if(recordPath != null) stopRecording();
        }

        @Override
        public void onPosTextReceived(DeviceInfo device, boolean isLive, int channel, String text) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[POS] Device not matched, ignore");
                return;
            }

            // XML payloads are not shown as POS text.
            if(text.startsWith("<?xml")) return;

            // POS text is shown only when its source matches the current mode: live text during
            // live, playback text during playback.
            if(isLive && timestamp == null) {
                renderView.setChannelPOS(channel, text);
            } else if(!isLive && timestamp != null) {
                renderView.setChannelPOS(channel, text);
            }
        }

        @Override
        public void onRecordStateChanged(DeviceInfo device, boolean onRecord) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Record] Device not matched, but...");
            }

            // Recording has ended on the device, so the save starts unless one is already queued;
            // the device is passed so the worker can prefix its name.
            if(!workerHandler.hasMessages(TASK_RECORDING) && !onRecord) {
                startWorkerTask(TASK_RECORDING, device);
            }
        }

        @Override
        public void onSearchReiEnd(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Search REI] Device not matched, ignore");
                return;
            }

            // Search results are ready; the calendar is refreshed if open, and otherwise playback
            // starts unless the recording choice dialog is still open.
            connectionProgress.setVisibility(View.GONE);
            updateButtonState(true);

            if(calendar != null) {
                calendar.update();

            } else if(recordSelectDialog == null) {
                startPlayByTimestamp();
            }

            // One record set per channel; the loop index is the timeline row.
            RecordData[] recordData = draUtil.readSearchData(cur);
            if (recordData == null) return;
            for (int cc = 0; cc < recordData.length; cc++) {
                RecordData rd = recordData[cc];
                timelineView.setRecordData(cc, rd.getRecords());
                timelineView.setEventData(cc, rd.getEvents());
                timelineView.invalidate();
            }

            // Today's recordings keep growing, so the search is repeated every 10 s.
            if(isToday()) {
                mainHandler.removeMessages(EVENT_UPDATE_TIMELINE);
                mainHandler.sendEmptyMessageDelayed(EVENT_UPDATE_TIMELINE, UPDATE_TIMELINE_INTERVAL);
            }
        }

        @Override
        public void onSearchDiEnd(DeviceInfo device) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Search DI] Device not matched, ignore");
                return;
            }

            int[] time = timestamp;
            if(time == null) time = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
            // Loads the chosen date, or today during live, with the chosen recording index.
            draUtil.loadSearchDate(cur, time[0], time[1], time[2], playRecordIndex);
        }

        @Override
        public void onVideoLoss(DeviceInfo device, int lossChannel) {
            if(isDestroyed) {
                return;
            }

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Video loss] Device not matched, ignore");
                return;
            }

            //clear screen
            for (int cc = 0; cc < renderView.getChannelCount(); cc++) {
                // lossChannel is a bit mask: 0b0101 clears the tiles of channels 0 and 2.
                if((lossChannel & (1 << cc)) != 0) {
                    renderView.resetChannelInfo(cc);
                }
            }
        }

        @Override
        public void onPushSupport(DeviceInfo device, boolean isSupport) {
            if (DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " supports push notification: " + isSupport);

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Push support] Device not matched, ignore");
                return;
            }

            // Stores push support, picks the P2P server from it and registers the app's token if
            // supported.
            device.isPushSupport = isSupport;
            device.tokenSetTime = 1;
            device.useOldP2pServer = !isSupport;
            device.useNewP2pServer = isSupport;

            Database.updateDevice(device, false);
            if (isSupport) {
                draUtil.registerPushToken(device, GlobalVariables.fcmToken(), GlobalVariables.oldToken());
            }
        }

        @Override
        public void onPushTokenSet(DeviceInfo device, String deviceId, boolean result) {
            if (DebugUtils.isDebugMode) Log.i("3R_Player", "[CONN - VIEW] " + device.name + " token set: " + deviceId + " (" + result + ")");

            DeviceInfo cur = GlobalVariables.currentDevice();
            if (cur == null || cur.uuid == null || !cur.uuid.equals(device.uuid)) {
                if (DebugUtils.isDebugMode) Log.v("3R_Player", "[Push token] Device not matched, ignore");
                return;
            }

            boolean changed = false;
            // An empty device ID from the device is stored as the text "null".
            if(deviceId == null || deviceId.isEmpty()) {
                device.deviceId = "null";
            } else {
                // A different non-empty ID than the one stored is treated as a device change and
                // reported.
                if(device.deviceId != null && !device.deviceId.isEmpty() && !device.deviceId.equals(deviceId)) {
                    if(DebugUtils.isDebugMode) Log.i("3R_Player", "Device may changed");
                    changed = true;
                }

                device.deviceId = deviceId;
                device.tokenSetTime = System.currentTimeMillis();
            }
            Database.updateDevice(device, false);

            // Popups about the token are shown only while the live connection is up.
            if (!device.liveConnected) {
                Log.v("3R_Player", "No live connection, ignore register device");
            } else if(!result) {
                showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_register_token_failed"));
            } else if(changed) {
                showSimplePopup(Localization.string("l10n_info"), Localization.string("l10n_detect_device_changed", device.name));
            }

        }

        @Override
        public void onPushSendModeChanged(DeviceInfo device, boolean isSuccess) {}

        @Override
        public void onPushSendModeReceived(DeviceInfo device, PushSettingInfo info) {}

        @Override
        public void onFirmwareVersionUpdated(DeviceInfo device) {
            Database.updateDevice(device, false);
        }

        @Override
        public void onAudioBackChannelUpdated(DeviceInfo device) {
            // Refreshes the back channel selector if open and the toolbar state; this callback
            // does not check the current device.
            updateAudioBackChannelButtons(isABCSelector && device.availableAudioBackChannel != 0);
            updateButtonState(true);
        }
    }

    /**
     * Listener for process audio-video data after receiving packet.
     */
    private class DraListener implements Dra2JniLib.DraStreamListener {
        /**
         * Live Audio-Video rendering callback method.
         * @param lIdx Index used to look up the target live device.
         * @param year YYYY
         * @param month 01~12
         * @param day 01~31
         * @param hour 00~23
         * @param minute 00~59
         * @param second 00~59
         * @param millisec Not used here.
         * @param channel Channel of the frame.
         * @param width Pixel width of given frame.
         * @param height Pixel height of given frame.
         * @param update Not used here.
         */
        @Override
        public void onLiveAv(long lIdx, int year, int month, int day, int hour, int minute, int second, int millisec, int channel, int width, int height, boolean update) {

            // A frame for a device that is no longer current asks the main handler to disconnect
            // it, once, because a reserved disconnection is not requested again.
            DeviceInfo device = GlobalVariables.findLiveDevice(lIdx);
            if (device == null) {
                return;
            }

            // Compare selected device and old instance. If does not matched, disconnect current connection.
            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if ((currentDevice == null) || (currentDevice.uuid == null) || (!currentDevice.uuid.equals(device.uuid))) {

                // Request the disconnection only if none is reserved yet.
                if (!device.isDisconnectionLiveReserved()) {
                    if (DebugUtils.isDebugMode) {
                        Log.i("3R_Player", "[Live AV] Device not matched, disconnect");
                    }
                    startMainTask(EVENT_DISCONNECT, device);
                }

                return;
            }

            // Store a thumbnail of the current device.
            if ((device.thumbnail == null) || (!device.isThumbnailUpdated)) {
                // One frame is stored as the device's thumbnail until isThumbnailUpdated is
                // cleared elsewhere.
                device.isThumbnailUpdated = true;

                device.thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Dra2JniLib.captureFrame(device.thumbnail, channel);

                if ((device.uuid != null) && (device.thumbnail != null)) {
                    Database.addDvrImage(device.uuid, device.thumbnail);
                }
            }

            // Render only while the live menu is active.
            if (menuState != 0) {
                return;
            }

            // The first live frame clears the pending auto-focus channel.
            autoFocusChannel = -2;
            renderView.setChannelYUV(channel, width, height);
            renderView.setChannelOSD(channel, hour, minute, second);
            renderView.requestRender(channel);
        }

        /**
         * Playback Audio-Video rendering callback method.
         * @param lIdx Index used to look up the target playback device.
         * @param year YYYY
         * @param month 01~12
         * @param day 01~31
         * @param hour 00~23
         * @param minute 00~59
         * @param second 00~59
         * @param millisec Not used here.
         * @param channel Channel of the frame.
         * @param width Pixel width of given frame.
         * @param height Pixel height of given frame.
         * @param fullFrame Whether the frame's timestamp is checked and used to update the timeline.
         */
        @Override
        public void onPlayAv(long lIdx, int year, int month, int day, int hour, int minute, int second, int millisec, int channel, int width, int height, boolean fullFrame) {
            // Playback frames go through the same device check as live frames, then are used only
            // in the playback menu and while not paused.
            DeviceInfo device = GlobalVariables.findPlayDevice(lIdx);
            if (device == null) {
                return;
            }

            // Compare selected device and old instance. If does not matched, disconnect current connection.
            DeviceInfo currentDevice = GlobalVariables.currentDevice();
            if ((currentDevice == null) || (currentDevice.uuid == null) || (!currentDevice.uuid.equals(device.uuid))) {

                // Request the disconnection only if none is reserved yet.
                if (!device.isDisconnectionPlayReserved()) {
                    if (DebugUtils.isDebugMode) {
                        Log.i("3R_Player", "[Play AV] Device not matched, disconnect");
                    }
                    startMainTask(EVENT_DISCONNECT, device);
                }

                return;
            }

            // Keep only for play menu.
            if (menuState != 1) {
                return;
            }

            // Skip rendering when the play rate is zero.
            if (playrate == 0.f) {
                return;
            }

            // Check the frame's date against the selected one and update the timeline.
            if (fullFrame) {
                if (timestamp == null) {
                    if (DebugUtils.isDebugMode) {
                        Log.w("3R_Player", "Invalid action. timestamp is null.");
                    }
                    return;
                }

                // Frames from another date are dropped; for example, a frame dated one day later
                // than timestamp is ignored.
                if ((timestamp[0] != year) || (timestamp[1] != month) || (timestamp[2] != day)) {
                    if (DebugUtils.isDebugMode) {
                        Log.w("3R_Player", String.format(Locale.getDefault(), "Invalid action. timestamp not matched: %04d-%02d-%02d vs %04d-%02d-%02d",
                                timestamp[0], timestamp[1], timestamp[2], year, month, day));
                    }
                    return;
                }

                // The timeline cursor follows the frame's time whenever it differs from the time
                // stored in timestamp, and is redrawn on the main handler.
                if ((timestamp[3] != hour) || (timestamp[4] != minute) || (timestamp[5] != second)) {
                    timelineView.setPlayTime(hour, minute, second);
                    startMainTask(EVENT_DRAW_TIMELINE);
                }
            }

            // Frames are rendered only after the date check passes.
            autoFocusChannel = -2;
            renderView.setChannelYUV(channel, width, height);
            renderView.setChannelOSD(channel, hour, minute, second);
            renderView.requestRender(channel);
        }
    }

    private class OverlayListener implements OverlayButton.OnOverlayListener {
        @Override
        public void onButtonClicked(View view) {
            // Overlay popup taps use the same dispatcher as the toolbar.
            Integer tag = (Integer) view.getTag();
            if (tag != null) {
                controlFunction(tag);
            }
        }

        @Override
        public void onAnimationFinished(boolean visible) {
            // Auto-hide is suspended while the popup is open and restarts when it closes.
            if (visible) {
                mainHandler.removeMessages(EVENT_AUTO_PARTIAL_HIDE);
                mainHandler.removeMessages(EVENT_AUTO_FULL_HIDE);
            }
            else {
                resetAutoHideEvent();
            }
        }
    }
}
