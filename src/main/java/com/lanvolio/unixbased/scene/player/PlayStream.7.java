package com.lanvolio.unixbased.scene.player;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.lanvolio.unixbased.R;
import com.lanvolio.unixbased.data.Database;
import com.lanvolio.unixbased.data.GlobalVariables;
import com.lanvolio.unixbased.data.Localization;
import com.lanvolio.unixbased.data.Preference;
import com.lanvolio.unixbased.dra.Dra2JniLib;
import com.lanvolio.unixbased.dra.DraUtil;
import com.lanvolio.unixbased.libs.ConvertUtils;
import com.lanvolio.unixbased.libs.DebugUtils;
import com.lanvolio.unixbased.libs.IOUtils;
import com.lanvolio.unixbased.libs.MediaUtils;
import com.lanvolio.unixbased.net.NetworkState;
import com.lanvolio.unixbased.scene.setting.Manual;
import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.utils.CommonFragment;
import com.lanvolio.unixbased.utils.FileHandler;
import com.lanvolio.unixbased.utils.ShareDataUtils;
import com.lanvolio.unixbased.view.OverlayButton;
import com.lanvolio.unixbased.view.RenderView;
import com.lanvolio.unixbased.view.TimelineView;
import com.lanvolio.unixbased.view.data.VideoData;
import com.lanvolio.unixbased.view.module.RenderModule;
import com.lanvolio.unixbased.view.module.RenderModuleClassic;
import com.lanvolio.unixbased.view.module.RenderModuleHighRes;
import com.lanvolio.unixbased.view.module.RenderModuleScroll;

import java.io.File;
import java.util.Locale;

/**
 * 실시간 화면 보기
 */
public class PlayStream extends CommonFragment {
    //======================================================================================================================================================
    // instance field
    //======================================================================================================================================================

    //부가 뷰
    private ViewGroup upperLayer; //상단 메뉴그룹
    private ViewGroup controlLayer; //하단 메뉴그룹
    private ViewGroup timelineLayer; //타임라인 그룹
    private TextView recordingText; //녹화 저장시 안내글씨
    private ViewGroup recordingProgress; //녹화 저장시 진행원
    private TextView captureText; //캡처 저장시 안내글씨
    private ViewGroup captureProgress; //캡처 저장시 진행원
    private TextView toastText; //개인 토스트 메시지

	//서브 버튼
    private View handleLayer; //메뉴 여닫기 핸들 레이아웃
    private ImageButton toggleButton; //메뉴 켜기/ 끄기 버튼
    private OverlayButton overlayButton; //오버레이 버튼
    private TimelineView timelineView; //타임라인 뷰

	//하단 버튼
    private CheckBox pinCheckbox; //메뉴 고정 버튼 (Pin)
    private Button viewTypeButton; //보기방법 버튼
    private Button recordButton; //녹화하기 버튼 (Rec)

	//렌더뷰
    private RenderView renderView; //렌더링 뷰

    //내부변수
    private AlertDialog recordSelectDialog = null;
    private AlertDialog warnDialog = null;
    private DraUtil draUtil = null;
    private int ptzMenuState = -1; //PTZ 메뉴 상태
    private int ptzSpeed = 1; //PTZ 속도
    /**
     * Null means live view. Otherwise indices 0..2 hold the playback date, compared field by field
     * against today's date in isToday().
     */
    private int[] timestamp = null; //재생 날짜의 타임스탬프
    private int playRecordIndex = 0; //재생할 녹화파일 인덱스
    private boolean isOverlayVisible = true; //오버레이 메뉴가 표시된 상태
    private boolean isClassicMode = true; //클래식 모드에서 구동 중
    /**
     * Starts true and is cleared the first time the relay warning is shown, so the dialog appears
     * at most once per screen instance, while the 22016 re-check keeps being rescheduled.
     */
    private boolean isRelayWarning = true; //중계서버 접속 경고문을 아직 띄울지 여부
    /**
     * Read only when recording completes: if no move to another screen is queued, the screen
     * closes once the saved files are reported.
     */
    private boolean hasExitFlag = false; //본 화면을 종료시키려는 이용자 의사
    /**
     * Non-null only while a recording is in progress; the worker copies every file in this folder,
     * then deletes the folder, and the main-thread completion step sets it back to null.
     */
    private String recordPath = null; //녹화 저장 폴더 경로

