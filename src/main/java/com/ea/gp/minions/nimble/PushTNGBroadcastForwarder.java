/*
 * Handles a received push by logging its pushId and alert values instead of displaying anything;
 * missing values are logged as the text null.
 */
package com.ea.gp.minions.nimble;

import android.os.Bundle;
import android.util.Log;

import com.ea.nimble.pushtng.NimblePushTNGBroadcastForwarder;

public class PushTNGBroadcastForwarder extends NimblePushTNGBroadcastForwarder {
    String safeString(String string){
        return string == null ? "null" : string;
    }

    @Override
    protected void showMessage(Bundle bundle){
        String messageId = bundle.getString("pushId");
        String msg       = bundle.getString("alert");

        Log.d("Minions", "PushTNGBroadcastForwarder.showMessage(): messageId: " + safeString(messageId) +
                ", msg: " + safeString(msg));
    }
}
