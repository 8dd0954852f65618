/*
 * Forwards the Cocos2d-x activity's lifecycle steps, new intents, activity results and permission
 * answers to GameSDKProxy's static methods. Each override first lets the superclass do its step
 * and only then tells the SDK.
 */
package com.mitetor.example;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bririrex.sdk.GameSDKProxy;
import com.bririrex.sdk.LuaHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity, as a Cocos2d-x game joins this SDK: it hands itself to LuaHelper and
 * GameSDKProxy and forwards its lifecycle, results and permission answers.
 */
public class AppActivity extends Cocos2dxActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The SDK gets the base context here, which the system delivers before onCreate, so it has
        // it before any lifecycle call below.
        GameSDKProxy.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LuaHelper receives the activity before GameSDKProxy.onCreate runs, so keep this order if
        // either call moves.
        LuaHelper.init(this);
        GameSDKProxy.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameSDKProxy.onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameSDKProxy.onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameSDKProxy.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameSDKProxy.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameSDKProxy.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GameSDKProxy.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the intent is passed on; the SDK is not given the activity for this call.
        GameSDKProxy.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GameSDKProxy.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The SDK sees the permission answers after the superclass has dispatched them.
        GameSDKProxy.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
