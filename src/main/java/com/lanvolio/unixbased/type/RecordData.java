/*
 * Turns per-minute recording and motion flags, one hour per call, into start and end times in
 * milliseconds from hour zero of the day. The lists accumulate across append calls and are read
 * out as long arrays in start, end, start, end order.
 */
package com.lanvolio.unixbased.type;

import java.util.ArrayList;

public class RecordData {
    private final ArrayList<Long> recList = new ArrayList<>();
    private final ArrayList<Long> evList = new ArrayList<>();

    /**
     * rec and mot must hold at least 60 entries; a 1 marks a minute active, a 0 marks it inactive,
     * and any other value changes nothing.
     */
    public void append(int hour, char[] rec, char[] mot) {
        if( null == rec || null == mot )
            return;

        boolean isRec = false;
        boolean isRecRepeat = false;
        boolean isMot = false;
        boolean isMotRepeat = false;
        long timeMillis = 0;
        long preTimeMillis = 0;
        for( int min = 0; min < 60; ++ min ) {
            timeMillis = ( hour * 60 + min ) * 60000L;

            if( rec[min] == 0 && isRec ) {
                // A run longer than one minute ends at its last active minute, while a one-minute
                // run ends at the following minute. For example, ones at minutes 10 to 12 give an
                // end of 12, and a single one at 10 gives an end of 11.
                recList.add(isRecRepeat ? preTimeMillis : timeMillis);
                isRec = false;
                isRecRepeat = false;
            } else if( rec[min] == 1 ) {
                if( !isRec ) {
                    recList.add(timeMillis);
                    isRec = true;
                } else {
                    isRecRepeat = true;
                }
            }

            if( mot[min] == 0 && isMot ) {
                evList.add(isMotRepeat ? preTimeMillis : timeMillis);
                isMot = false;
                isMotRepeat = false;
            } else if( mot[min] == 1 ) {
                if( !isMot ) {
                    evList.add(timeMillis);
                    isMot = true;
                } else {
                    isMotRepeat = true;
                }
            }

            preTimeMillis = timeMillis;
        }
        // A run still open at minute 59 is closed at the start of the next hour.
        if( isRec )
            recList.add(timeMillis + 60000L);
        if( isMot )
            evList.add(timeMillis + 60000L);
    }

    public long[] getRecords() {
        long[] mills = new long[recList.size()];
        for( int i = 0; i < recList.size(); ++ i )
            mills[i] = recList.get(i);
        return mills;
    }

    public long[] getEvents() {
        long[] mills = new long[evList.size()];
        for( int i = 0; i < evList.size(); ++ i )
            mills[i] = evList.get(i);
        return mills;
    }
}
