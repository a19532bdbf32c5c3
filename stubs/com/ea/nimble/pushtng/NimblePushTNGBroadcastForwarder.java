// Stand-in for the Nimble SDK's push forwarder (the SDK can't be had): hands the push message's
// extras to showMessage.
package com.ea.nimble.pushtng;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class NimblePushTNGBroadcastForwarder extends BroadcastReceiver {
    protected abstract void showMessage(Bundle bundle);

    @Override
    public void onReceive(Context context, Intent intent) {
        showMessage(intent.getExtras() != null ? intent.getExtras() : new Bundle());
    }
}
