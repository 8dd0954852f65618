package com.mitetor;

/**
 * 登录监听器（接口）
 */
public interface ULULoginListener {
	/**
	 * 登录成功
	 */
	void onLoginSuccess(User user);

	/**
	 * 登录失败
	 */
	void onLoginFail(String errorMsg);
}
