package com.mitetor;

/**
 * <p>ULUSDK初始化监听器（接口）</p>
 */
public interface ULUInitListener {
    /**
     * 初始化成功
     */
    void onInitSuccess();

    /**
     * 初始化失败
     *
     * @param errorMsg
     */
    void onInitFail(String errorMsg);
}
