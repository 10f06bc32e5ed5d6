/*
 * Holds one device as plain public fields plus the connection-order state that picks how to reach
 * it. Stored fields are copied with set and runtime fields with setConnectionState.
 * resetConnectOrder builds an ordered list of connection types from whichever addresses are
 * filled, setNextConnectionType steps through it, and connectAddress, connectPort, p2pRelayType
 * and the P2P server getters all read the current connectionType. Credentials go through
 * Dra2JniLib for encryption and decryption.
 */
package com.lanvolio.unixbased.type;

import android.graphics.Bitmap;

import com.lanvolio.unixbased.data.OEMSetting;
import com.lanvolio.unixbased.dra.Dra2JniLib;

import java.util.Arrays;

/**
 * One DVR: its stored settings (DeviceTable, ConnectTable, ChannelTable) and its runtime
 * connection state.
 *
 * connectionType: 0 = no way to connect, 1 = magic IP (old server), 2 = public IP, 3 = local IP,
 * 4 = relay (old), 5/6 = magic IP/relay (old, switched), 7 = magic IP (new server), 8 = relay (new),
 * 9/10 = magic IP/relay (new, switched), 11 = user data (userAddr:userPort).
 */
public class DeviceInfo {
    // DeviceTable
    public String uuid;
    public String name;
    public String userAddr;
    /** 0 means magic IP (P2P) mode: userAddr then holds the magic IP. */
    public int userPort;
    public int sortIndex;
    public long tokenSetTime;
    public boolean isPushSupport;
    public String deviceId;
    public String releaseNote;
    public long checkFwUpdateTime;

    // ConnectTable
    public String id;
    public String password;
    public String magicIp;
    public String publicIp;
    public String localIp;
    public int publicPort;
    public int localPort;
    public boolean onlyEventRecords;
    public boolean useEnhancedSearch;
    public boolean useHighRes1Div;
    public boolean useAutoLogin;
    /**
     * decryptID decodes id only when this is true; the encrypt methods here do not set it.
     */
    public boolean isEncrypt;
    /**
     * Set by resetConnectOrder and setNextConnectionType from connectOrder and cleared to 0 by
     * clearConnectionInfo; every address, port and server getter below branches on it.
     */
    public int connectionType;
    /**
     * Written by setUpdateTime as the current time in milliseconds, as a decimal string.
     */
    public String lastUpdate;
    /**
     * Starts true for a new object; set copies it from the source device.
     */
    public boolean isRelayWarning = true;

    // ChannelTable
    public byte[] channelSort;
    public byte[] classicSort2x2;
    public byte[] classicSort3x3;
    public byte[] classicSort4x4;
    public byte[] classicSort5x5;
    public byte[] classicSort6x6;
    /** One 1-based speed per channel, 32 channels. */
    public byte[] ptzSpeed = newPtzSpeed();
    public boolean isShowPos;
    public int divideType;

    // Derived on load
    public boolean hasNewFirmware;
    /**
     * Starts true with useNewP2pServer false; resetConnectOrder reads only useNewP2pServer, which
     * picks types 7 and 8 instead of 1 and 4.
     */
    public boolean useOldP2pServer = true;
    public boolean useNewP2pServer;
    public boolean isVersionUpdate;

    // Runtime: load, list, UI
    public boolean isDataLoaded;
    public boolean isDiscardDevice;
    public boolean isSelected;
    public Bitmap thumbnail;
    public boolean isThumbnailUpdated;
    /**
     * Credentials held apart from id and password; encryptTemporaryIdPass replaces both with their
     * encrypted form.
     */
    public String tempId;
    public String tempPw;

    // Runtime: sessions and connection state
    public long liveSession;
    /**
     * Session handles for the live, search and playback connections; setConnectionState carries
     * them over together with the matching connected flags.
     */
    public long searchSession;
    public long playSession;
    public boolean liveConnected;
    public boolean searchConnected;
    public boolean playConnected;
    public boolean isConnecting;
    public boolean isDisconnecting;
    /**
     * The reserve flags are read by isConnectionReserved, the pre and post disconnect flags by the
     * isDisconnection...Reserved methods.
     */
    public boolean reserveConnectLive;
    public boolean reserveConnectPlay;
    public boolean preDisconnectLive;
    public boolean preDisconnectPlay;
    public boolean postDisconnectLive;
    public boolean postDisconnectPlay;
    public boolean playLive;
    public boolean playSearch;
    public boolean playPrepared;
    public boolean retryable;
    public boolean timeout;
    public int draReasonCode;
    public String draReasonText;
    public int connectingTypeForDebug;

