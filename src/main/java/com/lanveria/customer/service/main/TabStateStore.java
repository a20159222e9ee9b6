/*
 * Holds one shared int; the static getter and instance setter use one field.
 */
package com.lanveria.customer.service.main;

public class TabStateStore {
    private static int tabState;

    public static int getTabState(){
        return tabState;
    }

    public void setTabState(int state){
        TabStateStore.tabState = state;
    }
}
