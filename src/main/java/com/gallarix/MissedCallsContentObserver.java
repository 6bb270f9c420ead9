/*
 * Content observer that keeps the Context passed to it and takes no action when the observed
 * content changes.
 */
package com.gallarix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.database.ContentObserver;

public class MissedCallsContentObserver extends ContentObserver {
    BroadcastReceiver receiver;
    Context context;

    public MissedCallsContentObserver(Context context) {
        super(null);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
    }
}