    // Runtime: stream, alarm, PTZ, audio back channel
    /** -1 means the speaker is off. */
    public int audioChannel = -1;
    public int alarmCount;
    public int alarmFlag;
    public boolean isPanicRecord;
    public boolean isIFrameMode;
    /**
     * All three start at -1, before any PTZ value has been stored.
     */
    public int lastPtzCh = -1;
    public int lastPtzCmd = -1;
    public int lastPtzSpd = -1;
    public int supportAudioBackChannel;
    /** -1 means no audio back channel is active. */
    public int currentAudioBackChannel = -1;
    public int availableAudioBackChannel;
    public int firmwareTeamIsVeryBusyLol;

    // Runtime: push and background work
    public PushSettingInfo pushSettingInfo;
    public boolean hasFailureFlag;
    public boolean hasForegroundFlag;
    public boolean hasBackgroundProcessFlag;
    public boolean isPushTokenUpdateProcessing;
    public boolean isPushTokenDeleteProcessing;
    public boolean isFirmwareVersionProcessing;
    public boolean hasGetPushSettingFlag;
    public boolean hasPushNotiSettingFlag;

    /**
     * Read and written only through the channelCount accessors; setConnectionState copies it, set
     * does not.
     */
    private int channelCount;
    /** The connection types to try, in order; connectionType is connectOrder[connectIndex]. */
    private int[] connectOrder = new int[0];
    /**
     * Index into connectOrder of the current type; resetConnectOrder and clearConnectionInfo reset
     * it to 0 and only setNextConnectionType raises it.
     */
    private int connectIndex;

    /**
     * 32 entries, all 1; used for the field's default and by nullStringToEmpty.
     */
    private static byte[] newPtzSpeed() {
        byte[] speed = new byte[32];
        Arrays.fill(speed, (byte) 1);
        return speed;
    }

    /** Turns null strings and arrays into empty ones so they can be bound. */
    public void nullStringToEmpty() {
        // uuid and releaseNote are left as they are; null sort arrays become empty, while a null
        // ptzSpeed gets the 32-entry default.
        if (name == null) name = "";
        if (userAddr == null) userAddr = "";
        if (deviceId == null) deviceId = "";
        if (id == null) id = "";
        if (password == null) password = "";
        if (magicIp == null) magicIp = "";
        if (publicIp == null) publicIp = "";
        if (localIp == null) localIp = "";
        if (lastUpdate == null) lastUpdate = "";
        if (channelSort == null) channelSort = new byte[0];
        if (classicSort2x2 == null) classicSort2x2 = new byte[0];
        if (classicSort3x3 == null) classicSort3x3 = new byte[0];
        if (classicSort4x4 == null) classicSort4x4 = new byte[0];
        if (classicSort5x5 == null) classicSort5x5 = new byte[0];
        if (classicSort6x6 == null) classicSort6x6 = new byte[0];
        if (ptzSpeed == null) ptzSpeed = newPtzSpeed();
    }

