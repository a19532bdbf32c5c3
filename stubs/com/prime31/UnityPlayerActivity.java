// Stand-in for the engine plug-in's host activity (the engine is not rebuilt): it shows an empty
// UnityPlayer and hands each lifecycle callback, after its own super call, to the static method of
// the same name on every proxy class that the manifest names for it in meta-data whose name starts
// with "ActivityProxy.", in the order of those names. What a proxy throws is logged.
package com.prime31;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class UnityPlayerActivity extends Activity {
    private static final String LOG_TAG = "UnityPlayerActivity";
    private static final String PROXY_PREFIX = "ActivityProxy.";

    private final List<String> mProxies = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        // The view made here is the stub's empty FrameLayout, so unlike the real Unity player view
        // it loads and runs no engine and renders no game content.
        setContentView(new UnityPlayer(this));
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                for (String key : new TreeSet<>(metaData.keySet())) {
                    if (key.startsWith(PROXY_PREFIX)) {
                        mProxies.add(metaData.getString(key));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "No activity info", e);
        }
        callProxies("onCreate", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    private void callProxies(String name, Class<?>[] types, Object... args) {
        for (String proxy : mProxies) {
            try {
                Method method = Class.forName(proxy).getMethod(name, types);
                method.invoke(null, args);
            } catch (InvocationTargetException e) {
                Log.e(LOG_TAG, proxy + "." + name + " threw " + e.getCause());
            } catch (ReflectiveOperationException | LinkageError e) {
                Log.e(LOG_TAG, proxy + "." + name + " failed", e);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        callProxies("onStart", new Class<?>[0]);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        callProxies("onRestart", new Class<?>[0]);
    }

    @Override
    protected void onResume() {
        super.onResume();
        callProxies("onResume", new Class<?>[0]);
    }

    @Override
    protected void onPause() {
        super.onPause();
        callProxies("onPause", new Class<?>[0]);
    }

    @Override
    protected void onStop() {
        super.onStop();
        callProxies("onStop", new Class<?>[0]);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        callProxies("onDestroy", new Class<?>[0]);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        callProxies("onNewIntent", new Class<?>[]{Intent.class}, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callProxies("onActivityResult", new Class<?>[]{int.class, int.class, Intent.class}, requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        callProxies("onSaveInstanceState", new Class<?>[]{Bundle.class}, outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        callProxies("onRestoreInstanceState", new Class<?>[]{Bundle.class}, savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        callProxies("onWindowFocusChanged", new Class<?>[]{boolean.class}, hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        callProxies("onConfigurationChanged", new Class<?>[]{Configuration.class}, newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        callProxies("onBackPressed", new Class<?>[0]);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyDown(keyCode, event);
        callProxies("onKeyDown", new Class<?>[]{int.class, KeyEvent.class}, keyCode, event);
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyUp(keyCode, event);
        callProxies("onKeyUp", new Class<?>[]{int.class, KeyEvent.class}, keyCode, event);
        return handled;
    }
}