	//녹화 파일 선택 팝업
	private void showRecordSelectPopup(int length) {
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
			// The dialog field is still set when an item is clicked, because show() assigns it
			// before any click can arrive; it is cleared afterwards so a stale dialog is not
			// dismissed twice.
			recordSelectDialog.dismiss();
			recordSelectDialog = null;
		});

		recordSelectDialog = new AlertDialog.Builder(activity)
				.setView(listView)
				.setOnCancelListener(dialog -> {
					// Cancelling the dialog still loads a recording. It falls back to index 0, so
					// a playback date change never leaves the player without a selected record.
					playRecordIndex = 0; //기본값은 첫번째 레코드
					changePlaybackDate();
					recordSelectDialog.dismiss();
					recordSelectDialog = null;
				})
				.setCancelable(true)
				.show();
	}

	private void setOverlayMenuVisibility(boolean isShown) {
		// A pending 58370 would hide the menu again right after this call, so it is dropped before
		// the new state is applied.
		mainHandler.removeMessages(58370); //메뉴 즉시 숨김 요청 취소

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
			// In portrait the control group stays fully opaque, so hide requests are ignored
			// there.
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
		mainHandler.removeMessages(58369);
		mainHandler.removeMessages(58370);

		//설정값 초기화
		isOverlayVisible = isShown;
		toggleButton.setSelected(isShown);

    	//오버레이 메뉴의 표시 여부를 설정에 기록한다.
		Context context = getContext();
		if(context != null) {
			// The visible state is saved on every call, so the same menu state can be restored the
			// next time the player opens.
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
				// isOverlayVisible is read when the animation ends, not when it starts, so a later
				// call that flips the state decides what happens at the end.
				if(isOverlayVisible) {
					//메뉴 다 출력시 레이아웃을 다시 계산한다.
					upperLayer.requestLayout();
					controlLayer.requestLayout();
				} else {
					//자동으로 메뉴 가리는거 기다림
					mainHandler.sendEmptyMessageDelayed(58370, 3000);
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

        if(renderView.is24hTimestamp) {
			String timeFormat = "%02d:%02d:%02d";
            message = String.format(Locale.getDefault(), timeFormat, hour, minute, second);
        } else {
			String timeFormat = "%s %02d:%02d:%02d";
			// This converts to 12-hour time. Hour 0 shows as "AM 12", 12 as "PM 12" and 13 as "PM
			// 01". Hour 12 first becomes 0 and is then mapped back to 12.
			boolean isAfternoon = hour > 11;
			if(isAfternoon) { hour -= 12; }
			if(hour == 0) { hour = 12; }

			message = String.format(Locale.getDefault(), timeFormat, isAfternoon ? "PM" : "AM", hour, minute, second);
        }

        showToastText(message);
    }

    private void showToastText(String text) {
		// A null text means fade out. Any other value shows the text at once, and 58371 later
		// sends the matching hide request.
		if(text == null) { //글자를 서서히 숨긴다.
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
			// Cancelling a running fade-out first keeps its end listener from hiding the new text
			// right after it appears.
			toastText.animate().cancel();
			toastText.setAlpha(1.0f);
			toastText.setText(text);
			toastText.setVisibility(View.VISIBLE);

			//잠시 뒤에 글자가 사라지도록 처리한다.
			mainHandler.removeMessages(58371);
			mainHandler.sendEmptyMessageDelayed(58371, 1000);
		}
	}

    private void resetAutoHideEvent() {
    	mainHandler.removeMessages(58369);
		mainHandler.removeMessages(58370);

    	//딜레이를 설정한다.
    	if(!pinCheckbox.isChecked()) { //메뉴 고정 버튼 비활성 상태인 경우
			mainHandler.sendEmptyMessageDelayed(58369, 2000);
		} else if(!isOverlayVisible) { //메뉴 고정된 상태에서 메뉴가 가려져 있는 경우
			mainHandler.sendEmptyMessageDelayed(58370, 3000);
		}
    }

    private boolean isToday() {
    	// Live view always counts as today.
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
			// Any recording is stopped before the render module changes, because a channel or
			// layout switch would otherwise continue into a different view.
			stopRecording();
		}

        //타임라인 시간을 저장한다.
        if(timestamp != null) {
			// The current timeline position is written back into timestamp so playback can resume
			// from the same point after the module swap.
			timelineView.getPlayTimestamp(timestamp);
		}

    	DeviceInfo device = GlobalVariables.currentDevice();
		if(device == null) {
			return; //화질을 설정할 장치가 없음
		}

		RenderModule renderModule = renderView.getRenderModule();
		// A negative channel means split screen. A non-negative value selects a single
		// high-resolution channel.
		if(channel < 0) { //분할화면은 채널을 따로 설정하지 않음
			int matrixSize;

			if(!keepMatrix || renderModule == null) {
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
				RenderModule highResModule = new RenderModuleHighRes();

				if(renderModule != null) {
					// A new module copies its settings from the previous one so state carries over
					// when the view type changes.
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
			// An audioChannel of -1 means the speaker is off. Otherwise audio follows the newly
			// selected channel.
			if(audioChannel > -1 && audioChannel != channel) {
				setSpeaker(channel);
			}
		}
	}

	private void setClassicViewer(int matrixSize) {
    	//매트릭스가 너무 작은 경우 고해상도 모드로 전환
		RenderModule renderModule = renderView.getRenderModule();
		// The mode is recorded before the size check, so a later split request returns to classic
		// mode even when this call falls through to high resolution.
		isClassicMode = true;

		// A matrix below 2 columns is a single view, which is handled by high-resolution mode on
		// the selected channel. This can call setHighResViewer back with keepMatrix true.
		if(matrixSize < 2) {
			setHighResViewer(renderView.selectedChannel(), true);
		} else {
			//클래식 모드로 변경하고, 매트릭스를 바꾼다.
			if(renderModule instanceof RenderModuleClassic) { //기존 모듈을 재사용한다.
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

			// A non-positive size leaves the column count copied from the previous module, or the
			// module default.
			if(matrixSize > 0) {
				scrollModule.setColumnCount(matrixSize);
			}

			renderView.setRenderModule(scrollModule);
		}

		renderView.setHighResChannel(-1);
		renderView.requestRender();
	}

    private void toggleViewType() {
		// Only types 0 and 3 are switched here. Any other current type moves to 3.
		if(renderView.scaleType() == 3) { //스케일 타입 3이면 기본 타입(0)으로 되돌린다.
			renderView.setScaleType(0);
			overlayButton.selectUpperButton(22, false);
			viewTypeButton.setSelected(false);
		} else {
			renderView.setScaleType(3);
			overlayButton.selectUpperButton(22, true);
			viewTypeButton.setSelected(true);
		}
	}

	//장치별 PTZ 속도 저장함수
	private void savePtzSpeed() {
		DeviceInfo device = GlobalVariables.currentDevice();

		if(device == null) {
			return;
		}

		int currentChannel = renderView.selectedChannel();
		// The index is checked against the per-channel speed array, so a channel outside the
		// stored range is neither saved nor loaded.
		if(currentChannel >= 0 && currentChannel < device.ptzSpeed.length) {
			// The speed is stored as a byte in the per-channel array and then written to the
			// database.
			device.ptzSpeed[currentChannel] = (byte) ptzSpeed;
			Database.updateChannelInfo(device);
		}
	}

	//장치별 PTZ 속도 불러옴함수
	private void loadPtzSpeed(int currentChannel) {
    	DeviceInfo device = GlobalVariables.currentDevice();

		if(device == null) {
			return;
		}

		if(currentChannel >= 0 && currentChannel < device.ptzSpeed.length) {
			ptzSpeed = device.ptzSpeed[currentChannel];

			if (ptzMenuState == 16) { //속도 메뉴가 열려 있으면 갱신
				setPtzUiTypeSpeed();
			}
		}
	}

    private void showConnectionInfoPopup(DeviceInfo device) {
		int runAsCode = device.draReasonCode;

		// A P2P connection failure is only logged and shows no popup.
		if (device.isP2PConnectionType()) {
			Log.v("3R_Player", "Relay connection failed");
		} else if (runAsCode == 15) {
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
							Manual.defaultTabIndex = 1;
							setFragment(Manual.class);
						})
						.show();
			}
			return;
		}

		String message = device.draReasonText;

		// Reasons 24-26 always show the login failure text, even when the device supplies its own
		// reason text.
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
			return;
		}

		//장치와 접속을 끊는다.
		device.timeout = true;
		draUtil.disconnectDevice(device);

		//경고창을 만든다.
		warnDialog = new AlertDialog.Builder(getActivity())
				.setTitle(Localization.string("l10n_warning"))
				.setMessage(Localization.string("l10n_warning_relay_timeout"))
				.setPositiveButton(Localization.string("l10n_okay"), (dialog, which) -> {
					dialog.dismiss(); warnDialog = null;
				})
				.setOnDismissListener(dialog -> popFragment())
				.setCancelable(false)
				.show();
	}

	private void showRelayConnectionWarning() {
		mainHandler.removeMessages(22016);
		// This re-arms a 10-minute (600000 ms) recurring check on every call, including after the
		// one-time warning has already been shown.
		mainHandler.sendEmptyMessageDelayed(22016, 600000L);

		if(!isRelayWarning) {
			return;
		}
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
		Context context = getContext();
		if (context == null) {
			return;
		}

		DeviceInfo device = GlobalVariables.currentDevice();
		if (device == null) {
			Log.w("3R_Player", "Failed to capture frame: no device");
			startMainTask(42816); //캡쳐 종료 요청
			return;
		}

		VideoData[] frameArray;
		//input object
		try {
			// message.obj is expected to be a VideoData array. A wrong type lands in the catch and
			// is handled as "no frame".
			frameArray = (VideoData[]) message.obj;
		} catch (Exception e) {
			e.printStackTrace();
			frameArray = null;
		}

		//frame 입력 확인
		if(frameArray == null) {
			Log.w("3R_Player", "Failed to capture frame: no frame");
			startMainTask(42816); //캡쳐 종료 요청
			return;
		}

		int scanCount = 0;
		int arrayLength = frameArray.length;
		FileHandler fileHandler = GlobalVariables.fileHandler(context);

		//frame 정보 읽기
		for (VideoData frameData : frameArray) {
			// Frames with unknown size are skipped without counting, so the progress "n / length"
			// can end below length.
			if (frameData.videoWidth < 1 || frameData.videoHeight < 1) {
				continue; //해상도를 알 수 없으면 진행하지 않음
			}

			Bitmap captureBitmap = Bitmap.createBitmap(frameData.videoWidth, frameData.videoHeight, Bitmap.Config.ARGB_8888);
			if (captureBitmap == null) {
				continue;
			}
			// A bitmap of the frame's own size is filled by the native capture for that channel.
			Dra2JniLib.captureFrame(captureBitmap, frameData.channel);

			//파일경로 생성
			int[] timestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
			String channelTitle = "ch" + (frameData.channel + 1);
			String dateTitle = String.format(Locale.getDefault(), "%04d-%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);
			String timestampText = String.format(Locale.getDefault(), "%04d%02d%02d%02d%02d%02d",
					timestamp[0], timestamp[1], timestamp[2], timestamp[3], timestamp[4], timestamp[5]);
			String filePath = "images/" + dateTitle + File.separator;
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
			startMainTask(42816, filename, formDescription);

			//섬네일 생성
			Bitmap thumbnail = MediaUtils.getScaledImage(captureBitmap, 480, 270, 17923);
			if (thumbnail != null) {
				Database.addThumbnail(filename, thumbnail);
				thumbnail.recycle();
			}

			//비트맵 작업 데이터 해제
			captureBitmap.recycle();
		}

		//완료 결과 전송함수
		int result = scanCount;
		// The final message has no obj and carries the success count in arg1, which the main
		// handler uses to tell it apart from the per-file progress messages.
		startMainTaskWithArgs(42816, result, 0, null);
	}

	private void captureTaskMain(Message message) {
		//캡처 완료 동작 처리
		if (isDestroyed) {
			return;
		}

		Object[] data;
		//input object
		try {
			// An Object[] obj means progress: [0] is the saved path and [1] is the suffix. A null
			// obj is the final result.
			data = (Object[]) message.obj;
		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}

		//캡처 파일 안내 받음
		if(data != null) {
			String path = (String) data[0];
			String filename = Localization.string("l10n_save_capture_file") + data[1];

			//미디어 스캔 요청
			requestMediaScan(path);

			//텍스트 갱신
			captureText.setText(filename);
			return; //진행 상황만 갱신함
		}

		captureProgress.setVisibility(View.GONE);
		// The capture counts as a success if at least one image was saved.
		if(message.arg1 > 0) { //1장 이상 저장 성공함
			centerToast(Localization.string("l10n_image_save_succeed"), Toast.LENGTH_SHORT);
		} else {
			centerToast(Localization.string("l10n_image_save_failed"), Toast.LENGTH_SHORT);
		}
	}

	private void recordingTaskWorker(Message message) {
		Context context = getContext();
		// The worker exits if recording has already been cleared, so no empty folder is processed.
		if (context == null || recordPath == null) {
			return;
		}

		DeviceInfo device = (DeviceInfo) message.obj;
		String deviceTitle = device == null ? "" : "[" + device.name + "] ";
		String fileNameResult, resultFolder;

		int[] timestamp = ConvertUtils.millisToSplitDateTime(false, System.currentTimeMillis());
		resultFolder = "images/" + String.format(Locale.getDefault(), "%04d-%02d-%02d", timestamp[0], timestamp[1], timestamp[2]);

		FileHandler fileHandler = GlobalVariables.fileHandler(context);
		File[] fileArray = new File(recordPath).listFiles();
		int result = 0;

		if(fileArray != null) {
			int scanCount = 0;
			int length = fileArray.length;

			for(File tempFile : fileArray) {
				// Missing or zero-length files are skipped and not counted.
				if(!tempFile.exists() || tempFile.length() <= 0) {
					continue; //빈 파일 무시
				}

				//파일 경로 생성
				fileNameResult = IOUtils.getValidFilename(deviceTitle + MediaUtils.getFileName(tempFile.getAbsolutePath()));
				fileNameResult = resultFolder + File.separator + fileNameResult;

				//녹화파일을 일반 경로로 옮김
				if(!fileHandler.copyLegacyToSAF(context, tempFile, fileNameResult)) {
					continue;
				}

				//진행 카운트 증가
				scanCount++;

				//저장된 녹화본 파일에 대한 안내 표시
				String formDescription = length < 2 ? "" : " (" + scanCount + " / " + length + ")";
				startMainTask(42817, fileNameResult, formDescription);

				//녹화본 섬네일 생성
				Bitmap thumbnail = MediaUtils.createVideoThumbnail(tempFile);
				if(thumbnail == null) {
					Log.w("3R_Player", "Failed to load thumbnail from file: " + resultFolder);
					// A thumbnail failure skips only the thumbnail. The file was already copied
					// and counted.
					continue;
				}

				thumbnail = MediaUtils.getScaledImage(thumbnail, 480, 270, 17923);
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

		startMainTaskWithArgs(42817, result, 0, null);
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

		recordingProgress.setVisibility(View.GONE);
		recordButton.setSelected(false);
		overlayButton.selectUpperButton(7, false);
		// Timeline search, blocked while saving, is allowed again once saving has finished.
		timelineView.isAllowSearch = true;

		if(message.arg1 > 0) { //1개 이상 저장 성공함
			centerToast(Localization.string("l10n_succeed_to_record"), Toast.LENGTH_SHORT);
		} else {
			centerToast(Localization.string("l10n_failed_to_record"), Toast.LENGTH_SHORT);
		}

		//녹화 종료 확인
		recordPath = null;
		// A navigation queued while saving runs first and takes precedence over the exit request.
		if(nextFragment != null) { //예약된 이동이 있을 경우 진행
			setFragment(nextFragment.getClass());
		} else if(hasExitFlag) { //예약된 이동이 없고, 나가기 옵션을 눌렀다면 그냥 종료
			popFragment();
		}
	}
}