    /** Copies the stored data of another device, so this object can be edited and saved. */
    public void set(DeviceInfo other) {
        // Stored and derived fields only: sessions, connection flags, connectOrder and the other
        // runtime fields keep their values, and setConnectionState covers those.
        uuid = other.uuid;
        name = other.name;
        userAddr = other.userAddr;
        userPort = other.userPort;
        sortIndex = other.sortIndex;
        tokenSetTime = other.tokenSetTime;
        isPushSupport = other.isPushSupport;
        deviceId = other.deviceId;
        releaseNote = other.releaseNote;
        checkFwUpdateTime = other.checkFwUpdateTime;
        id = other.id;
        password = other.password;
        magicIp = other.magicIp;
        publicIp = other.publicIp;
        localIp = other.localIp;
        publicPort = other.publicPort;
        localPort = other.localPort;
        onlyEventRecords = other.onlyEventRecords;
        useEnhancedSearch = other.useEnhancedSearch;
        useHighRes1Div = other.useHighRes1Div;
        useAutoLogin = other.useAutoLogin;
        isEncrypt = other.isEncrypt;
        connectionType = other.connectionType;
        lastUpdate = other.lastUpdate;
        isRelayWarning = other.isRelayWarning;
        // Arrays are copied so edits to this object do not reach the source; a null array stays
        // null.
        channelSort = copy(other.channelSort);
        classicSort2x2 = copy(other.classicSort2x2);
        classicSort3x3 = copy(other.classicSort3x3);
        classicSort4x4 = copy(other.classicSort4x4);
        classicSort5x5 = copy(other.classicSort5x5);
        classicSort6x6 = copy(other.classicSort6x6);
        ptzSpeed = copy(other.ptzSpeed);
        isShowPos = other.isShowPos;
        divideType = other.divideType;
        hasNewFirmware = other.hasNewFirmware;
        useOldP2pServer = other.useOldP2pServer;
        useNewP2pServer = other.useNewP2pServer;
        isVersionUpdate = other.isVersionUpdate;
        isDataLoaded = other.isDataLoaded;
        // The thumbnail Bitmap is shared, not copied.
        thumbnail = other.thumbnail;
        // pushSettingInfo is cloned here but shared by reference in setConnectionState.
        pushSettingInfo = (other.pushSettingInfo != null) ? other.pushSettingInfo.clone() : null;
    }

    private static byte[] copy(byte[] array) {
        return (array != null) ? Arrays.copyOf(array, array.length) : null;
    }

    /** Carries the runtime state of the object this fresh copy replaces over to it. */
    public void setConnectionState(DeviceInfo previous) {
        // connectionType, isVersionUpdate, hasNewFirmware, thumbnail and pushSettingInfo are
        // written by both set and this method, so whichever runs last decides them.
        liveSession = previous.liveSession;
        searchSession = previous.searchSession;
        playSession = previous.playSession;
        liveConnected = previous.liveConnected;
        searchConnected = previous.searchConnected;
        playConnected = previous.playConnected;
        isConnecting = previous.isConnecting;
        isDisconnecting = previous.isDisconnecting;
        reserveConnectLive = previous.reserveConnectLive;
        reserveConnectPlay = previous.reserveConnectPlay;
        preDisconnectLive = previous.preDisconnectLive;
        preDisconnectPlay = previous.preDisconnectPlay;
        postDisconnectLive = previous.postDisconnectLive;
        postDisconnectPlay = previous.postDisconnectPlay;
        playLive = previous.playLive;
        playSearch = previous.playSearch;
        playPrepared = previous.playPrepared;
        retryable = previous.retryable;
        timeout = previous.timeout;
        draReasonCode = previous.draReasonCode;
        draReasonText = previous.draReasonText;
        connectingTypeForDebug = previous.connectingTypeForDebug;
        connectionType = previous.connectionType;
        // The order array is shared with the previous object; resetConnectOrder and
        // clearConnectionInfo assign a new array instead of writing into it.
        connectOrder = previous.connectOrder;
        connectIndex = previous.connectIndex;
        channelCount = previous.channelCount;
        tempId = previous.tempId;
        tempPw = previous.tempPw;
        audioChannel = previous.audioChannel;
        alarmCount = previous.alarmCount;
        alarmFlag = previous.alarmFlag;
        isPanicRecord = previous.isPanicRecord;
        isIFrameMode = previous.isIFrameMode;
        lastPtzCh = previous.lastPtzCh;
        lastPtzCmd = previous.lastPtzCmd;
        lastPtzSpd = previous.lastPtzSpd;
        supportAudioBackChannel = previous.supportAudioBackChannel;
        currentAudioBackChannel = previous.currentAudioBackChannel;
        availableAudioBackChannel = previous.availableAudioBackChannel;
        firmwareTeamIsVeryBusyLol = previous.firmwareTeamIsVeryBusyLol;
        pushSettingInfo = previous.pushSettingInfo;
        hasFailureFlag = previous.hasFailureFlag;
        hasForegroundFlag = previous.hasForegroundFlag;
        hasBackgroundProcessFlag = previous.hasBackgroundProcessFlag;
        isPushTokenUpdateProcessing = previous.isPushTokenUpdateProcessing;
        isPushTokenDeleteProcessing = previous.isPushTokenDeleteProcessing;
        isFirmwareVersionProcessing = previous.isFirmwareVersionProcessing;
        hasGetPushSettingFlag = previous.hasGetPushSettingFlag;
        hasPushNotiSettingFlag = previous.hasPushNotiSettingFlag;
        isVersionUpdate = previous.isVersionUpdate;
        hasNewFirmware = previous.hasNewFirmware;
        thumbnail = previous.thumbnail;
        isThumbnailUpdated = previous.isThumbnailUpdated;
        isSelected = previous.isSelected;
    }

