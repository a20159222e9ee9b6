/*
 * Adds a hold-to-record voice button to the base chat screen and makes it visible when the
 * intent's info bundle turns the record setting on. Pressing the button starts a MediaRecorder
 * that writes an AMR file into the voice directory. Lifting or cancelling the press stops it,
 * rounds the held time to whole seconds and passes the file to sendFile as a VOICE message. The
 * recorder, file and start time are shared by the two steps. A null recorder means nothing is
 * recording, so a stop without a successful start does nothing.
 */
package com.lanveria.customer.service.activity;

import android.Manifest;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.lanveria.customer.service.R;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.main.Constant;
import com.lanveria.customer.service.utils.IMFileHelper;
import com.lanveria.customer.service.utils.PermissionUtils;

import java.io.File;

/**
 * The chat screen for VIP players (role "3"): VIP colours, and voice clips held to record when
 * the "record" setting is on.
 */
public class VipChatActivity extends BaseActivity {
    /**
     * Request code sent with the RECORD_AUDIO permission check.
     */
    private static final int REQUEST_RECORD_AUDIO = 102;
    private MediaRecorder recorder;
    File voiceFile;
    private long recordStart;
    private long recordVoiceLength;

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setTextColor(Color.parseColor("#F4C392"));
        Bundle extras = getIntent().getBundleExtra("lanveria_im_infos");
        View voiceButton = findViewById(R.id.lanveria_kefu_chat_voice);
        // A missing bundle or a false flag leaves the button as the layout set it; the touch
        // listener is attached in every case.
        if (extras != null && extras.getBoolean(Constant.RECORD_CONFIG)) {
            voiceButton.setVisibility(View.VISIBLE);
        }
        voiceButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecord();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    stopRecord();
                }
                // Returning true for every event keeps the later UP or CANCEL coming to this
                // listener after DOWN.
                return true;
            }
        });
    }

    private void startRecord() {
        // Without the permission no recorder is created, so the matching stopRecord returns at
        // once.
        if (!PermissionUtils.checkPermissionFromContext(this, Manifest.permission.RECORD_AUDIO, REQUEST_RECORD_AUDIO, true)) {
            return;
        }
        // A millisecond timestamp as the name gives each clip its own file.
        voiceFile = new File(IMFileHelper.getVoiceDir(this), System.currentTimeMillis() + ".amr");
        try {
            recorder = new MediaRecorder();
            // MediaRecorder needs source, format, encoder and output file set before prepare and
            // start, in this order; otherwise it throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(voiceFile.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            // The start time is taken only after start succeeds.
            recordStart = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
            }
            // Cleared so that stopRecord treats the failed attempt as no recording.
            recorder = null;
        }
    }

    private void stopRecord() {
        if (recorder == null) {
            return;
        }
        try {
            // If stop fails, for example when the press ends right after start, the recorder is
            // released and nothing is sent.
            recorder.stop();
        } catch (Exception e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            return;
        }
        recorder.release();
        recorder = null;
        // whole seconds, at least one
        recordVoiceLength = Math.max(1, (System.currentTimeMillis() - recordStart + 500) / 1000);
        // The length is stored before sendFile is called, so getRecordVoiceLength already returns
        // this clip's value while the send runs.
        sendFile(voiceFile, MqttMessage.Type.VOICE);
    }

    /** Length in seconds of the clip just recorded. */
    public long getRecordVoiceLength() {
        return recordVoiceLength;
    }
}
