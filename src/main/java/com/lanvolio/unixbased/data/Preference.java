/*
 * Names the keys of one private SharedPreferences file, "settings", which other code reads and
 * writes through getPreference. Each constant's suffix (INT, STR, BOOL, LONG, INT_ARR) records the
 * type stored under it. The value string is the key actually saved to the file.
 */
package com.lanvolio.unixbased.data;

import android.content.Context;
import android.content.SharedPreferences;

public class Preference {
    public static SharedPreferences getPreference(Context context) {
        // MODE_PRIVATE limits the file to this app, and every caller opens the same named file.
        return context.getSharedPreferences(SHARED_PREFERENCE, Context.MODE_PRIVATE);
    }

    /**
     * The strings themselves are what gets saved, so changing any value here leaves existing
     * stored data under the old name, unread.
     */
    public static final String SHARED_PREFERENCE = "settings";
    // 타입 int
    @Deprecated
    public static final String PRIMARY_DEVICE_INDEX_INT = "primaryDevice";
    // 타입 String
    public static final String PRIMARY_DEVICE_ID_STR = "primaryDeviceID";
    // 타입 Boolean
    public static final String USE_AUTO_DEVICE_BACKUP_BOOL = "useAutoDeviceBackup";
    /**
     * Reading a key with a getter of another type, for example getInt on a LONG key, makes
     * SharedPreferences throw ClassCastException, so match the suffix.
     */
    public static final String NOTICE_MESSAGE_ID_LONG = "noticeMessageId";
    public static final String LATEST_DEVICE_CHANGED_TIME_LONG = "latestDeviceChangedTime";
    public static final String LATEST_DEVICE_BACKUP_TIME_LONG = "latestDeviceBackupTime";
    public static final String LOAD_DEVICE_VERY_FIRST_BOOL = "loadDeviceVeryFirst";
    // 백그라운드에서 펌웨어 업데이트 여부 확인 여부
    public static final String CHECK_FW_UPDATE_BACKGROUND_BOOL = "checkFwUpdateBackground";
    /**
     * Five installer contact fields, each stored as a String.
     */
    public static final String INSTALLER_ADDRESS_STR = "installerAddress";
    public static final String INSTALLER_NAME_STR = "installerName";
    public static final String INSTALLER_PHONE_STR = "installerPhone";
    public static final String INSTALLER_EMAIL_STR = "installerEmail";
    public static final String INSTALLER_WEBSITE_STR = "installerWebSite";

    public static final String DEVICE_LIST_VIEW_TYPE_INT = "devListViewType";
    /**
     * The saved key, "workingDirectory", differs from the constant name, so search by the value
     * when tracing stored data.
     */
    public static final String SAF_WORK_DIR_URI_STR = "workingDirectory";

    // live 뷰어 관련 설정
    public static final String VIEWER_POS_PICKER_INT = "viewerPosPicker";
    /**
     * The viewer POS, background and OSD groups each have picker, color and bright keys, all ints.
     * OEMSetting holds default picker, color and bright values for background and OSD.
     */
    public static final String VIEWER_POS_COLOR_INT = "viewerPosColor";
    public static final String VIEWER_POS_BRIGHT_INT = "viewerPosBright";
    public static final String VIEWER_POS_SIZE_INT = "viewerPosSize";
    public static final String VIEWER_BACKGROUND_PICKER_INT = "viewerBackgroundPicker";
    public static final String VIEWER_BACKGROUND_COLOR_INT = "viewerBackgroundColor";
    public static final String VIEWER_BACKGROUND_BRIGHT_INT = "viewerBackgroundBright";
    public static final String VIEWER_OSD_PICKER_INT = "viewerOsdPicker";
    public static final String VIEWER_OSD_COLOR_INT = "viewerOsdColor";
    public static final String VIEWER_OSD_BRIGHT_INT = "viewerOsdBright";
    public static final String VIEWER_OSD_LETTER_BOX_BOOL = "viewerOsdLetterBox";
    public static final String VIEWER_SCALE_TYPE_INT = "viewerScaleType";

    public static final String FCM_TOKEN_STR = "fcmToken";
    public static final String FCM_NOTICE_ID_LIST_INT_ARR = "fcmIdList";
    public static final String FCM_RINGTONE_URI_STR = "ringtoneUri";
    public static final String FCM_RINGTONE_NAME_STR = "ringtoneName";

    public static final String FCM_USE_RINGTONE_BOOL = "useRingtone";
    public static final String FCM_USE_VIBRATION_BOOL = "useVibration";
    public static final String FCM_ALLOW_BOOL = "allowFcm";

    public static final String FCM_PREVENT_USE_BOOL = "usePrevent";
    public static final String FCM_PREVENT_START_MS_LONG = "preventStart";
    public static final String FCM_PREVENT_END_MS_LONG = "preventEnd";
    public static final String FCM_TOKEN_CHANGED_TIME_LONG = "fcmTokenChangedTime";
    public static final String GALLERY_COLUMN_COUNT_INT = "galleryColumnCount";
    public static final String SHOW_24H_CALENDAR_TIME_BOOL = "show24hForCalendar";

    // 권한 요청 설정값
    public static final String PERMISSION_CAMERA_REQUESTED_BOOL = "permissionCamera";
    public static final String PERMISSION_STORAGE_REQUESTED_BOOL = "permissionStorage";
    public static final String PERMISSION_AUDIO_REQUESTED_BOOL = "permissionAudio";

    // 옵션 메뉴 저장 및 표시 순서
    public static final String PLAY_OPTION_SORT_PREFIX = "playOption";
    public static final String LIVE_OPTION_SORT_PREFIX = "liveOption";

    /**
     * Unlike the keys above, the POSTFIX values ("Order", "HideCount") are short fragments rather
     * than full key names. Their type suffixes follow the same INT and INT_ARR convention.
     */
    public static final String OPTION_MENU_SORT_ORDER_POSTFIX_INT_ARR = "Order";
    public static final String OPTION_MENU_HIDE_COUNT_POSTFIX_INT = "HideCount";

    // 플레이 화면의 메뉴 고정 옵션
    public static final String PLAY_CONTROL_MENU_PIN_BOOL = "playControlPin";
    public static final String PLAY_CONTROL_MENU_OPEN_BOOL = "playControlOpen";
}