    /** Drops the addresses learned for the old user address, before a new one is written. */
    public void clearConnectionInfo() {
        magicIp = "";
        publicIp = "";
        publicPort = 0;
        localIp = "";
        localPort = 0;
        connectionType = 0;
        // Afterwards connectionType is 0 and hasMoreConnectionOrder is false until
        // resetConnectOrder runs again.
        connectOrder = new int[0];
        connectIndex = 0;
    }

    public void setUpdateTime() {
        lastUpdate = String.valueOf(System.currentTimeMillis());
    }

    public void encryptID() {
        id = Dra2JniLib.encryptString(0, id);
    }

    public void encryptPassword() {
        password = Dra2JniLib.encryptString(0, password);
    }

    /** The ID as the user typed it. */
    public String decryptID() {
        return isEncrypt ? Dra2JniLib.decryptString(id) : id;
    }

    public void encryptTemporaryIdPass() {
        tempId = Dra2JniLib.encryptString(0, tempId);
        tempPw = Dra2JniLib.encryptString(0, tempPw);
    }

    public int channelCount() {
        return channelCount;
    }

    public void channelCount(int count) {
        channelCount = count;
    }

    public boolean isLiveConnected() {
        return liveConnected;
    }

    public boolean isSearchConnected() {
        return searchConnected;
    }

    public boolean isPlayConnected() {
        return playConnected;
    }

    /**
     * True only when none of the three sessions is connected.
     */
    public boolean hasNoConnection() {
        return !liveConnected && !searchConnected && !playConnected;
    }

    public boolean isConnectionReserved() {
        return reserveConnectLive || reserveConnectPlay;
    }

    public boolean isDisconnectionLiveReserved() {
        return preDisconnectLive || postDisconnectLive;
    }

    public boolean isDisconnectionPlayReserved() {
        return preDisconnectPlay || postDisconnectPlay;
    }

    public boolean isDisconnectionReserved() {
        return isDisconnectionLiveReserved() || isDisconnectionPlayReserved();
    }

    /**
     * Builds the order of connection types from the addresses the device has and starts it at
     * startType when that type is among them. With no address the type becomes 0.
     */
    public void resetConnectOrder(int startType) {
        // userPort 0 marks magic mode, where userAddr is tried as a magic IP instead of as type
        // 11.
        final boolean magicMode = userPort == 0;
        final boolean newServer = useNewP2pServer;
        // Five slots cover the most types one device can yield: 11, a magic type, a relay type, 3
        // and 2.
        int[] order = new int[5];
        int count = 0;
        if (hasUserAddr() && !magicMode) order[count++] = 11;
        if (hasMagicIp() || (magicMode && hasUserAddr())) {
            order[count++] = newServer ? 7 : 1;
            if (OEMSetting.SUPPORT_P2P_RELAY) order[count++] = newServer ? 8 : 4;
        }
        if (hasLocalAddress()) order[count++] = 3;
        // The public IP is used only with a port above 0; hasLocalAddress already checks the local
        // port.
        if (hasPublicIp() && publicPort > 0) order[count++] = 2;

        connectOrder = Arrays.copyOf(order, count);
        // Example: order [11, 7, 8, 3, 2] with startType 3 matches at i = 3; the first three
        // entries are copied from order into slots 1 to 3 and slot 0 gets 3, giving [3, 11, 7, 8,
        // 2]. A startType not in the list leaves the built order unchanged.
        for (int i = 0; i < count; i++) {
            if (connectOrder[i] == startType) {
                // Reads from order, not connectOrder, so the source entries stay untouched while
                // slots 1 to i are filled.
                System.arraycopy(order, 0, connectOrder, 1, i);
                connectOrder[0] = startType;
                break;
            }
        }
        connectIndex = 0;
        connectionType = (count > 0) ? connectOrder[0] : 0;
    }

