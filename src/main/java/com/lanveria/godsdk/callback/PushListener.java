/*
 * Reports push tag and alias changes, with one success and one failure method per operation, each
 * given a status and an info string.
 */
package com.lanveria.godsdk.callback;

/**
 * 推送标签与别名回调
 */
public interface PushListener {
    public void onSetTagsSuccess(CallbackStatus status, String info);

    public void onSetTagsFailed(CallbackStatus status, String info);

    public void onRemoveTagsSuccess(CallbackStatus status, String info);

    public void onRemoveTagsFailed(CallbackStatus status, String info);

    public void onAddAliasSuccess(CallbackStatus status, String info);

    public void onAddAliasFailed(CallbackStatus status, String info);

    public void onRemoveAliasSuccess(CallbackStatus status, String info);

    public void onRemoveAliasFailed(CallbackStatus status, String info);
}
