package com.lanveria.godsdk.callback;

/**
 * Handed to a plugin's special method (see GodSDKAccount.callSpecialMethod) for results that come
 * later. No special method of this build reports through it.
 */
public interface SpecialMethodListener {
}
