// Stand-in for the Nimble SDK's push receiver (the SDK can't be had): starts the app's intent
// service, named by getIntentServiceName(), with the push message's extras.
package com.ea.nimble.pushtng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NimblePushTNGBroadcastReceiver extends BroadcastReceiver {
    protected abstract String getIntentServiceName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent().setClassName(context, getIntentServiceName());
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
