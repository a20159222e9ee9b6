/*
 * Holds one integer request code named for reading phone state.
 */
package com.lanveria.common;

public class ConstantDdz {
    public static final int READ_PHONE_PERMISSION = 241;
}
