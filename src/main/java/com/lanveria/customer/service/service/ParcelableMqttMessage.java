/*
 * Wraps an MQTT message so it can be passed between Android components as a Parcel, carrying the
 * payload, QoS, retained and duplicate flags, plus an extra customData string. writeToParcel and
 * the Parcel constructor must keep the same field order, and CREATOR is what Android calls to
 * rebuild an instance from a Parcel.
 */
package com.lanveria.customer.service.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanveria.customer.service.client.mqttv3.MqttMessage;

class ParcelableMqttMessage extends MqttMessage implements Parcelable{
	/**
	 * Not taken from the wrapped message in the copy constructor; it only travels through parcels.
	 */
	String customData = null;
	ParcelableMqttMessage(MqttMessage original){
		super(original.getPayload());
		setQos(original.getQos());
		setRetained(original.isRetained());
		setDuplicate(original.isDuplicate());
	}
	
	ParcelableMqttMessage(Parcel p){
		super(p.createByteArray());
		setQos(p.readInt());
		boolean[] bools = p.createBooleanArray();
		setRetained(bools[0]);
		setDuplicate(bools[1]);
		customData = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(getPayload());
		dest.writeInt(getQos());
		dest.writeBooleanArray(new boolean[]{isRetained(), isDuplicate()});
		dest.writeString(customData);
	}
	
  public static final Parcelable.Creator<ParcelableMqttMessage> CREATOR
  = new Parcelable.Creator<ParcelableMqttMessage>() {
  public ParcelableMqttMessage createFromParcel(Parcel p) {
      return new ParcelableMqttMessage(p);
  }

  public ParcelableMqttMessage[] newArray(int size) {
      return new ParcelableMqttMessage[size];
  }
};
}
