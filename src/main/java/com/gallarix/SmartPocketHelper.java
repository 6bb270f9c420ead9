package com.gallarix;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

/**
 * A headset's redial calls the newest outgoing number in the call log. An outgoing entry with an
 * empty number on top keeps it from calling anyone. Both methods need WRITE_CALL_LOG and let a
 * SecurityException through to their callers.
 */
public class SmartPocketHelper {

    static void insertEmptyCallLog(Context context) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, "");
        values.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        values.put(CallLog.Calls.DATE, System.currentTimeMillis());
        values.put(CallLog.Calls.DURATION, 0);
        context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    static void deleteEmptyCallLogs(Context context) {
        context.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                CallLog.Calls.NUMBER + " = ?", new String[]{""});
    }
}
