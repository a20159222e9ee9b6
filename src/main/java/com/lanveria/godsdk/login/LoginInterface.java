/*
 * Operations every registered login handler must provide to LoginCenter.
 */
package com.lanveria.godsdk.login;

public interface LoginInterface {
	/**手动登陆**/
	void login(String jsonData);
	
	/**退出**/
	void logout();
	
	/**切换账号**/
	void changeAccount(String jsonData);
}
