/*
 * On creation, hands itself to the MITETORManager singleton, and passes every activity result it
 * receives to that singleton's ULUOnActivityResult.
 */
package com.mitetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 登录界面：MITETORManager.login 启动它，它显示登录框或自动登录；
 * Google (10000) 和 Facebook (64206) 登录的结果经它回到 SDK
 */
public class ULUMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MITETORManager.getInstance().nullActivityInit(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MITETORManager.getInstance().ULUOnActivityResult(requestCode, resultCode, data);
    }
}
