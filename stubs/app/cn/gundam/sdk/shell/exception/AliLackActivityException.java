/*
 * Stand-in for the UC game SDK's exception thrown when a call has no activity
 * (cn.gundam.sdk.shell.exception.AliLackActivityException).
 */
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
    public AliLackActivityException(String message) {
        super(message);
    }
}
