package com.jalvodor.smarthome;

import android.app.Activity;
import android.view.View;

/**
 * 定义使用小键盘Activity的共用操作。
 */
public interface KeyBoardInterface {
    //获取监听事件的View。
    View getKBLTouchArea();
    //获取监听的Activity。
    Activity getActivity();
    //获取需要KTTKeyboardManager移动的View。
    View getTranslationView();
}
