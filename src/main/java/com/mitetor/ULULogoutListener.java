package com.mitetor;

/**
 * <p>登出监听器（接口）</p>
 */
public interface ULULogoutListener {
	/**
	 * 登出成功
	 */
	void onLogoutSuccess();

	/**
	 * 登出失败
	 */
	void onLogoutFail(String errorMsg);
}
