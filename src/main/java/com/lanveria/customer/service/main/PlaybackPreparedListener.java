/*
 * Starts a voice clip once prepareAsync in playVoice finishes: it sets the static playing flag,
 * records the message and holder as the adapter's current clip, starts the voice animation and
 * attaches a completion listener that reuses these fields.
 */
package com.lanveria.customer.service.main;

import android.media.MediaPlayer;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;

class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {
    final MessageAdapter adapter;
    final MqttMessage message;
    final MessageAdapter.ViewHolder holder;


    PlaybackPreparedListener(MessageAdapter adapter, MqttMessage mqttMessage, MessageAdapter.ViewHolder viewHolder) {
        this.adapter = adapter;
        message = mqttMessage;
        holder = viewHolder;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        MessageAdapter.playing = true;
        mp.start();
        adapter.setPendingMessage(message);
        adapter.setHolder(holder);
        adapter.startVoiceAnimation(message, holder);
        mp.setOnCompletionListener(new PlaybackCompletionListener(this));
    }
}
