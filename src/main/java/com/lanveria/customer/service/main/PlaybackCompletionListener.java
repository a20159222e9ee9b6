/*
 * Runs when a voice clip ends: sets the static playbackCompleted flag, releases and clears the
 * adapter's player, then calls stopVoicePlayback, which skips its own release because the player
 * is already null.
 */
package com.lanveria.customer.service.main;

import android.media.MediaPlayer;
import android.util.Log;

class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    final PlaybackPreparedListener listener;


    PlaybackCompletionListener(PlaybackPreparedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        Log.d("lanveria_kefu", "player completed");
        MessageAdapter.playbackCompleted = true;
        listener.adapter.mediaPlayer.release();
        listener.adapter.mediaPlayer = null;
        listener.adapter.stopVoicePlayback(listener.message, listener.holder);
    }
}