    public boolean hasMoreConnectionOrder() {
        // False for an empty order and once the last entry is current, for example index 4 of 5.
        return connectIndex + 1 < connectOrder.length;
    }

    /** Moves to the next connection type; false when the order is used up. */
    public boolean setNextConnectionType() {
        if (!hasMoreConnectionOrder()) return false;
        // The index moves first, then the new entry becomes connectionType.
        connectionType = connectOrder[++connectIndex];
        return true;
    }

    public String currentConnectTypeString() {
        switch (connectionType) {
            case 1: return "magic IP (old)";
            case 2: return "public IP";
            case 3: return "local IP";
            case 4: return "relay (old)";
            case 5: return "magic IP (old, switched)";
            case 6: return "relay (old, switched)";
            case 7: return "magic IP (new)";
            case 8: return "relay (new)";
            case 9: return "magic IP (new, switched)";
            case 10: return "relay (new, switched)";
            case 11: return "user data";
            // 0 and any unknown value land here, with the number kept in the text.
            default: return "no connection type (" + connectionType + ")";
        }
    }

    public boolean isP2PConnectionType() {
        // Types 1 and 4 to 10, every magic and relay type old or new; 0, 2, 3 and 11 are not P2P.
        return connectionType == 1 || (connectionType >= 4 && connectionType <= 10);
    }

    private boolean isRelayType() {
        // The relay types are the even ones from 4 to 10.
        return connectionType == 4 || connectionType == 6 || connectionType == 8 || connectionType == 10;
    }

    public int p2pRelayType() {
        return isRelayType() ? Dra2JniLib.DRA_CONNECT_RELAY : Dra2JniLib.DRA_CONNECT_P2P;
    }

    /** Types 7 to 10 use the new relay server, the other P2P types the old one. */
    public String getP2PServerURL() {
        if (connectionType >= 7 && connectionType <= 10) {
            // A configured server IP takes precedence over the host name.
            return (OEMSetting.NEW_P2P_SERVER_IP != null) ? OEMSetting.NEW_P2P_SERVER_IP : OEMSetting.NEW_P2P_SERVER_URL;
        }
        return (OEMSetting.OLD_P2P_SERVER_IP != null) ? OEMSetting.OLD_P2P_SERVER_IP : OEMSetting.OLD_P2P_SERVER_URL;
    }

    public int getP2PServerPort() {
        return (connectionType >= 7 && connectionType <= 10) ? OEMSetting.NEW_P2P_SERVER_PORT : OEMSetting.OLD_P2P_SERVER_PORT;
    }

    /** The address the login goes to for the current connection type. */
    public String connectAddress() {
        if (connectionType == 2) return publicIp;
        if (connectionType == 3) return localIp;
        // In magic mode the typed userAddr is the magic IP; otherwise the learned magicIp is used.
        // Types 11 and 0 fall through to userAddr.
        if (isP2PConnectionType()) return (userPort == 0 && hasUserAddr()) ? userAddr : magicIp;
        return userAddr;
    }

    public int connectPort() {
        if (connectionType == 2) return publicPort;
        if (connectionType == 3) return localPort;
        // P2P and user-data types both use userPort, which is 0 in magic mode.
        return userPort;
    }

    public boolean isRelayConnected() {
        // Only live and playback count; a connected search session alone does not.
        return (liveConnected || playConnected) && isRelayType();
    }

    public boolean isAudioBackChannelActivated() {
        return currentAudioBackChannel > -1;
    }

    public boolean hasUserAddr() {
        return userAddr != null && !userAddr.isEmpty();
    }

    public boolean hasMagicIp() {
        return magicIp != null && !magicIp.isEmpty();
    }

    public boolean hasPublicIp() {
        return publicIp != null && !publicIp.isEmpty();
    }

    private boolean hasLocalAddress() {
        return localIp != null && !localIp.isEmpty() && localPort > 0;
    }

    /** True when there is any address a connection can be tried on. */
    public boolean isConnectible() {
        // Mirrors resetConnectOrder: true exactly when that method would build at least one type,
        // since a user address counts either as type 11 or, with port 0, as a magic IP.
        return hasUserAddr() || hasMagicIp() || (hasPublicIp() && publicPort > 0) || hasLocalAddress();
    }

    /** A user port outside 0..65535 can never be connected to. */
    public boolean isInvalid() {
        return userPort < 0 || userPort > 65535;
    }
}
