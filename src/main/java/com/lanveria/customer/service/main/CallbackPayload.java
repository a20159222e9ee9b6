package com.lanveria.customer.service.main;

import android.os.Bundle;

/**
 * Holds callback data: the source of a message and a bundle of extras
 */
public class CallbackPayload {
	private Bundle extras = null;
	/**
	 * Original source of the status message
	 */
	private ConversationManager.MessageType source = null;
	
	/**
	 * Both values are stored as given, without checks, so either may be null.
	 */
	public CallbackPayload(ConversationManager.MessageType source, Bundle extras){
		this.extras = extras;
		this.source = source;
	}
	
	public Bundle getExtras(){
		return this.extras;
	}
	
	public ConversationManager.MessageType getSource(){
		return this.source;
	}

}
