/*
 * Optional float-window operations that LoginCenter broadcasts to handlers implementing them.
 */
package com.lanveria.godsdk.login;

public interface LoginInterfaceEx {
	
	/**显示流程悬浮窗**/
	void showFlowWindow();
	
	/**隐藏流程悬浮窗**/
	void hideFlowWindow();
}
