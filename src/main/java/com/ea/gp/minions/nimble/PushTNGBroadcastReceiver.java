/*
 * Points received pushes at PushTNGIntentService by returning that class's name.
 */
package com.ea.gp.minions.nimble;

import com.ea.nimble.pushtng.NimblePushTNGBroadcastReceiver;

public class PushTNGBroadcastReceiver extends NimblePushTNGBroadcastReceiver{
    @Override
    protected String getIntentServiceName(){
        return PushTNGIntentService.class.getName();
    }
}
