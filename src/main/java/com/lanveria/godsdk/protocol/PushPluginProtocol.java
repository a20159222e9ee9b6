/*
 * Declares one push service's role: tag and alias edits reported to the given PushListener, each
 * with an isSupport query, plus the registration id, switching push on and off, and a name.
 */
package com.lanveria.godsdk.protocol;

import android.content.Context;

import com.lanveria.godsdk.callback.PushListener;

import java.util.List;

/**
 * Push role of a plugin.
 */
public interface PushPluginProtocol {
    /**
     * GodSDKPush calls only the three-argument setTags and consults none of the isSupport checks.
     */
    public void setTags(Context context, List<String> tagList, PushListener pushListener, String serialNumber);

    public void setTags(Context context, List<String> tagList, PushListener pushListener);

    public boolean isSupportSetTags();

    public void removeTags(Context context, List<String> tagList, PushListener pushListener);

    public boolean isSupportRemovetTags();

    public void addAlias(Context context, String alias, PushListener pushListener);

    public boolean isSupportAddAlias();

    public void removeAlias(Context context, String alias, PushListener pushListener);

    public boolean isSupportRemoveAlias();

    public String getRegistrationId(Context context);

    public void turnOnPush(Context context);

    public void turnOffPush(Context context);

    public String getPushName();
}
