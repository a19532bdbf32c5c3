/*
 * Callback that MediaReceiver invokes for every broadcast it receives.
 */
package com.ea.gp.minions.app;

import android.content.Context;
import android.content.Intent;

public interface OnReceiveBroadcastListener {
    void onReceiveBroadcast(Context context, Intent intent);
}
