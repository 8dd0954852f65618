package com.mitetor;

/**
 * 支付监听器（接口）
 */
public interface ULUPayListenter {
    /**
     * 购买成功
     *
     * @param msg
     */
    void onPaySuccess(String cpOrderId, String msg);

    /**
     * 购买失败
     */
    void onPayFail(String cpOrderId, String errorMsg);
}
