/*
 * Fixed timing, retry, list, password-length, menu-id and default-size constants shared across the
 * app; none of them changes at runtime.
 */
package com.lanvolio.unixbased.data;

public class StaticValue {
    public static final long BACK_KEY_TIMEOUT = 2000L;

    public static final int ANIM_DURATION_LONG = 200;
    public static final int ANIM_DURATION_SHORT = 150;
    public static final int RETRY_INTERVAL_MS = 1000;
    public static final int MAX_RETRY_COUNT = 2;

    public static final int LIST_ROW_COUNT = 20;
    // 비밀번호 길이 제한
    public static final int PW_MAX_LENGTH = 32;
    public static final int PW_MIN_LENGTH = 8;

    /**
     * Written as 3600 times a count, which gives 82800 and 21600.
     */
    public static final long PREVENT_START_DEF = 3600 * 23;
    public static final long PREVENT_END_DEF = 3600 * 6;

    /**
     * The menu ids are distinct values from 1 to 6, so each one selects a single case when
     * compared.
     */
    public static final int MENU_ID_LIVE_STREAM = 1;
    public static final int MENU_ID_PLAY_STREAM = 2;
    public static final int MENU_ID_EVENT_LOG = 3;
    public static final int MENU_ID_GALLERY = 4;
    public static final int MENU_ID_SETTING = 5;
    public static final int MENU_ID_MANUAL = 6;

    // POS 표시 기본 크기
    public static final int DEFAULT_POS_SIZE = 70;
}
