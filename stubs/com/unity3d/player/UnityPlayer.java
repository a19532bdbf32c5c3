// Stand-in for the Unity engine's player view (the engine is a host program and is not rebuilt):
// an empty FrameLayout that draws nothing, and the activity the engine runs in.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }
}
