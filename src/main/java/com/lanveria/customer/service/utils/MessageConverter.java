/*
 * Copies message fields between three models. ChatMessageDomain records and Message objects each
 * become MqttMessage, and MqttMessage becomes Message again. Enum fields cross as ints: the
 * MqttMessage enums' getters read them one way, and ordinals write them back.
 */
package com.lanveria.customer.service.utils;

import android.Manifest;
import android.content.Context;
import android.net.Uri;

import com.lanveria.customer.service.model.ChatMessageDomain;
import com.lanveria.customer.service.client.mqttv3.MqttMessage;
import com.lanveria.customer.service.domain.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息转换
 */
public class MessageConverter {

	/**
	 * The record's content is used twice: with emotion names turned into codes it becomes the text
	 * body, and it is also parsed as JSON for the media fields. Status is always SUCCESS.
	 */
	public static MqttMessage fromChatRecord(Context context,ChatMessageDomain record) {
		MqttMessage mqttMessage = new MqttMessage();
		// An id of 0 counts as unset and leaves the new message's own id alone.
		if (record.getId() != 0) {
			mqttMessage.setId(record.getId());
		}
		mqttMessage.setType(MqttMessage.Type.getType(record.getType()));
		mqttMessage.setMsgTime(record.getMsgTime());
		mqttMessage.setDirect(MqttMessage.Direct.getDirect(record.getDirect()));
		mqttMessage.setStatus(MqttMessage.Status.SUCCESS);
		mqttMessage.setTextMessageBody(EmotionPanel.convertNamesToCodes(context,record.getContent()));
		try {
			// localUri, remoteUrl and voiceLength are all read before any setter runs, so the
			// three media fields are set together or not at all. Content that is not JSON or lacks
			// a key ends in the empty catch.
			JSONObject jsonObject = new JSONObject(record.getContent());
			String sourceUri = jsonObject.getString("localUri");
			String uploadUrl = jsonObject.getString("remoteUrl");
			long voiceLength = jsonObject.getLong("voiceLength");
			mqttMessage.setSourceUri(Uri.parse(sourceUri));
			mqttMessage.setUploadUrl(uploadUrl);
			mqttMessage.setVoiceLength(voiceLength);
		} catch (JSONException e) {

		}
		return mqttMessage;
	}

	/**
	 * Message转MqttMessage
	 * 
	 * @param message
	 * @return
	 */
	public static MqttMessage toMqttMessage(Message message,Context context) {
		MqttMessage mqttMessage = new MqttMessage();
		if (message.getId() != 0) {
			mqttMessage.setId(message.getId());
		}
		mqttMessage.setType(MqttMessage.Type.getType(message.getType()));
		mqttMessage.setMsgTime(message.getMsgTime());
		mqttMessage.setDirect(MqttMessage.Direct.getDirect(message.getDirect()));
		mqttMessage.setStatus(MqttMessage.Status.getStatus(message.getStatus()));
		mqttMessage.setTextMessageBody(message.getTextMessageBody());
		mqttMessage.setSourceUri(message.getUri() == null?null:Uri.parse(message.getUri()));
		mqttMessage.setVoiceLength(message.getVoiceLength());
		// Type 2 also triggers a READ_EXTERNAL_STORAGE check through PermissionUtils with request
		// code 101; the conversion does not use its result.
		if (message.getType() == 2){
			PermissionUtils.checkPermissionFromContext(context, Manifest.permission.READ_EXTERNAL_STORAGE, 101, true);
		}
		return mqttMessage;
	}

	/**
	 * MqttMessage转Message
	 * 
	 * @param mqttMessage
	 * @return
	 */
	public static Message toMessage(MqttMessage mqttMessage) {
		Message message = new Message();
		if (mqttMessage.getId() != 0) {
			message.setId(mqttMessage.getId());
		}
		message.setDirect(mqttMessage.getDirect().ordinal());
		message.setMsgTime(mqttMessage.getMsgTime());
		message.setStatus(mqttMessage.getStatus().ordinal());
		message.setTextMessageBody(mqttMessage.getTextMessageBody());
		// Type is stored one above the enum ordinal, so the first Type constant becomes 1. Direct
		// and status above are plain ordinals, so reordering those enums changes the stored
		// values.
		message.setType(mqttMessage.getType().ordinal() + 1);
		message.setUri(mqttMessage.getSourceUri() == null?null:mqttMessage
				.getSourceUri().toString());
		message.setVoiceLength(mqttMessage.getVoiceLength());
		message.setFrom(mqttMessage.getFrom());
		message.setTo("");
		return message;
	}

	/**
	 * Message集合转化为MqttMessage集合
	 * 
	 * @param messages
	 * @return
	 */
	public static List<MqttMessage> toMqttMessages(List<Message> messages,Context context) {

		List<MqttMessage> mqttMessages = new ArrayList<MqttMessage>();
		for (Message message : messages) {
			mqttMessages.add(toMqttMessage(message,context));
		}
		return mqttMessages;
	}

}
