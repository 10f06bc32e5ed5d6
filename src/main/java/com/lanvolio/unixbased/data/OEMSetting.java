package com.lanvolio.unixbased.data;

public class OEMSetting {
    /*********************
     * 빌드 설정 관련
     ********************/

    public static final boolean LOAD_FROM_MR_PATROL_DB = false;

    public static final boolean PATTERN_FOR_UNIX = false;

    // P2P용 구형 릴레이 서버 설정 (IP or URL)
    // 둘 중 하나만 설정하시면 됩니다
    public static final String OLD_P2P_SERVER_IP = null;
    public static final int OLD_P2P_SERVER_PORT = 8888;
    public static final String OLD_P2P_SERVER_URL = "relay.example";

    // P2P용 최신 릴레이 서버 설정 (IP or URL)
    // 둘 중 하나만 설정하시면 됩니다
    public static final String OEM_SETTING = "MR.PATROL";
    public static final String NEW_P2P_SERVER_IP = null;
    public static final int NEW_P2P_SERVER_PORT = 8888;
    public static final String NEW_P2P_SERVER_URL = null;

    // FCM 토픽명
    public static final String FCM_TOPIC_NAME = "android-mrpatrol";
    // FCM 기능 지원 시 활성화
    public static final boolean SUPPORT_FCM_NOTIFICATION = false;

    // 서버 공지 및 서버 상태 URL 설정
    public static final String SERVER_NOTICE_URL = "http://notice.example:9000/Notification/GetServerNotification";
    public static final String SERVER_STATUS_URL = "http://notice.example:9000/Notification/GetServerStatus";
    public static final String LIMIT_P2P_SWITCH_BY_COUNTRY = "kr";

    // 앱 사용자 데이터 암호화 여부
    public static final boolean SUPPORT_CRYPTO = true;
    // 강제 암호화 여부
    public static final boolean FORCED_ENCRYPT = false;

    // P2P 릴레이 지원 여부
    public static final boolean SUPPORT_P2P_RELAY = true;
    // 활성화 시 릴레이 접속이 일정 시간(아래 설정값) 후 강제 접속 해제됩니다
    public static final boolean USE_RETRY_P2P_SWITCHING = false;
    // 플레이 및 다운로드시 릴레이 접속 제한 시간 (아래 값은 10분)
    public static final int RELAY_CONNECTION_TIMEOUT_MS = 600000;
    // 릴레이 접속시 간단 경고 표시 여부
    public static final boolean SHOW_RELAY_WARNING = true;

    // 장치 연결시 접속 실패 원인에 대해 표시하도록 설정합니다
    public static final boolean SHOW_CONN_REASON_POPUP = true;

    // 디버그 기능을 사용하기 위한 설정값입니다 (내부용)
    public static final boolean SUPPORT_DEBUG_FEATURE = false;
    public static final boolean SUPPORT_AUDIO_BACK_CHANNEL = false;

    // 설치자 정보 탭 표시 여부
    public static final boolean SHOW_INSTALLER_INFO = false;

    // 업데이트 후 첫 실행 시 firmware 버전 정보 표시 여부
    public static final boolean FIRMWARE_UPDATE_NOTICE = false;

    /*********************
     * UI 설정 관련
     ********************/

    // 상/하단 배너를 노출합니다
    public static final boolean SHOW_BANNER_UPPER = false;
    public static final boolean SHOW_BANNER_LOWER = false;
    public static final boolean SHOW_BANNER_ADS = false;

    // 검색 버튼을 그리드 형태의 설정창으로 변경
    public static final boolean SELECTOR_TYPE_GRID = false;
    // 사용자 매뉴얼 표시 여부
    public static final boolean SHOW_MENU_MANUAL = true;
    public static final boolean SHOW_DDNS_MANUAL = true;
    // 스마트폰 이벤트 로그 표시 여부
    public static final boolean SHOW_MENU_EVENT = false;

    // 라이브 화면의 Panic Record 버튼 표시 및 비활성화 여부
    public static final boolean SHOW_PANIC_RECORD_BUTTON = true;
    public static final boolean DISABLE_PANIC_RECORD_BUTTON = false;

    // 설정창에서 비밀번호 변경 메뉴 노출
    public static final boolean CHANGE_PASSWORD = false;

    // 달력에서 오전/오후 표시 지원
    public static final boolean SUPPORT_AM_PM_CALENDAR = false;

    // 재생 화면의 타임라인 커서 고정 (우측 베젤 없음)
    public static final boolean TIMELINE_FIXED_CURSOR = false;
    // 인증 화면에서 상태바 글자 색을 검은색으로 표시한다
    public static final boolean INTRO_STATUS_BAR_TEXT_COLOR_BLACK = false;

    // 전체 채널 개별 Pan/Tilt 표시
    public static final boolean SHOW_PTZ_DETAIL_BUTTON = true;
    // 위아래로 늘어난 라이브 화면에서 한 방향이 채우기 기능
    public static final boolean SHOW_SCROLL_VIEWER_BUTTON = true;

    // 라이브 ptz 속도를 채널별로 저장
    public static final boolean SAVE_PTZ_SPEED_PER_CHANNEL = true;

    /*********************
     * UI 컬러 설정 관련
     ********************/

    // 바탕 컬러 기본값 설정
    public static final int DEFAULT_BACKGROUND_PICKER = 0xff0080ff;
    public static final int DEFAULT_BACKGROUND_COLOR = 0xffe7f2fe;
    /**
     * Brightness is taken to be a percent, as the 100 default for OSD suggests.
     */
    public static final int DEFAULT_BACKGROUND_BRIGHT = 90;

    // Viewer 표시 기본값 설정
    public static final int DEFAULT_OSD_PICKER = 0xff808080;
    public static final int DEFAULT_OSD_COLOR = 0xffffffff;
    public static final int DEFAULT_OSD_BRIGHT = 100;

    // 달력 테마 색상 설정
    public static final boolean CALENDAR_THEME_COLOR_DARK = false;

    /*********************
     * 달력에서 선택할 수 있는 최소 날짜 설정
     ********************/

    public static final int CALENDAR_MIN_YEAR = 2001;
    public static final int CALENDAR_MIN_MONTH = 1;
    public static final int CALENDAR_MIN_DATE = 1;

    // 기기 썸네일 표시 여부
    public static final boolean SHOW_DEVICE_THUMBNAIL = false;
}
