/*
 * Declares the callbacks a listener implements to hear about a device: connection lifecycle
 * changes and errors, firmware and push-setting updates, alarm, panic, video-loss and recording
 * states, stream and search completion, POS text and push-token results. Every callback receives
 * the DeviceInfo it concerns, and some also carry a flag, a code or text.
 */
package com.lanvolio.unixbased.dra;

import com.lanvolio.unixbased.type.DeviceInfo;
import com.lanvolio.unixbased.type.PushSettingInfo;

public interface OnDraListener {
    void onConnectInfoRequested(DeviceInfo device);
    void onConnected(DeviceInfo device);
    void onDisconnected(DeviceInfo device);
    void onConnecting(DeviceInfo device);
    void onDisconnecting(DeviceInfo device);
    /**
     * Unlike onDisconnected, this callback also passes an errorCode, and the interface gives its
     * values no meaning.
     */
    void onDisconnectByError(DeviceInfo device, int errorCode);
    void onConnectFailed(DeviceInfo device);
    void onFirmwareVersionUpdated(DeviceInfo device);
    void onPushSupport(DeviceInfo device, boolean support);
    void onPushSendModeChanged(DeviceInfo device, boolean isAllow);
    void onPushSendModeReceived(DeviceInfo device, PushSettingInfo info);
    void onAlarmStateChanged(DeviceInfo device);
    void onPanicStateChanged(DeviceInfo device, boolean isPanic);
    void onVideoLoss(DeviceInfo device, int videoLossChannel);
    void onRecordStateChanged(DeviceInfo device, boolean record);
    void onAudioBackChannelUpdated(DeviceInfo device);
    void onEndOfStream(DeviceInfo device);
    void onSearchDiEnd(DeviceInfo device);
    void onSearchReiEnd(DeviceInfo device);
    void onPosTextReceived(DeviceInfo device, boolean status, int textTag, String text);
    void onPushTokenSet(DeviceInfo device, String token, boolean result);
}
