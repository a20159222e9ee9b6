package com.lanveria.customer.service.main;

/**
 * What the customer-service module reports to the game.
 */
public interface LanveriaCustomerServiceCallBack {
    void onGetUnreadMsgNum(int num);

    void onGetDynamicInfo(String msg);

    void onError(int code, String msg);
}
