/*
 * Stand-in for the UC game SDK's screen orientation (cn.gundam.sdk.shell.open.UCOrientation).
 */
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT, LANDSCAPE
}
