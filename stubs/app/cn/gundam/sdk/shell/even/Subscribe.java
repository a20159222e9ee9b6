/*
 * Stand-in for the UC game SDK's @Subscribe annotation (cn.gundam.sdk.shell.even.Subscribe): marks the
 * receiver method that the stand-in UCGameSdk calls for an event number.
 */
package cn.gundam.sdk.shell.even;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
    int event();
}
