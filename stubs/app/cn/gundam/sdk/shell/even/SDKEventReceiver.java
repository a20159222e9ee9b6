/*
 * Stand-in for the UC game SDK's event receiver base class (cn.gundam.sdk.shell.even.SDKEventReceiver).
 * The real SDK is not served; subclasses declare @Subscribe methods that the stand-in UCGameSdk calls.
 */
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
