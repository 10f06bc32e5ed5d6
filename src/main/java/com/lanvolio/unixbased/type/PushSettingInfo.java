/*
 * Decodes a flat int array of push settings into typed fields and can deep-copy itself. The
 * constructor fills fields only when the array has the exact expected length. Otherwise every
 * field keeps its default, and isValid reports false because eventConfigs stays null.
 */
package com.lanvolio.unixbased.type;

import java.util.Arrays;

public class PushSettingInfo {
    public static final int SEND_NOTIFY_NEVER = 0;
    public static final int SEND_NOTIFY_ALWAYS = 1;
    public static final int SEND_NOTIFY_TIMER = 2;

    public static final byte EVENT_CONF_STORAGE_ERROR = 0x01;
    public static final byte EVENT_CONF_SENSOR = 0x01;
    public static final byte EVENT_CONF_MOTION = 0x02;
    public static final byte EVENT_CONF_SENSOR_AND_MOTION = 0x04;
    public static final byte EVENT_CONF_VIDEO_LOSS = 0x08;
    public static final byte EVENT_CONF_VIDEO_PLUG = 0x10;

    public int userIndex = -1;
    public int channelCount = -1;

    public int pushAlarmFlag = 0;

    public int scheduleFrom = 0;
    public int scheduleTo = 0;

    public byte[] eventConfigs = null;
    public byte systemConfig = 0;

    public int eventInterval = 0;

    public PushSettingInfo(int[] value) {
        // Expects 39 entries in this order: user index, channel count, alarm flag, schedule from,
        // schedule to, 32 event config values, system config and event interval.
        if( null == value || value.length != (2 + 3 + 32 + 1 + 1) )
            return;

        userIndex = value[0];
        channelCount = value[1];

        pushAlarmFlag = value[2];

        scheduleFrom = value[3];
        scheduleTo = value[4];

        eventConfigs = new byte[32];
        for( int i = 5; i < 5 + 32; ++ i ) {
            // Each value is narrowed to a byte, keeping only its low 8 bits.
            eventConfigs[i - 5] = (byte) value[i];
        }

        systemConfig = (byte) value[5 + 32];
        eventInterval = value[5 + 32 + 1];
    }

    public boolean isValid() {
        return null != eventConfigs && eventConfigs.length > 0;
    }

    public void setTimeMillis(long from, long to) {
        // A negative argument leaves the old value in place; milliseconds become whole seconds by
        // truncation, so 90500 becomes 90.
        if( from > -1 )
            scheduleFrom = (int) ( from / 1000 );
        if( to > -1 )
            scheduleTo = (int) ( to / 1000 );
    }

    @Override
    public PushSettingInfo clone() {
        // Passing null gives an object with default fields, which are then overwritten;
        // eventConfigs is copied so the clone and the original do not share the array.
        PushSettingInfo clone = new PushSettingInfo(null);
        clone.userIndex = userIndex;
        clone.channelCount = channelCount;
        clone.pushAlarmFlag = pushAlarmFlag;
        clone.scheduleFrom = scheduleFrom;
        clone.scheduleTo = scheduleTo;
        if( null != eventConfigs )
            clone.eventConfigs = Arrays.copyOf(eventConfigs, eventConfigs.length);
        clone.systemConfig = systemConfig;
        clone.eventInterval = eventInterval;

        return clone;
    }
}
