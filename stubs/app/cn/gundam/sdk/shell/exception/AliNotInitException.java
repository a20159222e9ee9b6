/*
 * Stand-in for the UC game SDK's exception thrown when a call comes before initSdk
 * (cn.gundam.sdk.shell.exception.AliNotInitException).
 */
package cn.gundam.sdk.shell.exception;

public class AliNotInitException extends Exception {
    public AliNotInitException(String message) {
        super(message);
    }
}
